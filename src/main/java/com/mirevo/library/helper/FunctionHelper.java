/*
 * Stateless static helpers used across the app: a network check that also prompts the user, the
 * app's version name, string joining, dp conversion, screen width and hiding the soft keyboard.
 * Each takes its context or resources as an argument.
 */
package com.mirevo.library.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;

public class FunctionHelper {

	/**
	 * True when a network connection is up. Otherwise tells the user: an Activity gets a dialog
	 * that can open the network settings, any other context a toast.
	 */
	public static boolean CheckNetworkOnline(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline and leads to the prompt below.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		String msg = "当前网络不可用，请检查网络设置";
		// A dialog needs a live Activity window; a finishing Activity or any other context gets a
		// toast instead.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
					.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The settings screen is started from the same context the dialog
							// belongs to.
							context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					}).setNegativeButton("关闭", null).show();
		} else {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/** versionName of this app from its package info, "" if it has none. */
	public static String GetAppVersion(Context context) {
		try {
			String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Never returns null, so callers can concatenate or compare the result without a
			// check.
			return v == null ? "" : v;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Joins the strings with sep between them. */
	public static String convert(String sep, List<String> list) {
		return TextUtils.join(sep, list);
	}

	public static int dip2px(Resources res, float dp) {
		// Adding 0.5 before the int cast rounds positive values to nearest: 10dp at density 1.5
		// gives 15, and at 1.33 gives 13.3 + 0.5, truncated to 13.
		return (int) (dp * res.getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void hideSoftInput(IBinder windowToken, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}
}
