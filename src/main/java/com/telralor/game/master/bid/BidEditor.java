/*
 * Sends a buyer's bid to the mall server as an add, change or cancel request, then uploads the
 * bid's pictures if the server accepts it. submit sets up the shared NetRequest state (URL,
 * callback, parameters) and the bbno key, then sends the request. BidResponseCallback checks the
 * reply and reports the result through BidListener. If the request succeeded and the PicUpload has
 * pending changes, it uploads pictures under the bid's game, category and bbno. Upload events go
 * to submitCallback, and onFinished2 fires once the upload ends, or at once when there is no
 * upload.
 */
package com.telralor.game.master.bid;

import android.content.Context;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.master.publish.PicUpload;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class BidEditor extends NetRequest {

    /**
     * Receives the per-action result and the final onFinished2; notifyResult uses it without a
     * null check, so it must be set before any reply arrives.
     */
    BidListener listener2;
    /**
     * Gets every picture-upload event forwarded by the anonymous listener in BidResponseCallback;
     * needed whenever an accepted request has pending pictures.
     */
    ImageUploadQueue.UploadListener submitCallback;
    /**
     * Created lazily by setPicList or addParams; while it is null, isRunning is false and a
     * successful reply starts no upload.
     */
    PicUpload requester;
    /**
     * submit resets this to the given key, or to empty for add; a successful reply that carries
     * "bbno" replaces it, so after add the upload uses the key the server returned.
     */
    String bbno = "";   // postkey

    /**
     * These codes choose the URL, the parameters and the listener method; buildUrl and
     * notifyResult treat any other value like cancel.
     */
    private static final int ACTION_ADD = 0;            //发布
    private static final int ACTION_CHANGE = 1;         // 修改
    private static final int ACTION_CANCEL = 2;         // 取消

    /**
     * Serialized whole into the jsondata parameter on add and change; the annotations fix the JSON
     * keys, and safeTrade starts as "1" unless the caller overrides it.
     */
    public static class BidData {
        @SerializedName("title")
        public String title = "";

        @SerializedName("unit_price")
        public String unitPrice = "";

        @SerializedName("game")
        public String game = "";

        @SerializedName("category")
        public String category = "";

        @SerializedName("buyer_region")
        public String buyerRegion = "";

        @SerializedName("buyer_server")
        public String buyerServer = "";


        @SerializedName("buyer_role")
        public String buyerRole = "";

        @SerializedName("buyer_zhenying")
        public String buyerZhenying = "";

        @SerializedName("safetrade")
        public String safeTrade = "1";

        @SerializedName("content")
        public String content = "";
    }

    private BidData bid = null;

    public interface BidListener {
        public abstract boolean isActive();
        public abstract void onFinished2();

        public abstract void onAdd(boolean isOk, String msg);

        public abstract void onChange(boolean isOk, String msg);

        public abstract void onCancel(boolean isOk, String msg);
    }

    public BidEditor(Context context) {
    }

    public void setBidListener(BidListener l) {
        this.listener2 = l;
    }

    public void setSubmitCallback(ImageUploadQueue.UploadListener submitCallback) {
        this.submitCallback = submitCallback;
    }

    /**
     * Creates the uploader on first use, so it can be called before or after addParams without
     * losing the other's setup.
     */
    public void setPicList(PicList paramsLocalPicUrl){
        if ( this.requester == null )
            this.requester = new PicUpload();
        this.requester.setImageList(paramsLocalPicUrl);
    }

    /**
     * Shares the lazily created uploader with setPicList and hands the params straight to its
     * upload call.
     */
    public void addParams(String[] params){
        if ( this.requester == null )
            this.requester = new PicUpload();
        this.requester.upload(0, params);
    }

    /**
     * Returns false when the text is not JSON or ResponseUtil rejects it; on success it copies
     * "bbno", with the current key as the fallback argument.
     */
    protected boolean parseResponse(String response) {
        try {
            JSONObject jsnObj = new JSONObject(response);
            if (!ResponseUtil.isSuccess(jsnObj, response)) {
                return false;
            }
            bbno = JsonUtil.getString(jsnObj, "bbno", bbno);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // A reply that is not valid JSON is reported as failure.
        return true;
    }

    public void setBid(BidData bid) {
        this.bid = bid;
    }

    /**
     * Worked cases: add sends jsondata and jsonver; change sends jsondata, jsonver and bbno;
     * cancel sends only bbno.
     */
    private void addBidParams(int type, String postKey) {
        if (type == ACTION_ADD || type == ACTION_CHANGE) {
            addParam("jsondata", JsonUtil.toJson(bid));
            addParam("jsonver", "" + ResponseUtil.JSON_VERSION);
        }
        if (type != ACTION_ADD) {
            addParam("bbno", postKey);
        }
    }

    /**
     * The action code selects the endpoint under ApiClient.httpsBaseUrl, with cancel as the
     * fallback for any other code.
     */
    private String buildUrl(int type) {
        String url = "";
        if (type == ACTION_ADD) {
            url = String.format("%s/mall/index.php/bid/add", ApiClient.httpsBaseUrl);
        } else if (type == ACTION_CHANGE) {
            url = String.format("%s/mall/index.php/bid/change", ApiClient.httpsBaseUrl);
        } else {
            url = String.format("%s/mall/index.php/bid/cancel", ApiClient.httpsBaseUrl);
        }
        return url;
    }

    /**
     * Reads game and category from the BidData given to setBid, so that must be set before an
     * upload can start; bbno is the key left by submit and parseResponse.
     */
    private void startUpload(ImageUploadQueue.UploadListener listener) {
        this.requester.uploadWithParams(this.bid.game, this.bid.category, this.bbno, listener);
    }

    /**
     * True only when an uploader exists and reports changes; this decides whether an accepted
     * reply leads to an upload.
     */
    public boolean isRunning() {
        return this.requester == null ? false : this.requester.hasChanges();
    }

    /**
     * Nothing is delivered while the listener is inactive; otherwise the action code picks onAdd,
     * onChange or onCancel.
     */
    private void notifyResult(int type, String msg, boolean isOk) {
        if (listener2.isActive()) {
            if (type == ACTION_ADD) {
                listener2.onAdd(isOk, "");
            } else if (type == ACTION_CHANGE) {
                listener2.onChange(isOk, "");
            } else {
                listener2.onCancel(isOk, "");
            }
        }
    }

    /**
     * Each request gets a new callback that holds its own action, so the reply is routed to the
     * matching listener method.
     */
    CallbackListener createCallback(int type) {
        BidResponseCallback callback = new BidResponseCallback();
        callback.setAction(type);
        return callback;
    }

    public void add() {
        submit(null, ACTION_ADD);
    }

    public void cancel(String postKey) {
        submit(postKey, ACTION_CANCEL);
    }

    public void change(String postKey) {
        submit(postKey, ACTION_CHANGE);
    }

    /**
     * bbno is set before send so that parseResponse and startUpload work from this request's key
     * and not from an earlier one.
     */
    private void submit(String postKey, int type) {
        this.bbno = postKey==null?"":postKey;

        setUrl(buildUrl(type));
        setListener(createCallback(type));
        setUseCache(true);
        addBidParams(type, postKey);
        setRequestType(1);
        send();
    }

    /**
     * Handles the server reply for one action: it checks the reply, reports it, and then either
     * starts the picture upload or ends with onFinished2.
     */
    class BidResponseCallback implements CallbackListener {
        private int action = 0;

        public void setAction(int action) {
            this.action = action;
        }
        @Override
        public boolean isActive() {
            return listener2.isActive();
        }

        @Override
        public void onCallback(Object data, String response, boolean isOk) {
            if (isOk) {
                isOk = parseResponse(response);
            }
            notifyResult(action, response, isOk);

            if (isOk && isRunning()) {
                BidEditor.this.startUpload(new ImageUploadQueue.UploadListener() {

                    @Override
                    public boolean isActive() {
                        return submitCallback.isActive();
                    }

                    @Override
                    public void onCancelled() {
                        submitCallback.onCancelled();
                    }

                    @Override
                    public boolean onItemResult(int taskID, String url, int index, boolean success, String errormsg) {
                        return submitCallback.onItemResult(taskID, url, index, success, errormsg);
                    }

                    @Override
                    public void onFinished() {
                        submitCallback.onFinished();
                        if ( listener2 != null && listener2.isActive()) {
                            listener2.onFinished2();
                        }
                    }
                });
            } else {
                // The failure path, and the success path with no pending pictures, end here
                // immediately.
                if ( listener2 != null && listener2.isActive()) {
                    listener2.onFinished2();
                }
            }
        }
    }
}
