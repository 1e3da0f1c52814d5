/*
 * Loads the non-paged currency product list for the current sale item. buildUrl and buildParams
 * shape the request from the inherited saleItem and role, and parseResponse turns each entry of
 * the "items" array into a GoodsInfoParser through parseItem. The results are appended to items
 * until clear empties it. parseItem is public static, so DiscountList reuses it for charge
 * products.
 */
package com.telralor.game.master.jblist;

import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.GoodsInfo.GoodsInfoParser;
import com.telralor.game.master.mallitems.MallItemParser;
import com.telralor.game.master.network.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JbProductList extends BaseListLoader {

    /**
     * Returned as-is by getItems, so changes made through that reference also change what getCount
     * and getItem report.
     */
    private ArrayList<GoodsInfo.GoodsInfoParser> items = new ArrayList<GoodsInfo.GoodsInfoParser>();

    private String sortType = "";

    public JbProductList(String sortType) {
        this.sortType = sortType;
    }

    public ArrayList<GoodsInfoParser> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Returns "10100" only for an empty game name and null for anything else; a null game throws
     * NullPointerException.
     */
    public static String defaultSeller(String game) {
        if (game.equals("")) {
            return "10100";
        }
        return null;
    }

    @Override
    public boolean parseResponse(JSONObject json, String strJson) {
        try {
            if (json == null) {
                json = new JSONObject(strJson);
            }
            // False only when ResponseUtil reports failure. A JSON error part-way through the
            // array still returns true and keeps the items appended before it.
            if (!ResponseUtil.isSuccess(json, strJson)) {
                return false;
            }
            JSONArray jarray = json.getJSONArray("items");
            for (int i = 0; i < jarray.length(); ++i) {
                JSONObject jobject = (JSONObject) jarray.get(i);
                // parseItem always returns a non-null GoodsInfoParser, which is what makes this
                // cast valid.
                GoodsInfo item = parseItem(jobject, saleItem.gameName, saleItem.categoryName);
                if (item != null) {
                    this.items.add((GoodsInfoParser) item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static GoodsInfo parseItem(JSONObject jobject, String game, String category) {
        GoodsInfoParser item = new GoodsInfoParser();

        // The common mall fields are filled first by MallItemParser; the four unit and price
        // fields below are read afterwards and default to empty.
        MallItemParser.parse(jobject, game, category, item);

        item.equivPrice = JsonUtil.getString(jobject, "equiv_price", "");
        item.unitName = JsonUtil.getString(jobject, "unit_name", "");
        item.unitName2 = JsonUtil.getString(jobject, "unit_name2", "");
        item.measureQty = JsonUtil.getString(jobject, "measure_qty", "");

        return item;
    }


    @Override
    protected boolean isPaged() {
        return false;
    }

    @Override
    protected void clear() {
        this.items.clear();
    }

    @Override
    protected String buildUrl() {
        String url = String.format("%s/mall/index.php/product/jb_list", ApiClient.httpsBaseUrl);
        return url;
    }

    @Override
    protected ParamList buildParams() {
        ParamList params = new ParamList();
        params.addParam("category", saleItem.categoryName);
        params.addParam("game", saleItem.gameName);

        // Seller filters are sent only when a role is selected, and sorttype only when it is
        // non-empty.
        if (role != null) {
            params.addParam("seller_server", role.server);
            params.addParam("seller_zhenying", role.faction);
            params.addParam("seller_region", role.region);
        }

        if (sortType != null && sortType.length() > 0) {
            params.addParam("sorttype", sortType);
        }
        return params;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

}
