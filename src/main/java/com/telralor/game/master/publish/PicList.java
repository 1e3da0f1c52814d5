/*
 * Loads the pictures already attached to a listing, identified by its dbno, and turns the server's
 * pics array into an image list of the kind ImageUploadQueue uses. loadPics sends an uncached
 * request. When the answer arrives, it parses the body with parsePics and passes the list to the
 * callback's onResult. The callback's canContinue decides whether the response is still handled.
 */
package com.telralor.game.master.publish;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicList extends ImageUploadQueue.ImageList {
    /**
     * Returns a list object with items left unset when the response is not a success or has no
     * pics array. Returns null only when the text is not valid JSON.
     */
    public static PicList parsePics(String json_str) {
        PicList image_list;
        try {
            image_list = new PicList();

            JSONObject json = new JSONObject(json_str);
            if (ResponseUtil.isSuccess(json, json_str)) {
                Object obj = json.opt("pics");
                if (obj != null && obj != JSONObject.NULL) {
                    image_list.items = new Vector<ImageUploadQueue.ImageEntry>();

                    JSONArray json_array = (JSONArray) obj;
                    int count = json_array.length();

                    // 最多取 9 张
                    if (count > 9) {
                        count = 9;
                    }

                    // Pictures past the ninth are dropped, keeping server order: with 12 entries,
                    // indices 0 to 8 are kept.
                    for (int i = 0; i < count; ++i) {
                        JSONObject data = (JSONObject) json_array.get(i);

                        ImageUploadQueue.ImageEntry image_id_info = new ImageUploadQueue.ImageEntry();

                        // pic_id goes into picId and pic_url into path, each defaulting to an
                        // empty string when the key is missing.
                        String url = JsonUtil.getString(data, "pic_id", "");
                        image_id_info.picId = url;
                        url = JsonUtil.getString(data, "pic_url", "");
                        image_id_info.path = url;

                        image_list.items.add(image_id_info);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            image_list = null;
        }

        return image_list;
    }

    public static boolean loadPics(String dbno, final ImageUploadQueue.UploadCallback callback) {
        String url = String.format("%s/mall/index.php/attachment/get_pics_by_dbno",
                ApiClient.httpsBaseUrl);

        NetRequest request = new NetRequest(url, true, 1);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return callback.canContinue();
            }

            @Override
            public void onCallback(Object sender, String json_str, boolean is_success) {
                // On transport failure or unparsable JSON the callback gets a null list. The
                // message argument is always empty here.
                PicList picList = null;
                if (is_success) {
                    picList = parsePics(json_str);
                }

                callback.onResult(picList, is_success, "");
            }
        });
        request.addParam("dbno", dbno);
        request.setUseCache(false);
        request.send();

        // Always returns true; the outcome arrives only through the callback.
        return true;
    }
}
