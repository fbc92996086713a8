/*
 * Lets the user forward an item to their own shop with their own agent and retail prices, a
 * visible-group selection and, where allowed, a choice of who ships. The item comes in as an
 * intent extra, and the group defaults come from saved preferences. The inner Task first loads the
 * item's import info in the background, then adjusts the form from it in afterDataLoaded. On
 * submit the prices are checked, the share is sent in a second Task run, and the shared item goes
 * back to the caller as the activity result. Background failures come back as an "error:"-prefixed
 * string and are shown as a toast.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.common.BaiduStats;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.common.StringUtils;
import com.mirevo.wp.event.PriceToRateTextWatcher;
import com.mirevo.wp.event.RateToPriceTextWatcher;
import com.mirevo.wp.model.ImportItemInfo;
import com.mirevo.wp.model.Share2WPItem;

import java.text.DecimalFormat;

public class ShareToWPActivity extends Activity implements
		View.OnClickListener {
	public static final int REQUEST_CODE_SHARE_TO_WP = 59889;
	/**
	 * Result code the group picker is asked to return; it is also passed as the request code, and
	 * onActivityResult checks only this value.
	 */
	public static final int RESULT_CODE_ITEM_GROUP = 1;
	public static final int RESULT_CODE_SHARE_TO_WP = 56213;
	public static final String EXTRA_SHARED_ITEM = "EXTRA_SHARED_ITEM";
	public static final String EXTRA_SHARE_ITEM = "EXTRA_SHARE_ITEM";
	/**
	 * Spinner labels; getItemCloneable compares the selected label with SP_I_SHIP, so the display
	 * text also serves as the stored value.
	 */
	private static final String SP_I_SHIP = "我来发货";
	private static final String SP_SUPPLIER_SHIP = "供货商发货";
	private enum Step {
		LOAD_DATA, SUBMIT_DATA
	}

	/**
	 * Read from the intent in initExtras; initView dereferences it at once, so the extra must be
	 * present.
	 */
	private Share2WPItem mItem;
	private LoadingDialog mLoading;
	private Context mContext = this;
	private String mItemGroupIds;
	private String mItemGroupNames;
	private EditText mETAgentPrice, mEtAgentAddRate;
	private View mLayoutWhoShip;
	private Spinner mSpWhoShip;
	private EditText mEtRetailPrice;
	private TextView mTVSupplyPrice, mTvRetailPriceKey;
	/**
	 * Filled by the LOAD_DATA task on a background thread, then read by afterDataLoaded, the
	 * retail-price click handler and the submit step.
	 */
	private ImportItemInfo mImportItemInfo;
	private EditText mVisibleRange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_share_to_wp);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);
		// initExtras runs first because initView reads mItem's prices and the saved group names.
		initExtras();
		initView();
		new Task(Step.LOAD_DATA).execute();
	}

	private void initExtras() {
		// Saved defaults; a result from the group picker replaces both.
		mItemGroupNames = SpManager.getUploadNewItemVisibleRangeNames(mContext);
		mItemGroupIds = SpManager.getUploadNewItemVisibleRanageIds(mContext);
		mItem = (Share2WPItem) getIntent().getSerializableExtra(
				EXTRA_SHARE_ITEM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CODE_ITEM_GROUP) {
			mItemGroupIds = data.getStringExtra("GROUP_IDS");
			mItemGroupNames = data.getStringExtra("GROUP_NAMES");
			// Groups come back as comma-separated lists with a trailing comma, which is trimmed,
			// e.g. "3,7," becomes "3,7".
			mItemGroupIds = StringUtils.deleteEndStr(mItemGroupIds, ",");
			mItemGroupNames = StringUtils.deleteEndStr(mItemGroupNames, ",");
			mVisibleRange.setText(mItemGroupNames);
		}
	}

	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.titlebar_tvTitle);
		title.setText("转发到微铺");
		Button leftButton = (Button) findViewById(R.id.titlebar_btnLeft);
		leftButton.setText(R.string.titlebar_btnBack);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
	}

	private void initView() {
		initTitleBar();
		mLoading = new LoadingDialog(mContext);
		mETAgentPrice = (EditText) findViewById(R.id.layout_AddPrice_Edit);
		mEtAgentAddRate = (EditText) findViewById(R.id.layout_Addrate_Edit);
		mTVSupplyPrice = (TextView) findViewById(R.id.layout_Price_Edit);
		mTVSupplyPrice.setText(mItem.supplyPrice + "");
		mEtRetailPrice = (EditText) findViewById(R.id.et_retail_price);
		mEtRetailPrice.setText(mItem.retailPrice + "");
		mTvRetailPriceKey = (TextView) findViewById(R.id.tv_retail_price_key);
		mVisibleRange = (EditText) findViewById(R.id.visible_range);
		mVisibleRange.setOnClickListener(this);
		// Saved names can also end in a comma, so they are trimmed the same way before display.
		mItemGroupNames = StringUtils.deleteEndStr(mItemGroupNames, ",");
		mVisibleRange.setText(mItemGroupNames);
		// Both watchers get the supply price text read now, so they keep the agent price and the
		// add rate in step against that fixed base.
		mETAgentPrice.addTextChangedListener(new PriceToRateTextWatcher(
				mTVSupplyPrice.getText().toString(), mETAgentPrice,
				mEtAgentAddRate));
		mEtAgentAddRate.addTextChangedListener(new RateToPriceTextWatcher(
				mTVSupplyPrice.getText().toString(), mETAgentPrice));
		mLayoutWhoShip = findViewById(R.id.layout_who_ship);
		mSpWhoShip = (Spinner) findViewById(R.id.sp_who_ship);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new String[]{SP_I_SHIP, SP_SUPPLIER_SHIP});
		adapter.setDropDownViewResource(R.layout.drop_down_item);
		mSpWhoShip.setAdapter(adapter);
	}

	private void afterDataLoaded() {
		DecimalFormat df = new DecimalFormat("0");
		// The rate is stored as a fraction and shown as a whole percent: 0.15 * 100 = 15.0, which
		// the "0" pattern prints as "15".
		Double addRate = mImportItemInfo.getMyPriceAddRate()*100;
		mEtAgentAddRate.setText(df.format(addRate));
		if (mImportItemInfo.isRetailPriceUnified()){
			mTvRetailPriceKey.setText("统一零售价");
			// With no key listener the field cannot be typed into; a click on it then shows a
			// toast instead.
			mEtRetailPrice.setKeyListener(null);
			mEtRetailPrice.setTextColor(getResources().getColor(R.color.hint));
			mEtRetailPrice.setOnClickListener(this);
		}
		// The shipper choice appears only for cloneable items; for other items submit ignores the
		// spinner.
		mLayoutWhoShip.setVisibility(mImportItemInfo.isItemCloneable() ? View.VISIBLE :View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.showwp_submit_btn:
			onSubmitClick();
			break;
		case R.id.et_retail_price:
			if (mImportItemInfo.isRetailPriceUnified())
				ViewHub.showShortToast(mContext, "供货商不允许修改");
			break;
		case R.id.visible_range:
			BaiduStats.log(mContext, "转发到微铺点击分组");
			Intent intent = new Intent(mContext, SelectItemGroupActivity.class);
			intent.putExtra("KEY_RESULT_CODE",
					RESULT_CODE_ITEM_GROUP);
			intent.putExtra("KEY_SELECTED_ITEMS",
					mItemGroupIds);
			startActivityForResult(intent, RESULT_CODE_ITEM_GROUP);
			break;
		default:
			ViewHub.showShortToast(mContext, "on click missed");
			break;
		}
	}

	/**
	 * Checks run in order: empty agent price, empty retail price, agent below supply, retail below
	 * agent. With supply 10, agent 12 and retail 15, the share is submitted. With agent 9 it is
	 * rejected.
	 */
	private void onSubmitClick() {
		if (TextUtils.isEmpty(mETAgentPrice.getText().toString())) {
			ViewHub.showShortToast(mContext, "价格不能为空");

		} else if (TextUtils.isEmpty(mEtRetailPrice.getText().toString())) {
			ViewHub.showShortToast(mContext, "零售价不能为空");
		} else {
			Double ordvalue = Double
					.valueOf(mTVSupplyPrice.getText().toString());
			Double edtvalue = Double.valueOf(mETAgentPrice.getText().toString());
			double retailPricDouble = Double.valueOf(mEtRetailPrice.getText()
					.toString());

			if (ordvalue > edtvalue) {
				ViewHub.showShortToast(mContext, "给下家的价格不能小于供货价");
			} else if (retailPricDouble < edtvalue) {
				ViewHub.showShortToast(mContext, "零售价不能小于给下家的价格");
			} else {
				new Task(Step.SUBMIT_DATA).execute();
			}
		}
	}

	/**
	 * One task type serves both steps; mStep picks the dialog text, the background work and the
	 * follow-up.
	 */
	private class Task extends AsyncTask<Void, Void, Object> {

		private Step mStep;

		public Task(Step step) {
			super();
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			switch (mStep) {
			case LOAD_DATA:
				mLoading.start("加载中...");
				break;
			case SUBMIT_DATA:
				mLoading.start("提交数据中...");
				break;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Any exception becomes an "error:"-prefixed message, so onPostExecute can tell it
			// apart from a normal result.
			try {
				switch (mStep) {
				case LOAD_DATA:
					mImportItemInfo = BuyOnlineAPI.getImportItemInfo(mContext,
							mItem.id);
					return null;

				case SUBMIT_DATA:
					// A fresh object carries the edited prices and the current groups, so mItem
					// keeps its original values.
					Share2WPItem shareItem = new Share2WPItem();
					shareItem.id = mItem.id;
					shareItem.name = mItem.name;
					shareItem.agentPrice = mETAgentPrice.getText().toString();
					shareItem.mGroupIds = mItemGroupIds;
					shareItem.mGroupNames = mItemGroupNames;
					shareItem.supplyPrice = mItem.supplyPrice;
					shareItem.retailPrice = mEtRetailPrice.getText()
							.toString();
					// True only when the info loaded, the item is cloneable and the first spinner
					// option is selected.
					shareItem.setCloneable(mImportItemInfo != null && mImportItemInfo.isItemCloneable() ? getItemCloneable() : false);
					// The id the API returns is kept on the returned copy for the caller.
					shareItem.myItemId = BuyOnlineAPI.shareToWP(mContext, shareItem);
					return shareItem;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "error:" + e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (mLoading.isShowing())
				mLoading.stop();
			// Only a String with the error prefix counts as a failure; null from LOAD_DATA still
			// goes on to afterDataLoaded.
			if (result instanceof String
					&& ((String) result).startsWith("error:"))
				ViewHub.showLongToast(mContext,
						((String) result).replace("error:", ""));
			else
				switch (mStep) {
				case LOAD_DATA:
					afterDataLoaded();
					break;
				case SUBMIT_DATA:
					ViewHub.showLongToast(mContext, "已转微铺");
					Intent data = new Intent();
					// The caller reads the shared item under EXTRA_SHARED_ITEM when the result
					// code is RESULT_CODE_SHARE_TO_WP.
					data.putExtra(EXTRA_SHARED_ITEM, (Share2WPItem) result);
					setResult(RESULT_CODE_SHARE_TO_WP, data);
					finish();
					break;
				}
		}

	}

	/**
	 * Pairs with onResume so the stats service sees each visible period of this screen.
	 */
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	/**
	 * Compares the selected label with the first option's text, so it is true only when that
	 * option is chosen.
	 */
	private boolean getItemCloneable(){
		return mSpWhoShip.getSelectedItem().toString().equals(SP_I_SHIP);
	}

}
