/*
 * Holds one prize or coupon entry built from a server JSON object, which both prize loaders create
 * through parse.
 */
package com.telralor.game.master.prize;

import com.telralor.game.util.JsonUtil;

import org.json.JSONObject;

public class Prize {
    public static final int TYPE_PRIZE = 1;
    public static final int TYPE_COUPON = 2;
    public int prizeType = PrizeKind.KIND_ONE;
    public String prizeId = "";
    public String title = "";
    public int prizeCount = 1;
    public String game = "";
    public String pic = "";

    /**
     * Returns null when prize_id and coupon_id are both missing or empty. Otherwise prizeId holds
     * prize_id, or coupon_id when prize_id is empty, so a coupon-only entry is stored under the
     * same field.
     */
    public static Prize parse(JSONObject object) {
        String prizeId = JsonUtil.getString(object,"prize_id", "");
        String cuponId = JsonUtil.getString(object,"coupon_id", "");
        if(prizeId.length() == 0 && cuponId.length() == 0) {
            return null;
        }
        Prize prize = new Prize();
        // prize_type falls back to KIND_ONE when absent, the same default the field has.
        prize.prizeType = JsonUtil.getInt(object,"prize_type",PrizeKind.KIND_ONE);
        prize.prizeId = prizeId;
        if(prize.prizeId.length() == 0) {
            prize.prizeId = cuponId;
        }
       	prize.title = JsonUtil.getString(object,"title");
       	prize.prizeCount = JsonUtil.getInt(object,"prize_num");
       	prize.game = JsonUtil.getString(object,"game");
       	prize.pic = JsonUtil.getString(object,"pic");
        return prize;
    }
}
