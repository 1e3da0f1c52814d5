/*
 * Supplies BaseListLoader with the coupon-list endpoint, a login requirement and optional filter
 * parameters, and turns each response into Coupon objects held in an internal list. Filters set
 * through setState and setCouponIds accumulate in one ParamList that buildParams hands over;
 * parseResponse appends to the list and clear empties it.
 */
package com.telralor.game.master.account2;

import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListLoader extends BaseListLoader {
	/**
	 * Created on the first setter call, so buildParams returns null when no filter was set.
	 */
	ParamList params;

	public final int STATE_UNUSED = 1;
	public final int STATE_USED = 2;
	public final int STATE_EXPIRED = 4;
	public final int STATE_NONE = -1;

	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();

	@Override
	public Object getItem(int index) {
		return getCoupon(index);
	}

	@Override
	protected void clear() {
		this.coupons.clear();
	}

	/**
	 * Parses the raw text only when no parsed object is passed in; entries without a
	 * user_coupon_id are skipped, and new coupons are appended after the earlier ones rather than
	 * replacing them.
	 */
	@Override
	public boolean parseResponse(JSONObject response, String result) {
		try {
			if (response == null) {
				response = new JSONObject(result);
			}

			if (!ResponseUtil.isSuccess(response, result)) {
				return false;
			}

			JSONArray items = response.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject couponJson = (JSONObject)items.get(i);
				Coupon coupon = Coupon.parse(couponJson);
				if (coupon != null) {
					coupons.add(coupon);
				}
			}

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void putParam(String key, String value) {
		if (params == null) {
			params = new ParamList();
		}
		params.addParam(key, value);
	}

	public void setState(int state) {
		putParam("state", "" + state);
	}

	// 指定要取回哪些优惠券
	public void setCouponIds(String[] couponIds) {
		if (couponIds == null || couponIds.length == 0) {
			return;
		}
		StringBuffer strBuf = new StringBuffer();
		for(int i = 0; i < couponIds.length; ++i) {
			if (i != 0) {
				strBuf.append(',');
			}
			strBuf.append(couponIds[i]);
		}
		putParam("user_coupon_ids", strBuf.toString());
	}

	@Override
	protected String buildUrl() {
		return String.format("%s/mall/index.php/Coupon/list_my", ApiClient.httpsBaseUrl);
	}

	@Override
	protected ParamList buildParams() {
		return params;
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
		return this.coupons == null ? 0 : this.coupons.size();
	}

	public Coupon getCoupon(int index) {
		return index < 0 || index >= getCount() ? null : coupons.get(index);
	}
}
