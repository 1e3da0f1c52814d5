/*
 * Keeps a list of taocan entries for one game and category and talks to the server directly rather
 * than through BaseListLoader. load fetches the list, and parseItems replaces taocanItems with it.
 * addTaocan posts a new entry and reports the server's tcid and message without touching the local
 * list. Both report through the TaocanListener, whose isReady decides each request's isActive;
 * that is false while no listener is set. setFilter should come first, because both requests send
 * game and category, which are otherwise still null.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 套餐类
public class TaocanList {

    String game;
    String category;
    private ArrayList<TaocanItem> taocanItems = new ArrayList<TaocanItem>();

    TaocanListener listener;

    public class TaocanItem {

        public String tcid;
        public String game;
        public String category;     // 类别
        public String content;      // 套餐内容
        public String detail;       // 详细内容
    }

    public interface TaocanListener {

        boolean isReady();

        void onLoaded(boolean success, String msg);

        void onAdded(boolean success, String tcid, String content, String msg);
    }

    public void setFilter(String game, String category) {
        this.game = game;
        this.category = category;
    }

    public void setListener(TaocanListener listener) {
        this.listener = listener;
    }

    public int size() {
        return taocanItems.size();
    }

    public Object getItem(int i) {
        return taocanItems.get(i);
    }

    public TaocanItem getTaocanItem(int i) {
        return taocanItems.get(i);
    }

    public boolean parseItems(JSONObject json, String strJson) {
        // Cleared before the response is checked, so a failed response leaves the list empty. A
        // JSON error part-way through keeps the entries read so far and still returns true.
        this.taocanItems.clear();

        try {
            if (json == null) {
                json = new JSONObject(strJson);
            }
            if (!ResponseUtil.isSuccess(json, strJson)) {
                return false;
            }

            JSONArray jarray = json.getJSONArray("items");
            for (int i = 0; i < jarray.length(); ++i) {
                JSONObject jobject = (JSONObject) jarray.get(i);

                TaocanItem taocanItem = new TaocanItem();
                taocanItem.tcid = JsonUtil.getString(jobject, "tcid", "");
                taocanItem.game = JsonUtil.getString(jobject, "game", "");
                taocanItem.category = JsonUtil.getString(jobject, "category", "");
                taocanItem.content = JsonUtil.getString(jobject, "content", "");
                taocanItem.detail = JsonUtil.getString(jobject, "detail", "");

                taocanItems.add(taocanItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void load() {
        String url = String.format("%s/mall/index.php/Product/taocan_list", ApiClient.httpsBaseUrl);

        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("category", category);
        request.addParam("game", game);

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return listener == null ? false : listener.isReady();
            }

            @Override
            public void onCallback(Object sender, String result, boolean success) {
                String msg = "";
                // The transport's success flag is overridden by the parse result; on failure the
                // message is taken from the raw reply text.
                if (success) {
                    success = parseItems(null, result);
                }
                if (!success) {
                    msg = ResponseUtil.getMessage((JSONObject) null, result, "");
                }

                if (listener != null) {
                    listener.onLoaded(success, msg);
                }
            }
        });

        request.send();
    }

    /**
     * content is final because the anonymous listener hands it back through onAdded, which lets
     * the caller match the reply to what it sent.
     */
    public void addTaocan(final String content, String detail) {
        String url = String.format("%s/mall/index.php/seller/Add/taocan_add", ApiClient.httpsBaseUrl);

        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("category", category);
        request.addParam("game", this.game);
        request.addParam("content", content);
        request.addParam("detail", detail);

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return listener == null ? false : listener.isReady();
            }

            @Override
            public void onCallback(Object sender, String result, boolean success) {
                String strMsg = "";
                String tcid = "";

                if (success) {
                    // Reset to false so that a reply which cannot be parsed is reported as a
                    // failure. In that case msg and tcid keep whatever had been read before the
                    // exception, and otherwise ResponseUtil alone decides success.
                    success = false;
                    try {
                        JSONObject sourceObject = new JSONObject(result);
                        strMsg = JsonUtil.getString(sourceObject, "msg", "");
                        tcid = JsonUtil.getString(sourceObject, "tcid", "");
                        success = ResponseUtil.isSuccess(sourceObject, result);
                    } catch (JSONException e) {
                    }
                }

                if (listener != null) {
                    listener.onAdded(success, tcid, content, strMsg);
                }
            }
        });
        request.send();
    }
}
