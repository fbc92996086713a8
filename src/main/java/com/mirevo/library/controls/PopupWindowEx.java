/*
 * A popup over a dimmed background that closes on the back key, or on a touch that lands in the
 * content view but outside the panel found by panelId.
 */
package com.mirevo.library.controls;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow whose content holds a panel (the view with id panelId); a tap on the content
 * outside that panel closes the popup, as does the back key.
 */
public class PopupWindowEx extends PopupWindow {

	public PopupWindowEx(View content, int panelId, int width, int height, boolean focusable) {
		super(content, width, height, focusable);
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		setOutsideTouchable(true);
		final View panel = content.findViewById(panelId);
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first touch of a gesture is checked; if no view has panelId, touches
				// never close the popup this way.
				if (event.getAction() != MotionEvent.ACTION_DOWN || panel == null) {
					return false;
				}
				// the panel's place within the content view
				int[] p = new int[2], c = new int[2];
				panel.getLocationInWindow(p);
				v.getLocationInWindow(c);
				// The panel's window position minus the content's gives its box in the content's
				// own coordinates, where getX and getY are measured; a panel at window (50, 300)
				// in content at (0, 200) starts at (50, 100).
				Rect r = new Rect(p[0] - c[0], p[1] - c[1], p[0] - c[0] + panel.getWidth(), p[1] - c[1] + panel.getHeight());
				if (!r.contains((int) event.getX(), (int) event.getY())) {
					dismiss();
					return true;
				}
				return false;
			}
		});
	}
}
