/*
 * Static checks and paths for external storage and files.
 */
package com.mirevo.library.helper;

import android.os.Environment;

import java.io.File;

public class SDCardHelper {

	public static boolean IsSDCardExists() {
		// Only a read-write mount counts; a read-only mount reports a different state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean checkFileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** Creates the directory and its parents; true if it exists afterwards. */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// mkdirs returns false when the directory already exists, which isDirectory covers; an
		// ordinary file at path gives false.
		return dir.mkdirs() || dir.isDirectory();
	}

	public static String getDCIMDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	}
}
