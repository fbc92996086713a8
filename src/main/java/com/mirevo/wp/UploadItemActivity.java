/*
 * Collects a shop item's pictures, prices, color/size stock, title, description, categories and
 * visibility groups, then saves it and hands it to an upload service. onCreate picks a mode from
 * the "itemID" extra: above 0 edits the ShopItemModel passed in "itemData"; otherwise it creates a
 * new item, seeded with remembered preferences and any pictures passed in. A single onClick routes
 * every tap by view id to popups, child screens for specs, categories and groups, camera and album
 * pickers, and the save. Results from those screens come back through onActivityResult and update
 * the fields that SaveItemTask reads later. SaveItemTask builds the model off the UI thread,
 * writes it through UploadItemDBHelper, starts UploadItemService2 and returns it to the caller
 * under RESULTCODE_OK.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.PopupWindowEx;
import com.mirevo.library.dynamicgrid.DynamicGridView;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.library.helper.ImageTools;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.library.helper.SDCardHelper;
import com.mirevo.library.utils.TimeUtils;
import com.mirevo.wp.adapter.ExpressionAdapter;
import com.mirevo.wp.adapter.UploadItemPicGridAdapter;
import com.mirevo.wp.common.ShopCategoryCacheManager;
import com.mirevo.wp.common.SmileUtils;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.common.StringUtils;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.event.SimpleTextWatcher;
import com.mirevo.wp.model.ColorModel;
import com.mirevo.wp.model.ColorSizeModel;
import com.mirevo.wp.model.CustomModel;
import com.mirevo.wp.model.ImageViewModel;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.ItemStyle;
import com.mirevo.wp.model.ProductModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.SizeModel;
import com.mirevo.wp.service.UploadItemService2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Title-bar buttons, both popup menus and the add, spec and save buttons all use this activity as
 * their listener, so onClick is the one place that sends taps by view id.
 */
public class UploadItemActivity extends Activity implements OnClickListener {
    private static final String TAG = "UploadItemActivity";
    /**
     * Request codes for startActivityForResult. onActivityResult tells the returning screen apart
     * only by these values, so each one must stay distinct.
     */
    private static final int REQUESTCODE_SETSPECQTY = 1;
    private static final int REQUESTCODE_TAKEPHOTO = 2;
    private static final int REQUESTCODE_FROMALBUM = 3;
    private static final int MAX_IMG_COUNT = 9;
    /**
     * Keys for intent extras shared with other screens. SpecQtyActivity receives the current spec
     * list under COLOR_SIZE_LIST, and ItemImageViewActivity reads the picture address under
     * IMAGE_URL.
     */
    public static final String COLOR_SIZE_LIST = "com.mirevo.bw.b.UploadItemActivity.colorSizeList";
    public static final String ITEMCAT_DATACHANGE = "com.mirevo.bw.b.UploadItemActivity.itemcat_datachange";
    public static final String ITEMCAT_CURRENT = "com.mirevo.bw.b.UploadItemActivity.itemcat_current";
    public static final String ITEMCATCHILDREN_CURRENT = "com.mirevo.bw.b.UploadItemActivity.itemcatchildren_current";
    public static final String ITEMSTYLE_CURRENT = "com.mirevo.bw.b.UploadItemActivity.itemstyle_current";
    public static final String IMAGE_URL = "com.mirevo.bw.b.UploadItemActivity.image_url";
    public static final String EXTRA_UPLOAD_PIC_MODELS = "EXTRA_UPLOAD_PIC_MODELS";
    public static final String EXTRA_UPLOAD_ITEM_CREATE_TIME = "EXTRA_UPLOAD_ITEM_CREATE_TIME";
    public static final String EXTRA_UPLOADED_ITEM = "EXTRA_UPLOADED_ITEM";
    public static final String EXTRA_ITEM_STYLE = "EXTRA_ITEM_STYLE";
    /**
     * Result code set on success together with EXTRA_UPLOAD_ITEM_ID, EXTRA_UPLOAD_ITEM_CREATE_TIME
     * and EXTRA_UPLOADED_ITEM.
     */
    public static final int RESULTCODE_OK = 110;
    public static final String EXTRA_UPLOAD_ITEM_ID = "EXTRA_UPLOAD_ITEM_ID";
    /**
     * SelectItemGroupActivity is given RESULTCODE_ITEM_GROUPS_CHANGED as the result code to send
     * back, and onActivityResult only takes the group extras when that exact code returns.
     */
    public static final int REQUESTCODE_ITEM_GROUPS_CHANGED = 5;
    public static final int RESULTCODE_ITEM_GROUPS_CHANGED = 6;
    private static final int REQUEST_SELECT_ITEM_SYS_CATEGORY = 7;
    private static final int REQUEST_SELECT_ITEM_SHOP_CATEGORY = 8;
    /**
     * Shop categories chosen for the item. Null or empty makes the field show the default-category
     * hint, and the list is passed both to the picker and to the saved model.
     */
    private ArrayList<ItemShopCategory> mSelectedShopCategories;
    private EditText mEtItemShopCategories;
    private EditText mEtItemCategory;
    private EditText mEtItemGroup;
    private EditText edtDescription, mEtTitle;
    private EditText edtPrice, edtRetailPrice;
    /**
     * Drag-sortable picture grid. Its order is the order of the saved image array, so position 0
     * becomes the cover.
     */
    private DynamicGridView gvUploadImage;
    private UploadItemPicGridAdapter mAdapter;

    private Button btnAddImage, btnSpecQty;
    private Button btnTakePhoto, btnFromAlbum, btnCancel;
    private Button btnLookup, btnSetCoverImg, btnDeletePhoto, btnCancel_menu;
    private TextView tvTitle;
    private Button btnLeft, btnRight;

    /**
     * pwAddPhoto offers camera, album or cancel. pwPhotoMenu offers view, set as cover, delete or
     * cancel for one picture. Both are opened and closed only through togglePopupWindow.
     */
    private PopupWindowEx pwAddPhoto;
    private PopupWindowEx pwPhotoMenu;
    /**
     * The picture whose cell was last tapped. The photo menu's view, cover and delete actions all
     * act on it.
     */
    private ImageViewModel mCurrentClickedViewModel;

