/*
 * Fetches a listing's extra attributes from the server and copies them into a ParamList supplied
 * by the caller. load sends the listing's dbno. When the reply arrives and the callback is still
 * active, parseAttributes appends each named attribute, and then onLoaded reports the request
 * outcome. The list is filled asynchronously, so it should only be read after onLoaded.
 */
package com.telralor.game.master.publish;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WpAttributeLoader {

    public interface AttributeCallback {
        public boolean isActive();
        public void onLoaded(boolean isOk);
    }

    /**
     * Nothing is delivered once callback.isActive returns false. params may be null, in which case
     * only the outcome is reported.
     */
    public static void load(String dbNo, final ParamList params, final AttributeCallback callback) {
        final String url = String.format("%s/mall/index.php/product/get_wp_attribute", ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, true, 0);
        req.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return callback.isActive();
            }

            @Override
            public void onCallback(Object sender, String result, boolean isOk) {
                // Parsing is attempted even when isOk is false. A reply that ResponseUtil does not
                // count as success adds nothing.
                if (isActive()) {
                    if (params != null) {
                        parseAttributes(result, params);
                    }

                    callback.onLoaded(isOk);
                }
            }
        });
        req.addParam("dbno", dbNo);
        req.send();
    }

    /**
     * Appends one pair for each item with a non-empty attribute_name, with a missing value sent as
     * an empty string. Example:
     * [{"attribute_name":"color","attribute_value":"red"},{"attribute_name":"","attribute_value":"x"}]
     * adds only color=red. A JSON error partway through keeps the pairs already added.
     */
    private static void parseAttributes(String jsonText, ParamList params) {
        do {
            try {
                JSONObject root = new JSONObject(jsonText);
                boolean isOK = ResponseUtil.isSuccess(root, jsonText);
                if (!isOK) {
                    break;
                }

                Object items = root.opt("items");
                if (items == null || JSONObject.NULL.equals(items)) {
                    // empty
                    break;
                }

                JSONArray itemArray = (JSONArray) items;
                int count = itemArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = (JSONObject) itemArray.get(i);
                    String attrName = JsonUtil.getString(item, "attribute_name", "");
                    if (attrName.length() == 0) {
                        continue;
                    }

                    String attrValue = JsonUtil.getString(item, "attribute_value", "");
                    params.addParam(attrName, attrValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        } while (false);
    }
}
