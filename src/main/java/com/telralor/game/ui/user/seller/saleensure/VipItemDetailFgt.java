/*
 * Shows the price breakdown for one VIP level and starts payment for it. The level comes in
 * through the constructor. For a user who already has VIP, createView first fetches the actual
 * fees for this level and calls showPrices only after a successful parse; other users see the
 * level's list prices at once. showPrices also wires the open button, and openVip builds a
 * PayOrder from totalFee and the level, then hands it to ResponseUtil.startPayment.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * vip项目购买详情
 */

@SuppressLint("ValidFragment")
public class VipItemDetailFgt extends FragmentRoot {
    View rootView;
    /**
     * Supplied only by the constructor. The title, the list prices and the order all read it.
     */
    OpenVipFgt.VipLevel vipItem;

    /**
     * These three stay 0 until parseVipFee fills them. For users without VIP, showPrices sets only
     * totalFee.
     */
    float annualFee = 0;            //年费
    float vipDeposit = 0;           //保证金
    float totalFee = 0;             //总费用

    public VipItemDetailFgt(OpenVipFgt.VipLevel vipItem) {
        this.vipItem = vipItem;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.vip_detail_fgt, container, false);
        setupTitleBar();

        // The cached VIP flag decides whether the actual fees must be fetched before any prices
        // are shown.
        boolean isVIP = GameApp.getAccountManager(getActivity()).getUserInfo().hasVip();
        if (isVIP) {
            loadVipFee();
        }
        else {
            showPrices();
        }

        return rootView;

    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("购买" + this.vipItem.vipName);
    }

    @Override
    public void onRefresh(int root) {
        setupTitleBar();
    }

    void loadVipFee() {
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/get_vip_fee";

        ParamList params = new ParamList();
        // The level number is sent as a string param named vip.
        params.addParam("vip", String.valueOf(vipItem.vipLevel));

        GameApp.getApiClient(getActivity()).get2(url, null, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String content) {
                if (!hideLoading()) {
                    return;
                }

                parseVipFee(content);
            }

            @Override
            public void onResult(int resultCode, String message) {
                if (!hideLoading()) {
                    return;
                }
            }
        });
    }

    void parseVipFee(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (ResponseUtil.isSuccess(jsonObject, null)) {
                // The actual fees come from the response's top level, not from an items array.
                annualFee = JsonUtil.getFloat(jsonObject, "annual_fee");
                vipDeposit = JsonUtil.getFloat(jsonObject, "vip_deposit");
                totalFee = JsonUtil.getFloat(jsonObject, "fee");

                showPrices();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void showPrices() {
        //vip信息
        ((TextView)rootView.findViewById(R.id.vip_credit_add)).setText("+" + vipItem.creditAdd);
        ((TextView)rootView.findViewById(R.id.vip_annual_fee)).setText(vipItem.annualFee + "元");
        ((TextView)rootView.findViewById(R.id.vip_deposit)).setText(vipItem.deposit + "元");
        ((TextView)rootView.findViewById(R.id.total_pay)).setText((vipItem.annualFee + vipItem.deposit) + "元");

        //当前vip状态
        UserInfo user = GameApp.getAccountManager(getActivity()).getUserInfo();
        // VIP users also see their current level name, end time and the fetched fees, and the
        // fetched total becomes the order amount.
        if (user.hasVip()) {
            ((LinearLayout)rootView.findViewById(R.id.vip_info)).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.vip_name)).setText(user.getVipName());
            ((TextView)rootView.findViewById(R.id.vip_end_time)).setText(user.getVipEndTime());
            ((TextView)rootView.findViewById(R.id.actual_annual_fee)).setText(annualFee + "元");
            ((TextView)rootView.findViewById(R.id.actual_vip_deposit)).setText(vipDeposit + "元");
            ((TextView)rootView.findViewById(R.id.actual_total_pay)).setText(totalFee + "元");
        }
        else {
            // Example: an annual fee of 100 and a deposit of 200 give a totalFee of 300, which
            // openVip then uses as the amount.
            totalFee = vipItem.annualFee + vipItem.deposit;
        }

        Button openBtn = (Button)rootView.findViewById(R.id.open_vip_btn);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVip();
            }
        });
    }

    void openVip() {
        // 支付
        PayOrder order = new PayOrder();
        order.payMode = PayOrder.PayMode.ENPayMode_OpenVip;

        // This is the fetched fee for VIP users and the list sum for everyone else.
        order.amount = totalFee;
        order.orderNo = "开通" + vipItem.vipName;
        // quantity carries the VIP level number, while orderNo is a display label made of 开通 and
        // the level name.
        order.quantity = vipItem.vipLevel;

        ResponseUtil.startPayment(getActivity(), null, order);
    }
}
