package com.mirevo.wp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mirevo.wp.api.AccountAPI;

/**
 * Shows a web page titled "name": the extra "url", or, given "user_id" instead, that user's shop.
 */
public class ItemPreviewActivity extends Activity implements View.OnClickListener {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_item_preview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(getIntent().getStringExtra("name"));
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.shoppreview_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			mWebView.loadUrl(url);
		} else {
			new ShopUrlTask().execute(getIntent().getStringExtra("user_id"));
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/** Finds the shop of a user id; returns its address, or the error as "error:" + message. */
	private class ShopUrlTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				int shopId = AccountAPI.getUserInfo(ItemPreviewActivity.this,
						Integer.parseInt(params[0])).getShopInfo().getShopId();
				return "http://" + shopId + ".shop.example";
			} catch (Exception ex) {
				return "error:" + ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.startsWith("error:")) {
				ViewHub.showLongToast(ItemPreviewActivity.this, result.replace("error:", ""));
			} else {
				mWebView.loadUrl(result);
			}
		}
	}
}
