/*
 * Keeps the per-game publish limits downloaded from the game_limit endpoint in one shared
 * instance, grouped by game. checkLimit fetches the list only while the loaded flag is still true.
 * It parses every entry into the map, clears the flag on success, and then runs the callback if
 * the callback still wants to run. Later checks skip the network and go straight to the callback.
 * find picks the entry for a category that matches the user's current VIP state. reset empties the
 * map and sets the flag again, so the next check downloads the list anew.
 */
package com.telralor.game.master.publish;

import com.telralor.game.GameApp;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LimitCache {

    /**
     * Limit values are kept as the server's strings. A key missing from the response becomes "-1",
     * and vip is true only for the string "1".
     */
    public static class LimitEntry {
        public String game;
        public String category;
        public String pid;
        public boolean vip;
        public String minPrice;
        public String maxPrice;
        public String minQty;
        public String maxQty;
        public String minEquivPrice;
        public String maxEquivPrice;
    }

    /**
     * shouldRun backs the request's isActive check as well as the final check in callWhenAllowed,
     * so a caller that no longer wants the result can return false.
     */
    public interface LimitCallback {
        public boolean shouldRun();
        public void run();
    }

    private static LimitCache instance = null;
    private HashMap<String, Vector<LimitEntry>> cache = new HashMap<String, Vector<LimitEntry>>();
    // true 表示还需要从服务器加载限制
    boolean loaded = true;

    private LimitCache() {}

    /**
     * The instance is created lazily on the first call, with no locking.
     */
    public static LimitCache getInstance() {
        if (instance == null) {
            instance = new LimitCache();
        }

        return instance;
    }

    public void reset() {
        loaded = true;
        cache.clear();
    }

    /**
     * Returns the first entry in the game's list whose category matches and whose vip flag equals
     * the user's current VIP state, or null when the game has no list or nothing matches. Example:
     * for a VIP user with entries (gold, vip false) and (gold, vip true), the second is returned.
     */
    public LimitEntry find(String game, String category) {
        Vector<LimitEntry> items = cache.get(game);
        if (items != null) {
            final boolean vip = GameApp.getAccountManager(null).getUserInfo().hasVip();
            int count = items.size();
            for (int i = 0; i < count; ++i) {
                LimitEntry item = items.get(i);
                if (item.category.equals(category) && (item.vip == vip)) {
                    return item;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Entries are appended under their game key, so duplicate rows from the server are all kept
     * and find returns the earliest of them.
     */
    private void addEntry(LimitEntry entry) {
        Vector<LimitEntry> items = cache.get(entry.game);
        if (items == null) {
            items = new Vector<LimitEntry>();
            cache.put(entry.game, items);
        }

        items.add(entry);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * On failure the flag stays true, so the next call sends the request again. The callback is
     * still offered a run on both success and failure.
     */
    public void checkLimit(final LimitCallback callback) {
        if (!isLoaded()) {
            callWhenAllowed(callback);
            return;
        }

        String url = String.format("%s/mall/index.php/user/game_limit",
                ApiClient.httpsBaseUrl);
        NetRequest request = new NetRequest(url, true, 0);
        request.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return callback.shouldRun();
            }

            @Override
            public void onCallback(Object sender, String json_str, boolean is_success) {
                // A transport success whose body does not parse counts as a failure, so the flag
                // stays set.
                if (is_success) {
                    if (parseLimits(json_str) == false) {
                        is_success = false;
                    }
                }
                if (is_success) {
                    loaded = false;
                }

                callWhenAllowed(callback);
            }
        });
        request.send();
    }

    private boolean parseLimits(String json_str) {
        try {
            JSONObject json = new JSONObject(json_str);
            if (!ResponseUtil.isSuccess(json, json_str)) {
                return false;
            }

            // A missing or null items array counts as failure.
            Object obj = json.opt("items");
            if (obj == null || obj == JSONObject.NULL) {
                return false;
            }

            JSONArray json_array = (JSONArray) obj;
            int count = json_array.length();
            for (int i = 0; i < count; ++i) {
                JSONObject json_item = (JSONObject) json_array.get(i);

                LimitEntry item = new LimitEntry();
                item.game = JsonUtil.getString(json_item, "game", "");
                item.category = JsonUtil.getString(json_item, "category", "");
                item.pid = JsonUtil.getString(json_item, "pid", "");
                item.vip = JsonUtil.getString(json_item, "vip", "0").equals("1");
                item.minPrice = JsonUtil.getString(json_item, "min_price", "-1");
                item.maxPrice = JsonUtil.getString(json_item, "max_price", "-1");
                item.minQty = JsonUtil.getString(json_item, "min_qty", "-1");
                item.maxQty = JsonUtil.getString(json_item, "max_qty", "-1");
                item.minEquivPrice = JsonUtil.getString(json_item, "min_equiv_price", "-1");
                item.maxEquivPrice = JsonUtil.getString(json_item, "max_equiv_price", "-1");
                addEntry(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void callWhenAllowed(LimitCallback callback) {
        if (callback.shouldRun()) {
            callback.run();
        }
    }
}
