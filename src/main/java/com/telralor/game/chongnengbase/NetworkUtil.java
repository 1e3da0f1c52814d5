/*
 * Classifies the active network as none, Wi-Fi or mobile.
 */
package com.telralor.game.chongnengbase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

	public enum NetType {
		NET_TYPE_NO, NET_TYPE_WIFI, NET_TYPE_MOBILE
	}

	public static NetType getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both count as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetType.NET_TYPE_NO;
		}
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.NET_TYPE_WIFI : NetType.NET_TYPE_MOBILE;
	}
}
