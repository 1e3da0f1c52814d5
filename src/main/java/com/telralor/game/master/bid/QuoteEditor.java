/*
 * Sends a seller's quote on a bid to the mall server as a new quote, a change or a delete, and
 * reports the outcome to QuoteListener. submit sets the URL, a callback tagged with the action and
 * the parameters on the inherited NetRequest, then sends. New and changed quotes send the whole
 * QuoteData as JSON; a delete sends only the bid key. The class also keeps a daily time window for
 * PublishForm.ISaleTimeInfo, built by setTimeRange and read back through getStartTime and
 * getEndTime.
 */
package com.telralor.game.master.bid;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.PublishForm;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteEditor extends NetRequest implements PublishForm.ISaleTimeInfo {

    /**
     * Called from the response callback without a null check, so it must be set before submit.
     */
    QuoteListener listener;

    /**
     * Any code other than these is treated as a delete by buildUrl, addQuoteParams and the
     * callback.
     */
    private static final int ACTION_QUOTE = 0;          // 出价单
    private static final int ACTION_CHANGE = 1;         //修改
    private static final int ACTION_DELETE = 2;         // 删除

    /**
     * Empty until setTimeRange is called.
     */
    private String startTime = "";
    private String endTime = "";

    /**
     * Serialized whole into jsondata for a new or changed quote; bbno inside it names the bid,
     * because submitQuote and submitChange pass no separate key.
     */
    public static class QuoteData {
        @SerializedName("bbno")
        public String bbno = "";

        @SerializedName("sale_type")
        private int saleType = 0;

        @SerializedName("price")
        public String price = "";

        @SerializedName("finish")
        public String finish = "";

        @SerializedName("seller")
        public String seller = "";

        @SerializedName("content")
        public String content = "";

        @SerializedName("category")
        public int category = 0;

        @SerializedName("game")
        public String game = "";

        public SaleItem.SaleType getSaleType() {
            return SaleItem.SaleType.fromCode(this.saleType);
        }

        public void setSaleType(SaleItem.SaleType type) {
            // Stores the enum's ordinal, which becomes the number sent in the JSON.
            this.saleType = type.ordinal();
        }
    }

    private QuoteData quote = null;

    public interface QuoteListener {
        public abstract boolean isActive();

        public abstract void onQuote(boolean isOk, String msg);

        public abstract void onChange(boolean isOk, String msg);

        public abstract void onDelete(boolean isOk, String msg);
    }

    public void setQuoteListener(QuoteListener l) {
        this.listener = l;
    }

    // minutes of the day to HH:mm:ss
    public void setTimeRange(int startTime, int endTime) {
        // Example: 545 gives 545/60 = 9 and 545 - 540 = 5, so "09:05:00"; an end of 1439 gives
        // "23:59:59", and the :59 seconds make the end minute count in full.
        this.startTime = String.format("%02d:%02d:00", startTime/60, startTime-(startTime/60)*60);
        this.endTime = String.format("%02d:%02d:59", endTime/60, endTime-(endTime/60)*60);
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    @Override
    public String getEndTime() {
        return endTime;
    }

    /**
     * Only the success check from ResponseUtil matters, because a quote reply carries nothing else
     * that is kept.
     */
    protected boolean parseResponse(String response) {
        try {
            JSONObject jsnObj = new JSONObject(response);
            if (!ResponseUtil.isSuccess(jsnObj, response)) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // A reply that is not valid JSON is reported as failure.
        return true;
    }

    public void setQuote(QuoteData quote) {
        this.quote = quote;
    }

    /**
     * Trace: a quote or a change sends jsondata and jsonver; a delete sends only bbno, with the
     * key passed to submitDelete.
     */
    private void addQuoteParams(int type, String bbno) {
        if (type == ACTION_QUOTE || type == ACTION_CHANGE) {
            addParam("jsondata", JsonUtil.toJson(this.quote));
            addParam("jsonver", "" + ResponseUtil.JSON_VERSION);
        } else {
            addParam("bbno", bbno);
        }
    }

    private String buildUrl(int type) {
        String url = "";
        if (type == ACTION_QUOTE) {
            url = String.format("%s/mall/index.php/bid/quote", ApiClient.httpsBaseUrl);
        } else if (type == ACTION_CHANGE){
            url = String.format("%s/mall/index.php/bid/quote_change", ApiClient.httpsBaseUrl);
        } else {
            url = String.format("%s/mall/index.php/bid/quote_delete", ApiClient.httpsBaseUrl);
        }
        return url;
    }

    /**
     * Each request gets a fresh callback that holds its action, so the reply goes to the matching
     * listener method.
     */
    CallbackListener createCallback(int action) {
        QuoteResponseCallback callback = new QuoteResponseCallback();
        callback.setAction(action);
        return callback;
    }

    public void submitQuote() {
        submit(ACTION_QUOTE, null);
    }

    /**
     * Passes no key; the quote to change is identified by the fields inside QuoteData.
     */
    public void submitChange() {
        submit(ACTION_CHANGE, null);
    }

    public void submitDelete(String postKey) {
        submit(ACTION_DELETE, postKey);
    }

    /**
     * Public, so callers can pass an action code directly; the URL and callback are set before the
     * parameters, and send comes last.
     */
    public void submit(int action, String postKey) {
        setUrl(buildUrl(action));
        setListener(createCallback(action));
        setUseCache(true);
        addQuoteParams(action, postKey);
        setRequestType(1);
        send();
    }

    class QuoteResponseCallback implements CallbackListener {

        private int action = 0;
        public void setAction(int act) {
            this.action = act;
        }

        @Override
        public boolean isActive() {
            return listener.isActive();
        }

        @Override
        public void onCallback(Object data, String response, boolean isOk) {
            if (isOk) {
                isOk = parseResponse(response);
            }

            if (!listener.isActive()) {
                return;
            }

            if (this.action == ACTION_QUOTE) {
                listener.onQuote(isOk, "");
            } else if (this.action == ACTION_CHANGE){
                listener.onChange(isOk, "");
            } else {
                listener.onDelete(isOk, "");
            }
        }
    }
}
