package com.mirevo.library;

public final class R {
    public static final class anim {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int bottom_menu_appear = 0x7f040004;
        public static final int bottom_menu_disappear = 0x7f040005;
        public static final int light_pop_dialog_appear = 0x7f040006;
        public static final int light_pop_dialog_disappear = 0x7f040007;
        public static final int loading = 0x7f040008;
        public static final int popwindow_in_from_left = 0x7f04000b;
        public static final int popwindow_in_from_right = 0x7f04000c;
        public static final int popwindow_out_to_left = 0x7f04000d;
        public static final int popwindow_out_to_right = 0x7f04000e;
    }

    public static final class attr {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int background = 0x7f010000;
        public static final int text_size = 0x7f010001;
        public static final int paddingLeft = 0x7f010002;
        public static final int paddingRight = 0x7f010003;
        public static final int paddingTop = 0x7f010004;
        public static final int paddingBottom = 0x7f010005;
        public static final int inputType = 0x7f010006;
        public static final int adapterViewBackground = 0x7f010007;
        public static final int headerBackground = 0x7f010008;
        public static final int headerTextColor = 0x7f010009;
        public static final int mode = 0x7f01000a;
        public static final int loadingView = 0x7f01000b;
        public static final int emptyView = 0x7f01000c;
        public static final int errorView = 0x7f01000d;
        public static final int isCanSwipe = 0x7f01000e;
        public static final int right_width = 0x7f01000f;
        public static final int src = 0x7f010010;
        public static final int text = 0x7f010011;
        public static final int title = 0x7f010012;
        public static final int right_icon = 0x7f010013;
        public static final int left_text = 0x7f010014;
        public static final int show_right_icon = 0x7f010015;
        public static final int show_right_text = 0x7f010016;
        public static final int show_right_edittext = 0x7f010017;
        public static final int show_underline = 0x7f010018;
        public static final int right_text_color = 0x7f010019;
        public static final int left_text_color = 0x7f01001a;
        public static final int right_text_max_width = 0x7f01001b;
        public static final int right_et_max_width = 0x7f01001c;
        public static final int hint = 0x7f01001d;
        public static final int underline_color = 0x7f01001e;
        public static final int editable = 0x7f01001f;
        public static final int textColor = 0x7f010020;
        public static final int textSize = 0x7f010021;
        public static final int selectedColor = 0x7f010022;
        public static final int unSelectedColor = 0x7f010023;
        public static final int onDrawable = 0x7f010024;
        public static final int offDrawable = 0x7f010025;
        public static final int thumbDrawable = 0x7f010026;
        public static final int thumb_margin = 0x7f010027;
        public static final int thumb_marginTop = 0x7f010028;
        public static final int thumb_marginBottom = 0x7f010029;
        public static final int thumb_marginLeft = 0x7f01002a;
        public static final int thumb_marginRight = 0x7f01002b;
        public static final int thumb_width = 0x7f01002c;
        public static final int thumb_height = 0x7f01002d;
        public static final int onColor = 0x7f01002e;
        public static final int offColor = 0x7f01002f;
        public static final int thumbColor = 0x7f010030;
        public static final int thumbPressedColor = 0x7f010031;
        public static final int animationVelocity = 0x7f010032;
        public static final int radius = 0x7f010033;
        public static final int measureFactor = 0x7f010034;
        public static final int insetLeft = 0x7f010035;
        public static final int insetRight = 0x7f010036;
        public static final int insetTop = 0x7f010037;
        public static final int insetBottom = 0x7f010038;
        public static final int bmWidth = 0x7f010039;
        public static final int bmHeight = 0x7f01003a;
        public static final int border_width = 0x7f01003b;
        public static final int border_color = 0x7f01003c;
        public static final int Title = 0x7f01003d;
        public static final int RightButtonText = 0x7f01003e;
        public static final int RightButtonImage = 0x7f01003f;
        public static final int IsImgButton = 0x7f010040;
        public static final int ShowBackButton = 0x7f010041;
        public static final int ShowLeftMenuButton = 0x7f010042;
        public static final int ShowRightButton = 0x7f010043;
        public static final int isshowRigthMore = 0x7f010044;
        public static final int showRigthMoreimage = 0x7f010045;
    }

