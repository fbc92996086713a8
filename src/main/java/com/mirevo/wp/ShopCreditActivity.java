/*
 * Shows a user's credit levels. LoadTask fetches UserInfo for the id in EXTRA_USER_ID, and
 * onPostExecute tells a UserInfo result from an error String by type. ViewHub then draws the
 * seller and buyer credit levels into their layouts.
 */
package com.mirevo.wp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.model.UserInfo;

/**
 * The credit of a user (EXTRA_USER_ID): seller credit of the shop, if any, and buyer stars.
 */
public class ShopCreditActivity extends BaseActivity2 {
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_credit);
		setTitle("信誉");
		// -1 when the extra is missing, passed unchanged to getUserInfo.
		new LoadTask().execute(getIntent().getIntExtra(EXTRA_USER_ID, -1));
	}

	private class LoadTask extends AsyncTask<Integer, Void, Object> {
		@Override
		protected Object doInBackground(Integer... params) {
			try {
				return AccountAPI.getUserInfo(ShopCreditActivity.this, params[0]);
			} catch (Exception ex) {
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof String) {
				ViewHub.showLongToast(ShopCreditActivity.this, (String) result);
				return;
			}
			UserInfo userInfo = (UserInfo) result;
			// Without shop info the whole seller section is hidden and getShopCredit is never
			// read.
			if (userInfo.getShopInfo() == null) {
				findViewById(R.id.top_layout_shop_credit).setVisibility(View.GONE);
			} else {
				ViewHub.drawSellerCreditLevel(ShopCreditActivity.this,
						(LinearLayout) findViewById(R.id.layout_shop_credit),
						userInfo.getShopCredit().getId());
			}
			// Buyer credit is drawn in both branches.
			ViewHub.drawBuyerCreditLevel(ShopCreditActivity.this,
					(LinearLayout) findViewById(R.id.layout_buyer_credit),
					userInfo.getBuyerCredit().getId());
		}
	}
}
