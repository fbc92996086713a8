/*
 * Keeps a list of ItemShopCategory as one JSON string in a private SharedPreferences file, encoded
 * and decoded with HttpRequestHelper.GSON. Every count change is a full read, edit and write of
 * that list: changeCount loads it with getCachedCategory, edits the matching entries and stores it
 * again with cacheItemShopCategory, so counts change only while a list is cached.
 */
package com.mirevo.wp.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.model.ItemShopCategory;

import java.util.List;

/** The shop's categories with their item counts, kept between loads until cleared. */
public class ShopCategoryCacheManager {
    private static final String NAME = "wp_shop_category_cache";
    private static final String KEY = "categories";

    /**
     * The application context gives the same file whatever screen calls, without holding on to
     * that screen.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The cached categories, null when nothing is cached. */
    public static List<ItemShopCategory> getCachedCategory(Context ctx) {
        String json = sp(ctx).getString(KEY, null);
        if (json == null) {
            return null;
        }
        // The TypeToken carries the generic element type, which a plain List.class would lose, so
        // entries come back as ItemShopCategory.
        return HttpRequestHelper.GSON.fromJson(json, new TypeToken<List<ItemShopCategory>>() {
        }.getType());
    }

    public static void cacheItemShopCategory(Context ctx, List<ItemShopCategory> categories) {
        sp(ctx).edit().putString(KEY, HttpRequestHelper.GSON.toJson(categories)).commit();
    }

    public static void clearCache(Context ctx) {
        sp(ctx).edit().remove(KEY).commit();
    }

    /** One new item in each of these categories (null: none). */
    public static void addCategoryNumByOne(Context ctx, List<ItemShopCategory> categories) {
        if (categories == null) {
            return;
        }
        for (ItemShopCategory cat : categories) {
            // Each category does its own load and store, so n categories cost n commits; ids
            // absent from the cache change nothing.
            changeCount(ctx, cat.getId(), 1);
        }
    }

    /**
     * Every entry with catId changes, duplicates included, and counts never drop below 0: a count
     * of 0 with delta -1 stays 0.
     */
    private static void changeCount(Context ctx, int catId, int delta) {
        List<ItemShopCategory> cats = getCachedCategory(ctx);
        if (cats == null) {
            return;
        }
        for (ItemShopCategory cat : cats) {
            if (cat.getId() == catId) {
                cat.setItemCount(Math.max(0, cat.getItemCount() + delta));
            }
        }
        cacheItemShopCategory(ctx, cats);
    }
}
