/*
 * Holds the mall's fee, deposit and price-limit rules as static methods over yuan amounts. Each
 * fee or deposit multiplies an amount by a rate chosen from the sale type and, for boosting (DD),
 * from whether it is a search item, then rounds up through roundUp. getMaxPrice also reads the
 * logged-in user's VIP status.
 */
package com.telralor.game.master.mallitems;

import com.telralor.game.GameApp;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.SaleItem;

/**
 * 商城价格规则：服务费、保证金、发布价格上限
 *
 * Amounts are in yuan. Fees and deposits are rounded up to whole yuan.
 */
public class PriceCalculator {

    // 买家服务费比例（商城目前不向买家收取服务费）
    private static final float BUYER_FEE_RATE = 0.0f;
    // 卖家服务费比例
    private static final float SELLER_FEE_RATE = 0.05f;
    /**
     * Seller rate for boosting (DD) sales; other sale types use SELLER_FEE_RATE.
     */
    private static final float SELLER_DD_FEE_RATE = 0.10f;

    // 保证金比例：无货赔付 / 代练延时赔付 / 代练搜索（按项目）
    private static final float DEPOSIT_RATE = 0.10f;
    private static final float DD_DEPOSIT_RATE = 0.20f;
    private static final float DD_SEARCH_DEPOSIT_RATE = 0.30f;

    // 代练账号安全保证金比例
    private static final float DD_SAFE_RATE = 0.10f;
    private static final float DD_SEARCH_SAFE_RATE = 0.15f;

    // 非VIP卖家的单价上限（元）
    private static final int MAX_PRICE = 1000;
    /**
     * Limit for DD sales; getMaxPrice applies it only to non-VIP sellers.
     */
    private static final int MAX_DD_PRICE = 500;

    private static int roundUp(float amount) {
        // Zero or negative amounts cost nothing, so no fee can be negative.
        if (amount <= 0) {
            return 0;
        }
        // The small subtraction keeps float error from adding a yuan. 100 × 0.05f comes out near
        // 5.0000002, which gives 5 rather than 6. 101 × 0.05f ≈ 5.05 still gives 6.
        return (int) Math.ceil(amount - 0.0001f);
    }

    /**
     * 服务费
     *
     * @param forBuyer true 买家支付的服务费, false 卖家成交后扣除的服务费
     */
    public static int calcServiceFee(boolean forBuyer, SaleItem.SaleType saleType, float price) {
        float rate;
        if (forBuyer) {
            rate = BUYER_FEE_RATE;
        } else {
            // Example: a seller-side fee on a non-DD sale of 101 is roundUp(5.05) = 6; on a DD
            // sale of 101 it is roundUp(10.1) = 11.
            rate = (saleType == SaleItem.SaleType.SaleType_DD) ? SELLER_DD_FEE_RATE : SELLER_FEE_RATE;
        }
        return roundUp(price * rate);
    }

    /**
     * 买家实际支付金额 = 商品金额 + 买家服务费
     */
    public static float calcPayPrice(float price, SaleItem.SaleType saleType, boolean isDdSearch) {
        // With BUYER_FEE_RATE at 0 the buyer fee is 0, so a positive price is returned as is.
        if (price <= 0) {
            return 0;
        }
        return price + calcServiceFee(true, saleType, price);
    }

    /**
     * 保证金（无货赔付；代练为延时赔付）
     */
    public static int calcDepositFee(SaleItem.SaleType saleType, boolean isDdSearch, float amount) {
        float rate = DEPOSIT_RATE;
        if (saleType == SaleItem.SaleType.SaleType_DD) {
            // Example: a DD search item of 50 needs roundUp(15) = 15; a plain DD item needs 10;
            // other goods need roundUp(5) = 5.
            rate = isDdSearch ? DD_SEARCH_DEPOSIT_RATE : DD_DEPOSIT_RATE;
        }
        return roundUp(amount * rate);
    }

    /**
     * 代练账号安全保证金; 0 for goods that are not boosting.
     */
    public static int getDdSafeFee(SaleItem.SaleType saleType, boolean isDdSearch, float amount) {
        if (saleType != SaleItem.SaleType.SaleType_DD) {
            return 0;
        }
        // Example: a DD search item of 100 gives roundUp(15) = 15; a plain DD item gives 10.
        return roundUp(amount * (isDdSearch ? DD_SEARCH_SAFE_RATE : DD_SAFE_RATE));
    }

    /**
     * 当前卖家可发布的最高单价（元）, -1 表示不限（VIP卖家）
     */
    public static int getMaxPrice(SaleItem.SaleType saleType) {
        // Without user info, or for a non-VIP user, the fixed limit for the sale type applies.
        UserInfo user = GameApp.getAccountManager(null).getUserInfo();
        if (user != null && user.hasVip()) {
            return -1;
        }
        return (saleType == SaleItem.SaleType.SaleType_DD) ? MAX_DD_PRICE : MAX_PRICE;
    }
}
