/*
 * Prefills an editable field with the default invitation. The share button sends that text, a
 * fixed title and a link made from the shop id through MirevoShare, without setting a share type
 * or platforms. Nothing is saved, so edits last only while the screen is open.
 */
package com.mirevo.wp;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.SpManager;

/**
 * Recruit agents: an editable invitation and the shop's link, shared through MirevoShare.
 */
public class RecruitAgentActivity extends BaseActivity2 implements View.OnClickListener {
	private EditText mEtText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recruit_agent);
		setTitle("招代理");
		mEtText = (EditText) findViewById(R.id.recruit_agent_text);
		mEtText.setText(R.string.recruite_agent_default);
		findViewById(R.id.btn_share_shop).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ShareEntity entity = new ShareEntity();
		entity.setTitle("招代理");
		// The text is read at click time, so the user's edits are included.
		entity.setSummary(mEtText.getText().toString());
		entity.setTargetUrl("http://" + SpManager.getShopId(this) + ".shop.example");
		new MirevoShare(this, entity).show();
	}
}
