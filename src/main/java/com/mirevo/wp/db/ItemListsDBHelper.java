package com.mirevo.wp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.model.ShopItemListModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Page cache of item lists, so a list shows at once before the server answers: the suppliers'
 * items ("all") and the user's own items ("my"), each page as the server last returned it.
 */
public class ItemListsDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "item_lists.db";
	private static final String TABLE = "item_list";
	private static final int TYPE_ALL = 1;
	private static final int TYPE_MY = 2;
	private static ItemListsDBHelper sInstance;

	private ItemListsDBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static synchronized ItemListsDBHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ItemListsDBHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " type INTEGER, page INTEGER, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public List<ShopItemListModel> GetAllItems(int page) { return get(TYPE_ALL, page); }
	public void AddAllItems(List<ShopItemListModel> items, int page) { add(TYPE_ALL, items, page); }
	public void DeleteAllItem(int page) { delete(TYPE_ALL, page); }
	public void DeleteAllItem() { delete(TYPE_ALL, -1); }

	public List<ShopItemListModel> GetMyItems(int page) { return get(TYPE_MY, page); }
	public void AddMyItems(List<ShopItemListModel> items, int page) { add(TYPE_MY, items, page); }
	public void DeleteMyItem(int page) { delete(TYPE_MY, page); }
	public void DeleteMyItem() { delete(TYPE_MY, -1); }

	private synchronized List<ShopItemListModel> get(int type, int page) {
		List<ShopItemListModel> list = new ArrayList<ShopItemListModel>();
		Cursor c = getReadableDatabase().rawQuery("SELECT json FROM " + TABLE
				+ " WHERE type = ? AND page = ? ORDER BY id",
				new String[] { String.valueOf(type), String.valueOf(page) });
		try {
			while (c.moveToNext()) {
				list.add(HttpRequestHelper.GSON.fromJson(c.getString(0), ShopItemListModel.class));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private synchronized void add(int type, List<ShopItemListModel> items, int page) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ShopItemListModel item : items) {
				ContentValues cv = new ContentValues();
				cv.put("type", type);
				cv.put("page", page);
				cv.put("json", HttpRequestHelper.GSON.toJson(item));
				db.insert(TABLE, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** page -1: every page of the list. */
	private synchronized void delete(int type, int page) {
		if (page == -1) {
			getWritableDatabase().delete(TABLE, "type = ?", new String[] { String.valueOf(type) });
		} else {
			getWritableDatabase().delete(TABLE, "type = ? AND page = ?",
					new String[] { String.valueOf(type), String.valueOf(page) });
		}
	}
}