    public static final class color {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int white = 0x7f070000;
        public static final int white_transparent = 0x7f070001;
        public static final int black = 0x7f070002;
        public static final int black_transparent = 0x7f070003;
        public static final int black_actionbar = 0x7f070004;
        public static final int black_glass = 0x7f070005;
        public static final int red = 0x7f070006;
        public static final int light_red = 0x7f070007;
        public static final int green = 0x7f070009;
        public static final int darkgreen = 0x7f070008;
        public static final int green_4_credit_bage = 0x7f07000a;
        public static final int blue = 0x7f07000b;
        public static final int blue_edittext_border = 0x7f07000c;
        public static final int yellow = 0x7f07000d;
        public static final int purple = 0x7f07000e;
        public static final int gray = 0x7f07000f;
        public static final int gray_transparent = 0x7f070010;
        public static final int lightgray = 0x7f070011;
        public static final int orange = 0x7f070012;
        public static final int orange_press = 0x7f070013;
        public static final int orangered = 0x7f070014;
        public static final int orangered_transparent = 0x7f070015;
        public static final int orangered_press = 0x7f070016;
        public static final int lightblack = 0x7f070017;
        public static final int skyblue = 0x7f070018;
        public static final int pink = 0x7f070019;
        public static final int gridview_item_border = 0x7f07001a;
        public static final int gridview_item_press_bg = 0x7f07001b;
        public static final int theme_light_bg = 0x7f07001c;
        public static final int listview_item_press_bg = 0x7f07001d;
        public static final int listview_title_bg = 0x7f07001e;
        public static final int dialog_loading_background = 0x7f070020;
        public static final int window_background = 0x7f07001f;
        public static final int bg_window_gray = 0x7f07002c;
        public static final int main_tabbar_bg = 0x7f070022;
        public static final int main_tabbar_text_normal = 0x7f070021;
        public static final int main_tabbar_text_select = 0x7f070023;
        public static final int underline_green = 0x7f070024;
        public static final int bg_gray = 0x7f070025;
        public static final int line_gray = 0x7f070026;
        public static final int bottom_menu_item_n = 0x7f070027;
        public static final int bottom_menu_item_p = 0x7f070028;
        public static final int bottom_menu_text_color = 0x7f070029;
        public static final int share_menu_item_n = 0x7f07002a;
        public static final int share_menu_item_p = 0x7f07002b;
    }

    public static final class dimen {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int dgv_overlap_if_switch_straight_line = 0x7f080001;
        public static final int fontsize_title_button_max = 0x7f080000;
        public static final int bottom_menu_item_text_size = 0x7f080002;
    }

    public static final class drawable {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int ic_launcher = 0x7f0200d8;
        public static final int ic_dialog_info = 0x7f0200d4;
        public static final int ic_dialog_question = 0x7f0200d5;
        public static final int wheel_bg = 0x7f02025d;
        public static final int wheel_val = 0x7f02025e;
        public static final int bg_circle = 0x7f02001d;
        public static final int loading = 0x7f0200f9;
        public static final int loading_1 = 0x7f0200fa;
        public static final int loading_2 = 0x7f0200fb;
        public static final int loading_3 = 0x7f0200fc;
        public static final int loading_4 = 0x7f0200fd;
        public static final int loading_background = 0x7f0200fe;
        public static final int loading_bg = 0x7f0200ff;
        public static final int loading_mini = 0x7f020100;
        public static final int loading_outer = 0x7f020101;
        public static final int loading_rotate = 0x7f020102;
        public static final int loadingicon = 0x7f020103;
        public static final int menu_arrow_up = 0x7f020129;
        public static final int menu_leftmenu = 0x7f02012a;
        public static final int more_mini = 0x7f020138;
        public static final int ok = 0x7f020147;
        public static final int pulltorefresh_down_arrow = 0x7f020156;
        public static final int pulltorefresh_up_arrow = 0x7f020157;
        public static final int switch_btn_bg_green = 0x7f020228;
        public static final int switch_btn_bg_white = 0x7f020229;
        public static final int switch_btn_normal = 0x7f02022a;
        public static final int switch_btn_pressed = 0x7f02022b;
        public static final int switchbutton_off = 0x7f02022c;
        public static final int switchbutton_on = 0x7f02022d;
        public static final int switchbutton_slipper = 0x7f02022e;
        public static final int txt_clear_bg = 0x7f020241;
        public static final int button_simple_actionbar = 0x7f02004c;
        public static final int imagebutton_bg_normal = 0x7f0200ec;
        public static final int imagebutton_bg_press = 0x7f0200ed;
        public static final int bg_vertical_pop_menu = 0x7f02002e;
        public static final int selector_bottom_menu_item = 0x7f0201e9;
        public static final int selector_dialog_button = 0x7f0201f1;
        public static final int selector_share_menu_item = 0x7f0201f2;
    }

