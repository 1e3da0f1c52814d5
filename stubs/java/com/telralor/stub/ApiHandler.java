// Part of the stand-in for the app's backend (which can't be had here): one endpoint of
// /mall/index.php/..., registered with StubServer.route.
package com.telralor.stub;

import com.google.gson.JsonObject;

public interface ApiHandler {

    /**
     * Answers one signed request. Throw ApiRequest.Refusal (or use req.require/requireLogin) to
     * answer {"status":0,"msg":...}.
     */
    JsonObject handle(ApiRequest req);

    /** {"status":1} — add the fields the app reads. */
    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        return o;
    }

    /** {"status":0,"msg":msg}, the refusal the app recognises. */
    static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("msg", msg);
        return o;
    }
}
