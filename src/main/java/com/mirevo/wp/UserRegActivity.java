/*
 * Checks a phone number and a password typed twice, then registers through RegTask. The background
 * call to AccountAPI.userReg either returns normally or its exception message is returned as the
 * error string. On success the phone number, which the task keeps in mPhone, is stored with
 * SpManager.setLoginAccount before the screen finishes, so the login screen can prefill it.
 */
package com.mirevo.wp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.common.SpManager;

/**
 * Registers an account (phone number and password). On success the phone number becomes the
 * login account and the screen returns to login.
 */
public class UserRegActivity extends BaseActivity2 implements View.OnClickListener {

	private EditText edtPhone, edtPwd, edtSecondPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_reg);
		setTitle(getString(R.string.title_activity_userreg));
		mLoadingDialog = new LoadingDialog(this);
		edtPhone = (EditText) findViewById(R.id.userreg_edtPhoneNo);
		edtPwd = (EditText) findViewById(R.id.userreg_edtPwd);
		edtSecondPwd = (EditText) findViewById(R.id.userreg_edtSecondPwd);
		findViewById(R.id.btn_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String phone = edtPhone.getText().toString().trim();
		String pwd = edtPwd.getText().toString().trim();
		// Checks run in order and stop at the first failure, so only one field gets an error per
		// tap. Both passwords are trimmed before comparing, so "ab " and "ab" match.
		if (TextUtils.isEmpty(phone)) {
			ViewHub.setEditError(edtPhone, getString(R.string.forgotpwd_edtPhoneNo_empty));
		} else if (TextUtils.isEmpty(pwd)) {
			ViewHub.setEditError(edtPwd, getString(R.string.forgotpwd_edtPwd_empty));
		} else if (!pwd.equals(edtSecondPwd.getText().toString().trim())) {
			ViewHub.setEditError(edtSecondPwd, getString(R.string.forgotpwd_pwd_compare));
		} else {
			new RegTask().execute(phone, pwd);
		}
	}

	private class RegTask extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
		 * so the value is there when success is handled.
		 */
		private String mPhone;

		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("正在注册…");
		}

		@Override
		protected String doInBackground(String... params) {
			mPhone = params[0];
			try {
				AccountAPI.getInstance().userReg(params[0], params[1]);
				return null;
			} catch (Exception ex) {
				// A missing message is replaced by a generic text, so a failure can never come
				// back as null and be taken for success.
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			hideDialog();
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
