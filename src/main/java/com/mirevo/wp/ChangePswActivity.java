/*
 * Checks the form in the order old, new, confirmation, marking only the first problem, then runs
 * ChangeTask with the old and new password. The task calls the account API with the saved cookie
 * off the main thread and returns an error message or null. On success the MD5 of the new password
 * is stored and the screen closes.
 */
package com.mirevo.wp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.MD5Utils;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.PublicData;

/**
 * Changes the login password (the only Const.PasswordType): the old one and the new one twice.
 */
public class ChangePswActivity extends BaseActivity2 implements View.OnClickListener {

	private EditText etOld, etNew, etNewConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_psw);
		setTitle(getString(R.string.title_change_login_psw));
		mLoadingDialog = new LoadingDialog(this);
		etOld = (EditText) findViewById(R.id.et_old_psw);
		etNew = (EditText) findViewById(R.id.et_new_psw);
		etNewConfirm = (EditText) findViewById(R.id.et_new_psw_confirm);
		findViewById(R.id.changepsw_btnSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String oldPsw = etOld.getText().toString().trim();
		String newPsw = etNew.getText().toString().trim();
		if (TextUtils.isEmpty(oldPsw)) {
			ViewHub.setEditError(etOld, getString(R.string.login_edtPassword_empty));
		} else if (TextUtils.isEmpty(newPsw)) {
			ViewHub.setEditError(etNew, getString(R.string.forgotpwd_edtPwd_empty));
		} else if (!newPsw.equals(etNewConfirm.getText().toString().trim())) {
			ViewHub.setEditError(etNewConfirm, getString(R.string.forgotpwd_pwd_compare));
		} else {
			new ChangeTask().execute(oldPsw, newPsw);
		}
	}

	private class ChangeTask extends AsyncTask<String, Void, String> {
		private String mNewPsw;

		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("正在修改…");
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept for onPostExecute, which receives only the error string.
			mNewPsw = params[1];
			try {
				AccountAPI.getInstance().changePassword(
						PublicData.getCookie(ChangePswActivity.this), params[0], params[1]);
				return null;
			} catch (Exception ex) {
				// A null return means success, so an exception without a message still needs
				// non-null text.
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			hideDialog();
			if (error != null) {
				ViewHub.showLongToast(ChangePswActivity.this, error);
				return;
			}
			// The stored password is replaced only after the server has accepted the change.
			SpManager.setpwd(ChangePswActivity.this, MD5Utils.encrypt32bit(mNewPsw));
			ViewHub.showShortToast(ChangePswActivity.this, "密码已修改");
			finish();
		}
	}
}
