/*
 * Stores JSON objects and arrays as strings in a private SharedPreferences file chosen by the
 * caller, under the caller's name prefixed with "json". Each save writes and commits
 * synchronously. Each load parses the stored string back, and falls back to an empty value when
 * the key is absent.
 */
package com.drarano.srd1.app.shareport.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONDB {
	private static final String PREFIX = "json";
	public static void saveJSONObject(Context context, String preference_name, String name, JSONObject data)
	{
		SharedPreferences SP = context.getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = SP.edit();
		// Objects and arrays share one key space, so saving an array under a name already used for
		// an object replaces it; e.g. name "list" becomes key "jsonlist" for both kinds.
		String key = PREFIX+name;
		edit.putString(key, data.toString());
		edit.commit();		
	}
	public static void saveJSONArray(Context context, String preference_name, String name, JSONArray data)
	{
		SharedPreferences SP = context.getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = SP.edit();
		String key = PREFIX+name;
		edit.putString(key, data.toString());
		edit.commit();		
	}
	public static JSONObject loadJSONObject(Context context, String preference_name, String name) throws JSONException
	{
		SharedPreferences SP = context.getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
		String key = PREFIX+name;
		// A missing key yields an empty object, while a stored array under this key makes the
		// JSONObject constructor throw JSONException.
		String json_str = SP.getString(key, "{}");
		
		return new JSONObject(json_str);
	}
	public static JSONArray loadJSONArray(Context context, String preference_name, String name) throws JSONException
	{
		SharedPreferences SP = context.getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
		String key = PREFIX+name;
		String json_str = SP.getString(key, "[]");
		
		return new JSONArray(json_str);
	}
	public static void remove(Context context, String preference_name, String name)
	{
		 SharedPreferences SP = context.getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
		 String key = PREFIX+name;
		 if(SP.contains(key))
		 {
			 SharedPreferences.Editor edit = SP.edit();
			 edit.remove(key);
			 edit.commit();
		 }
	}
}
