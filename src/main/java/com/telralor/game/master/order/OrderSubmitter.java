/*
 * Posts an order to a caller-supplied URL and reports the resulting order number or error message
 * to a listener. submit asks the listener for the request parameters, so setListener must be
 * called first. The network callback routes the body through parseResponse, which stores either
 * the order number or the server's message, before one onResult call reports the outcome.
 */
package com.telralor.game.master.order;

import android.content.Context;

import com.telralor.game.GameApp;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubmitter {
    private Context context;
    private ResultListener listener;
    /**
     * Cleared at the start of each submit, so a failure reports only the message from the current
     * response.
     */
    private String errorMsg = "";
    /**
     * Keeps the last successful order number; a later failed submit does not clear it.
     */
    private String orderNo = "";
    private String url;

    public interface ResultListener {
        ParamList getParams();

        void onResult(boolean success, String orderNo, String message);
    }

    public OrderSubmitter(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    private void notifyFailure(String uid) {
        if (this.listener != null) {
            // Failures always pass "" as the order number, whatever orderNo currently holds.
            this.listener.onResult(false, "", uid);
        }
    }

    private void notifySuccess() {
        if (this.listener != null) {
            this.listener.onResult(true, this.orderNo, "");
        }
    }

    boolean parseResponse(String response) {
        boolean saved = false;
        try {
            JSONObject obj = new JSONObject(response);
            if (!ResponseUtil.isSuccess(obj, response)) {
                this.errorMsg = JsonUtil.getString(obj, "msg", "");
            } else {
                String orderno = JsonUtil.getString(obj, "orderno", "");
                // A success reply with no order number still counts as a failure, reported with an
                // empty message because errorMsg was reset in submit.
                if (orderno.length() > 0) {
                    this.orderNo = orderno;
                    saved = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return saved;
    }

    public void submit() {
        // A null or empty URL fails at once, without a network call.
        if (this.url == null || this.url.equals("")) {
            notifyFailure("");
            return;
        }
        this.errorMsg = "";
        GameApp.getApiClient(this.context).post3(this.url, this.listener.getParams(), true, new ApiClient.StringCallback() {
            @Override
            public void onResult(int code, String message) {
                OrderSubmitter.this.notifyFailure(message);
            }

            @Override
            public void onSuccess(String content) {
                OrderSubmitter.this.onResponse(content);
            }
        });
    }

    private void onResponse(String response) {
        if (!parseResponse(response)) {
            notifyFailure(this.errorMsg);
        } else {
            notifySuccess();
        }
    }
}
