/*
 * Opens chat.db at schema version 1 through one process-wide SQLiteOpenHelper, made by getInstance
 * on the application context and dropped again by closeDB. onCreate makes three tables, two keyed
 * by username and one with an autoincrement id; any version change drops all three and recreates
 * them empty.
 */
package com.mirevo.wp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The chat database: contacts, users met in conversations, and invitation messages. */
public class ChatDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "chat.db";
	static final String TABLE_CONTACT = "chat_user";
	static final String TABLE_CONVERSION = "conversion_user";
	static final String TABLE_INVITE = "invite_message";
	private static ChatDBHelper sInstance;

	private ChatDBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static synchronized ChatDBHelper getInstance(Context context) {
		if (sInstance == null) {
			// The application context keeps the single instance from holding an activity.
			sInstance = new ChatDBHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CONTACT + " (username TEXT PRIMARY KEY, nick TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_CONVERSION + " (username TEXT PRIMARY KEY, nick TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_INVITE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " username TEXT, reason TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading loses every row: contacts, conversation users and invitations all start empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVITE);
		onCreate(db);
	}

	/** Closes the database (on logout); the next getInstance opens it again. */
	public void closeDB() {
		// Locks ChatDBHelper.class, the same monitor as the static synchronized getInstance, so a
		// reopen cannot interleave with this close.
		synchronized (ChatDBHelper.class) {
			close();
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}
