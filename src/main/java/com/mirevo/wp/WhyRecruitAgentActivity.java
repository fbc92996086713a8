/*
 * A screen with a checkbox and one button. The button stores the checkbox choice, opens
 * RecruitAgentActivity and finishes this screen, so back does not return here.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.mirevo.wp.common.SpManager;

/**
 * Why recruit agents, shown before RecruitAgentActivity until "don't show again" is ticked.
 */
public class WhyRecruitAgentActivity extends BaseActivity2 implements View.OnClickListener {
	private CheckBox mCbShowAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_why_recruit_agent);
		setTitle("为什么招代理");
		mCbShowAgain = (CheckBox) findViewById(R.id.cb_show_why_recruit_agent);
		findViewById(R.id.btn_recruit_agent).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A ticked box means "don't show again", so the stored flag is its negation. It is written
		// on every tap, ticked or not.
		SpManager.setShowWhyRecruitAgent(this, !mCbShowAgain.isChecked());
		startActivity(new Intent(this, RecruitAgentActivity.class));
		finish();
	}
}
