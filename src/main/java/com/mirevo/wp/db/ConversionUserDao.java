package com.mirevo.wp.db;

import android.content.Context;

/** Everyone the logged-in user has a conversation with, contact or not. */
public class ConversionUserDao extends ChatUserDao {
	public ConversionUserDao(Context context) {
		super(context, ChatDBHelper.TABLE_CONVERSION);
	}
}
