/*
 * Lets the user enter a recharge amount and choose whether it goes to the withdrawable balance or
 * the commodity deposit, then hands a PayOrder to ResponseUtil.startPayment. initViews fills the
 * target picker from targetNames, preselects the entry that matches target, and hides the picker
 * for non-sellers. The button checks the amount and calls submitRecharge, which reads the picker
 * text back through getSelectedTarget. targetNames and targetValues are parallel arrays, so index
 * i of one must match index i of the other.
 */
package com.telralor.game.ui.user.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

public class RechargeMonenyFgt extends FragmentRoot {
    View rootView;

    /**
     * Parallel to targetValues: the display text at index i maps to the enum at index i, both in
     * initViews and in getSelectedTarget.
     */
    final static String[] targetNames = {"我的可提现余额", "我的商品保证金"};
    final static PayOrder.RechargeTarget[] targetValues = {
            PayOrder.RechargeTarget.ENRechargeTarget_Balance,
            PayOrder.RechargeTarget.ENRechargeTarget_CommodityDeposit};

    /**
     * Default target. setTarget changes it, but only a call made before createView affects which
     * entry initViews preselects.
     */
    PayOrder.RechargeTarget target = PayOrder.RechargeTarget.ENRechargeTarget_Balance;

    public static void show(Fragment currentFgt) {
        FragmentNavigator.navigate(currentFgt, new RechargeMonenyFgt(), 0, false);
    }

    public void setTarget(PayOrder.RechargeTarget target) {
        this.target = target;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.money_recharge_fgt, null);
        setupTitleBar();

        initViews();
        return rootView;
    }


    @Override
    public void onRefresh(int index) {
        setupTitleBar();
    }


    private void setupTitleBar() {
        TitleBar tb = new TitleBar(getActivity());
        tb.setTitle("");
        tb.showBackButton();
        tb.setRightVisible(false);
    }

    void initViews() {
        final AppSession session = GameApp.getAccountManager(null);

        SuperAutoComplete sac = (SuperAutoComplete) rootView.findViewById(R.id.recharge_moneny_target);
        sac.setStringItems(targetNames, null);
        sac.clearKeyListener();

        for (int i = 0; i < targetValues.length; ++i) {
            if (this.target == targetValues[i]) {
                sac.selectItem(i);
                break;
            }
        }

        // For non-sellers the picker row is hidden, yet submitRecharge still reads the target from
        // the hidden picker's text.
        if (session.getUserInfo().isSeller() == false) {
            rootView.findViewById(R.id.recharge_moneny_target_ll).setVisibility(View.GONE);
        }

        final EditText amountInput = (EditText) rootView.findViewById(R.id.recharge_moneny_number);
        // 充值
        Button btn = (Button) rootView.findViewById(R.id.recharge_moneny_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = amountInput.getText().toString();
                // Only a non-empty entry of at least 10 is submitted. For example, "0025" parses
                // to 25, is written back as "25" and submitted, while "5" or an empty field falls
                // through to the toast.
                if (text.length() > 0) {
                    int nMoney = Integer.valueOf(text);
                    if (nMoney >= 10) {
                        amountInput.setText(String.valueOf(nMoney));
                        submitRecharge(nMoney);
                        return;
                    }
                }
                ToastUtil.show(RechargeMonenyFgt.this.getActivity(), "");
            }
        });
    }

    /**
     * Matches the picker's current text against targetNames. Text that matches no name falls back
     * to the balance target.
     */
    PayOrder.RechargeTarget getSelectedTarget() {
        SuperAutoComplete sac = (SuperAutoComplete) rootView.findViewById(R.id.recharge_moneny_target);
        String text = sac.getText().toString();
        for (int i = 0; i < targetNames.length; ++i) {
            if (text.equals(targetNames[i])) {
                return targetValues[i];
            }
        }
        return PayOrder.RechargeTarget.ENRechargeTarget_Balance;
    }

    /**
     * The int amount from the button is widened to float here and stored unchanged in
     * order.amount.
     */
    void submitRecharge(float nMoney) {

        PayOrder order = new PayOrder();
        order.payMode = PayOrder.PayMode.ENPayMode_Recharge;
        order.rechargeTarget = getSelectedTarget();

        order.amount = nMoney;
        order.orderNo = "";

        // orderNo gets a suffix only for the commodity deposit target; the balance target appends
        // nothing.
        if (order.rechargeTarget == PayOrder.RechargeTarget.ENRechargeTarget_Balance) {
            order.orderNo = order.orderNo + "";
        } else if (order.rechargeTarget == PayOrder.RechargeTarget.ENRechargeTarget_CommodityDeposit) {
            order.orderNo = order.orderNo + "到商品保证金";
        }

        // The order starts with status 0 and goes straight to startPayment with the current
        // activity.
        order.status = 0;

        ResponseUtil.startPayment(getActivity(), null, order);
    }


}
