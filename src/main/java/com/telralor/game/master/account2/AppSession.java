/*
 * Holds the current session's in-memory state and per-user preferences: the user info object,
 * roles grouped by game, lazily created helper managers and several display and login flags.
 * fetchRoles loads roles, and on a status of 1 parseRoles rebuilds roleMap and then marks one role
 * per game as selected using the key saved by setDefaultRole. addRole and removeLocalRole edit
 * that same map. Preferences go to a file named by getPrefsName, so which file is used depends on
 * the login state and user id at each call; auto login uses a fixed file instead. Role edits call
 * the static notifyChange, which stamps a change time in SettingsStore and, for some change codes,
 * resets other caches.
 */
package com.telralor.game.master.account2;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.telralor.game.GameApp;
import com.telralor.game.SettingsStore;
import com.telralor.game.master.ResultListener;
import com.telralor.game.master.account.PriceInputPanel;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.LimitCache;
import com.telralor.game.roots.BaseManager;
import com.telralor.game.ui.user.gesture.gestureview.GestureLock;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app 当前场景， 包括网络数据缓存
 *
 */
public class AppSession extends BaseManager {
	private static final Logger LOGGER = Logger.getLogger(AppSession.class);

	/**
	 * Change codes passed to notifyChange; only CHANGE_1 and CHANGE_2 trigger extra cache resets
	 * there, and the role edits in this class pass CHANGE_4.
	 */
	public static final int CHANGE_0 = 0;
	public static final int CHANGE_1 = 1;
	public static final int CHANGE_2 = 2;
	public static final int CHANGE_3 = 3;
	public static final int CHANGE_4 = 4;
	public static final int CHANGE_5 = 5;

	/**
	 * Fixed preferences file used only for the auto login flag, so that flag is shared by every
	 * account, unlike the files named by getPrefsName.
	 */
	private static final String PHONE_COMMON_INFO_SPF_NAME = "Phone_Common_Info_Spf";
	/**
	 * SettingsStore key under which notifyChange writes the current time in milliseconds as a
	 * string; getStoredUserData reads it back.
	 */
	private static final String USER_DATA_CHANGED_KEY = "UserDataChanged";

	/**
	 * Created by the first requestUserInfo and dropped by reset; other code reaches it through
	 * getLoadedUserInfoManager only once it reports loaded.
	 */
	UserInfoManager userInfoManager;
	/**
	 * Created by the first requestBankCards and reused afterwards with a new callback attached;
	 * reset leaves it in place.
	 */
	BankCardManager bankCardManager;
	private UserInfo userInfo;
	/**
	 * Roles grouped by game name, built by parseRoles or addRole and edited by setDefaultRole and
	 * removeLocalRole; stays null until one of those creates it.
	 */
	private Map<String, List<RoleInfo.RoleDetail>> roleMap;
	/**
	 * Per-key role cache read and filled only by getRoleDetail; parseRoles and reset do not touch
	 * it.
	 */
	private Map<String, RoleInfo.RoleDetail> roleById;

	private GestureLock gestureView;

	@Override
	public void onInit() {
	}

	public AppSession(Context context) {
		super(context);
	}

	/**
	 * When logged in, the hashed user id from getEncodedUserId is appended to the prefix, so each
	 * account reads and writes its own preferences file; when logged out one fixed name is
	 * returned, shared by all logged-out state.
	 */
	String getPrefsName() {
		if (GameApp.getLoginManager(getContext()).isLoggedIn()) {
			return String.format("personal_Common_Info%s", getUserInfo().getEncodedUserId());
		} else {
			return "personal_Common_Info%s";
		}

	}

	/**
	 * After this, the next getUserInfo call creates a blank UserInfo and the next requestUserInfo
	 * builds a new UserInfoManager.
	 */
	public void reset() {
		if (this.roleMap != null) {
			this.roleMap.clear();
		}
		this.userInfo = null;
		userInfoManager = null;

	}

	/**
	 * Never returns null: a blank UserInfo is created on demand, so callers may receive an object
	 * whose fields still hold their defaults.
	 */
	public UserInfo getUserInfo() {
		if (this.userInfo == null) {
			this.userInfo = new UserInfo();
		}

		return this.userInfo;
	}

