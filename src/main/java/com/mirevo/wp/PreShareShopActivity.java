package com.mirevo.wp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirevo.wp.common.SpManager;

/**
 * Shown before ShareActivity until the user ticks "don't show again": says what sharing the shop
 * does, then goes on to ShareActivity.
 */
public class PreShareShopActivity extends Activity implements View.OnClickListener {

	private CheckBox cbNoLongerShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_pre_share_shop);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("分享我的店铺");
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		cbNoLongerShow = (CheckBox) findViewById(R.id.cb_no_longer_show);
		findViewById(R.id.btn_share_shop).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_share_shop) {
			if (cbNoLongerShow.isChecked()) {
				SpManager.setShowPreShareShop(this, false);
			}
			startActivity(new Intent(this, ShareActivity.class));
		}
		finish();
	}
}
