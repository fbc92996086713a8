/*
 * A titleless dialog with a checkbox and one button; the button closes it and, if the box is
 * ticked, saves the reminder setting as off.
 */
package com.mirevo.wp;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.mirevo.wp.common.SpManager;

/**
 * Tells a supplier list visitor that no QQ or WeChat contact is set; "don't remind again" turns
 * the check off.
 */
public class ContactMsgDialogFragment extends DialogFragment implements View.OnClickListener {
	private CheckBox mCbNoTip;

	public static ContactMsgDialogFragment newInstance() {
		return new ContactMsgDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set in onCreate, before the dialog is built.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.theme_dialog_fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_contact_msg, container, false);
		mCbNoTip = (CheckBox) view.findViewById(R.id.layout_contact_msg_checkbox);
		view.findViewById(R.id.contact_msg_cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// An unticked box leaves the setting untouched; this never turns the reminder back on.
		if (mCbNoTip.isChecked()) {
			SpManager.setContactMsgTip(getActivity(), false);
		}
		dismiss();
	}
}
