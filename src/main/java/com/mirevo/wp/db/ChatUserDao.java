package com.mirevo.wp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mirevo.wp.model.ChatUserModel;

import java.util.List;

/** The chat contacts of the logged-in user. */
public class ChatUserDao {
	private final Context mContext;
	private final String mTable;

	public ChatUserDao(Context context) {
		this(context, ChatDBHelper.TABLE_CONTACT);
	}

	ChatUserDao(Context context, String table) {
		mContext = context;
		mTable = table;
	}

	/** Replaces the stored list with the given users. */
	public void saveContactList(List<ChatUserModel> users) {
		SQLiteDatabase db = ChatDBHelper.getInstance(mContext).getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(mTable, null, null);
			for (ChatUserModel user : users) {
				ContentValues cv = new ContentValues();
				cv.put("username", user.getUsername());
				cv.put("nick", user.getNick());
				db.insertWithOnConflict(mTable, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
