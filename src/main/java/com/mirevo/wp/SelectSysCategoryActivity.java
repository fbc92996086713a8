/*
 * Implements a two-level picker on one list. When mSelectedCat is null the list shows categories;
 * when it is set the list shows styles, and showList rebuilds rows and title from that state.
 * LoadTask fetches the categories and the styles once, with the same cookie, and the style level
 * always shows every loaded style whichever category was chosen. Choosing a style builds an
 * ItemStyle that combines the style with its parent category, stores it as JSON through SpManager
 * and returns it. Back at the style level returns to the categories instead of leaving.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.UploadItemAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.ItemCatModel;
import com.mirevo.wp.model.ItemStyle;
import com.mirevo.wp.model.ItemStyleModel;
import com.mirevo.wp.model.PublicData;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an item's system category, then its style, and returns them as one ItemStyle under
 * EXTRA_SELECTED_STYLE (also kept as the style new items start with).
 */
public class SelectSysCategoryActivity extends BaseActivity2 implements AdapterView.OnItemClickListener {
	public static final String EXTRA_SELECTED_STYLE = "EXTRA_SELECTED_STYLE";
	/**
	 * Replaced as a whole only after a successful load; after a failure both lists stay empty.
	 */
	private List<ItemCatModel> mCats = new ArrayList<ItemCatModel>();
	private List<ItemStyleModel> mStyles = new ArrayList<ItemStyleModel>();
	private ItemCatModel mSelectedCat;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_sys_category);

		// Feeds only the header text; it does not preselect anything in the lists.
		ItemStyle current = (ItemStyle) getIntent().getSerializableExtra(EXTRA_SELECTED_STYLE);
		((TextView) findViewById(R.id.tv_category)).setText(current == null ? "未选择"
				: "当前：" + current.getParentName() + "/" + current.getName());
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lv = (ListView) findViewById(R.id.lv_sys_category);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		new LoadTask().execute();
	}

	/** Lists the categories, or the styles once a category is chosen. */
	private void showList() {
		// Clearing first keeps the two levels from mixing, and keeps row positions equal to
		// indexes in mCats or mStyles, which onItemClick relies on.
		mAdapter.clear();
		if (mSelectedCat == null) {
			setTitle("选择类目");
			for (ItemCatModel cat : mCats) {
				mAdapter.add(cat.getName());
			}
		} else {
			setTitle(mSelectedCat.getName() + " - 选择风格");
			for (ItemStyleModel style : mStyles) {
				mAdapter.add(style.getName());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The first tap picks a category and switches level; the second picks a style and
		// finishes.
		if (mSelectedCat == null) {
			mSelectedCat = mCats.get(position);
			showList();
		} else {
			ItemStyleModel styleModel = mStyles.get(position);
			ItemStyle style = new ItemStyle();
			style.setId(styleModel.getID());
			style.setName(styleModel.getName());
			style.setParentId(mSelectedCat.getID());
			style.setParentName(mSelectedCat.getName());
			// The same style goes to SpManager as JSON through the shared GSON instance and back
			// to the caller as a Serializable extra.
			SpManager.setItemSelectedStyle(this, HttpRequestHelper.GSON.toJson(style));
			Intent data = new Intent();
			data.putExtra(EXTRA_SELECTED_STYLE, style);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onBackClick(View v) {
		// Sends the title-bar back through onBackPressed, so both ways go up one level first.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (mSelectedCat != null) {
			mSelectedCat = null;
			showList();
		} else {
			super.onBackPressed();
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, String> {
		/**
		 * The task's own dialog, separate from the activity's mLoadingDialog.
		 */
		private LoadingDialog mLoading = new LoadingDialog(SelectSysCategoryActivity.this);
		private List<ItemCatModel> mLoadedCats;
		private List<ItemStyleModel> mLoadedStyles;

		@Override
		protected void onPreExecute() {
			mLoading.start("加载类目中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				String cookie = PublicData.getCookie(SelectSysCategoryActivity.this);
				// Both calls sit in one try; if the styles fail after the categories load, neither
				// list is applied, because the status is not "OK".
				mLoadedCats = UploadItemAPI.getInstance().getItemCats(cookie);
				mLoadedStyles = UploadItemAPI.getInstance().getItemStyles(cookie);
				return "OK";
			} catch (Exception e) {
				// The status string doubles as the error text; a message-less exception gets the
				// fallback text.
				return e.getMessage() == null ? "未知异常" : e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String status) {
			mLoading.stop();
			if ("OK".equals(status)) {
				// Fields are swapped on the UI thread only after both loads succeed.
				mCats = mLoadedCats;
				mStyles = mLoadedStyles;
				showList();
			} else {
				ViewHub.showShortToast(SelectSysCategoryActivity.this, status);
				// The same status text is shown as a toast and also passed to
				// ApiHelper.checkResult.
				ApiHelper.checkResult(status, SelectSysCategoryActivity.this);
			}
		}
	}
}
