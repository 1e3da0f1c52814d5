/*
 * Loads one page of bid entries from the mall server and keeps them for list display. The mode set
 * by setMode picks one of three endpoints: the user's own bids, the bids the user has quoted on,
 * or other bids. Every endpoint requires login and is filtered by the sale item's game and
 * category. parseResponse turns each element of "items" into a GoodsInfo.BidEntry: MallItemParser
 * fills the shared fields, then the bid-specific fields and any attached quotes are filled in.
 * clear empties the list, and getCount, getItem and getBid read from it.
 */
package com.telralor.game.master.bid;

import com.telralor.game.master.KeyValueStore;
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

public class BidListPage extends BaseListLoader {

    public static final int TYPE_MY = 0;              // 自己的竞价
    public static final int TYPE_MY_QUOTE = 1;        // 我的出价单
    public static final int TYPE_OTHER = 2;           // 其它竞价单

    /**
     * Defaults to the user's own bids; set it before loading, because buildUrl reads it for each
     * request.
     */
    private int mode = TYPE_MY;
    /**
     * Filled by parseResponse in reply order and emptied only by clear, so pages add up until
     * clear is called.
     */
    private ArrayList<GoodsInfo.BidEntry> items = new ArrayList<>();

    @Override
    protected String buildUrl() {
        // A mode outside the three constants leaves the URL empty.
        String url = "";
        if (mode == TYPE_MY) {
            url = String.format("%s/mall/index.php/bid/my", ApiClient.httpsBaseUrl);
        } else if (mode == TYPE_MY_QUOTE) {
            url = String.format("%s/mall/index.php/bid/my_quote_list", ApiClient.httpsBaseUrl);
        } else if (mode == TYPE_OTHER) {
            url = String.format("%s/mall/index.php/bid/list_other", ApiClient.httpsBaseUrl);
        }
        return url;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected ParamList buildParams() {
        // Without a sale item the request carries no filter parameters.
        ParamList params = new ParamList();
        if (saleItem != null) {
            params.addParam("category", saleItem.categoryName);    //品类
            params.addParam("game", saleItem.gameName);
        }
        return params;
    }

    @Override
    protected int getRequestType() {
        return 0;
    }

    public void setMode(int type) {
        mode = type;
    }

    @Override
    protected void clear() {
        items.clear();
    }

    @Override
    public boolean parseResponse(JSONObject jsnRoot, String response_str) {
        // When no parsed root is passed, the raw text is parsed here; a missing "items" array
        // throws, which makes the result false.
        try {
            if (jsnRoot == null)
                jsnRoot = new JSONObject(response_str);
            if (!ResponseUtil.isSuccess(jsnRoot, response_str)) {
                return false;
            }

            JSONArray arrItems = jsnRoot.getJSONArray("items");
            for (int i = 0; i < arrItems.length(); i++) {
                JSONObject jsnItem = (JSONObject) arrItems.get(i);
                String game = JsonUtil.getString(jsnItem, "game");
                String category = JsonUtil.getString(jsnItem, "category");

                GoodsInfo.BidEntry bid = new GoodsInfo.BidEntry();
                // MallItemParser fills the fields shared with other goods first; the lines after
                // it then overwrite the bid-specific ones.
                MallItemParser.parse(jsnItem, game, category, bid);

                bid.bidId = JsonUtil.getString(jsnItem, "bbno");
                bid.content = JsonUtil.getString(jsnItem, "content");

                bid.beginDate = JsonUtil.getString(jsnItem, "begindate");
                bid.endDate = JsonUtil.getString(jsnItem, "enddate");

                bid.buyerName = JsonUtil.getString(jsnItem, "buyer_name");
                bid.buyerRegion = JsonUtil.getString(jsnItem, "buyer_region");
                bid.buyerServer = JsonUtil.getString(jsnItem, "buyer_server");
                bid.buyerZhenying = JsonUtil.getString(jsnItem, "buyer_zhenying");
                bid.buyerRole = JsonUtil.getString(jsnItem, "buyer_role");

                Object objQuotes = jsnItem.opt("quotelists");
                // Both an absent key and an explicit JSON null count as "no quotes".
                if (objQuotes != null && objQuotes != JSONObject.NULL) {
                    parseQuotes(bid, (JSONArray) objQuotes);
                }
                // Entries are appended one at a time, so any added before a later JSONException
                // stay in the list even though false is returned.
                items.add(bid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each quote is kept as a KeyValueStore holding all of its JSON fields; a JSONException ends
     * the loop but keeps the quotes already added and does not fail the page.
     */
    private void parseQuotes(GoodsInfo.BidEntry bid, JSONArray arrQuotes) {
        try {
            int count = arrQuotes.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsnQuote = (JSONObject) arrQuotes.get(i);
                KeyValueStore store = new KeyValueStore();
                store.putAllFromJson(jsnQuote);
                bid.addQuote(store);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getBid, this does not check bounds, so an index outside 0..size-1 throws.
        return this.items.get(position);
    }

    /**
     * Returns null for an index outside 0..size-1 instead of throwing.
     */
    public GoodsInfo.BidEntry getBid(int position) {
        if (position < 0 || position >= this.items.size())
            return null;
        return this.items.get(position);
    }
}
