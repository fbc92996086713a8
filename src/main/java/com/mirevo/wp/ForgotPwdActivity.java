/*
 * Both buttons share onClick: the key button needs only the phone number, while the reset button
 * checks phone, key, new password and its repeat in that order and marks the first that fails.
 * Each then runs a Task that calls the account API off the main thread. A failure shows the error,
 * a sent key shows a notice, and a finished reset saves the phone as the login account and closes
 * the screen.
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
 * Resets a forgotten login password: the server sends a key to the phone, and the key with a new
 * password resets it. The phone number comes prefilled from LoginActivity.PHONENO.
 */
public class ForgotPwdActivity extends BaseActivity2 implements View.OnClickListener {

	private EditText edtPhone, edtSmsKey, edtPwd, edtSecondPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pwd);
		setTitle(getString(R.string.title_activity_forgotpwd));
		mLoadingDialog = new LoadingDialog(this);
		edtPhone = (EditText) findViewById(R.id.forgotpwd_edtPhoneNo);
		edtSmsKey = (EditText) findViewById(R.id.forgotpwd_edtSmsKey);
		edtPwd = (EditText) findViewById(R.id.forgotpwd_edtPwd);
		edtSecondPwd = (EditText) findViewById(R.id.forgotpwd_edtSecondPwd);
		// An absent extra leaves the field empty.
		edtPhone.setText(getIntent().getStringExtra(LoginActivity.PHONENO));
		findViewById(R.id.forgotpwd_btnGetSmsKey).setOnClickListener(this);
		findViewById(R.id.forgotpwd_btnResetPwd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read once for both buttons, so both paths check it.
		String phone = edtPhone.getText().toString().trim();
		switch (v.getId()) {
		case R.id.forgotpwd_btnGetSmsKey:
			if (TextUtils.isEmpty(phone)) {
				ViewHub.setEditError(edtPhone, getString(R.string.forgotpwd_edtPhoneNo_empty));
			} else {
				new Task(false).execute(phone);
			}
			break;
		case R.id.forgotpwd_btnResetPwd:
			String key = edtSmsKey.getText().toString().trim();
			String pwd = edtPwd.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				ViewHub.setEditError(edtPhone, getString(R.string.forgotpwd_edtPhoneNo_empty));
			} else if (TextUtils.isEmpty(key)) {
				ViewHub.setEditError(edtSmsKey, getString(R.string.forgotpwd_edtSmsKey_empty));
			} else if (TextUtils.isEmpty(pwd)) {
				ViewHub.setEditError(edtPwd, getString(R.string.forgotpwd_edtPwd_empty));
			} else if (!pwd.equals(edtSecondPwd.getText().toString().trim())) {
				ViewHub.setEditError(edtSecondPwd, getString(R.string.forgotpwd_pwd_compare));
			} else {
				new Task(true).execute(phone, key, pwd);
			}
			break;
		}
	}

	/** Gets a key (reset false) or resets the password (reset true); returns the error or null. */
	private class Task extends AsyncTask<String, Void, String> {
		/**
		 * Fixed per task; it selects the API call as well as the messages before and after.
		 */
		private final boolean mReset;
		/**
		 * Saved in the background step so a successful reset can store it as the login account.
		 */
		private String mPhone;

		Task(boolean reset) {
			mReset = reset;
		}

		@Override
		protected void onPreExecute() {
			mLoadingDialog.start(getString(mReset ? R.string.forgotpwd_savePwd_loading
					: R.string.forgotpwd_getSmsKey_loading));
		}

		@Override
		protected String doInBackground(String... params) {
			// params are (phone) for a key, or (phone, key, new password) for a reset, matching
			// the execute calls in onClick.
			mPhone = params[0];
			try {
				if (mReset) {
					AccountAPI.getInstance().resetPassword(params[0], params[1], params[2]);
				} else {
					AccountAPI.getInstance().getSmsKey(params[0]);
				}
				return null;
			} catch (Exception ex) {
				// Null is success, so an exception without a message still gets a fallback text.
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			hideDialog();
			if (error != null) {
				ViewHub.showLongToast(ForgotPwdActivity.this, error);
			} else if (!mReset) {
				ViewHub.showShortToast(ForgotPwdActivity.this, getString(R.string.forgotpwd_getSmsKey_success));
			} else {
				// Saves the phone number only; the new password is not stored here.
				SpManager.setLoginAccount(ForgotPwdActivity.this, mPhone);
				ViewHub.showLongToast(ForgotPwdActivity.this, getString(R.string.forgotpwd_findSuccess_text));
				finish();
			}
		}
	}
}
