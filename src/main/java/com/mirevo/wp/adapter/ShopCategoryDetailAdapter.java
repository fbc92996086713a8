/*
 * Binds a shop category's items to list rows and keeps a set of selected item ids. getView fills
 * each row and tags its five tappable views with the row's item. onClick reads that tag back and
 * either flips the item's selection or passes the item on. selectAll, remove and update change
 * rows or selection and then redraw, and getSelectedItemIds reads the selection back.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.R;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.provider.ItemInfoProvider;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The items of one shop category, each with a selection mark for bulk actions. The row's buttons
 * are handed to the IGoodItemOperateListener.
 */
public class ShopCategoryDetailAdapter extends MyBaseAdapter<ShopItemListModel> implements
		View.OnClickListener {

	/**
	 * Receives every row action except selection; each method gets the row's item, and showMenu
	 * also gets the tapped popup button view.
	 */
	public interface IGoodItemOperateListener {
		void shareToFriend(ShopItemListModel item);

		void editItem(ShopItemListModel item);

		void share(ShopItemListModel item);

		void showMenu(View v, ShopItemListModel item);
	}

	/** Whether rows show the selection mark. */
	protected boolean mSelectable = true;
	private IGoodItemOperateListener mListener;
	/**
	 * Selection is kept by item id, not by row position, so it stays with the item when rows are
	 * removed or reordered.
	 */
	private Set<Integer> mSelectedIds = new HashSet<Integer>();
	/**
	 * Always two decimals: 12 prints as "12.00" and 0.5 as "0.50".
	 */
	private DecimalFormat mPriceFormat = new DecimalFormat("#0.00");

	public ShopCategoryDetailAdapter(Context context) {
		super(context);
	}

	public void setIGoodItemOperateListener(IGoodItemOperateListener listener) {
		mListener = listener;
	}

	/** The ids of the selected items, in list order. */
	public List<Integer> getSelectedItemIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// Walks the rows rather than the set, which gives list order and leaves out selected ids
		// whose row is gone; a null list gives an empty result.
		for (int i = 0; mdata != null && i < mdata.size(); i++) {
			if (mSelectedIds.contains(mdata.get(i).getID())) {
				ids.add(mdata.get(i).getID());
			}
		}
		return ids;
	}

	public void selectAll(boolean select) {
		// Clearing first makes selectAll(false) empty the selection; with true every row's id is
		// added.
		mSelectedIds.clear();
		for (int i = 0; select && mdata != null && i < mdata.size(); i++) {
			mSelectedIds.add(mdata.get(i).getID());
		}
		notifyDataSetChanged();
	}

	public void remove(List<Integer> ids) {
		// Runs from the end so removing row i never shifts a row not yet visited: removing A and B
		// from [A, B, C] keeps C at i=2, drops B at i=1, then drops A at i=0.
		for (int i = mdata.size() - 1; i >= 0; i--) {
			if (ids.contains(mdata.get(i).getID())) {
				// The id also leaves the selection, so a later row with the same id does not show
				// up already checked.
				mSelectedIds.remove(mdata.get(i).getID());
				mdata.remove(i);
			}
		}
		notifyDataSetChanged();
	}

	/** Replaces the row whose id is the item's ItemID, keeping the row's id. */
	public void update(ShopItemListModel item) {
		for (int i = 0; mdata != null && i < mdata.size(); i++) {
			// Only the first match is replaced, and with no match nothing changes and nothing
			// redraws; a row with id 42 and an item whose ItemID is 42 give the item id 42 before
			// it takes the row's place.
			if (mdata.get(i).getID() == item.getItemID()) {
				item.setID(mdata.get(i).getID());
				mdata.set(i, item);
				notifyDataSetChanged();
				return;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_shop_category_detail, parent, false);
		}
		ShopItemListModel item = mdata.get(position);
		ImageView ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);
		// Visibility and check image are set on every bind, since a recycled row still shows the
		// last item's state.
		ivCheck.setVisibility(mSelectable ? View.VISIBLE : View.GONE);
		ivCheck.setImageResource(mSelectedIds.contains(item.getID()) ? R.drawable.check_circle
				: R.drawable.uncheck_circle);
		ImageView ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
		String[] images = item.getImages();
		// With no pictures the placeholder is set directly, so a recycled row does not keep the
		// previous item's cover.
		if (images != null && images.length > 0) {
			Picasso.with(mContext).load(ImageUrlExtends.getImageUrl(images[0], 2))
					.placeholder(R.drawable.empty_photo).into(ivCover);
		} else {
			ivCover.setImageResource(R.drawable.empty_photo);
		}
		((TextView) convertView.findViewById(R.id.tv_content)).setText(item.getIntroOrName());
		((TextView) convertView.findViewById(R.id.tv_agent_price)).setText("我给下家：\u00a5"
				+ mPriceFormat.format(item.getPrice()));
		((TextView) convertView.findViewById(R.id.tv_retail_price)).setText("我的零售：\u00a5"
				+ mPriceFormat.format(item.getRetailPrice()));
		((TextView) convertView.findViewById(R.id.tv_share_count)).setText(ItemInfoProvider
				.getShareCount(mContext, item.getID()));
		// Tags are set again on each bind; otherwise a recycled row's buttons would pass on the
		// item that last used the row.
		int[] buttons = { R.id.iv_check, R.id.tv_share_count, R.id.tv_share, R.id.iv_edit, R.id.btn_popup };
		for (int id : buttons) {
			View button = convertView.findViewById(id);
			button.setTag(item);
			button.setOnClickListener(this);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		ShopItemListModel item = (ShopItemListModel) v.getTag();
		switch (v.getId()) {
		case R.id.iv_check:
			// Set.remove returns false when the id was not selected, so one tap toggles:
			// unselected becomes selected and selected becomes unselected.
			if (!mSelectedIds.remove(item.getID())) {
				mSelectedIds.add(item.getID());
			}
			notifyDataSetChanged();
			break;
		case R.id.tv_share_count:
			// With no listener set, these buttons do nothing.
			if (mListener != null) {
				mListener.shareToFriend(item);
			}
			break;
		case R.id.tv_share:
			if (mListener != null) {
				mListener.share(item);
			}
			break;
		case R.id.iv_edit:
			if (mListener != null) {
				mListener.editItem(item);
			}
			break;
		case R.id.btn_popup:
			if (mListener != null) {
				mListener.showMenu(v, item);
			}
			break;
		default:
			break;
		}
	}
}
