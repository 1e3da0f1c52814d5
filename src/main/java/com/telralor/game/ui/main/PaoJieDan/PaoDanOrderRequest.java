/*
 * Creates, edits or converts an order on the server and reports the outcome, and holds the order
 * model shared by the list and detail screens. PaoDanOrderInfo is filled from server JSON by
 * parseFromJson, and PaoDanOrderJson is its Gson-serialized form, sent as the "jsondata"
 * parameter. A caller sets an OrderActionListener and an order, plus optional extra JSON, and then
 * calls submit with an ACTION_ constant. doSubmit picks the URL, attaches an OrderResultCallback
 * and sends. On reply, the callback runs parseResult, which keeps the server's "pjno" as orderNo,
 * and forwards the result to the listener only while it reports itself active. Static helpers on
 * PaoDanOrderInfo post the cancel and take-order requests directly.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.content.Context;
import android.view.View;

import com.telralor.game.GameApp;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class PaoDanOrderRequest extends NetRequest {

    /**
     * Every field starts as an empty string, zero or false, so before parsing no string field is
     * null.
     */
    public static class PaoDanOrderInfo {

        /**
         * Values compared against state, which parseFromJson reads from the "state" key.
         */
        public static final int STATE_UNPAID = 0;
        public static final int STATE_PAID = 1;


        /**
         * Identifier sent as "pjno" to the cancel and take-order endpoints and returned by submit
         * replies; orderNo is a separate value.
         */
        public String pjNo = "";
        public String orderNo = "";
        public int sourceType = 0;
        public int state = STATE_UNPAID;

        public String game = "";
        public String gameOs = "";

        public String category = "";
        public String title = "";

        public String webName = "";

        // 买号信息
        public String buyerUuid = "";
        public String buyerRole = "";
        public String buyerRegion = "";
        public String buyerServer = "";

        public float price = 0;
        public int finish = 0;

        public String ddEndTime = "";
        public String gameAccount = "";
        public String gamePassword = "";
        public float depositComplete = 0;
        public float depositDdsafe = 0;
        public String content = "";
        public String require = "";
        public String createDate = "";

        public String expireDate = "";
        public String endTime = "";

        public String buyerLolWinsPoint = "";

        public boolean useJinbi = false;   // 此单是否使用了金币买的 "is_use_jinbi"

        /**
         * Copies every field from the server JSON. price and both deposits arrive as strings and
         * go through MoneyUtil.toFloat, so a missing or non-numeric value reads as 0.
         * Always returns true.
         */
        public static boolean parseFromJson(PaoDanOrderInfo target, JSONObject jsData) {
            target.pjNo = JsonUtil.getString(jsData, "pjno");
            target.orderNo = JsonUtil.getString(jsData, "orderno");
            target.sourceType = JsonUtil.getInt(jsData, "source_type", 0);
            target.state = JsonUtil.getInt(jsData, "state");


            target.game = JsonUtil.getString(jsData, "game");
            target.gameOs = JsonUtil.getString(jsData, "game_os");
            target.category = JsonUtil.getString(jsData, "category");
            target.title = JsonUtil.getString(jsData, "title");

            target.webName = JsonUtil.getString(jsData,"webname");

            target.buyerUuid = JsonUtil.getString(jsData, "buyer_uuid");
            target.buyerRole = JsonUtil.getString(jsData, "buyer_role");
            target.buyerRegion = JsonUtil.getString(jsData, "buyer_region");
            target.buyerServer = JsonUtil.getString(jsData, "buyer_server");

            String priceString = JsonUtil.getString(jsData, "price");
            target.price = MoneyUtil.toFloat(priceString);
            target.finish = JsonUtil.getInt(jsData, "finish");

            target.ddEndTime = JsonUtil.getString(jsData, "dd_end_time");
            target.gameAccount = JsonUtil.getString(jsData, "game_account");
            target.gamePassword = JsonUtil.getString(jsData, "game_password");
            String depositComplete = JsonUtil.getString(jsData, "deposit_complete");
            target.depositComplete = MoneyUtil.toFloat(depositComplete);
            String depositDdsafe = JsonUtil.getString(jsData, "deposit_ddsafe");
            target.depositDdsafe = MoneyUtil.toFloat(depositDdsafe);
            target.content = JsonUtil.getString(jsData, "content");
            target.require = JsonUtil.getString(jsData, "require");
            target.createDate = JsonUtil.getString(jsData, "create_date");

            target.expireDate = JsonUtil.getString(jsData, "expire_date");
            target.endTime = JsonUtil.getString(jsData, "end_time");
            target.buyerLolWinsPoint = JsonUtil.getString(jsData, "buyer_lol_wins_point");
            // Only an integer 1 sets useJinbi; any other value gives false.
            target.useJinbi = (1 == JsonUtil.getInt(jsData, "is_use_jinbi")) ? true : false;

            // ext_jsondata is optional: when it is absent or JSON null, extInfo is not touched and
            // keeps whatever the target already held, so a reused target can carry an older store.
            Object jsExtData = jsData.opt("ext_jsondata");
            if (jsExtData != null && jsExtData != JSONObject.NULL) {
                JSONObject jsExt = (JSONObject)jsExtData;
                target.extInfo = new KeyValueStore();
                target.extInfo.putAllFromJson(jsExt);
            }
            return true;
        }


        /**
         * Extra key/value data from ext_jsondata; it stays null until parseFromJson finds that
         * key.
         */
        public KeyValueStore extInfo;



        // 显示取消抛接单确认框
        public static void showCancelDialog(final Context context, View parent, final String pjNo, final ApiClient.ResultCallback callback) {
            // The removal request is posted only from onConfirm; cancelling the popup sends
            // nothing, and callback receives the server's answer.
            ConfirmPopupWnd dialog = new ConfirmPopupWnd(context, "确定要撤销单子？", new ConfirmPopupWnd.ConfirmListener() {

                @Override
                public void onConfirm() {
                    String url = ApiClient.httpsBaseUrl + "/mall/index.php/Paojiedan/dan_remove/";
                    ParamList params = new ParamList();
                    params.addParam("pjno", pjNo);

                    GameApp.getApiClient(context).post2(url, params, true, callback);

                }

                @Override
                public void onCancel() {

                }
            });

            dialog.show(parent);
        }

        // 设置抢单
        public static void requestTakeOrder(Context context, View parent, final String pjNo, final ApiClient.ResultCallback callback) {
            // Posts at once with no confirmation step, unlike showCancelDialog; the order is
            // identified only by pjNo.
            String url = ApiClient.httpsBaseUrl + "/mall/index.php/Paojiedan/jie_dan/";
            ParamList params = new ParamList();
            params.addParam("pjno", pjNo);

            GameApp.getApiClient(context).post2(url, params, true, callback);
        }


    }

    /**
     * Receives the outcome of submit; onResult is called only while isActive returns true.
     */
    public interface OrderActionListener {
        public void onResult(int action, boolean success, String message);

        public boolean isActive();
    }


    /**
     * doSubmit resets this to empty, and a successful reply replaces it with its "pjno";
     * getOrderNo reads it back.
     */
    String orderNo = "";
    /**
     * Extra JSON sent as ext_jsondata; the empty default leaves that parameter out.
     */
    String extJson = "";
    ImageUploadQueue.UploadListener callback;

    /**
     * Must be set through setListener(OrderActionListener) before the reply arrives, because both
     * the callback's isActive and notifyListener read it.
     */
    OrderActionListener listener3;

    /**
     * Serialized by addParams, so setOrder has to come before submit for the add, edit and order
     * actions.
     */
    private PaoDanOrderInfo order = null;


    public static final int ACTION_ADD = 0;
    public static final int ACTION_EDIT = 1;
    /**
     * Same value as ACTION_EDIT, so every branch below treats it as an edit.
     */
    public static final int ACTION_EDIT_ALT = 1;
    public static final int ACTION_ORDER = 2;



    /**
     * The context argument is not stored.
     */
    public PaoDanOrderRequest(Context context) {
    }

    public void setListener(OrderActionListener listener) {
        this.listener3 = listener;
    }

    public void setExtJson(String json) {
        this.extJson = json;
    }

    public void setCallback(ImageUploadQueue.UploadListener callback) {
        this.callback = callback;
    }

    /**
     * Success needs a success status per ResponseUtil. The new order number is read from "pjno",
     * with the current orderNo as the default.
     */
    protected boolean parseResult(String responseText) {
        try {
            JSONObject jsData = new JSONObject(responseText);
            if (ResponseUtil.isSuccess(jsData, responseText) == false) {
                return false;
            }

            this.orderNo = JsonUtil.getString(jsData, "pjno", this.orderNo);

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void setOrder(PaoDanOrderInfo order) {
        this.order = order;
    }

    /**
     * Bridges the NetRequest reply to OrderActionListener and carries the action that was
     * submitted; action stays 0 (ACTION_ADD) unless setAction is called.
     */
    class OrderResultCallback implements CallbackListener {
        private int action = 0;

        public void setAction(int action) {
            this.action = action;
        }

        @Override
        public boolean isActive() {
            return PaoDanOrderRequest.this.listener3.isActive();
        }

        @Override
        public void onCallback(Object o, String responseText, boolean bSuccess) {
            // A transport failure skips parsing; otherwise the response body decides, so a
            // delivered reply with a failure status still reports false.
            bSuccess = (!bSuccess) ? false : PaoDanOrderRequest.this.parseResult(responseText);

            PaoDanOrderRequest.this.notifyListener(this.action, responseText, bSuccess);
        }
    }

    private void addParams(int action) {
        // All three known actions send the same parameters; any other action value adds none.
        if (action == ACTION_ADD || action == ACTION_EDIT || action == ACTION_ORDER) {
            // Reads this.order, which setOrder must have set; the order goes out as Gson JSON of
            // its PaoDanOrderJson copy.
            addParam("jsondata", JsonUtil.toJson(PaoDanOrderJson.fromOrderInfo(this.order)));
            addParam("jsonver", "" + ResponseUtil.JSON_VERSION);

            // With the empty default, ext_jsondata is not sent at all.
            if (this.extJson.length() > 0) {
                addParam("ext_jsondata", this.extJson);
            }
        }
    }

    /**
     * An unknown action yields an empty URL.
     */
    private String buildUrl(int action) {
        if (action == ACTION_ADD) {
            return String.format("%s/mall/index.php/Paojiedan/add", ApiClient.httpsBaseUrl);
        }
        else if (action == ACTION_EDIT) {
            return String.format("%s/mall/index.php/Paojiedan/edit", ApiClient.httpsBaseUrl);
        }
        else if (action == ACTION_ORDER) {
            return String.format("%s/mall/index.php/Paojiedan/order2add", ApiClient.httpsBaseUrl);
        }
        else {
            return "";
        }
    }

    /**
     * Drops the result without notice when the listener reports itself inactive.
     */
    private void notifyListener(int action, String responseText, boolean bSuccess) {
        if (this.listener3.isActive()) {
            this.listener3.onResult(action, bSuccess, responseText);
        }
    }

    CallbackListener createCallback(int action) {
        OrderResultCallback callback = new OrderResultCallback();
        callback.setAction(action);

        return callback;
    }

    /**
     * Starts with no order number, so getOrderNo returns "" until a successful reply fills it.
     */
    public void submit(int action) {
        this.doSubmit(null, action);
    }

    /**
     * URL, callback, cache flag, params and request type are all set before send, so the request
     * goes out fully configured.
     */
    private void doSubmit(String orderNo, int action) {
        this.orderNo = (orderNo == null) ? "" : orderNo;

        String url = buildUrl(action);
        setUrl(url);

        CallbackListener callback = createCallback(action);
        // The CallbackListener argument selects the inherited overload, not
        // setListener(OrderActionListener) above, so listener3 is unchanged.
        setListener(callback);

        this.setUseCache(true);

        addParams(action);

        setRequestType(1);
        this.send();
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    /**
     * Outgoing form of PaoDanOrderInfo; the SerializedName annotations give Gson the server's key
     * names.
     */
    public static class PaoDanOrderJson {

        @SerializedName("pjno")
        public String pjNo = "";
        @SerializedName("orderno")
        public String orderNo = "";

        @SerializedName("game")
        public String game = "";
        @SerializedName("game_os")
        public String gameOs = "";

        @SerializedName("category")
        public String category = "";
        @SerializedName("title")
        public String title = "";

        @SerializedName("buyer_uuid")
        public String buyerUuid = "";
        @SerializedName("buyer_role")
        public String buyerRole = "";
        @SerializedName("buyer_region")
        public String buyerRegion = "";
        @SerializedName("buyer_server")
        public String buyerServer = "";

        @SerializedName("price")
        public float price = 0;
        @SerializedName("finish")
        public int finish = 0;

        @SerializedName("game_account")
        public String gameAccount = "";
        @SerializedName("game_password")
        public String gamePassword = "";

        @SerializedName("deposit_complete")
        public float depositComplete = 0;
        @SerializedName("deposit_ddsafe")
        public float depositDdsafe = 0;

        @SerializedName("content")
        public String content = "";
        @SerializedName("require")
        public String require = "";

        @SerializedName("expire_date")
        public String expireDate = "";
        @SerializedName("end_time")
        public String endTime = "";


        /**
         * Filled from buyerLolWinsPoint, which arrives as "buyer_lol_wins_point" but is sent back
         * as "wins".
         */
        @SerializedName("wins")
        public String wins = "";

        /**
         * Sent as the string "1" or "0", whereas the reply carries is_use_jinbi as an integer.
         */
        @SerializedName("is_use_jinbi")
        public String useJinbi = "";

        /**
         * Copies only the editable fields; sourceType, state, webName, ddEndTime, createDate and
         * extInfo are not sent. order is dereferenced at once, so it must not be null.
         */
        public static PaoDanOrderJson fromOrderInfo(PaoDanOrderInfo order) {
            PaoDanOrderJson item = new PaoDanOrderJson();
            item.pjNo = order.pjNo;
            item.orderNo = order.orderNo;

            item.game = order.game;
            item.gameOs = order.gameOs;

            item.category = order.category;
            item.title = order.title;

            item.buyerUuid = order.buyerUuid;
            item.buyerRole = order.buyerRole;
            item.buyerRegion = order.buyerRegion;
            item.buyerServer = order.buyerServer;

            item.price = order.price;
            item.finish = order.finish;

            item.gameAccount = order.gameAccount;
            item.gamePassword = order.gamePassword;

            item.depositComplete = order.depositComplete;
            item.depositDdsafe = order.depositDdsafe;

            item.content = order.content;
            item.require = order.require;

            item.expireDate = order.expireDate;
            item.endTime = order.endTime;

            item.wins = order.buyerLolWinsPoint;

            item.useJinbi = order.useJinbi ? "1":"0";

            return item;

        }

    }


}
