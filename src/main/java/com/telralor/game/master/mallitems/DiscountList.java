/*
 * Loads a non-paged list of discounted products for one game and discount type, optionally limited
 * to the selected role's server, faction and region. setGame, setDiscountType and setSellerOnly
 * feed buildParams, so they must be called before the base class issues the request. Each entry of
 * the "items" array goes to parseDiscountItem, which picks the parser of the matching product
 * list. That parser gets the entry's own game and category rather than the loader's.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.master.catalog.CategoryType;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.cdkey.ProductCdkeyList;
import com.telralor.game.master.jblist.JbProductList;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.product.ItemList;
import com.telralor.game.master.product.TradeListRequest;
import com.telralor.game.master.seller.LocalSellerInfo;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountList extends BaseListLoader {

    LocalSellerInfo mallRepo;
    private ArrayList<GoodsInfo> discountItems = new ArrayList<GoodsInfo>();
    private String game = "";
    private int discountType = 0;
    /**
     * When true, the seller filters come from the selected role; when false, only seller_zhenying
     * is sent, with an empty value.
     */
    private boolean sellerOnly = false;

    public void setGame(String game) {
        this.game = game;

    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public void setSellerOnly(boolean sellerOnly) {
        this.sellerOnly = sellerOnly;
    }

    @Override
    public int getCount() {
        return discountItems.size();
    }

    @Override
    public Object getItem(int i) {
        return getDiscountItem(i);
    }

    public GoodsInfo getDiscountItem(int i) {
        return discountItems.get(i);
    }

    @Override
    public void clear() {
        discountItems.clear();
    }

    @Override
    public boolean parseResponse(JSONObject json, String strJson) {
        try {
            if (json == null) {
                json = new JSONObject(strJson);
            }
            if (!ResponseUtil.isSuccess(json, strJson)) {
                return false;
            }
            JSONArray jarray = json.getJSONArray("items");
            for (int i = 0; i < jarray.length(); ++i) {
                JSONObject jobject = (JSONObject) jarray.get(i);

                // Each item is parsed with the game and category it reports itself, not with the
                // game field used for the request.
                String game = JsonUtil.getString(jobject, "game");
                String category = JsonUtil.getString(jobject, "category");

                GoodsInfo item = parseDiscountItem(jobject, game, category);

                if (item != null) {
                    this.discountItems.add(item);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static GoodsInfo parseDiscountItem(JSONObject jobject, String game, String category) {
        GoodsInfo item = null;

        // A missing sale_type defaults to the ordinal of SaleType_Normal, and a missing
        // category_type defaults to 0 before CategoryType.forId.
        SaleItem.SaleType saleType = SaleItem.SaleType.fromCode(JsonUtil.getInt(jobject, "sale_type",
                SaleItem.SaleType.SaleType_Normal.ordinal()));
        CategoryType categoryType = CategoryType.forId(JsonUtil.getInt(jobject, "category_type", 0));
        // A DD sale goes to TradeListRequest whatever its category. Otherwise TYPE_CHARGE uses
        // JbProductList, TYPE_SERVER uses ProductCdkeyList, and any other type falls through to
        // ItemList. Example: a normal sale in a charge category goes to JbProductList.parseItem
        // and yields a GoodsInfoParser.
        if (saleType == SaleItem.SaleType.SaleType_DD) {
            item = TradeListRequest.parseItem(jobject, game, category);
        } else {
            if (categoryType.type == CategoryType.TYPE_CHARGE) {
                item = JbProductList.parseItem(jobject, game, category);
            } else if (categoryType.type == CategoryType.TYPE_SERVER) {
                item = ProductCdkeyList.parseItem(jobject, game, category);
            } else {
                item = ItemList.parseItem(jobject, game, category);
            }
        }

        return item;
    }


    @Override
    public boolean isPaged() {
        return false;
    }

    @Override
    public String buildUrl() {
        String url = String.format("%s/mall/index.php/product/list_discount_product2", ApiClient.httpsBaseUrl);
        return url;
    }

    @Override
    public ParamList buildParams() {
        ParamList params = new ParamList();
        params.addParam("game", game);
        // discountType is sent as a decimal string, so 2 becomes "2".
        params.addParam("discount_type", "" + discountType);

        if (sellerOnly) {
            // With sellerOnly set but no role selected, no seller parameter is sent at all, not
            // even the empty faction sent by the else branch.
            if (role != null) {
                params.addParam("seller_zhenying", role.faction);
                params.addParam("seller_server", role.server);
                params.addParam("seller_region", role.region);
            }
        } else {
            params.addParam("seller_zhenying", "");
        }

        return params;
    }

    @Override
    public int getPageSize() {
        return 0;
    }
}
