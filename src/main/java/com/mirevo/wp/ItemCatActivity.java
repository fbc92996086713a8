/*
 * Lets the user pick a category, then one of its child categories, then a style, from three
 * collapsible grids, and hands the three picks back to the activity that started it. onCreate
 * reads any earlier picks from the launching intent and builds one adapter per grid. Each
 * adapter's right-item listener records a pick and opens the next level. Two AsyncTasks then fetch
 * the category and style lists with the stored cookie and fill the lists the adapters already
 * hold. The title bar's OK button returns a result only when all three picks are set.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.adapter.ItemCatChildrenItemGridAdapter;
import com.mirevo.wp.adapter.ItemCatItemGridAdapter;
import com.mirevo.wp.adapter.ItemStyleItemGridAdapter;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.UploadItemAPI;
import com.mirevo.wp.event.OnRightItemClickListener;
import com.mirevo.wp.model.ItemCatChildrenModel;
import com.mirevo.wp.model.ItemCatModel;
import com.mirevo.wp.model.ItemStyleModel;
import com.mirevo.wp.model.PublicData;

import java.util.ArrayList;
import java.util.List;

public class ItemCatActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public final static String STATE_SELECT = "com.mirevo.bw.b.ItemCatActivity.state_select_itemcat";
	public final static String STATE_DELETE_ITEMCATE_ID = "com.mirevo.bw.b.ItemCatActivity.state_delete_itemcat_id";
	private final static String TAG = "ItemCatActivity";
	/**
	 * Result code given to setResult on OK; the caller must test for this value, not
	 * Activity.RESULT_OK.
	 */
	public static final int RESULTCODE_OK = 401;

	/**
	 * Activity reference used as the Context inside the anonymous listeners and the inner tasks.
	 */
	private ItemCatActivity vThis = this;
	private Button btnLeft, btnRight;
	private TextView tvTitle;
	private LoadingDialog loadingDialog;

	private LinearLayout llCat;
	private GridView gridCat;
	private LinearLayout llCatChildren;
	private GridView gridCatChildren;
	private LinearLayout llStyle;
	private GridView gridStyles;
	private TextView tvSelectedCat;
	private TextView tvSelectedCatChildren;
	private TextView tvSelectedStyles;

	/**
	 * Category pick: seeded from the intent, replaced by a tap on the category grid, returned on
	 * OK.
	 */
	private ItemCatModel mSelectedItemCat;
	/**
	 * Same list instance the category adapter holds; LoadDataTask refills it in place so the
	 * adapter never needs rebuilding.
	 */
	private List<ItemCatModel> mItemCatList;
	private ItemCatItemGridAdapter mCatGridAdapter;
	/**
	 * Child pick; reset to null whenever another category is picked, since it belongs to the old
	 * category's children.
	 */
	private ItemCatChildrenModel mSelectedItemCatChildren;
	/**
	 * Replaced by the picked category's children. The child listener indexes into this field, so
	 * it must stay the same list as the adapter's mItemList.
	 */
	private List<ItemCatChildrenModel> mItemCatChildrenList;
	private ItemCatChildrenItemGridAdapter mCatChildrenGridAdapter;
	private ItemStyleModel mSelectedItemStyle;
	private List<ItemStyleModel> mItemStyleList;
	private ItemStyleItemGridAdapter mStyleGridAdapter;

	/**
	 * Task references are set when a load starts and cleared in each task's onPostExecute.
	 */
	private LoadDataTask loadDataTask;
	private LoadStyleDataTask loadStyleDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android rejects the feature request; setFeatureInt
		// then installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_itemcat);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		Intent intent = getIntent();
		// Each pick is null when the caller passed no such extra.
		mSelectedItemCat = (ItemCatModel) intent
				.getSerializableExtra(UploadItemActivity.ITEMCAT_CURRENT);
		mSelectedItemCatChildren = (ItemCatChildrenModel) intent
				.getSerializableExtra(UploadItemActivity.ITEMCATCHILDREN_CURRENT);
		mSelectedItemStyle = (ItemStyleModel) intent
				.getSerializableExtra(UploadItemActivity.ITEMSTYLE_CURRENT);

		// initAdapter uses the views found in initView and the picks read above, so these three
		// calls must stay in this order.
		initView();
		initAdapter();
		loadData();
	}

	private void initView() {
		loadingDialog = new LoadingDialog(vThis);

		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnRight = (Button) findViewById(R.id.titlebar_btnRight);

		tvTitle.setText(R.string.title_activity_itemcat);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnRight.setText(R.string.titlebar_btnOK);

		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);

		llCat = (LinearLayout) findViewById(R.id.itemcat_layout_cat);
		// Each header is clickable and toggles the grid below it in onClick.
		llCat.setOnClickListener(this);
		gridCat = (GridView) findViewById(R.id.itemcat_gridView_cat);
		llCatChildren = (LinearLayout) findViewById(R.id.itemcat_layout_cat_children);
		llCatChildren.setOnClickListener(this);
		gridCatChildren = (GridView) findViewById(R.id.itemcat_gridView_cat_children);
		llStyle = (LinearLayout) findViewById(R.id.itemcat_layout_styles);
		llStyle.setOnClickListener(this);
		gridStyles = (GridView) findViewById(R.id.itemcat_gridView_style);
		tvSelectedCat = (TextView) findViewById(R.id.itemcat_tvSelectedCat);
		tvSelectedCat.setTag("0"); // 0=收缩，1=展开
		tvSelectedCatChildren = (TextView) findViewById(R.id.itemcat_tvSelectedCat_children);
		tvSelectedCatChildren.setTag("0");
		tvSelectedStyles = (TextView) findViewById(R.id.itemcat_tvSelectedStyles);
		tvSelectedStyles.setTag("0");
	}

	private void initAdapter() {
		// Creates the empty backing list on first use; the adapter keeps this exact instance.
		if (mItemCatList == null) {
			mItemCatList = new ArrayList<ItemCatModel>();
		}
		mCatGridAdapter = new ItemCatItemGridAdapter(vThis, mItemCatList);
		mCatGridAdapter.setOnRightItemClickListener(new OnRightItemClickListener() {

			@Override
			public void onRightItemClick(View v, int index) {
				// A category tap opens the child section with no child selected. Example: with A1
				// under category A chosen, tapping B clears A1, so OK refuses until a child of B
				// is picked.
				mSelectedItemCat = mItemCatList.get(index);
				tvSelectedCat.setText(mSelectedItemCat.getName());
				llCatChildren.setVisibility(View.VISIBLE);
				gridCatChildren.setVisibility(View.VISIBLE);
				// Marks the child grid as open so the next header tap collapses it rather than
				// reopening it.
				tvSelectedCatChildren.setTag("1");

				tvSelectedCatChildren.setText("");
				mSelectedItemCatChildren = null;
				// Both the field and the adapter's list must point at the new children, because
				// the child listener reads mItemCatChildrenList.get(index).
				mItemCatChildrenList = mSelectedItemCat.getChildren();
				mCatChildrenGridAdapter.mItemList = mItemCatChildrenList;
				// -1 clears any highlighted position left from the previous category's children.
				mCatChildrenGridAdapter.mSelectPosition = -1;
				mCatChildrenGridAdapter.mSelectModel = null;
				mCatChildrenGridAdapter.notifyDataSetChanged();
			}
		});
		gridCat.setAdapter(mCatGridAdapter);

		if (mItemCatChildrenList == null) {
			mItemCatChildrenList = new ArrayList<ItemCatChildrenModel>();
		}
		mCatChildrenGridAdapter = new ItemCatChildrenItemGridAdapter(vThis,
				mItemCatChildrenList);
		mCatChildrenGridAdapter
				.setOnRightItemClickListener(new OnRightItemClickListener() {

					@Override
					public void onRightItemClick(View v, int index) {
						// A child tap opens the style section but leaves any earlier style pick in
						// place.
						mSelectedItemCatChildren = mItemCatChildrenList
								.get(index);
						tvSelectedCatChildren.setText(mSelectedItemCatChildren
								.getName());
						llStyle.setVisibility(View.VISIBLE);
						gridStyles.setVisibility(View.VISIBLE);
						tvSelectedStyles.setTag("1");
					}
				});
		gridCatChildren.setAdapter(mCatChildrenGridAdapter);

		if (mItemStyleList == null) {
			mItemStyleList = new ArrayList<ItemStyleModel>();
		}
		mStyleGridAdapter = new ItemStyleItemGridAdapter(vThis, mItemStyleList);
		mStyleGridAdapter.setOnRightItemClickListener(new OnRightItemClickListener() {

			@Override
			public void onRightItemClick(View v, int index) {
				// A style tap only records the pick and its name; nothing further opens.
				mSelectedItemStyle = mItemStyleList.get(index);
				tvSelectedStyles.setText(mSelectedItemStyle.getName());
			}
		});
		gridStyles.setAdapter(mStyleGridAdapter);

		// Restore path, taken when the caller passed a style. It calls methods on the category and
		// child picks, so those must also have been passed in.
		if (mSelectedItemStyle != null) {
			llCat.setVisibility(View.VISIBLE);
			llCatChildren.setVisibility(View.VISIBLE);
			llStyle.setVisibility(View.VISIBLE);
			// the three grids open, as the headers' tags below say
			gridCat.setVisibility(View.VISIBLE);
			gridCatChildren.setVisibility(View.VISIBLE);
			gridStyles.setVisibility(View.VISIBLE);

			// Only the selected models are set here. LoadDataTask later computes the category's
			// highlighted position once the list has arrived.
			mCatGridAdapter.mSelectModel = mSelectedItemCat;
			mCatChildrenGridAdapter.mSelectModel = mSelectedItemCatChildren;
			mItemCatChildrenList = mSelectedItemCat.getChildren();
			mCatChildrenGridAdapter.mItemList = mItemCatChildrenList;
			mCatChildrenGridAdapter.notifyDataSetChanged();

			mStyleGridAdapter.mSelectModel = mSelectedItemStyle;

			tvSelectedCat.setTag("1");
			tvSelectedCat.setText(mSelectedItemCat.getName());
			tvSelectedCatChildren.setTag("1");
			tvSelectedCatChildren.setText(mSelectedItemCatChildren.getName());
			tvSelectedStyles.setTag("1");
			tvSelectedStyles.setText(mSelectedItemStyle.getName());
		}
	}

	private void loadData() {
		// Both tasks share loadingDialog: each starts it in onPreExecute and stops it in
		// onPostExecute.
		loadDataTask = new LoadDataTask();
		loadDataTask.execute((Void) null);

		loadStyleDataTask = new LoadStyleDataTask();
		loadStyleDataTask.execute((Void) null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.itemcat_layout_cat:
			// Each header flips its tag between "0" and "1" and shows or hides its grid to match.
			if (tvSelectedCat.getTag().toString().equals("0")) {
				tvSelectedCat.setTag("1");
				gridCat.setVisibility(View.VISIBLE);
			} else {
				tvSelectedCat.setTag("0");
				gridCat.setVisibility(View.GONE);
			}
			break;

		case R.id.itemcat_layout_cat_children:
			if (tvSelectedCatChildren.getTag().toString().equals("0")) {
				tvSelectedCatChildren.setTag("1");
				gridCatChildren.setVisibility(View.VISIBLE);
			} else {
				tvSelectedCatChildren.setTag("0");
				gridCatChildren.setVisibility(View.GONE);
			}
			break;
		case R.id.itemcat_layout_styles:
			if (tvSelectedStyles.getTag().toString().equals("0")) {
				tvSelectedStyles.setTag("1");
				gridStyles.setVisibility(View.VISIBLE);
			} else {
				tvSelectedStyles.setTag("0");
				gridStyles.setVisibility(View.GONE);
			}
			break;
		case R.id.titlebar_btnLeft:
			finish();
			break;

		case R.id.titlebar_btnRight:
			// Checks category, then child, then style. The first missing pick gets its hint toast,
			// and the method returns without a result.
			if (mSelectedItemCat == null) {
				Toast.makeText(vThis, R.string.itemcat_tvItemCat_cat_hint,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mSelectedItemCatChildren == null) {
				Toast.makeText(vThis,
						R.string.itemcat_tvItemCat_catChildren_hint,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mSelectedItemStyle == null) {
				Toast.makeText(vThis, R.string.itemcat_tvItemCat_style_hint,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Uses the same keys UploadItemActivity used to pass the current picks in, so the
			// caller reads results with the keys it sent.
			Bundle bundle = new Bundle();
			bundle.putSerializable(
					UploadItemActivity.ITEMCAT_CURRENT, mSelectedItemCat);
			bundle.putSerializable(
					UploadItemActivity.ITEMCATCHILDREN_CURRENT, mSelectedItemCatChildren);
			bundle.putSerializable(UploadItemActivity.ITEMSTYLE_CURRENT,
					mSelectedItemStyle);

			Intent intent = new Intent();
			intent.putExtras(bundle);

			setResult(RESULTCODE_OK, intent);
			finish();
			break;
		}

	}

	/**
	 * Picks arrive through the adapters' right-item listeners; no grid here registers this
	 * activity as its item click listener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Fetches the category list off the UI thread and returns "OK" or an error message for
	 * onPostExecute to act on.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute, which runs on the UI thread after
		 * it.
		 */
		private List<ItemCatModel> itemCatList_temp;

		@Override
		protected String doInBackground(Void... params) {
			String errMsg = "OK";

			try {
				String cookie = PublicData.getCookie(vThis);

				itemCatList_temp = UploadItemAPI.getInstance().getItemCats(
						cookie);
			} catch (Exception ex) {
				Log.e(TAG, "获取商品分类列表发生异常");
				ex.printStackTrace();
				// The fallback text keeps the result non-null when the exception has no message,
				// so onPostExecute can call equals on it.
				errMsg = ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}

			return errMsg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog
					.start(getString(R.string.itemcat_loadData_loading));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			loadDataTask = null;

			mCatGridAdapter.notifyDataSetChanged();
			// On success the list is cleared and refilled in place. The pick's index becomes the
			// highlighted position, e.g. loaded [A, B, C] with pick B gives 1; no pick, or a pick
			// not found by indexOf, gives -1.
			if (result.equals("OK")) {
				// A null list from the API leaves the previous contents shown.
				if (itemCatList_temp != null) {
					mItemCatList.clear();
					mCatGridAdapter.notifyDataSetInvalidated();
					mItemCatList.addAll(itemCatList_temp);
					mCatGridAdapter.mSelectPosition = mItemCatList
							.indexOf(mSelectedItemCat);
					mCatGridAdapter.notifyDataSetChanged();
					// With no category picked yet, the category grid is opened so the user can
					// start choosing.
					if (mSelectedItemCat == null) {
						tvSelectedCat.setTag("1");
						gridCat.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Errors starting with "401" or "not_registered" are toasted and also passed to
				// ApiHelper.checkResult; any other error is only toasted.
				if (result.startsWith("401")
						|| result.startsWith("not_registered")) {
					Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
					ApiHelper.checkResult(result, vThis);
				} else {
					Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Same flow as LoadDataTask, for the style list.
	 */
	private class LoadStyleDataTask extends AsyncTask<Void, Void, String> {
		private List<ItemStyleModel> itemStyleList_temp;

		@Override
		protected String doInBackground(Void... params) {
			String errMsg = "OK";

			try {
				String cookie = PublicData.getCookie(vThis);

				itemStyleList_temp = UploadItemAPI.getInstance()
						.getItemStyles(cookie);
			} catch (Exception ex) {
				Log.e(TAG, "获取系统风格列表发生异常");
				ex.printStackTrace();
				errMsg = ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}

			return errMsg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog
					.start(getString(R.string.itemcat_loadData_loading));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			loadStyleDataTask = null;

			mStyleGridAdapter.notifyDataSetChanged();
			// Unlike the category list, no highlighted position is computed; the style adapter
			// relies on the mSelectModel set in initAdapter.
			if (result.equals("OK")) {
				if (itemStyleList_temp != null) {
					mItemStyleList.clear();
					mStyleGridAdapter.notifyDataSetInvalidated();
					mItemStyleList.addAll(itemStyleList_temp);
					mStyleGridAdapter.notifyDataSetChanged();
				}
			} else {
				if (result.startsWith("401")
						|| result.startsWith("not_registered")) {
					Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
					ApiHelper.checkResult(result, vThis);
				} else {
					Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
