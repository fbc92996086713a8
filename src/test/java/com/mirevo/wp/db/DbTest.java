/*
 * Runs ItemListsDBHelper, which caches shop item pages in two separate lists, "all" and "my". The
 * test stores pages, reads them back in order, deletes a single page, then clears the whole "all"
 * list to show that the "my" list is untouched.
 */
package com.mirevo.wp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mirevo.wp.model.ShopItemListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

    private static ShopItemListModel item(int id) {
        // Items are built from JSON with the keys ID and Name, the form the model is parsed from.
        return new Gson().fromJson("{\"ID\":" + id + ",\"Name\":\"n" + id + "\"}", ShopItemListModel.class);
    }

    @Test
    public void pageCacheKeepsPagesAndListsApart() {
        ItemListsDBHelper db = ItemListsDBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The helper is a shared instance, so both lists are emptied before pages are added.
        db.DeleteAllItem();
        db.DeleteMyItem();
        db.AddAllItems(Arrays.asList(item(1), item(2)), 1);
        db.AddAllItems(Arrays.asList(item(3)), 2);
        db.AddMyItems(Arrays.asList(item(4)), 1);

        List<ShopItemListModel> page1 = db.GetAllItems(1);
        assertEquals(2, page1.size());
        // Rows come back in the order they were added to the page.
        assertEquals(1, page1.get(0).getID());
        assertEquals("n2", page1.get(1).getName());

        // With a page number only that page is deleted, while the call without an argument below
        // clears every page of the "all" list.
        db.DeleteAllItem(1);
        assertTrue(db.GetAllItems(1).isEmpty());
        assertEquals(1, db.GetAllItems(2).size());
        assertEquals(4, db.GetMyItems(1).get(0).getID());

        db.DeleteAllItem();
        assertTrue(db.GetAllItems(2).isEmpty());
        assertEquals(1, db.GetMyItems(1).size());
    }
}