    public static final class id {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int number = 0x7f060000;
        public static final int numberDecimal = 0x7f060001;
        public static final int pullDownFromTop = 0x7f060002;
        public static final int pullUpFromBottom = 0x7f060003;
        public static final int both = 0x7f060004;
        public static final int gridview = 0x7f060005;
        public static final int scrollview = 0x7f060006;
        public static final int webview = 0x7f060007;
        public static final int dgv_wobble_tag = 0x7f060008;
        public static final int contentView = 0x7f060325;
        public static final int titleDivider = 0x7f060327;
        public static final int bottomDivider = 0x7f06032a;
        public static final int ll_content = 0x7f060328;
        public static final int tv_title = 0x7f060326;
        public static final int tv_message = 0x7f060329;
        public static final int ll_bottom = 0x7f06032b;
        public static final int btn_ok = 0x7f06032c;
        public static final int text = 0x7f060237;
        public static final int loadingdialog_loadingicon = 0x7f06032d;
        public static final int loadingdialog_message = 0x7f06032e;
        public static final int right_text = 0x7f060336;
        public static final int titlebar_tvTitle = 0x7f060316;
        public static final int under_line = 0x7f0603c5;
        public static final int ll_top = 0x7f06014f;
        public static final int imagebutton_text = 0x7f0602b0;
        public static final int imagebutton_icon = 0x7f0602b1;
        public static final int head_contentLayout = 0x7f060372;
        public static final int head_tipsTextView = 0x7f060374;
        public static final int head_lastUpdatedTextView = 0x7f060375;
        public static final int head_arrowImageView = 0x7f060376;
        public static final int head_progressBar = 0x7f060377;
        public static final int pull_to_refresh_head_layout_content = 0x7f060373;
        public static final int pull_to_refresh_text = 0x7f060378;
        public static final int pull_to_refresh_progress = 0x7f060379;
        public static final int pull_to_refresh_image = 0x7f06037a;
        public static final int load_more = 0x7f06037b;
        public static final int pull_to_refresh_footer_progress = 0x7f06037c;
        public static final int btn_cancle = 0x7f060256;
        public static final int single_content = 0x7f0603c2;
        public static final int left_text = 0x7f0603c3;
        public static final int right_icon = 0x7f06035b;
        public static final int edit_text = 0x7f0603d0;
        public static final int tv_empty_text = 0x7f06029c;
        public static final int layout_base = 0x7f0603cf;
        public static final int right_edittext = 0x7f0603c4;
        public static final int left_view = 0x7f0603d1;
        public static final int right_view = 0x7f0603d3;
        public static final int bottom_view = 0x7f0603d2;
        public static final int titlebar_btnBack = 0x7f0603c9;
        public static final int titlebar_btnRigth = 0x7f0603cc;
        public static final int titlebar_imgBtnMenu = 0x7f0603cb;
        public static final int titlebar_icon_left_loading = 0x7f0603ca;
        public static final int titlebar_imgBtnRight = 0x7f0603cd;
        public static final int titlebar_imgBtnRightmore = 0x7f0603ce;
        public static final int rootView = 0x7f060050;
    }

    public static final class layout {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int auto_complete_textview_item = 0x7f030062;
        public static final int bottom_menu = 0x7f030063;
        public static final int bottom_menu_item = 0x7f030064;
        public static final int circle_textview = 0x7f030066;
        public static final int layout_default_emptyview = 0x7f03008e;
        public static final int layout_default_errorview = 0x7f03008f;
        public static final int layout_default_loading = 0x7f030090;
        public static final int layout_imagebutton = 0x7f03009c;
        public static final int light_popwindow_dialog = 0x7f0300ba;
        public static final int loadingdialog = 0x7f0300bb;
        public static final int okdialog = 0x7f0300d2;
        public static final int pull_to_refresh_head = 0x7f0300d8;
        public static final int pull_to_refresh_header = 0x7f0300d9;
        public static final int pull_to_refresh_load_more = 0x7f0300da;
        public static final int share_menu = 0x7f0300f5;
        public static final int share_menu_item = 0x7f0300f6;
        public static final int single_line_item = 0x7f0300f7;
        public static final int titlebar = 0x7f0300f9;
        public static final int underline_edittext = 0x7f0300fa;
        public static final int vertical_pop_menu = 0x7f0300fb;
        public static final int vertical_pop_menu_item = 0x7f0300fc;
    }

