/*
 * Brings a listing's cd-keys in line with what the user entered, by diffing the inputs against the
 * existing CdkeyList and sending only the changes. submit either re-posts the whole listing first
 * and continues once onSubmitResult has read back a dbno, or goes straight to submitPending.
 * submitPending counts one request for all additions plus one per deletion. submitNext sends these
 * one at a time, with additions first. onItemDone records each result and either sends the next
 * request or stops at the first failure or the last item, reporting once through notifyDone.
 */
package com.telralor.game.master.publish;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.cdkey.CdkeyList;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CdKeyManager extends PublishForm implements PublishForm.ISaleTimeInfo {

    public static final int TYPE_ADD = 0;
    public static final int TYPE_DELETE = 1;

    /**
     * Outcome of one request in the current batch. onItemDone scans these for the first failure
     * message.
     */
    class ItemResult {
        int index;
        boolean success;
        String message;
    }

    /**
     * One pending change. cdKeyId is filled only for deletions, which are addressed by id;
     * additions carry just the key text.
     */
    class CdKeyItem {
        String cdKeyId = "";
        String cdKey = "";
        int action = TYPE_ADD;
    }

    /**
     * Number of requests in the current batch. The batch ends when results reaches this size.
     */
    int pendingCount2;
    Vector<ItemResult> results = new Vector<ItemResult>();

    CdkeyList cdKeyData;

    // 用户的输入
    Vector<String> cdKeyInputs = new Vector<String>();
    /**
     * Work queues rebuilt by buildDiff. toAdd goes out in a single request, while toDelete is
     * drained one item per request.
     */
    Vector<CdKeyItem> toDelete = new Vector<CdKeyItem>();
    Vector<CdKeyItem> toAdd = new Vector<CdKeyItem>();

    private String content = "";

    public CdKeyManager(PublishListener listener) {
        super(listener);
    }

    public void setData(CdkeyList data) {
        cdKeyData = data;
    }

    /**
     * Appends to the existing inputs, so keys from repeated calls accumulate. A null array is
     * ignored. buildDiff matches inputs to existing keys by exact string equality.
     */
    public void addCdKeys(String[] cdKeys) {
        if (cdKeys == null) {
            return;
        }

        for (int i = 0; i < cdKeys.length; i++) {
            cdKeyInputs.add(cdKeys[i]);
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Maps each existing key to its index, then removes every input that matches. Unmatched inputs
     * become additions, and keys left in the map become deletions. Example: existing [A, B] with
     * inputs [B, C] gives toAdd [C] and toDelete [A with its cdkeyId]. An input repeated twice
     * that exists once is matched once, so its second copy is added. Deletions come out in HashMap
     * iteration order.
     */
    private void buildDiff() {
        toDelete.clear();
        toAdd.clear();
        int origCount = cdKeyData == null ? 0 : cdKeyData.getCount();
        int newCount = cdKeyInputs.size();

        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < origCount; i++) {
            CdkeyList.Entry entry = cdKeyData.getEntry(i);
            // For duplicate existing keys, put keeps the last index, so only that entry can be
            // matched or deleted.
            map.put(entry.cdkey, i);
        }

        for (int i = 0; i < newCount; i++) {
            String key = cdKeyInputs.get(i);
            Integer val = map.get(key);
            if (val != null) {
                map.remove(key);
                continue;
            }

            CdKeyItem item = new CdKeyItem();
            item.cdKey = cdKeyInputs.get(i);
            item.action = TYPE_ADD;
            toAdd.add(item);
        }

        // 原先存在的，现在不存在的。
        Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            int index = entry.getValue().intValue();
            CdkeyList.Entry origData = cdKeyData.getEntry(index);

            CdKeyItem item = new CdKeyItem();
            item.cdKeyId = origData.cdkeyId;
            item.cdKey = origData.cdkey;
            item.action = TYPE_DELETE;
            toDelete.add(item);
        }
    }

    @Override
    protected String getTag() {
        return "CDKey";
    }

    @Override
    public boolean submit() {
        // Returns false only when the server info check fails. Otherwise it returns true once work
        // has started, or, when there are no changes, after success has already been reported.
        boolean ret = false;
        do {
            if (!isServerInfoValid()) {
                break;
            }

            // A set dbNo re-sends the whole listing to edit it in place, then the key changes; a
            // new listing goes straight to the pending keys, whose add_cdkey request creates it.
            if (!isNewListing()) {
                // 完整请求
                submitFullListing();
            } else {
                // 增量提交
                submitPending();
            }

            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Handles the reply to the full-listing post. The reply's dbno replaces the stored one, and
     * the current value is kept when the field is missing. An empty result fails the submit. Only
     * a success reply with a non-empty dbno moves on to the incremental changes. Otherwise
     * notifyDone reports failure with the server's msg, or with an empty message when the request
     * itself failed.
     */
    public void onSubmitResult(boolean success, String jsonResult) {
        String msg = "";
        do {
            if (!success) {
                break;
            }

            try {
                JSONObject root = new JSONObject(jsonResult);
                boolean isOk = ResponseUtil.isSuccess(root, jsonResult);
                if (!isOk) {
                    msg = JsonUtil.getString(root, "msg", "");
                }

                dbNo = JsonUtil.getString(root, "dbno", dbNo);
                if (dbNo.equals("")) {
                    success = false;
                    break;
                }
                success = isOk;
            } catch (JSONException e) {
                success = false;
                break;
            }
        } while (false);

        if (!success) {
            notifyDone(success, msg);
        } else {
            submitPending();
        }
    }

    /**
     * A listing counts as new while dbNo is empty. onSubmitResult changes that when it stores the
     * server's dbno.
     */
    boolean isNewListing() {
        return dbNo.equals("");
    }

    @Override
    protected String getSubmitUrl() {
        return "";
    }

    /**
     * Side effect: adding the items field empties toAdd. This is why appendCdKeys copies the queue
     * before it builds its parameters.
     */
    @Override
    public void addSubclassParams(ParamList params) {
        // Content is sent for a new listing, or when there is nothing to append.
        if (isNewListing() || toAdd.size() == 0) {
            params.addParam("content", JsonUtil.escape(content));
        }

        // 追加行为
        if (toAdd.size() > 0) {
            String itemJson = buildItemsJson();
            params.addParam("items", itemJson);
            toAdd.clear();
        }
    }

    /**
     * Returns this object only for the exact name "ISaleTimeInfo"; any other name gets null.
     */
    @Override
    public Object getInterfaceImpl(String name) {
        if (!name.equals("ISaleTimeInfo")) {
            return null;
        }

        return this;
    }

    /**
     * The diff is rebuilt only when both queues are empty, so keys put back into toAdd by a failed
     * append are sent again unchanged. With nothing to send, success is reported right away.
     */
    public void submitPending() {
        do {
            if (toDelete.size() == 0 && toAdd.size() == 0) {
                buildDiff();
            }

            pendingCount2 = 0;
            if (toAdd.size() > 0) {
                ++pendingCount2;
            }
            pendingCount2 += toDelete.size();

            results.clear();
            if (pendingCount2 == 0) {
                this.notifyDone(true, "");
                break;
            }

            submitNext();
        } while (false);
    }

    /**
     * Each key goes through CryptoUtil.encrypt and is placed between quotes unchanged. Two keys
     * give [{"cdkey":"X","password":""},{"cdkey":"Y","password":""}], with X and Y being their
     * encrypted forms. An empty queue gives "[]".
     */
    String buildItemsJson() {
        int count = toAdd.size();
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < count; i++) {
            sb.append("{\"cdkey\":\"");
            String s = CryptoUtil.encrypt(toAdd.get(i).cdKey);
            sb.append(s);
            sb.append("\",\"password\":\"\"}");
            if (i != count - 1) {
                sb.append(',');
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Sends at most one request per call and returns whether it did. Nothing is sent once the
     * listener is null or inactive. Additions always go before deletions.
     */
    private boolean submitNext() {
        boolean ret = false;
        do {
            if (listener == null || !listener.isActive()) {
                break;
            }

            // count is the number of keys in this one append request, and it is passed through to
            // onItemDone.
            if (toAdd.size() > 0) {
                ret = true;
                appendCdKeys(toAdd.size());
                break;
            }

            if (toDelete.size() > 0) {
                ret = true;
                CdKeyItem item = toDelete.get(0);
                // The item is removed before its request is sent, so each deletion is attempted
                // only once per batch.
                toDelete.remove(0);
                deleteCdKey(item);
                break;
            }
        } while (false);

        return ret;
    }

    /**
     * Posts the whole listing from buildPostData to add_cdkey. The response text arrives as the
     * callback's second argument and is handed to onSubmitResult.
     */
    public void submitFullListing() {
        final String url = String.format("%s/mall/index.php/seller/add/add_cdkey", ApiClient.httpsBaseUrl);
        String paramsStr = buildPostData();
        NetRequest req = new NetRequest(url, true, 1);
        req.addParam("jsondata", paramsStr);
        req.addParam("jsonver", "" + ResponseUtil.JSON_VERSION);
        req.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object sender, String errMsg, boolean isOk) {
                onSubmitResult(isOk, errMsg);
            }
        });
        req.send();
    }

    /**
     * A new listing is created at add_cdkey with the full post data. An existing listing gets only
     * dbno plus the subclass fields, sent to append_cdkey as JSON.
     */
    public void appendCdKeys(final int count) {
        final Vector<CdKeyItem> sent = new Vector<CdKeyItem>(toAdd);
        String url;
        String paramsStr;
        if (isNewListing()) {
            url = String.format("%s/mall/index.php/seller/add/add_cdkey", ApiClient.httpsBaseUrl);
            paramsStr = buildPostData();
        } else {
            url = String.format("%s/mall/index.php/cdkey/append_cdkey", ApiClient.httpsBaseUrl);

            ParamList params = new ParamList();
            params.addParam("dbno", dbNo);
            addSubclassParams(params);
            paramsStr = JsonUtil.toJson(params);
        }
        NetRequest req = new NetRequest(url, true, 1);
        req.addParam("jsondata", paramsStr);
        req.addParam("jsonver", "" + ResponseUtil.JSON_VERSION);
        req.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object sender, String errMsg, boolean isOk) {
                // When the append failed and building the request emptied toAdd, the copied keys
                // are put back so that a later submitPending sends them again.
                if (!isOk && toAdd.isEmpty()) {
                    toAdd.addAll(sent);
                }
                onItemDone(TYPE_ADD, "", count, isOk, errMsg);
            }
        });
        req.send();
    }

    /**
     * Deletes one key by its id within the listing identified by dbNo. The key text is kept only
     * for onItemDone.
     */
    private void deleteCdKey(final CdKeyItem item) {
        final String url = String.format("%s/mall/index.php/cdkey/delete_product_cdkey", ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, true, 1);
        req.addParam("cdkey_id", item.cdKeyId);
        req.addParam("dbno", dbNo);
        req.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object sender, String errMsg, boolean isOk) {
                onItemDone(TYPE_DELETE, item.cdKey, 1, isOk, errMsg);
            }
        });
        req.send();
    }

    /**
     * Records this request's result, then continues only if the listener is active, the item
     * succeeded and results has not yet reached pendingCount2. Example with one append and two
     * deletions, so pendingCount2 is 3: three successes end with notifyDone(true, ""). A failed
     * first deletion stops after two results and reports that deletion's message.
     */
    private void onItemDone(int action, String cdKey, int count, boolean success, String errMsg) {
        ItemResult r = new ItemResult();
        r.success = success;
        r.message = success ? "" : errMsg;
        results.add(r);

        boolean error = false;
        do {
            if (listener == null || !listener.isActive()) {
                error = true;
                break;
            }

            boolean pendingAll = results.size() == pendingCount2;
            boolean ok = checkItem(action, cdKey, count, success, r.message);
            if (!ok || pendingAll) {
                error = true;
                break;
            }

            submitNext();
        } while (false);

        if (error) {
            // The final report uses the message of the first failed result. allOk starts from this
            // item's own outcome.
            String newMessage = "";
            boolean allOk = success;
            int size = results.size();
            for (int i = 0; i < size; i++) {
                r = results.get(i);
                if (!r.success) {
                    newMessage = r.message;
                    allOk = false;
                    break;
                }
            }
            notifyDone(allOk, newMessage);
        }
    }

    /**
     * Returns the request's own success flag, so any failed request ends the batch.
     */
    private boolean checkItem(int action, String cdKey, int count, boolean success, String errMsg) {
        return success;
    }

    private void notifyDone(boolean ok, String msg) {
        // Both onResponse and onComplete are called on every completion, whether the result is
        // success or not.
        if (listener != null && listener.isActive()) {
            listener.onResponse(this, ok, msg);
            listener.onComplete(this);
        }
    }
}
