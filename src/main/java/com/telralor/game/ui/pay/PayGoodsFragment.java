/*
 * Drives a single payment for a PayOrder that setPayInfo must supply before the view is built.
 * createView copies the order's status bits and amount, builds the views and starts a balance
 * request; when it returns, showBalance stores the balance and deposit and refreshPaymentState
 * works out how much they cover. The pay button asks for the password, then submitPayment posts
 * the order to get_pay_no with the main channel, the amount and an optional deduction channel.
 * handlePayResponse either settles balance or deposit payments from the response status or
 * launches the UnionPay or Alipay flow. onPayResult then shows a success page, or sets a
 * mode-specific result code and finishes the activity.
 */
package com.telralor.game.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.analytics.Analytics;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.account.PriceInputPanel;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.TextStyleUtil;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.PasswordConfirmCtrl;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付界面Fragment，控制支付方式的选择与支付确认。<br/>
 * 支付过程：<br/>
 * 1.选择支付方式并确认密码<br/>
 * 2.向服务器发起支付，获取支付单号<br/>
 * 3.根据支付单号再发起所选择的支付方法<br/>
 */

public class PayGoodsFragment extends FragmentRoot {

    private static final String PAY_WITH_TYPE_KEY = "payWithType";
    private static final String PAY_RESULT_KEY = "payResult";
    private final static Logger LOGGER = Logger.getLogger(PayGoodsFragment.class);

    /**
     * Outcome passed to onPayResult; only EnPayRe_OK takes the success branch, while Fail and
     * Cancel share the failure branch.
     */
    public enum PayResult {
        EnPayRe_OK,
        EnPayRe_Fail,
        EnPayRe_Cancel,
    }

    /**
     * Request code checked in onActivityResult; activityResultHandler tests the same value as the
     * literal 10.
     */
    public static final int REQUEST_CODE_PAY = 10;
    /**
     * Result codes set on the host activity before it finishes; they start at 2, clear of
     * Activity.RESULT_CANCELED (0) and RESULT_OK (-1).
     */
    public static final int RESULT_OTHER = 2;
    public static final int RESULT_PAO_DAN = 3;
    public static final int RESULT_JIE_DAN = 4;
    public static final int RESULT_TIP_SELLER = 5;
    public static final int RESULT_ADD_ORDER_MONEY = 6;
    public static final int RESULT_OPEN_WORKER = 7;

    private View rootView;

    LinearLayout subpayBalanceLayout;
    LinearLayout subpayDepositLayout;
    LinearLayout unionPayLayout;
    LinearLayout balancePayLayout;
    LinearLayout aliPayLayout;
    ExpandablePanel subBalanceSelector;
    ExpandablePanel depositSelector;
    ExpandablePanel unionPaySelector;
    ExpandablePanel aliPaySelector;
    ExpandablePanel balancePaySelector;

    Button payButton;

    /**
     * Balance and available deposit as money floats, filled by showBalance; both stay 0 until the
     * balance request returns.
     */
    float balanceAmount;
    float depositAmount;
    /**
     * Main channel for the remaining amount; initViews switches it from EnPay_None to UnionPay.
     */
    PayOrder.PayChannel selectedPayType = PayOrder.PayChannel.EnPay_None;
    PayOrder payInfo;
    // 子支付标记位：2 余额抵扣，1 保证金抵扣
    int payFlags = 0;
    /**
     * Amount left for the main channel after deductions; starts as the full order amount and is
     * recalculated by refreshPaymentState.
     */
    float payAmount = 0;

    public PayGoodsFragment() {
        super(LOGGER);
    }

    /**
     * Must be called before createView, which reads payInfo.status and payInfo.amount straight
     * away.
     */
    public void setPayInfo(PayOrder data) {
        payInfo = data;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pay_fragment, container, false);
        // Deduction flags start from the order's status bits; refreshPaymentState later clears any
        // bit whose fund is under one cent.
        payFlags = this.payInfo.status;
        payAmount = this.payInfo.amount;

        initTitleBar();
        initViews();
        initListeners();
        // The balance load is asynchronous, so refreshPaymentState first runs in its callback;
        // until then pay_amount is still unset.
        loadBalance();

