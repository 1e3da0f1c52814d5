/*
 * Fetches, from the mall API, the coupons usable for one goods order at a given price, and keeps
 * the latest list for lookup by position or id. Callers set the order and price before
 * requestCoupons, since the request reads both. The network callback parses the reply, then
 * reports success or failure to the listener, but only while the listener still reports that it is
 * loading.
 */
package com.telralor.game.master.order;

import com.telralor.game.GameApp;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponManager {
    GoodsInfo order;
    float price = 0.0f;
    /**
     * Stays null until the first successful response, and is replaced as a whole on each later
     * success.
     */
    public ArrayList<Coupon> coupons = null;
    private CouponListener listener = null;

    public interface CouponListener {
        boolean isLoading();

        void onResult(boolean success, String message);
    }

    public void setListener(CouponListener l) {
        this.listener = l;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setOrder(GoodsInfo order) {
        this.order = order;
    }

    public static class Coupon {
        public String couponId;
        public float discountPrice = 0.0f;
    }

    public int getCount() {
        return this.coupons == null ? 0 : this.coupons.size();
    }

    /**
     * Out-of-range positions, or no list yet, return null instead of throwing.
     */
    public Coupon getCoupon(int pos) {
        if (pos < 0 || pos >= getCount()) {
            return null;
        }
        return this.coupons.get(pos);
    }

    /**
     * Linear scan returning the first coupon whose id matches; null when none match or no list has
     * been loaded.
     */
    public Coupon findCoupon(String couponId) {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            Coupon coupon = this.coupons.get(i);
            if (coupon.couponId.equals(couponId)) {
                return coupon;
            }
        }
        return null;
    }

    private void notifyFailure(String uid) {
        // Results arriving after the listener stops loading are dropped, so a late reply cannot
        // update a screen that has moved on.
        if (this.listener != null && this.listener.isLoading()) {
            this.listener.onResult(false, uid);
        }
    }

    private void notifySuccess() {
        if (this.listener != null && this.listener.isLoading()) {
            this.listener.onResult(true, "");
        }
    }

    boolean parseCoupons(String response) {
        boolean isload = false;
        try {
            JSONObject obj = new JSONObject(response);
            if (ResponseUtil.isSuccess(obj, response)) {
                // The list is replaced before the items are read, so a JSONException partway
                // through leaves a partly filled list while the method still returns false.
                this.coupons = new ArrayList<>();
                JSONArray arrayItems = obj.getJSONArray("items");
                for (int i = 0; i < arrayItems.length(); i++) {
                    JSONObject subObj = (JSONObject) arrayItems.get(i);
                    String couponId = JsonUtil.getString(subObj, "user_coupon_id");
                    // Items with an empty coupon id are skipped, so the list can be shorter than
                    // the items array.
                    if (couponId.length() > 0) {
                        Coupon coupon = new Coupon();
                        coupon.couponId = couponId;
                        coupon.discountPrice = JsonUtil.getFloat(subObj, "discount_price");
                        this.coupons.add(coupon);
                    }
                }
                isload = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isload;
    }

    public void requestCoupons() {
        String url = String.format("%s/mall/index.php/Coupon/get_available_CouponsInfo", ApiClient.httpsBaseUrl);
        ParamList params = new ParamList();
        // The price is formatted by MoneyUtil before it is sent as the buy price.
        String money = MoneyUtil.formatMoney(this.price, false);
        params.addParam("buyprice", money);
        // order must already be set, or this dereference throws before any request is sent.
        params.addParam("game", this.order.gameId);
        params.addParam("category", this.order.category);
        params.addParam("dbno", this.order.dbNo);
        GameApp.getApiClient(null).post3(url, params, true, new ApiClient.StringCallback() {
            @Override
            public void onResult(int code, String message) {
                CouponManager.this.notifyFailure(message);
            }

            @Override
            public void onSuccess(String content) {
                CouponManager.this.onResponse(content);
            }
        });
    }

    private void onResponse(String response) {
        if (!parseCoupons(response)) {
            notifyFailure("");
        } else {
            notifySuccess();
        }
    }

    /**
     * Joins with commas and no spaces; a null element becomes the text "null". For example, {"a",
     * null} gives "a,null", and a null or empty array gives "".
     */
    public String join(String[] strings) {
        if (strings == null || strings.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append("" + strings[i]);
        }
        return sb.toString();
    }
}
