/*
 * Lazily creates one process-wide HomeDataManager and starts it. Every data query and setter is
 * forwarded to it; while it is absent, each falls back to null, zero, an empty string or no
 * action. init must run first: it stores the listener and starts the data manager, whose update
 * callback records readiness and registers this object with the credit service. After that, each
 * state change from the credit service calls refreshListeners. That pushes readiness to the
 * listener, then fetches notices, relays each one through the listener's findRank and calls
 * onRefresh when the fetch is finished.
 */
package com.telralor.game.master.live;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.NoticeManager;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.live.credit.CreditServiceHolder;
import com.telralor.game.roots.BaseRoomManager;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 直播管理器
 */
public class LiveRoomManager extends BaseRoomManager implements GameConfig.GameDataSource, CreditServiceHolder.StateListener {

	// 游戏类型
	public static enum GameType {
		EnGameType_Pc, EnGameType_Phone
	}

	public static interface Listener {
		boolean isActive();

		void onReadyChanged(boolean ready);

		void onRefresh();

		void findRank(String category, String displayName);
	}

	private static final Logger LOG = Logger.getLogger(LiveRoomManager.class);

	/**
	 * Static, so every instance shares it. It is created once in init and nothing here resets it.
	 */
	private static HomeDataManager sDataManager = null;

	/**
	 * Set from the data manager's update result. Read by isReady and sent to the listener on each
	 * credit-service state change.
	 */
	private boolean ready = false;
	private Listener listener;

	public static final String GAME_TAG_KEY = "auction_GameTag";
	public static final String ITEM_CODE_KEY = "auction_ItemCode";
	/**
	 * Keyed by platform label. Each value is a format template with one %s for the room id, meant
	 * for String.format(template, id).
	 */
	public Map<String, String> roomUrls = new ArrayMap<String, String>();

	// 构造
	// =============================================================================
	public LiveRoomManager(Context context) {
		super(context);

		this.roomUrls.put("斗鱼", "http://www.douyu.com/%s");
		this.roomUrls.put("熊猫", "http://www.panda.tv/%s");
		this.roomUrls.put("战旗", "http://www.zhanqi.tv/%s");
		this.roomUrls.put("虎牙", "http://www.huya.com/%s");
		this.roomUrls.put("龙珠", "http://star.longzhu.com/%s");
		this.roomUrls.put("全民", "http://www.quanmin.tv/v/%s");
		this.roomUrls.put("悟空", "http://www.5kong.tv/%s");
		this.roomUrls.put("触手", "http://chushou.tv/room/%s.htm");
	}

	@Override
	public boolean isActive() {
		return true;
	}

	public boolean isReady() {
		return ready;
	}

	public HomeDataManager getDataManager() {
		return sDataManager;
	}

	public void init(GameType gameType, Listener listener) {
		this.listener = listener;
		// Only the first init creates the manager. Later calls reuse it but still call start again
		// with a fresh update listener.
		if (sDataManager == null) {
			sDataManager = new HomeDataManager();
		}

		sDataManager.start(new HomeDataManager.UpdateListener() {
			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void onUpdate(boolean ok) {
				// ready follows ok even when it is false. Registration with the credit service
				// happens either way, and from then on onStateChanged drives listener refreshes.
				ready = ok;
				CreditServiceHolder.getInstance().register(1, LiveRoomManager.this);
			}
		});
	}

	@Override
	public void onStateChanged(int reason, boolean isReady) {
		// reason and isReady are ignored; the listener receives the stored ready value instead.
		refreshListeners();
	}

	private void refreshListeners() {
		// The listener is null until init runs, and an inactive listener is skipped.
		if (listener != null && listener.isActive()) {
			listener.onReadyChanged(ready);
		}
		// The notice fetch runs on every refresh whatever the listener's state, so each callback
		// below checks the listener again on its own.
		NoticeManager.getInstance().fetchNotices(new NoticeManager.NoticeListener() {

			@Override
			public void onNoticeReady(String category, String noticeText) {

				if (listener != null && listener.isActive()) {
					// The notice text is passed as the display name.
					listener.findRank(category, noticeText);
				}
			}

			@Override
			public void onFinished() {
				if (listener != null && listener.isActive()) {
					listener.onRefresh();
				}
			}
		});
	}

	/**
	 * Returns 2 when "phone_" appears anywhere in the code, otherwise 1. For example, "x_phone_1"
	 * gives 2 and "pc_1" gives 1. A null code throws NullPointerException.
	 */
	public static int getPlatformType(String itemCode) {
		if (itemCode.indexOf("phone_") >= 0) {
			return 2;
		} else {
			return 1;
		}
	}

	// 获取数据
	// =============================================================================
	@Override
	public SaleItem findRank(String category, String display) {
		// Like the other data methods below, this only delegates to the shared manager and falls
		// back to a default until init has created it.
		if (sDataManager != null) {
			return sDataManager.findRank(category, display);
		}
		return null;
	}

	@Override
	public GameConfig findGame(String displayName) {
		if (sDataManager != null) {
			return sDataManager.findGame(displayName);
		}

		return null;
	}

	@Override
	public String resolveUrl(String url) {
		if (sDataManager != null) {
			return sDataManager.resolveUrl(url);
		}
		// Returns an empty string, not null, when no manager exists.
		return "";
	}

	@Override
	public HomeCatalog getProductPost(String gameName) {
		if (sDataManager != null) {
			return sDataManager.getProductPost(gameName);
		}
		return null;
	}

	// 设置数据
	// =============================================================================
	@Override
	public int countByType(GameType type) {
		if (sDataManager != null) {
			return sDataManager.countByType(type);
		}

		// Zero here cannot be told apart from a real empty count.
		return 0;
	}

	@Override
	public void setGames(GameType type, GameConfig[] games) {
		// Before init, the games are dropped without notice.
		if (sDataManager != null) {
			sDataManager.setGames(type, games);
		}
	}

	@Override
	public void putTradeInfo(String key, HomeDataManager.DataListener listener) {
		if (sDataManager != null) {
			// Before init, the listener is never registered, so it will get no callbacks from
			// here.
			sDataManager.putTradeInfo(key, listener);
		}
	}

	@Override
	public int getSortIndex(String displayName) {
		if (sDataManager != null) {
			return sDataManager.getSortIndex(displayName);
		}

		return 0;
	}

	@Override
	public GameConfig findGameByIndex(GameType type, int index) {

		if (sDataManager != null) {
			return sDataManager.findGameByIndex(type, index);
		}

		return null;
	}
}
