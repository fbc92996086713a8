/*
 * Shows the cached balance at once. LoadTask then fetches the pay account info in the background,
 * caches it and redraws the balance from the cache; on failure the old value stays and the error
 * is shown as a toast.
 */
package com.mirevo.wp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.mirevo.wp.api.PaymentAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.provider.UserInfoProvider;

/**
 * 我的收入: the balance of the user's pay account, shown from the cache and then refreshed.
 */
public class MyIncomeActivity extends BaseActivity2 {

	private TextView tvBalance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_income);
		setTitle(getString(R.string.title_activity_my_income));
		tvBalance = (TextView) findViewById(R.id.myincome_tvBalance);
		showBalance();
		new LoadTask().execute();
	}

	private void showBalance() {
		// Reads the cache for the signed-in user id; the fetched object is never used directly.
		tvBalance.setText("￥" + UserInfoProvider.getUserBalance(this, SpManager.getUserId(this)));
	}

	private class LoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				UserInfoProvider.cachePayUserInfo(MyIncomeActivity.this,
						PaymentAPI.getUserInfo(MyIncomeActivity.this));
				// Null means success, so onPostExecute redraws the balance.
				return null;
			} catch (Exception ex) {
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (error != null) {
				ViewHub.showLongToast(MyIncomeActivity.this, error);
			} else {
				showBalance();
			}
		}
	}
}
