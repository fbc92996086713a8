/*
 * Keeps a list of VerticalPopMenuItem objects and shows them, through an inner BaseAdapter, in a
 * 160 dp wide focusable popup dropped below an anchor. Items can be added at any time, but the
 * list shows them only once show is called, since show is where the adapter is notified. A tapped
 * row closes the popup and then goes to the listener with its position and the item's id.
 */
package com.mirevo.library.controls;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list of icon+text items below an anchor. The click listener gets the item's
 * position and, as id, the item's own id. show() again while open refreshes the items.
 */
public class VerticalPopMenu {
	private final Activity mActivity;
	private final List<VerticalPopMenuItem> mItems = new ArrayList<VerticalPopMenuItem>();
	private final ListView mListView;
	private final PopupWindow mPopup;
	private AdapterView.OnItemClickListener mListener;

	public static class VerticalPopMenuItem {
		/**
		 * Default id, reported as the row id for items made with the two-argument constructor.
		 */
		public int id = -1;
		public int iconRes;
		public String itemText;
		/**
		 * Free slot for caller data; the menu never reads it.
		 */
		private Object tag;

		public VerticalPopMenuItem(int iconRes, String text) {
			this.iconRes = iconRes;
			this.itemText = text;
		}

		public VerticalPopMenuItem(int id, int iconRes, String text) {
			this(iconRes, text);
			this.id = id;
		}

		public Object getTag() {
			return tag;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}
	}

	public VerticalPopMenu(Activity activity) {
		mActivity = activity;
		mListView = new ListView(activity);
		mListView.setBackgroundColor(0xEE333333);
		// mAdapter is declared further down, but field initialisers run before the constructor
		// body, so it is already set here.
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPopup.dismiss();
				if (mListener != null) {
					mListener.onItemClick(parent, view, position, id);
				}
			}
		});
		float d = activity.getResources().getDisplayMetrics().density;
		// Focusable and given a background, so a tap outside or the back key closes it; 160 dp is
		// 320 px at density 2.
		mPopup = new PopupWindow(mListView, (int) (160 * d), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
	}

	public void setDrawableDivider(int drawableRes) {
		mListView.setDivider(mActivity.getResources().getDrawable(drawableRes));
		// One pixel, whatever the drawable's own height.
		mListView.setDividerHeight(1);
	}

	public VerticalPopMenu addMenuItem(VerticalPopMenuItem item) {
		mItems.add(item);
		return this;
	}

	public VerticalPopMenu addMenuItems(List<VerticalPopMenuItem> items) {
		mItems.addAll(items);
		return this;
	}

	public VerticalPopMenu setMenuItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
		return this;
	}

	/** Opens the menu under anchor; with no items it stays closed. */
	public void show(View anchor) {
		// Notifying first lets an open menu show items added since it opened.
		mAdapter.notifyDataSetChanged();
		if (mItems.isEmpty()) {
			// An empty list closes an open menu instead of showing an empty box.
			mPopup.dismiss();
		} else if (!mPopup.isShowing()) {
			mPopup.showAsDropDown(anchor);
		}
	}

	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(mActivity);
				int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
				tv.setPadding(pad, pad, pad, pad);
				tv.setCompoundDrawablePadding(pad);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setTextColor(Color.WHITE);
			}
			// Text and icon are set on every call because a recycled row still holds another
			// item's; an iconRes of 0 clears the icon.
			VerticalPopMenuItem item = mItems.get(position);
			tv.setText(item.itemText);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
			return tv;
		}
	};
}
