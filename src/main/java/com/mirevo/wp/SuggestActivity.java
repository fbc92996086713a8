/*
 * Takes free text from the user and submits it in the background. onClick trims the field and
 * either marks it with an error or starts SendTask. SendTask starts the loading dialog, calls
 * AccountAPI.addSuggest off the main thread, then back on the main thread calls hideDialog. It
 * then either toasts the error or thanks the user and closes the screen.
 */
package com.mirevo.wp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.AccountAPI;

/**
 * 吐槽&建议: sends the user's text to the server.
 */
public class SuggestActivity extends BaseActivity2 implements View.OnClickListener {

	private EditText edtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		setTitle("吐槽&建议");
		mLoadingDialog = new LoadingDialog(this);
		edtContent = (EditText) findViewById(R.id.suggest_edtContent);
		findViewById(R.id.suggest_btnSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String content = edtContent.getText().toString().trim();
		// Trimming turns whitespace-only input into an empty string, so it counts as empty and
		// nothing is sent.
		if (TextUtils.isEmpty(content)) {
			ViewHub.setEditError(edtContent, "请写下您的意见或建议");
		} else {
			new SendTask().execute(content);
		}
	}

	private class SendTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("提交中…");
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				AccountAPI.addSuggest(SuggestActivity.this, params[0]);
				return null;
			} catch (Exception ex) {
				// Every failure becomes a non-null message, so onPostExecute can treat null alone
				// as success.
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			hideDialog();
			if (error != null) {
				ViewHub.showLongToast(SuggestActivity.this, error);
				return;
			}
			ViewHub.showShortToast(SuggestActivity.this, "感谢您的建议");
			finish();
		}
	}
}
