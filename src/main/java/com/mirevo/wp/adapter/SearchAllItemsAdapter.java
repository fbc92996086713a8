/*
 * Draws one row per supplier item: a cover image loaded by Picasso, the supplier name, the intro
 * or name text and one or two prices. Which prices show depends on the item's apply status. A tap
 * on the buy icon hands the row's item to the IBuyClickListener set by the screen.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.R;
import com.mirevo.wp.model.ShopItemListModel;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

/**
 * Rows of the supplier-item search: cover, supplier, text and prices; the buy icon goes to the
 * IBuyClickListener.
 */
public class SearchAllItemsAdapter extends MyBaseAdapter<ShopItemListModel> {
	/**
	 * At least one integer digit and exactly two decimals: 5 becomes "5.00" and 0.5 becomes
	 * "0.50".
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	private IBuyClickListener mIBuyClickListener;

	public SearchAllItemsAdapter(Context context) {
		super(context);
	}

	public static interface IBuyClickListener {
		public void buyOnClickListener(ShopItemListModel item);
	}

	public void setIBuyClickListener(IBuyClickListener l) {
		mIBuyClickListener = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_search_all_items, parent, false);
		}
		final ShopItemListModel item = mdata.get(position);
		ImageView ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
		String cover = item.getCover();
		// An empty cover loads null, so only the placeholder appears.
		Picasso.with(mContext).load(TextUtils.isEmpty(cover) ? null : ImageUrlExtends.getImageUrl(cover, 3))
				.placeholder(R.drawable.empty_photo).into(ivCover);
		((TextView) convertView.findViewById(R.id.tv_username)).setText(item.getUserName());
		((TextView) convertView.findViewById(R.id.tv_content)).setText(item.getIntroOrName());
		TextView tvSupply = (TextView) convertView.findViewById(R.id.tv_supply_price);
		TextView tvRetail = (TextView) convertView.findViewById(R.id.tv_retail_price);
		// As in the supplier list: while applying or refused, only the retail price shows.
		if (item.getApplyStatuID() == 1 || item.getApplyStatuID() == 2) {
			tvSupply.setText("上家零售：¥" + df.format(item.getRetailPrice()));
			tvRetail.setText("");
		} else {
			tvSupply.setText("上家供货: ¥" + df.format(item.getPrice()));
			tvRetail.setText("上家零售：¥" + df.format(item.getRetailPrice()));
		}
		// The listener is set again on each bind so a recycled row reports its current item. It
		// calls mIBuyClickListener without a null check, so the listener must be set before rows
		// can be tapped.
		convertView.findViewById(R.id.iv_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIBuyClickListener.buyOnClickListener(item);
			}
		});
		return convertView;
	}
}
