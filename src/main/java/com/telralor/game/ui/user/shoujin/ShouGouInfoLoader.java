/*
 * Fetches the ShouGouItem list for the game and category currently held in GameSelection from the
 * mall's get_shougou_info endpoint, a request marked as needing login. buildUrl and buildParams
 * describe the request, and parseResponse appends each element of the response's "items" array.
 * getCount, getItem and getItemObject then read the collected entries by position.
 */
package com.telralor.game.ui.user.shoujin;

import com.telralor.game.master.GameSelection;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShouGouInfoLoader extends BaseListLoader {
    ArrayList<ShouGouItem> items = new ArrayList<ShouGouItem>();

    public Object getItemObject(int position) {
        return (Object) getItem(position);
    }

    @Override
    protected void clear() {
        // Only this method empties the list. parseResponse appends, so entries accumulate across
        // responses unless clear() runs between them.
        items.clear();
    }

    @Override
    public boolean parseResponse(JSONObject jsonObject, String errorString) {
        try {
            if (jsonObject == null) {
                // With no parsed body, the error text itself is parsed as JSON; if it is not valid
                // JSON, the JSONException is caught below.
                jsonObject = new JSONObject(errorString);
            }
            if (!ResponseUtil.isSuccess(jsonObject, errorString)) {
                return false;
            }

            JSONArray arrary = jsonObject.getJSONArray("items");
            int length = arrary.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = arrary.getJSONObject(i);
                ShouGouItem shouGouItem = ShouGouItem.parse(item);
                if (shouGouItem != null) {
                    this.items.add(shouGouItem);
                }
            }
        }
        catch (JSONException json) {
            // A JSONException from the body or from a malformed element is only printed. The
            // method still returns true and keeps any items added before the failure.
            json.printStackTrace();
        }
        return true;
    }

    @Override
    protected String buildUrl() {
        return String.format("%s/mall/index.php/shougou/get_shougou_info", ApiClient.httpsBaseUrl);
    }

    @Override
    protected ParamList buildParams() {
        ParamList list = new ParamList();
        list.addParam("game", GameSelection.game);
        list.addParam("category", GameSelection.category);

        return list;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ShouGouItem getItem(int position) {
        // Valid positions run from 0 to getCount()-1; outside that range ArrayList.get throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }
}
