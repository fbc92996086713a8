package com.mirevo.library.helper;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonHelper {
	private static final String TAG = "JsonHelper";

	/**
	 * 从JSON字符串中获取JSON数组数据
	 * 
	 * @param jsonStr
	 *            JSON字符串
	 * @param key
	 *            JSON对象的key值
	 * @return JSONArray
	 */
	public static JSONArray getArrayData(String jsonStr, String key) throws Exception {
		// The cast sits outside getJsonData's try. A non-array value therefore throws
		// ClassCastException unwrapped.
		return (JSONArray) getJsonData(jsonStr, key);
	}

	/**
	 * 从JSON字符串中获取对应key的JSONObject对象
	 * 
	 * @param jsonStr
	 *            JSON字符串
	 * @param key
	 *            Json对象的Key
	 * @return 对应的JSONObject对象
	 * @throws Exception
	 */
	public static JSONObject getObjectData(String jsonStr, String key) throws Exception {

		return (JSONObject) getJsonData(jsonStr, key);

	}

	/**
	 * 从JSON字符串中获取对应key的Json基础类型数据
	 * 
	 * @param jsonStr
	 *            Json字符串
	 * @param key
	 *            Json对象的Key
	 * @return 对应的String
	 */
	public static String getStringData(String jsonStr, String key) throws Exception {

		return (String) getJsonData(jsonStr, key);
	}

	/**
	 * 从JSON字符串中获取对应key的Json基础类型数据,并转化成int
	 * 
	 * @param jsonStr
	 *            Json字符串
	 * @param key
	 *            Json对象的Key
	 * @return 返回Int，空字符串时返回0
	 */
	public static int getIntData(String jsonStr, String key) throws Exception {

		String result = getStringData(jsonStr, key);
		// The value must be a JSON string. Null or "" gives 0, and non-numeric text throws
		// NumberFormatException.
		return ((result != null) && !(result.equals("")) ? Integer.parseInt(result) : 0);
	}

	/**
	 * 从JSON字符串中获取对应key的Json数据
	 * 
	 * @param jsonStr
	 *            JSON字符串
	 * @param key
	 *            JSON key值
	 * @return 返回Object,转换之前先判断类型
	 */
	public static Object getJsonData(String jsonStr, String key) throws Exception {

		try {
			JSONTokener jsonTokener = new JSONTokener(jsonStr);
			// The top-level JSON must be an object. An array, bad syntax or a missing key all end
			// in the catch below.
			JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();

			return jsonObj.get(key);

		} catch (Exception ex) {
			Log.e(TAG, "JSON格式转换失败：" + ex.getMessage());
			ex.printStackTrace();
			// Every failure is logged and rethrown as a plain Exception, so callers cannot tell
			// the causes apart.
			throw new Exception("JSON格式转换失败：" + ex.getMessage());
		}

	}

}