    public static final class string {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int app_name = 0x7f090000;
        public static final int dialog_title = 0x7f090001;
        public static final int dialog_network_content = 0x7f090002;
        public static final int dialog_btn_goto_network_setting = 0x7f090003;
        public static final int dialog_btn_close = 0x7f090004;
        public static final int pull_to_refresh_pull_label = 0x7f090005;
        public static final int pull_to_refresh_release_label = 0x7f090006;
        public static final int pull_to_refresh_refreshing_label = 0x7f090007;
        public static final int pull_to_refresh_footer_release_label = 0x7f090008;
        public static final int pull_to_refresh_footer_pull_label = 0x7f090009;
        public static final int pull_to_refresh_footer_refreshing_label = 0x7f09000a;
        public static final int pull_to_refresh_lasttime = 0x7f09000b;
        public static final int download_failure = 0x7f09000c;
        public static final int is_latest_version_label = 0x7f09000d;
        public static final int latest_version_title = 0x7f09000e;
        public static final int update_msg = 0x7f090010;
        public static final int later_on_wifi = 0x7f090011;
        public static final int update_latest_version_title = 0x7f09000f;
        public static final int later_update_tip = 0x7f090012;
        public static final int update = 0x7f090013;
        public static final int ignore = 0x7f090014;
        public static final int titlebar_title = 0x7f090015;
        public static final int titlebar_back = 0x7f090016;
        public static final int titlebar_add = 0x7f090017;
        public static final int titlebar_save = 0x7f090018;
        public static final int titlebar_cancel = 0x7f090019;
    }

    public static final class style {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int AppBaseTheme = 0x7f0a0000;
        public static final int AppTheme = 0x7f0a0001;
        public static final int LoadingDialog = 0x7f0a0002;
        public static final int Alteringdialog = 0x7f0a0003;
        public static final int edittext_base_style = 0x7f0a0004;
        public static final int edittext_noborder_style = 0x7f0a0005;
        public static final int PopupAnimationInRightOutRight = 0x7f0a0006;
        public static final int PopupAnimationInLeftOutLeft = 0x7f0a0007;
        public static final int LightPopDialogAnim = 0x7f0a0008;
        public static final int button_titleNormalButtonStyle = 0x7f0a0009;
        public static final int button_titleCancelButtonStyle = 0x7f0a000a;
        public static final int button_titleLeftMenuButtonStyle = 0x7f0a000b;
    }

    public static final class styleable {
        // ===========================================================
        // Fields
        // ===========================================================

        public static final int[] CircleImageView = {0x7f01003b, 0x7f01003c};
        public static final int CircleImageView_border_width = 0x00000000;
        public static final int CircleImageView_border_color = 0x00000001;

        public static final int[] EditTextEx = {0x7f010012};
        public static final int EditTextEx_title = 0x00000000;

        public static final int[] ImageButtonEx = {0x7f010010, 0x7f010011};
        public static final int ImageButtonEx_src = 0x00000000;
        public static final int ImageButtonEx_text = 0x00000001;

        public static final int[] PullToRefresh = {0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
                0x7f01000c, 0x7f01000d};
        public static final int PullToRefresh_adapterViewBackground = 0x00000000;
        public static final int PullToRefresh_headerBackground = 0x00000001;
        public static final int PullToRefresh_headerTextColor = 0x00000002;
        public static final int PullToRefresh_mode = 0x00000003;
        public static final int PullToRefresh_loadingView = 0x00000004;
        public static final int PullToRefresh_emptyView = 0x00000005;
        public static final int PullToRefresh_errorView = 0x00000006;

        public static final int[] SingleLineItem = {0x7f010001, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016,
                0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c};
        public static final int SingleLineItem_text_size = 0x00000000;
        public static final int SingleLineItem_right_icon = 0x00000001;
        public static final int SingleLineItem_left_text = 0x00000002;
        public static final int SingleLineItem_show_right_icon = 0x00000003;
        public static final int SingleLineItem_show_right_text = 0x00000004;
        public static final int SingleLineItem_show_right_edittext = 0x00000005;
        public static final int SingleLineItem_show_underline = 0x00000006;
        public static final int SingleLineItem_right_text_color = 0x00000007;
        public static final int SingleLineItem_left_text_color = 0x00000008;
        public static final int SingleLineItem_right_text_max_width = 0x00000009;
        public static final int SingleLineItem_right_et_max_width = 0x0000000a;

