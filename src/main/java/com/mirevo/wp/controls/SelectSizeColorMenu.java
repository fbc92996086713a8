/*
 * Builds the panel in code on each show and displays it in a focusable PopupWindow at the bottom
 * of the anchor's window. The picked colour and size live in mColor and mSize, reset at every
 * show, set by the choice rows that addChoices builds, and read by OK, which checks them and the
 * quantity before closing and passing them on. Closing by any path fires the dismiss listener:
 * dismissStart at once and dismissEnd DISMISS_DURATION ms later. setGoodBaseInfo must come before
 * show, since show reads mInfo throughout.
 */
package com.mirevo.wp.controls;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirevo.library.controls.FlowLayout;
import com.mirevo.wp.R;
import com.mirevo.wp.ViewHub;
import com.mirevo.wp.model.GoodBaseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The buy panel rising from the bottom: the item's name and price (the agent price for its
 * agents, else the retail price), its colours and sizes to pick one of each, and the quantity.
 * OK hands the choice to ISelectColorSize.
 */
public class SelectSizeColorMenu {
    /** How long the panel takes to go; the dismiss listener gets it to animate alongside. */
    public static final long DISMISS_DURATION = 300;
    private static final int ORANGE = 0xFFFF7F00;

    public interface ISelectColorSize {
        void selectColorSize(String color, String size, int count);
    }

    public interface SelectMenuDismissListener {
        void dismissStart(long duration);

        void dismissEnd();
    }

    private final Activity mActivity;
    private GoodBaseInfo mInfo;
    private ISelectColorSize mSelectListener;
    private SelectMenuDismissListener mDismissListener;

    /**
     * Null means nothing picked; a list of exactly one value picks it in advance.
     */
    private String mColor;
    private String mSize;

    public SelectSizeColorMenu(Activity activity) {
        mActivity = activity;
    }

    public void setGoodBaseInfo(GoodBaseInfo info) {
        mInfo = info;
    }

    public void setISelectColorSize(ISelectColorSize listener) {
        mSelectListener = listener;
    }

    public void setSelectMenuDismissListener(SelectMenuDismissListener listener) {
        mDismissListener = listener;
    }

