/*
 * Reads this package's versionCode and its distribution channel from manifest meta-data, falling
 * back to 0 and "" when they cannot be read.
 */
package com.telralor.game.chongnengbase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.apache.log4j.Logger;

/**
 * 应用的版本号(versionCode)和渠道；版本名用 GameApp.getAppVersion
 */
public class AppUtil {

	private static final Logger LOG = Logger.getLogger(AppUtil.class);

	/** 渠道名写在清单的 meta-data 中 */
	private static final String CHANNEL_KEY = "UMENG_CHANNEL";

	/** 取不到时返回 0 */
	public static int getVersionCode(Context context) {
		try {
			// Only NameNotFoundException is caught; it is logged and 0 is returned.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error("getVersionCode", e);
			return 0;
		}
	}

	/** 没有配置渠道时返回 "" */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// The value is turned into text with toString, so a channel written as a number
				// still comes back as a string.
				Object channel = info.metaData.get(CHANNEL_KEY);
				if (channel != null) {
					return channel.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error("getChannel", e);
		}
		return "";
	}
}
