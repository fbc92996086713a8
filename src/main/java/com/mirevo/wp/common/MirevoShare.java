/*
 * Builds one share request and sends it through ShareSDK, or first lets the user pick a target in
 * a list dialog. Settings are made beforehand through addPlatforms, showCopyLink and setShareType,
 * and show() reads them when called. The chosen platform number indexes the name and label arrays;
 * a dialog row past the platforms means copy link.
 */
package com.mirevo.wp.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;

import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.OneKeyShareCallback;
import com.mirevo.wp.ShareEntity;
import com.mirevo.wp.ViewHub;
import com.mirevo.wp.model.ShopItemListModel;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * Shares a ShareEntity through the share SDK. Platforms: 1 WeChat friends, 2 moments, 3 QQ,
 * 4 Qzone, 5 Sina Weibo. show() shares at once when one platform was added and no copy-link;
 * otherwise it lists the added platforms (all five when none was added) to pick from.
 */
public class MirevoShare {
    /**
     * Both arrays are indexed by platform number minus one, so they must keep the same order and
     * length; platform 3 maps to "QQ" and its label.
     */
    private static final String[] PLATFORM_NAMES = { "Wechat", "WechatMoments", "QQ", "QZone", "SinaWeibo" };
    private static final String[] PLATFORM_LABELS = { "微信好友", "朋友圈", "QQ好友", "QQ空间", "新浪微博" };
    private static final String COPY_LINK = "复制链接";
    /** setShareType(1): share as a web page (title, text, link, picture). */
    public static final int SHARE_TYPE_WEBPAGE = 1;

    private final Context mContext;
    private final ShareEntity mEntity;
    /**
     * Order is kept and duplicates are allowed, so adding 1 twice lists WeChat friends twice.
     */
    private final List<Integer> mPlatforms = new ArrayList<Integer>();
    private boolean mShowCopyLink;
    private int mShareType;

    public MirevoShare(Context ctx, ShareEntity entity) {
        mContext = ctx;
        mEntity = entity;
    }

    /** An item of a list: its name, text with retail price, page and cover. */
    public MirevoShare(Context ctx, ShopItemListModel item) {
        this(ctx, new ShareEntity());
        String name = item.getName();
        // A null or empty name falls back to the intro-or-name text for the title.
        mEntity.setTitle(name == null || name.length() == 0 ? item.getIntroOrName() : name);
        // The summary is the intro-or-name text, two spaces, the yuan sign and the retail price.
        mEntity.setSummary(item.getIntroOrName() + "  ￥" + item.getRetailPrice());
        mEntity.setTargetUrl(item.getItemUrl());
        mEntity.setImgUrl(ImageUrlExtends.getImageUrl(item.getCover(), 3));
    }

    public void showCopyLink(boolean show) {
        mShowCopyLink = show;
    }

    public void setShareType(int type) {
        mShareType = type;
    }

    public void addPlatforms(int... platforms) {
        for (int p : platforms) {
            mPlatforms.add(p);
        }
    }

    public void show() {
        // Copied so the default fill below leaves mPlatforms unchanged, and a later call still
        // sees no platforms added.
        final List<Integer> platforms = new ArrayList<Integer>(mPlatforms);
        if (platforms.isEmpty()) {
            for (int p = 1; p <= PLATFORM_NAMES.length; p++) {
                platforms.add(p);
            }
        }
        // addPlatforms(2) alone shares to moments at once, while the same call with
        // showCopyLink(true) opens a two-row list.
        if (platforms.size() == 1 && !mShowCopyLink) {
            share(platforms.get(0));
            return;
        }
        final List<String> labels = new ArrayList<String>();
        for (int p : platforms) {
            // A platform number outside 1 to 5 throws ArrayIndexOutOfBoundsException here, before
            // the dialog appears.
            labels.add(PLATFORM_LABELS[p - 1]);
        }
        if (mShowCopyLink) {
            labels.add(COPY_LINK);
        }
        LightAlertDialog.Builder.create(mContext).setTitle("分享到")
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows follow the platforms in order with copy link last, so any index
                        // past the platforms is that row.
                        if (which < platforms.size()) {
                            share(platforms.get(which));
                        } else {
                            copyLink();
                        }
                    }
                }).show();
    }

    private void share(int platform) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(mEntity.getTitle());
        sp.setText(mEntity.getSummary());
        sp.setUrl(mEntity.getTargetUrl());
        // Thumbnail bytes take priority over the image URL; only one of the two is set.
        if (mEntity.getThumData() != null) {
            byte[] data = mEntity.getThumData();
            sp.setImageData(BitmapFactory.decodeByteArray(data, 0, data.length));
        } else {
            sp.setImageUrl(mEntity.getImgUrl());
        }
        // Any other value sets no share type.
        if (mShareType == SHARE_TYPE_WEBPAGE) {
            sp.setShareType(Platform.SHARE_WEBPAGE);
        }
        Platform plat = ShareSDK.getPlatform(mContext, PLATFORM_NAMES[platform - 1]);
        // Each share gets a new callback bound to this context to receive its result.
        plat.setPlatformActionListener(new OneKeyShareCallback(mContext));
        plat.share(sp);
    }

    private void copyLink() {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // "url" only labels the clip; the text copied is the target link.
        cm.setPrimaryClip(ClipData.newPlainText("url", mEntity.getTargetUrl()));
        ViewHub.showShortToast(mContext, "链接已复制");
    }
}
