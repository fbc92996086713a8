/*
 * Switches between two fragments in one container with a radio group. Each fragment is created on
 * its first selection and afterwards only shown or hidden, so its state survives tab changes.
 * Checking the starting button in onCreate fires onCheckedChanged, which builds the first
 * fragment. The create-group action is posted as an event on the default EventBus rather than
 * calling a fragment directly.
 */
package com.mirevo.wp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.greenrobot.event.EventBus;

/**
 * Agents and fans as two tabs (MyAgentsFragment, MyFansFragment). "Create group" belongs to the
 * agents tab. EXTRA_SHOW_FANS opens the fans tab.
 */
public class AgentManageActivity extends FragmentActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	public static final String EXTRA_SHOW_FANS = "EXTRA_SHOW_FANS";

	private MyAgentsFragment mAgentsFragment;
	private MyFansFragment mFansFragment;
	private View mTvCreateGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agent_manage);
		findViewById(R.id.iv_back).setOnClickListener(this);
		mTvCreateGroup = findViewById(R.id.tv_create_group);
		mTvCreateGroup.setOnClickListener(this);
		((RadioGroup) findViewById(R.id.rg_agent_manage)).setOnCheckedChangeListener(this);
		boolean showFans = getIntent().getBooleanExtra(EXTRA_SHOW_FANS, false);
		((RadioButton) findViewById(showFans ? R.id.rd_fans : R.id.rd_agents)).setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean agents = checkedId == R.id.rd_agents;
		// Hidden on the fans tab, since only the agents fragment reacts to the create-group event.
		mTvCreateGroup.setVisibility(agents ? View.VISIBLE : View.GONE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Each fragment is added at most once; later switches reuse the same instance.
		if (agents && mAgentsFragment == null) {
			mAgentsFragment = new MyAgentsFragment();
			ft.add(R.id.fragment_container, mAgentsFragment);
		} else if (!agents && mFansFragment == null) {
			mFansFragment = new MyFansFragment();
			ft.add(R.id.fragment_container, mFansFragment);
		}
		// The other fragment is hidden so only the selected one shows in the shared container; a
		// fragment not yet created is skipped.
		showOrHide(ft, mAgentsFragment, agents);
		showOrHide(ft, mFansFragment, !agents);
		ft.commit();
	}

	private void showOrHide(FragmentTransaction ft, Fragment fragment, boolean show) {
		if (fragment != null) {
			if (show) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.tv_create_group:
			// The event value is MyAgentsFragment's own constant, which identifies the request to
			// that fragment.
			EventBus.getDefault().post(MyAgentsFragment.EVENT_CREATE_GROUP);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The caller reloads its new-apply count on RESULT_OK; applicants may have been handled here.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
}
