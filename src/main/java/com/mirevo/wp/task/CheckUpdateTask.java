/*
 * Checks for a newer app version and reports it, with this one object serving AppUpdate in three
 * roles: it parses the server response into a Version, displays the outcome and handles the dialog
 * buttons. onPreExecute registers it as the displayer before checkLatestVersion runs in
 * doInBackground, so the outcome comes back to showIsLatestVersion or showFoundLatestVersion.
 * doInBackground returns null on success or an error text, which onPostExecute toasts only when
 * mShowIsLatest is set.
 */
package com.mirevo.wp.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.Displayer;
import com.mirevo.service.autoupdate.ResponseParser;
import com.mirevo.service.autoupdate.Version;
import com.mirevo.service.autoupdate.internal.NetworkUtil;
import com.mirevo.service.autoupdate.internal.VersionDialogListener;
import com.mirevo.wp.R;
import com.mirevo.wp.api.HttpRequestHelper;

/**
 * Asks the server for the newest app version through the AppUpdate; a newer one is offered in a
 * dialog (update / ignore). Offline it asks nothing. showLoading shows a loading dialog while
 * asking; showIsLatest (a check the user asked for) also tells "already newest" and errors.
 */
public class CheckUpdateTask extends AsyncTask<Void, Void, String> implements ResponseParser,
		Displayer, VersionDialogListener {
	private static final String METHOD = "app/checkupdate";

	private final Context mContext;
	private final AppUpdate mAppUpdate;
	private final boolean mShowLoading;
	private final boolean mShowIsLatest;
	/**
	 * Created only when mShowLoading is set and null otherwise, hence the null check in
	 * onPostExecute.
	 */
	private LoadingDialog mLoadingDialog;
	/**
	 * The version last offered: set by showFoundLatestVersion and read by doUpdate, so an update
	 * needs an offer first.
	 */
	private Version mVersion;

	public CheckUpdateTask(Context context, AppUpdate appUpdate, boolean showLoading, boolean showIsLatest) {
		mContext = context;
		mAppUpdate = appUpdate;
		mShowLoading = showLoading;
		mShowIsLatest = showIsLatest;
	}

	@Override
	protected void onPreExecute() {
		mAppUpdate.setCustomDisplayer(this);
		if (mShowLoading) {
			mLoadingDialog = new LoadingDialog(mContext);
			mLoadingDialog.start(mContext.getString(R.string.me_check_app_update_loading));
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// Offline, the check is skipped and this text is returned as the error.
		if (NetworkUtil.getNetworkType(mContext) == NetworkUtil.NOCONNECTION) {
			return "网络未连接";
		}
		try {
			mAppUpdate.checkLatestVersion(METHOD, this);
			return null;
		} catch (RuntimeException e) {
			// Only runtime failures are caught; their message becomes the result, and a null
			// message leaves onPostExecute with nothing to show.
			return e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String error) {
		if (mLoadingDialog != null) {
			mLoadingDialog.stop();
		}
		if (error != null && mShowIsLatest) {
			Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Version parser(String response) {
		// Uses the shared Gson instance to map the JSON response onto Version's fields.
		return HttpRequestHelper.GSON.fromJson(response, Version.class);
	}

	@Override
	public void showIsLatestVersion() {
		// Background checks stay silent here; only a check with mShowIsLatest set says the app is
		// current.
		if (mShowIsLatest) {
			Toast.makeText(mContext, R.string.is_latest_version_label, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void showFoundLatestVersion(Version version) {
		mVersion = version;
		new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.latest_version_title, version.getVersionName()))
				.setMessage(version.getFeature())
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doUpdate(false);
					}
				}).setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doIgnore();
					}
				}).show();
	}

	@Override
	public void doUpdate(boolean forceUpdate) {
		mAppUpdate.downloadAndInstall(mVersion);
		Toast.makeText(mContext, R.string.update_msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void doIgnore() {
		Toast.makeText(mContext, R.string.later_update_tip, Toast.LENGTH_SHORT).show();
	}
}
