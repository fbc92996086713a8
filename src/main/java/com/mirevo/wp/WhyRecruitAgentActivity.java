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
 * Why recruit agents, shown before RecruitAgentActivity until "don't show again" is ticked.
 */
public class WhyRecruitAgentActivity extends Activity implements View.OnClickListener {
	private CheckBox mCbShowAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_why_recruit_agent);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("为什么招代理");
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		mCbShowAgain = (CheckBox) findViewById(R.id.cb_show_why_recruit_agent);
		findViewById(R.id.btn_recruit_agent).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.btn_recruit_agent:
			SpManager.setShowWhyRecruitAgent(this, !mCbShowAgain.isChecked());
			startActivity(new Intent(this, RecruitAgentActivity.class));
			finish();
			break;
		}
	}
}
