/*
 * Loads the sale listings for the inherited saleItem and role and folds them into one row per
 * non-empty item title, holding the listing count and lowest unit price. The base loader gets the
 * request from buildUrl and buildParams and hands the reply to parseResponse, which fills entries.
 * The getters then read rows by index, and clear() empties the list between loads.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易品下在售的物品（按物品名称汇总）
 *
 * Loads the listings of the sale item on the role's server and groups them by title: one row per
 * item name with the number of listings and the lowest price.
 */
public class MallItemLoader extends BaseListLoader {

    /**
     * One summary row; count and minPrice grow as more listings with the same title arrive.
     */
    private static class ItemEntry {
        String title;
        int count;
        /**
         * -1 marks that no price has been seen yet. The first listing of a title always replaces
         * it, because of the minPrice < 0 test in parseResponse.
         */
        float minPrice = -1;
    }

    /**
     * Rows in the order each title first appears in the reply. parseResponse appends to this list
     * and only clear() empties it.
     */
    private ArrayList<ItemEntry> entries = new ArrayList<ItemEntry>();

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int index) {
        return entries.get(index);
    }

    public String getTitle(int index) {
        return entries.get(index).title;
    }

    /**
     * Number of listings of the item.
     */
    public int getItemCount(int index) {
        return entries.get(index).count;
    }

    /**
     * "最低¥12" for the item's cheapest listing.
     */
    public String getDescription(int index) {
        ItemEntry entry = entries.get(index);
        // A row whose minPrice is still -1 gets no description rather than a formatted negative
        // amount.
        if (entry.minPrice < 0) {
            return "";
        }
        return "最低" + MoneyUtil.formatMoney(entry.minPrice, true);
    }

    @Override
    protected void clear() {
        entries.clear();
    }

    @Override
    public boolean parseResponse(JSONObject json, String text) {
        try {
            // The base loader may pass the parsed object or only the raw text, so the text is
            // parsed here when needed.
            if (json == null) {
                json = new JSONObject(text);
            }
            if (!ResponseUtil.isSuccess(json, text)) {
                return false;
            }
            JSONArray items = json.getJSONArray("items");
            // LinkedHashMap groups listings by title and keeps first-seen order. For example,
            // listings A at 12, B at 8 and A at 10 give rows A (count 2, min 10) and B (count 1,
            // min 8).
            LinkedHashMap<String, ItemEntry> byTitle = new LinkedHashMap<String, ItemEntry>();
            for (int i = 0; i < items.length(); ++i) {
                JSONObject jitem = items.getJSONObject(i);
                GoodsInfo goods = new GoodsInfo();
                MallItemParser.parse(jitem, saleItem.gameName, saleItem.categoryName, goods);
                // Listings with an empty title are skipped and never become a row.
                if (goods.title.length() == 0) {
                    continue;
                }
                ItemEntry entry = byTitle.get(goods.title);
                if (entry == null) {
                    entry = new ItemEntry();
                    entry.title = goods.title;
                    byTitle.put(goods.title, entry);
                }
                entry.count++;
                float price = MoneyUtil.toFloat(goods.unitPrice);
                if (entry.minPrice < 0 || price < entry.minPrice) {
                    entry.minPrice = price;
                }
            }
            entries.addAll(byTitle.values());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected String buildUrl() {
        // Boosting (DD) sales use the dd_list endpoint, and every other sale type uses jb_wp_list.
        if (saleItem.isDdSale()) {
            return String.format("%s/mall/index.php/product/dd_list", ApiClient.httpsBaseUrl);
        }
        return String.format("%s/mall/index.php/product/jb_wp_list", ApiClient.httpsBaseUrl);
    }

    @Override
    protected ParamList buildParams() {
        ParamList params = new ParamList();
        params.addParam("category", saleItem.categoryName);
        params.addParam("game", saleItem.gameName);
        // Without a role, only category and game are sent. Mobile games filter by region and OS,
        // other games by server, and both add the faction.
        if (role != null) {
            if (GameConfig.isMobileGame(saleItem.gameName)) {
                params.addParam("seller_region", role.region);
                params.addParam("seller_game_os", role.gameOs);
            } else {
                params.addParam("seller_server", role.server);
            }
            params.addParam("seller_zhenying", role.faction);
        }
        return params;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }
}
