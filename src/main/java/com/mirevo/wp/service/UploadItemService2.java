/*
 * Runs the upload queue as a started service with a single worker thread: onStartCommand creates
 * the worker when none exists and otherwise only reports how many items wait. The worker takes
 * waiting rows, those with fewer than 3 failed attempts, one at a time and reads the queue again
 * after every item, so rows added in the meantime are picked up. Creating the worker and the
 * worker's final empty-queue check share the service's lock, so a start command either meets a
 * worker that will still take its row or finds none and starts a new one. stopSelf gets the latest
 * start id, so the service stops only when no newer start has come.
 */
package com.mirevo.wp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.mirevo.wp.MyItemsActivity;
import com.mirevo.wp.api.UploadItemAPI;
import com.mirevo.wp.broadcast.UploadItemBroadcastReceiver;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the queued items of UploadItemDBHelper one at a time on a worker thread: first the
 * pictures that are still local files, then the item. Each step is broadcast as
 * UploadItemBroadcastReceiver.ACTION. A failed item gets the failed counter and stays queued until
 * it is reset to 0; a sent one leaves the queue.
 */
public class UploadItemService2 extends Service {
	private static final String TAG = "UploadItemService2";
	/**
	 * Also the value written when an item fails, so one failed attempt removes the item from the
	 * waiting set until its counter is reset below 3.
	 */
	private static final int FAILED_COUNTER = 3;
	private Thread mWorker;
	/**
	 * The latest start id, written and read under the service lock.
	 */
	private int mLastStartId;
	/**
	 * Volatile so the worker thread sees the stop; it is checked before each item, so an item
	 * already being sent still finishes.
	 */
	private volatile boolean mStopped;
	/** The create date of the item being sent, which is not waiting any more. */
	private volatile String mUploading;

