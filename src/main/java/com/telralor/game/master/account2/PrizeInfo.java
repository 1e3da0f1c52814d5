/*
 * Plain data holder for one prize record, built from a JSON object by parse and read through
 * public fields plus a few derived getters. parse only builds a record when user_prize_id is
 * present, and PrizeListLoader relies on that null result to skip entries.
 */
package com.telralor.game.master.account2;

import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.util.JsonUtil;

import org.json.JSONObject;

public class PrizeInfo {
	public final static int TYPE_0 = 0;
	public final static int TYPE_1 = 1;
	public final static int TYPE_2 = 2;
	public final static int TYPE_3 = 3;

	public String userPrizeId = "";
	/**
	 * The default of 1 applies only to instances built directly; parse uses 0 when prize_type is
	 * missing.
	 */
	public int prizeType = 1;
	public SaleItem.SaleType saleType = SaleItem.SaleType.SaleType_Normal;
	public String qty = "";
	public String title = "";
	public String subtitle = "";
	public boolean expired = false;
	public String startDate = "";
	public String endDate = "";
	public String pic = "";
	/**
	 * Source code kept private and exposed only as display text through getPrizeFromName.
	 */
	private String prizeFrom = "";
	public String game = "";
	public String sellerUuid = "";
	public String claimDate = "";
	public String sendDate = "";
	public int sendState = 0;

	public String buyerServer = "";
	public String buyerRegion = "";
	public String buyerRole = "";
	public String buyerZhenying = "";
	public String buyerAccount = "";
	public String buyerSubAccount = "";
	public String buyerPassword = "";

	public String getPrizeFromName() {
		// Source codes 1 and 2 map to fixed labels; any other value, including the default empty
		// string, gives an empty string.
		if (this.prizeFrom.equals("1")) {
			return "注册抽奖";
		} else if (this.prizeFrom.equals("2")) {
			return "积分抽奖";
		}
		return "";
	}

	public static PrizeInfo parse(JSONObject jsonObj) {
		PrizeInfo info = null;
		// Missing user_prize_id yields null instead of a partly filled object. Other missing
		// fields fall back to defaults, for example qty becomes 1.
		String prizeId = JsonUtil.getString(jsonObj, "user_prize_id", null);
		if (prizeId != null) {
			info = new PrizeInfo();
			info.userPrizeId = prizeId;
			info.prizeType = JsonUtil.getInt(jsonObj, "prize_type", 0);
			// The integer code goes through SaleType.fromCode, and a missing code falls back to
			// the ordinal of SaleType_Normal.
			info.saleType = SaleItem.SaleType.fromCode(JsonUtil.getInt(jsonObj, "sale_type", SaleItem.SaleType.SaleType_Normal.ordinal()));
			info.qty = JsonUtil.getString(jsonObj, "qty", "1");
			info.prizeFrom = JsonUtil.getString(jsonObj, "prize_from");
			info.title = JsonUtil.getString(jsonObj, "title");
			info.subtitle = JsonUtil.getString(jsonObj, "subtitle");
			info.pic = JsonUtil.getString(jsonObj, "pic");
			// Any non-zero isexpire value marks the prize expired.
			info.expired = (JsonUtil.getInt(jsonObj, "isexpire", 0) != 0);
			info.startDate = JsonUtil.getString(jsonObj, "start_date");
			info.endDate = JsonUtil.getString(jsonObj, "end_date");
			info.game = JsonUtil.getString(jsonObj, "game");
			info.buyerServer = JsonUtil.getString(jsonObj, "buyer_server");
			info.buyerRegion = JsonUtil.getString(jsonObj, "buyer_region");
			info.buyerRole = JsonUtil.getString(jsonObj, "buyer_role");
			info.buyerZhenying = JsonUtil.getString(jsonObj, "buyer_zhenying");
			info.buyerAccount = JsonUtil.getString(jsonObj, "buyer_account");
			info.buyerSubAccount = JsonUtil.getString(jsonObj, "buyer_sub_account");
			info.buyerPassword = JsonUtil.getString(jsonObj, "buyer_password");
			info.sellerUuid = JsonUtil.getString(jsonObj, "seller_uuid");
			info.claimDate = JsonUtil.getString(jsonObj, "claim_date");
			info.sendDate = JsonUtil.getString(jsonObj, "send_date");
			info.sendState = JsonUtil.getInt(jsonObj, "send_state", 0);
		}
		return info;
	}

	public int getSendState(){
		return this.sendState;
	}

	public boolean isClaimed() {
		// Any non-empty claim date counts as claimed.
		return !this.claimDate.equals("");
	}
}
