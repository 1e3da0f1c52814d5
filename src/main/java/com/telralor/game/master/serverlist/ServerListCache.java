/*
 * A lazily created single instance hands out one ServerListInfo per list name, creating and
 * storing it on the first request, so later calls with the same name get the same object and the
 * entries it has loaded.
 */
package com.telralor.game.master.serverlist;

import java.util.HashMap;

public class ServerListCache {
	private HashMap<String, ServerListInfo> cache;

	private static ServerListCache instance = null;

	private ServerListCache() {
	}

	public static ServerListCache getInstance() {
		if (instance == null) {
			instance = new ServerListCache();
		}

		return instance;
	}

	public ServerListInfo getServerList(String serverListName) {
		ServerListInfo serverList = null;

		if (cache == null) {
			cache = new HashMap<String, ServerListInfo>();
		} else {
			serverList = cache.get(serverListName);
		}
		if (serverList == null) {
			serverList = new ServerListInfo(serverListName);
			cache.put(serverListName, serverList);
		}

		return serverList;
	}
}
