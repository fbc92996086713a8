/*
 * Handles the single share button. If the checkbox is ticked, false is stored with
 * SpManager.setShowPreShareShop; either way ShareActivity is opened and this screen finishes.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.mirevo.wp.common.SpManager;

/**
 * Shown before ShareActivity until the user ticks "don't show again": says what sharing the shop
 * does, then goes on to ShareActivity.
 */
public class PreShareShopActivity extends BaseActivity2 implements View.OnClickListener {

	private CheckBox cbNoLongerShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_share_shop);
		setTitle("分享我的店铺");
		cbNoLongerShow = (CheckBox) findViewById(R.id.cb_no_longer_show);
		findViewById(R.id.btn_share_shop).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// An unticked box writes nothing, so a false stored earlier is never set back to true
		// here.
		if (cbNoLongerShow.isChecked()) {
			SpManager.setShowPreShareShop(this, false);
		}
		startActivity(new Intent(this, ShareActivity.class));
		// Finishing drops this screen, so leaving ShareActivity does not return to it.
		finish();
	}
}
