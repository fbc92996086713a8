package com.mirevo.wp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.mirevo.wp.event.PriceToRateTextWatcher;
import com.mirevo.wp.event.RateToPriceTextWatcher;
import com.mirevo.wp.model.ItemShopCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void clearUserInfoForgetsTheSessionButKeepsTheAccount() {
        Context ctx = RuntimeEnvironment.getApplication();
        SpManager.setLoginAccount(ctx, "13800000000");
        SpManager.setCookie(ctx, "sid=1");
        SpManager.setpwd(ctx, "hash");
        SpManager.setShopLogo(ctx, "logo.png");
        SpManager.setShopBackground(ctx, "bg.png");

        SpManager.clearUserInfo(ctx);
        assertEquals("13800000000", SpManager.getLoginAccount(ctx));
        assertEquals("", SpManager.getCookie(ctx));
        assertEquals(0, SpManager.getUserId(ctx));
        // the shop stays until clearShopInfo
        assertEquals("bg.png", SpManager.getShopBanner(ctx));

        SpManager.clearShopInfo(ctx);
        assertEquals("", SpManager.getShopLogo(ctx));
        assertEquals("", SpManager.getShopBanner(ctx));
        assertEquals(0, SpManager.getShopId(ctx));
    }

    @Test
    public void priceAndRateFollowEachOtherWithoutLooping() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText price = new EditText(activity);
        EditText rate = new EditText(activity);
        price.addTextChangedListener(new PriceToRateTextWatcher("10", price, rate));
        rate.addTextChangedListener(new RateToPriceTextWatcher("10", price));

        price.setText("12.5");
        assertEquals("25", rate.getText().toString());
        assertEquals("12.5", price.getText().toString());

        rate.setText("30");
        assertEquals("13.00", price.getText().toString());
        assertEquals("30", rate.getText().toString());

        // text that is no number changes nothing
        price.setText("abc");
        assertEquals("30", rate.getText().toString());
    }

    @Test
    public void categoryCountsFollowMovesAndNewItems() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShopCategoryCacheManager.clearCache(ctx);
        assertNull(ShopCategoryCacheManager.getCachedCategory(ctx));

        ItemShopCategory a = category(1, 3);
        ItemShopCategory b = category(2, 0);
        ShopCategoryCacheManager.cacheItemShopCategory(ctx, Arrays.asList(a, b));
        ShopCategoryCacheManager.addCategoryNum(ctx, 2, 2);
        ShopCategoryCacheManager.reduceCategoryNum(ctx, 1, 2);
        ShopCategoryCacheManager.addCategoryNumByOne(ctx, new ArrayList<ItemShopCategory>(Arrays.asList(a)));

        List<ItemShopCategory> cats = ShopCategoryCacheManager.getCachedCategory(ctx);
        assertEquals(2, cats.get(0).getItemCount());
        assertEquals(2, cats.get(1).getItemCount());
    }

    @Test
    public void faceKeysAreDrawnAndRecognised() {
        Context ctx = RuntimeEnvironment.getApplication();
        String key = SmileUtils.getSmailStr("qq_5", ctx);
        assertTrue(SmileUtils.containsKey(key));
        assertFalse(SmileUtils.containsKey("[qq_05]"));
        assertFalse(SmileUtils.containsKey("[qq_5"));

        Spanned text = SmileUtils.getSmiledText(ctx, "hi" + key + "!" + key);
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
    }

    @Test
    public void stringRules() {
        assertEquals("1,2", StringUtils.deleteEndStr("1,2,", ","));
        assertEquals("1,2", StringUtils.deleteEndStr("1,2", ","));
        assertEquals("ab", StringUtils.substring("ab", 0, 100));
        assertEquals("1,2", StringUtils.append(StringUtils.append("", "1", ","), "2", ","));
    }

    private static ItemShopCategory category(int id, int count) {
        ItemShopCategory c = new ItemShopCategory();
        c.setId(id);
        c.setItemCount(count);
        return c;
    }
}
