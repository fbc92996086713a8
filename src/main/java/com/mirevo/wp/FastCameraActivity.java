/*
 * Holds only a static path, computed once when the class loads, made of the external storage root
 * plus a fixed subfolder.
 */
package com.mirevo.wp;

import android.os.Environment;

/**
 * The folder that photos taken for an item are written to (the add-item screens hand it to the
 * system camera). The app's own camera screen of this name is not part of this build.
 */
public class FastCameraActivity {
	public static String strTakedPhotoDir = Environment.getExternalStorageDirectory().getPath()
			+ "/mirevo/wp/camera";
}
