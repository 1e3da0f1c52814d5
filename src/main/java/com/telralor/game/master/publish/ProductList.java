/*
 * Loads the current user's own products for one game and category from the my_list endpoint, on
 * top of BaseListLoader, which runs the request and calls the overridden hooks. buildParams takes
 * game and category from the inherited saleItem and adds taocan_id only when one was set.
 * parseResponse appends each parsed ProductInfo to the list, and clear empties it.
 */
package com.telralor.game.master.publish;

import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.ProductInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductList extends BaseListLoader {
    ArrayList<ProductInfo> products = new ArrayList<ProductInfo>();

    // region get post
    private String taocanId = "";

    public void setTaocanId(String taocanId) {
        this.taocanId = taocanId;
    }

    /**
     * Gives the same item as getItem, typed as Object, with the same index bounds.
     */
    public Object getItemAt(int index) {
        return getItem(index);
    }

    // end

    @Override
    protected void clear() {
        this.products.clear();
    }

    @Override
    public boolean parseResponse(JSONObject json, String json_str) {
        try {
            // The loader may pass an already parsed object or only the text. The text is parsed
            // when no object is given.
            if (json == null) {
                json = new JSONObject(json_str);
            }

            if (!ResponseUtil.isSuccess(json, json_str)) {
                return false;
            }

            JSONArray json_array = json.getJSONArray("items");
            int count = json_array.length();
            for (int i = 0; i < count; i++) {
                JSONObject json2 = json_array.getJSONObject(i);
                // Entries for which ProductInfo.parse returns null are skipped, so getCount can be
                // lower than the array length.
                ProductInfo product = ProductInfo.parse(json2);
                if (product != null) {
                    products.add(product);
                }
            }
        } catch (JSONException e) {
            // A JSON error here is logged, and the method still returns true, keeping any products
            // already added.
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected String buildUrl() {
        return String.format("%s/mall/index.php/product/my_list", ApiClient.httpsBaseUrl);
    }

    @Override
    protected ParamList buildParams() {
        ParamList post_params = new ParamList();
        post_params.addParam("game", saleItem.gameName);
        post_params.addParam("category", saleItem.categoryName);
        if (this.taocanId.length() > 0) {
            post_params.addParam("taocan_id", this.taocanId);
        }

        return post_params;
    }

    @Override
    protected int getRequestType() {
        return 0;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    public int getCount() {
        return this.products.size();
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 to getCount() - 1.
     */
    public ProductInfo getItem(int index) {
        return products.get(index);
    }
}
