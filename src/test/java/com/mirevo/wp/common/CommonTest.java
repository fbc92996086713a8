/*
 * Runs two app helpers under Robolectric. The first is a pair of text watchers that keep a price
 * field and a rate field in step, each rewriting the other without the change bouncing back. The
 * second is ShopCategoryCacheManager, whose cached category list can be cleared, stored, read back
 * and have item counts raised.
 */
package com.mirevo.wp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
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
    public void priceAndRateFollowEachOtherWithoutLooping() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText price = new EditText(activity);
        EditText rate = new EditText(activity);
        // Both watchers share the base "10". The price watcher writes the rate field, and the rate
        // watcher writes the price field. The assertions below fit rate = (price − 10) / 10 × 100:
        // 12.5 gives 25, and 30 gives 10 × 1.30 = 13.00.
        price.addTextChangedListener(new PriceToRateTextWatcher("10", price, rate));
        rate.addTextChangedListener(new RateToPriceTextWatcher("10", price));

        price.setText("12.5");
        assertEquals("25", rate.getText().toString());
        // Price still reads 12.5, not a reformatted 12.50, so writing the rate did not run the
        // rate watcher back into the price.
        assertEquals("12.5", price.getText().toString());

        rate.setText("30");
        assertEquals("13.00", price.getText().toString());
        // Rate stays 30 rather than being recomputed from 13.00, so the loop is broken in this
        // direction too.
        assertEquals("30", rate.getText().toString());

        // text that is no number changes nothing
        price.setText("abc");
        assertEquals("30", rate.getText().toString());
    }

    @Test
    public void categoryCountsFollowNewItems() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The cache is cleared first because the application's storage can keep values from an
        // earlier test. An empty cache reads as null, not as an empty list.
        ShopCategoryCacheManager.clearCache(ctx);
        assertNull(ShopCategoryCacheManager.getCachedCategory(ctx));

        ItemShopCategory a = category(1, 3);
        ItemShopCategory b = category(2, 0);
        ShopCategoryCacheManager.cacheItemShopCategory(ctx, Arrays.asList(a, b));
        // Only category a is passed, so its count goes from 3 to 4 while b stays at 0.
        ShopCategoryCacheManager.addCategoryNumByOne(ctx, new ArrayList<ItemShopCategory>(Arrays.asList(a)));

        List<ItemShopCategory> cats = ShopCategoryCacheManager.getCachedCategory(ctx);
        // The cached list keeps the order in which the categories were stored.
        assertEquals(4, cats.get(0).getItemCount());
        assertEquals(0, cats.get(1).getItemCount());
    }

    /**
     * Builds a category with only its id and item count set, which is all the cache test reads.
     */
    private static ItemShopCategory category(int id, int count) {
        ItemShopCategory c = new ItemShopCategory();
        c.setId(id);
        c.setItemCount(count);
        return c;
    }
}
