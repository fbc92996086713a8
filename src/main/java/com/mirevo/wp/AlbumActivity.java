/*
 * Lists every picture the media store reports, newest first, in a grid. Each tap toggles a picture
 * in or out of a selection of ImageViewModel objects, matched by path. Pictures passed in start as
 * selected. A selection already at the limit refuses additions with a toast. The done button shows
 * the count and returns the whole list, passed-in items included.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.model.ImageViewModel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to MAX_COUNT of the device's pictures. It starts from the pictures passed in
 * (EXTRA_SELECTED_PIC_MODEL, or dataList) and returns RESULT_SELECTED with the whole selection.
 */
public class AlbumActivity extends BaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String EXTRA_SELECTED_PIC_MODEL = "EXTRA_SELECTED_PIC_MODEL";
	public static final int RESULT_SELECTED = 109;
	private static final int MAX_COUNT = 9;
	/**
	 * Filled once in onCreate and given to the adapter as its data; grid positions index this
	 * list.
	 */
	private List<String> mPaths = new ArrayList<String>();
	/**
	 * Matched to paths through getUrl, so passed-in items whose url is a device path show as
	 * checked.
	 */
	private ArrayList<ImageViewModel> mSelected = new ArrayList<ImageViewModel>();
	private AlbumAdapter mAdapter;
	private Button mBtnOk;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		setTitle("相册");

		List<ImageViewModel> given = (List<ImageViewModel>) getIntent().getSerializableExtra(EXTRA_SELECTED_PIC_MODEL);
		if (given == null) {
			// Falls back to the "dataList" extra name when EXTRA_SELECTED_PIC_MODEL is absent.
			given = (List<ImageViewModel>) getIntent().getSerializableExtra("dataList");
		}
		if (given != null) {
			mSelected.addAll(given);
		}
		// Loaded before the adapter is built, since the adapter receives mPaths in its
		// constructor.
		loadPaths();

		mBtnOk = (Button) findViewById(R.id.album_selectPic);
		mBtnOk.setOnClickListener(this);
		GridView grid = (GridView) findViewById(R.id.myGrid);
		mAdapter = new AlbumAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		// Shows the starting count, e.g. 3/9 when three pictures were passed in.
		showCount();
	}

	/** The device's pictures, newest first. */
	private void loadPaths() {
		// Only the file path column is read, sorted by date added, newest first.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String path = c.getString(0);
				// Rows whose file no longer exists are skipped, so the grid and Picasso only get
				// files that were present at load time.
				if (path != null && new File(path).exists()) {
					mPaths.add(path);
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * A linear search over at most MAX_COUNT items; returns -1 when the path is not selected.
	 */
	private int indexOfSelected(String path) {
		for (int i = 0; i < mSelected.size(); i++) {
			if (path.equals(mSelected.get(i).getUrl())) {
				return i;
			}
		}
		return -1;
	}

	private void showCount() {
		mBtnOk.setText("完成(" + mSelected.size() + "/" + MAX_COUNT + ")");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = mPaths.get(position);
		int index = indexOfSelected(path);
		// Tapping a selected picture removes it, even when the limit has been reached.
		if (index != -1) {
			mSelected.remove(index);
		} else if (mSelected.size() >= MAX_COUNT) {
			ViewHub.showShortToast(this, "最多只能选择" + MAX_COUNT + "张图片");
			return;
		} else {
			ImageViewModel pic = new ImageViewModel();
			// Marked as a newly added local picture with no upload yet; url and original url both
			// hold the device path.
			pic.setCanRemove(false);
			pic.setLoading(false);
			pic.setNewAdd(true);
			pic.setUploadStatus(ImageViewModel.UploadStatus.NONE);
			pic.setUrl(path);
			pic.setOriginalUrl(path);
			mSelected.add(pic);
		}
		showCount();
		// Redraws so each cell's check mark matches the selection.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		// The ArrayList is Serializable, so the whole selection, old and new, goes back in one
		// extra.
		data.putExtra(EXTRA_SELECTED_PIC_MODEL, mSelected);
		setResult(RESULT_SELECTED, data);
		finish();
	}

	private class AlbumAdapter extends MyBaseAdapter<String> {
		AlbumAdapter() {
			super(AlbumActivity.this);
			setData(mPaths);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Cells are recycled, so the image and check mark are set on every call, not only
				// when a cell is inflated.
				convertView = getLayoutInflater().inflate(R.layout.gvitem_album, parent, false);
			}
			String path = mPaths.get(position);
			Picasso.with(AlbumActivity.this).load(new File(path)).placeholder(R.drawable.empty_photo)
					.into((ImageView) convertView.findViewById(R.id.imageview));
			convertView.findViewById(R.id.image_check).setVisibility(
					indexOfSelected(path) != -1 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