    public void show(View anchor) {
        int pad = dp(12);
        LinearLayout panel = new LinearLayout(mActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(pad, pad, pad, pad);

        TextView name = new TextView(mActivity);
        name.setText(mInfo.getName());
        name.setTextColor(Color.BLACK);
        panel.addView(name);
        TextView price = new TextView(mActivity);
        // Status 3 shows getPrice, any other status getRetailPrice.
        double p = mInfo.getApplyStatuID() == 3 ? mInfo.getPrice() : mInfo.getRetailPrice();
        price.setText("￥" + p);
        price.setTextColor(ORANGE);
        panel.addView(price);

        // A single colour or size is preselected so OK does not ask for it; with two or more the
        // user must tap one.
        mColor = mInfo.getColors().size() == 1 ? mInfo.getColors().get(0) : null;
        mSize = mInfo.getSizes().size() == 1 ? mInfo.getSizes().get(0) : null;
        // An empty list gets no row and OK does not require that choice; it then passes "" for it.
        if (!mInfo.getColors().isEmpty()) {
            addChoices(panel, "颜色", R.id.gv_color, mInfo.getColors(), true);
        }
        if (!mInfo.getSizes().isEmpty()) {
            addChoices(panel, "尺码", R.id.gv_size, mInfo.getSizes(), false);
        }

        LinearLayout countRow = new LinearLayout(mActivity);
        countRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView countLabel = new TextView(mActivity);
        countLabel.setText("数量");
        countRow.addView(countLabel);
        Button minus = new Button(mActivity);
        minus.setId(R.id.btn_minus);
        minus.setText("-");
        final EditText count = new EditText(mActivity);
        count.setId(R.id.et_count_num);
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        count.setText("1");
        count.setMinEms(3);
        count.setGravity(Gravity.CENTER);
        Button plus = new Button(mActivity);
        plus.setId(R.id.btn_plus);
        plus.setText("+");
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never goes below 1: from 1 it stays 1, and text that does not parse reads as 0,
                // so minus turns it into 1.
                count.setText(String.valueOf(Math.max(1, readCount(count) - 1)));
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unparseable text reads as 0, so plus then shows 1.
                count.setText(String.valueOf(readCount(count) + 1));
            }
        });
        countRow.addView(minus);
        countRow.addView(count);
        countRow.addView(plus);
        panel.addView(countRow);

        // The last argument makes the popup focusable, so the quantity field can take keyboard
        // input.
        final PopupWindow popup = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Button ok = new Button(mActivity);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order colour, size, quantity, and only the first failing one
                // is toasted; the popup stays open until all pass.
                int n = readCount(count);
                if (!mInfo.getColors().isEmpty() && mColor == null) {
                    ViewHub.showShortToast(mActivity, "请选择颜色");
                } else if (!mInfo.getSizes().isEmpty() && mSize == null) {
                    ViewHub.showShortToast(mActivity, "请选择尺码");
                } else if (n < 1) {
                    ViewHub.showShortToast(mActivity, "请输入购买数量");
                } else {
                    // Dismissing here also sets off the dismiss listener's calls.
                    popup.dismiss();
                    if (mSelectListener != null) {
                        // Missing choices go out as "" rather than null.
                        mSelectListener.selectColorSize(mColor == null ? "" : mColor,
                                mSize == null ? "" : mSize, n);
                    }
                }
            }
        });
        panel.addView(ok);

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // Runs for every way the popup closes, OK or a tap outside, not only after a choice.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDismissListener != null) {
                    mDismissListener.dismissStart(DISMISS_DURATION);
                    // The Handler is bound to the looper of the thread that dismisses, normally
                    // the UI thread, and dismissEnd comes 300 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDismissListener.dismissEnd();
                        }
                    }, DISMISS_DURATION);
                }
            }
        });
        // Gravity.BOTTOM with zero offsets puts the panel at the bottom of the anchor's window,
        // not under the anchor.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /** A label and one choice per value; the chosen one is highlighted. */
    private void addChoices(LinearLayout panel, String label, int id, List<String> values, final boolean isColor) {
        TextView tv = new TextView(mActivity);
        tv.setText(label);
        tv.setPadding(0, dp(8), 0, dp(4));
        panel.addView(tv);
        FlowLayout flow = new FlowLayout(mActivity);
        flow.setId(id);
        final List<TextView> choices = new ArrayList<TextView>();
        for (final String value : values) {
            final TextView choice = new TextView(mActivity);
            choice.setText(value);
            choice.setPadding(dp(10), dp(6), dp(10), dp(6));
            choices.add(choice);
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click writes the field this row set is for; isColor is fixed per set.
                    if (isColor) {
                        mColor = value;
                    } else {
                        mSize = value;
                    }
                    // Re-marks every choice of this set, so exactly the tapped one stays
                    // highlighted.
                    for (TextView c : choices) {
                        markChosen(c, c == choice);
                    }
                }
            });
            // The first highlight follows the preselected value, so a sole colour or size shows as
            // chosen.
            markChosen(choice, value.equals(isColor ? mColor : mSize));
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp(8), dp(8));
            flow.addView(choice, lp);
        }
        panel.addView(flow);
    }

    private void markChosen(TextView choice, boolean chosen) {
        choice.setBackgroundColor(chosen ? ORANGE : Color.LTGRAY);
        choice.setTextColor(chosen ? Color.WHITE : Color.BLACK);
    }

    private int readCount(EditText count) {
        try {
            // Empty, non-numeric or out-of-int-range text reads as 0, which OK rejects.
            return Integer.parseInt(count.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private int dp(int v) {
        // dp to pixels by truncation: 10 at density 2.75 gives 27.5, so 27.
        return (int) (v * mActivity.getResources().getDisplayMetrics().density);
    }
}
