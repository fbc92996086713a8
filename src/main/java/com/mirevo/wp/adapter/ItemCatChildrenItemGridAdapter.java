package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirevo.wp.R;
import com.mirevo.wp.event.OnRightItemClickListener;
import com.mirevo.wp.model.ItemCatChildrenModel;

import java.util.List;

/**
 * Grid of child categories with at most one highlighted cell. An mSelectPosition of -1 means
 * nothing is highlighted.
 */
public class ItemCatChildrenItemGridAdapter extends BaseAdapter {

	private Context mContext;
	public List<ItemCatChildrenModel> mItemList;
	public int mSelectPosition = -1;
	public ItemCatChildrenModel mSelectModel = null;
	private OnRightItemClickListener mListener = null;

	/**
	 * Holds the holder last highlighted by a click, so the next click clears it at once (the
	 * grid is then bound again).
	 */
	private ViewHolder vgLastSelectHolder;

	public ItemCatChildrenItemGridAdapter(Context context, List<ItemCatChildrenModel> dataList) {
		mContext = context;
		mItemList = dataList;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (mItemList.size() > 0) {
			ItemCatChildrenModel m = mItemList.get(position);

			final ViewHolder holder;
			if (null == view) {
				view = LayoutInflater.from(mContext).inflate(R.layout.layout_itemcat_grid_items, parent, false);

				holder = new ViewHolder();

				holder.tvName = (TextView) view.findViewById(R.id.itemcat_items_tvName);
				// The listener is attached only on inflate, so the tag is refreshed on every
				// rebind below.
				holder.tvName.setTag(position);

				final ViewHolder clickedHolder = holder;
				holder.tvName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no listener set, a click changes neither the selection nor the
						// highlight.
						if (mListener != null) {
							// the tag holds the position currently bound to this recycled view
							mSelectPosition = (Integer) v.getTag();
							// The click's choice replaces a preselected one, and the cells are bound
							// again: a grid may bind the preselected cell in views no holder reaches.
							mSelectModel = null;
							notifyDataSetChanged();

							if (vgLastSelectHolder != null) {
								vgLastSelectHolder.tvName.setBackgroundResource(0);
							}

							vgLastSelectHolder = clickedHolder;
							
							clickedHolder.tvName.setBackgroundResource(R.drawable.check_all);

							int index = (Integer) v.getTag();
							mListener.onRightItemClick(v, index);
						}
					}
				});

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				holder.tvName.setTag(position);
			}

			String name = m.getName();

			holder.tvName.setText(name);
			// A recycled view may still show another row's highlight, so it is cleared first.
			holder.tvName.setBackgroundResource(0);

			// The preselected model is matched by ID. Binding its row sets mSelectPosition back to
			// that row.
			if (mSelectModel != null && mSelectModel.getID() == m.getID()) {
				mSelectPosition = position;
			}

			if (mSelectPosition == position) {				
				holder.tvName.setBackgroundResource(R.drawable.check_all);
			}
			
		}
		return view;
	}

	public void setOnRightItemClickListener(OnRightItemClickListener listener) {
		mListener = listener;
	}

	private class ViewHolder {
		TextView tvName;
	}
}
