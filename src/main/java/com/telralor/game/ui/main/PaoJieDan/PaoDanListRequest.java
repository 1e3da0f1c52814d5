/*
 * Loads a list of orders for one game through the BaseListLoader hooks. buildUrl and buildParams
 * build the request from type and gameName. parseResponse turns the reply's "items" array into
 * PaoDanOrderInfo objects, which getCount and getItem then expose. setGameName has to be called
 * before loading, because buildParams reads gameName. TYPE_MY has its own endpoint, while TYPE_ALL
 * and TYPE_CLOSED share the all-orders endpoint and differ only by the is_close flag.
 */
package com.telralor.game.ui.main.PaoJieDan;

import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaoDanListRequest extends BaseListLoader {

    public static final int TYPE_MY = 0;
    public static final int TYPE_ALL = 1;
    public static final int TYPE_CLOSED = 2;

    String gameName;
    ArrayList<PaoDanOrderRequest.PaoDanOrderInfo> items = new ArrayList<PaoDanOrderRequest.PaoDanOrderInfo>();
    int type = TYPE_ALL;

    public PaoDanListRequest(int type) {
        this.type = type;
    }

    void setGameName(String gameName) {
        this.gameName = gameName;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public boolean parseResponse(JSONObject jsonData, String responseText) {
        // Clearing first means rows from an earlier response never survive a new parse, even when
        // this one fails.
        this.items.clear();
        try {
            // When the loader passes no parsed object, the raw text is parsed here, and malformed
            // text throws into the catch below.
            if (jsonData == null) {
                jsonData = new JSONObject(responseText);
            }
            if (ResponseUtil.isSuccess(jsonData, responseText) == false) {
                return false;
            }

            JSONArray jsItems = jsonData.getJSONArray("items");
            for (int i = 0; i < jsItems.length(); ++i) {
                JSONObject jsData = (JSONObject) jsItems.get(i);

                PaoDanOrderRequest.PaoDanOrderInfo item = new PaoDanOrderRequest.PaoDanOrderInfo();
                PaoDanOrderRequest.PaoDanOrderInfo.parseFromJson(item, jsData);
                this.items.add(item);
            }
        }
        catch (JSONException e) {
            // A missing "items" key or unparseable text is only printed and still reported as
            // success, with whatever rows were added before the error.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void clear() {
        this.items.clear();
    }

    @Override
    protected String buildUrl() {
        // Only TYPE_MY uses the personal list; TYPE_ALL and TYPE_CLOSED both go to list_all_dan.
        if (this.type == TYPE_MY) {
            return String.format("%s/mall/index.php/Paojiedan/list_my_paodan", ApiClient.httpsBaseUrl);
        }
        else {
            return String.format("%s/mall/index.php/Paojiedan/list_all_dan", ApiClient.httpsBaseUrl);
        }
    }

    @Override
    protected ParamList buildParams() {
        ParamList params = new ParamList();
        params.addParam("game", this.gameName);
        // This flag is the only thing that tells TYPE_CLOSED apart from TYPE_ALL.
        if(this.type == TYPE_CLOSED) {
            params.addParam("is_close", "1");
        }
        return params;
    }

    @Override
    protected int getRequestType() {
        return 1;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

}
