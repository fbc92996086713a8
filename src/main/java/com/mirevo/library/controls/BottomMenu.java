/*
 * Shows a list of strings in a full-width popup anchored to the bottom of the window. setItems
 * fills it and show opens it; a tapped row first closes the popup and then reaches the listener.
 */
package com.mirevo.library.controls;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/** A full-width list of text choices that opens at the bottom of the screen. */
public class BottomMenu {
	private final Activity mActivity;
	private final ListView mListView;
	private final PopupWindow mPopup;
	private AdapterView.OnItemClickListener mListener;

	public BottomMenu(Activity activity) {
		mActivity = activity;
		mListView = new ListView(activity);
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closes before forwarding, so the listener may open another menu or dialog; with
				// no listener a tap only closes the menu.
				mPopup.dismiss();
				if (mListener != null) {
					mListener.onItemClick(parent, view, position, id);
				}
			}
		});
		// Focusable and given a background, so a tap outside or the back key closes it.
		mPopup = new PopupWindow(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
	}

	public BottomMenu setItems(String[] items) {
		// Each call replaces the adapter, so items never accumulate and positions match the array
		// indexes.
		mListView.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, items));
		return this;
	}

	public void setOnMenuItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
	}

	public void show(View parent) {
		mPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
