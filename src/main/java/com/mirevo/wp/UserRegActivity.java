package com.mirevo.wp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.common.SpManager;

/**
 * Registers an account (phone number and password). On success the phone number becomes the
 * login account and the screen returns to login.
 */
public class UserRegActivity extends Activity implements View.OnClickListener {

	private EditText edtPhone, edtPwd, edtSecondPwd;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_user_reg);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(R.string.title_activity_userreg);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		edtPhone = (EditText) findViewById(R.id.userreg_edtPhoneNo);
		edtPwd = (EditText) findViewById(R.id.userreg_edtPwd);
		edtSecondPwd = (EditText) findViewById(R.id.userreg_edtSecondPwd);
		findViewById(R.id.btn_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.btn_register:
			String phone = edtPhone.getText().toString().trim();
			String pwd = edtPwd.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				ViewHub.setEditError(edtPhone, getString(R.string.forgotpwd_edtPhoneNo_empty));
			} else if (TextUtils.isEmpty(pwd)) {
				ViewHub.setEditError(edtPwd, getString(R.string.forgotpwd_edtPwd_empty));
			} else if (!pwd.equals(edtSecondPwd.getText().toString().trim())) {
				ViewHub.setEditError(edtSecondPwd, getString(R.string.forgotpwd_pwd_compare));
			} else {
				new RegTask().execute(phone, pwd);
			}
			break;
		}
	}

	private class RegTask extends AsyncTask<String, Void, String> {
		private String mPhone;

		@Override
		protected void onPreExecute() {
			loadingDialog.start("正在注册…");
		}

		@Override
		protected String doInBackground(String... params) {
			mPhone = params[0];
			try {
				AccountAPI.getInstance().userReg(params[0], params[1]);
				return null;
			} catch (Exception ex) {
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			loadingDialog.stop();
			if (error != null) {
				ViewHub.showLongToast(UserRegActivity.this, error);
				return;
			}
			SpManager.setLoginAccount(UserRegActivity.this, mPhone);
			ViewHub.showShortToast(UserRegActivity.this, "注册成功，请登录");
			finish();
		}
	}
}
