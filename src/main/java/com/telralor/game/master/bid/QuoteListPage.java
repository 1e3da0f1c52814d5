/*
 * Loads every quote made on one bid and presents each as a GoodsInfo.BidEntry for a list.
 * setParams must supply the bid key and a display title before loading, and saleItem must be
 * present, since both buildParams and parseQuotes read it without a null check. The reply's
 * "quotelists" array is turned into entries by the static parseQuote and buildQuote, which other
 * code can also call. The bid key, title, game and category come from this loader's state, and the
 * rest of each entry comes from the quote's own fields.
 */
package com.telralor.game.master.bid;

import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteListPage extends BaseListLoader {

    private ArrayList<GoodsInfo.BidEntry> quotes = new ArrayList<>();
    /**
     * The bid whose quotes are listed; it is sent as a request parameter and stamped on every
     * entry.
     */
    private String bbno;
    /**
     * Used only as the title of every parsed entry.
     */
    private String extra;

    @Override
    protected String buildUrl() {
        return String.format("%s/mall/index.php/bid/list_quote", ApiClient.httpsBaseUrl);
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected ParamList buildParams() {
        ParamList params = new ParamList();
        {
            params.addParam("category", saleItem.categoryName);    //品类
            params.addParam("game", saleItem.gameName);
        }
        params.addParam("bbno", bbno);

        return params;
    }

    @Override
    protected int getRequestType() {
        return 0;
    }

    @Override
    protected void clear() {
        this.quotes.clear();
    }

    @Override
    public boolean parseResponse(JSONObject jsnRoot, String response_str) {
        try {
            if (jsnRoot == null)
                jsnRoot = new JSONObject(response_str);
            if (!ResponseUtil.isSuccess(jsnRoot, response_str)) {
                return false;
            }

            // Both an absent key and a JSON null mean no quotes, and the page still counts as a
            // success.
            Object objQuotes = jsnRoot.opt("quotelists");
            if (objQuotes != null && objQuotes != JSONObject.NULL) {
                parseQuotes((JSONArray) objQuotes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setParams(String bbno, String extra) {
        this.bbno = bbno;
        this.extra = extra;
    }

    /**
     * A JSONException stops the loop but keeps the quotes already added; saleItem supplies the
     * game and category for each entry.
     */
    private void parseQuotes(JSONArray arrQuotes) {
        try {
            int count = arrQuotes.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsnQuote = (JSONObject) arrQuotes.get(i);
                GoodsInfo.BidEntry quote = (GoodsInfo.BidEntry) parseQuote(jsnQuote, bbno, extra, saleItem.gameName, saleItem.categoryName);
                if (quote != null) {
                    this.quotes.add(quote);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every field of the quote into a KeyValueStore so that buildQuote can read each one
     * with an empty default.
     */
    static public GoodsInfo parseQuote(JSONObject jsnQuote, String postKey, String extra, String gameName, String categoryName) {
        KeyValueStore store = new KeyValueStore();
        store.putAllFromJson(jsnQuote);
        GoodsInfo.BidEntry item = buildQuote(store, postKey, extra, gameName, categoryName);
        return item;
    }

    /**
     * Missing fields come out as empty strings; status is always "1", and bidId and dbNo both hold
     * the bid key.
     */
    static private GoodsInfo.BidEntry buildQuote(KeyValueStore store, String bbno, String extra, String gameName, String categoryName) {
        GoodsInfo.BidEntry quote = new GoodsInfo.BidEntry();

        quote.bidId = bbno;
        quote.dbNo = bbno;
        quote.title = extra;

        quote.gameId = gameName;
        quote.category = categoryName;

        quote.unitPrice = store.getOrDefault("quote_price", "");
        quote.status = "1";
        quote.status = "1";
        quote.sellerName = store.getOrDefault("seller", "");
        quote.voteUuid = store.getOrDefault("quote_uuid", "");
        quote.sellerCredit = store.getOrDefault("credit", "");
        SaleItem.SaleType saleType = SaleItem.SaleType.fromCode(MoneyUtil.toInt(store.getOrDefault("quote_sale_type", "")));
        // A DD sale reports its deposit as deposit_complete plus a separate deposit_ddsafe; any
        // other sale type uses deposit_nostock and leaves ddSafeDeposit unset.
        if (saleType != SaleItem.SaleType.SaleType_DD) {
            quote.deposit = store.getOrDefault("deposit_nostock", "");
        } else {
            quote.deposit = store.getOrDefault("deposit_complete", "");
            quote.ddSafeDeposit = store.getOrDefault("deposit_ddsafe", "");
        }
        quote.orderSuccess = store.getOrDefault("order_success", "");
        quote.orderCancel = store.getOrDefault("order_cancel", "");
        quote.quoteDate = store.getOrDefault("quote_date", "");
        quote.saleType = saleType;
        quote.finish = store.getOrDefault("quote_finish", "");
        quote.content = store.getOrDefault("quote_content", "");
        return quote;
    }

    @Override
    public int getCount() {
        return this.quotes.size();
    }

    @Override
    public Object getItem(int position) {
        // Does not check bounds; use getQuote when the index may be out of range.
        return this.quotes.get(position);
    }

    /**
     * Returns null instead of throwing when the index is outside 0..size-1.
     */
    public GoodsInfo.BidEntry getQuote(int position) {
        if (position < 0 || position >= this.quotes.size())
            return null;
        return this.quotes.get(position);
    }
}
