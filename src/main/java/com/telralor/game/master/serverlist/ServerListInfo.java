/*
 * Provides the server groups of one named list, read from a JSON file under the app's data path.
 * refresh serves entries already in memory, or the cached file when a settings flag marks a
 * finished download. Otherwise it starts a FileDownloader that writes that file, and onFinished
 * sets the flag and parses the file. Results reach the ServerListCallback through notifyListener,
 * and setListener itself triggers refresh.
 */
package com.telralor.game.master.serverlist;

import com.telralor.game.GameApp;
import com.telralor.game.SettingsStore;
import com.telralor.game.master.FileDownloader;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.util.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 服务器分区信息
public class ServerListInfo implements FileDownloader.DownloadListener {
	public final String updateEventName = "ServerlistInfo_update";

	/**
	 * One region's servers: names, hints and group ids kept side by side, with a hint added for
	 * each name during parsing.
	 */
	public class ServerEntry {
		private String name; //服务器分组名称
		private String hint;
		private ArrayList<String> serverNames = new ArrayList<String>();
		private ArrayList<String> hints = new ArrayList<String>();
		private HashMap<String, Integer> groupIds = new HashMap<String, Integer>();

		public String getName() {
			return name;
		}

		public String getHint() {
			return hint;
		}

		public int getServerCount() {
			return serverNames.size();
		}

		public ArrayList<String> getServerNames() {
			return serverNames;
		}

		/**
		 * Returns null when the hint count differs from the name count, so callers must handle a
		 * missing hint list.
		 */
		public ArrayList<String> getServerHints() {
			if (hints.size() != getServerCount()) {
				return null;
			}

			return hints;
		}

		/**
		 * An unknown name gives group id 0.
		 */
		public int getGroupId(String serverName) {
			Integer groupId = groupIds.get(serverName);
			return groupId != null ? groupId.intValue() : 0;
		}
	}

	private boolean forceRefresh = false;
	private boolean requested = false;

	private String serverListName;

	private String cacheFilePath;

	/**
	 * Limits this instance to five download attempts; once they are spent, refresh reports failure
	 * without downloading again.
	 */
	private int retriesLeft = 5;

	private ArrayList<ServerEntry> entries = new ArrayList<ServerEntry>();

	private FileDownloader requester;
	private ServerListCallback listener;

	public ServerListInfo(String serverListName) {
		this.serverListName = serverListName;
		cacheFilePath = GameApp.getDataPath("/serverlist/");
		cacheFilePath += this.serverListName;
		cacheFilePath += ".json";
	}

	public String getServerListName() {
		return this.serverListName;
	}

	public void setListener(ServerListCallback listener) {
		this.listener = listener;

		refresh();
	}

	public int getEntryCount() {
		return entries.size();
	}

	public ServerEntry getEntry(int index) {
		ServerEntry entry = entries.get(index);
		return entry;
	}

	public ServerEntry findEntry(String serverGroupName) {
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			ServerEntry entry = entries.get(i);
			if (entry.getName().equals(serverGroupName)) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Reads the whole file in one read sized by available(), decodes it as UTF-8 and parses it;
	 * any exception, such as a missing file, yields false.
	 */
	private boolean loadFromCache() {
		String sourcePath = cacheFilePath;
		try {
			File f = new File(sourcePath);
			InputStream in = new FileInputStream(f);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();

			String text = new String(buffer, "UTF-8");
			return parseServerLists(text);
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Appends to entries without clearing them first, and skips any region or server whose name is
	 * empty.
	 */
	private boolean parseServerLists(String value) {
		try {
			JSONObject jsonObject = new JSONObject(value);
			JSONArray serverLists = jsonObject.getJSONArray("ServerLists");
			for (int i = 0; i < serverLists.length(); i++) {
                JSONObject serverList = (JSONObject) serverLists.get(i);

                String region = JsonUtil.getString(serverList, "region", "");
                if (region.length() == 0) {
                    continue;
                }

                ServerEntry entry = new ServerEntry();
                entry.name = region;
                entry.hint = JsonUtil.getString(serverList, "regionHints", "");

                // A start and end pair generates the names: start 1 and end 3 give "1区", "2区" and
                // "3区" with group ids 1, 2 and 3, each with the same fixed hint text.
                if (serverList.has("server_start") && serverList.has("server_end")) {
                    int server_start = JsonUtil.getInt(serverList, "server_start");
                    int server_end = JsonUtil.getInt(serverList, "server_end");

                    for (int j = server_start; j <= server_end; j++) {
                        String serverName = String.format("%d区", j);
                        entry.serverNames.add(serverName);
                        entry.hints.add(String.format("%dq", 1));
                        entry.groupIds.put(serverName, j);
                    }
                }
                else {
                    JSONArray servers = serverList.getJSONArray("Lists");
                    for (int j = 0; j < servers.length(); j++) {
                        JSONObject server = (JSONObject) servers.get(j);
                        String serverName = JsonUtil.getString(server, "server", "");
                        if (serverName.equals("")) {
                            continue;
                        }

                        entry.serverNames.add(serverName);

                        String serverHint = JsonUtil.getString(server, "hint", "");
                        entry.hints.add(serverHint);

                        // 取得分区id
                        int groupId = JsonUtil.getInt(server, "groupid", 0);
                        entry.groupIds.put(serverName, groupId);
                    }
                }

                entries.add(entry);
            }

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	private String getCacheKey() {
		return String.format("ServerlistInfo_update_%s", serverListName);
	}

	/**
	 * The downloader is created once, so the URL resolved on first use is kept for every later
	 * download.
	 */
	FileDownloader getRequester() {
		if (requester == null) {
			requester = new FileDownloader();

			requester.setUrl(resolveGameKey());
			requester.setFilePath(cacheFilePath);
			requester.setListener(this);
		}
		return requester;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void onFinished(Object result, boolean success, String message) {
		this.requested = false;

		this.forceRefresh = success;
		if (forceRefresh) {
			SettingsStore.put(getCacheKey(), "1");
			success = loadFromCache();
		}

		notifyListener(success);
	}

	/**
	 * The order matters: entries in memory come first, then the cached file when the flag is set,
	 * then a download. While a download is in flight, nothing is reported here, because onFinished
	 * reports later.
	 */
	public void refresh() {
		if (SettingsStore.get(getCacheKey()) != null) {
			if (entries.size() != 0) {
				notifyListener(true);
				return;
			}

			if (new File(cacheFilePath).exists()) {
				if (loadFromCache()) {
					notifyListener(true);
					return;
				}
			}
		}

		if (!requested) {
            if (retriesLeft>0) {
                retriesLeft -= 1;

                requested = true;
                getRequester().start();
            }
            else {

                notifyListener(false);
            }
		}
	}

	/**
	 * Builds the download URL from the game config whose key is this list's name; when there is no
	 * such config, the URL is empty.
	 */
	private String resolveGameKey() {
		GameConfig cfg = GameApp.getLiveRoomManager(null).findGame(this.serverListName);
		if (cfg == null) {
			return "";
		}

		return cfg.buildServerListUrl();
	}

	void notifyListener(boolean success) {
		if (listener != null && listener.isActive()) {
			listener.onResult(this, success);
		}
	}
}
