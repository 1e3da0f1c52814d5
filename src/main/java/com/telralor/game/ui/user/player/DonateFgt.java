/*
 * Takes a tip amount and a message, then hands a PayOrder to the payment flow through
 * ResponseUtil.startPayment. A one-shot activity-result listener waits for the payment screen to
 * return. Only request code 260 together with PayGoodsFragment.RESULT_TIP_SELLER counts as a paid
 * tip, which thanks the user and closes this screen.
 */
package com.telralor.game.ui.user.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pay.PayGoodsFragment;

public class DonateFgt extends FragmentRoot {


    View rootView;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.donate_fgt, container, false);
        updateTitle();
        initViews();

        return rootView;
    }

    @Override
    public void onRefresh(int flag) {
        updateTitle();
    }


    void updateTitle() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("");
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        final EditText reasonInput = (EditText) rootView.findViewById(R.id.tip_reason_info);
        final TextView tipText = (TextView) rootView.findViewById(R.id.input_tip);
        reasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same 60-character countdown as the refund form: 10 typed shows 50, and anything
                // past 60 shows 0.
                int len = 60 - reasonInput.getText().toString().length();
                String tipStr = String.format("可以输入%s个字", len < 0 ? 0 : len);
                tipText.setText(tipStr);
            }
        });

        final Button tipBtn = (Button) rootView.findViewById(R.id.tip_seller_btn);
        tipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDonate();
            }
        });
    }

    void submitDonate() {
        // The message is optional; only the amount is checked.
        String reason = ((EditText) rootView.findViewById(R.id.tip_reason_info)).getText().toString();

        EditText amountEdit = (EditText) rootView.findViewById(R.id.tip_amount);
        // An empty amount is refused; any other text goes to MoneyUtil.toFloat as typed.
        if (amountEdit.getText().toString().isEmpty()) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        PayOrder order = new PayOrder();
        order.payMode = PayOrder.PayMode.ENPayMode_TipSeller;
        order.remark = "";
        order.amount = MoneyUtil.toFloat(amountEdit.getText().toString());
        // No order number is attached; the message travels in extraInfo.
        order.orderNo = "";
        order.extraInfo = reason;
        ResponseUtil.startPayment(getActivity(), this, order);
        // The listener is set right after the payment flow starts and is consulted only when a
        // result comes back.
        setActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 260 && resultCode == PayGoodsFragment.RESULT_TIP_SELLER) {
                    ToastUtil.show(getActivity(), "感谢您的支持");
                    getActivity().onBackPressed();
                }

                // Cleared on every result, matched or not, so it fires at most once per submit.
                setActivityResultListener(null);
                return false;
            }
        });
    }

}
