/*
 * Lets the user edit an item passed in the intent (title, description, agent price and markup,
 * retail price, visible groups and shop categories) and send the changes to the server. onCreate
 * reads the UpdateItem extra, fills the views from it, then runs a LOAD_DATA Task that fetches the
 * item detail and overwrites groups, retail price, flags and categories. The category and group
 * pickers report back through onActivityResult into the shared fields, which a SUBMIT_DATA Task
 * reads to build the request. On success the shop-category cache is cleared and the updated item
 * is returned with RESULT_OK.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.common.ShopCategoryCacheManager;
import com.mirevo.wp.common.StringUtils;
import com.mirevo.wp.event.PriceToRateTextWatcher;
import com.mirevo.wp.event.RateToPriceTextWatcher;
import com.mirevo.wp.event.SimpleTextWatcher;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UpdateItem;

import java.util.ArrayList;

public class UpdateSharedItemActivity extends Activity implements View.OnClickListener {
	private Context mContext = this;
	private LoadingDialog mLoading;
	private TextView mTvVisibleRange;
	private EditText mEtItemDesc, mEtItemTitle;
	private EditText mETAgentPrice, mEtAgentAddRate, mEtRetailPrice;
	private UpdateItem mItem;
	public static final String EXTRA_UPDATE_ITEM = "EXTRA_UPDATE_ITEM",
			EXTRA_UPDATED_ITEM = "EXTRA_UPDATED_ITEM";
	public static final int REQUEST_CODE_UPDATE_WP_ITEM = 6988;
	/**
	 * Set after loading from the server's unified-retail-price flag; when false, the retail field
	 * stops taking key input.
	 */
	private boolean mRetailEditable;
	public static final int REQUEST_SELECT_ITEM_SHOP_CAT = 412;
	private TextView mTvItemShopCategories;
	private TextView mTvRetailPriceKey;

	/**
	 * Null until loading or picking sets it; null or empty shows the default label, and only a
	 * null list leaves shopCatIds unset on submit.
	 */
	private ArrayList<ItemShopCategory> mSelectedShopCategories;
	private boolean mIsItemOnSale;
	private boolean mIsItemTop;
	// 可见范围
	private String mItemGroupNames, mItemGroupIds;
	/**
	 * Used both as the request code for the group picker and as the result code that picker is
	 * told to answer with.
	 */
	public static final int RESULT_CODE_ITEM_GROUP = 1;
	// 供货价
	private TextView mTvSupplyPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// must come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_share_2_wp);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		// initExtras has to run first because initView and the Task both read mItem.
		initExtras();
		initView();

		// Started after initView because onPreExecute uses the loading dialog created there.
		new Task(Step.LOAD_DATA).execute();
	}

	private void initExtras() {
		mItem = (UpdateItem) getIntent().getSerializableExtra(EXTRA_UPDATE_ITEM);
		//得到可见范围
		mItemGroupNames=mItem.mGroupNames;
		mItemGroupIds=mItem.mGroupIds;
	}

	private void initView() {
		initTitleBar();
		mTvItemShopCategories = (TextView) findViewById(R.id.tv_item_shop_category);
		findViewById(R.id.layout_who_ship).setVisibility(View.GONE);

		mLoading = new LoadingDialog(mContext);

		mEtItemDesc = (EditText) findViewById(R.id.et_item_desc);
		mEtItemTitle = (EditText) findViewById(R.id.et_item_title);
		mEtItemDesc.setText(mItem.getIntro()); // 设置商品介绍
		// Puts the cursor after the intro text; a null intro gives position 0.
		mEtItemDesc
				.setSelection(mItem.getIntro() == null ? 0 : mItem.getIntro()
						.length()); // 将光标移至文字末尾
		mEtItemTitle.setText(mItem.title); // 设置商品名称
		// While the title is shorter than 100 characters, each description edit copies the
		// description's first 100 characters into the title.
		mEtItemDesc.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (mEtItemTitle.getText().toString().length() < 100) {
					mEtItemTitle.setText(StringUtils.substring(s.toString(), 0,
							100));
				}
			}
		});

		mEtItemTitle.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// Example: pasting 130 characters trims the title to 100 and moves the cursor to
				// 100; the setText re-enters this watcher, but at length 100 nothing more happens.
				if (str.length() > 100) {
					String strMaxLength = StringUtils
							.substring(str, 0, 100);
					mEtItemTitle.setText(strMaxLength);
					mEtItemTitle.setSelection(strMaxLength.length());
					ViewHub.showShortToast(mContext, "商品名称只允许输入100个字");
				}

			}
		});

		mEtAgentAddRate = (EditText) findViewById(R.id.et_add_rate);
		mTvSupplyPrice = (TextView) findViewById(R.id.tv_supply_price);
		mTvSupplyPrice.setText(mItem.supplyPrice);

		mETAgentPrice = (EditText) findViewById(R.id.et_agent_price);
		mTvRetailPriceKey = (TextView) findViewById(R.id.tv_retail_price_key);
		mEtRetailPrice = (EditText) findViewById(R.id.et_retail_price);
		mEtRetailPrice.setText(mItem.retailPrice);

		mTvVisibleRange=(TextView) findViewById(R.id.tv_visible_range);
		// Not agent-only shows the public label; agent-only with no group names shows the
		// all-agents label; otherwise the names are shown.
		mTvVisibleRange.setText(mItem.isOnly4Agent?TextUtils.isEmpty
				(mItemGroupNames)?"所有代理":mItemGroupNames:"公开");

		// The price-to-rate watcher is added before the agent price text is set, and the
		// rate-to-price watcher only after, so that first setText cannot reach the second one.
		mETAgentPrice.addTextChangedListener(new PriceToRateTextWatcher(mItem.supplyPrice,
				mETAgentPrice,
				mEtAgentAddRate));
		mETAgentPrice.setText(mItem.agentPrice + "");
		mEtAgentAddRate
				.addTextChangedListener(new RateToPriceTextWatcher(mItem.supplyPrice,
						mETAgentPrice));
	}

	/**
	 * Shows at most the first two category names joined by "/", with the trailing slash removed:
	 * [A, B, C] gives "A/B".
	 */
	private void setShopCatsText() {
		if (mSelectedShopCategories == null
				|| mSelectedShopCategories.size() == 0) {
			mTvItemShopCategories.setText("默认分类");
		} else {
			StringBuilder cats = new StringBuilder();
			for (int i = 0; i < mSelectedShopCategories.size(); i++) {
				if (i == 2) {
					break;
				}
				cats.append(
						mSelectedShopCategories.get(i).getName()).append(
						"/");
			}
			String catsStr = StringUtils.deleteEndStr(cats.toString(),
					"/");
			mTvItemShopCategories.setText(catsStr);
		}

	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("更新商品");
		Button btnLeft = (Button) this.findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		// 确认
		Button btnRight = (Button) this.findViewById(R.id.titlebar_btnRight);
		btnRight.setText("确认");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This branch tests only the result code, whatever the request code was; a trailing comma
		// is stripped, so "3,7," becomes "3,7".
		if (resultCode == RESULT_CODE_ITEM_GROUP) {
			mItemGroupIds=data.getStringExtra("GROUP_IDS");
			mItemGroupNames=data.getStringExtra("GROUP_NAMES");
			mItemGroupIds = StringUtils.deleteEndStr(mItemGroupIds, ",");
			mItemGroupNames = StringUtils.deleteEndStr(mItemGroupNames, ",");
			mTvVisibleRange.setText(mItemGroupNames);
		}
		
		switch (requestCode) {
		case REQUEST_SELECT_ITEM_SHOP_CAT:
			// The category result is read only when an intent came back.
			if (data != null) {
				onShopCategorySelected(data);
			}
			break;

		default:
			break;
		}
	}

	private void onShopCategorySelected(Intent data) {
		// Both flags fall back to false when the picker leaves them out.
		mIsItemOnSale = data.getBooleanExtra(SelectItemShopCategoryActivity.EXTRA_IS_ON_SALE, false);
		mIsItemTop = data.getBooleanExtra(SelectItemShopCategoryActivity.EXTRA_IS_TOP, false);
		mSelectedShopCategories = (ArrayList<ItemShopCategory>) data
				.getSerializableExtra(SelectItemShopCategoryActivity.EXTRA_SELECTED_CATS);
		setShopCatsText();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_item_shop_category:

			Intent shopCatIntent = new Intent(UpdateSharedItemActivity.this,
					SelectItemShopCategoryActivity.class);
			// The current selection and flags are passed so the picker can start from them.
			shopCatIntent.putExtra(SelectItemShopCategoryActivity.EXTRA_SELECTED_CATS,
					mSelectedShopCategories);
			shopCatIntent.putExtra(SelectItemShopCategoryActivity.EXTRA_IS_TOP,
					mIsItemTop);
			shopCatIntent.putExtra(SelectItemShopCategoryActivity.EXTRA_IS_ON_SALE,
					mIsItemOnSale);
			startActivityForResult(shopCatIntent, REQUEST_SELECT_ITEM_SHOP_CAT);
			break;
		case R.id.layout_visible_range:
			Intent intent=new Intent(mContext, SelectItemGroupActivity.class);
			// The group picker gets the result code to reply with and the current group ids.
			intent.putExtra(SelectItemGroupActivity.KEY_RESULT_CODE, RESULT_CODE_ITEM_GROUP);
			intent.putExtra(SelectItemGroupActivity.KEY_SELECTED_ITEMS, mItemGroupIds);
			startActivityForResult(intent,RESULT_CODE_ITEM_GROUP);
			break;
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_btnRight:
			onSubmitClick();
			break;
		}
	}

	/**
	 * Checks run in order: description, agent price, title. Only the first empty field gets an
	 * error. The agent price may equal the supply price: supply 10 with agent 10 is submitted,
	 * while agent 9.5 is refused. An agent price that is no number is refused; an empty supply
	 * price sets no lower bound.
	 */
	private void onSubmitClick() {
		// 判断是否有商品介绍
		if (TextUtils.isEmpty(mEtItemDesc.getText().toString())) {
			ViewHub.setEditError(mEtItemDesc, "商品描述不能为空");
		} else if (TextUtils.isEmpty(mETAgentPrice.getText().toString())) {
			ViewHub.setEditError(mETAgentPrice, "价格不能为空");
		} else if (TextUtils.isEmpty(mEtItemTitle.getText().toString())) {
			ViewHub.setEditError(mEtItemTitle, "商品名称不能为空");
		} else {
			String supply = mTvSupplyPrice.getText().toString();
			// An empty supply price counts as 0; supply "12" with agent "12.0" gives 12.0 > 12.0
			// false, so the item is submitted.
			Double ordvalue = TextUtils.isEmpty(supply) ? 0 : Double.valueOf(supply);
			Double newvalue;
			try {
				newvalue = Double.valueOf(mETAgentPrice.getText().toString());
			} catch (NumberFormatException e) {
				ViewHub.setEditError(mETAgentPrice, "价格格式不正确");
				return;
			}
			Log.i(getClass().getSimpleName(), "ordvalue:" + ordvalue + "  newvalue:" + newvalue);
			if (ordvalue > newvalue) {
				showToast("代理价不能小于供货价");
			} else {
				new Task(Step.SUBMIT_DATA).execute();
			}
		}
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}


	public enum Step {
		LOAD_DATA, SUBMIT_DATA
	}

	/**
	 * Runs one Step; doInBackground returns either the payload or an "error:"-prefixed message,
	 * and onPostExecute branches on which one came back.
	 */
	public class Task extends AsyncTask<Void, Void, Object> {

		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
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
			Object result = null;
			try {
				switch (mStep) {
				// 加载数据
				case LOAD_DATA:
					// The item id string is parsed as an Integer; a non-numeric id throws, and the
					// catch below turns it into an error message.
					result = BuyOnlineAPI.getInstance().getItemDetail(
							Integer.valueOf(mItem.itemId),
							PublicData.getCookie(mContext));
					break;
				case SUBMIT_DATA:
					String intro = mEtItemDesc.getText().toString();
					String title = mEtItemTitle.getText().toString();
					// 描述取介绍的前100个字，介绍本身保持完整
					String desc = StringUtils.substring(intro, 0, 100);
					UpdateItem updateItem = new UpdateItem(mItem.itemId,
							desc, mETAgentPrice.getText().toString());
					updateItem.mGroupIds=mItemGroupIds;
					updateItem.retailPrice = mEtRetailPrice.getText().toString();
					updateItem.setIntro(intro);
					updateItem.title = title;
					updateItem.isTop = mIsItemTop;
					// Being on sale is sent as attribute id "1"; otherwise attrIds is an empty
					// string.
					updateItem.attrIds = mIsItemOnSale ? "1" : "";
					//商品分类
					if (mSelectedShopCategories != null) {
						String shopCatStr = "";
						for (ItemShopCategory cat : mSelectedShopCategories) {
							shopCatStr = StringUtils.append(shopCatStr,
									cat.getId() + "", ",");
						}
						updateItem.shopCatIds = shopCatStr;
					}
					BuyOnlineAPI.updateWPItem(mContext, updateItem);
					// Reached only when updateWPItem returned without throwing, so a successful
					// result is always the UpdateItem.
					result = updateItem;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure is folded into a string; a null message gives "error:null".
				result = "error:" + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The dialog is dismissed before branching, so it closes on both error and success.
			mLoading.dismiss();
			if (result instanceof String
					&& ((String) result).startsWith("error:")) {
				// replace removes every "error:" in the message, not only the prefix.
				showToast(((String) result).replace("error:", ""));
			} else {
				switch (mStep) {
				case LOAD_DATA:
					ShopItemModel item = (ShopItemModel) result;
					// Groups loaded from the server replace the ones taken from the intent; a public
					// item keeps its id -5, and the label reads as at the start.
					mItemGroupIds = item.getIsOnly4Agent() ? item.getGroupIdsFromGropus() : "-5";
					mItemGroupNames = item.getGroupNamesFromGroups();
					mTvVisibleRange.setText(item.getIsOnly4Agent() ? TextUtils.isEmpty
							(mItemGroupNames) ? "所有代理" : mItemGroupNames : "公开");
					mEtRetailPrice.setText("" + item.getRetailPrice());
					// A supplier-wide unified retail price makes the retail field read-only.
					mRetailEditable = !item.getSupplierIsUnifiedRetailPrice();
					mIsItemOnSale = item.isOnSale();
					mIsItemTop = item.isTop();
					mSelectedShopCategories = item.getItemShopCats();
					setShopCatsText();
					if (!mRetailEditable) {// 不可编辑
						mEtRetailPrice.setKeyListener(null);
						mEtRetailPrice
								.setTextColor(getResources().getColor(R.color.hint));
						mTvRetailPriceKey.setText("统一零售价");
						mEtRetailPrice.setKeyListener(null);
					}
					break;
				case SUBMIT_DATA:
					ViewHub.showLongToast(mContext, "修改成功");
					//清除缓存
					ShopCategoryCacheManager.clearCache(mContext);
					Intent intent = new Intent();
					((UpdateItem) result).retailPrice = mEtRetailPrice
							.getText().toString();
					((UpdateItem) result).agentPrice = mETAgentPrice.getText()
							.toString();
					intent.putExtra(EXTRA_UPDATED_ITEM, (UpdateItem) result);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}
			}

		}
	}
}
