/*
 * Tracks whether the app user is logged out, logging in or logged in, and keeps the last user id
 * and encoded password in the private "account_store" preferences. login posts the id, its
 * HashUtil.hash value and the encoded password to the mall user/login endpoint and sets the state
 * to LOGINING. On status 1 it fills the shared UserInfo held by AppSession, saves the credentials,
 * sets LOGIN and fetches roles before it reports. Every failure path returns to LOGOUT and reports
 * through PriceInputPanel.ResponseCallback. autoLogin replays the saved credentials through login,
 * and hasAutoLogin tells whether there are any to replay.
 */
package com.telralor.game.master.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.HashUtil;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.BaseManager;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 登录状态管理：登录、自动登录、退出，以及保存的登录密码
 */
public class CouponHelper extends BaseManager {
	private static final Logger LOG = Logger.getLogger(CouponHelper.class);

	/**
	 * The user id stays in this file after logout, so savePassword can still match the last
	 * account.
	 */
	private static final String ACCOUNT_PREF = "account_store";
	private static final String USER_ID_KEY = "user_id";
	private static final String PASSWORD_KEY = "password";

	public enum LOGIN_STATE_VALUE {
		LOGOUT, LOGINING, LOGIN
	}

	/**
	 * isLoggedIn is true only in LOGIN, so a login still in flight (LOGINING) counts as not logged
	 * in.
	 */
	private LOGIN_STATE_VALUE loginState = LOGIN_STATE_VALUE.LOGOUT;

	public CouponHelper(Context context) {
		super(context);
	}

	public LOGIN_STATE_VALUE getLoginState() {
		return loginState;
	}

	public boolean isLoggedIn() {
		return loginState == LOGIN_STATE_VALUE.LOGIN;
	}

