/*
 * Lets the user edit a shop item that arrives as an UpdateItem extra, then sends the changes and
 * hands the result back to the caller. onCreate reads the extra, fills the form from it, and
 * starts a background Task that loads the item's details. When that load finishes, the group and
 * retail-price fields are overwritten with the server's data. The group picker reports back
 * through onActivityResult, and the confirm button validates the form before a second Task submits
 * it. On success, the built UpdateItem goes back under EXTRA_UPDATED_ITEM with RESULT_OK.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.SingleLineItem;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.common.StringUtils;
import com.mirevo.wp.event.PriceToRateTextWatcher;
import com.mirevo.wp.event.RateToPriceTextWatcher;
import com.mirevo.wp.event.SimpleTextWatcher;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UpdateItem;

public class UpdateWPItemActivity extends Activity implements View.OnClickListener {
	public static final int REQUEST_CODE_UPDATE_WP_ITEM = 6988;
	/**
	 * Serves both as the request code for the group picker and as the result code passed to that
	 * picker; onActivityResult checks only the result code.
	 */
	public static final int RESULT_CODE_ITEM_GROUP = 1;
	public static final String EXTRA_UPDATE_ITEM = "EXTRA_UPDATE_ITEM";
	public static final String EXTRA_UPDATED_ITEM = "EXTRA_UPDATED_ITEM";
	private Context mContext = this;

	private UpdateItem mItem;
	/**
	 * Starts from the intent, is replaced by a successful load or by the picker, and is sent on
	 * submit; it is "-5" for an item visible to everyone.
	 */
	private String mItemGroupIds;
	private String mItemGroupNames;

	private SingleLineItem mItemSupplyPrice;
	private SingleLineItem mItemAddRate;
	private EditText mEtAgentAddRate;
	private EditText mETAgentPrice;
	private SingleLineItem mItemAgentPrice;
	private EditText mETItemDesc;
	private EditText mEtItemTitle;
	private SingleLineItem mItemVisibleRange;
	private SingleLineItem mItemRetailPrice;
	private EditText mEtRetailPrice;

	private LoadingDialog mLoading;
	/**
	 * Set only after a successful load, from the supplier's unified-retail-price flag.
	 */
	private boolean mRetailEditable;

	/**
	 * Chooses the dialog text, the background work and the result handling of a Task.
	 */
	public enum Step {
		LOAD_DATA,
		SUBMIT_DATA,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_update_wp_item);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);

		// initExtras must come first because initView reads mItem; without the extra, mItem is
		// null and the next step throws.
		initExtras();
		initView();
		new Task(Step.LOAD_DATA).execute();
	}

	private void initExtras() {
		mItem = (UpdateItem) getIntent().getSerializableExtra(EXTRA_UPDATE_ITEM);
		mItemGroupNames = mItem.mGroupNames;
		mItemGroupIds = mItem.mGroupIds;
	}

	private void initView() {
		initTitleBar();
		mLoading = new LoadingDialog(mContext);
		mETItemDesc = (EditText) findViewById(R.id.et_item_desc);
		this.mEtItemTitle = (EditText) findViewById(R.id.et_item_title);

		// Every description edit replaces the title with the description's first 50 characters, so
		// a title typed by hand is lost at the next description edit.
		mETItemDesc.addTextChangedListener(new SimpleTextWatcher() {
			public void afterTextChanged(Editable s) {
				mEtItemTitle.setText(StringUtils.substring(s.toString(), 0, 50));
			}
		});

		// The setText call fires this watcher again, but the text is then at most 50 characters,
		// so the second pass does nothing; the cursor is moved to the end.
		mEtItemTitle.addTextChangedListener(new SimpleTextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 50) {
					String text = StringUtils.substring(s.toString(), 0, 50);
					mEtItemTitle.setText(text);
					mEtItemTitle.setSelection(text.length());
				}
			}
		});

		// The description watcher is already registered, so filling the description also fills the
		// title.
		mETItemDesc.setText(mItem.description);
		mETItemDesc.setSelection(mETItemDesc.getText().length());
		mItemSupplyPrice = (SingleLineItem) findViewById(R.id.item_supply_price);
		mItemAddRate = (SingleLineItem) findViewById(R.id.item_add_rate);
		mItemRetailPrice = (SingleLineItem) findViewById(R.id.item_retail_price);
		mItemAgentPrice = (SingleLineItem) findViewById(R.id.item_agent_price);
		mItemVisibleRange = (SingleLineItem) findViewById(R.id.item_visible_range);
		mEtAgentAddRate = mItemAddRate.getRightEt();
		mItemAddRate.setRightText("%");
		mItemSupplyPrice.setRightText(mItem.supplyPrice);
		mETAgentPrice = mItemAgentPrice.getRightEt();
		mEtRetailPrice = mItemRetailPrice.getRightEt();
		mEtRetailPrice.setText(mItem.retailPrice);
		mItemVisibleRange.setRightText(Html.fromHtml("<font color='#B8B8B8'>点我选择分组</font>"));
		mItemVisibleRange.setRightText(mItem.isOnly4Agent ? (TextUtils.isEmpty(mItemGroupNames) ? "所有代理"
		        : mItemGroupNames) : "所有人");

		// The price watcher is registered before the price is filled in, so it fires for the
		// initial value; the rate watcher is registered afterwards and so does not react to what
		// that fill writes.
		mETAgentPrice.addTextChangedListener(new PriceToRateTextWatcher(
		        mItem.supplyPrice, mETAgentPrice, mEtAgentAddRate));
		mETAgentPrice.setText(mItem.agentPrice + "");
		mEtAgentAddRate.addTextChangedListener(new RateToPriceTextWatcher(
		        mItem.supplyPrice, mETAgentPrice));
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("更新商品");

		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		Button btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		btnRight.setText("确认");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 设置分组返回码
		if (resultCode == RESULT_CODE_ITEM_GROUP) {
			mItemGroupIds = data.getStringExtra("GROUP_IDS");
			mItemGroupNames = data.getStringExtra("GROUP_NAMES");
			mItemGroupIds = StringUtils.deleteEndStr(mItemGroupIds, ",");
			mItemGroupNames = StringUtils.deleteEndStr(mItemGroupNames, ",");
			mItemVisibleRange.setRightText(mItemGroupNames);
		}
	}

	@Override
	public void onClick(View v) {
		// Each price row moves the keyboard into its own edit field, and any unmatched view id
		// shows a debug toast.
		switch (v.getId()) {
		case R.id.item_supply_price:
			ViewHub.showShortToast(mContext, "供货商不允许修改");
			break;
		case R.id.item_add_rate:
			// 代理加价率
			ViewHub.editTextRequestKeyboard(mContext, mEtAgentAddRate);
			break;
		case R.id.item_agent_price:
			// 代理价格
			ViewHub.editTextRequestKeyboard(mContext, mETAgentPrice);
			break;
		case R.id.item_retail_price:
			// 零售价格
			ViewHub.editTextRequestKeyboard(mContext, mEtRetailPrice);
			break;
		case R.id.item_visible_range:
			// 设置分组
			Intent intent = new Intent(mContext, SelectItemGroupActivity.class);
			intent.putExtra(SelectItemGroupActivity.KEY_RESULT_CODE,
			        RESULT_CODE_ITEM_GROUP);
			// The current ids are passed so the picker starts from the existing selection.
			intent.putExtra(SelectItemGroupActivity.KEY_SELECTED_ITEMS, mItemGroupIds);
			startActivityForResult(intent, RESULT_CODE_ITEM_GROUP);
			break;
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_btnRight:
			onSubmitClick();
			break;
		default:
			showToast("on click missed");
			break;
		}
	}

	private void onSubmitClick() {
		// Checks run in order (description, agent price, title), and the first failure shows a
		// toast and stops.
		if (TextUtils.isEmpty(mETItemDesc.getText().toString())) {
			showToast("商品描述不能为空");
			return;
		}
		if (TextUtils.isEmpty(mETAgentPrice.getText().toString())) {
			showToast("价格不能为空");
			return;
		}
		if (TextUtils.isEmpty(mEtItemTitle.getText().toString())) {
			showToast("商品名称不能为空");
			return;
		}
		// The supply price is read back from its displayed text, not from mItem; empty, it sets no
		// lower bound. An agent price that is no number is refused.
		String supply = mItemSupplyPrice.getRightText().toString();
		double ordvalue = TextUtils.isEmpty(supply) ? 0 : Double.valueOf(supply);
		double newvalue;
		try {
			newvalue = Double.valueOf(mETAgentPrice.getText().toString());
		} catch (NumberFormatException e) {
			showToast("价格格式不正确");
			return;
		}
		// The comparison is strict, so equal prices pass: supply "10" with agent "10" submits,
		// while agent "9.5" is refused.
		if (ordvalue > newvalue) {
			showToast("代理价不能小于供货价");
			return;
		}
		new Task(Step.SUBMIT_DATA).execute();
	}

	/**
	 * A Task can execute only once, so each load or submit creates a new instance.
	 */
	public class Task extends AsyncTask<Void, Void, Object> {
		private Step mStep;

		public Task(Step step) {
			this.mStep = step;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work and shows the loading dialog for
			// the step.
			switch (mStep) {
			case LOAD_DATA:
				mLoading.start("加载数据中...");
				break;
			case SUBMIT_DATA:
				mLoading.start("提交数据中...");
				break;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Any exception becomes a string prefixed with "error:", which onPostExecute tells
			// apart from a real result.
			Object data = null;
			try {
				switch (mStep) {
				case LOAD_DATA:
					// A non-numeric itemId throws NumberFormatException here, which ends up as an
					// error toast.
					data = BuyOnlineAPI.getInstance().getItemDetail(Integer.valueOf(mItem.itemId),
					        PublicData.getCookie(mContext));
					break;
				case SUBMIT_DATA:
					String intro = mETItemDesc.getText().toString();
					// The title sent is the title field, which description edits fill with the
					// description's first 50 characters.
					String title = mEtItemTitle.getText().toString();
					UpdateItem item = new UpdateItem(mItem.itemId, title,
					        mETAgentPrice.getText().toString());
					item.mGroupIds = mItemGroupIds;
					item.retailPrice = mEtRetailPrice.getText().toString();
					item.setIntro(intro);
					// Success is assumed unless updateWPItem throws, and the locally built item
					// becomes the result.
					BuyOnlineAPI.updateWPItem(mContext, item);
					data = item;
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				data = "error:" + e.getMessage();
			}
			return data;
		}

		@Override
		protected void onPostExecute(Object result) {
			mLoading.dismiss();
			// The prefix is stripped for display, so "error:timeout" shows as "timeout", and the
			// dialog is dismissed in every case.
			if (result instanceof String && ((String) result).startsWith("error:")) {
				showToast(((String) result).replace("error:", ""));
			} else {
				switch (mStep) {
				case LOAD_DATA:
					ShopItemModel item = (ShopItemModel) result;
					// A successful load replaces the group ids and names that came with the
					// intent; a public item keeps its id -5, and the label reads as at the start.
					mItemGroupIds = item.getIsOnly4Agent() ? item.getGroupIdsFromGropus() : "-5";
					mItemGroupNames = item.getGroupNamesFromGroups();
					mItemVisibleRange.setRightText(item.getIsOnly4Agent() ? (TextUtils.isEmpty(mItemGroupNames)
					        ? "所有代理" : mItemGroupNames) : "所有人");
					mEtRetailPrice.setText(item.getRetailPrice() + "");
					// When the supplier fixes the retail price, the field becomes read-only: a
					// null key listener blocks typing, the colour and label change, and clicks go
					// to onClick.
					mRetailEditable = !item.getSupplierIsUnifiedRetailPrice();
					if (!mRetailEditable) {
						// 如果不能编辑
						mEtRetailPrice.setKeyListener(null);
						mEtRetailPrice.setTextColor(getResources().getColor(R.color.hint));
						mItemRetailPrice.setLeftText("统一零售价");
						mEtRetailPrice.setOnClickListener(UpdateWPItemActivity.this);
					}

					break;
				case SUBMIT_DATA:
					ViewHub.showLongToast(mContext, "修改成功");
					// 设置返回的数据
					Intent intent = new Intent();
					// The caller receives the submitted values, not a fresh copy from the server.
					intent.putExtra(EXTRA_UPDATED_ITEM, (UpdateItem) result);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}
			}
		}

	}

	/**
	 * All messages from this helper use the long toast duration.
	 */
	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
}
