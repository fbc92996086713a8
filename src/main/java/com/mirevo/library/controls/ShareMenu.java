/*
 * Wraps a VerticalPopMenu and turns each added text into an item with no icon; the listener's
 * position is the order of adding.
 */
package com.mirevo.library.controls;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

/** A text-only drop-down menu by a row's "more" button; positions follow the order items were added. */
public class ShareMenu {
	private final VerticalPopMenu mMenu;

	public static class ShareMenuItem {
		public final String text;

		public ShareMenuItem(String text) {
			this.text = text;
		}
	}

	public ShareMenu(Activity activity) {
		mMenu = new VerticalPopMenu(activity);
	}

	public ShareMenu addMenuItem(ShareMenuItem item) {
		// Icon resource 0 draws no icon, and id stays -1, so every click reports id -1.
		mMenu.addMenuItem(new VerticalPopMenu.VerticalPopMenuItem(0, item.text));
		return this;
	}

	public ShareMenu setMenuItemClickListener(AdapterView.OnItemClickListener listener) {
		mMenu.setMenuItemClickListener(listener);
		return this;
	}

	public void show(View anchor) {
		mMenu.show(anchor);
	}
}
