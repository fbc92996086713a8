package com.mirevo.library.helper;

import com.google.gson.Gson;

public class GsonHelper {
	private static final Gson GSON = new Gson();

	public static <T> T jsonToObject(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}
}
