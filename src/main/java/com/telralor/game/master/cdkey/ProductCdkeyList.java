/*
 * Lists products sold as keys for the game and category currently chosen in GameSelection. It
 * fills the overridden BaseListLoader hooks: the endpoint, the query parameters, the paging
 * answers and the reply parser. parseResponse appends each parsed entry to items, and clear
 * empties them. The list is not paged.
 */
package com.telralor.game.master.cdkey;

import com.telralor.game.master.GameSelection;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.MallItemParser;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCdkeyList extends BaseListLoader {

    private String sortType;

    /**
     * Grows with each parseResponse call and is emptied only through clear.
     */
    private ArrayList<GoodsInfo.CdkeyItem> items = new ArrayList<>();

    public ProductCdkeyList(String sortType) {
        this.sortType = sortType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Object getItemAt(int index) {
        return getItem(index);
    }

    public GoodsInfo.CdkeyItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public boolean parseResponse(JSONObject json, String rawText) {
        try {
            if (json == null) {
                json = new JSONObject(rawText);
            }
            if (!ResponseUtil.isSuccess(json, rawText))
                return false;
            JSONArray jarr = json.getJSONArray("items");
            int count = jarr.length();

            for (int i = 0; i < count; i++) {
                JSONObject jobj = (JSONObject) jarr.get(i);
                // Game and category come from GameSelection at parse time, not from the reply.
                GoodsInfo item = parseItem(jobj, GameSelection.game, GameSelection.category);
                if (item != null)
                    items.add((GoodsInfo.CdkeyItem) item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Static, needing no list instance. It fills the shared fields through MallItemParser, then
     * reads content (empty when absent), and sets flag to "1" on every item.
     */
    public static GoodsInfo parseItem(JSONObject json, String game, String category) {
        GoodsInfo.CdkeyItem item = new GoodsInfo.CdkeyItem();
        MallItemParser.parse(json, game, category, item);
        item.content = JsonUtil.getString(json, "content", "");
        item.flag = "1";
        return item;
    }

    @Override
    protected void clear() {
        this.items.clear();
    }

    @Override
    protected String buildUrl() {
        return String.format("%s/mall/index.php/product/cdkey_list", ApiClient.httpsBaseUrl);
    }

    @Override
    protected ParamList buildParams() {
        ParamList params = new ParamList();
        params.addParam("category", GameSelection.category);
        params.addParam("game", GameSelection.game);
        // sorttype is sent only when a non-empty sort type was given to the constructor.
        if (sortType != null && sortType.length() > 0)
            params.addParam("sorttype", sortType);

        return params;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }
}
