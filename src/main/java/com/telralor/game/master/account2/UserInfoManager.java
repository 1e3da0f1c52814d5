/*
 * Keeps the user's profile as a string map keyed by server field names, fills it from the mall API
 * and sends chosen fields back. fetchUserInfo leads to onFetchResponse and parseUserInfo, which
 * store every top-level response field and copy real-name and live-streaming state into the
 * account manager's UserInfo. The two update methods serialize selected map entries into a
 * json_user parameter and report the server's msg through the ResultListener. Sensitive fields are
 * kept encrypted in the map: setSensitiveValue encrypts them on the way in and getValue decrypts
 * them on the way out.
 */
package com.telralor.game.master.account2;

import android.content.Context;

import com.telralor.game.GameApp;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.ResultListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人信息管理类（完善资料）
 */
public class UserInfoManager {
	// 用户昵称
	public static final String KEY_NICKNAME = "nickname";
	// 用户邮箱
	public static final String KEY_MAIL = "mail";
	// 用户qq
	public static final String KEY_QQ = "qq";
	// 用户微信
	public static final String KEY_WEIXIN = "weixin";
	// 用户真实姓名
	public static final String KEY_REAL_NAME = "real_name";
	// 用户身份证
	public static final String KEY_IDCARD = "idcard";
	// 用户交易密码
	public static final String KEY_TRADE_PASSWORD = "trade_password";
	// 用户直播平台
	public static final String KEY_ZHIBO_PLATFORM = "zhibo_platform";
	// 用户直播号
	public static final String KEY_ZHIBO_NUMBER = "zhibo_number";

	boolean loaded = false;

	private Context context = null;
	/**
	 * Values under sensitive keys must already be in encrypted form, because getValue passes any
	 * non-empty one to decrypt, including values stored through setValue or copied from a fetch.
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	private ResultListener listener;

	public UserInfoManager(Context cxt, ResultListener listener) {
		this.context = cxt;
		this.listener = listener;
	}

	public void attach(Context cxt, ResultListener listener) {
		this.context = cxt;
		this.listener = listener;
	}

	public void fetchUserInfo() {
		String url = String.format("%s/mall/index.php/user/view_user_info", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, true, 1);
		request.setListener(new CallbackListener() {
			@Override
			public boolean isActive() {
				return isListenerReady();
			}

			@Override
			public void onCallback(Object sender, String result, boolean success) {
				onFetchResponse(result, success);
			}
		});
		request.send();
	}

	/**
	 * Replaces the current listener before sending, so the result goes to this caller; null keys
	 * send every stored value.
	 */
	public void updateUserInfo(ResultListener listener, String[] keys) {
		this.listener = listener;
		String url = String.format("%s/mall/index.php/user/update_user_info", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, true, 1);
		request.setListener(new CallbackListener() {
			@Override
			public boolean isActive() {
				return isListenerReady();
			}

			@Override
			public void onCallback(Object sender, String result, boolean success) {
				onUpdateResponse(result, success);
			}
		});
		request.addParam("json_user", buildJsonBody(keys));
		request.send();
	}

	/**
	 * Same flow as updateUserInfo, but sent to the key-info endpoint.
	 */
	public void updateUserKeyInfo(ResultListener listener, String[] keys) {
		this.listener = listener;
		String url = String.format("%s/mall/index.php/user/update_user_key_info", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, true, 1);
		request.setListener(new CallbackListener() {
			@Override
			public boolean isActive() {
				return isListenerReady();
			}

			@Override
			public void onCallback(Object sender, String result, boolean success) {
				onUpdateResponse(result, success);
			}
		});
		request.addParam("json_user", buildJsonBody(keys));
		request.send();
	}

	/**
	 * Serves both as the request's isActive check and as the gate in the response handlers, so a
	 * missing or disabled listener causes the response to be dropped.
	 */
	public boolean isListenerReady() {
		if (this.listener == null) {
			return false;
		}

		if (!this.listener.isEnabled()) {
			return false;
		}

		return true;
	}

	/**
	 * loaded reflects transport success only; the listener's setBusy receives the parse result.
	 */
	public void onFetchResponse(String result, boolean success) {
		if (!isListenerReady() || this.listener == null) {
			return;
		}

		loaded = success;
		if (success) {
			success = parseUserInfo(result);
		}
		listener.setBusy(success);
	}

