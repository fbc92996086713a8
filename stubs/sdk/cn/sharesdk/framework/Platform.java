// Stand-in for the ShareSDK social share SDK (cn.sharesdk.framework): one share target; a share
// reports its outcome straight to the PlatformActionListener, nothing leaves the device.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;

	private PlatformActionListener mListener;

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** Completes when there is something to share (text, title, link or image), otherwise fails. */
	public void share(ShareParams params) {
		// ShareSDK sends the share to the platform and reports back later; this stub calls the
		// listener before returning, and does nothing when no listener is set.
		if (mListener == null) {
			return;
		}
		if (params.values.isEmpty()) {
			mListener.onError(this, ACTION_SHARE, new IllegalArgumentException("nothing to share"));
		} else {
			HashMap<String, Object> res = new HashMap<String, Object>(params.values);
			res.put("shareType", params.shareType);
			mListener.onComplete(this, ACTION_SHARE, res);
		}
	}

	public static class ShareParams {
		final HashMap<String, Object> values = new HashMap<String, Object>();
		int shareType = SHARE_TEXT;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setTitle(String title) {
			put("title", title);
		}

		public void setText(String text) {
			put("text", text);
		}

		public void setUrl(String url) {
			put("url", url);
		}

		public void setImageUrl(String imageUrl) {
			put("imageUrl", imageUrl);
		}

		public void setImageData(Bitmap imageData) {
			if (imageData != null) {
				values.put("imageData", imageData);
			}
		}

		public void setImageArray(String[] imageArray) {
			if (imageArray != null && imageArray.length > 0) {
				values.put("imageArray", imageArray);
			}
		}

		private void put(String key, String value) {
			if (value != null && value.length() > 0) {
				values.put(key, value);
			}
		}
	}
}
