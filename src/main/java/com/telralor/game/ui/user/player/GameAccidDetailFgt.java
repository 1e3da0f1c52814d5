/*
 * Shows the buyer's game account for an order. Depending on who is viewing, it lets the buyer edit
 * the account or lets anyone else send reminder SMS messages. createView starts loadAccount, which
 * posts the order number, and a reply that passes both the transport check and
 * ResponseUtil.isSuccess goes to fillAccountInfo. That method decrypts the account and password,
 * fills the fields, and for orders in state 1 wires the buttons. The buyer gets a save action that
 * encrypts and posts the edited account; anyone else gets two SMS buttons. The order passed to the
 * constructor is read throughout.
 */
package com.telralor.game.ui.user.player;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.params.ParamList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order arrives through a non-default constructor, and the lint check for that is suppressed
 * here.
 */
@SuppressLint("ValidFragment")
public class GameAccidDetailFgt extends FragmentRoot {


    OrderInfo order;

    public GameAccidDetailFgt(OrderInfo order) {
        this.order = order;
    }

    View rootView;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.game_accid_detail_fgt, container, false);

        // Makes the sub-account row visible when the order's buyer has an empty sub-account.
        if (order.buyer.subAccount.equals("")) {
            rootView.findViewById(R.id.buyer_game_sub_account_ll).setVisibility(View.VISIBLE);
        }
        updateTitle();
        loadAccount();

        return rootView;
    }

    void loadAccount() {
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/get_order_buyer_account";
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("orderno", order.orderNo);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return GameAccidDetailFgt.this.isActive();
            }

            @Override
            public void onCallback(Object cmd, String data, boolean result) {
                // Loading is hidden before either branch, so it also clears on errors.
                showLoading(false, false);
                String message = "";
                if (result) {
                    // A transport success still fails if the body does not pass
                    // ResponseUtil.isSuccess, and both kinds of failure end in the message toast.
                    result = ResponseUtil.isSuccess(null, data);
                }

                if (result) {
                    fillAccountInfo(data);
                } else {
                    message = ResponseUtil.getMessage(null, data, "");
                    ToastUtil.show(getActivity(), message);
                }
            }
        });
        request.send();
    }

    void fillAccountInfo(String data) {
        try {
            // The body is parsed again here; a JSONException is only printed, leaving the fields
            // unfilled.
            JSONObject dataJson = new JSONObject(data);
            if (!ResponseUtil.isSuccess(dataJson, null)) {
                ToastUtil.show(getActivity(), "");
            } else {
                // Account and password arrive encrypted and are decrypted with CryptoUtil; the
                // sub-account is plain text.
                String tmp = CryptoUtil.decrypt(JsonUtil.getString(dataJson, "account"));
                ((EditDelCtrl) rootView.findViewById(R.id.buyer_game_account)).setText(tmp);

                tmp = JsonUtil.getString(dataJson, "game_sub_account");
                ((EditDelCtrl) rootView.findViewById(R.id.buyer_game_sub_account)).setText(tmp);

                tmp = CryptoUtil.decrypt(JsonUtil.getString(dataJson, "password"));
                ((EditDelCtrl) rootView.findViewById(R.id.buyer_game_password)).setText(tmp);

                if (order.state == 1 || order.state == 1) {
                    Button updateGameAccBtn = (Button) rootView.findViewById(R.id.update_game_accid);

                    String uuid = GameApp.getAccountManager(getActivity()).getUserInfo().getUuid();
                    // Compares the signed-in user's uuid with the order's buyerUuid to decide
                    // which controls appear.
                    if (uuid.equals(order.buyerUuid)) {
                        updateGameAccBtn.setVisibility(View.VISIBLE);
                        updateGameAccBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveAccount();
                            }
                        });
                    } else {
                        ((TextView) rootView.findViewById(R.id.send_sms_tip)).setVisibility(View.VISIBLE);
                        updateGameAccBtn.setText("");
                        updateGameAccBtn.setVisibility(View.VISIBLE);
                        // If OrderSmsHelper reports SMS kind 6 as already sent for this order, the
                        // button is shown disabled and gets no click handler.
                        if (!OrderSmsHelper.hasSmsTipSent(getActivity(), 6, order.orderNo)) {
                            updateGameAccBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    OrderSmsHelper.sendOrderSms(GameAccidDetailFgt.this, rootView, 6, order.orderNo, new OrderSmsHelper.SmsCallback() {
                                        @Override
                                        public void onResult(boolean ret) {
                                            if (ret) {
                                                // The button is disabled only when the send
                                                // succeeds, so a failed send can be tried again.
                                                updateGameAccBtn.setEnabled(false);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            updateGameAccBtn.setEnabled(false);
                        }

                        // Second SMS button, following the same pattern with kind 10.
                        Button btn = (Button) rootView.findViewById(R.id.notice_buyer_accid_protect);
                        btn.setVisibility(View.VISIBLE);
                        if (!OrderSmsHelper.hasSmsTipSent(getActivity(), 10, order.orderNo)) {
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    OrderSmsHelper.sendOrderSms(GameAccidDetailFgt.this, rootView, 10, order.orderNo, new OrderSmsHelper.SmsCallback() {
                                        @Override
                                        public void onResult(boolean ret) {
                                            if (ret) {
                                                btn.setEnabled(false);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            btn.setEnabled(false);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void saveAccount() {

        String account = ((EditDelCtrl) rootView.findViewById(R.id.buyer_game_account)).getText().toString();
        String subAccount = ((EditDelCtrl) rootView.findViewById(R.id.buyer_game_sub_account)).getText().toString();
        String password = ((EditDelCtrl) rootView.findViewById(R.id.buyer_game_password)).getText().toString();
        // Account and password are required; the sub-account may be empty.
        if (account.isEmpty() || password.isEmpty()) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/update_order_buyer_account";
        ParamList params = new ParamList();
        params.addParam("orderno", order.orderNo);
        // Mirrors fillAccountInfo: account and password are encrypted, and the sub-account is sent
        // plain.
        params.addParam("game_account", CryptoUtil.encrypt(account));
        params.addParam("game_sub_account", subAccount);
        params.addParam("game_password", CryptoUtil.encrypt(password));
        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                // The server text is appended to the failure toast, and no loading indicator is
                // shown for this request.
                if (resultCode != ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), "" + data);
                } else {
                    ToastUtil.show(getActivity(), "更新游戏账号成功");
                }
            }
        });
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


}