	/**
	 * Looks up the key in roleById. When nothing is found and create is true, it stores and
	 * returns a placeholder entry with the fixed role text, game set to the key and empty region,
	 * server, faction and OS, so later calls with the same key return that same object. When
	 * nothing is found and create is false, it returns null.
	 */
	public RoleInfo.RoleDetail getRoleDetail(String key, boolean create) {

		RoleInfo.RoleDetail detail = null;
		if (roleById != null)
			detail = roleById.get(key);

		// 如果没有数据, 创建游客角色
		if (detail == null && create) {
			// 创建Map容器
			if (this.roleById == null) {

				this.roleById = new HashMap<String, RoleInfo.RoleDetail>();
			}

			// 加入游客数据到map容器
			detail = new RoleInfo.RoleDetail();
			detail.role = "游客";
			detail.game = key;
			detail.region = "";
			detail.server = "";
			detail.faction = "";
			detail.gameOs = "";
			this.roleById.put(key, detail);
		}

		return detail;
	}

	/**
	 * Returns the first role in the game's list whose selected flag is set, or the first role in
	 * the list when none is selected; returns null when the game has no roles or roles were never
	 * loaded.
	 */
	public RoleInfo.RoleDetail getSelectedRole(String gameName, @Nullable Integer outdex) {

		List<RoleInfo.RoleDetail> list = getRoles(gameName);
		if (list != null && list.size() > 0) {

            Integer index = 0;
            RoleInfo.RoleDetail result = null;
            for (RoleInfo.RoleDetail role : list) {
                if (role.selected) {
                    result = role;
                    if (outdex != null) {
                    	index ++;
					}
                    break;
                } else {
                	index ++;
				}
            }

            if (result == null) {
                result = list.get(0);
            }

            return result;
		} else {
			return null;
		}
	}

	/**
	 * Returns the list object held in roleMap itself, so any change a caller makes to it changes
	 * the session's roles.
	 */
	public List<RoleInfo.RoleDetail> getRoles(String gameName) {
		if (this.roleMap != null) {
			return this.roleMap.get(gameName);
		} else {
			return null;
		}
	}

	/**
	 * Sets selected on every role whose key matches roleKey ignoring case and clears it on all
	 * others. It then commits the key under the game name, and the game under DEFAULT_GAME_KEY, to
	 * the per-user preferences. A null game or key removes the game's stored entry instead.
	 * Nothing is saved when roles for the game are not loaded, yet notifyChange(CHANGE_4) runs in
	 * every case.
	 */
	public void setDefaultRole(String gameName, String roleKey) {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saver.edit();

		if (gameName == null || roleKey == null) {
			editor.remove(gameName);
			editor.commit();
		} else {
			if (this.roleMap != null) {
				List<RoleInfo.RoleDetail> list = this.roleMap.get(gameName);
				if (list != null) {
					for (RoleInfo.RoleDetail role : list) {
						if (!role.key.equalsIgnoreCase(roleKey)) {
							role.selected = false;
						} else {
							role.selected = true;
						}
					}

					editor.putString(gameName, roleKey);
					editor.putString(DEFAULT_GAME_KEY, gameName);
					editor.commit();

				}
			}
		}

		this.notifyChange(CHANGE_4);
	}

