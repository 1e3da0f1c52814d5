/*
 * Loads the list of keys held under one record number and keeps them as Entry objects. load
 * empties the stored entries and posts a request carrying dbno to the list endpoint. Its listener
 * then parses the reply into entries and reports the outcome to the caller's callback. dbNo must
 * be set before load, since load sends whatever the field holds at that moment.
 */
package com.telralor.game.master.cdkey;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdkeyList {

    /**
     * Callback for load: isAttached is consulted after parsing, and onLoaded is called only while
     * it returns true.
     */
    public interface CdkeyCallback {
        public boolean isAttached();

        public void onLoaded(boolean success, String error);
    }

    /**
     * One key record. Every field starts as an empty string, and hasOrderNo treats an empty
     * orderNo as having no order.
     */
    public static class Entry {
        public String cdkeyId = "";
        public String cdkey = "";
        public String password = "";
        public String orderNo = "";

        public boolean hasOrderNo() {
            return !orderNo.equals("");
        }
    }

    private String dbNo;
    private String hint;
    /**
     * Filled only by parseEntries and emptied at the start of each load, so it is empty while a
     * request is in flight.
     */
    Vector<Entry> entries = new Vector<Entry>();

    public int getCount() {
        return entries.size();
    }

    /**
     * Vector.get throws ArrayIndexOutOfBoundsException unless index is below getCount.
     */
    public Entry getEntry(int index) {
        return entries.get(index);
    }

    public void setDbNo(String dbNo) {
        this.dbNo = dbNo;
    }

    public void load(final CdkeyCallback callback) {
        // Clearing before the request means a failed response leaves the list empty rather than
        // holding the previous record's keys.
        entries.clear();

        String url = buildUrl();
        NetRequest req = new NetRequest(url, true, 0);

        CallbackListener listener = new CallbackListener() {
            @Override
            public boolean isActive() {
                return callback.isAttached();
            }

            @Override
            public void onCallback(Object sender, String rawText, boolean success) {
                // On transport failure the parse is skipped and success stays false. Otherwise the
                // flag becomes the parse result, so a rejected reply or malformed JSON also
                // reports false.
                if (success) {
                    success = parseEntries(rawText);
                }
                // Entries are parsed even if the caller has detached. The error text handed over
                // is always empty, so callers get only the flag.
                if (isActive())
                    callback.onLoaded(success, "");
            }
        };
        req.setListener(listener);
        req.addParam("dbno", dbNo);

        req.send();
    }

    private boolean parseEntries(String rawText) {
        boolean ok = true;
        try {
            JSONObject json = new JSONObject(rawText);
            if (!ResponseUtil.isSuccess(json, rawText)) {
                ok = false;
            } else {
                // A missing or JSON null items key counts as success with an empty list.
                Object obj = json.opt("items");
                if (obj != null && obj != JSONObject.NULL) {
                    JSONArray items = (JSONArray) obj;
                    int count = items.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = (JSONObject) items.get(i);
                        Entry entry = new Entry();
                        entry.cdkeyId = JsonUtil.getString(item, "cdkey_id");
                        entry.cdkey = JsonUtil.getString(item, "cdkey");
                        // Only non-empty keys are passed to CryptoUtil.decrypt; an empty value
                        // stays empty.
                        if (entry.cdkey.length() > 0) {
                            entry.cdkey = CryptoUtil.decrypt(entry.cdkey);
                        }
                        entry.password = JsonUtil.getString(item, "cdkey_password");
                        entry.orderNo = JsonUtil.getString(item, "orderno");

                        entries.add(entry);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON reports false, but entries added before the failing element stay in
            // the list.
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Joins ApiClient.httpsBaseUrl with the fixed list path.
     */
    public String buildUrl() {
        return String.format("%s/mall/index.php/cdkey/list_cdkey", ApiClient.httpsBaseUrl);
    }
}
