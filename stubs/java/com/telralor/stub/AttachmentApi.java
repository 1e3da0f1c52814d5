// Part of the stand-in for the app's backend (which can't be had here): the pictures of a goods
// listing (attachment/*), kept on the listing in StubStore (Product.attrs "pics").
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AttachmentApi {

    static void register(StubServer server) {
        server.route("attachment/get_pics_by_dbno", AttachmentApi::picsByDbno);
    }

    /**
     * PicList.loadPics (dbno; GoodsDetailFragment's picture strip) → pics[] {pic_id, pic_url}: the
     * listing's pictures ("pics" of the listing: pic_id, pic_url; a url starting with "/" is on this
     * server), none when it has none.
     */
    static JsonObject picsByDbno(ApiRequest req) {
        StubStore.Product p = GoodsApi.requireProduct(req);
        JsonArray pics = new JsonArray();
        for (JsonElement e : GoodsApi.items(p.attrs, "pics")) {
            JsonObject pic = e.getAsJsonObject().deepCopy();
            String url = GoodsApi.str(pic, "pic_url");
            if (url.startsWith("/")) {
                pic.addProperty("pic_url", StubServer.start().getBaseUrl() + url);
            }
            pics.add(pic);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("pics", pics);
        return answer;
    }
}
