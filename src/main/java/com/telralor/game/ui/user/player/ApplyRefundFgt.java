/*
 * Collects a refund request for an order and posts it to the order refund endpoint. init must run
 * before the view is created, because order and applyRole are read while building the views and
 * again when submitting. applyRole 1 shows the indemnity choice and sends contact fields under
 * buyer_ names. Any other value hides that choice and uses seller_ names, and value 2 also
 * pre-fills the reason. On a successful reply the listener is told and the screen goes back; on
 * failure the server message is shown and the form stays.
 */
package com.telralor.game.ui.user.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.params.ParamList;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;

import org.apache.log4j.Logger;

public class ApplyRefundFgt extends FragmentRoot {
    private final static Logger LOG = Logger.getLogger(ApplyRefundFgt.class);

    /**
     * Called with true once the server accepts the request; it is not called on failure.
     */
    public interface RefundResultListener {
        public void onResult(boolean isDisputeSuccess);
    }

    RefundResultListener refundListener;

    /**
     * 1 and 2 are the only values this class tests, in updateTitle, initViews and submitRefund.
     */
    int applyRole;

    View rootView;

    OrderInfo order;

    /**
     * Starts at 0, so a request sent without touching the radio group carries 0.
     */
    int indemnityType = 0;  // 0不需要，1需要赔付，2需要赔付到指定账户

    public ApplyRefundFgt() {
        super(LOG);
    }

    /**
     * Stores the caller's listener, order and role; call this before the fragment builds its view.
     */
    public void init(RefundResultListener listener, OrderInfo order, int applyRole) {
        this.refundListener = listener;
        this.order = order;
        this.applyRole = applyRole;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.player_apply_refund_fgt, container, false);
        updateTitle();
        initViews();

        return rootView;
    }

    @Override
    public void onRefresh(int flag) {
        // Building a new TitleBar on each refresh restores the back button and hides the
        // right-hand item.
        updateTitle();
    }


    void updateTitle() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        if (applyRole == 1) {
            titleBar.setTitle("");
        } else {
            titleBar.setTitle("");
        }
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        final EditText reasonInput = (EditText) rootView.findViewById(R.id.refund_reason_info);
        if (applyRole == 2) {
            reasonInput.setText("玩家角色不满足代练要求");
        }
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
                // Counts down from 60 characters, floored at 0. For example, 45 typed shows 15 and
                // 70 typed shows 0. Input past 60 is not blocked here.
                int len = 60 - reasonInput.getText().toString().length();
                String tipStr = String.format("可以输入%s个字", len < 0 ? 0 : len);
                tipText.setText(tipStr);
            }
        });

        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.refund_indemnity_rg);
        // Only role 1 may pick an indemnity; the listener maps the three radio ids to 0, 1 and 2.
        if (applyRole == 1) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int selectId = group.getCheckedRadioButtonId();
                    if (selectId == R.id.rb_no_indemnity) {
                        indemnityType = 0;
                    } else if (selectId == R.id.rb_require_indemnity) {
                        indemnityType = 1;
                    } else if (selectId == R.id.rb_require_indemnity_account) {
                        indemnityType = 2;
                    }
                }
            });
        } else {
            // For other roles the group and its tip are hidden, and indemnityType stays 0.
            radioGroup.setVisibility(View.GONE);
            TextView indemnityTipText = (TextView) rootView.findViewById(R.id.refund_indemnity_tip_tv);
            indemnityTipText.setVisibility(View.GONE);
        }


        final Button tipBtn = (Button) rootView.findViewById(R.id.refund_btn);
        tipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefund();
            }
        });

        TextView tvPhone = (TextView) rootView.findViewById(R.id.phone);
        // Pre-fills the phone field from the signed-in account's user info.
        tvPhone.setText(GameApp.getAccountManager(getActivity()).getUserInfo().phone);
    }

    void submitRefund() {
        String reason = ((EditText) rootView.findViewById(R.id.refund_reason_info)).getText().toString();
        // Reasons shorter than 6 characters are refused before any network call.
        if (reason.length() < 6) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        if (indemnityType == -1 && applyRole == 1) {
            ToastUtil.show(getActivity(), "请选择赔付要求");
            return;
        }

        String phone = ((EditText) rootView.findViewById(R.id.phone)).getText().toString();
        String qq = ((EditText) rootView.findViewById(R.id.qq)).getText().toString();
        String weixin = ((EditText) rootView.findViewById(R.id.weixin)).getText().toString();
        // The form is rejected only when all three contacts are short, so one long-enough field
        // suffices. For example, an 11-digit phone with empty qq and weixin passes.
        if (phone.length() < 11 && qq.length() < 4 && weixin.length() < 3) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        // On success the loading indicator stays up because the fragment leaves; only the failure
        // branch hides it.
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/refund/";
        ParamList params = new ParamList();
        params.addParam("orderno", order.orderNo);
        params.addParam("reason", reason);
        if (applyRole == 1) {
            // Contact values are encrypted with CryptoUtil before sending, while the reason and
            // order number go as plain text.
            params.addParam("buyer_phone", CryptoUtil.encrypt(phone));
            params.addParam("buyer_qq", CryptoUtil.encrypt(qq));
            params.addParam("buyer_weixin", CryptoUtil.encrypt(weixin));
        } else {
            params.addParam("seller_phone", CryptoUtil.encrypt(phone));
            params.addParam("seller_qq", CryptoUtil.encrypt(qq));
            params.addParam("seller_weixin", CryptoUtil.encrypt(weixin));
        }
        // apply_role and require_indemnity are sent as decimal strings.
        params.addParam("apply_role", String.valueOf(applyRole));
        params.addParam("require_indemnity", String.valueOf(indemnityType));

        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                // Skips all UI work when the reply arrives after the fragment is no longer active.
                if (isActive()) {
                    if (resultCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                        ToastUtil.show(getActivity(), "申请成功,我们会及时处理！");

                        if (refundListener != null) {
                            refundListener.onResult(true);

                        }
                        // Goes back only after notifying the listener, so the listener sees the
                        // result before the screen leaves.
                        getActivity().onBackPressed();
                    } else {
                        showLoading(false, false);
                        ToastUtil.show(getActivity(), data);
                    }
                }
            }
        });

    }


}
