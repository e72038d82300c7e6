/*
 * Stores and reads typed app settings in one private SharedPreferences file named after the
 * package name. A single shared instance keeps the Context from the first getInstance call. Each
 * get and put resolves its int key as a string resource ID, so the stored key is that resource's
 * text, and every put commits synchronously.
 */
package com.duowan.pretendbaselibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description : 配置文件工具类
 * 
 */
public class SharedPreferencesUtil {

	/**
	 * Created lazily; later getInstance calls return this instance and ignore their context
	 * argument.
	 */
	private static SharedPreferencesUtil instance;

	private final String SHAREDPREFERENCES_KEY;

	private static final String KEY_IS_FIRST_USE = "key.isFirstUser";

	private Context context;

	public static SharedPreferencesUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesUtil(context);
		}
		return instance;
	}

	private SharedPreferencesUtil(Context context) {
		this.context = context;
		// Using the package name as the file name gives every instance of the app one shared
		// settings file.
		SHAREDPREFERENCES_KEY = context.getPackageName();
	}

	public long get(int key, long defaultvalue) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		// Returns defaultvalue only when the key is absent; a key stored under another type, such
		// as one written by put(int, int), throws ClassCastException instead.
		return sp.getLong(context.getResources().getString(key), defaultvalue);
	}
	public void put(int key, long value) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(context.getResources().getString(key), value);
		// commit writes before returning, so the calling thread blocks until the value is stored.
		editor.commit();
	}
	public String get(int key, String defaultvalue) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		return sp.getString(context.getResources().getString(key), defaultvalue);
	}
	public void put(int key, String value) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(context.getResources().getString(key), value);
		editor.commit();
	}
	public int get(int key, int defaultvalue) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		return sp.getInt(context.getResources().getString(key), defaultvalue);
	}
	public void put(int key, int value) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(context.getResources().getString(key), value);
		editor.commit();
	}
	/**
	 * Pairs with put(int, boolean); the same resource ID must be read with the same type it was
	 * written with.
	 */
	public boolean get(int key, boolean defaultvalue) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		return sp.getBoolean(context.getResources().getString(key), defaultvalue);
	}
	public void put(int key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(context.getResources().getString(key), value);
		editor.commit();
	}
	public float get(int key, float defaultvalue) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		return sp.getFloat(context.getResources().getString(key), defaultvalue);
	}
	public void put(int key, float value) {
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat(context.getResources().getString(key), value);
		editor.commit();
	}
}
