/*
 * Thin wrapper over a KeyValueStore: send copies a JSON object's entries into it, and fetchValue
 * reads one key back with a fallback.
 */
package com.telralor.game.ui.user.order.order_exception;

import com.telralor.game.master.KeyValueStore;

import org.json.JSONObject;

public class OrderExceptionRequester {

    public KeyValueStore client = new KeyValueStore();

    public void send(JSONObject json) {
        this.client.putAllFromJson(json);
    }

    public String fetchValue(String inKey, String onFailed) {
        return this.client.getOrDefault(inKey, onFailed);
    }

}
