/*
 * Copies the fields that every kind of goods listing shares from one JSON "items" entry into a
 * GoodsInfo. Each field falls back to a default when its key is missing. Callers such as
 * MallItemLoader pass the game and category of their own request, and those take precedence over
 * the entry's values. Times are shortened to hours and minutes, and integer flags become booleans.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.util.JsonUtil;

import org.json.JSONObject;

/**
 * 解析商品列表项中各类商品共有的字段
 */
public class MallItemParser {

    /**
     * Fills the common listing fields of item from one "items" entry; game and category come from
     * the list request, the entry's own "game"/"category" are used when they are not given.
     */
    public static void parse(JSONObject json, String game, String category, GoodsInfo item) {
        // A null or empty game argument falls back to the entry's "game", then to "". The category
        // on the next line follows the same rule.
        item.gameId = (game != null && game.length() > 0) ? game : JsonUtil.getString(json, "game", "");
        item.category = (category != null && category.length() > 0) ? category
                : JsonUtil.getString(json, "category", "");

        item.dbNo = JsonUtil.getString(json, "dbno", "");
        item.title = JsonUtil.getString(json, "title", "");
        // When sale_type is missing, the Normal type's ordinal is used as the code, so fromCode
        // yields Normal.
        item.saleType = SaleItem.SaleType.fromCode(JsonUtil.getInt(json, "sale_type",
                SaleItem.SaleType.SaleType_Normal.ordinal()));
        item.tradeType = JsonUtil.getInt(json, "trade_type", 0);

        // Reads "unit_price" first, then falls back to "price", then to "".
        item.unitPrice = JsonUtil.getString(json, "unit_price", JsonUtil.getString(json, "price", ""));
        item.unitQty = JsonUtil.getString(json, "unit_qty", "");
        item.unitName = JsonUtil.getString(json, "unit_name", "");
        item.stock = JsonUtil.getString(json, "stock", "");
        item.minQty = JsonUtil.getString(json, "minqty", "");
        item.soldCount = JsonUtil.getString(json, "sale_qty", "");
        item.equivPrice = JsonUtil.getString(json, "equiv_price", "");

        // 无货赔付 / 代练延时赔付
        if (item.saleType == SaleItem.SaleType.SaleType_DD) {
            // For DD listings the deposit comes from deposit_complete, and for all other sale
            // types from deposit_nostock.
            item.deposit = JsonUtil.getString(json, "deposit_complete", "");
        } else {
            item.deposit = JsonUtil.getString(json, "deposit_nostock", "");
        }
        item.ddSafeDeposit = JsonUtil.getString(json, "deposit_ddsafe", "");
        // Any non-zero value sets the flag; a missing key reads as 0, which gives false. The next
        // three flags work the same way.
        item.hasDiscount = JsonUtil.getInt(json, "has_sale_discount", 0) != 0;
        item.hasGuarantee = JsonUtil.getInt(json, "has_extra_deposit", 0) != 0;
        item.needSafe = JsonUtil.getInt(json, "has_extra_dd", 0) != 0;
        item.hasMaxBuy = JsonUtil.getInt(json, "islimit", 0) != 0;
        item.maxBuy = JsonUtil.getString(json, "limit_qty", "");

        // The integer discount_type is stored as originalPriceValue, next to the text of the
        // original price.
        item.originalPriceValue = JsonUtil.getInt(json, "discount_type", 0);
        item.originalPriceText = JsonUtil.getString(json, "discount_original_price", "");

        // "HH:mm:ss" 截为 "HH:mm"
        item.startHour = cutSeconds(JsonUtil.getString(json, "sale_starttime", ""));
        item.endHour = cutSeconds(JsonUtil.getString(json, "sale_endtime", ""));
        // The value is inverted: shop_active 0 gives statusIndex 1. Any other value gives 0,
        // including a missing key, which defaults to 1.
        item.statusIndex = JsonUtil.getInt(json, "shop_active", 1) == 0 ? 1 : 0;
        item.tip = JsonUtil.getString(json, "tag", "");
        item.remark1 = JsonUtil.getString(json, "memo", "");
        item.remark2 = JsonUtil.getString(json, "remark", "");
        item.serverCount = JsonUtil.getInt(json, "server_count", 0);

        item.sellerUuid = JsonUtil.getString(json, "seller_uuid", "");
        item.sellerName = JsonUtil.getString(json, "seller", "");
        item.sellerCredit = JsonUtil.getString(json, "credit", "");
        item.sellerLevel = JsonUtil.getString(json, "seller_level", "");
        item.sellerRole = JsonUtil.getString(json, "seller_role", "");
        item.sellerCountry = JsonUtil.getString(json, "seller_country", "");
        item.sellerRegion = JsonUtil.getString(json, "seller_region", "");
        item.sellerServer = JsonUtil.getString(json, "seller_server", "");
        item.sellerZhenying = JsonUtil.getString(json, "seller_zhenying", "");
        item.sellerGameOs = JsonUtil.getString(json, "seller_game_os", "");

        item.rankType = JsonUtil.getInt(json, "rank_type", 0);
        item.recommendLevel = JsonUtil.getInt(json, "mall_recommend", 0);

        item.liveUuid = JsonUtil.getString(json, "seller_zhibo_platform", "");
        item.liveToken = JsonUtil.getString(json, "seller_zhibo_number", "");
        // A missing zhibo_ing leaves liveStatus as "0", not "".
        item.liveStatus = JsonUtil.getString(json, "zhibo_ing", "0");
    }

    /**
     * Only 8-character strings are cut, so "21:30:00" becomes "21:30". Values like "9:30" or ""
     * pass through unchanged.
     */
    private static String cutSeconds(String time) {
        if (time.length() == 8) {
            return time.substring(0, 5);
        }
        return time;
    }
}