	public static void stop(Context context) {
		context.stopService(new Intent(context, UploadItemService2.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		mLastStartId = startId;
		if (mWorker == null) {
			mWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					uploadAll();
				}
			});
			mWorker.start();
		} else {
			// Runs on the main thread and reads the database there; for example, three waiting
			// rows with one being sent give 2.
			int waiting = 0;
			for (ShopItemModel item : getWaitingItems()) {
				// mUploading is null between items, so then every waiting row is counted.
				if (!item.getCreateDate().equals(mUploading)) {
					waiting++;
				}
			}
			// a start while sending: the screens' bars count what now waits behind it
			if (waiting > 0) {
				send(UploadItemBroadcastReceiver.STEP_WAIT_NUM, null, null, waiting);
			}
		}
		// Not sticky: if the process is killed the system does not restart the service, and the
		// queue waits for the next start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only sets the flag; the worker is not interrupted.
		mStopped = true;
		super.onDestroy();
	}

	private List<ShopItemModel> getWaitingItems() {
		List<ShopItemModel> items = new ArrayList<ShopItemModel>();
		// Reads the whole queue from the database on every call, so counters changed elsewhere
		// take effect at once.
		for (ShopItemModel item : UploadItemDBHelper.getInstance(this).getAllUploadItems(this)) {
			if (item.getUploadCounter() < FAILED_COUNTER) {
				items.add(item);
			}
		}
		return items;
	}

	private void uploadAll() {
		UploadItemDBHelper db = UploadItemDBHelper.getInstance(this);
		List<ShopItemModel> queue = getWaitingItems();
		// The batch size goes out before the network check, so listeners learn the count even when
		// offline.
		send(UploadItemBroadcastReceiver.STEP_PRE_UPLOAD, null, null, queue.size());
		// An empty queue counts as online, so that run still ends with the all-done broadcast;
		// with items and no network, nothing is sent and the run ends in the locked check below.
		boolean online = queue.isEmpty() || isNetworkAvailable();
		if (!online) {
			send(UploadItemBroadcastReceiver.STEP_NETWORK, null, null, 0);
			sendBroadcast(new Intent(MyItemsActivity.ACTION_UPLOAD_NO_NETWORK));
		}
		while (true) {
			while (online && !mStopped && !queue.isEmpty()) {
				// Always takes the head of a freshly read list, because the list is replaced after
				// every item.
				ShopItemModel item = queue.get(0);
				mUploading = item.getCreateDate();
				// The count leaves out the item being started, so a queue of 4 reports 3.
				send(UploadItemBroadcastReceiver.STEP_STARTED, item, null, queue.size() - 1);
				int failedStep = upload(db, item);
				// Cleared right after the attempt, so start commands count whatever is still
				// waiting.
				mUploading = null;
				if (failedStep != 0) {
					// Marks the row failed at once, so the next read drops it and the loop does
					// not try the same item again.
					db.updateUploadCounter(item.getCreateDate(), FAILED_COUNTER);
					// The failing step code itself becomes the broadcast step, for example
					// STEP_IMG_NOT_FOUND.
					send(failedStep, item, null, 0);
					Intent failed = new Intent(MyItemsActivity.ACTION_UPLOAD_FAILED);
					failed.putExtra(MyItemsActivity.EXTRA_UPLOAD_TIME, item.getCreateDate());
					sendBroadcast(failed);
				}
				// A sent row is deleted and a failed one marked, so the head of the new list is a
				// different item.
				queue = getWaitingItems();
			}
			// Checked again under the lock: an item queued by a start command that came while the
			// last one was sent is not left behind.
			synchronized (this) {
				queue = getWaitingItems();
				if (!online || mStopped || queue.isEmpty()) {
					// offline the queue waits for the next run and the bars keep the paused note
					if (online) {
						// Rows still stored but not waiting are the failed ones, including those
						// from earlier runs; for example, 2 rows left at counter 3 with none
						// waiting report 2.
						int failedNum = db.getAllUploadItems(this).size() - queue.size();
						send(UploadItemBroadcastReceiver.STEP_ALL_DONE, null, null, failedNum);
					}
					// Cleared under the lock, so the next start command starts a new worker.
					mWorker = null;
					stopSelf(mLastStartId);
					return;
				}
			}
		}
	}

	/** Returns 0 when the item is sent, else the failing step. */
	private int upload(UploadItemDBHelper db, ShopItemModel item) {
		// Read once per item; PublicData reloads it from storage when memory holds none.
		String cookie = PublicData.getCookie(this);
		// The array is changed in place, so server paths replace local paths in the item itself.
		String[] images = item.getImages();
		for (int i = 0; i < images.length; i++) {
			// Local pictures are absolute paths; server paths are relative.
			if (images[i].startsWith("/")) {
				// A missing file fails the whole item at once without trying the remaining
				// pictures.
				if (!new File(images[i]).exists()) {
					return UploadItemBroadcastReceiver.STEP_IMG_NOT_FOUND;
				}
				try {
					images[i] = UploadItemAPI.getInstance().uploadImage(cookie, images[i]);
				} catch (Exception e) {
					Log.e(TAG, "upload picture failed: " + e.getMessage());
					return UploadItemBroadcastReceiver.STEP_IMG_FAILED;
				}
				// Kept at once, so a retry does not send this picture again.
				item.setImages(images);
				db.updateUploadItem(item);
			}
			// Pictures fill the first 90 percent with integer division: 3 pictures give 30, 60, 90
			// and 7 give 12, 25, 38 and on to 90; an item with no pictures sends no progress until
			// 100.
			item.setUploadProgress((i + 1) * 90 / images.length);
			send(UploadItemBroadcastReceiver.STEP_PROGRESS, item, null, 0);
		}
		try {
			ShopItemListModel saved = UploadItemAPI.getInstance().uploadItem(cookie, item);
			// The returned row takes the queue row's IsAdd flag before it is broadcast.
			saved.setIsAdd(item.isIsAdd());
			// The row is deleted before the success broadcast, so a listener that reads the queue
			// again no longer finds it.
			db.deleteUploadItem(item.getCreateDate());
			item.setUploadProgress(100);
			send(UploadItemBroadcastReceiver.STEP_SUCCESS, item, saved, 0);
			return 0;
		} catch (Exception e) {
			Log.e(TAG, "upload item failed: " + e.getMessage());
			// Pictures already sent stay recorded in the row, so a retry sends only the item.
			return UploadItemBroadcastReceiver.STEP_FAILED;
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false, and so does one that is not yet connected.
		return info != null && info.isConnected();
	}

	private void send(int step, ShopItemModel item, ShopItemListModel listItem, int num) {
		Intent intent = new Intent(UploadItemBroadcastReceiver.ACTION);
		intent.putExtra(UploadItemBroadcastReceiver.EXTRA_STEP, step);
		// The item and the list row travel as Serializable extras; either may be null.
		intent.putExtra(UploadItemBroadcastReceiver.EXTRA_ITEM, item);
		intent.putExtra(UploadItemBroadcastReceiver.EXTRA_LIST_ITEM, listItem);
		intent.putExtra(UploadItemBroadcastReceiver.EXTRA_NUM, num);
		// The network flag is false only for STEP_NETWORK, so every other step reports the network
		// as up.
		intent.putExtra(UploadItemBroadcastReceiver.EXTRA_NETWORK, step != UploadItemBroadcastReceiver.STEP_NETWORK);
		sendBroadcast(intent);
	}
}
