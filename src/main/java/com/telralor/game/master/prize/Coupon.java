/*
 * Holds one coupon record from a server list and builds it from a JSON object, with every field
 * defaulting to empty, zero or false.
 */
package com.telralor.game.master.prize;

import com.telralor.game.util.JsonUtil;

import org.json.JSONObject;

public class Coupon {
	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;

	public String couponId;
	public String title;
	public String startDate;
	public String endDate;
	public int type;
	public float discount;
	public float minBuyAmount;
	public String game;
	public String sellerUuid;
	public boolean claimedToday;
	public boolean usable;
	public String useCondition;

	public Coupon() {
		this.couponId = "";
		this.title = "";
		this.startDate = "";
		this.endDate = "";
		this.type = TYPE_0;
		this.discount = 0.0f;
		this.minBuyAmount = 0.0f;
		this.game = "";
		this.sellerUuid = "";
		this.claimedToday = false;
		this.usable = false;
		this.useCondition = "";
	}

	/**
	 * Returns null when getString yields null for coupon_id, so list parsers can skip the item;
	 * other keys take JsonUtil's defaults. The two flags are true for any nonzero integer, e.g.
	 * claim_today 2 gives claimedToday true and 0 gives false.
	 */
	public static Coupon parse(JSONObject jsonObject) {
		String couponId = JsonUtil.getString(jsonObject, "coupon_id", null);
		if (couponId == null) {
			return null;
		}

		Coupon coupon = new Coupon();
		coupon.couponId = couponId;
		coupon.title = JsonUtil.getString(jsonObject, "title");
		coupon.startDate = JsonUtil.getString(jsonObject, "start_date");
		coupon.endDate = JsonUtil.getString(jsonObject, "end_date");
		coupon.type = JsonUtil.getInt(jsonObject, "type", TYPE_0);
		coupon.discount = JsonUtil.getFloat(jsonObject, "discount");
		coupon.minBuyAmount = JsonUtil.getFloat(jsonObject, "min_buy_amount");
		coupon.game = JsonUtil.getString(jsonObject, "game");
		coupon.sellerUuid = JsonUtil.getString(jsonObject, "seller_uuid");
		coupon.claimedToday = (JsonUtil.getInt(jsonObject, "claim_today") == 0) ? false : true;
		coupon.usable = (JsonUtil.getInt(jsonObject, "isuse") == 0) ? false : true;
		coupon.useCondition = JsonUtil.getString(jsonObject, "use_condition");

		return coupon;
	}

}
