/*
 * Fetches the single key attached to one order number. fetch posts orderno to the order key
 * endpoint. Its listener either copies the failure text into message or runs parse, which fills
 * result or message, and then passes all three to the callback. result and message live on the
 * loader, so a reused loader still carries earlier values until they are overwritten.
 */
package com.telralor.game.master.cdkey;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCdkeyLoader {

    public interface OrderCdkeyCallback {
        public boolean isAttached();

        public void onResult(boolean success, CdkeyList.Entry result, String message);
    }

    /**
     * Stays null until a successful parse, and a later failed fetch does not reset it.
     */
    CdkeyList.Entry result;
    String message = "";

    public void fetch(String orderno, final OrderCdkeyCallback callback) {
        String url = String.format("%s/mall/index.php/cdkey/get_order_cdkey", ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, true, 1);
        CallbackListener listener = new CallbackListener() {
            @Override
            public boolean isActive() {
                return callback.isAttached();
            }

            @Override
            public void onCallback(Object sender, String rawText, boolean success) {
                if (!success) {
                    // On transport failure rawText is passed on as the message without any
                    // parsing.
                    message = rawText;
                } else {
                    success = parse(rawText);
                }
                if (isActive())
                    callback.onResult(success, result, message);
            }
        };
        req.setListener(listener);
        req.addParam("orderno", orderno);
        req.send();
    }

    /**
     * Returns true only when rawText is valid JSON that ResponseUtil.isSuccess accepts. A rejected
     * reply stores its msg field in message, and a JSON error leaves message unchanged.
     */
    public boolean parse(String rawText) {
        boolean ok = false;
        try {
            JSONObject json = new JSONObject(rawText);
            if (!ResponseUtil.isSuccess(json, rawText)) {
                this.message = JsonUtil.getString(json, "msg");
            } else {
                // Only cdkey is filled; the other Entry fields remain empty strings.
                result = new CdkeyList.Entry();
                String s = JsonUtil.getString(json, "cdkey");
                // Only non-empty values are decrypted.
                if (s.length() > 0) {
                    s = CryptoUtil.decrypt(s);
                }
                result.cdkey = s;
                ok = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ok;
    }
}
