/*
 * Edits the receive account text. One Task class serves both directions: onCreate runs it with
 * save false to fetch the value stored under KEY for the current shop. The edit button runs it
 * with save true and the trimmed field text. Both paths return a String, and a failure is marked
 * by an "error:" prefix that onPostExecute strips before showing a toast. The WeChat button builds
 * a ShareEntity from the field's current text and a link made from the shop id, then shows
 * MirevoShare as a web page share.
 */
package com.mirevo.wp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.PublicData;

/**
 * 收款账户: the account buyers pay into, kept as the shop value "receiveAccount"; it can be saved
 * and shared to WeChat.
 */
public class ReceiveAccountActivity extends BaseActivity2 implements View.OnClickListener {
	private static final String KEY = "receiveAccount";

	private EditText etAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_account);
		setTitle(getString(R.string.title_activity_receiveaccount));
		etAccount = (EditText) findViewById(R.id.receiveaccount_text);
		findViewById(R.id.receiveaccount_edit).setOnClickListener(this);
		findViewById(R.id.receiveaccount_share_wx).setOnClickListener(this);
		new Task(false).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.receiveaccount_edit:
			// The trimmed text is what gets saved; on success the field keeps whatever was typed
			// and only a toast is shown.
			new Task(true).execute(etAccount.getText().toString().trim());
			break;
		case R.id.receiveaccount_share_wx:
			ShareEntity data = new ShareEntity();
			data.setTitle(getString(R.string.title_activity_receiveaccount));
			// Shares the text as it is now, whether or not it was saved, and without trimming.
			data.setSummary(etAccount.getText().toString());
			data.setTargetUrl("http://" + SpManager.getShopId(this) + ".myshop.example/");
			MirevoShare share = new MirevoShare(this, data);
			share.setShareType(MirevoShare.SHARE_TYPE_WEBPAGE);
			share.addPlatforms(1);
			share.show();
			break;
		}
	}

	/** Loads (save false) or saves the account text; returns the text, or "error:" + message. */
	private class Task extends AsyncTask<String, Void, String> {
		private final boolean mSave;

		Task(boolean save) {
			mSave = save;
		}

		@Override
		protected String doInBackground(String... params) {
			String cookie = PublicData.getCookie(ReceiveAccountActivity.this);
			try {
				if (mSave) {
					boolean saved = ShopSetAPI.getInstance().saveValue(KEY, params[0], cookie);
					// A false from saveValue is turned into an error string so onPostExecute
					// handles it like an exception.
					return saved ? params[0] : "error:保存失败";
				}
				return ShopSetAPI.getInstance().getValue(SpManager.getShopId(ReceiveAccountActivity.this), KEY, cookie);
			} catch (Exception ex) {
				return "error:" + ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.startsWith("error:")) {
				// Removes every "error:" occurrence, for example "error:timeout" becomes
				// "timeout".
				ViewHub.showLongToast(ReceiveAccountActivity.this, result.replace("error:", ""));
			} else if (mSave) {
				ViewHub.showShortToast(ReceiveAccountActivity.this, "已保存");
			} else {
				// The loaded value replaces anything typed before the load finished.
				etAccount.setText(result);
			}
		}
	}
}