        public static final int[] swipelistviewstyle = {0x7f01000e, 0x7f01000f};
        public static final int swipelistviewstyle_isCanSwipe = 0x00000000;
        public static final int swipelistviewstyle_right_width = 0x00000001;

        public static final int[] SwitchButton = {0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
                0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
                0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038};
        public static final int SwitchButton_onDrawable = 0x00000000;
        public static final int SwitchButton_offDrawable = 0x00000001;
        public static final int SwitchButton_thumbDrawable = 0x00000002;
        public static final int SwitchButton_thumb_margin = 0x00000003;
        public static final int SwitchButton_thumb_marginTop = 0x00000004;
        public static final int SwitchButton_thumb_marginBottom = 0x00000005;
        public static final int SwitchButton_thumb_marginLeft = 0x00000006;
        public static final int SwitchButton_thumb_marginRight = 0x00000007;
        public static final int SwitchButton_thumb_width = 0x00000008;
        public static final int SwitchButton_thumb_height = 0x00000009;
        public static final int SwitchButton_onColor = 0x0000000a;
        public static final int SwitchButton_offColor = 0x0000000b;
        public static final int SwitchButton_thumbColor = 0x0000000c;
        public static final int SwitchButton_thumbPressedColor = 0x0000000d;
        public static final int SwitchButton_animationVelocity = 0x0000000e;
        public static final int SwitchButton_radius = 0x0000000f;
        public static final int SwitchButton_measureFactor = 0x00000010;
        public static final int SwitchButton_insetLeft = 0x00000011;
        public static final int SwitchButton_insetRight = 0x00000012;
        public static final int SwitchButton_insetTop = 0x00000013;
        public static final int SwitchButton_insetBottom = 0x00000014;

        public static final int[] SwitchButton1 = {0x7f010039, 0x7f01003a};
        public static final int SwitchButton1_bmWidth = 0x00000000;
        public static final int SwitchButton1_bmHeight = 0x00000001;

        public static final int[] TitleBar = {0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041,
                0x7f010042, 0x7f010043, 0x7f010044, 0x7f010045};
        public static final int TitleBar_Title = 0x00000000;
        public static final int TitleBar_RightButtonText = 0x00000001;
        public static final int TitleBar_RightButtonImage = 0x00000002;
        public static final int TitleBar_IsImgButton = 0x00000003;
        public static final int TitleBar_ShowBackButton = 0x00000004;
        public static final int TitleBar_ShowLeftMenuButton = 0x00000005;
        public static final int TitleBar_ShowRightButton = 0x00000006;
        public static final int TitleBar_isshowRigthMore = 0x00000007;
        public static final int TitleBar_showRigthMoreimage = 0x00000008;

        public static final int[] UnderlineEditText = {0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
                0x7f010005, 0x7f010006, 0x7f01001d, 0x7f01001e, 0x7f01001f};
        public static final int UnderlineEditText_background = 0x00000000;
        public static final int UnderlineEditText_text_size = 0x00000001;
        public static final int UnderlineEditText_paddingLeft = 0x00000002;
        public static final int UnderlineEditText_paddingRight = 0x00000003;
        public static final int UnderlineEditText_paddingTop = 0x00000004;
        public static final int UnderlineEditText_paddingBottom = 0x00000005;
        public static final int UnderlineEditText_inputType = 0x00000006;
        public static final int UnderlineEditText_hint = 0x00000007;
        public static final int UnderlineEditText_underline_color = 0x00000008;
        public static final int UnderlineEditText_editable = 0x00000009;

        public static final int[] circle_textview = {0x7f010000, 0x7f010020, 0x7f010021};
        public static final int circle_textview_background = 0x00000000;
        public static final int circle_textview_textColor = 0x00000001;
        public static final int circle_textview_textSize = 0x00000002;

        public static final int[] flow_indicator = {0x7f010022, 0x7f010023};
        public static final int flow_indicator_selectedColor = 0x00000000;
        public static final int flow_indicator_unSelectedColor = 0x00000001;
    }
}
