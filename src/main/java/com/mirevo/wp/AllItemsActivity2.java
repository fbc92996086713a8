/*
 * Hosts AllItemsFragment as the whole window, with no title bar.
 */
package com.mirevo.wp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * The "供应商" tab of MainActivity: hosts AllItemsFragment.
 */
public class AllItemsActivity2 extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On re-creation the fragment manager restores the fragment itself; adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new AllItemsFragment()).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// As a tab's content, back belongs to the tab host.
		if (getParent() != null) {
			// getParent is the hosting activity only when this runs embedded; standalone, the
			// default back handling applies.
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
