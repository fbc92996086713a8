// Stand-in for the ShareSDK Yixin plug-in (cn.sharesdk.yixin.utils): the callback screen Yixin opens;
// it passes the message from its intent to the subclass and closes.
package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.os.Bundle;

public abstract class YixinHandlerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onReceiveMessageFromYX(new YXMessage(getIntent().getStringExtra("title"),
				getIntent().getStringExtra("description")));
		finish();
	}

	public abstract void onReceiveMessageFromYX(YXMessage msg);
}
