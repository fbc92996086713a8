/*
 * Searches for a shop by its id. The button checks for non-empty trimmed input, then SearchTask
 * looks up the shop with the user's cookie and returns only the owner's user id, or an error
 * message String. onPostExecute tells the two apart by type and either shows a toast or opens
 * UserInfoActivity with that id.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.model.PublicData;

/**
 * Finds a shop by its number (微铺号, the shop id) and opens its owner's user card.
 */
public class ShopSearchActivity extends BaseActivity2 implements View.OnClickListener {

	private EditText edtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_search);
		setTitle("搜索微铺号");
		// Created once here; SearchTask starts it and hideDialog closes it when the task ends.
		mLoadingDialog = new LoadingDialog(this);
		edtSearch = (EditText) findViewById(R.id.shop_search_edtSearch);
		findViewById(R.id.btn_search).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String shopId = edtSearch.getText().toString().trim();
		// Empty input shows a field error and sends no request.
		if (TextUtils.isEmpty(shopId)) {
			ViewHub.setEditError(edtSearch, "请输入微铺号");
		} else {
			new SearchTask().execute(shopId);
		}
	}

	private class SearchTask extends AsyncTask<String, Void, Object> {
		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("搜索中…");
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				// Only the owner's user id is kept from the shop info.
				return ShopSetAPI.getShopInfoByShopID(params[0],
						PublicData.getCookie(ShopSearchActivity.this)).getUserID();
			} catch (Exception ex) {
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			hideDialog();
			if (result instanceof String) {
				ViewHub.showLongToast(ShopSearchActivity.this, (String) result);
				return;
			}
			Intent intent = new Intent(ShopSearchActivity.this, UserInfoActivity.class);
			// The non-String result is the user id, boxed as an Integer.
			intent.putExtra(UserInfoActivity.EXTRA_USER_ID, (Integer) result);
			startActivity(intent);
		}
	}
}
