/*
 * Sends one-off analytics events to the server's applog endpoints: first clicks on a game or a
 * category, and out-of-stock notices. Click events are deduplicated by a marker key written to
 * SettingsStore after sending, so each key is reported once per install. Both click paths build
 * their request through sendChannelClick. Stock reports carry the game title and, for normal
 * items, the player's server and faction.
 */
package com.telralor.game.master.report;

import com.telralor.game.GameApp;
import com.telralor.game.SettingsStore;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.serverpath.ServerPathFormatter;

import java.util.Calendar;

public class ReportTracker {
	public static void reportGameClick(String gameName) {
		// There is one key per game name, and any stored value blocks further reports, not only
		// "1".
		String setKey = "report_game_click_" + gameName;
		if (SettingsStore.get(setKey) != null) {
			// 一次安装只提交一次数据
			return;
		}
		
		GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameName);
		// An unknown game returns before the marker is written, so it is tried again on the next
		// click.
		if (gameConfig == null) {
			return;
		}
		
		// Game clicks send the fixed category value "100" along with the game's configured title.
		sendChannelClick(gameName, "100", gameConfig.title);
		
		// The marker is written once send has been called, whatever the request's outcome, so a
		// failed send is not repeated.
		SettingsStore.put(setKey, "1");
	}
	
	public static void reportCategoryClick(String gameName, String categoryName, String channelTitle) {
		// Keyed by both names, so the same category under two games is reported separately.
		String setKey = "report_category_click_" + gameName + "_" + categoryName;
		if (SettingsStore.get(setKey) != null) {
			// 一次安装只提交一次数据
			return;
		}
		
		sendChannelClick(gameName, categoryName, channelTitle);
		
		SettingsStore.put(setKey, "1");
	}
	
	/**
	 * The first parameter goes out as "game", and both callers pass the game name.
	 */
	private static void sendChannelClick(String category, String categoryName, String channelTitle) {
		String url = String.format("%s/mall/index.php/applog/log_channel_click", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, true, 1);
		request.addParam("game", category);
		request.addParam("category", categoryName);
		request.addParam("title", channelTitle);
		request.send();
	}
	
	public static void reportNoStock(SaleItem saleItem, String message) {
		// 8-22才有效
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Hours come from the device's default time zone, so 21:59 reports while 22:00 and 07:59
		// do not.
		if (hour < 8 || hour >= 22) {
			return;
		}
		
		if (!GameApp.getLoginManager(null).isLoggedIn()) {
			return;
		}
		
		String roleServer = null;
		String roleZhenying = null;
		if (saleItem.saleType == SaleItem.SaleType.SaleType_Normal) {
			// 如果是常规类型的商品，那么角色名字哪里可以取出角色中服和阵营
			RoleInfo.RoleDetail roleDetail = ServerPathFormatter.getServerInfo(saleItem.gameName);
			if (roleDetail != null) {
				roleServer = roleDetail.server;
				roleZhenying = roleDetail.faction;
			}
		}
		// Items that are not normal, or that have no role detail, send empty strings rather than
		// leaving the fields out.
		if (roleServer == null) {
			roleServer = "";
		}
		if (roleZhenying == null) {
			roleZhenying = "";
		}
		
		// 游戏标题
		GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(saleItem.gameName);
		if (gameConfig == null) {
			return;
		}
		
		// An unknown gameName is skipped above, so gameConfig is set here.
		String url = String.format("%s/mall/index.php/applog/log_nostock", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, true, 1);
		request.addParam("game", saleItem.gameName);
		request.addParam("game_string", gameConfig.title);
		request.addParam("category", saleItem.categoryName);
		request.addParam("title", saleItem.title);
		// The caller's message is sent in the "product" field.
		request.addParam("product", message);
		request.addParam("server", roleServer);
		request.addParam("zhenying", roleZhenying);
		request.send();
	}
}
