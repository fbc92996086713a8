/*
 * Wraps the server's shop endpoints: every method posts a path plus name and value pairs through
 * HttpRequestHelper.post, then maps the JSON reply with the shared Gson, reads it as a boolean or
 * string, or ignores it. Instance methods take the cookie from the caller, while the static ones
 * read it from PublicData through a Context. The single instance is made lazily by getInstance and
 * holds no fields, so calls may come in any order. Request and parsing failures reach the caller
 * as exceptions; only a file that cannot be read becomes an ordinary result.
 */
package com.mirevo.wp.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.common.FileUtils;
import com.mirevo.wp.model.ContactModel;
import com.mirevo.wp.model.Fan;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopInfoModel;
import com.mirevo.wp.model.ShopItemListResultModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Shop calls: shop information and settings, following, fans, categories of items. */
public class ShopSetAPI {
    private static ShopSetAPI sInstance;

    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances.
     */
    public static synchronized ShopSetAPI getInstance() {
        if (sInstance == null) {
            sInstance = new ShopSetAPI();
        }
        return sInstance;
    }

    /** My shop, or null when I have none. */
    public ShopInfoModel getShopInfo(String cookie) throws Exception {
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/getshopinfo", cookie),
                ShopInfoModel.class);
    }

    public boolean updateShopInfo(ShopInfoModel shop, String cookie) throws Exception {
        // The pairs after the cookie alternate name and value, so any field added here needs both,
        // in that order.
        return HttpRequestHelper.post("shop/updateshopinfo", cookie, "Name", shop.getName(), "Mobile",
                shop.getMobile(), "QQ", shop.getQQ(), "Logo", shop.getLogo()).getAsBoolean();
    }

    /** A setting of a shop, "" when unset. */
    public String getValue(long shopId, String key, String cookie) throws Exception {
        // Unlike saveValue, this reads any shop's setting by its id; saveValue has no shopId and
        // writes only for the shop the cookie belongs to.
        return HttpRequestHelper.post("shop/getvalue", cookie, "shopId", shopId, "key", key).getAsString();
    }

    /** Saves a setting of my shop. */
    public boolean saveValue(String key, String value, String cookie) throws Exception {
        return HttpRequestHelper.post("shop/savevalue", cookie, "key", key, "value", value).getAsBoolean();
    }

    /** Uploads a picture of the shop; returns its server path, "" when the file cannot be read. */
    public String uploadImage(String shopId, String fileName, String localPath) throws Exception {
        // A missing or unreadable file ends here with no request sent, because readFile turns the
        // IOException into null.
        byte[] bytes = readFile(localPath);
        if (bytes == null) {
            return "";
        }
        // The bytes travel as one line of Base64 text (NO_WRAP adds no line breaks); every 3 bytes
        // become 4 characters, so a 300 KB picture sends about 400 KB.
        return HttpRequestHelper.post("shop/uploadimage", PublicData.getCookie(null), "shopId", shopId,
                "fileName", fileName, "data", Base64.encodeToString(bytes, Base64.NO_WRAP)).getAsString();
    }

    /**
     * Package-private so UploadItemAPI shares it; only IOException becomes null, and the two
     * callers treat that null differently: "" here, an exception there.
     */
    static byte[] readFile(String path) {
        try {
            return FileUtils.readBytes(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** The ways to contact my shop, one per type. */
    public List<ContactModel> GetContactGroup(String cookie) throws Exception {
        // The anonymous TypeToken subclass keeps the generic type List<ContactModel> at run time,
        // which Gson needs to build ContactModel elements.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/getcontactgroup", cookie),
                new TypeToken<List<ContactModel>>() {
                }.getType());
    }

    /**
     * Static, unlike getShopInfo, so callers need no instance; the cookie is still passed in, as
     * in getShopInfoByShopID.
     */
    public static ShopInfoModel getShopInfoByDomain(String domain, String cookie) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("shop/getshopinfobydomain", cookie, "domain", domain),
                ShopInfoModel.class);
    }

    public static ShopInfoModel getShopInfoByShopID(String shopId, String cookie) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("shop/getshopinfobyid", cookie, "shopId", shopId),
                ShopInfoModel.class);
    }

    public static void followShop(Context ctx, int shopId) throws Exception {
        // The reply is not read, so success means only that post returned without throwing;
        // unFollowShop works the same way.
        HttpRequestHelper.post("shop/follow", PublicData.getCookie(ctx), "shopId", shopId);
    }

    public static void unFollowShop(Context ctx, int shopId) throws Exception {
        HttpRequestHelper.post("shop/unfollow", PublicData.getCookie(ctx), "shopId", shopId);
    }

    /** One page (from 1) of my shop's fans, newest first. */
    public static List<Fan> getFansList(Context ctx, int pageIndex, int pageSize) throws Exception {
        // Pages count from 1, so PageIndex 2 with PageSize 20 asks for the 21st to 40th fans.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/getfans",
                PublicData.getCookie(ctx), "PageIndex", pageIndex, "PageSize", pageSize),
                new TypeToken<List<Fan>>() {
                }.getType());
    }

    /** One page (from 1) of the items on sale in a user's shop; shopCatId -1 for all. */
    public static ShopItemListResultModel getShopItems(Context ctx, int userId, int shopCatId,
            int pageIndex, int pageSize) throws Exception {
        // Keys go exactly as spelled, so the lowercase "userid" stays beside the capitalised
        // paging keys.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/getshopitems",
                PublicData.getCookie(ctx), "userid", userId, "shopCatId", shopCatId, "PageIndex",
                pageIndex, "PageSize", pageSize), ShopItemListResultModel.class);
    }

    /** My shop's categories with their item counts. */
    public static List<ItemShopCategory> getItemShopCategories(Context ctx) throws Exception {
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/itemcat/getitemcats",
                PublicData.getCookie(ctx)), new TypeToken<List<ItemShopCategory>>() {
                }.getType());
    }

    /** Moves my items from one shop category (-1: none) to another. */
    public static void changeItemsShopCategory(Context ctx, List<Integer> itemIds, int oldCatId,
            int newCatId) throws Exception {
        // The ids go as one comma-joined string, e.g. [3, 7, 12] becomes "3,7,12"; an empty list
        // sends "".
        HttpRequestHelper.post("shop/agent/itemcat/moveitems", PublicData.getCookie(ctx), "ids",
                TextUtils.join(",", itemIds), "oldCatId", oldCatId, "newCatId", newCatId);
    }
}
