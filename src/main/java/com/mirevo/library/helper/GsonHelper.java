/*
 * Parses JSON into clazz with HttpRequestHelper's shared Gson instance, so parsing uses the same
 * settings as the API layer.
 */
package com.mirevo.library.helper;

import com.mirevo.wp.api.HttpRequestHelper;

public class GsonHelper {

	public static <T> T jsonToObject(String json, Class<T> clazz) {
		return HttpRequestHelper.GSON.fromJson(json, clazz);
	}
}
