/*
 * Lets the shop owner edit a share text and send the shop's page to one chosen target, copy the
 * shop address, share an app download page, or open a receiving-account screen. initView loads the
 * saved text, storing a default string resource first when the saved text is empty, and remembers
 * it in mOrgMsg. onBackPressed saves the text locally and posts it to the server only when it
 * differs from mOrgMsg. shareShop builds a ShareEntity from the shop name, text, address and logo,
 * then hands it to MirevoShare with the platform chosen by a string constant.
 */
package com.mirevo.wp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.common.Utils;

public class ShareActivity extends BaseActivity2 implements View.OnClickListener{

    /**
     * A reference to this activity, used wherever a Context is needed.
     */
    private ShareActivity vThis = this;
    private View bankView, copyUrlView;
    private EditText mEtShareMsg;
    /**
     * The text as loaded, which onBackPressed compares against to decide whether to save.
     */
    private String mOrgMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share2);
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Unchanged text sends no request; any edit, even one that is later undone and redone
        // differently, triggers saveShareMsg.
        if(mOrgMsg.equals(mEtShareMsg.getText().toString())){
            //do nothing
        }else{
            saveShareMsg();
        }

    }

    @Override
    public void onBackClick(View v) {
        onBackPressed();
    }

    private void initView() {

        setTitle("分享我的店铺");

        bankView = findViewById(R.id.share_bank);
        copyUrlView = findViewById(R.id.copy_url);
        // 分享的广告语
        mEtShareMsg = (EditText) findViewById(R.id.et_share_msg);

        String shareMsg = SpManager.getShareShopText(vThis);
        if (TextUtils.isEmpty(shareMsg)) {
            // The default is written and then read back, so that mOrgMsg and the field match what
            // is stored.
            SpManager.setShareShopText(this, getString(R.string.shop_share_default));
            shareMsg = SpManager.getShareShopText(this);
        }
        mOrgMsg = shareMsg;
        mEtShareMsg.setText(shareMsg);
        // Places the cursor after the last character.
        mEtShareMsg.setSelection(shareMsg.length());
        bankView.setOnClickListener(this);
        copyUrlView.setOnClickListener(this);
    }

    private void saveShareMsg() {
        String msg = mEtShareMsg.getText().toString();
        SpManager.setShareShopText(this, msg);
        // The text is stored locally before it is posted as "desc" to shop/agent/SetShopShareDesc.
        // This activity is the callback, so the response arrives in onRequestSuccess.
        this.mRequestHelper.getRequest(vThis, "shop/agent/SetShopShareDesc", this).addParam("desc", msg).doPost();
    }

    @Override
    public void onRequestSuccess(String method, Object object) {
        super.onRequestSuccess(method, object);
    }

    /**
     * Keys passed to shareShop, which translates each one into the platform number given to
     * addPlatforms.
     */
    private static final String WX_FRIENDS = "Wechat";
    private static final String WX_MOMENTS = "WechatMoments";
    private static final String SINA = "sina";
    private static final String QQ = "qq";
    private static final String QZONE = "zone";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share_to_wx_friend:
                shareShop(WX_FRIENDS);
                break;
            case R.id.tv_share_to_friend_circle:
                shareShop(WX_MOMENTS);
                break;
            case R.id.tv_share_to_sina_circle:
                shareShop(SINA);
                break;
            case R.id.tv_share_to_qq_circle:
                shareShop(QQ);
                break;
            case R.id.tv_share_to_qzone_circle:
                shareShop(QZONE);
                break;
            case R.id.copy_url: {
                try {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The address puts the shop id in front of a fixed host and is built the same
                    // way in shareShop.
                    String shopUrl = "http://" + SpManager.getShopId(vThis) + ".myshop.example/";
                    ClipData clip = ClipData.newPlainText("label", shopUrl);
                    cmb.setPrimaryClip(clip);
                    Toast.makeText(vThis, "您的微铺地址已复制，长按粘贴即可", Toast.LENGTH_LONG).show();
                }
                catch (Exception e) {
                    // If copying fails, the only trace is a log line; the user gets no toast.
                    Log.i("tag", "复制到剪贴板失败");
                }
            }
            break;
            case R.id.share_friend: {
                shareInstallUrl();
            }
            break;
            case R.id.share_bank: {
                Intent intent = new Intent(vThis, ReceiveAccountActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.share_mirevo_qq_talk: {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri
                            .parse("mqqwpa://im/chat?chat_type=wpa&uin=10000&version=1&src_type=web");
                    intent.setData(content_url);
                    startActivity(intent);
                }
                catch (Exception e) {
                    Toast.makeText(this, "未发现QQ或QQ功能异常", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
            break;
        }
    }

    private void shareShop(String platform) {
        String shareMsg = mEtShareMsg.getText().toString();
        // An empty text puts an error on the field and cancels the share.
        if (TextUtils.isEmpty(shareMsg)) {
            ViewHub.setEditError(mEtShareMsg, "请填写分享店铺的描述");
            return;
        }
        final String shopUrl = "http://" + SpManager.getShopId(vThis) + ".myshop.example/";
        final String shopName = SpManager.getShopName(vThis);

        String imageUrl_upyun = SpManager.getShopLogo(vThis);//原图
        // The stored logo address goes through ImageUrlExtends.getImageUrl; an empty result makes
        // the share fall back to the bundled icon.
        final String imageUrl = ImageUrlExtends.getImageUrl(imageUrl_upyun, 3);
        ShareEntity shareData = new ShareEntity();

        shareData.setTitle(shopName);
        shareData.setSummary(shareMsg);
        shareData.setTargetUrl(shopUrl);
        // Without a logo, the thumbnail is sent as bytes from the app_logo drawable; otherwise,
        // the image URL is sent.
        if (TextUtils.isEmpty(imageUrl)) {
            // 没有店铺logo时使用应用图标
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
            shareData.setThumData(Utils.bitmapToByteArray(bitmap, true));
        }
        else {
            shareData.setImgUrl(imageUrl);
        }
        MirevoShare share = new MirevoShare(vThis, shareData);
        share.setShareType(MirevoShare.SHARE_TYPE_WEBPAGE);

        // Each key adds one platform number. A key that matches none adds nothing, and show still
        // runs.
        if (platform.equals(WX_MOMENTS)) {
            share.addPlatforms(2);
        }
        else if (platform.equals(WX_FRIENDS)) {
            share.addPlatforms(1);
        }
        else if (platform.equals(SINA)) {
            share.addPlatforms(5);
        }
        else if (platform.equals(QQ)) {
            share.addPlatforms(3);
        }
        else if (platform.equals(QZONE)) {
            share.addPlatforms(4);
        }
        share.show();
    }

    /**
     * 分享应用下载地址
     */
    private void shareInstallUrl() {
        // The title, summary, link and image are fixed. Unlike shareShop, no share type or
        // platform is set before show.
        final String installUrl = "http://www.app-vendor.example/service/download-app";
        ShareEntity shareData = new ShareEntity();
        shareData.setTitle("微信批发，代理神器！");
        shareData.setSummary("微信批发，代理神器！");
        shareData.setTargetUrl(installUrl);
        shareData.setImgUrl("http://files.app-vendor.example/img/APP-logo_57.png");
        MirevoShare share = new MirevoShare(vThis, shareData);
        share.show();
    }
}
