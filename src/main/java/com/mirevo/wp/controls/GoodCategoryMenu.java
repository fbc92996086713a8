/*
 * Builds a PopupWindow of plain TextView rows in code on each call to show, reading the
 * categories, listener and manage flag set beforehand. Each row dismisses the popup and then, only
 * when a listener is set, runs its Runnable, which calls one of the three
 * ICategoryItemClickListener methods. Setters called after show take effect at the next show.
 */
package com.mirevo.wp.controls;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirevo.wp.model.ItemShopCategory;

import java.util.List;

/**
 * A drop-down under a view listing the shop's categories ("name (count)"), followed by the
 * entries "分类管理" and "商品管理" unless setVisibility(false) hides them.
 */
public class GoodCategoryMenu {

    public interface ICategoryItemClickListener {
        void categoryItemClick(ItemShopCategory category);

        void manageCategoryClick();

        void manageGoodClick();
    }

    private final Activity mActivity;
    /**
     * Held by reference; the counts shown are read from it at show time.
     */
    private List<ItemShopCategory> mCategories;
    private ICategoryItemClickListener mListener;
    private boolean mShowManage = true;

    public GoodCategoryMenu(Activity activity) {
        mActivity = activity;
    }

    public void setItemShopCategories(List<ItemShopCategory> categories) {
        mCategories = categories;
    }

    public void setCategoryItemClickListener(ICategoryItemClickListener listener) {
        mListener = listener;
    }

    /** Whether the two management entries are offered. */
    public void setVisibility(boolean showManage) {
        mShowManage = showManage;
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(mActivity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        final PopupWindow popup = new PopupWindow(mActivity);
        // A null list gives no category rows, only the management entries when enabled.
        if (mCategories != null) {
            for (final ItemShopCategory cat : mCategories) {
                // Each row reads "name (count)", for instance "Shoes (4)".
                addRow(list, popup, cat.getName() + " (" + cat.getItemCount() + ")", new Runnable() {
                    @Override
                    public void run() {
                        // mListener is read when the row is clicked, so the listener set at that
                        // moment receives the call.
                        mListener.categoryItemClick(cat);
                    }
                });
            }
        }
        if (mShowManage) {
            addRow(list, popup, "分类管理", new Runnable() {
                @Override
                public void run() {
                    mListener.manageCategoryClick();
                }
            });
            addRow(list, popup, "商品管理", new Runnable() {
                @Override
                public void run() {
                    mListener.manageGoodClick();
                }
            });
        }
        ScrollView scroll = new ScrollView(mActivity);
        scroll.addView(list);
        popup.setContentView(scroll);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable, so a tap outside the list
        // dismisses the popup.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.showAsDropDown(anchor);
    }

    private void addRow(LinearLayout list, final PopupWindow popup, String text, final Runnable onClick) {
        TextView row = new TextView(mActivity);
        // 12 dp converted to pixels with the screen density, e.g. 36 px at density 3.
        int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setText(text);
        row.setTextColor(Color.DKGRAY);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the callback runs, so it is gone whatever the listener
                // then does.
                popup.dismiss();
                if (mListener != null) {
                    onClick.run();
                }
            }
        });
        list.addView(row);
    }
}