	private SharedPreferences getPrefs() {
		return getContext().getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * 修改密码成功后更新保存的密码（只更新同一账号）
	 */
	public void savePassword(String encodedUserId, String encodedPassword) {
		String userId = getPrefs().getString(USER_ID_KEY, null);
		// The stored plain user id is hashed and compared with encodedUserId, so a password change
		// for another account, or before any login (no stored id), leaves the saved password
		// untouched.
		if (userId != null && HashUtil.hash(userId).equals(encodedUserId)) {
			getPrefs().edit().putString(PASSWORD_KEY, encodedPassword).commit();
		}
	}

	/**
	 * 选择了自动登录并且保存过账号密码
	 */
	public boolean hasAutoLogin() {
		AppSession session = GameApp.getAccountManager(getContext());
		// Needs both the session's auto-login choice and a saved password; logout removes the
		// password, so this stays false until the next successful login.
		return session.isAutoLogin() && getPrefs().getString(PASSWORD_KEY, null) != null;
	}

	public void autoLogin(PriceInputPanel.ResponseCallback callback) {
		// Missing values become empty strings, so calling this without checking hasAutoLogin sends
		// empty credentials.
		String userId = getPrefs().getString(USER_ID_KEY, "");
		String encodedPassword = getPrefs().getString(PASSWORD_KEY, "");
		login(userId, encodedPassword, callback);
	}

	/**
	 * 登录；password 为 ResponseUtil.encodePassword 编码后的密码
	 */
	public void login(final String userId, final String encodedPassword, final PriceInputPanel.ResponseCallback callback) {
		ParamList params = new ParamList();
		params.addParam("userid", userId);
		// accid is the same hash of the user id that savePassword compares against.
		params.addParam("accid", HashUtil.hash(userId));
		params.addParam("password", encodedPassword);

		// Set before the request goes out, so getLoginState shows LOGINING while the reply is
		// pending.
		loginState = LOGIN_STATE_VALUE.LOGINING;
		String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/login";
		GameApp.getApiClient(getContext()).post3(url, params, false, new ApiClient.StringCallback() {
			@Override
			public void onResult(int code, String msg) {
				// Non-success codes are reported here with a null user. A success code is ignored
				// here because onSuccess handles the body.
				if (code != ApiClient.ResultCallback.CODE_SUCCESS) {
					loginState = LOGIN_STATE_VALUE.LOGOUT;
					callback.onResponse(code, null, msg);
				}
			}

			@Override
			public void onSuccess(String jsonResult) {
				try {
					JSONObject json = new JSONObject(jsonResult);
					// A successful HTTP call can still be a rejected login: any status other than
					// 1 is reported as CODE_FAILURE with the server's msg.
					if (JsonUtil.getInt(json, ApiClient.STATUS_KEY) != 1) {
						loginState = LOGIN_STATE_VALUE.LOGOUT;
						callback.onResponse(ApiClient.ResultCallback.CODE_FAILURE, null, JsonUtil.getString(json, "msg"));
						return;
					}
					// Fills AppSession's UserInfo object in place with a new SessionInfo, so other
					// holders of that object see the new session.
					final UserInfo info = GameApp.getAccountManager(getContext()).getUserInfo();
					info.session = new UserInfo.SessionInfo();
					info.session.sid = JsonUtil.getString(json, UserInfo.SID_KEY);
					info.session.accid = JsonUtil.getString(json, UserInfo.ACCID_KEY);
					info.session.uuid = JsonUtil.getString(json, UserInfo.UUID_KEY);
					info.session.sellerUuid = JsonUtil.getString(json, UserInfo.SELLER_UUID_KEY);
					info.userId = userId;
					info.phone = JsonUtil.getString(json, "phone");
					info.nickname = JsonUtil.getString(json, "nickname");
					info.tgUuid = JsonUtil.getString(json, "tg_uuid");
					info.password = encodedPassword;
					info.parseStudio(json);
					// 取现信息（真实姓名）是否已添加，余额页面取款前检查
					info.realName = JsonUtil.getString(json, "real_name");
					// For example, an empty real_name gives 0 and any non-empty name gives 1.
					info.withdrawInfoState = info.realName.isEmpty() ? 0 : 1;
					info.state = UserInfo.STATE_ONE;
					// Credentials are written only after an accepted login, so a failed attempt
					// never replaces the saved password.
					getPrefs().edit().putString(USER_ID_KEY, userId).putString(PASSWORD_KEY, encodedPassword).commit();
					// LOGIN is set before roles are fetched, so isLoggedIn is already true while
					// fetchRoles is pending.
					loginState = LOGIN_STATE_VALUE.LOGIN;
					// 取回账号的游戏角色（AppSession.fetchRoles）；登录后打开的页面（如下单页）要用角色，取回后再报告登录成功
					GameApp.getAccountManager(getContext()).fetchRoles(new ApiClient.ResultCallback() {
						@Override
						public void onResult(int code, String msg) {
							// The role fetch code is not checked; the login is reported as
							// CODE_SUCCESS whichever code fetchRoles returns.
							callback.onResponse(ApiClient.ResultCallback.CODE_SUCCESS, info, "");
						}
					});
				} catch (Exception e) {
					// Any exception while parsing or filling UserInfo resets the state to LOGOUT
					// and reports CODE_PARSE_ERROR. Fields set before the exception stay in
					// UserInfo.
					LOG.error("login response", e);
					loginState = LOGIN_STATE_VALUE.LOGOUT;
					callback.onResponse(ApiClient.ResultCallback.CODE_PARSE_ERROR, null, "解析数据出错！");
				}
			}
		});
	}

	/**
	 * 退出登录：清除会话和保存的密码，通知各页面账号已变化
	 */
	public void logout() {
		loginState = LOGIN_STATE_VALUE.LOGOUT;
		// Only the password is removed; the user id is kept.
		getPrefs().edit().remove(PASSWORD_KEY).commit();
		GameApp.getAccountManager(getContext()).reset();
		// Sent after reset so that listeners reading AppSession on CHANGE_2 see the cleared
		// account.
		AppSession.notifyChange(AppSession.CHANGE_2);
	}
}
