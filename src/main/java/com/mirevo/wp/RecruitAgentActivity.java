package com.mirevo.wp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.SpManager;

/**
 * Recruit agents: an editable invitation and the shop's link, shared through MirevoShare.
 */
public class RecruitAgentActivity extends Activity implements View.OnClickListener {
	private EditText mEtText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_recruit_agent);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("招代理");
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		mEtText = (EditText) findViewById(R.id.recruit_agent_text);
		mEtText.setText(R.string.recruite_agent_default);
		findViewById(R.id.btn_share_shop).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.btn_share_shop:
			ShareEntity entity = new ShareEntity();
			entity.setTitle("招代理");
			entity.setSummary(mEtText.getText().toString());
			entity.setTargetUrl("http://" + SpManager.getShopId(this) + ".shop.example");
			new MirevoShare(this, entity).show();
			break;
		}
	}
}