	/**
	 * The reported flag needs both transport success and a success status in the body; msg is read
	 * even on failure and stays empty when the body is not JSON.
	 */
	public void onUpdateResponse(String result, boolean success) {
		if (!isListenerReady() || this.listener == null) {
			return;
		}

		if (success) {
			success = ResponseUtil.isSuccess((JSONObject)null, result);
		}

		String message = "";
		try {
			JSONObject json = new JSONObject(result);
			message = JsonUtil.getString(json, "msg", "");
		}
		catch (JSONException e) {
		}

		listener.showResult(success, message);
	}

	private boolean isSensitiveKey(String key) {
		String[] sensitiveKeys = {KEY_MAIL, KEY_QQ, KEY_WEIXIN, KEY_IDCARD, KEY_TRADE_PASSWORD};
		boolean result = false;
		for (int i = 0; i < sensitiveKeys.length; i++) {
			if (key.equals(sensitiveKeys[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

	public int getValueCount() {
		return values.size();
	}

	public String getValue(String key) {
		String value = values.get(key);
		if (value == null || value.length() == 0) {
			value = "";
		}
		else if (isSensitiveKey(key)) {
			value = CryptoUtil.decrypt(value);
		}

		return value;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public void setSensitiveValue(String key, String value) {
		values.remove(key);

		// 敏感信息加密
		if (isSensitiveKey(key)) {
			value = CryptoUtil.encrypt(value);
		}

		setValue(key, value);
	}

	/**
	 * With null keys, every entry is written, and a null value is written as the text "null". With
	 * keys, only those present in the map are written, in the given order: keys {"nickname","qq"}
	 * with only nickname stored give {"nickname":"Tom"}. When nothing was written, the result is
	 * an empty string rather than "{}".
	 */
	private String buildJsonBody(String[] keys) {
		StringBuilder builder = new StringBuilder();
		builder.append('{');
		int count = 0;
		if (keys == null) {
			int size = values.size();
			int index = 0;
			Set<Map.Entry<String, String>> entries = values.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				builder.append(String.format("%s:%s", JSONObject.quote(entry.getKey()), JSONObject.quote(String.valueOf(entry.getValue()))));
				count++;
				if (index != size - 1) {
					builder.append(',');
				}
				index++;
			}
		}
		else {
			int size = keys.length;
			int index = 0;
			for (int i = 0; i < size; i++) {
				String value = values.get(keys[i]);
				if (value != null) {
					if (index > 0) {
						builder.append(',');
					}
					builder.append(String.format("%s:%s", JSONObject.quote(keys[i]), JSONObject.quote(value)));
					count++;
					index++;
				}
			}
		}
		builder.append('}');
		return count == 0 ? "" : builder.toString();
	}

	/**
	 * Only a failed status check returns false; a JSON error is printed and the method still
	 * returns true.
	 */
	private boolean parseUserInfo(String result) {
		try {
			JSONObject user = new JSONObject(result);
			if (!ResponseUtil.isSuccess(user, result)) {
				return false;
			}

            Iterator<String> keys = user.keys();
            while (keys.hasNext()) {
                String key = keys.next();
				Object value = user.opt(key);

				setValue(key, toStringValue(value));
            }

			// 取现信息（真实姓名、身份证）添加后不能修改; 填写了直播号即开通直播
			UserInfo info = GameApp.getAccountManager(context).getUserInfo();
			info.realName = getValue(KEY_REAL_NAME);
			info.withdrawInfoState = info.realName.isEmpty() ? 0 : 1;
			info.zhiboEnabled = !getValue(KEY_ZHIBO_NUMBER).isEmpty();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Strings pass through and other values use their text, so 42 becomes "42". org.json's NULL
	 * marker, whose text is "null", becomes null, and getValue later reads it back as "".
	 */
	String toStringValue(Object value) {
		String result = null;
		if (value instanceof String) {
			result = (String)value;
		}
		else if (value != null) {
			String text = String.valueOf(value);
			if (text == null || !text.equals("null")) {
				result = text;
			}
		}
		return result;
	}

	boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * 个人信息是否填写完毕
	 *
	 * @return true - 昵称、qq填完
	 *         false - 没有填完
	 */
	public boolean hasNicknameAndQq() {
		if (getValue(KEY_NICKNAME).isEmpty() || getValue(KEY_QQ).isEmpty()) {
			return false;
		}

		return true;
	}
}
