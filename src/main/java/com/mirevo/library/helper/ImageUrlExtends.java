/*
 * Maps a stored picture reference to a loadable URL, testing in order: an existing local absolute
 * path, the store prefix with its bucket segment, an already complete URL, then a server path
 * joined to the API base.
 */
package com.mirevo.library.helper;

import android.text.TextUtils;

import com.mirevo.wp.api.HttpRequestHelper;

import java.io.File;

/**
 * Turns a stored picture path into the URL it is served at. Stored paths come as
 * "upyun:&lt;bucket&gt;:&lt;path&gt;", as a bare server path, or already as a full URL. Server paths are
 * served under the API server at "img/&lt;path&gt;"; a size code asks for a resized copy. A picture
 * still on this device (an item waiting for upload) is its file's URL.
 */
public class ImageUrlExtends {
	private static final String STORE_PREFIX = "upyun:";

	public static String getImageUrl(String stored) {
		if (TextUtils.isEmpty(stored)) {
			return "";
		}
		String path = stored;
		// Checked first, so an absolute path to a file on the device is never treated as a server
		// path.
		if (path.startsWith("/") && new File(path).exists()) {
			return "file://" + path;
		}
		if (path.startsWith(STORE_PREFIX)) {
			// drop "upyun:" and the bucket name that follows it
			int colon = path.indexOf(':', STORE_PREFIX.length());
			// Without a second colon the whole remainder is kept; e.g. STORE_PREFIX +
			// "b:pics/1.jpg" becomes "pics/1.jpg".
			path = colon < 0 ? path.substring(STORE_PREFIX.length()) : path.substring(colon + 1);
		}
		if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")) {
			return path;
		}
		// Leading slashes are removed so "/pics/1.jpg" and "pics/1.jpg" give the same URL, with no
		// slash doubled after "img/".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return HttpRequestHelper.getBaseUrl() + "img/" + path;
	}

	/** The URL of the copy of stored in size code sizeCode (a larger code is a larger picture). */
	public static String getImageUrl(String stored, int sizeCode) {
		String url = getImageUrl(stored);
		// Empty or local results get no size parameter.
		if (url.length() == 0 || url.startsWith("file://")) {
			return url;
		}
		// Uses & when a query already exists, e.g. "a.jpg?v=2" becomes "a.jpg?v=2&size=3", and
		// "a.jpg" becomes "a.jpg?size=3".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "size=" + sizeCode;
	}
}
