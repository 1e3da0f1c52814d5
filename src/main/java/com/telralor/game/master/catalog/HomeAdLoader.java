/*
 * Fetches the client ad JSON and fills two ad sections, float and header, which HomeDataManager
 * creates and labels with an adId while parsing the home data. loadAds sends the request, and its
 * callback marks the loader loaded, parses the reply into whichever sections already exist, then
 * reports the outcome to the caller's listener. A section that was never created before the reply
 * arrives is skipped by the parse.
 */
package com.telralor.game.master.catalog;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdLoader {
    /**
     * Set true once the request answers, whether or not it succeeded, so isLoaded means finished
     * rather than successful.
     */
    boolean loaded = false;

    public boolean isLoaded() {
        return loaded;
    }

    public static class AdSection {
        public String adId = "";
        public String title = "";
        public String command = "";              // Android所需的广告参数
        public String param = "";              // Android所需的广告参数
        public String extra = "";
        public String imageUrl = "";      // 广告的图片Url
        public Vector<KeyValueStore> ads = new Vector<KeyValueStore>();

        public int getAdCount() {
            return ads.size();
        }

        /**
         * Builds the path from the ad's folder and image_1080 fields, and an out-of-range index
         * gives "". Example: folder "spring" and image_1080 "a.png" give staticBaseUrl +
         * "/json/image/home_ad/spring/a.png".
         */
        public String getAdImageUrl(int index) {
            String ret = "";
            if (index >= 0 && index < getAdCount()) {
                KeyValueStore ad = ads.get(index);
                String folder = ad.getOrDefault("folder", "");
                String image_720 = ad.getOrDefault("image_720", "");
                String image_1080 = ad.getOrDefault("image_1080", "");
                ret = String.format("%s/json/image/home_ad/%s/%s", ApiClient.staticBaseUrl, folder, image_1080);
            }
            return ret;
        }

        public String getAdField(int index, String key) {
            String ret;
            if (index < 0 || index >= getAdCount()) {
                ret = "";
            } else {
                KeyValueStore ad = ads.get(index);
                ret = ad.getOrDefault(key, "");
            }
            return ret;
        }
    }

    private AdSection headerAds;
    private AdSection floatAds;

    public AdSection getHeaderAds(boolean create) {
        if (headerAds == null && create) {
            headerAds = new AdSection();
        }
        return headerAds;
    }

    public AdSection getFloatAds(boolean create) {
        if (floatAds == null && create) {
            floatAds =  new AdSection();
        }
        return floatAds;
    }

    public void loadAds(final CallbackListener listener) {
        String subUrl = String.format("%s/home/%s/client_games/ad_client.json",
                ApiClient.staticJsonUrl, "");
        NetRequest request = new NetRequest(subUrl, false, 0);
        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object request, String result, boolean ret) {
                loaded = true;
                if (ret) {
                    // A failed request skips parsing and passes false on, while a successful one
                    // becomes false only if the body is not valid JSON.
                    ret = parseAdJson(result);
                }
                notifyAdsLoaded(ret, listener);
            }
        });
    }

    private void notifyAdsLoaded(boolean ret, CallbackListener listener) {
        if (listener.isActive()) {
            listener.onCallback(null, "", ret);
        }
    }

    /**
     * Looks up each existing section under its own adId. A null section is skipped, and a key that
     * is absent or JSON null leaves the section as it was. The result is true whenever the body
     * parses as an object, even if neither section was found.
     */
    private boolean parseAdJson(String result) {
        boolean ret = false;
        try {
            JSONObject jo = new JSONObject(result);
            if (floatAds != null) {
                Object o = jo.opt(floatAds.adId);
                if (o == null || o == JSONObject.NULL) {
                } else {
                    JSONObject sectionJson = (JSONObject) o;
                    fillAdSection(floatAds, sectionJson);
                }
            }
            if (headerAds != null) {
                Object o = jo.opt(headerAds.adId);
                if (o == null || o == JSONObject.NULL) {
                } else {
                    JSONObject sectionJson = (JSONObject) o;
                    fillAdSection(headerAds, sectionJson);
                }
            }
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The title is replaced only by a non-empty one, so the title set from the home data otherwise
     * survives. Each ads_android element is copied into a new KeyValueStore and appended. Nothing
     * here clears the list, so a second load adds after the first. A JSONException stops the loop
     * but keeps the ads already appended.
     */
    private void fillAdSection(AdSection section, JSONObject jo) {
        String title = JsonUtil.getString(jo, "title", "");
        if (title.length() > 0) {
            section.title = title;
        }
        Object o = jo.opt("ads_android");
        if (o != null && o != JSONObject.NULL) {
            JSONArray ja = (JSONArray) o;
            try {
                int count = ja.length();
                for (int i = 0; i < count; i++) {
                    JSONObject ad = (JSONObject) ja.get(i);
                    KeyValueStore store = new KeyValueStore();
                    store.putAllFromJson(ad);
                    section.ads.add(store);
                }
            } catch (JSONException e) {
            }
        }
    }
}
