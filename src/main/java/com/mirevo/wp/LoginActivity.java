/*
 * Login screen: it checks the account and password fields and network state, then runs LoginTask
 * to call AccountAPI.userLogin off the UI thread. On success the task stores the password digest,
 * the cookie and the account, opens MainActivity and closes itself. A FinishActivityReceiver is
 * registered between onStart and onStop, and it closes this screen when a FINISH_LOGIN_ACTIVITY
 * broadcast arrives. Back opens an exit dialog rather than leaving.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.MD5Utils;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.broadcast.FinishActivityReceiver;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.PublicData;

public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";
	/**
	 * Broadcast action that, while this screen is started, makes it finish.
	 */
	public static final String FINISH_LOGIN_ACTIVITY = "com.mirevo.bw.b.LoginActivity.finishActivity";
	/**
	 * Intent extra key carrying the typed account to the forgot-password screen.
	 */
	public static final String PHONENO = "com.mirevo.bw.b.LoginActivity.phoneNo";

	private LoginActivity vThis = this;
	private FinishActivityReceiver finishActivityReceiver;
	private TextView tvTitle;
	private EditText edtAccount;
	private EditText edtPassword;
	private Button btnLogin;
	private Button btnForgotPwd;
	private Button btnReg;

	private LoadingDialog loadingDialog;
	private LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter finishIntentFilter = new IntentFilter(
				FINISH_LOGIN_ACTIVITY);
		// The receiver is created in initView from onCreate, so it exists here. The listener is
		// attached again on every start.
		finishActivityReceiver.setOnFinishActivityListener(new FinishActivityReceiver.OnFinishActivityListener() {

			@Override
			public void onFinish() {
				LoginActivity.this.finish();
			}
		});
		// Registered only while started, so a finish broadcast sent while the screen is stopped is
		// not received.
		registerReceiver(finishActivityReceiver, finishIntentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with registerReceiver in onStart; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(finishActivityReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back never simply finishes this screen; it goes through ViewHub.showExitDialog.
		ViewHub.showExitDialog(this);
	}

	private void initView() {
		finishActivityReceiver = new FinishActivityReceiver();

		loadingDialog = new LoadingDialog(vThis);
		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		tvTitle.setText(R.string.title_activity_login);

		edtAccount = (EditText) findViewById(R.id.login_edtAccount);
		edtPassword = (EditText) findViewById(R.id.login_edtPassword);

		btnLogin = (Button) findViewById(R.id.login_btnLogin);
		btnForgotPwd = (Button) findViewById(R.id.login_btnForgotPwd);
		btnReg = (Button) findViewById(R.id.login_btnReg);

		// Prefills the account that onPostExecute saved after the last successful login.
		String userName = SpManager.getLoginAccount(vThis);
		edtAccount.setText(userName);
		btnLogin.setOnClickListener(this);
		btnForgotPwd.setOnClickListener(this);
		btnReg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btnLogin:
			login();
			break;
		case R.id.login_btnReg:
			Intent regIntent = new Intent(vThis, UserRegActivity.class);
			startActivity(regIntent);
			break;
		case R.id.login_btnForgotPwd:
			Intent findPwdIntent = new Intent(vThis, ForgotPwdActivity.class);
			// Passes the trimmed account text on as PHONENO for the forgot-password screen.
			findPwdIntent.putExtra(PHONENO, edtAccount.getText().toString()
					.trim());
			startActivity(findPwdIntent);
			break;
		}
	}

	private void login() {
		// Stops at the first failed check, field validation first; the network check is skipped
		// when validation fails.
		if (!validateInput()) {
			return;
		}
		if (!FunctionHelper.CheckNetworkOnline(vThis)) {
			return;
		}

		loginTask = new LoginTask();
		loginTask.execute((Void) null);
	}

	private boolean validateInput() {
		boolean isValidate = false;

		String account = edtAccount.getText().toString().trim();
		String password = edtPassword.getText().toString().trim();

		// Account is checked before password, so with both empty only the account toast shows and
		// focus goes to the account field.
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(vThis, R.string.login_edtAccount_empty,
					Toast.LENGTH_SHORT).show();
			edtAccount.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(vThis, R.string.login_edtPassword_empty,
					Toast.LENGTH_SHORT).show();
			edtPassword.requestFocus();
		} else {
			isValidate = true;
		}
		return isValidate;
	}

	private class LoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.start(getString(R.string.login_doLogin_loading));
		}

		@Override
		protected String doInBackground(Void... params) {
			String errMsg = "OK";

			try {
				String account = edtAccount.getText().toString().trim();
				String password = edtPassword.getText().toString().trim();

				// Success means userLogin returned without throwing; any exception message becomes
				// the result string.
				AccountAPI.getInstance().userLogin(account, password);
				// Runs only after userLogin succeeds, and saves the MD5Utils.encrypt32bit digest
				// of the trimmed password.
				SpManager.setpwd(vThis, MD5Utils.encrypt32bit(password));

			} catch (Exception ex) {
				Log.e(TAG, "登录过程中发生异常");
				ex.printStackTrace();
				errMsg = ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}

			return errMsg;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			loginTask = null;

			if (result.equals("OK")) {
				// The cookie is copied only when non-empty, so an empty value is never written to
				// SpManager.
				if (!TextUtils.isEmpty(PublicData.getCookie(vThis))) {
					SpManager.setCookie(vThis,
							PublicData.getCookie(vThis));
				}
				// Saves the account text untrimmed, though the login call used the trimmed value.
				SpManager.setLoginAccount(vThis,
						edtAccount.getText().toString());
				Intent intent = new Intent(vThis, MainActivity.class);
				startActivity(intent);
				// Finishing here keeps Back in MainActivity from returning to the login form.
				finish();

			} else {
				Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// StatService calls are paired in onPause and onResume for page tracking.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

}
