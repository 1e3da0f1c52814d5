// Part of the stand-in for the app's backend (which can't be had here): the mall/* endpoints.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class MallApi {

    static void register(StubServer server) {
        server.route("mall/mall_message2", MallApi::mallMessage2);
    }

    /**
     * The notices (NoticeManager.fetchNotices, a GET without login): items[] {msg_id, scope, title,
     * message}; scope 2 feeds the home ticker, a single scope-1 notice pops up.
     */
    static JsonObject mallMessage2(ApiRequest req) {
        JsonArray items = new JsonArray();
        for (StubStore.Notice n : req.store().notices()) {
            JsonObject o = new JsonObject();
            o.addProperty("msg_id", n.msgId);
            o.addProperty("scope", n.scope);
            o.addProperty("title", n.title);
            o.addProperty("message", n.message);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }
}
