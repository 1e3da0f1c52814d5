/*
 * Keeps string values in a private SharedPreferences file, each with an optional absolute expiry
 * time stored under a companion key. putWithExpiry turns a duration into that time, and get checks
 * it and deletes the entry once it has passed.
 */
package com.telralor.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的键值存储，保存在应用的 SharedPreferences 中。
 * 带有效期的值过期后读取为 null，并被删除。
 */
public class SettingsStore {

	private static final String PREF_NAME = "settings_store";
	/** 有效期截止时间(毫秒)存放在 "键名 + 后缀" 下 */
	private static final String EXPIRY_SUFFIX = "#expiry";

	private static SharedPreferences prefs() {
		return GameApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** 不存在或已过期时返回 null */
	public static String get(String key) {
		SharedPreferences pref = prefs();
		// -1 is the default when no expiry was stored and means the value never expires.
		long expiry = pref.getLong(key + EXPIRY_SUFFIX, -1L);
		// Example: a value stored at time 1000 with expiryMillis 60000 gets 61000; a get at 61000
		// or later removes both keys and returns null. An expiryMillis of 0 makes the value expire
		// on the next read.
		if (expiry >= 0 && System.currentTimeMillis() >= expiry) {
			remove(key);
			return null;
		}
		return pref.getString(key, null);
	}

	/** 永久保存 */
	public static void put(String key, String value) {
		putWithExpiry(key, value, -1L);
	}

	/**
	 * @param expiryMillis 从现在起的有效时长(毫秒)，-1 表示永不过期
	 */
	public static void putWithExpiry(String key, String value, long expiryMillis) {
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString(key, value);
		if (expiryMillis < 0) {
			// Clears any older expiry, so a permanent put really stays.
			editor.remove(key + EXPIRY_SUFFIX);
		} else {
			editor.putLong(key + EXPIRY_SUFFIX, System.currentTimeMillis() + expiryMillis);
		}
		editor.commit();
	}

	public static void remove(String key) {
		prefs().edit().remove(key).remove(key + EXPIRY_SUFFIX).commit();
	}
}
