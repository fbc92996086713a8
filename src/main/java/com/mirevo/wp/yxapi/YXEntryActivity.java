/*
 * Yixin entry activity from ShareSDK whose empty override ignores every incoming Yixin message.
 */
package com.mirevo.wp.yxapi;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity {

	@Override
	public void onReceiveMessageFromYX(YXMessage msg) {
	}
}
