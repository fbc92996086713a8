/*
 * Holds share data that activities fill, either through setters or from a ShopItemModel, before
 * handing it to MirevoShare. The picture can be set as imgUrl or as thumData; nothing here
 * requires either one, and both start null.
 */
package com.mirevo.wp;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.model.ShopItemModel;

/** What a share sends: title, text, link, and a picture as URL or as bytes. */
public class ShareEntity {
    private String title;
    private String summary;
    private String targetUrl;
    private String imgUrl;
    private byte[] thumData;

    /**
     * Every field stays null until set, so each caller sets only what its share needs.
     */
    public ShareEntity() {
    }

    /** An item: its name, text, page and cover. */
    public ShareEntity(ShopItemModel item) {
        title = item.getName();
        // The summary comes from getIntroOrName and the title from getName.
        summary = item.getIntroOrName();
        targetUrl = item.getItemUrl();
        // Only the URL form of the picture is filled; thumData stays null.
        imgUrl = ImageUrlExtends.getImageUrl(item.getCover(), 3);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public byte[] getThumData() {
        return thumData;
    }

    public void setThumData(byte[] thumData) {
        this.thumData = thumData;
    }
}
