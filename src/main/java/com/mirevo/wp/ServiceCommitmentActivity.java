/*
 * Sets the layout and a title taken from a string resource; nothing is loaded or returned.
 */
package com.mirevo.wp;

import android.os.Bundle;

/**
 * The seven-day return commitment a shop has joined (read-only text).
 */
public class ServiceCommitmentActivity extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_commitment);
		setTitle(getString(R.string.seven_days_commitment));
	}
}
