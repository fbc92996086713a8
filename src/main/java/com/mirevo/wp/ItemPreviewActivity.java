/*
 * Loads a page into a WebView with JavaScript enabled. A url extra takes precedence; otherwise
 * ShopUrlTask looks up the user's shop id in the background and builds the address from it. Back
 * steps through the page history before leaving the screen.
 */
package com.mirevo.wp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirevo.wp.api.AccountAPI;

/**
 * Shows a web page titled "name": the extra "url", or, given "user_id" instead, that user's shop.
 */
public class ItemPreviewActivity extends BaseActivity2 {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_preview);
		setTitle(getIntent().getStringExtra("name"));
		mWebView = (WebView) findViewById(R.id.shoppreview_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links load inside this WebView instead of opening a browser.
		mWebView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			mWebView.loadUrl(url);
		} else {
			new ShopUrlTask().execute(getIntent().getStringExtra("user_id"));
		}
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
				// Any failure here, whether a missing or non-numeric id or a failed lookup, ends
				// in the catch.
				int shopId = AccountAPI.getUserInfo(ItemPreviewActivity.this,
						Integer.parseInt(params[0])).getShopInfo().getShopId();
				return "http://" + shopId + ".shop.example";
			} catch (Exception ex) {
				return "error:" + ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The prefix marks an error, since the task returns one string for both outcomes.
			if (result.startsWith("error:")) {
				ViewHub.showLongToast(ItemPreviewActivity.this, result.replace("error:", ""));
			} else {
				mWebView.loadUrl(result);
			}
		}
	}
}