    /**
     * Color/size/quantity rows. They are filled from the edited item's products or from
     * SpecQtyActivity, and rows with quantity 0 are dropped on return. validateInput adds one
     * default row when the list is empty.
     */
    private List<ColorSizeModel> mColorSizeList = new ArrayList<ColorSizeModel>();
    private int editID;// 编辑的商品Id，0表示当前是新建的商品
    private ShopItemModel editItem;
    /**
     * Pictures passed in for a new item. The list is never null after onCreate, and initView loads
     * it into the adapter.
     */
    private List<ImageViewModel> mPicModels = new ArrayList<ImageViewModel>();
    private UploadItemDBHelper dbHelper;
    private UploadItemActivity vThis = this;
    private LoadingDialog loadingDialog;
    /**
     * File URI given to the camera as its output target. It is saved in onSaveInstanceState and
     * restored in onCreate, because the activity can be recreated while the camera app is in
     * front.
     */
    private Uri mPhotoUri;
    /**
     * System category style. It comes from the edited item, else from the style last saved in
     * SpManager, else stays null; SaveItemTask sends its parent id as the cat and its id as the
     * style.
     */
    private ItemStyle mItemStyle;
    /**
     * Comma-separated visibility group ids with matching names. initEditItem may set the ids to
     * "-1" or "-5", and SaveItemTask clears "-1" to empty before saving.
     */
    private String mItemGroupIds;
    private String mItemGroupNames;
    private View mRootView;
    /**
     * Kept up to date by the global layout listener in onCreate. The description focus handler and
     * onClick read it to decide whether the emoji toggle shows.
     */
    private boolean mIsKeyboardShowing = false;
    private GridView mGvEmotions;
    // 用于显示表情的View
    private TextView mTvEmothions;
    private List<String> mEmotionResList;
    private View mLayoutEmotions;
    /**
     * Flags returned by SelectItemShopCategoryActivity. They go back to that screen, mIsItemTop is
     * saved on the model, and mIsItemOnSale adds one item attribute when saving.
     */
    private boolean mIsItemOnSale;
    private boolean mIsItemTop;
    /**
     * Creation-time string written by SaveItemTask.doInBackground and read in onPostExecute for
     * the result intent.
     */
    private String mItemCreateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera capture may outlive this instance, so the pending photo URI is restored before
        // any result arrives.
        if (savedInstanceState != null)
            mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
        // 自定义标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Android requires the custom title feature to be requested before setContentView and set
        // with setFeatureInt after it, or the title bar layout is not used.
        setContentView(R.layout.activity_uploaditem);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.layout_titlebar_default);

        // 监听键盘
        mRootView = findViewById(R.id.uploaditem);
        mTvEmothions = (TextView) findViewById(R.id.tv_emotions);

        // The keyboard has no direct show or hide callback. After each layout pass, the window's
        // root height is compared with this content view's height, since the content shrinks when
        // the keyboard takes space.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Example: a root of 1920 px with content of 1100 px gives 820 px, which
                        // counts as keyboard showing. A difference of 0 to 200 px counts as
                        // hidden.
                        int keyboardHeight = mRootView.getRootView().getHeight()
                                - mRootView.getHeight();
                        // edtDescription is assigned in initView later in onCreate. Layout passes
                        // only run after onCreate returns, so the field is set by the time this
                        // runs.
                        boolean descriptionFocused = edtDescription.isFocused();
                        // 软键盘高于200像素才认为是弹起来了
                        if (keyboardHeight > 200) {
                            mIsKeyboardShowing = true;
                            mTvEmothions.setVisibility(descriptionFocused ? View.VISIBLE : View.GONE);
                        } else {
                            mIsKeyboardShowing = false;
                            // When the keyboard closes because the emoji grid opened, the toggle
                            // and grid stay visible. Only a plain keyboard close hides both.
                            if (mGvEmotions.getVisibility() != View.VISIBLE){
                                mTvEmothions.setVisibility(View.GONE);
                                mGvEmotions.setVisibility(View.GONE);
                            }
                        }
                    }
                });
        // Shared database helper that SaveItemTask writes the finished model into.
        dbHelper = UploadItemDBHelper.getInstance(vThis);
        editID = getIntent().getIntExtra("itemID", 0);
        // Edit mode copies the sale, top and shop-category state from the passed model. The first
        // PC style and the PC category's parent give the system category.
        if (editID > 0) {
            editItem = (ShopItemModel) getIntent().getSerializableExtra("itemData");
            mIsItemOnSale = editItem.isOnSale();
            mIsItemTop = editItem.isTop();
            mSelectedShopCategories = editItem.getItemShopCats();
            // Only the first style is used. With no styles, mItemStyle stays null and falls back
            // to the saved preference below.
            if (editItem.getItemStyle4PC().size() > 0) {
                CustomModel customModel = editItem.getItemStyle4PC().get(0);
                mItemStyle = new ItemStyle();
                mItemStyle.setId(customModel.getId());
                mItemStyle.setName(customModel.getName());
                mItemStyle.setParentName(editItem.getItemCat4PC().getParentName());
                mItemStyle.setParentId(editItem.getItemCat4PC().getParentID());
            }
        } else {
            // New items start with the visibility range saved last time. A trailing comma is
            // stripped from the names so the field shows a clean list.
            mItemGroupIds = SpManager.getUploadNewItemVisibleRanageIds(this);
            mItemGroupNames = StringUtils.deleteEndStr(SpManager.getUploadNewItemVisibleRangeNames(this), ",");
            // Pictures may come in from another screen. A missing extra falls back to an empty
            // list so the adapter always gets a list.
            mPicModels = (List<ImageViewModel>) getIntent().getSerializableExtra(EXTRA_UPLOAD_PIC_MODELS);
            if (mPicModels == null) {
                mPicModels = new ArrayList<ImageViewModel>();
            }
        }
        // The style saved as JSON in SpManager fills in when neither edit data nor a style is
        // present. An empty string leaves the style null.
        if (mItemStyle==null) {
            String json = SpManager.getItemSelectedStyle(this);
            if (!TextUtils.isEmpty(json)) {
                mItemStyle = GsonHelper.jsonToObject(json, ItemStyle.class);
            }

        }
        // initView must run first because initEditItem writes into the views and the adapter it
        // creates. showImageContainer then sets the grid/add-button state from the final picture
        // count.
        initView();
        if (editID > 0) {
            initEditItem();
        }
        showImageContainer();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji panel and only leaves the screen when the panel is
        // already hidden.
        int visibility = mLayoutEmotions.getVisibility();
        if(visibility==View.VISIBLE){
            mTvEmothions.setVisibility(View.GONE);
            mGvEmotions.setVisibility(View.GONE);
            mLayoutEmotions.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Fills the form from editItem. It runs once, after initView, in edit mode only.
     */
    private void initEditItem() {
        setShopCatsText();
        edtPrice.setText(String.valueOf(editItem.getPrice()));
        edtRetailPrice.setText(String.valueOf(editItem.getRetailPrice()));
        edtDescription.setText(editItem.getIntroOrName());
        mEtTitle.setText(editItem.getName());
        mItemGroupNames = editItem.getGroupNamesFromGroups();
        mItemGroupIds = editItem.getGroupIdsFromGropus();

        // For agent-only items, no stored groups shows the all-agents label with id "-1", and
        // otherwise the group names. Items not limited to agents show the public label with id
        // "-5".
        if (editItem.getIsOnly4Agent()) {
            if (TextUtils.isEmpty(mItemGroupNames)) {
                mEtItemGroup.setText("所有代理");
                mItemGroupIds = "-1";
            } else {
                mEtItemGroup.setText(mItemGroupNames);
            }
        } else {
            mEtItemGroup.setText("公开");
            mItemGroupIds = "-5";
        }

        // Collects the distinct colors and sizes for the spec button. The list is wrapped in
        // commas and searched for ",name," so only whole names match, and "Red" is not hidden by
        // "DarkRed".
        String colors = "", sizes = "";
        for (ProductModel item : editItem.getProducts()) {
            if ((colors + ",").indexOf("," + item.getColor() + ",") == -1) {
                colors += "," + item.getColor();
            }
            if ((sizes + ",").indexOf("," + item.getSize() + ",") == -1) {
                sizes += "," + item.getSize();
            }
            ColorSizeModel colorsizeModel = new ColorSizeModel();
            ColorModel colorModel = new ColorModel();
            colorModel.setName(item.getColor());
            colorsizeModel.setColor(colorModel);
            SizeModel sizeModel = new SizeModel();
            sizeModel.setName(item.getSize());
            colorsizeModel.setSize(sizeModel);
            // Every product also becomes a spec row with its stock, so opening SpecQtyActivity
            // shows the current quantities.
            colorsizeModel.setQty(item.getStock());
            mColorSizeList.add(colorsizeModel);
        }
        if (colors.length() > 0) {
            colors = colors.substring(1);
        }
        if (sizes.length() > 0) {
            sizes = sizes.substring(1);
        }
        // Example: products (Red,S), (Red,M), (Blue,S) build ",Red,Blue" and ",S,M". Dropping the
        // leading comma gives the label "Red,Blue/S,M".
        btnSpecQty.setText(colors + "/" + sizes);

        List<ImageViewModel> imgItems = new ArrayList<ImageViewModel>();
        // Existing pictures keep the server path in website and a full URL in url. newAdd is
        // false, so SaveItemTask sends the website path for them.
        for (String img : editItem.getImages()) {
            String fullUrl = ImageUrlExtends.getImageUrl(img);
            ImageViewModel imageViewModel = new ImageViewModel();
            imageViewModel.setCanRemove(true);
            imageViewModel.setNewAdd(false);
            imageViewModel.setUrl(fullUrl);
            imageViewModel.setWebsite(img);
            imgItems.add(imageViewModel);
        }

        // Replaces the adapter's content. mPicModels stays empty in edit mode.
        mAdapter.set(imgItems);
    }

    /**
     * Finds and wires the views. The emoji grid is set up early because the keyboard listener and
     * the description focus handler use mGvEmotions.
     */
    private void initView() {
        mEtItemShopCategories = (EditText) findViewById(R.id.et_item_shop_category);
        mEtItemCategory = (EditText) findViewById(R.id.et_item_sys_category);
        // The category field shows the chosen style as "parent/name" in its hint. With no style,
        // the layout's hint stays.
        if (mItemStyle != null) {
            mEtItemCategory.setHint(mItemStyle.getParentName() + "/" + mItemStyle.getName());
        }
        loadingDialog = new LoadingDialog(vThis);

        mLayoutEmotions = findViewById(R.id.layout_emotions);
        //初始化表情
        initGridView();
        // 分类
        boolean isJoinMicroSource = SpManager.isJoinMicroSources(vThis);
        // The system category row only appears when SpManager reports isJoinMicroSources.
        findViewById(R.id.layout_item_category).setVisibility(isJoinMicroSource ? View.VISIBLE : View.GONE);

        btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
        btnRight = (Button) findViewById(R.id.titlebar_btnRight);
        tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);

        tvTitle.setText(R.string.title_activity_uploaditem);
        btnLeft.setText(R.string.titlebar_btnHome);
        btnRight.setText(R.string.titlebar_btnComplete);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);

        gvUploadImage = (DynamicGridView) findViewById(R.id.uploaditem_gvUploadImage);
        // The last grid cell cannot be dragged, and the grid does not scroll itself.
        gvUploadImage.setLastDraggable(false);
        gvUploadImage.setScrollable(false);

        gvUploadImage.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The add-button cell carries tag_is_add_btn = true. Only picture cells start the
                // drag mode, after a 50 ms vibration as feedback.
                Boolean isAddBtn = (Boolean) view
                        .getTag(R.id.tag_is_add_btn);
                if (!isAddBtn) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                    gvUploadImage.startEditMode(position);
                }
                // Returning true consumes the long press, so no click follows on the same cell.
                return true;
            }
        });
        edtPrice = (EditText) findViewById(R.id.uploaditem_edtPrice);
        // Limits the wholesale price to 7 digits before the dot and 2 after. Each delete changes
        // the Editable, which runs this watcher again on the shorter text.
        edtPrice.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable edt) {
                int DIGIT_COUNT = 7;
                String temp = edt.toString();
                int posDot = temp.indexOf(".");
                // No dot, or a dot at index 0, only checks the total length. "12345678" loses its
                // 8th character and becomes "1234567".
                if (posDot <= 0) {
                    if (temp.length() > DIGIT_COUNT) {
                        edt.delete(DIGIT_COUNT, DIGIT_COUNT + 1);
                    }
                    return;
                }
                // Example: "12.345" has the dot at 2 and 3 decimals, so delete(5, 6) gives
                // "12.34".
                if (temp.length() - posDot - 1 > 2) {
                    edt.delete(posDot + 3, posDot + 4);
                }
                // This check reads the text from before any deletion above. That delete only
                // touched characters after the dot, so the positions before it still hold. With 8
                // digits before the dot, the character two places before the dot is removed.
                String dotBeforeStr = temp.substring(0, posDot);
                if (dotBeforeStr.length() > DIGIT_COUNT) {
                    edt.delete(posDot - 2, posDot - 1);
                }
            }
        });
        edtPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the cursor goes one place before the last character of a non-empty
                // field.
                if (hasFocus && edtPrice.getText().toString().length() > 0)
                    edtPrice.setSelection(edtPrice.getText().toString().length() - 1);

            }
        });
        edtRetailPrice = (EditText) findViewById(R.id.uploaditem_edtRetailPrice);
        // Retail price gets the same 7-integer-digit, 2-decimal limit as the wholesale field.
        edtRetailPrice.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable edt) {
                int DIGIT_COUNT = 7;
                String temp = edt.toString();
                int posDot = temp.indexOf(".");
                if (posDot <= 0) {
                    if (temp.length() > DIGIT_COUNT) {
                        edt.delete(DIGIT_COUNT, DIGIT_COUNT + 1);
                    }
                    return;
                }
                if (temp.length() - posDot - 1 > 2) {
                    edt.delete(posDot + 3, posDot + 4);
                }
                String dotBeforeStr = temp.substring(0, posDot);
                if (dotBeforeStr.length() > DIGIT_COUNT) {
                    edt.delete(posDot - 2, posDot - 1);
                }
            }
        });
        edtRetailPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && edtRetailPrice.getText().toString().length() > 0)
                    edtRetailPrice.setSelection(edtRetailPrice.getText().toString().length() - 1);
            }
        });
        edtDescription = (EditText) findViewById(R.id.uploaditem_edtDescription);
        mEtTitle = (EditText) findViewById(R.id.et_item_title);
        edtDescription.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The emoji toggle shows only when the description has focus and the keyboard is
                // up. Losing focus, or gaining it with the keyboard up, hides the emoji grid.
                mTvEmothions.setVisibility((hasFocus && mIsKeyboardShowing) ? View.VISIBLE : View.GONE);
                if ((hasFocus && mIsKeyboardShowing) || !hasFocus) {
                    mGvEmotions.setVisibility(View.GONE);
                }

            }
        });
        edtDescription.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // While the title holds fewer than 100 characters, every description edit
                // overwrites it with the description's first 100 characters. Once the title
                // reaches 100, description edits no longer change it.
                if (mEtTitle.getText().toString().length() < 100) {
                    int end = 100;
                    if (s.length() >= 100) {
                        // When the 100th character (index 99) counts as an emoji character, the
                        // cut moves to 98.
                        if (StringUtils.isEmojiCharacter(s.charAt(99))) {
                            end = 98;
                        }
                    }
                    String title = StringUtils.substring(s.toString(), 0, end);
                    // The title watcher below runs on this setText as well, but a title of at most
                    // 100 characters passes it unchanged.
                    mEtTitle.setText(title);
                }
            }
        });
        mEtTitle.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Titles over 100 characters are cut back to 100, or 98 before an emoji character
                // at index 99. The cursor goes to the end and a toast names the limit.
                if (s.toString().length() > 100) {
                    int end = 100;
                    if (s.length() >= 100) {
                        if (StringUtils.isEmojiCharacter(s.charAt(99))) {
                            end = 98;
                        }
                    }
                    String title = StringUtils.substring(s.toString(), 0, end);
                    mEtTitle.setText(title);
                    mEtTitle.setSelection(title.length());
                    ViewHub.showShortToast(vThis, "商品名称只允许输入100个字");
                }
            }
        });

        btnAddImage = (Button) findViewById(R.id.uploaditem_btnAddImage);
        btnSpecQty = (Button) findViewById(R.id.uploaditem_btnSpecQty);

        // The two popup menus are built once from their layouts, and their buttons send taps to
        // onClick.
        View addPhotoView = LayoutInflater.from(vThis).inflate(
                R.layout.layout_pw_addphoto, null);
        btnTakePhoto = (Button) addPhotoView
                .findViewById(R.id.uploaditem_pw_addphoto_btnTakePhoto);
        btnFromAlbum = (Button) addPhotoView
                .findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum);
        btnCancel = (Button) addPhotoView
                .findViewById(R.id.uploaditem_pw_addphoto_btnCancel);
        btnTakePhoto.setOnClickListener(this);
        btnFromAlbum.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Full width, wrapped height and focusable, so a tap outside or back closes it, and it
        // slides in from the bottom.
        pwAddPhoto = new PopupWindowEx(addPhotoView, R.id.uploaditem_pw_addphoto, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        pwAddPhoto.setAnimationStyle(R.style.PopupBottomAnimation);

        //加入可见范围
        mEtItemGroup = (EditText) findViewById(R.id.visible_range);
        // For a new item this shows the remembered group names. initEditItem overwrites it in edit
        // mode.
        mEtItemGroup.setText(mItemGroupNames);


        View photoMenuView = LayoutInflater.from(vThis).inflate(
                R.layout.layout_pw_photo_menu, null);
        btnLookup = (Button) photoMenuView
                .findViewById(R.id.uploaditem_pw_photo_menu_btnLookup);
        btnSetCoverImg = (Button) photoMenuView
                .findViewById(R.id.uploaditem_pw_photo_menu_btnSetCoverImg);
        btnDeletePhoto = (Button) photoMenuView
                .findViewById(R.id.uploaditem_pw_photo_menu_btnDelete);
        btnCancel_menu = (Button) photoMenuView
                .findViewById(R.id.uploaditem_pw_photo_menu_btnCancel);
        btnLookup.setOnClickListener(this);
        btnSetCoverImg.setOnClickListener(this);
        btnDeletePhoto.setOnClickListener(this);
        btnCancel_menu.setOnClickListener(this);
        pwPhotoMenu = new PopupWindowEx(photoMenuView,
                R.id.uploaditem_pw_photo_menu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        pwPhotoMenu.setAnimationStyle(R.style.PopupBottomAnimation);

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnAddImage.setOnClickListener(this);
        btnSpecQty.setOnClickListener(this);
        // The column count comes from an integer resource, so layouts can change it without code.
        mAdapter = new UploadItemPicGridAdapter(this, getResources().getInteger(
                R.integer.upload_item_pic_col_num));
        // The adapter starts with mPicModels. All later picture changes go through the adapter,
        // and the save reads from it.
        mAdapter.set(mPicModels);
        gvUploadImage.setAdapter(mAdapter);
        gvUploadImage.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Boolean isAddBtn = (Boolean) view
                        .getTag(R.id.tag_is_add_btn);
                // The add cell opens the add-photo popup, subject to the 9-picture limit. A
                // picture cell remembers its model (the view's main tag) and opens the photo menu.
                if (isAddBtn) {
                    onAddImgBtnClick(view);
                } else {
                    mCurrentClickedViewModel = (ImageViewModel) view.getTag();
                    togglePopupWindow(view, 2);
                }
            }
        });
    }

    private void onAddImgBtnClick(View v) {
        // At exactly MAX_IMG_COUNT pictures a toast replaces the popup.
        if (mAdapter.getPicCount() == MAX_IMG_COUNT) {
            ViewHub.showShortToast(vThis, "最多只能添加9张图片哦！");
        } else {
            togglePopupWindow(v, 1);
        }
    }

    @Override
    public void onClick(View v) {
        //点击任一条目都隐藏表情界面
        mGvEmotions.setVisibility(View.GONE);
        mLayoutEmotions.setVisibility(View.GONE);
        // The emoji panel is hidden before the switch runs, so the emoji toggle case below
        // re-shows it explicitly.
        switch (v.getId()) {
            case R.id.uploaditem_edtDescription:
                if (mIsKeyboardShowing) {
                    mGvEmotions.setVisibility(View.GONE);
                }
                mTvEmothions.setVisibility(View.VISIBLE);
                break;
            case R.id.uploaditem_btnAddImage:
                togglePopupWindow(v, 1);
                break;
            case R.id.uploaditem_btnSpecQty:
                // Sends the current spec rows so the screen opens with them. The reply comes back
                // under REQUESTCODE_SETSPECQTY.
                Bundle bundle = new Bundle();
                bundle.putSerializable(COLOR_SIZE_LIST,
                        (Serializable) mColorSizeList);
                Intent intent = new Intent(vThis, SpecQtyActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, REQUESTCODE_SETSPECQTY);
                break;
            case R.id.et_item_shop_category:
                Intent intent1 = new Intent(this, SelectItemShopCategoryActivity.class);
                // The picker receives the current categories and both flags, and returns them
                // through onShopCategorySelected.
                intent1.putExtra(SelectItemShopCategoryActivity.EXTRA_SELECTED_CATS, mSelectedShopCategories);
                intent1.putExtra(SelectItemShopCategoryActivity.EXTRA_IS_TOP, mIsItemTop);
                intent1.putExtra(SelectItemShopCategoryActivity.EXTRA_IS_ON_SALE, mIsItemOnSale);
                startActivityForResult(intent1, REQUEST_SELECT_ITEM_SHOP_CATEGORY);
                break;
            case R.id.et_item_sys_category:
                Intent itemCategoryIntent = new Intent(vThis, SelectSysCategoryActivity.class);
                itemCategoryIntent.putExtra(SelectSysCategoryActivity.EXTRA_SELECTED_STYLE, mItemStyle);
                startActivityForResult(itemCategoryIntent, REQUEST_SELECT_ITEM_SYS_CATEGORY);
                break;
            case R.id.visible_range://加入可见范围
                Intent visibleRangeIntent = new Intent(this, SelectItemGroupActivity.class);
                // Also passes the result code the group picker must return and the ids already
                // chosen.
                visibleRangeIntent.putExtra(SelectItemGroupActivity.KEY_RESULT_CODE, RESULTCODE_ITEM_GROUPS_CHANGED);
                visibleRangeIntent.putExtra(SelectItemGroupActivity.KEY_SELECTED_ITEMS, mItemGroupIds);
                startActivityForResult(visibleRangeIntent, REQUESTCODE_ITEM_GROUPS_CHANGED);
                break;
            case R.id.tv_emotions:
                // The emoji grid's tag holds its open state, starting at false from initGridView.
                // Open swaps the keyboard for the grid and panel; close does the reverse and
                // reopens the keyboard on the description.
                boolean is_show = (Boolean) mGvEmotions.getTag();
                if (is_show) {
                    mGvEmotions.setTag(Boolean.valueOf(false));
                    mGvEmotions.setVisibility(View.GONE);
                    //显示键盘
                    ViewHub.showKeyboard(vThis, edtDescription);
                } else {
                    mGvEmotions.setTag(Boolean.valueOf(true));
                    //隐藏键盘
                    ViewHub.hideKeyboard(vThis);
                    mGvEmotions.setVisibility(View.VISIBLE);
                    mLayoutEmotions.setVisibility(View.VISIBLE);
                    mTvEmothions.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.uploaditem_pw_addphoto_btnTakePhoto:
                // Each popup action first closes its popup through the same toggle, then does the
                // action.
                togglePopupWindow(v, 1);
                takePhoto();
                break;
            case R.id.uploaditem_pw_addphoto_btnFromAlbum:
                togglePopupWindow(v, 1);
                fromAblum();
                break;
            case R.id.uploaditem_pw_addphoto_btnCancel:
                togglePopupWindow(v, 1);
                break;
            case R.id.uploaditem_pw_photo_menu_btnLookup:
                togglePopupWindow(v, 2);
                lookup();
                break;
            case R.id.uploaditem_pw_photo_menu_btnSetCoverImg:
                togglePopupWindow(v, 2);
                // the first picture is the cover
                mAdapter.reorderItems(mAdapter.getItems().indexOf(mCurrentClickedViewModel), 0);
                break;
            case R.id.uploaditem_pw_photo_menu_btnDelete:
                togglePopupWindow(v, 2);

                // Removing the last picture hides the grid and shows the big add button again.
                mAdapter.remove(mCurrentClickedViewModel);
                showImageContainer();

                break;
            case R.id.uploaditem_pw_photo_menu_btnCancel:
                togglePopupWindow(v, 2);
                break;
            case R.id.titlebar_btnLeft:
                // Leaves without saving or setting a result.
                finish();
                break;
            case R.id.titlebar_btnRight:
                addItem();
                break;
        }
    }

    /**
     * type：1 添加图片弹窗，2 图片菜单弹窗
     */
    private void togglePopupWindow(View clickedView, int type) {
        // The soft keyboard is hidden first so it does not cover the popup.
        FunctionHelper.hideSoftInput(clickedView.getWindowToken(), vThis);
        PopupWindowEx pw = null;
        switch (type) {
            case 1:
                pw = pwAddPhoto;
                break;
            case 2:
                pw = pwPhotoMenu;
                break;

            default:
                break;
        }
        // The same call opens a closed popup and closes an open one, so the popup buttons close
        // their own popup by calling it again.
        if (pw.isShowing()) {
            pw.dismiss();
        } else {
            pw.showAtLocation((View) findViewById(R.id.uploaditem), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    private void takePhoto() {
        // The photo is written to external storage, so without a card the camera is not started.
        if (!SDCardHelper.IsSDCardExists()) {
            Toast.makeText(
                    vThis,
                    "系统未检测到存储卡，不能使用此功能！", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (!SDCardHelper
                .checkFileExists(FastCameraActivity.strTakedPhotoDir)) {
            SDCardHelper
                    .createDirectory(FastCameraActivity.strTakedPhotoDir);
        }

        // The file name is the current time down to milliseconds with a .jpg extension, e.g.
        // "20240102030405678.jpg", so each capture gets a new file.
        String fileName = TimeUtils.dateToTimeStamp(new Date(), "yyyyMMddHHmmssSSS") + ".jpg";
        File file = new File(FastCameraActivity.strTakedPhotoDir,
                fileName);
        // Saved before the camera starts, because onActivityResult finds the photo only through
        // this URI.
        mPhotoUri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        startActivityForResult(intent, REQUESTCODE_TAKEPHOTO);
    }

    private void fromAblum() {
        // Sends the current adapter items so the album can show them as selected. Its result
        // replaces the whole picture list.
        Intent intent = new Intent(vThis, AlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(AlbumActivity.EXTRA_SELECTED_PIC_MODEL,
                (Serializable) mAdapter.getItems());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUESTCODE_FROMALBUM);
    }

    private void lookup() {
        String url = mCurrentClickedViewModel.getUrl();
        File f = new File(url);
        if (f.exists()) {
            url = "file://" + url;
        } else {
            url = ImageUrlExtends
                    .getImageUrl(url);
        }
        Intent intent = new Intent(vThis, ItemImageViewActivity.class);
        intent.putExtra(IMAGE_URL, url);
        startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_SAVED reply with data changes the specs.
        if (requestCode == REQUESTCODE_SETSPECQTY) {
            if (data != null && resultCode == SpecQtyActivity.RESULT_SAVED) {
                List<ColorSizeModel> colorSizeList_temp = (List<ColorSizeModel>) data
                        .getSerializableExtra(SpecQtyActivity.COLOR_SIZE_LIST);
                // Rows with quantity 0 or less are dropped. A null list in the reply leaves the
                // old rows as they are, and the label is then rebuilt from them.
                if (colorSizeList_temp != null)
                {
                    // 数量为0的规格剔除
                    if (mColorSizeList == null)
                        mColorSizeList = new ArrayList<ColorSizeModel>();
                    else
                        mColorSizeList.clear();

                    for (ColorSizeModel colorSize : colorSizeList_temp) {
                        if (colorSize.getQty() > 0)
                            mColorSizeList.add(colorSize);
                    }
                }

                // The button label uses the same distinct color and size join as initEditItem, and
                // falls back to its default text when no row remains.
                if (mColorSizeList.size() != 0) {
                    String colors = "", sizes = "";
                    for (ColorSizeModel entity : mColorSizeList) {
                        if ((colors + ",").indexOf("," + entity.getColor().getName() + ",") == -1)
                            colors += "," + entity.getColor().getName();
                        if ((sizes + ",").indexOf("," + entity.getSize().getName() + ",") == -1)
                            sizes += "," + entity.getSize().getName();
                    }
                    if (colors.length() > 0)
                        colors = colors.substring(1);
                    if (sizes.length() > 0)
                        sizes = sizes.substring(1);
                    btnSpecQty.setText(colors + "/" + sizes);
                } else {
                    btnSpecQty.setText(R.string.uploaditem_btnSpecQty_text);
                }
            }

        } else if (requestCode == REQUESTCODE_TAKEPHOTO) {
            // 拍照返回

            if (!SDCardHelper.checkFileExists(mPhotoUri
                    .getPath())) {
                // resultCode is not checked. A cancelled capture leaves no file at the URI, so
                // this toast covers it.
                Toast.makeText(vThis,
                        "未找到图片：" + mPhotoUri.getPath(),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // ImageTools.checkImgRotaing is run on the file before the picture is added.
            String srcPath = mPhotoUri.getPath();
            // 拍照后判断图片是否旋转，如果是则旋转图片
            ImageTools
                    .checkImgRotaing(srcPath,
                            true, 0, false);

            // Camera pictures are marked new, so SaveItemTask sends their local path, and NONE as
            // the upload status.
            ImageViewModel photoModel = new ImageViewModel();
            photoModel.setCanRemove(false);
            photoModel.setLoading(false);
            photoModel.setNewAdd(true);
            photoModel.setUploadStatus(ImageViewModel.UploadStatus.NONE);
            photoModel.setUrl(srcPath);
            photoModel.setOriginalUrl(srcPath);
            mAdapter.add(photoModel);
            showImageContainer();
        } else if (requestCode == REQUESTCODE_FROMALBUM) {
            // 相册返回
            if (resultCode == AlbumActivity.RESULT_SELECTED) {
                handleImgsFromAlbumn(data);
            }
        } else if (requestCode == REQUESTCODE_ITEM_GROUPS_CHANGED) {
            // Group ids and names may end with a comma. It is stripped before display and saving.
            if (resultCode == RESULTCODE_ITEM_GROUPS_CHANGED && data != null) {
                mItemGroupIds = data.getStringExtra("GROUP_IDS");
                mItemGroupNames = data.getStringExtra("GROUP_NAMES");
                mItemGroupIds = StringUtils.deleteEndStr(mItemGroupIds, ",");
                mItemGroupNames = StringUtils.deleteEndStr(mItemGroupNames, ",");
                mEtItemGroup.setText(mItemGroupNames);
                // New items start with the range chosen last.
                if (editID == 0) {
                    SpManager.setUploadNewItemVisibleRange(vThis, mItemGroupIds, mItemGroupNames);
                }
            }
        } else if (requestCode == REQUEST_SELECT_ITEM_SYS_CATEGORY) {
            // A reply with data and no style clears the category and puts back the placeholder
            // hint.
            if (data != null) {
                mItemStyle = (ItemStyle) data.getSerializableExtra(SelectSysCategoryActivity.EXTRA_SELECTED_STYLE);
                if (mItemStyle != null) {
                    mEtItemCategory.setHint(mItemStyle.getParentName() + "/" + mItemStyle.getName());
                } else {
                    mEtItemCategory.setHint("选填");
                }
            }
        } else if (requestCode == REQUEST_SELECT_ITEM_SHOP_CATEGORY) {
            onShopCategorySelected(data);
        }
    }

    /**
     * Takes the picker's categories and flags and refreshes the field. No data leaves all of them
     * unchanged.
     */
    private void onShopCategorySelected(Intent data) {
        if (data != null) {
            mSelectedShopCategories = (ArrayList<ItemShopCategory>) data.getSerializableExtra(SelectItemShopCategoryActivity.EXTRA_SELECTED_CATS);
            mIsItemOnSale = data.getBooleanExtra(SelectItemShopCategoryActivity.EXTRA_IS_ON_SALE, false);
            mIsItemTop = data.getBooleanExtra(SelectItemShopCategoryActivity.EXTRA_IS_TOP, false);
            setShopCatsText();
        }
    }

    private void setShopCatsText() {
        // Shows at most the first two category names joined by "/"; none (or no list) shows the
        // default category.
        if (mSelectedShopCategories != null && mSelectedShopCategories.size() != 0) {
            StringBuilder catHintBuilder = new StringBuilder();
            for (int i = 0; i < mSelectedShopCategories.size(); i++) {
                // Example: categories A, B, C build "A/B/", and trimming the slash gives the hint
                // "A/B".
                if (2 == i) {
                    break;
                }
                ItemShopCategory category = mSelectedShopCategories.get(i);
                catHintBuilder.append(category.getName()).append("/");
            }
            String catsHint = StringUtils.deleteEndStr(catHintBuilder.toString(), "/");
            mEtItemShopCategories.setHint(catsHint);
        } else {
            mEtItemShopCategories.setHint("默认分类");
        }
    }

    private void handleImgsFromAlbumn(Intent data) {
        // The album returns the full selection, which replaces the adapter's content instead of
        // adding to it.
        ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) data
                .getSerializableExtra(AlbumActivity.EXTRA_SELECTED_PIC_MODEL);
        mAdapter.set(imgs);
        showImageContainer();
    }

    private void showImageContainer() {
        // Grid and large add button exclude each other: zero pictures shows only the button, one
        // or more shows only the grid.
        gvUploadImage.setVisibility(mAdapter.getPicCount() > 0 ? View.VISIBLE
                : View.GONE);

        btnAddImage.setVisibility(mAdapter.getPicCount() == 0 ? View.VISIBLE
                : View.GONE);
    }

    private void addItem() {
        // Nothing is saved unless every check passes.
        if (validateInput()) {
            uploadImage();
        }
    }

    private void uploadImage() {
        // Runs on the thread pool executor instead of the default serial one, so other AsyncTasks
        // in the app do not hold the save back.
        new SaveItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean validateInput() {
        // Checks run in a fixed order, and the first failure shows its error and returns false.
        // The order is at least one picture, both prices, wholesale not above retail, description,
        // title.
        if (mAdapter.getPicCount() < 1) {
            Toast.makeText(vThis, R.string.uploaditem_noImage,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        String price = edtPrice.getText().toString().trim();
        if (TextUtils.isEmpty(price) || price.equals(".")) {
            ViewHub.setEditError(edtPrice,
                    getString(R.string.uploaditem_edtPrice_empty));
            return false;
        }

        String retailPrice = edtRetailPrice.getText().toString().trim();
        if (TextUtils.isEmpty(retailPrice) || retailPrice.equals(".")) {
            ViewHub.setEditError(edtRetailPrice,
                    getString(R.string.uploaditem_edtRetailPrice_empty));
            return false;
        }
        // The wholesale price may equal the retail price but not exceed it. Both fields are known
        // to hold a number by this point (the field takes digits and one dot).
        if (Double.valueOf(price) > Double.valueOf(retailPrice)) {
            ViewHub.setEditError(edtPrice,
                    getString(R.string.uploaditem_edtPrice_wrong_with_retailPrice));
            return false;
        }

        // Side effect: an empty spec list gets one default row with quantity 100. It is added
        // before the description and title checks, so it stays even when those checks fail.
        if (mColorSizeList.size() == 0) {
            ColorSizeModel colorsizeModel = new ColorSizeModel();
            ColorModel colorModel = new ColorModel();
            colorModel.setName("如图");
            colorsizeModel.setColor(colorModel);
            SizeModel sizeModel = new SizeModel();
            sizeModel.setName("均码");
            colorsizeModel.setSize(sizeModel);
            colorsizeModel.setQty(100);
            mColorSizeList.add(colorsizeModel);
        }

        // The description is trimmed, so whitespace alone counts as empty. The title is not
        // trimmed.
        String description = edtDescription.getText().toString().trim();
        if (TextUtils.isEmpty(description)) {
            ViewHub.setEditError(edtDescription,
                    getString(R.string.uploaditem_description_empty));
            return false;
        }

        String title = mEtTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            ViewHub.setEditError(mEtTitle,
                    "商品名称不能为空");
            return false;
        }
        return true;
    }

    /**
     * Builds the item model on a worker thread and saves it to the local database. The result is
     * the model on success or an error message string, and onPostExecute tells them apart by type.
     */
    private class SaveItemTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up until onPostExecute stops it, on success and failure
            // alike.
            loadingDialog
                    .start(getString(R.string.uploaditem_submit_loading));

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Images are read in the grid's current order, so index 0 is the cover.
                int picNum = mAdapter.getPicCount();
                String[] images = new String[picNum];

                for (int i = 0; i < picNum; i++) {
                    ImageViewModel item = (ImageViewModel) mAdapter.getItem(i);
                    // New pictures send their local path. Existing ones send the server path kept
                    // in website.
                    images[i] = item.isNewAdd() ? item.getUrl() : item.getWebsite();
                }

                // These parses follow validateInput, which already rejected empty and lone-dot
                // prices.
                double price = Double.valueOf(edtPrice.getText().toString()
                        .trim());
                double retailPrice = Double.valueOf(edtRetailPrice.getText()
                        .toString().trim());
                List<ProductModel> products = new ArrayList<ProductModel>();
                // Rows without color or size, or with zero stock, are skipped. Every product gets
                // the wholesale price.
                for (ColorSizeModel colorSize : mColorSizeList) {
                    if (colorSize.getColor() == null
                            || colorSize.getSize() == null
                            || colorSize.getQty() <= 0)
                        continue;

                    String color = colorSize.getColor().getName();
                    String size = colorSize.getSize().getName();
                    int stock = colorSize.getQty();
                    ProductModel product = new ProductModel();
                    product.setColor(color);
                    product.setSize(size);
                    product.setPrice(price);
                    product.setStock(stock);
                    products.add(product);
                }
                // Example: "12,34," becomes "12,34". The value "-1" is saved as an empty group
                // list.
                mItemGroupIds = StringUtils.deleteEndStr(mItemGroupIds, ",");
                if (mItemGroupIds.equals("-1")) {
                    mItemGroupIds = "";
                }
                String[] strGidArr = mItemGroupIds.split(",");
                long[] longGidArr = new long[strGidArr.length];
                int index = 0;
                for (String strGid : strGidArr) {
                    if (!TextUtils.isEmpty(strGid)) {
                        longGidArr[index] = Long.valueOf(strGid);
                        index++;
                    }
                }
                String description = edtDescription.getText()
                        .toString().trim();

                ShopItemModel model = new ShopItemModel();
                // The title is cut to 100 characters again in case the field holds more. The
                // description fills both intro and description.
                model.setName(StringUtils.substring(mEtTitle.getText().toString(), 0, 100));
                model.setIntro(description);
                model.setDescription(description);
                model.setPrice(price);
                model.setRetailPrice(retailPrice);
                model.setImages(images);
                model.setProducts(products);
                model.setGroupIds(mItemGroupIds);
                model.setTop(mIsItemTop);
                model.setShopCatsByItemShopCategory(mSelectedShopCategories);
                // An on-sale item carries one attribute built as CustomModel(1, ""). Otherwise no
                // attributes are set.
                if (mIsItemOnSale) {
                    List<CustomModel> itemAttrs = new ArrayList<>();
                    itemAttrs.add(new CustomModel(1, ""));
                    model.setItemAttrs(itemAttrs);
                }
                // Edits keep the original id, owner name, source type and source id. New items are
                // flagged for adding.
                if (editID > 0) {
                    model.setIsAdd(false);
                    model.setItemID(editID);
                    model.setUserName(editItem.getUserName());
                    model.setItemSourceType(editItem.getItemSourceType());
                    model.setSourceID(editItem.getSourceID());
                } else
                    model.setIsAdd(true);
                // Create date is the current time in milliseconds as a string. It also goes back
                // to the caller.
                model.setCreateDate(System.currentTimeMillis()+"");

                if (mItemStyle != null) {
                    model.setCat(String.valueOf(mItemStyle.getParentId()));
                    model.setStyle(mItemStyle.getId());
                }
                // Edits keep the original owner. New items take the signed-in user from SpManager.
                model.setUserId(editID > 0 ? editItem.getUserId() : SpManager.getUserId(vThis));
                // Tag built as "userId:millis", e.g. "42:1700000000000".
                model.setUniqueTag(model.getUserId() + ":" + System.currentTimeMillis());
                // The model goes into the local upload table before UploadItemService2 starts in
                // onPostExecute.
                dbHelper.AddUploadItem(vThis, model);
                mItemCreateTime = model.getCreateDate();
                return model;
            } catch (Exception e) {
                Log.e(TAG, "保存商品资料发生异常");
                e.printStackTrace();
                try {
                    if (e.getMessage() != null)
                        return e.getMessage();
                    else
                        return "未知异常";
                } catch (Exception ex) {
                    return "未知异常";
                }

            }

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            loadingDialog.stop();
            if (result instanceof ShopItemModel) {
                // Editing clears the shop category cache. A new item adds one to the count of each
                // selected category instead.
                if (editID > 0) {
                    ShopCategoryCacheManager.clearCache(vThis);
                } else {
                    ShopCategoryCacheManager.addCategoryNumByOne(vThis, mSelectedShopCategories);
                }

                // The service starts only after the database write has succeeded.
                Intent service = new Intent(vThis,
                        UploadItemService2.class);
                Log.i("test",
                        "UploadItemActivity.UploadItemService2");
                startService(service);
                Intent data = new Intent();
                // The id is 0 for a new item. The caller also gets the create time and the saved
                // model.
                data.putExtra(EXTRA_UPLOAD_ITEM_ID, editID);
                data.putExtra(EXTRA_UPLOAD_ITEM_CREATE_TIME, mItemCreateTime);
                data.putExtra(EXTRA_UPLOADED_ITEM, (ShopItemModel) result);
                setResult(RESULTCODE_OK, data);
                finish();
            } else {
                // A string result is the error text from doInBackground.
                ViewHub.showShortToast(vThis, (String) result);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target URI across recreation, so the photo result can still find its
        // file.
        outState.putParcelable("mPhotoUri", mPhotoUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to StatService as a pair for each visit.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    
    /**
     * Sets up the emoji grid: 100 smiley resources named "qq_0" to "qq_99", then a delete key as
     * the 101st cell.
     */
    private void initGridView() {
        mGvEmotions = (GridView) findViewById(R.id.gridview);
        // False means closed. onClick's emoji toggle flips this tag.
        mGvEmotions.setTag(Boolean.valueOf(false));
        mEmotionResList = getExpressionRes(100);
        mEmotionResList.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, mEmotionResList);
        mGvEmotions.setAdapter(expressionAdapter);
        mGvEmotions.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = expressionAdapter.getItem(position);
                try {
                    if (filename != "delete_expression") { // 不是删除键，显示表情
                        // The resource name is turned into its smiley text, then into a Spannable
                        // that shows the image.
                        String ico = SmileUtils.getSmailStr(filename, vThis);
                        Spannable icoSpannable = SmileUtils.getSmiledText(vThis, ico);
                        // 得到表情图片
                        // 把表情显示在输入框中
                        int startPos = edtDescription.getSelectionStart();
                        // Inserts at the cursor when it lies inside the text. A cursor at the end
                        // or invalid (-1) appends instead.
                        if (startPos >= 0 && startPos < edtDescription.getEditableText().length()) {
                            edtDescription.getEditableText().insert(startPos, icoSpannable);
                        } else {
                            edtDescription.append(icoSpannable);
                        }

                    } else {
                        if (!TextUtils.isEmpty(edtDescription.getText())) {

                            // Delete key: from the last "[" before the cursor, a span that is a
                            // known smiley key is removed whole; otherwise one character goes.
                            // Example: text "ab[x]" with the cursor at 5 and "[x]" a key deletes 2
                            // to 5, giving "ab".
                            int selectionStart = edtDescription.getSelectionStart();// 获取光标的位置
                            if (selectionStart > 0) {
                                String tempStr = edtDescription.getText().toString()
                                        .substring(0, selectionStart);
                                int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                if (i != -1) {
                                    CharSequence cs = tempStr.substring(i, selectionStart);
                                    if (SmileUtils.containsKey(cs.toString())) {
                                        edtDescription.getEditableText().delete(i, selectionStart);
                                    } else {
                                        edtDescription.getEditableText().delete(selectionStart - 1,
                                                selectionStart);
                                    }
                                } else {
                                    edtDescription.getEditableText().delete(selectionStart - 1,
                                            selectionStart);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds names "qq_0" up to "qq_(getSum-1)". A getSum of 0 gives an empty list.
     */
    public List<String> getExpressionRes(int getSum) {
        List<String> reslist = new ArrayList<String>();
        for (int x = 0; x < getSum; x++) {
            String filename = "qq_" + x;
            reslist.add(filename);

        }
        return reslist;

    }
    

}
