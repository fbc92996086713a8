package com.mirevo.wp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.model.ShopItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of items waiting to be uploaded, oldest first. A row is keyed by the item's create
 * date (millis as text) and keeps the whole item (pictures as local paths until sent) and its
 * failed-attempt counter: 3 or more means failed, 0 means it is to be tried again.
 */
public class UploadItemDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "upload_item.db";
	private static final String TABLE = "upload_item";
	private static UploadItemDBHelper sInstance;

	private UploadItemDBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static synchronized UploadItemDBHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UploadItemDBHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " create_date TEXT UNIQUE, counter INTEGER, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void AddUploadItem(Context context, ShopItemModel item) {
		AddUploadItem(item);
	}

	/** Queues the item; one without a create date gets the current time as its key. */
	public synchronized void AddUploadItem(ShopItemModel item) {
		if (item.getCreateDate() == null) {
			item.setCreateDate(String.valueOf(System.currentTimeMillis()));
		}
		ContentValues cv = new ContentValues();
		cv.put("create_date", item.getCreateDate());
		cv.put("counter", item.getUploadCounter());
		cv.put("json", HttpRequestHelper.GSON.toJson(item));
		getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Saves the item's current state (e.g. pictures already sent) in its row. */
	public synchronized void updateUploadItem(ShopItemModel item) {
		ContentValues cv = new ContentValues();
		cv.put("counter", item.getUploadCounter());
		cv.put("json", HttpRequestHelper.GSON.toJson(item));
		getWritableDatabase().update(TABLE, cv, "create_date = ?", new String[] { item.getCreateDate() });
	}

	public synchronized List<ShopItemModel> getAllUploadItems(Context context) {
		List<ShopItemModel> list = new ArrayList<ShopItemModel>();
		Cursor c = getReadableDatabase().rawQuery("SELECT json, counter FROM " + TABLE + " ORDER BY id", null);
		try {
			while (c.moveToNext()) {
				ShopItemModel item = HttpRequestHelper.GSON.fromJson(c.getString(0), ShopItemModel.class);
				item.setUploadCounter(c.getInt(1));
				list.add(item);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void updateUploadCounter(String createDate, int counter) {
		ContentValues cv = new ContentValues();
		cv.put("counter", counter);
		getWritableDatabase().update(TABLE, cv, "create_date = ?", new String[] { createDate });
	}

	public synchronized void deleteUploadItem(String createDate) {
		getWritableDatabase().delete(TABLE, "create_date = ?", new String[] { createDate });
	}
}
