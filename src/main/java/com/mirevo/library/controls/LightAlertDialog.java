/*
 * Returns a plain AlertDialog.Builder in the device-default light alert theme; callers finish
 * building it themselves.
 */
package com.mirevo.library.controls;

import android.app.AlertDialog;
import android.content.Context;

/** Alert dialogs in the light device-default theme. */
public class LightAlertDialog {

	public static class Builder {
		public static AlertDialog.Builder create(Context context) {
			return new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		}
	}
}
