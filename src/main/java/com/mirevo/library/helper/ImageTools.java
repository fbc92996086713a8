/*
 * Turns a camera picture on disk upright and optionally shrinks it, using its EXIF orientation tag
 * and a size limit.
 */
package com.mirevo.library.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {
	private static final String TAG = "ImageTools";

	/**
	 * Reads the EXIF orientation of the JPEG at path and turns the picture upright; when maxSide
	 * is above 0 it also scales the longer side down to maxSide. With save the result replaces
	 * the file (only if anything changed). Returns the result when returnBitmap is set, else
	 * frees it and returns null; null too when the file cannot be read.
	 */
	public static Bitmap checkImgRotaing(String path, boolean save, int maxSide, boolean returnBitmap) {
		try {
			int degree = 0;
			// Only the three plain rotation tags map to an angle; mirrored and unknown values stay
			// at 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
			// With nothing to rotate, scale or return, the picture is not decoded at all.
			if (degree == 0 && maxSide <= 0 && !returnBitmap) {
				return null;
			}
			Bitmap src = BitmapFactory.decodeFile(path);
			if (src == null) {
				return null;
			}
			Matrix m = new Matrix();
			m.postRotate(degree);
			// Taken before rotating, since a turn does not change which side is longer.
			int longer = Math.max(src.getWidth(), src.getHeight());
			boolean scale = maxSide > 0 && longer > maxSide;
			if (scale) {
				// E.g. 4000x3000 with maxSide 1280 gives f = 0.32, yielding 1280x960, or 960x1280
				// after a 90 degree turn.
				float f = maxSide / (float) longer;
				m.postScale(f, f);
			}
			Bitmap out = src;
			if (degree != 0 || scale) {
				out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
				// createBitmap may hand back the source itself, so the source is recycled only
				// when a new bitmap was made.
				if (out != src) {
					src.recycle();
				}
				if (save) {
					// Overwrites the original file at JPEG quality 90, so the upright pixels
					// replace the turned ones on disk.
					FileOutputStream fos = new FileOutputStream(path);
					try {
						out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					} finally {
						fos.close();
					}
				}
			}
			if (returnBitmap) {
				return out;
			}
			// The caller did not ask for the bitmap, so its memory is freed here.
			out.recycle();
			return null;
		} catch (IOException e) {
			Log.e(TAG, "checkImgRotaing " + path + ": " + e.getMessage());
			return null;
		}
	}
}
