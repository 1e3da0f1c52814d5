/*
 * Loads today's claimable coupons by supplying the URL, request type, login requirement and
 * response parsing that the BaseListLoader overrides expect. The parsed coupons are kept in a list
 * read through getCount, getItem and getCoupon.
 */
package com.telralor.game.master.prize;

import com.telralor.game.util.params.ParamList;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.network.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponList extends BaseListLoader {

	private ArrayList<Coupon> coupons;

	public CouponList() {
		this.coupons = new ArrayList<Coupon>();
	}

	@Override
	public Object getItem(int position) {
		return getCoupon(position);
	}

	@Override
	protected void clear() {
		this.coupons.clear();
	}

	/**
	 * Parses result itself when no JSON object is passed in. Coupons are appended without
	 * clearing, so a reload relies on clear running first; items without a coupon_id are dropped.
	 * A missing items array throws JSONException and returns false, keeping any coupons already
	 * appended.
	 */
	@Override
	public boolean parseResponse(JSONObject jsonObject, String result) {
		boolean success = true;

		try {
			if (jsonObject == null) {
				jsonObject = new JSONObject(result);
			}

			success = ResponseUtil.isSuccess(jsonObject, result);
			if (success) {
				JSONArray items = jsonObject.getJSONArray("items");
				int count = items.length();
				for (int i = 0; i < count; ++i) {
					JSONObject info = (JSONObject)items.get(i);
					Coupon coupon = Coupon.parse(info);
					if (coupon != null) {
						this.coupons.add(coupon);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	@Override
	protected String buildUrl() {
		return String.format("%s/mall/index.php/Coupon/list_claim_cupons_today", ApiClient.httpsBaseUrl);
	}

	@Override
	protected ParamList buildParams() {
		return null;
	}

	@Override
	protected int getRequestType() {
		return 1;
	}

	@Override
	protected boolean needLogin() {
		return true;
	}

	@Override
	public int getCount() {
		return (this.coupons == null) ? 0 : this.coupons.size();
	}

	/**
	 * An index outside 0..getCount()-1 returns null instead of throwing; getItem relies on this.
	 */
	public Coupon getCoupon(int index) {
		if (index >= 0 && index < getCount()) {
			return this.coupons.get(index);
		}

		return null;
	}

}
