/*
 * Decodes upload broadcasts into Listener calls: each intent carries a step number and, depending
 * on the step, a serialized item, a count or a network flag. All steps go through one switch, so a
 * new step needs a constant, a Listener method and a case. Without a listener, every broadcast is
 * dropped before its extras are read.
 */
package com.mirevo.wp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;

/**
 * Turns the upload service's ACTION broadcasts into calls on its Listener. EXTRA_STEP names the
 * step; the other extras carry what that step reports.
 */
public class UploadItemBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.mirevo.wp.action.UPLOAD_ITEM";
	public static final String EXTRA_STEP = "EXTRA_STEP";
	public static final String EXTRA_ITEM = "EXTRA_ITEM";
	public static final String EXTRA_LIST_ITEM = "EXTRA_LIST_ITEM";
	public static final String EXTRA_NUM = "EXTRA_NUM";
	public static final String EXTRA_NETWORK = "EXTRA_NETWORK";

	/**
	 * Steps run from 1 to 10; 0 is the default for a missing EXTRA_STEP and matches no case, so
	 * such an intent does nothing.
	 */
	public static final int STEP_PRE_UPLOAD = 1;
	public static final int STEP_STARTED = 2;
	public static final int STEP_PROGRESS = 3;
	public static final int STEP_NETWORK = 4;
	public static final int STEP_SUCCESS = 5;
	public static final int STEP_ALL_DONE = 6;
	public static final int STEP_WAIT_NUM = 7;
	public static final int STEP_FAILED = 8;
	public static final int STEP_IMG_FAILED = 9;
	public static final int STEP_IMG_NOT_FOUND = 10;

	private Listener mListener;

	/** Each screen overrides the steps it shows; the rest do nothing. */
	public static abstract class Listener {
		public void notifyPreUpload(int waitUploadNum) {
		}

		public void uploadStarted(ShopItemModel item, int waitUploadNum) {
		}

		public void updateProgress(ShopItemModel item) {
		}

		public void notifyNetwork(boolean isNetworkAvailable) {
		}

		public void uploadSuccess(ShopItemModel item) {
		}

		public void uploadSuccess(ShopItemListModel item) {
		}

		/**
		 * errorUploadNum arrives in the same EXTRA_NUM extra that the waiting counts use.
		 */
		public void uploadedAll(int errorUploadNum) {
		}

		public void updateWaitUploadNum(int waitUploadNum) {
		}

		public void uploadFailed(ShopItemModel item) {
		}

		public void uploadImgFailed(ShopItemModel item) {
		}

		public void imgNotFound(ShopItemModel item) {
		}
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener == null) {
			return;
		}
		// Read for every step, even those that ignore it; steps that carry no item get null.
		ShopItemModel item = (ShopItemModel) intent.getSerializableExtra(EXTRA_ITEM);
		// One count serves several steps: the waiting number for pre-upload, started and wait-num,
		// and the error count for all-done; a missing extra gives 0.
		int num = intent.getIntExtra(EXTRA_NUM, 0);
		switch (intent.getIntExtra(EXTRA_STEP, 0)) {
		case STEP_PRE_UPLOAD:
			mListener.notifyPreUpload(num);
			break;
		case STEP_STARTED:
			mListener.uploadStarted(item, num);
			break;
		case STEP_PROGRESS:
			mListener.updateProgress(item);
			break;
		case STEP_NETWORK:
			// A missing flag counts as network available.
			mListener.notifyNetwork(intent.getBooleanExtra(EXTRA_NETWORK, true));
			break;
		case STEP_SUCCESS:
			// Success calls both overloads, with the item as sent and then its list row; a
			// listener overrides whichever it needs, and the row is null when EXTRA_LIST_ITEM is
			// absent.
			mListener.uploadSuccess(item);
			mListener.uploadSuccess((ShopItemListModel) intent.getSerializableExtra(EXTRA_LIST_ITEM));
			break;
		case STEP_ALL_DONE:
			mListener.uploadedAll(num);
			break;
		case STEP_WAIT_NUM:
			mListener.updateWaitUploadNum(num);
			break;
		case STEP_FAILED:
			mListener.uploadFailed(item);
			break;
		case STEP_IMG_FAILED:
			mListener.uploadImgFailed(item);
			break;
		case STEP_IMG_NOT_FOUND:
			mListener.imgNotFound(item);
			break;
		default:
			break;
		}
	}
}
