/*
 * Keeps the current user's daily sign-in state in a lazily created singleton. signIn and
 * getSignInfo both send a request and pass the response through onSignResponse, which overwrites
 * the shared fields. isSigned first calls reset when the date has changed since the last reset, so
 * stale state from a previous day reads as unsigned. AppSession.notifyChange with CHANGE_2 also
 * calls reset.
 */
package com.telralor.game.master.account2;

import com.telralor.game.chongnengbase.DateUtil;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RedDotManager {
    private static RedDotManager instance = null;

    boolean signed = false;
    /**
     * Current date in yyyy-MM-dd form as of the last reset; isNewDay compares today's date against
     * it.
     */
    String signDate = "";
    String firstSign = "";
    String lastSign = "";
    int persistDays = 0;
    int claimNeedDays = 0;
    String signCredit = "";

    private RedDotManager() {
        this.reset();
    }

    public static RedDotManager getInstance() {
        if (instance == null) {
            instance = new RedDotManager();
        }

        return instance;
    }

    public void reset() {
        // Clears the signed flag and day counters and records today's date; firstSign, lastSign
        // and signCredit keep their values.
        signed = false;
        this.signDate = DateUtil.formatDate("", "yyyy-MM-dd", 0);

        persistDays= 0;
        claimNeedDays= 0;
    }

    public void setSigned(boolean value) {
        this.signed = value;
    }

    public boolean isSigned() {
        // Once the date changes, a signed flag left from the previous day reads as false before
        // any new response arrives.
        if (isNewDay()) {
            this.reset();
        }

        return signed;
    }

    public int getPersistDays() {
        return persistDays;
    }

    public int getClaimNeedDays() {
        return this.claimNeedDays;
    }

    public boolean isNewDay() {
        return !DateUtil.formatDate("", "yyyy-MM-dd", 0).equals(this.signDate);
    }

    public String getSignCredit() {
        return this.signCredit;
    }


    public void signIn(final SignCallback callback) {
        String url = String.format("%s/mall/index.php/user/user_sign", ApiClient.httpsBaseUrl);
        NetRequest request = new NetRequest(url, true, 1);
        // The listener's isActive asks callback.canSign, and onSignResult receives exactly what
        // onSignResponse returned.
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return callback.canSign();
            }

            @Override
            public void onCallback(Object sender, String errorMessage, boolean success) {
                boolean rst = onSignResponse(errorMessage, success);

                callback.onSignResult(rst);
            }
        });

        request.send();
    }

    public void getSignInfo(final SignCallback callback) {
        String url = String.format("%s/mall/index.php/user/get_user_sign_info", ApiClient.httpsBaseUrl);
        NetRequest request = new NetRequest(url, true, 1);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return callback.canSign();
            }

            @Override
            public void onCallback(Object sender, String errorMessage, boolean success) {
                boolean rst = onSignResponse(errorMessage, success);

                callback.onSignInfoResult(rst);
            }
        });

        request.send();
    }

    public boolean onSignResponse(String errorMessage, boolean success) {
        // On success the errorMessage argument carries the response body to parse; a failed
        // request returns false and leaves every field unchanged.
        if (!success) {
            return false;
        }

        return this.parseSignInfo(errorMessage);
    }

    private boolean parseSignInfo(String responseMessage) {
        // Returns false only when ResponseUtil reports a failure status; otherwise fields are
        // overwritten, with missing numbers read as 0, and true is returned.
        try {
            JSONObject json = new JSONObject(responseMessage);
            if (!ResponseUtil.isSuccess(json, responseMessage)) {
                return false;
            }

            // Only a today_sign value of exactly 1 counts as signed.
            signed = JsonUtil.getInt(json, "today_sign", 0) == 1;
            firstSign = JsonUtil.getString(json, "first_sign");
            lastSign = JsonUtil.getString(json, "last_sign");
            persistDays = JsonUtil.getInt(json, "persist_days", 0);
            claimNeedDays = JsonUtil.getInt(json, "claim_need_days", 0);
            signCredit = JsonUtil.getString(json, "sign_credit");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * signIn reports through onSignResult and getSignInfo through onSignInfoResult, while canSign
     * supplies both requests' isActive answer.
     */
    public interface SignCallback {
        boolean canSign();
        void onSignResult(boolean succ);
        void onSignInfoResult(boolean succ);
    }
}
