/*
 * Wraps the item endpoints: suppliers' items, one item's detail and shop, forwarding an item into
 * my shop, editing, taking down or deleting my items, the cart and favorites. Every call is a
 * synchronous HttpRequestHelper.post that throws on failure. Paged lists parse Data as
 * ShopItemListResultModel and return only its getDatas list.
 */
package com.mirevo.wp.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.model.ImportItemInfo;
import com.mirevo.wp.model.ItemDetailShopInfo;
import com.mirevo.wp.model.Params;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.Share2WPItem;
import com.mirevo.wp.model.ShopItemListResultModel;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.ShoppingCartItem;
import com.mirevo.wp.model.UpdateItem;

import java.util.List;

/** Item calls: suppliers' items, my shop's items, forwarding, cart. */
public class BuyOnlineAPI {
    private static BuyOnlineAPI sInstance;

    public static synchronized BuyOnlineAPI getInstance() {
        if (sInstance == null) {
            sInstance = new BuyOnlineAPI();
        }
        return sInstance;
    }

    /** One page (from 1) of the suppliers' items. */
    public List<ShopItemListModel> getAllItems(Context ctx, int pageIndex, int pageSize) throws Exception {
        // The filter flags are fixed here; only the page number and page size come from the
        // caller.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/getagentitems",
                PublicData.getCookie(ctx), "type", "list", "PageIndex", pageIndex, "PageSize", pageSize,
                "agentStatu", false, "showShopInfo", true, "incApplying", true, "incMyFav", true),
                ShopItemListResultModel.class).getDatas();
    }

    public ShopItemModel getItemDetail(int itemId, String cookie) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("shop/agent/getitemdetail", cookie, "id", itemId),
                ShopItemModel.class);
    }

    /** Takes the item off my shop. */
    public void offShelfItems(Context ctx, int itemId) throws Exception {
        // The single id goes under the same "ids" key that deleteItems fills with a comma list.
        HttpRequestHelper.post("shop/agent/offShelfItems", PublicData.getCookie(ctx), "ids", itemId);
    }

    /** The shop selling the item, as the item detail screen shows it. */
    public static ItemDetailShopInfo getShopInfoForItemDetail(Context ctx, int itemId) throws Exception {
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/getitemshopinfo",
                PublicData.getCookie(ctx), "id", itemId), ItemDetailShopInfo.class);
    }

    public static void addToShoppingCart(Context ctx, ShoppingCartItem item) throws Exception {
        // The cart line is sent as separate fields; a null color or size is left out of the form.
        HttpRequestHelper.post("shop/agent/cart/additem", PublicData.getCookie(ctx), "itemId",
                item.getItemID(), "color", item.getColor(), "size", item.getSize(), "qty", item.getQty());
    }

    public static void addFavorite(Context ctx, int itemId) throws Exception {
        HttpRequestHelper.post("shop/agent/fav/additem", PublicData.getCookie(ctx), "itemId", itemId);
    }

    public static void removeFavorite(Context ctx, int itemId) throws Exception {
        HttpRequestHelper.post("shop/agent/fav/removeitem", PublicData.getCookie(ctx), "itemId", itemId);
    }

    /** How a supplier's item may be forwarded into my shop. */
    public static ImportItemInfo getImportItemInfo(Context ctx, String itemId) throws Exception {
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/getimportiteminfo",
                PublicData.getCookie(ctx), "id", itemId), ImportItemInfo.class);
    }

    public static ImportItemInfo getImportItemInfo(Context ctx, long itemId) throws Exception {
        // Turns the id into decimal text so both overloads post the same value: 123 becomes "123".
        return getImportItemInfo(ctx, String.valueOf(itemId));
    }

    /** Forwards a supplier's item into my shop; returns the new item's id. */
    public static int shareToWP(Context ctx, Share2WPItem item) throws Exception {
        // Data holds the new item's id, read as an int.
        return HttpRequestHelper.post("shop/agent/sharetowp", PublicData.getCookie(ctx), "id", item.id,
                "name", item.name, "agentPrice", item.agentPrice, "retailPrice", item.retailPrice,
                "groupIds", item.mGroupIds, "cloneable", item.isCloneable(), "intro", item.getIntro())
                .getAsInt();
    }

    /** One page of my shop's items. */
    public static List<ShopItemListModel> getMyShopItems(Context ctx, Params.GetMyItems params)
            throws Exception {
        // Each Params.GetMyItems field maps to one form key; any null among them is not sent.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("shop/agent/getmyitems",
                PublicData.getCookie(ctx), "PageIndex", params.page, "PageSize", params.pageSize,
                "showShopInfo", params.showShopInfo, "topDescSort", params.topDesc,
                "createDateDescSort", params.createDateDesc, "shopCatID", params.shopCatId,
                "isOnSale", params.isOnSale), ShopItemListResultModel.class).getDatas();
    }

    public static void deleteItems(Context ctx, List<Integer> ids) throws Exception {
        // Ids are joined with commas: [3, 7] sends ids=3,7, encoded on the wire as 3%2C7.
        HttpRequestHelper.post("shop/agent/deleteItems", PublicData.getCookie(ctx), "ids", TextUtils.join(",", ids));
    }

    /** Saves the edited fields of an item of my shop; fields left null stay as they are. */
    public static void updateWPItem(Context ctx, UpdateItem item) throws Exception {
        // The null-field rule rests on post leaving out every pair whose value is null, so those
        // keys never reach the server.
        HttpRequestHelper.post("shop/agent/updateitem", PublicData.getCookie(ctx), "id", item.itemId,
                "title", item.title, "agentPrice", item.agentPrice, "retailPrice", item.retailPrice,
                "intro", item.getIntro(), "groupIds", item.mGroupIds, "isTop", item.isTop,
                "attrIds", item.attrIds, "shopCatIds", item.shopCatIds);
    }

    /** Saves the address I use for the supplier's goods. */
    public static void itemAddressRemark(Context ctx, String address, int userId) throws Exception {
        HttpRequestHelper.post("shop/agent/setbackupaddress", PublicData.getCookie(ctx), "userId", userId,
                "address", address);
    }
}
