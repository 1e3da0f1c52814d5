/*
 * Collects a tip amount and an optional reason for the seller of one order and hands them to the
 * payment flow. init must be called before the user can submit, since submitTip reads the order
 * number and the result listener reports to the callback. bindInputs keeps a remaining-characters
 * hint under the reason box and wires the submit button. submitTip builds a tip PayOrder, starts
 * payment and registers a one-shot activity-result listener that reports a paid tip and closes the
 * screen.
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
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pay.PayGoodsFragment;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import org.apache.log4j.Logger;

/**
 * 打赏卖家
 */
public class TipSellerFgt extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(TipSellerFgt.class);

    View rootView;
    OrderInfo order;
    /**
     * Receives CODE_SUCCESS with an empty message when a tip payment completes; when null, only
     * the toast and the close happen.
     */
    ApiClient.ResultCallback callback;

    public TipSellerFgt() {
        super(LOG);
    }

    public void init(OrderInfo order, ApiClient.ResultCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    @Override
    public View createView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tip_seller_fgt, container, false);
        setupTitleBar();
        bindInputs();

        return rootView;
    }

    @Override
    public void onRefresh(final int what) {
        setupTitleBar();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("打赏");
        titleBar.setRightVisible(false);
    }

    private void bindInputs() {
        final EditText reasonInfo = (EditText) rootView.findViewById(R.id.tip_reason_info);
        final TextView inputTip = (TextView) rootView.findViewById(R.id.input_tip);
        reasonInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remaining count is 60 minus the current length, floored at 0. For example,
                // 45 characters leave 15 and 70 characters show 0.
                int left = 60 - reasonInfo.getText().toString().length();
                String showInfo = String.format("可以输入%s个字", left < 0 ? 0:left);
                inputTip.setText(showInfo);
            }
        });

        final Button btn = (Button) rootView.findViewById(R.id.tip_seller_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTip();
            }
        });
    }

    void submitTip() {
        final EditText reasonInfo = (EditText) rootView.findViewById(R.id.tip_reason_info);
        final String tipReason = reasonInfo.getText().toString();

        final EditText strRaise = (EditText) rootView.findViewById(R.id.tip_amount);
        // Only an empty amount is rejected here; MoneyUtil.toFloat decides what any other text
        // turns into.
        if (strRaise.getText().toString().isEmpty()) {
            ToastUtil.show(getActivity(), "请输入打赏金额!");
            return;
        }

        PayOrder payOrder = new PayOrder();
        payOrder.payMode = PayOrder.PayMode.ENPayMode_TipSeller;
        // The order number travels in remark, orderNo carries a fixed label, and the reason goes
        // in extraInfo.
        payOrder.remark = order.orderNo;
        payOrder.amount = MoneyUtil.toFloat(strRaise.getText().toString());
        payOrder.orderNo = "打赏";
        payOrder.extraInfo = tipReason;
        ResponseUtil.startPayment(getActivity(), this, payOrder);

        // Registered right after payment starts; the payment result arrives later through the
        // fragment's activity-result handling.
        this.setActivityResultListener(new FragmentRoot.ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only this exact request and result code pair counts as a paid tip. In that case
                // the caller is told with CODE_SUCCESS and the screen closes; any other result
                // leaves it open.
                if (requestCode == 260 &&
                        resultCode == PayGoodsFragment.RESULT_TIP_SELLER) {
                    // 支付成功

                    if (callback != null) {
                        callback.onResult(ApiClient.ResultCallback.CODE_SUCCESS, "");
                    }
                    ToastUtil.show(getActivity(), "打赏成功");
                    getActivity().onBackPressed();
                }

                // The listener removes itself after any result, paid or not, so every attempt
                // needs a fresh one from submitTip.
                TipSellerFgt.this.setActivityResultListener(null);
                return false;
            }
        });
    }
}
