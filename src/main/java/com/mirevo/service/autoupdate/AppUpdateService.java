/*
 * Checks a server for a newer app build and installs it. A caller gets an AppUpdate, sets its
 * Displayer, and calls callOnResume and callOnPause from its screen's lifecycle. A check posts to
 * the server method, parses the reply into a Version, and compares its version code with the
 * installed one; it then either tells the Displayer or starts a download. The download id is
 * remembered so the completion broadcast can be matched and the file handed to the package
 * installer.
 */
package com.mirevo.service.autoupdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mirevo.service.autoupdate.internal.ResponseCallback;
import com.mirevo.wp.R;
import com.mirevo.wp.api.HttpRequestHelper;

/** Hands out the app's AppUpdate. */
public class AppUpdateService {

	public static AppUpdate getAppUpdate(Context context) {
		return new AppUpdateImpl(context);
	}

	/**
	 * The checks run on the caller's thread (call them off the main thread); url is a server method
	 * whose reply Data the parser turns into a Version; a failed call throws a RuntimeException with
	 * the server's message. Results reach the Displayer on the main thread. The installer is
	 * downloaded with the DownloadManager and opened when done, while the screen is resumed.
	 */
	private static class AppUpdateImpl implements AppUpdate, ResponseCallback {
		private final Context mContext;
		/**
		 * Bound to the main looper, because checks run on a worker thread but Displayer calls must
		 * reach the UI thread.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private Displayer mDisplayer;
		private Version mLatest;
		/**
		 * -1 means no download is pending. It is set on enqueue and reset when its completion
		 * arrives, so a repeated broadcast is ignored.
		 */
		private long mDownloadId = -1;
		private boolean mReceiverOn;

		private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other downloads carry a different id and are skipped.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (id == mDownloadId) {
					mDownloadId = -1;
					installDownloaded(id);
				}
			}
		};

		AppUpdateImpl(Context context) {
			mContext = context;
		}

		private Version fetch(String url, ResponseParser parser) {
			try {
				// Posts with no parameters and hands the reply's text to the parser; mLatest is
				// replaced only when parsing succeeds.
				mLatest = parser.parser(HttpRequestHelper.post(url, null).toString());
			} catch (Exception e) {
				// Network and parse failures alike surface unchecked, with the cause kept
				// attached.
				throw new RuntimeException(e.getMessage(), e);
			}
			return mLatest;
		}

		private boolean isNewer(Version version) {
			try {
				int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				// Strictly greater, so an equal code counts as current; a null version or
				// unreadable package info gives false.
				return version != null && version.getVersionCode() > current;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public void checkLatestVersion(String url, ResponseParser parser) {
			final Version version = fetch(url, parser);
			// Only the comparison and the Displayer call move to the main thread; the network call
			// has already finished on this one.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isNewer(version)) {
						onFoundLatestVersion(version);
					} else {
						onCurrentIsLatest();
					}
				}
			});
		}

		/** Downloads a newer version at once, without asking. */
		@Override
		public void checkAndUpdateDirectly(String url, ResponseParser parser) {
			Version version = fetch(url, parser);
			// Compared and enqueued on the calling thread, with no Displayer involved.
			if (isNewer(version)) {
				downloadAndInstall(version);
			}
		}

		@Override
		public void onFoundLatestVersion(Version entity) {
			mDisplayer.showFoundLatestVersion(entity);
		}

		@Override
		public void onCurrentIsLatest() {
			mDisplayer.showIsLatestVersion();
		}

		@Override
		public void downloadAndInstall(Version version) {
			DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			// getTargetUrl is parsed as is, so the server must send a full download URL.
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(version.getTargetUrl()));
			request.setTitle(mContext.getString(R.string.app_name) + " " + version.getVersionName());
			// Stored in the app's external files download folder under a name built from the code,
			// e.g. update-42.apk.
			request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS,
					"update-" + version.getVersionCode() + ".apk");
			// Replaces any pending id, so only the latest download is installed when it completes.
			mDownloadId = dm.enqueue(request);
		}

		@Override
		public void downloadAndInstallCurrent() {
			// Uses the last fetched version, so a check must have succeeded before this is called.
			downloadAndInstall(mLatest);
		}

		@Override
		public Version getLatestVersion() {
			return mLatest;
		}

		@Override
		public void setCustomDisplayer(Displayer displayer) {
			mDisplayer = displayer;
		}

		@Override
		public void callOnPause() {
			// The flag prevents unregistering a receiver that was never registered, which would
			// throw.
			if (mReceiverOn) {
				mContext.unregisterReceiver(mDownloadReceiver);
				mReceiverOn = false;
			}
		}

		@Override
		public void callOnResume() {
			if (!mReceiverOn) {
				mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				mReceiverOn = true;
			}
		}

		private void installDownloaded(long id) {
			DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			// The status is checked because a completion broadcast is also sent for failed
			// downloads.
			Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
			boolean ok = c.moveToFirst()
					&& c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
			c.close();
			if (!ok) {
				Toast.makeText(mContext, R.string.download_failure, Toast.LENGTH_LONG).show();
				return;
			}
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(dm.getUriForDownloadedFile(id), "application/vnd.android.package-archive");
			// NEW_TASK is needed because mContext may not be an Activity; the read grant lets the
			// installer open the download's content URI.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(install);
		}
	}
}
