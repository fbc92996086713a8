/*
 * Backs a draggable grid that edits an item's pictures. The grid always has one more cell than
 * there are pictures, and getItem, reorderItems and getView all treat position equal to the
 * picture count as the add cell. A picture loads from a local file when one exists at its url,
 * otherwise from the url itself.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mirevo.library.dynamicgrid.DynamicGridAdapterInterface;
import com.mirevo.wp.R;
import com.mirevo.wp.model.ImageViewModel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the item being edited, in order (the first is the cover), followed by one
 * "add" cell. Every cell carries R.id.tag_is_add_btn; a picture cell's tag is its ImageViewModel.
 */
public class UploadItemPicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {
	private Context mContext;
	private int mColumnCount;
	private ArrayList<ImageViewModel> mPics = new ArrayList<ImageViewModel>();

	public UploadItemPicGridAdapter(Context context, int columnCount) {
		mContext = context;
		mColumnCount = columnCount;
	}

	public void set(List<ImageViewModel> pics) {
		// Copies the given list, so later changes to the caller's list do not reach the grid; null
		// gives no pictures.
		mPics = new ArrayList<ImageViewModel>();
		if (pics != null) {
			mPics.addAll(pics);
		}
		notifyDataSetChanged();
	}

	public void add(ImageViewModel pic) {
		mPics.add(pic);
		notifyDataSetChanged();
	}

	public void remove(ImageViewModel pic) {
		// Removes the first picture equal to pic; if none matches nothing changes, but the grid
		// still redraws.
		mPics.remove(pic);
		notifyDataSetChanged();
	}

	public int getPicCount() {
		return mPics.size();
	}

	/** The pictures without the add cell. */
	public List<ImageViewModel> getItems() {
		// The adapter's own list, not a copy: changes made through it show only after
		// notifyDataSetChanged.
		return mPics;
	}

	@Override
	public int getCount() {
		return mPics.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < mPics.size() ? mPics.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getColumnCount() {
		return mColumnCount;
	}

	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		// The add cell stays last.
		if (oldPosition < mPics.size() && newPosition < mPics.size()) {
			// With three pictures (positions 0 to 2, add cell at 3), moving 0 to 2 takes the first
			// picture out and inserts it last among the pictures; any move to or from 3 is
			// ignored.
			mPics.add(newPosition, mPics.remove(oldPosition));
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gvitem_upload_item_pic, parent, false);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.imageview);
		boolean isAddBtn = position == mPics.size();
		convertView.setTag(R.id.tag_is_add_btn, isAddBtn);
		if (isAddBtn) {
			// A recycled picture cell still carries its old model as tag, so the add cell clears
			// it.
			convertView.setTag(null);
			iv.setImageResource(R.drawable.icon_uploaditem_bg);
		} else {
			ImageViewModel pic = mPics.get(position);
			convertView.setTag(pic);
			File file = new File(pic.getUrl());
			// Pictures picked on the device are local paths; the rest are loaded as URLs.
			if (file.exists()) {
				Picasso.with(mContext).load(file).placeholder(R.drawable.empty_photo).into(iv);
			} else {
				Picasso.with(mContext).load(pic.getUrl()).placeholder(R.drawable.empty_photo).into(iv);
			}
		}
		return convertView;
	}
}
