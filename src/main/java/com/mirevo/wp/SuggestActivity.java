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

/**
 * 吐槽&建议: sends the user's text to the server.
 */
public class SuggestActivity extends Activity implements View.OnClickListener {

	private EditText edtContent;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_suggest);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("吐槽&建议");
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		edtContent = (EditText) findViewById(R.id.suggest_edtContent);
		findViewById(R.id.suggest_btnSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.suggest_btnSubmit:
			String content = edtContent.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				ViewHub.setEditError(edtContent, "请写下您的意见或建议");
			} else {
				new SendTask().execute(content);
			}
			break;
		}
	}

	private class SendTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			loadingDialog.start("提交中…");
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				AccountAPI.addSuggest(SuggestActivity.this, params[0]);
				return null;
			} catch (Exception ex) {
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			loadingDialog.stop();
			if (error != null) {
				ViewHub.showLongToast(SuggestActivity.this, error);
				return;
			}
			ViewHub.showShortToast(SuggestActivity.this, "感谢您的建议");
			finish();
		}
	}
}
