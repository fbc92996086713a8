/*
 * Wraps the item upload endpoints: system categories and styles come back as lists mapped with
 * Gson, a picture goes up as Base64 text, and a whole item is flattened into form pairs for
 * saving. uploadItem sends the item's image entries as they stand, joined by commas, beside its
 * category and attribute ids. The single instance from getInstance holds no fields.
 */
package com.mirevo.wp.api;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.model.CustomModel;
import com.mirevo.wp.model.ItemCatModel;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.ItemStyleModel;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;

import java.io.File;
import java.util.List;

/** Upload calls: system categories and styles, item pictures, new and edited items. */
public class UploadItemAPI {
    private static UploadItemAPI sInstance;

    public static synchronized UploadItemAPI getInstance() {
        if (sInstance == null) {
            sInstance = new UploadItemAPI();
        }
        return sInstance;
    }

    public List<ItemCatModel> getItemCats(String cookie) throws Exception {
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/item/getitemcats", cookie),
                new TypeToken<List<ItemCatModel>>() {
                }.getType());
    }

    public List<ItemStyleModel> getItemStyles(String cookie) throws Exception {
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/item/getitemstyles", cookie),
                new TypeToken<List<ItemStyleModel>>() {
                }.getType());
    }

    /** Uploads a picture file; returns its server path. */
    public String uploadImage(String cookie, String localPath) throws Exception {
        // Reuses ShopSetAPI.readFile, but a null result here becomes an exception that names the
        // path, not "".
        byte[] bytes = ShopSetAPI.readFile(localPath);
        if (bytes == null) {
            throw new Exception("无法读取图片：" + localPath);
        }
        // Only the file's name is sent, e.g. "/sdcard/a/b.jpg" sends "b.jpg".
        return HttpRequestHelper.post("shop/agent/item/uploadimage", cookie, "fileName",
                new File(localPath).getName(), "data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .getAsString();
    }

    /** Saves a new item (ItemID 0) or an edited one of my shop; returns it as a row of my items. */
    public ShopItemListModel uploadItem(String cookie, ShopItemModel item) throws Exception {
        // Shop category ids are joined with commas, so ids 4 and 9 give "4,9"; a null or empty
        // list gives "".
        StringBuilder cats = new StringBuilder();
        if (item.getItemShopCats() != null) {
            for (ItemShopCategory cat : item.getItemShopCats()) {
                // The comma goes in only once the builder already holds an id, so no comma leads.
                cats.append(cats.length() > 0 ? "," : "").append(cat.getId());
            }
        }
        StringBuilder attrs = new StringBuilder();
        if (item.getItemAttrs() != null) {
            for (CustomModel attr : item.getItemAttrs()) {
                // Attribute ids are joined the same way as the shop categories.
                attrs.append(attrs.length() > 0 ? "," : "").append(attr.getId());
            }
        }
        // products goes as the JSON text of the product list, which Gson writes as "null" for a
        // null list; images becomes "" when the list is null.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/item/upload", cookie,
                "itemID", item.getItemID(), "name", item.getName(), "intro", item.getIntro(), "price",
                item.getPrice(), "retailPrice", item.getRetailPrice(), "images",
                item.getImages() == null ? "" : TextUtils.join(",", item.getImages()),
                "products", HttpRequestHelper.GSON.toJson(item.getProducts()), "groupIds", item.getGroupIds(),
                "isTop", item.isTop(), "shopCatIds", cats.toString(), "attrIds", attrs.toString(),
                "cat", item.getCat(), "style", item.getStyle()), ShopItemListModel.class);
    }
}
