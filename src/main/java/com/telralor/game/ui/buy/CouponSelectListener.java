/*
 * Callback that receives the chosen coupon ids and their summed discount amount.
 */
package com.telralor.game.ui.buy;

public interface CouponSelectListener {
    void onCouponsSelected(String[] selectedCouponIds, float selectedAmount);
}
