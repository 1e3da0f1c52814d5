/*
 * Fetches platform notices from the mall message endpoint and groups them by their integer scope.
 * When a listener is given, it offers a lone system notice as a popup before signalling that the
 * fetch has finished. The grouped map lives on one lazily created shared instance. Each successful
 * reply that carries items replaces that map. A separate pair of methods records and reads which
 * index of a platform notice was seen, as one "value:index" string in SettingsStore.
 */
package com.telralor.game.master.catalog;

import com.telralor.game.SettingsStore;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeManager {

    public static final int SCOPE_NONE = -1;
    public static final int SCOPE_SYSTEM = 1;
    public static final int SCOPE_ACCOUNT = 2;
    public static final int SCOPE_ORDER = 3;
    public static final int SCOPE_ACTIVITY = 4;
    public static final int SCOPE_FRIEND = 5;
    public static final int SCOPE_TRADE = 6;
    public static final int SCOPE_SERVICE = 7;

    public interface NoticeListener {
        void onNoticeReady(String title, String message);

        void onFinished();
    }

    //----- Methods for NoticeList ----------
    public class NoticeGroup {
        private ArrayList<KeyValueStore> notices;

        /**
         * The whole JSON object is copied into a KeyValueStore, and msgId is not kept separately
         * from it.
         */
        private void addNotice(String msgId, JSONObject msgJson) {
            KeyValueStore store = new KeyValueStore();
            store.putAllFromJson(msgJson);
            if (notices == null) {
                notices = new ArrayList<>();
            }
            notices.add(store);
        }

        public int getNoticeCount() {
            return notices == null ? 0 : notices.size();
        }

        public KeyValueStore getNotice(int index) {
            KeyValueStore info;
            if (index < 0 || index >= getNoticeCount()) {
                info = null;
            } else {
                info = notices.get(index);
            }
            return info;
        }

        /**
         * Titles come back in arrival order, with "" for a notice that has none, so the list
         * length matches getNoticeCount.
         */
        public ArrayList<String> getTitles() {
            ArrayList<String> ret = new ArrayList<>();
            int count = getNoticeCount();
            for (int i = 0; i < count; i++) {
                KeyValueStore notice = notices.get(i);
                String title = notice.getOrDefault("title", "");
                ret.add(title);
            }
            return ret;
        }
    }

    //------
    HashMap<Integer, NoticeGroup> noticesByScope;

    private static NoticeManager instance = null;

    private NoticeManager() {
    }

    public static NoticeManager getInstance() {
        if (instance == null) {
            instance = new NoticeManager();
        }
        return instance;
    }

    public NoticeGroup getNoticeGroup(int scope) {
        return noticesByScope == null ? null : noticesByScope.get(scope);
    }

    public void fetchNotices(NoticeListener listener) {
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mall/mall_message2";
        NetRequest request = new NetRequest(url, false, 0);
        final NoticeListener final_listener = listener;
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object request, String json, boolean ret) {
                if (ret) {
                    try {
                        JSONObject jo = new JSONObject(json);
                        Object o = jo.opt("items");
                        if (o == null || o == JSONObject.NULL) {
                            // 没有公告
                        } else {
                            // A fresh map replaces the old one, so scopes missing from the newest
                            // reply disappear. A reply without items, or a failed request, keeps
                            // the previous map. Entries with an empty msg_id are skipped. A
                            // JSONException stops parsing but keeps the groups already built,
                            // because the map is assigned before the loop.
                            noticesByScope = new HashMap<>();
                            JSONArray ja = (JSONArray) o;
                            int count = ja.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject j_msg = (JSONObject) ja.get(i);
                                String msgId = JsonUtil.getString(j_msg, "msg_id");
                                if (msgId.equals("")) {
                                    continue;
                                }
                                int scope = JsonUtil.getInt(j_msg, "scope");
                                NoticeGroup group = noticesByScope.get(scope);
                                if (group == null) {
                                    group = new NoticeGroup();
                                    noticesByScope.put(scope, group);
                                }
                                group.addNotice(msgId, j_msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whatever the outcome of this reply, so the listener's onFinished is reached
                // after failures and parse errors too.
                showPopupNotice(final_listener);
            }
        });
        request.send();
    }

    private void showPopupNotice(NoticeListener listener) {
        if (listener != null) {
            NoticeGroup system = this.getNoticeGroup(NoticeManager.SCOPE_SYSTEM);
            // Only a single system notice with a non-empty message is offered. Two system notices,
            // or one with an empty message, give no popup, but onFinished still runs.
            if (system != null && system.getNoticeCount() == 1) {
                KeyValueStore store = system.getNotice(0);
                String title = store.getOrDefault("title", "");
                String msg = store.getOrDefault("message", "");
                if (msg.length() > 0) {
                    listener.onNoticeReady(title, msg);
                }
            }
            listener.onFinished();
        }
    }

    // 保存已经提示过的平台公告信息
    private int saveSeenNotice(String value, int seenNoticeIndex) {
        // An empty value or index -1 saves nothing and returns -1, and any other negative index is
        // stored as 0. Example: value "v2" with index 3 stores "v2:3" and returns 3.
        int ret = -1;
        if (value.length() == 0 || seenNoticeIndex == -1) {
            ret = -1;
        } else {
            if (seenNoticeIndex < 0) {
                seenNoticeIndex = 0;
            }
            SettingsStore.put("PlatformNotice", value + ":" + seenNoticeIndex);
            ret = seenNoticeIndex;
        }
        return ret;
    }

    /**
     * Splits the stored string at its first ':' and converts the rest only when the part before
     * matches value. Example: stored "v2:3" gives 3 for "v2" and -1 for "v1", and nothing stored
     * also gives -1.
     */
    public int getSeenNotice(String value) {
        int ret = -1;

        String saveString = SettingsStore.get("PlatformNotice");
        if (saveString != null) {
            int n = saveString.indexOf(':');
            if (n != -1 && saveString.substring(0, n).equals(value)) {
                ret = MoneyUtil.toInt(saveString.substring(n + 1));
            }
        }
        return ret;
    }
}
