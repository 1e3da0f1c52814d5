/*
 * Lets a seller hand an order to another user, or cancel an existing handover. The page is
 * editable when the order has no subcontract user or its subcontract state is 0 or 3; then it
 * collects the other user's phone account, the price and two deposits, validates them and posts
 * them. Otherwise it shows the current values read-only and offers a cancel button, with an
 * optional choice to detain the subcontract deposit that appears only in state 2. Both requests
 * post to the shared ApiClient, ignore the reply if the fragment is no longer active, and close
 * the page on success.
 */
package com.telralor.game.ui.user.order.sellerordermage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.PriceEdit;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

@SuppressLint("ValidFragment")
public class SubcontractOrderFgt extends FragmentRoot {

    View rootView = null;
    OrderInfo order = null;
    /**
     * Decided in createView before the title bar and views are set up, since both read it.
     */
    boolean editable = true; // false为查看模式，true为可编辑模式

    ExpandablePanel depositHelper = null;
    /**
     * Deposit label texts are read once and reused for the view labels and the validation
     * messages.
     */
    String ddsafeDepositDes;
    String completeDepositDes;

    public SubcontractOrderFgt(OrderInfo order) {
        this.order = order;
    }

    /**
     * 创建View
     */
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.subcontract_order_fgt, container, false);
        // An order with no subcontract user, or in state 0 or 3, may be (re)assigned; states 1 and
        // 2 are view-only.
        if (order.subcontractUuid.length() == 0 ||
                order.subcontractState == 0 ||
                order.subcontractState == 3) {
            editable = true;
        } else {
            editable = false;
        }
        this.ddsafeDepositDes = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE);
        this.completeDepositDes = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE);
        this.setupTitleBar();
        this.initViews();
        return rootView;
    }

    void initViews() {
        TextView orderNoText = (TextView) rootView.findViewById(R.id.order_no);
        orderNoText.setText(this.order.orderNo);

        TextView incomeText = (TextView) rootView.findViewById(R.id.order_income);
        incomeText.setText(this.order.sellerIncome + "");

        TextView ddsafeDesText = (TextView) rootView.findViewById(R.id.subcontract_ddsafe_deposit_des);
        ddsafeDesText.setText(ddsafeDepositDes + "");
        TextView completeDesText = (TextView) rootView.findViewById(R.id.subcontract_complete_deposit_des);
        completeDesText.setText(completeDepositDes + "");

        this.depositHelper = new ExpandablePanel();
        ViewGroup detain_ll = (ViewGroup) rootView.findViewById(R.id.detain_subcontract_deposit_ll);
        // The same group serves as both arguments, and the panel starts hidden below.
        depositHelper.setup(detain_ll, detain_ll, null);

        Button subcontractBtn = (Button) rootView.findViewById(R.id.subcontract_btn);
        Button cancelBtn = (Button) rootView.findViewById(R.id.cancel_subcontract_btn);

        this.depositHelper.setPanelVisible(false);

        // Prefills from an existing subcontract, whether in edit or view mode.
        if (order.subcontractUuid.length() > 0) {
            TextView tv = (TextView) rootView.findViewById(R.id.subcontract_accid_et);
            tv.setText(order.subcontractUserId);
            if (!editable) {
                tv.setEnabled(false);
            }

            tv = (TextView) rootView.findViewById(R.id.subcontract_price_et);
            tv.setText(MoneyUtil.formatMoney(order.subcontractIncome, false));
            // The price field is disabled whenever a subcontract exists, even in editable mode.
            tv.setEnabled(false);

            TextView ddsafeDepositEt = (TextView) rootView.findViewById(R.id.subcontract_ddsafe_deposit_et);
            ddsafeDepositEt.setText(MoneyUtil.formatMoney(order.subcontractDepositDdSafe, false));

            TextView completeDepositEt = (TextView) rootView.findViewById(R.id.subcontract_complete_deposit_et);
            completeDepositEt.setText(MoneyUtil.formatMoney(order.subcontractDepositComplete, false));

            if (!editable) {
                ddsafeDepositEt.setEnabled(false);
                completeDepositEt.setEnabled(false);
            }
            // The detain option is offered only in state 2; in other states the panel stays
            // hidden, so its expanded state is what cancelSubcontract reads.
            if (order.subcontractState == 2) {
                this.depositHelper.setPanelVisible(true);
            }
        }
        subcontractBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSubcontract();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSubcontract();
            }
        });
        // Exactly one of the two buttons is shown, chosen by the mode.
        subcontractBtn.setVisibility(editable ? View.VISIBLE : View.GONE);
        cancelBtn.setVisibility(editable ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRefresh(int resultCode) {
        setupTitleBar();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        // The title depends on editable, so this must run after the mode is decided.
        if (editable) {
            titleBar.setTitle("外派给其他用户");
        } else {
            titleBar.setTitle("");
        }
        titleBar.setRightVisible(false);
    }

    void submitSubcontract() {
        EditText accidEt = (EditText) rootView.findViewById(R.id.subcontract_accid_et);
        String subcontractAccid = accidEt.getText().toString();
        // The account is expected to be a phone number.
        if (!ResponseUtil.isPhoneNumber(subcontractAccid)) {
            ToastUtil.show(this.getActivity(), "账号输入有误！");
            return;
        }

        // Compares with the current user's own account id so an order cannot be handed to oneself.
        if (GameApp.getAccountManager(this.getActivity()).getUserInfo().getAccountId().equals(subcontractAccid)) {
            ToastUtil.show(this.getActivity(), "不能外派给自己！");
            return;
        }

        PriceEdit priceEt = (PriceEdit) rootView.findViewById(R.id.subcontract_price_et);
        String subcontractIncomeString = priceEt.getText().toString();

        PriceEdit ddsafeDepositEt = (PriceEdit) rootView.findViewById(R.id.subcontract_ddsafe_deposit_et);
        String ddsafeDepositMoney = ddsafeDepositEt.getText().toString();

        PriceEdit completeDepositEt = (PriceEdit) rootView.findViewById(R.id.subcontract_complete_deposit_et);
        String completeDepositMoney = completeDepositEt.getText().toString();

        // The price must be present and above zero.
        if (subcontractIncomeString.isEmpty() || (MoneyUtil.toFloat(subcontractIncomeString) <= 0)) {
            ToastUtil.show(this.getActivity(), "外派价格有误！");
            return;
        }

        // The price may not exceed what the seller earns; with sellerIncome 50, an input of 60 is
        // rejected while 50 is allowed.
        if (Double.valueOf(subcontractIncomeString) > order.sellerIncome) {
            ToastUtil.show(this.getActivity(), "外派价格不能大于，实际所得！");
            return;
        }

        int ddsafeDeposit = MoneyUtil.parseCents(ddsafeDepositMoney);
        // Deposits of zero are allowed; only a negative parse result is rejected, with the
        // matching label as the message.
        if (ddsafeDeposit < 0) {
            ToastUtil.show(this.getActivity(), this.ddsafeDepositDes + "");
            return;
        }

        int completeDeposit = MoneyUtil.parseCents(completeDepositMoney);
        if (completeDeposit < 0) {
            ToastUtil.show(this.getActivity(), this.completeDepositDes + "");
            return;
        }

        // Loading stays up on success because the page closes; it is hidden only on failure.
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/studioMage/subcontract_order2";
        ParamList params = new ParamList();
        params.addParam("orderno", this.order.orderNo);
        params.addParam("buyer_uuid", this.order.buyerUuid);
        params.addParam("subcontractuserid", subcontractAccid);
        // The price is sent as typed, while the two deposits are normalised with formatMoneyText.
        params.addParam("subcontract_income", subcontractIncomeString);
        params.addParam("subcontract_deposit_ddsafe", MoneyUtil.formatMoneyText(ddsafeDepositMoney, false));
        params.addParam("subcontract_deposit_complete", MoneyUtil.formatMoneyText(completeDepositMoney, false));

        GameApp.getApiClient(this.getActivity()).post2(url, params, true,
                new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(final int result, final String content) {
                        // A reply that arrives after the fragment is gone is dropped.
                        if (!SubcontractOrderFgt.this.isActive()) {
                            return;
                        }
                        if (result != ApiClient.ResultCallback.CODE_SUCCESS) {
                            showLoading(false, false);
                            ToastUtil.show(getActivity(), content);
                        } else {
                            ToastUtil.show(getActivity(), "外派申请成功");
                            getActivity().onBackPressed();
                        }
                    }
                });
    }

    private void cancelSubcontract() {
        showLoading(true, false);
        // An expanded panel means the seller chose to detain the subcontract deposit, sent as "1",
        // otherwise "0".
        boolean isDetain = this.depositHelper.isExpanded();

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/cancel_subcontract_order";
        ParamList params = new ParamList();
        params.addParam("orderno", this.order.orderNo);
        params.addParam("detain_subcontract", isDetain ? "1" : "0");

        GameApp.getApiClient(this.getActivity()).post2(url, params, true,
                new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(final int result, final String content) {
                        if (!SubcontractOrderFgt.this.isActive()) {
                            return;
                        }
                        // On failure the server content is shown and the page stays open for
                        // another try.
                        if (result != ApiClient.ResultCallback.CODE_SUCCESS) {
                            showLoading(false, false);
                            ToastUtil.show(getActivity(), content);
                        } else {
                            ToastUtil.show(getActivity(), "外派取消成功");
                            getActivity().onBackPressed();
                        }
                    }
                });
    }

}
