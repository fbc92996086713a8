/*
 * Edits an item's shop categories and its top and on-sale checkboxes. Checkbox states come from
 * the extras. The multiple-choice list is filled from cached categories, or, with no cache, from a
 * POST request whose result comes back to this activity through onRequestStart, onRequestSuccess,
 * onRequestFail and onRequestExp. A fetched list is cached before it is shown. Earlier choices are
 * re-checked with contains(), so matching follows ItemShopCategory's equals. OK returns the
 * checked rows in list order together with both checkbox values.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.common.ShopCategoryCacheManager;
import com.mirevo.wp.model.ItemShopCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the shop categories of an item and its top / on-sale marks. Takes and returns
 * EXTRA_SELECTED_CATS, EXTRA_IS_TOP and EXTRA_IS_ON_SALE.
 */
public class SelectItemShopCategoryActivity extends BaseActivity2 {
	public static final String EXTRA_SELECTED_CATS = "EXTRA_SELECTED_CATS";
	public static final String EXTRA_IS_TOP = "EXTRA_IS_TOP";
	public static final String EXTRA_IS_ON_SALE = "EXTRA_IS_ON_SALE";
	private static final String METHOD_GET_CATS = "shop/agent/itemcat/getitemcats";
	private ListView mListView;
	private CheckBox mCbTop, mCbOnSale;
	/**
	 * Stays empty until categories are shown, so pressing OK before that returns an empty
	 * selection.
	 */
	private List<ItemShopCategory> mCategories = new ArrayList<ItemShopCategory>();
	/**
	 * Null when the caller passed no list; showCategories then leaves every row unchecked.
	 */
	private ArrayList<ItemShopCategory> mSelected;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item_shop_category);
		setTitle("商品分类");
		setRightText("确定");
		showRight(true);

		Intent intent = getIntent();
		mSelected = (ArrayList<ItemShopCategory>) intent.getSerializableExtra(EXTRA_SELECTED_CATS);
		mCbTop = (CheckBox) findViewById(R.id.cb_top);
		mCbTop.setChecked(intent.getBooleanExtra(EXTRA_IS_TOP, false));
		mCbOnSale = (CheckBox) findViewById(R.id.cb_on_sale);
		mCbOnSale.setChecked(intent.getBooleanExtra(EXTRA_IS_ON_SALE, false));
		mListView = (ListView) findViewById(R.id.lv_shop_cat);
		// Multiple choice mode makes the ListView keep the checked state that onRightClick reads
		// back with isItemChecked.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		List<ItemShopCategory> cached = ShopCategoryCacheManager.getCachedCategory(getApplicationContext());
		if (cached != null) {
			showCategories(cached);
		} else {
			HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(getApplicationContext(),
					METHOD_GET_CATS, this);
			// The anonymous TypeToken subclass keeps the full generic type, so the response
			// converts into the List<ItemShopCategory> that onRequestSuccess casts to.
			r.setConvert2Token(new TypeToken<List<ItemShopCategory>>() {
			});
			r.doPost();
		}
	}

	private void showCategories(List<ItemShopCategory> categories) {
		mCategories = categories;
		mListView.setAdapter(new ArrayAdapter<ItemShopCategory>(this,
				android.R.layout.simple_list_item_multiple_choice, mCategories));
		for (int i = 0; i < mCategories.size(); i++) {
			// Every row is set explicitly, so rows not in mSelected end up unchecked.
			mListView.setItemChecked(i, mSelected != null && mSelected.contains(mCategories.get(i)));
		}
	}

	@Override
	public void onRightClick(View v) {
		ArrayList<ItemShopCategory> selected = new ArrayList<ItemShopCategory>();
		// For example, rows A, B, C with C and A ticked give [A, C]: the order comes from the
		// list, not from the ticks.
		for (int i = 0; i < mCategories.size(); i++) {
			if (mListView.isItemChecked(i)) {
				selected.add(mCategories.get(i));
			}
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_SELECTED_CATS, selected);
		data.putExtra(EXTRA_IS_TOP, mCbTop.isChecked());
		data.putExtra(EXTRA_IS_ON_SALE, mCbOnSale.isChecked());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onRequestStart(String method) {
		// The dialog is created only when a request starts, so opening from the cache never shows
		// it.
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.start("加载分类中...");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRequestSuccess(String method, Object object) {
		hideDialog();
		List<ItemShopCategory> categories = (List<ItemShopCategory>) object;
		// The cache is written first, so the next opening skips the request.
		ShopCategoryCacheManager.cacheItemShopCategory(getApplicationContext(), categories);
		showCategories(categories);
	}

	@Override
	public void onRequestFail(String method, int statusCode, String msg) {
		hideDialog();
		super.onRequestFail(method, statusCode, msg);
		ApiHelper.checkResult(msg, this);
	}

	@Override
	public void onRequestExp(String method, String msg) {
		hideDialog();
		super.onRequestExp(method, msg);
	}
}
