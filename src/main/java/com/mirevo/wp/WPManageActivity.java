/*
 * Hosts a single WPManageFragment filling the content area, with no title bar. The fragment is
 * added only on first creation, because after a recreation the fragment manager restores it and
 * adding it again would stack a second one.
 */
package com.mirevo.wp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * The "微铺" tab of MainActivity: hosts WPManageFragment. FragmentActivity hands the results of
 * the fragment's startActivityForResult back to it.
 */
public class WPManageActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before any content is added to the window, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, WPManageFragment.newInstance()).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// As a tab's content, back belongs to the tab host.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
