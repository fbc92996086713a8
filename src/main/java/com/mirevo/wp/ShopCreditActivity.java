package com.mirevo.wp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.model.UserInfo;

/**
 * The credit of a user (EXTRA_USER_ID): seller credit of the shop, if any, and buyer stars.
 */
public class ShopCreditActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_credit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("信誉");
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		new LoadTask().execute(getIntent().getIntExtra(EXTRA_USER_ID, -1));
	}

	@Override
	public void onClick(View v) {
		finish();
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
			if (userInfo.getShopInfo() == null) {
				findViewById(R.id.top_layout_shop_credit).setVisibility(View.GONE);
			} else {
				ViewHub.drawSellerCreditLevel(ShopCreditActivity.this,
						(LinearLayout) findViewById(R.id.layout_shop_credit),
						userInfo.getShopCredit().getId());
			}
			ViewHub.drawBuyerCreditLevel(ShopCreditActivity.this,
					(LinearLayout) findViewById(R.id.layout_buyer_credit),
					userInfo.getBuyerCredit().getId());
		}
	}
}
