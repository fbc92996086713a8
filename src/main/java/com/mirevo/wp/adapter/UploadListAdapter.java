/*
 * Lists the items in the upload queue together with their status. update and remove find rows by
 * create date and then replace or drop them. getView derives each row's status text and makes only
 * failed rows tappable. A tap resets the item's retry count in the database and starts
 * UploadItemService2 again, while notifyNetWork changes what waiting rows say.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.R;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.service.UploadItemService2;
import com.squareup.picasso.Picasso;

/**
 * The upload queue. Rows are matched by create date, since the service broadcasts copies. A
 * failed row is sent again when its status is tapped.
 */
public class UploadListAdapter extends MyBaseAdapter<ShopItemModel> implements View.OnClickListener {
	private boolean mNetworkAvailable = true;

	public UploadListAdapter(Context context) {
		super(context);
	}

	private int indexOf(ShopItemModel item) {
		for (int i = 0; mdata != null && i < mdata.size(); i++) {
			// Two rows with the same create date count as one; the first wins.
			if (mdata.get(i).getCreateDate().equals(item.getCreateDate())) {
				return i;
			}
		}
		return -1;
	}

	public void update(ShopItemModel item) {
		int index = indexOf(item);
		if (index != -1) {
			mdata.set(index, item);
			notifyDataSetChanged();
		}
	}

	public void remove(ShopItemModel item) {
		int index = indexOf(item);
		if (index != -1) {
			mdata.remove(index);
			notifyDataSetChanged();
		}
	}

	public void notifyNetWork(boolean isNetworkAvailable) {
		mNetworkAvailable = isNetworkAvailable;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_upload_list, parent, false);
		}
		ShopItemModel item = mdata.get(position);
		ImageView ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
		String[] images = item.getImages();
		if (images != null && images.length > 0) {
			Picasso.with(mContext).load(ImageUrlExtends.getImageUrl(images[0], 2))
					.placeholder(R.drawable.empty_photo).into(ivCover);
		}
		((TextView) convertView.findViewById(R.id.tv_content)).setText(item.getName());
		// Three or more attempts count as failed, so a counter of 3 shows the retry text.
		boolean failed = item.getUploadCounter() >= 3;
		String status = item.getUploadStatus();
		if (status == null) {
			// A status set on the item wins; otherwise a failed row reads "tap to resend" and a
			// waiting row reads "waiting to upload" or "network not connected", depending on the
			// last notifyNetWork call.
			status = failed ? "点击重传" : (mNetworkAvailable ? "等待上传" : "网络未连接");
		}
		TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_upload_status);
		tvStatus.setText(status);
		tvStatus.setTag(item);
		// The listener is cleared for other rows, since a recycled view may still hold one from a
		// failed row.
		tvStatus.setOnClickListener(failed || "点击重传".equals(status) ? this : null);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		ShopItemModel item = (ShopItemModel) v.getTag();
		// The stored counter is reset by create date before the in-memory copy, so the database no
		// longer holds a count of 3 or more, and the row at once shows its default waiting text.
		UploadItemDBHelper.getInstance(mContext).updateUploadCounter(item.getCreateDate(), 0);
		item.setUploadCounter(0);
		item.setUploadStatus(null);
		notifyDataSetChanged();
		mContext.startService(new Intent(mContext, UploadItemService2.class));
	}
}
