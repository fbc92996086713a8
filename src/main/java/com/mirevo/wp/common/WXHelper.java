/*
 * Builds ShareSDK share parameters for an image post and sends them to the WechatMoments platform,
 * with OneKeyShareCallback receiving the outcome.
 */
package com.mirevo.wp.common;

import android.content.Context;
import android.text.TextUtils;

import com.mirevo.wp.OneKeyShareCallback;

import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/** Posts to the WeChat moments timeline through the share SDK. */
public class WXHelper {

    /**
     * Posts text with all pictures imgs. withUrl adds the item's address under the text (own
     * items); supplier items are posted without it.
     */
    public void ShareToWXTimeLine(Context ctx, String text, List<String> imgs, String url, boolean withUrl) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // The url goes on its own line only when withUrl is true and url is not empty; otherwise
        // the text is posted alone.
        sp.setText(withUrl && !TextUtils.isEmpty(url) ? text + "\n" + url : text);
        sp.setImageArray(imgs.toArray(new String[imgs.size()]));
        sp.setShareType(Platform.SHARE_IMAGE);
        Platform plat = ShareSDK.getPlatform(ctx, "WechatMoments");
        plat.setPlatformActionListener(new OneKeyShareCallback(ctx));
        plat.share(sp);
    }
}
