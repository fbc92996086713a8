// Stand-in for the ShareSDK social share SDK (cn.sharesdk.framework): hands out share targets by name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
	private static final Map<String, Platform> sPlatforms = new HashMap<String, Platform>();

	public static synchronized Platform getPlatform(Context context, String name) {
		Platform p = sPlatforms.get(name);
		if (p == null) {
			p = new Platform();
			sPlatforms.put(name, p);
		}
		return p;
	}
}
