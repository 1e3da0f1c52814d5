/*
 * Holds just the ResponseCallback through which CouponHelper's login and autoLogin report a result
 * code, the filled UserInfo, or a message.
 */
package com.telralor.game.master.account;

import android.support.annotation.Nullable;

import com.telralor.game.master.account2.UserInfo;

/**
 * 账号请求（登录、刷新用户信息）的结果回调
 */
public class PriceInputPanel {

	public interface ResponseCallback {
		/**
		 * errorCode 为 ApiClient.ResultCallback 的结果码，成功时 userInfo 为当前用户
		 */
		void onResponse(int errorCode, @Nullable UserInfo userInfo, @Nullable String errorMsg);
	}
}
