/*
 * Lists shop categories with their item counts and switches rows to delete and drag icons in edit
 * mode. setEdit toggles the mode and redraws, but the first row always keeps its count view and
 * never shows the edit icons. update swaps in a category at the index found by ItemShopCategory
 * equality, and does nothing when no match is found.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.wp.R;
import com.mirevo.wp.model.ItemShopCategory;

public class CategoryManagementAdapter extends MyBaseAdapter<ItemShopCategory> {

    /**
     * Edit mode flag read by getView for every row; change it through setEdit so the rows are
     * redrawn.
     */
    private boolean mIsEdit;

    public CategoryManagementAdapter(Context context) {
        super(context);
    }

    public void update(ItemShopCategory cat) {
        int index = mdata.indexOf(cat);
        if (index != -1) {
            mdata.remove(index);
            mdata.add(index, cat);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lvitem_categroy_management,
                    parent, false);
            holder = new ViewHolder();
            holder.tvCatName = (TextView) convertView
                    .findViewById(R.id.tv_category_name);
            holder.tvItemNum = (TextView) convertView
                    .findViewById(R.id.tv_item_num);
            holder.ivDelete = (ImageView) convertView
                    .findViewById(R.id.click_remove);
            holder.ivDrag =(ImageView) convertView.findViewById(R.id.drag_handle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ItemShopCategory cat = mdata.get(position);
        holder.tvCatName.setText(cat.getName());
        if (mIsEdit && position!=0) {
            holder.tvItemNum.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.VISIBLE);
            holder.ivDrag.setVisibility(View.VISIBLE);
        } else {
            holder.tvItemNum.setVisibility(View.VISIBLE);
            // The count gets the unit 件, e.g. 4 items shows "4件".
            holder.tvItemNum.setText(cat.getItemCount() + "件");
            holder.ivDelete.setVisibility(View.GONE);
            holder.ivDrag.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setEdit(boolean isEdit) {
        mIsEdit = isEdit;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView tvCatName;
        private TextView tvItemNum;
        private ImageView ivDelete;
        private ImageView ivDrag;
    }
}
