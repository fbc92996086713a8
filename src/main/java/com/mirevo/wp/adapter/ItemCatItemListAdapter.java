/*
 * Binds ItemCatModel names into list rows that each carry a delete view beside the name. On every
 * bind the delete view is sized to the width given at construction. A click on it passes the row
 * position, kept in its tag, to the listener set by setOnRightItemClickListener.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.wp.R;
import com.mirevo.wp.event.OnRightItemClickListener;
import com.mirevo.wp.model.ItemCatModel;

import java.util.List;

public class ItemCatItemListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ItemCatModel> mItemList;
	/**
	 * Width in pixels given to every row's delete view, since LayoutParams widths are in pixels.
	 */
	private int mRightWidth = 0;
	private OnRightItemClickListener mListener = null;

	public ItemCatItemListAdapter(Context context, List<ItemCatModel> dataList, int rightWidth) {
		mContext = context;
		mItemList = dataList;
		mRightWidth = rightWidth;
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// With an empty list nothing is bound and convertView is returned as given.
		if (mItemList.size() > 0) {
			ViewHolder holder;
			if (null == view) {
				view = LayoutInflater.from(mContext).inflate(R.layout.layout_itemcat_items, parent, false);

				holder = new ViewHolder();

				holder.item_left = view.findViewById(R.id.itemcat_items_view_left);
				holder.tvName = (TextView) view.findViewById(R.id.itemcat_items_tvName);
				holder.item_delete = view.findViewById(R.id.itemcat_items_view_delete);
				// Refreshed on each rebind, so clicks on recycled rows report the row now shown.
				holder.item_delete.setTag(position);
				holder.item_delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no listener set, clicks on the delete view do nothing.
						if (mListener != null) {
							int index = (Integer) v.getTag();
							mListener.onRightItemClick(v, index);
						}
					}
				});

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				holder.item_delete.setTag(position);
			}

			// Set on every bind, not only at inflation, and the height follows the row through
			// MATCH_PARENT.
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			holder.item_delete.setLayoutParams(lp2);

			ItemCatModel m = mItemList.get(position);

			String name = m.getName();

			holder.tvName.setText(name);
		}
		return view;
	}

	public void setOnRightItemClickListener(OnRightItemClickListener listener) {
		mListener = listener;
	}

	private class ViewHolder {
		View item_left;
		TextView tvName;
		View item_delete;
	}
}
