/*
 * Serializable data holder for one payment: what is paid for, the pay mode and recharge target,
 * the amount, payer details and order number, with defaults set so a new instance is usable before
 * any field is filled.
 */
package com.telralor.game.master.order;

import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.ui.user.order.OrderDataCopy;

import java.io.Serializable;

public class PayOrder implements Serializable {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DEFAULT = 2;
    /**
     * Boxed Boolean, so code can set it to null as well as true or false.
     */
    public Boolean confirmed = false;
    public int quantity = 0;
    public int sequence = 0;
    public PayMode payMode = PayMode.ENPayMode_BuyPay;
    public RechargeTarget rechargeTarget = RechargeTarget.ENRechargeTarget_None;
    public String remark = "";
    public String orderNo = "";
    public SaleItem.SaleType saleType = SaleItem.SaleType.SaleType_Normal;
    public String subject = "";
    public OrderDataCopy detail = new OrderDataCopy();
    public float amount = 0.0f;
    /**
     * Starts at 2, the same value as STATUS_DEFAULT.
     */
    public int status = 2;
    public String payerName = "";
    public String payerPhone = "";
    public String payerId = "";
    public String extraInfo = "";

    /**
     * Java serialization stores enum constants by name, so renaming a constant breaks reading
     * objects serialized before the rename.
     */
    public enum PayChannel {
        EnPay_None,
        EnPay_UnionPay,
        EnPay_AliPay,
        EnPay_BalancePay,
        EnPay_WeiPay,
        EnPay_DepositPay
    }

    public enum PayMode {
        ENPayMode_unkown,
        ENPayMode_BuyPay,
        ENPayMode_Recharge,
        ENPayMode_OpenVip,
        ENPayMode_SaleEnsure,
        ENPayMode_PaoDan,
        ENPayMode_JieDan,
        ENPayMode_TipSeller,
        ENPayMode_AddOrderMoney,
        ENPayMode_OpenWorker
    }

    public enum RechargeTarget {
        ENRechargeTarget_None,
        ENRechargeTarget_Balance,
        ENRechargeTarget_CommodityDeposit
    }
}