        return rootView;
    }

    /**
     * 刷新支付状态，包括是否全额抵扣及显示.<br/>
     */
    private void refreshPaymentState() {
        // showOther decides whether the channel list payment_ll is visible; it turns false only
        // when the deductions cover the whole order.
        boolean showOther = true;
        float otherAmount = payInfo.amount;

        // Amounts are compared in whole cents truncated by the int cast, e.g. a balance of 12.349
        // gives 1234; a fund below one cent drops its deduction bit.
        int balanceCent = (int) (balanceAmount * 100);
        if (balanceCent == 0) {
            payFlags &= ~2;
        }
        int depositCent = (int) (depositAmount * 100);
        if (depositCent == 0) {
            payFlags &= ~1;
        }

        // Example: order 50.00, bit 2 set, balance 30.00 gives paidMoney 3000 and otherAmount
        // 20.00, so the channel list stays; with balance 60.00, paidMoney 6000 >= 5000, so the
        // list hides.
        if (payFlags != 0) {
            int paidMoney = 0;
            if ((payFlags & 2) != 0) {
                paidMoney += balanceCent;
                otherAmount -= balanceAmount;
                // Keeps the balance-deduction toggle in step with bit 2 after it may have been
                // cleared above.
                subBalanceSelector.applyExpanded(true, false);
            }
            else {
                subBalanceSelector.applyExpanded(false, false);
            }
            // The deposit adds to the cover but has no toggle panel here.
            if ((payFlags & 1) != 0) {
                paidMoney += depositCent;
                otherAmount -= depositAmount;
            }

            // 支付金额足额抵扣
            if (paidMoney >= (int) (payInfo.amount * 100)) {
                showOther = false;
                // Without this reset an over-covering fund would leave a negative remainder, e.g.
                // 50.00 - 60.00 = -10.00.
                otherAmount = 0;
            }

        }

        payAmount = otherAmount;

        // These rows are only made visible here, never hidden, so a deduction row once shown stays
        // shown.
        if ((payFlags & 2) != 0) {
            subpayBalanceLayout.setVisibility(View.VISIBLE);
        }
        if ((payFlags & 1) != 0) {
            subpayDepositLayout.setVisibility(View.VISIBLE);
        }

        // The full-balance channel row depends on the order's original status bit 1, not on the
        // current payFlags.
        if ((payInfo.status & 1) != 0) {
            balancePayLayout.setVisibility(View.VISIBLE);
        }

        TextView totalMoneyV = (TextView) rootView.findViewById(R.id.pay_amount);
        // Shows the remainder, not the order total, which initViews put in the other amount
        // fields.
        totalMoneyV.setText(MoneyUtil.formatMoney(payAmount, false) + "");

        if (showOther) {
            rootView.findViewById(R.id.payment_ll).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.payment_ll).setVisibility(View.GONE);
        }
    }

    /**
     * 选择支付方式
     *
     * @param payType 要选择的支付方式
     */
    void selectPayType(PayOrder.PayChannel payType) {
        // Choosing the channel that is already selected does nothing.
        if (selectedPayType != payType) {
            // Balance as main channel is refused when the remainder exceeds the balance; its panel
            // is collapsed and the previous selection kept.
            if (payType == PayOrder.PayChannel.EnPay_BalancePay && this.payAmount > this.balanceAmount) {
                ToastUtil.show(getActivity(), "余额不足，请选择其他支付方式");
                balancePaySelector.applyExpanded(false, false);
                return;
            }

            // All channel panels collapse first so at most one ends expanded; a channel with no
            // panel, such as EnPay_None, leaves all collapsed but is still recorded.
            unionPaySelector.applyExpanded(false, false);
            aliPaySelector.applyExpanded(false, false);
            balancePaySelector.applyExpanded(false, false);

            switch (payType) {
                case EnPay_UnionPay:
                    unionPaySelector.applyExpanded(true, false);
                    break;
                case EnPay_AliPay:
                    aliPaySelector.applyExpanded(true, false);
                    break;
                case EnPay_BalancePay:
                    balancePaySelector.applyExpanded(true, false);
                    break;
                default:
                    break;
            }

            selectedPayType = payType;
        }
    }

    void verifyPasswordAndPay(final PayOrder.PayChannel payType) {
        // Orders below one cent after truncation are rejected before any password prompt.
        if ((int) (payInfo.amount * 100) <= 0) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        final PasswordConfirmCtrl passCtrl = new PasswordConfirmCtrl(getActivity(),
                new PasswordConfirmCtrl.PasswordConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public boolean verifyPassword(String password) {
                        // Compares the encoded entry with the password held in the current
                        // account's UserInfo.
                        return ResponseUtil.encodePassword(password).equals(GameApp.getAccountManager(null).getUserInfo().getPassword());
                    }

                    @Override
                    public void onResult(boolean correct, int tag) {
                        if (correct) {
                            // Payment is submitted only after a correct password; a wrong entry or
                            // cancel leaves the screen unchanged.
                            submitPayment(payType);
                        }
                    }
                });

        passCtrl.setPasswordHint("");
        passCtrl.startVerification("TryLoginPasswrod", 1 + 4);

        passCtrl.showPopup(rootView, true);
    }

    void submitPayment(PayOrder.PayChannel payType) {
        String payTypeName = "";
        switch (payType) {
            case EnPay_UnionPay: {
                payTypeName = "";
                break;
            }

            case EnPay_AliPay: {
                payTypeName = "";
                break;
            }

            case EnPay_BalancePay: {
                payTypeName = "";
                break;
            }

            case EnPay_WeiPay: {
                payTypeName = "";
                break;
            }

            case EnPay_DepositPay: {
                payTypeName = "";
                break;
            }

            default:
                break;
        }

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/pay/get_pay_no";
        ParamList params = new ParamList();
        // orderno carries payInfo.remark while order_title carries payInfo.orderNo, falling back
        // to an empty value when it is null.
        params.addParam("orderno", payInfo.remark);
        String orderTitle = payInfo.orderNo != null ? payInfo.orderNo : "";
        params.addParam("order_title", orderTitle);

        String subPayType = "";
        // other_pay starts as the formatted post-deduction remainder for the main channel.
        String other_pay = MoneyUtil.formatMoney(payAmount, false);
        PayOrder.PayChannel other_pay_type = PayOrder.PayChannel.EnPay_None;
        // At most one deduction is sent: balance wins over deposit when both bits are set and both
        // funds are at least one cent.
        if (this.payFlags != 0) {
            if ((this.payFlags & 2) != 0 && MoneyUtil.toCents(balanceAmount) > 0) {
                subPayType = "balancepay";
                other_pay_type = PayOrder.PayChannel.EnPay_BalancePay;
            }
            else if ((this.payFlags & 1) != 0 && MoneyUtil.toCents(depositAmount) > 0) {
                subPayType = "depositpay";
                other_pay_type = PayOrder.PayChannel.EnPay_DepositPay;
            }
        }

        // 已足额抵扣时，以抵扣方式作为主支付方式支付全部金额
        if (MoneyUtil.toCents(this.payAmount) <= 0) {
            // Example: order 50.00 covered by a balance of 60.00 leaves payAmount 0, so the full
            // 50.00 is sent with the balance channel as payment and no sub_payment.
            other_pay = MoneyUtil.formatMoney(payInfo.amount, false);
            // Swapping payType also makes handlePayResponse take its balance or deposit branch
            // instead of launching an external payment.
            payType = other_pay_type;
            other_pay_type = PayOrder.PayChannel.EnPay_None;

            payTypeName = subPayType;
            subPayType = "";
        }

        // If no payment name was set by this point, a toast is shown and no request is sent.
        if (payTypeName.length() == 0) {
            ToastUtil.show(getContext(), "支付类型为空!");
            return;
        }

        params.addParam("payment", payTypeName);
        params.addParam("amount", other_pay);
        if (subPayType.length() > 0) {  // 组合支付时附加余额或保证金抵扣
            params.addParam("sub_payment", subPayType);
        }

        // type is the ordinal of payMode, so the request depends on the declaration order of
        // PayOrder.PayMode.
        params.addParam("type", String.valueOf(payInfo.payMode.ordinal()));
        if (payInfo.payMode == PayOrder.PayMode.ENPayMode_OpenVip) {
            params.addParam("vip", String.valueOf(payInfo.quantity));
        } else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_SaleEnsure) {
            params.addParam("sale_ensure_id", String.valueOf(payInfo.sequence));
        } else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_Recharge) {
            if (payInfo.rechargeTarget == PayOrder.RechargeTarget.ENRechargeTarget_CommodityDeposit) {
                params.addParam("deposit", "1");
            }
        } else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_TipSeller) {
            // 给卖家打赏
            params.addParam("tipreason", payInfo.extraInfo);
        } else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_JieDan) {

        }

        // Both callbacks call hideLoading, so the indicator is cleared on every path.
        showLoading(true, false);
        // A final copy is needed for the anonymous callback, since payType may have been
        // reassigned above.
        final PayOrder.PayChannel finalPayType = payType;
        GameApp.getApiClient(getActivity()).post3(url, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String response) {
                if (hideLoading()) {
                    // The boolean result is not used here.
                    handlePayResponse(response, finalPayType);
                }
            }

            @Override
            public void onResult(int statusCode, String response) {
                // The raw response is shown as a toast; null is swapped for a string first so the
                // toast never gets null.
                hideLoading();

                if (response == null || response.length() == 0) {
                    response = "";
                }
                ToastUtil.show(getActivity(), response);
            }
        });
    }

    /**
     * 处理获取支付单号的返回结果，并启动对应的支付
     */
    boolean handlePayResponse(String response, PayOrder.PayChannel payType) {
        // Returns true when a payment finished or an external flow was launched, false on a server
        // error, failed payment, unsupported channel or bad JSON.
        try {
            JSONObject json = new JSONObject(response);
            if (!ResponseUtil.isSuccess(json, null)) {
                String msg = ResponseUtil.getMessage(json, response, "");
                ToastUtil.show(getActivity(), msg);
                return false;
            }

            // Balance and deposit payments need no external step: the response's status field, 1
            // for success, decides the result directly.
            if (payType == PayOrder.PayChannel.EnPay_BalancePay || payType == PayOrder.PayChannel.EnPay_DepositPay) {
                int status = JsonUtil.getInt(json, "status", 0);
                onPayResult(status == 1 ? PayResult.EnPayRe_OK : PayResult.EnPayRe_Fail, "");
                return status == 1;
            }

            // payno and orderno are read with defaults; orderno is passed on only for UnionPay.
            String tradeNO = JsonUtil.getString(json, "payno", "");
            String orderNO = JsonUtil.getString(json, "orderno", "");
            switch (payType) {
                case EnPay_UnionPay: {
                    startUnionPay(tradeNO, orderNO);
                    return true;
                }

                case EnPay_AliPay: {
                    // The Alipay callback and payment URLs are read without defaults.
                    String returnUrl = JsonUtil.getString(json, "alipay_callback_url");
                    String alipayUrl = JsonUtil.getString(json, "alipay_url");
                    startAliPay(tradeNO, alipayUrl, returnUrl);
                    return true;
                }

                default:
                    ToastUtil.show(getActivity(), "暂时不支持该支付");
                    return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    void startUnionPay(String payNO, String orderNO) {
        final String providerCode = "";
        // Starts UnionPay's payment activity with the server's pay number; the outcome is handled
        // in onActivityResult.
        UPPayAssistEx.startPayByJAR(getActivity(), PayActivity.class, null, null, payNO, providerCode);
    }

    void startAliPay(String tradeNO, String aliPayNo, String returnUrl) {
        AlipayPayer payer = new AlipayPayer(this);

        // The tradeNO, the server's Alipay URL and the callback URL are passed on together to
        // AlipayPayer.
        payer.pay2(tradeNO, aliPayNo, returnUrl);
    }

    @Override
    public void onRefresh(int pageIndex) {
        // Refresh only rebuilds the title bar; balances and amounts are not reloaded.
        initTitleBar();
    }

    @Override
    public void onDestroyView() {
        ((PayGoodsActivity) getActivity()).clearActivityResultListener(activityResultHandler);
        // The listener set in initListeners is cleared just before this, so the activity stops
        // forwarding results to a fragment whose views are gone.
        super.onDestroyView();

    }


    void loadBalance() {
        // The callback runs showBalance whatever bSuccess is; showBalance itself stops when no
        // balance info came back.
        showLoading(true, false);
        final BalanceRequest balanceRequest = new BalanceRequest();
        balanceRequest.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return PayGoodsFragment.this.isActive();
            }

            @Override
            public void onCallback(Object object, String errorMessage, boolean bSuccess) {
                PayGoodsFragment.this.showLoading(false, false);
                showBalance(balanceRequest);
            }
        });
    }

    void showBalance(BalanceRequest balanceRequest) {
        BalanceRequest.BalanceInfo balanceInfo = balanceRequest.getBalanceInfo();
        // Without balance info, balanceAmount and depositAmount keep their old values and
        // refreshPaymentState does not run.
        if (balanceInfo == null) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        String full_card_balance = balanceInfo.getOrDefault("balance", "");
        // The balance is parsed from the raw string before formatting, while the deposit below is
        // parsed after formatting.
        this.balanceAmount = MoneyUtil.toFloat(full_card_balance);
        full_card_balance = MoneyUtil.formatMoneyText(full_card_balance, false);

        TextView balanceV = (TextView) this.balancePayLayout.findViewById(R.id.pay_user_balance);
        String totalBalance = String.format("可用余额：%s元", full_card_balance);
        TextStyleUtil.setHighlightText(balanceV, totalBalance, full_card_balance, Color.RED);

        // The same highlighted text appears in the full-balance channel row and in the
        // balance-deduction row.
        balanceV = (TextView) this.rootView.findViewById(R.id.subpay_user_balance);
        TextStyleUtil.setHighlightText(balanceV, totalBalance, full_card_balance, Color.RED);


        String available_deposit = balanceInfo.getOrDefault("available_deposit", "");
        available_deposit = MoneyUtil.formatMoneyText(available_deposit, false);
        this.depositAmount = MoneyUtil.toFloat(available_deposit);
        // A deposit below zero cents after truncation is set to 0, which makes refreshPaymentState
        // drop deduction bit 1.
        if ((int) (this.depositAmount * 100) < 0) {
            this.depositAmount = 0;
        }

        TextView depositV = (TextView) this.rootView.findViewById(R.id.user_available_deposit);
        totalBalance = String.format("可用商品保证金：%s元", available_deposit);
        TextStyleUtil.setHighlightText(depositV, totalBalance, available_deposit, Color.RED);

        // Runs last so the deduction flags are checked against the freshly loaded amounts.
        refreshPaymentState();
    }

    private void initViews() {
        TextView payTitle = (TextView) rootView.findViewById(R.id.pay_goods_name);
        payTitle.setText(payInfo.orderNo);

        // Both total fields show the order's full amount; only pay_amount later shows the
        // remainder.
        TextView totalPay = (TextView) rootView.findViewById(R.id.total_pay_amount);
        totalPay.setText(MoneyUtil.formatMoney(payInfo.amount, false) + "");

        TextView pricesTV = (TextView) rootView.findViewById(R.id.pay_prices_tv);
        pricesTV.setText(MoneyUtil.formatMoney(payInfo.amount, false));


        subpayBalanceLayout = (LinearLayout) rootView.findViewById(R.id.pay_subtype_balance_ll);
        subpayDepositLayout = (LinearLayout) rootView.findViewById(R.id.pay_subtype_deposit_ll);
        unionPayLayout = (LinearLayout) rootView.findViewById(R.id.pay_type_unionpay_ll);
        aliPayLayout = (LinearLayout) rootView.findViewById(R.id.pay_type_alipay_ll);
        balancePayLayout = (LinearLayout) rootView.findViewById(R.id.pay_type_balance_ll);


        // The balance-deduction toggle gets no data object, while each channel panel carries its
        // PayChannel as data for payChannelSelector to read back.
        subBalanceSelector = new ExpandablePanel();
        subBalanceSelector.setup(rootView, subpayBalanceLayout, null);

        unionPaySelector = new ExpandablePanel();
        unionPaySelector.setup(rootView, unionPayLayout, null);
        unionPaySelector.setData(PayOrder.PayChannel.EnPay_UnionPay);

        aliPaySelector = new ExpandablePanel();
        aliPaySelector.setup(rootView, aliPayLayout, null);
        aliPaySelector.setData(PayOrder.PayChannel.EnPay_AliPay);

        balancePaySelector = new ExpandablePanel();
        balancePaySelector.setup(rootView, balancePayLayout, null);
        balancePaySelector.setData(PayOrder.PayChannel.EnPay_BalancePay);


        payButton = (Button) rootView.findViewById(R.id.pay_btn);
        payButton.setText(R.string.pay_order_btn_tip);

        // selectedPayType is still EnPay_None here, so this call always expands the UnionPay
        // panel.
        selectPayType(PayOrder.PayChannel.EnPay_UnionPay);
    }

    private void initListeners() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pays with whichever channel is selected at the moment of the click.
                verifyPasswordAndPay(selectedPayType);
            }
        });

        subBalanceSelector.setListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object panel, boolean expanded) {
                // Toggling balance deduction flips bit 2 and recomputes the remainder;
                // refreshPaymentState may clear the bit again if the balance is below one cent.
                if (expanded) {
                    payFlags |= 2;
                } else {
                    payFlags &= ~2;
                }
                refreshPaymentState();
            }
        });


        ExpandablePanel.OnExpandListener payChannelSelector = new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object panel, boolean expanded) {
                ExpandablePanel panelControl = (ExpandablePanel) panel;
                PayOrder.PayChannel sectedType = (PayOrder.PayChannel) panelControl.getData();
                // Tapping the selected channel collapses its panel, so it is expanded again to
                // keep the choice visible; any other tap goes through selectPayType.
                if (selectedPayType == sectedType && !panelControl.isExpanded()) {
                    panelControl.applyExpanded(true, false);
                } else {
                    selectPayType(sectedType);
                }
            }
        };
        // The three channel panels share one listener that tells them apart by their data; the
        // activity listener is then registered so UnionPay results reach this fragment.
        unionPaySelector.setListener(payChannelSelector);
        aliPaySelector.setListener(payChannelSelector);
        balancePaySelector.setListener(payChannelSelector);

        ((PayGoodsActivity) getActivity()).setActivityResultListener(activityResultHandler);
    }


    void initTitleBar() {
        // A new TitleBar is built on each call, including every onRefresh.
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("");

        titleBar.setLeftIcon(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED is set first so the caller sees a cancel; onBackPressed then
                // lets any registered BackPressListener consume the press before finish.
                PayGoodsFragment.this.getActivity().setResult(Activity.RESULT_CANCELED);
                PayGoodsFragment.this.getActivity().onBackPressed();
                PayGoodsFragment.this.getActivity().finish();
            }
        });
    }

    /**
     * 处理来自UnionPay的回调结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE_PAY results that carry data are handled; others return at once.
        if (requestCode != REQUEST_CODE_PAY) {
            return;
        }
        if (data == null) {
            return;
        }

        String info = data.toString();
        // pay_result is compared case-insensitively: success maps to OK, fail to Fail, and any
        // other value to Cancel.
        info = data.getStringExtra("pay_result");

        if (info.equalsIgnoreCase("success")) {
            onPayResult(PayResult.EnPayRe_OK, "");
        }
        else if (info.equalsIgnoreCase("fail")) {
            onPayResult(PayResult.EnPayRe_Fail, "");
        }
        else {
            onPayResult(PayResult.EnPayRe_Cancel, "");
        }
    }

    public void showPaySuccess() {
        // The success page gets the order's sale type and pay mode.
        PaySuccessFragment paySuccessf = new PaySuccessFragment();
        paySuccessf.setSaleType(payInfo.saleType);
        paySuccessf.setPayMode(payInfo.payMode);
        FragmentNavigator.NavigationOptions navOptions = FragmentNavigator.NavigationOptions.create();
        // replace is true and addToBackStack is false, so the navigator swaps in the success page
        // without adding a back-stack entry.
        navOptions.animType = 0;
        navOptions.addToBackStack = false;
        navOptions.clearStack = false;
        navOptions.replace = true;

        FragmentNavigator.navigate(this, paySuccessf, navOptions);
    }

    PayGoodsActivity.ActivityResultListener activityResultHandler = new PayGoodsActivity.ActivityResultListener() {
        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            // Forwards only request code 10, and only while this fragment is not hidden; true
            // tells the activity the result was handled.
            if (!isHidden() && requestCode == 10) {
                PayGoodsFragment.this.onActivityResult(requestCode, resultCode, data);
                return true;
            }

            return false;
        }
    };

    public void onPayResult(PayResult result, String info) {
        // On success, VIP purchases refresh user info before the success page; five modes return a
        // result code and finish the activity; every other mode shows the success page.
        if (result == PayResult.EnPayRe_OK) {
            if (payInfo.payMode == PayOrder.PayMode.ENPayMode_OpenVip) {
                GameApp.getAccountManager(null).refreshUserInfo(new PriceInputPanel.ResponseCallback() {
                    @Override
                    public void onResponse(int status, @Nullable UserInfo userInfo, @Nullable String data) {
                        // Runs whatever the refresh status is, so the success page appears even
                        // when the refresh fails.
                        showPaySuccess();
                    }
                });
            }
            else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_PaoDan) {
                getActivity().setResult(RESULT_PAO_DAN);
                getActivity().finish();
            }
            else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_JieDan) {
                getActivity().setResult(RESULT_JIE_DAN);
                getActivity().finish();
            } else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_TipSeller) {
                getActivity().setResult(RESULT_TIP_SELLER);
                getActivity().finish();
            } else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_AddOrderMoney) {
                getActivity().setResult(RESULT_ADD_ORDER_MONEY);
                getActivity().finish();
            } else if (payInfo.payMode == PayOrder.PayMode.ENPayMode_OpenWorker) {
                getActivity().setResult(RESULT_OPEN_WORKER);
                getActivity().finish();
            }
            else {
                showPaySuccess();
            }
        }
        else {
            // Fail and Cancel both arrive here and show info as a toast.
            String text = info.equals("") ? "" : info;
            ToastUtil.show(getActivity(), text);
            if (payInfo.payMode == PayOrder.PayMode.ENPayMode_JieDan) {
                // 支付失败，更新接单状态
                showLoading(true, false);
                // Posts state 1 for the order identified by payInfo.remark; the response is not
                // read, only the loading indicator is hidden.
                String url = ApiClient.httpsBaseUrl + "/mall/index.php/Paojiedan/change_dan_state";
                ParamList params = new ParamList();
                params.addParam("", payInfo.remark);
                params.addParam("state", String.valueOf(1));
                GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(int statusCode, String response) {
                        hideLoading();
                    }
                });
            }
        }
    }

    private void trackPayEvent(String event, @Nullable String result) {
        // Events are sent only in non-debug builds.
        if (GameApp.isDebug() == false) {
            HashMap<String, String> mapValues = new HashMap<>();

            String priceType = "";
            // Amounts fall into the first bucket whose lower bound they exceed, e.g. 45.00 becomes
            // 31~50 and 80.00 becomes 51~100.
            if (payInfo.amount > 1000) {
                priceType = "";
            } else if (payInfo.amount > 500) {
                priceType = "";
            } else if (payInfo.amount > 200) {
                priceType = "";
            } else if (payInfo.amount > 100) {
                priceType = "";
            } else if (payInfo.amount > 50) {
                priceType = "51~100";
            } else if (payInfo.amount > 30) {
                priceType = "31~50";
            } else {
                priceType = "";
            }

            mapValues.put("price", priceType);
            mapValues.put("mode", payInfo.payMode + "");
            mapValues.put("payType", selectedPayType + "");  // 支付类型

            // Only buy payments add game_category, built from detail.game and subject when
            // present.
            if (payInfo.payMode == PayOrder.PayMode.ENPayMode_BuyPay) {
                String game_category = "";
                if (payInfo.detail != null && payInfo.detail.game != null) {
                    game_category = payInfo.detail.game;
                }
                String game_subject = "";
                if (payInfo.subject != null && payInfo.subject.equals("") == false) {
                    game_subject = payInfo.subject;
                }

                mapValues.put("game_category", String.format("", game_category, game_subject));
            }
            if (result != null) {
                mapValues.put("result", result);
            }

            Analytics.getInstance().onEvent(getActivity(), event, mapValues);
        }
    }
}
