package com.mirevo.wp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mirevo.wp.api.PaymentAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.provider.UserInfoProvider;

/**
 * 我的收入: the balance of the user's pay account, shown from the cache and then refreshed.
 */
public class MyIncomeActivity extends Activity implements View.OnClickListener {

	private TextView tvBalance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_income);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(R.string.title_activity_my_income);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		tvBalance = (TextView) findViewById(R.id.myincome_tvBalance);
		showBalance();
		new LoadTask().execute();
	}

	private void showBalance() {
		tvBalance.setText("￥" + UserInfoProvider.getUserBalance(this, SpManager.getUserId(this)));
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	private class LoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				UserInfoProvider.cachePayUserInfo(MyIncomeActivity.this,
						PaymentAPI.getUserInfo(MyIncomeActivity.this));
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