	/**
	 * True only when the loaded roles for the game include a key matching ignoring case; any null
	 * argument or unloaded roles give false.
	 */
	public boolean hasRole(String gameName, String roleKey) {
		if (gameName == null || roleKey == null || this.roleMap == null) {
			return false;
		}

		List<RoleInfo.RoleDetail> list = this.roleMap.get(gameName);
		if (list == null) {
			return false;
		} else {
			for (RoleInfo.RoleDetail role : list) {
				if (role.key.equalsIgnoreCase(roleKey)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Preferences key that holds the game name from the most recent setDefaultRole call that found
	 * loaded roles.
	 */
	static final String DEFAULT_GAME_KEY = "roledefaultgame";

	/**
	 * Reports 1 on success and 2 on any failure. A network failure passes the client's message,
	 * while a status other than 1 or malformed JSON passes an empty message.
	 */
	public void fetchRoles(final ApiClient.ResultCallback callback) {
		String url = String.format("%s/mall/index.php/player/gameroles/my_roles", ApiClient.httpsBaseUrl);
		GameApp.getApiClient(getContext()).get2(url, null, null, true, new ApiClient.StringCallback() {

			@Override
			public void onResult(int code, String message) {
				callback.onResult(2, message);
			}

			@Override
			public void onSuccess(String str) {
				try {
					JSONObject json = new JSONObject(str);
					if (json.getInt("status") == 1) {
						// Parsing finishes before the callback, so the caller already sees the new
						// roleMap when it gets 1.
						parseRoles(json);
						callback.onResult(1, "");
					} else {
						callback.onResult(2, "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult(2, "");
				}

			}
		});
	}

	/**
	 * The map is cleared before parsing. A JSON error partway through therefore leaves only the
	 * roles parsed before it, and selectDefaultRoles is skipped. Roles are grouped by their game
	 * field, in server order within each game.
	 */
	private void parseRoles(JSONObject json) {
		if (this.roleMap == null) {
			this.roleMap = new HashMap<String, List<RoleInfo.RoleDetail>>();
		} else {
			this.roleMap.clear();
		}

		try {
			JSONArray arr = json.getJSONArray("roles");
			int count = arr.length();
			for (int i = 0; i < count; ++i) {
				JSONObject obj = arr.getJSONObject(i);

				RoleInfo.RoleDetail role = new RoleInfo.RoleDetail();
				role.id = JsonUtil.getString(obj, "id", "");
				role.game = JsonUtil.getString(obj, "game", "");
				role.role = JsonUtil.getString(obj, "role", "");
				role.region = JsonUtil.getString(obj, "region", "");
				// Several JSON key names differ from the field they fill, as on this and the next
				// lines.
				role.faction = JsonUtil.getString(obj, "zhenying", "");
				role.title = JsonUtil.getString(obj, "sex", "");
				role.profession = JsonUtil.getString(obj, "zhiye", "");
				role.server = JsonUtil.getString(obj, "server", "");
				role.equipment = JsonUtil.getString(obj, "zhuangbei", "");
				role.race = JsonUtil.getString(obj, "zhongzu", "");
				role.talent = JsonUtil.getString(obj, "tianfu", "");
				role.gameOs = JsonUtil.getString(obj, "game_os", "");

				// Called once all fields are filled and before the role is stored; the key-based
				// lookups in this class compare role.key.
				role.buildKey();
				List<RoleInfo.RoleDetail> list = this.roleMap.get(role.game);
				if (list == null) {
					list = new ArrayList<RoleInfo.RoleDetail>();
					list.add(role);
					this.roleMap.put(role.game, list);
				} else {
					list.add(role);
				}
			}

			this.selectDefaultRoles();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each game, it sets selected on the first role whose key exactly equals the key saved
	 * under the game name, case-sensitively. It falls back to the first role when nothing is saved
	 * or no key matches. Flags are only set here, never cleared.
	 */
	private void selectDefaultRoles() {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		for (Map.Entry<String, List<RoleInfo.RoleDetail>> entry : this.roleMap.entrySet()) {
			String roleSelectedKey = saver.getString(entry.getKey(), "");
			List<RoleInfo.RoleDetail> roles = entry.getValue();
			if (roles == null || roles.size() <= 0) {
				continue;
			}

			boolean selected = false;
			if (!roleSelectedKey.isEmpty()) {
				for (RoleInfo.RoleDetail role : roles) {
					if (role.key.equals(roleSelectedKey)) {
						role.selected = true;
						selected = true;
						break;
					}
				}
			}

			if (selected == false) {
				roles.get(0).selected = true;
			}
		}
	}

	// 添加本地roles数据
	public boolean addRole(RoleInfo.RoleDetail role) {
		// Appends a locally built role to its game's list without contacting the server. It does
		// not check for duplicates or change other roles' selection, and it always returns true.
		if (this.roleMap == null) {
			this.roleMap = new HashMap<String, List<RoleInfo.RoleDetail>>();
		}

		List<RoleInfo.RoleDetail> list = this.roleMap.get(role.game);
		if (list == null) {
			list = new ArrayList<RoleInfo.RoleDetail>();
			list.add(role);
			this.roleMap.put(role.game, list);
		} else {
			list.add(role);
		}

		this.notifyChange(CHANGE_4);

		return true;
	}

	// 请求服务端删除account role
	public void removeRole(RoleInfo.RoleDetail role, ApiClient.ResultCallback callback) {
		// Only asks the server to remove the role identified by game, role and server; the local
		// roleMap is changed separately by removeLocalRole.
		ParamList param = new ParamList();
		param.addParam("game", role.game);
		param.addParam("role", role.role);
		param.addParam("server", role.server);

		String url = String.format("%s/mall/index.php/player/gameroles/remove", ApiClient.httpsBaseUrl);
		GameApp.getApiClient(getContext()).post2(url, param, true, callback);
	}

	public boolean removeLocalRole(RoleInfo.RoleDetail role) {
		// Removes the first role in the game's list whose key exactly equals role.key, then
		// notifies CHANGE_4. It returns false without notifying when roles are unloaded, the game
		// is unknown or no key matches.
		if (this.roleMap == null) {
			return false;
		}

		List<RoleInfo.RoleDetail> list = this.roleMap.get(role.game);
		if (list == null) {

		} else {
			for (Iterator<RoleInfo.RoleDetail> iterator = list.iterator(); iterator.hasNext();) {
				RoleInfo.RoleDetail roleInfo = iterator.next();
				if (roleInfo.key.equals(role.key)) {
					iterator.remove();
					this.notifyChange(CHANGE_4);
					return true;
				}
			}
		}

		return false;
	}

	public GestureLock getGestureView() {
		// One GestureLock is created with this session's context on first call and reused
		// afterwards.
		if (gestureView == null) {
			gestureView = new GestureLock(getContext());
		}
		return gestureView;
	}

	/**
	 * Both keys live in the per-user preferences file, so logging in, logging out or switching
	 * account changes which stored value is read.
	 */
	String playerDetailKey = "PlayerDatailShow";
	String sellerDetailKey = "SellerDatailShow";

	/**
	 * 设置买家端商品详情样式
	 *
	 * @param isPlayerDetailShow
	 */
	public void setPlayerDetailShow(boolean isPlayerDetailShow) {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saver.edit();

		editor.putBoolean(playerDetailKey, isPlayerDetailShow);

		editor.commit();
	}

	/**
	 * 获取买家端商品详情样式, 默认为true
	 */
	public boolean isPlayerDetailShow() {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		return saver.getBoolean(playerDetailKey, true);
	}

	/**
	 * 设置卖家端商品详情样式
	 *
	 * @param isPlayerDetailShow
	 */
	public void setSellerDetailShow(boolean isPlayerDetailShow) {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saver.edit();

		editor.putBoolean(sellerDetailKey, isPlayerDetailShow);

		editor.commit();
	}

	/**
	 * 获取卖家端商品详情样式, 默认为false
	 */
	public boolean isSellerDetailShow() {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		return saver.getBoolean(sellerDetailKey, false);
	}

	public void requestUserInfo(ResultListener listener) {
		// If a manager already exists and reports loaded, no request is made and only
		// listener.setBusy(true) is called. Otherwise the existing manager is reattached to the
		// new listener, or a new one is created, and fetchUserInfo starts a request.
		if (this.userInfoManager != null && this.userInfoManager.isLoaded()) {
			listener.setBusy(true);
		} else {
			if (this.userInfoManager == null) {
				this.userInfoManager = new UserInfoManager(getContext(), listener);
			} else {
				this.userInfoManager.attach(getContext(), listener);
			}

			this.userInfoManager.fetchUserInfo();
		}
	}

	public UserInfoManager getLoadedUserInfoManager() {
		// Null until a UserInfoManager exists and reports loaded, so callers must handle null
		// while the first request is still running.
		if (this.userInfoManager != null && this.userInfoManager.isLoaded()) {
			return this.userInfoManager;
		} else {
			return null;
		}
	}

	/**
	 * 重新获取用户信息（工作室、VIP、店铺、推广状态），成功时回调 CODE_SUCCESS 和当前用户
	 */
	public void refreshUserInfo(final PriceInputPanel.ResponseCallback callback) {
		// A network failure forwards the client's code and message. A status other than 1 maps to
		// CODE_FAILURE with the server's msg, and unparsable JSON maps to CODE_PARSE_ERROR.
		String url = String.format("%s/mall/index.php/user/view_user_info", ApiClient.httpsBaseUrl);
		GameApp.getApiClient(getContext()).post3(url, null, true, new ApiClient.StringCallback() {

			@Override
			public void onResult(int code, String message) {
				callback.onResponse(code, null, message);
			}

			@Override
			public void onSuccess(String str) {
				try {
					JSONObject json = new JSONObject(str);
					if (json.getInt(ApiClient.STATUS_KEY) != 1) {
						callback.onResponse(ApiClient.ResultCallback.CODE_FAILURE, null, JsonUtil.getString(json, "msg", ""));
						return;
					}

					// Updates the shared UserInfo in place, so every holder of getUserInfo sees
					// the new studio and VIP fields.
					UserInfo info = getUserInfo();
					info.parseStudio(json);
					callback.onResponse(ApiClient.ResultCallback.CODE_SUCCESS, info, "");
				} catch (JSONException e) {
					LOGGER.error("refreshUserInfo", e);
					callback.onResponse(ApiClient.ResultCallback.CODE_PARSE_ERROR, null, "解析数据出错！");
				}
			}
		});
	}



	public void setPersonalBank(String value) {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		// A null or empty value removes the entry, so getPersonalBank then returns an empty
		// string.
		if (value == null || value.isEmpty()) {
			SharedPreferences.Editor editor = saver.edit();
			editor.remove("personalbank");
			editor.commit();
		} else {
			SharedPreferences.Editor editor = saver.edit();
			editor.putString("personalbank", value);
			editor.commit();
		}
	}

	public String getPersonalBank() {
		SharedPreferences saver = getContext().getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
		return saver.getString("personalbank", "");
	}

	public void requestBankCards(boolean daili, BankCardManager.BankCardCallback callback) {
		// Cached cards satisfy the request at once only when daili is false and the manager is
		// loaded. daili set to true always calls requestCards, reusing the existing manager with
		// the new callback attached.
		if (!daili && this.bankCardManager != null && this.bankCardManager.isLoaded()) {
			callback.onComplete(true);
		} else {
			if (this.bankCardManager == null) {
				this.bankCardManager = new BankCardManager(getContext(), callback);
			} else {
				this.bankCardManager.attach(getContext(), callback);
			}

			this.bankCardManager.requestCards();
		}
	}

	public BankCardManager getBankCardManager() {
		// Null until a BankCardManager exists and reports loaded.
		if (this.bankCardManager != null && this.bankCardManager.isLoaded()) {
			return this.bankCardManager;
		} else {
			return null;
		}
	}

	/**
	 * Stored in the fixed PHONE_COMMON_INFO_SPF_NAME file rather than the per-user one, and read
	 * as true when never set.
	 */
	String autoLoginKey = "auto_login";

	/**
	 * 设置是否自动登录(false不自动登录,true自动登录)-默认为true
	 */
	public void setAutoLogin(boolean isAuto) {
		SharedPreferences saver = getContext().getSharedPreferences(PHONE_COMMON_INFO_SPF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saver.edit();

		editor.putBoolean(autoLoginKey, isAuto);
		editor.commit();
	}

	/**
	 * 获得是否自动登录
	 */
	public boolean isAutoLogin() {
		SharedPreferences saver = getContext().getSharedPreferences(PHONE_COMMON_INFO_SPF_NAME, Context.MODE_PRIVATE);

		return saver.getBoolean(autoLoginKey, true);
	}

	public static void notifyChange(int change) {
		// Every call overwrites the timestamp. CHANGE_1 also resets LimitCache, and CHANGE_2
		// resets both LimitCache and the RedDotManager sign-in state; for example, CHANGE_4 only
		// updates the timestamp.
		SettingsStore.put(USER_DATA_CHANGED_KEY, "" + System.currentTimeMillis());
		if (change == CHANGE_1 || change == CHANGE_2) {
			LimitCache.getInstance().reset();

			if (change == CHANGE_2) {
				RedDotManager.getInstance().reset();
			}
		}
	}

	public static boolean isDifferentUser(@Nullable String userId) {

		// Null or empty ids, and a missing stored value, count as different; otherwise the id is
		// compared exactly with the value stored under USER_DATA_CHANGED_KEY.
		if (userId == null || userId.equals("")) {
			return true;
		}

		String cache = getStoredUserData();
		if (cache == null) {
			return true;
		} else {
			return !cache.equals(userId);
		}
	}

	public static String getStoredUserData() {
		// Returns whatever notifyChange last wrote, or null when nothing has been stored.
		String value = SettingsStore.get(USER_DATA_CHANGED_KEY);
		if (value == null) {
			value = SettingsStore.get(USER_DATA_CHANGED_KEY);
		}

		return value;
	}

}
