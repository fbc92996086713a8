/*
 * Shows image URLs as square cells loaded by Picasso through ImageUrlExtends. The cell side is
 * worked out in every getView from the stored width and column count, so the setters only affect
 * cells drawn after them. None of the setters notify the grid.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.R;
import com.squareup.picasso.Picasso;

/**
 * Square picture cells of a grid. The cell side is the grid width divided by the column count,
 * which is min(pictures, 3) unless setNumColumns gives one; set the width before the data.
 */
public class PicGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mUrls = new String[0];
	private int mGridViewWidth;
	private int mNumColumns;

	public PicGridViewAdapter(Context context) {
		mContext = context;
	}

	public void setGridViewWidth(int width) {
		mGridViewWidth = width;
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
	}

	public void setData(String[] urls) {
		// A null array is replaced by an empty one, so getCount and getItem never need a null
		// check.
		mUrls = urls == null ? new String[0] : urls;
	}

	@Override
	public int getCount() {
		return mUrls.length;
	}

	@Override
	public Object getItem(int position) {
		return mUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Example: width 600 with 2 URLs and no column count gives 2 columns of 300 px; with 5
		// URLs it gives 3 columns of 200 px. Math.max keeps the divisor at least 1, and a width
		// that was never set gives 0-px cells.
		int columns = mNumColumns > 0 ? mNumColumns : Math.min(mUrls.length, 3);
		int side = mGridViewWidth / Math.max(columns, 1);
		imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
		String url = mUrls[position];
		// An empty URL loads null, so Picasso shows only the placeholder instead of building a URL
		// from nothing.
		Picasso.with(mContext).load(TextUtils.isEmpty(url) ? null : ImageUrlExtends.getImageUrl(url, 3))
				.placeholder(R.drawable.empty_photo).into(imageView);
		return imageView;
	}
}
