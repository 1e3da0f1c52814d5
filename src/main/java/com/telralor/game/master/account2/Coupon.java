/*
 * Turns one coupon object from a server response into a Coupon with plain public fields, which
 * start as empty strings, zero or false.
 */
package com.telralor.game.master.account2;

import com.telralor.game.util.JsonUtil;

import org.json.JSONObject;

public class Coupon {

    public String couponId = "";
    public String title = "";
    public boolean expired = false;
    public String startDate = "";
    public String endDate = "";
    public int type = 0;
    public float discount = 0;
    public float minBuyAmount = 0;
    public String game = "";
    public String sellerUuid = "";
    public int claim = 0;
    public String useDate = "";
    public String useCondition = "";

    /**
     * Returns null when the user_coupon_id lookup yields null so the caller can skip the entry;
     * expired is true for any non-zero isexpire, and the default of 0 makes a coupon without that
     * field count as not expired.
     */
    public static Coupon parse(JSONObject json) {
        String couponId = JsonUtil.getString(json, "user_coupon_id", null);
        if (couponId == null) {
            return null;
        }

        Coupon coupon = new Coupon();
        coupon.couponId = couponId;
        coupon.title = JsonUtil.getString(json, "title");
        coupon.expired = JsonUtil.getInt(json, "isexpire", 0) != 0;
        coupon.startDate = JsonUtil.getString(json, "start_date");
        coupon.endDate = JsonUtil.getString(json, "end_date");
        coupon.type = JsonUtil.getInt(json, "type");
        coupon.discount = JsonUtil.getFloat(json, "discount");
        coupon.minBuyAmount = JsonUtil.getFloat(json, "min_buy_amount");
        coupon.game = JsonUtil.getString(json, "game");
        coupon.sellerUuid = JsonUtil.getString(json, "seller_uuid");
        coupon.claim = JsonUtil.getInt(json, "claim");

        coupon.useDate = JsonUtil.getString(json, "use_date");
        coupon.useCondition = JsonUtil.getString(json, "use_condition");

        return coupon;
    }
}
