/*
 * Sends account requests for registration, password recovery, password change and
 * verification-code delivery to the mall server, and reports each outcome through one
 * AccountCallback method. Each public entry point builds a ParamList and posts it with a listener
 * from createListener. That listener routes both transport failures and successful bodies into
 * onResponse. onResponse decides success from the JSON body and dispatches by operation type to
 * one notify method. The errorMessage field is shared by every request on an instance: request and
 * requestVcode clear it before posting, failure paths fill it, and the notify methods read it,
 * falling back to a fixed Chinese text when it is empty.
 */
package com.telralor.game.master.account;

import android.content.Context;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.HashUtil;
import com.telralor.game.roots.ContextHolder;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;
import com.telralor.game.master.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRegistrar extends ContextHolder {

	/**
	 * Input for request. Every field starts as an empty string, so fields a caller leaves unset go
	 * out as empty values and encodePassword receives an empty string rather than null.
	 */
	public static class AccountRequest {
		public String userId;
		public String oldPassword;
		public String password;
		public String vcode;
		public String tuiguangId;

		public AccountRequest() {
			this.userId = "";
			this.oldPassword = "";
			this.password = "";
			this.vcode = "";
			this.tuiguangId = "";
		}
	}

	public interface AccountCallback {
		void onRegisterResult(boolean success, String errorMessage);
		void onModifyPasswordResult(boolean success, String errorMessage);
		void onSetPasswordResult(boolean success, String errorMessage);
		void onVcodeResult(boolean success, String errorMessage);
	}

	/**
	 * Operation codes carried through request, createListener and onResponse. request maps only
	 * registerType and findPasswordType to their own URLs; any other value, including
	 * sendVcodeType, takes the modify-password URL.
	 */
	private final int registerType = 1;
	private final int findPasswordType = 2;
	private final int modifyPasswordType = 3;
	private final int sendVcodeType = 4;

	private String errorMessage = "";

	public AccountRegistrar(Context context) {
		super(context);
	}

	public void register(AccountRequest request, AccountCallback callback) {
		request(request, registerType, callback);
	}

	public void findPassword(AccountRequest request, AccountCallback callback) {
		request(request, findPasswordType, callback);
	}

	public void modifyPassword(AccountRequest request, AccountCallback callback) {
		request(request, modifyPasswordType, callback);
	}

	/**
	 * Picks the endpoint, and passes includePublicKey as true to post3 only on the modify-password
	 * branch. The user id goes out three times: raw as userid and phone, and hashed as accid.
	 * Password change sends the encoded new and old passwords; the other types send vcode and the
	 * encoded password. Example: type 2 posts to find_login_password with userid, accid, phone,
	 * tuiguang_id, vcode and password.
	 */
	public void request(AccountRequest request, int type, AccountCallback callback) {
		String url;
		boolean includePublicKey;
		if (type == registerType) {
			url = ApiClient.httpsBaseUrl + "/mall/index.php/user/regist";
			includePublicKey = false;
		} else if (type == findPasswordType) {
			url = ApiClient.httpsBaseUrl + "/mall/index.php/user/find_login_password";
			includePublicKey = false;
		} else {
			url = ApiClient.httpsBaseUrl + "/mall/index.php/user/modify_login_password";
			includePublicKey = true;
		}

		String userId = request.userId;
		String encodedUserId = HashUtil.hash(userId);
		String encodedPassword = ResponseUtil.encodePassword(request.password);

		ParamList paramList = new ParamList();
		paramList.addParam("userid", userId);
		paramList.addParam("accid", encodedUserId);
		paramList.addParam("phone", userId);
		paramList.addParam("tuiguang_id", request.tuiguangId);
		if (type == modifyPasswordType) {
			paramList.addParam("new_password", encodedPassword);
			paramList.addParam("old_password", ResponseUtil.encodePassword(request.oldPassword));
		} else {
			paramList.addParam("vcode", request.vcode);
			paramList.addParam("password", encodedPassword);
		}

		// The listener captures encodedUserId and request so that a successful password change can
		// store the new credential for that account.
		ApiClient.StringCallback listener = createListener(type, encodedUserId, request, callback);
		// Cleared before posting so a message left by an earlier request is not reported for this
		// one.
		this.errorMessage = "";
		GameApp.getApiClient(getContext()).post3(url, paramList, Boolean.valueOf(includePublicKey), listener);
	}

	public void sendRegisterVcode(String phone, AccountCallback callback) {
		requestVcode(phone, "1", callback);
	}

	public void sendFindPasswordVcode(String phone, AccountCallback callback) {
		requestVcode(phone, "2", callback);
	}

	public void sendModifyPasswordVcode(String phone, AccountCallback callback) {
		requestVcode(phone, "3", callback);
	}

	/**
	 * Verification codes use their own string types ("1" register, "2" find password, "3" modify),
	 * which are separate from the int operation codes. The sign is the hash of phone, then type,
	 * then a fixed suffix. For example, phone p with type "2" hashes p followed by "2" and the
	 * suffix.
	 */
	private void requestVcode(String phone, String type, AccountCallback callback) {
		String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/send_vcode";
		ParamList paramList = new ParamList();
		paramList.addParam("phone", phone);
		paramList.addParam("type", type);
		paramList.addParam("sign", HashUtil.hash(String.format("%s%sSIGN_SALT_PLACEHOLDER", new Object[] { phone, type })));

		// The phone fills the encodedUserId slot and request is null; notifyVcode reads neither.
		ApiClient.StringCallback listener = createListener(sendVcodeType, phone, null, callback);
		this.errorMessage = "";
		GameApp.getApiClient(getContext()).post3(url, paramList, Boolean.valueOf(false), listener);
	}

	private ApiClient.StringCallback createListener(int type, String encodedUserId, AccountRequest request, AccountCallback callback) {
		return new ApiClient.StringCallback() {

			@Override
			public void onResult(int code, String message) {
				// Success is not handled here; onSuccess reports it. Any other code stores the
				// server message and reports failure without a body.
				if (code != ApiClient.ResultCallback.CODE_SUCCESS) {
					AccountRegistrar.this.errorMessage = message;
					AccountRegistrar.this.onResponse(callback, type, encodedUserId, request, false, null);
				}
			}

			@Override
			public void onSuccess(String result) {
				AccountRegistrar.this.onResponse(callback, type, encodedUserId, request, true, result);
			}
		};

	}

	/**
	 * A transport success is not enough on its own: the body is parsed, ResponseUtil.isSuccess
	 * decides, and on a server-side failure the body's msg field becomes errorMessage for the
	 * notify step.
	 */
	protected void onResponse(AccountCallback callback, int type, String encodedUserId, AccountRequest request, boolean ok, String result) {
		boolean success = ok;
		JSONObject json = null;
		if (ok) {
			try {
				json = new JSONObject(result);
				success = ResponseUtil.isSuccess(json, result);
				if (!success) {
					this.errorMessage = JsonUtil.getString(json, "msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// findPasswordType reports through onSetPasswordResult; a type matching none of the four
		// reaches no callback.
		if (type == registerType) {
			notifyRegister(callback, success, json);
		} else if (type == findPasswordType) {
			notifySetPassword(callback, success, json);
		} else if (type == modifyPasswordType) {
			notifyModifyPassword(callback, encodedUserId, request, success, json);
		} else if (type == sendVcodeType) {
			notifyVcode(callback, success, json);
		}
	}

	/**
	 * Each notify method reports a fixed text on success; on failure it uses errorMessage when
	 * non-empty, otherwise a fixed failure text.
	 */
	private void notifyRegister(AccountCallback callback, boolean success, JSONObject json) {
		if (success) {
			callback.onRegisterResult(true, "注册成功");
		} else {
			String message = this.errorMessage;
			if (message.length() == 0) {
				message = "注册失败";
			}
			callback.onRegisterResult(false, message);
		}
	}

	private void notifyModifyPassword(AccountCallback callback, String encodedUserId, AccountRequest request, boolean success, JSONObject json) {
		if (success) {
			// The new password is saved under the hashed user id, encoded the same way as in the
			// request, before the caller is told of success.
			GameApp.getLoginManager(getContext()).savePassword(encodedUserId, ResponseUtil.encodePassword(request.password));
			callback.onModifyPasswordResult(true, "修改成功");
		} else {
			String message = this.errorMessage;
			if (message.length() == 0) {
				message = "修改失败";
			}
			callback.onModifyPasswordResult(false, message);
		}
	}

	private void notifySetPassword(AccountCallback callback, boolean success, JSONObject json) {
		if (success) {
			callback.onSetPasswordResult(true, "设置成功");
		} else {
			String message = this.errorMessage;
			if (message.length() == 0) {
				message = "设置失败";
			}
			callback.onSetPasswordResult(false, message);
		}
	}

	private void notifyVcode(AccountCallback callback, boolean success, JSONObject json) {
		if (success) {
			// Success carries an empty message here, unlike the other three results.
			callback.onVcodeResult(true, "");
		} else {
			String message = this.errorMessage;
			if (message.length() == 0) {
				message = "获取验证码失败";
			}
			callback.onVcodeResult(false, message);
		}
	}

}
