/*
 * Runs a withdrawal form for an amount given to the constructor. On creation it starts two
 * requests in parallel: the bank card list and a server check of whether withdrawal is allowed
 * now. A shared pendingRequests counter delays refreshView until both have answered. refreshView
 * enables the button from the time check, writes the notes and shows either the selected card or
 * an add-card entry. It wires the password controls and submit button only when a card is
 * selected. submitWithdraw validates the input, posts the request, and on success shows the fee
 * and goes back.
 */
package com.telralor.game.ui.user.balance;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.chongnengbase.ui.SwitchView;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.BankCardManager;
import com.telralor.game.master.catalog.NoticeManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.VerticalScrollTextView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WithdrawMoneyFgt extends FragmentRoot {
    View rootView;
    EditDelCtrl passwordInput;
    SwitchView passwordSwitch;
    /**
     * Number of outstanding load requests; refreshView runs only when this returns to zero.
     */
    int pendingRequests = 0;
    /**
     * These three are filled by the time check. Their defaults keep the button disabled and the
     * notes empty if that request fails.
     */
    boolean canWithdraw = false;
    String failReason = "";
    String detailText = "";

    /**
     * Shown on the form and used as the upper limit in submitWithdraw.
     */
    float canWithdrawMoney;

    /**
     * 切换密码显示的监听
     */
    SwitchView.OnStateChangedListener passwordSwitchListener = new SwitchView.OnStateChangedListener() {
        @Override
        public void toggleToOn(View v) {
            onToggle(v, true);
        }

        @Override
        public void toggleToOff(View v) {
            onToggle(v, false);
        }

        // Switch on calls togglePasswordVisible(false), which reveals the text; switch off masks
        // it again.
        private void onToggle(View v, boolean isOpen) {
            passwordSwitch.setState(isOpen ? 4 : 1);
            togglePasswordVisible(!isOpen);
        }
    };

    public WithdrawMoneyFgt(float money) {
        canWithdrawMoney = money;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.money_withdraw_fgt, null);

        setupTitleBar();
        setupBroadcast();
        loadData();

        return rootView;
    }

    void loadData() {
        // Set to two before either request starts, so the first reply cannot reach zero early.
        pendingRequests = 2;
        showLoading(true, false);
        fetchUserInfo();
        checkWithdrawTime();
    }

    void fetchUserInfo() {
        showLoading(true, false);
        GameApp.getAccountManager(getActivity()).requestBankCards(false, new BankCardManager.BankCardCallback() {
            @Override
            public void onComplete(boolean success) {
                // Counts as finished whether or not the card request succeeded.
                onRequestFinished();
            }
        });
    }

    void checkWithdrawTime() {
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/money/check_time_can_take_money";
        NetRequest request = new NetRequest(url, false, 0);
        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return WithdrawMoneyFgt.this.isActive();
            }

            @Override
            public void onCallback(Object object, String strResult, boolean successful) {
                // On transport failure or bad JSON, the three fields keep their earlier values.
                if (successful) {
                    try {
                        JSONObject json = new JSONObject(strResult);
                        canWithdraw = JsonUtil.getInt(json, "is_valid_time") == 1;
                        failReason = JsonUtil.getString(json, "fail_reason");
                        detailText = JsonUtil.getString(json, "detail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                onRequestFinished();
            }
        });
    }

    void onRequestFinished() {
        // Clamped so extra completions cannot go negative. For example, onRefresh calls
        // fetchUserInfo alone: 0 becomes -1, is clamped to 0, and refreshView runs after that
        // single reply.
        pendingRequests -= 1;
        if (pendingRequests <= 0) {
            pendingRequests = 0;
        }

        // Skips all view work once the fragment is no longer active.
        if (pendingRequests == 0 && isActive()) {
            showLoading(false, false);
            refreshView();
        }
    }

    private void setupBroadcast() {
        NoticeManager.NoticeGroup noticeGroup = NoticeManager.getInstance().getNoticeGroup(5);
        // The broadcast strip is shown only when the group exists and has at least one title;
        // otherwise it keeps its layout visibility.
        if (noticeGroup != null) {
            ArrayList<String> subTitles = noticeGroup.getTitles();
            if (subTitles.size() > 0) {
                rootView.findViewById(R.id.broadcast_ll).setVisibility(View.VISIBLE);
                VerticalScrollTextView broadcastTv = (VerticalScrollTextView) rootView
                        .findViewById(R.id.broadcast_tv);
                broadcastTv.setList(subTitles);
                broadcastTv.startScroll();
            }
        }
    }

    void refreshView() {
        ((TextView) rootView.findViewById(R.id.withdraw_protocol_tv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format("%s/app_html/withdraw.html", ApiClient.staticBaseUrl);
                ResponseUtil.openUrl(getActivity(), WithdrawMoneyFgt.this, url);
            }
        });

        ((TextView) rootView.findViewById(R.id.can_withdraw_money_tv))
                .setText(String.format("", canWithdrawMoney) + "");

        final Button btnWithdraw = (Button) rootView.findViewById(R.id.withdraw_moneny_btn);
        // Set from the time check first; the no-card branches below force it off.
        btnWithdraw.setEnabled(canWithdraw);
        String top = "";
        if (detailText.length() > 0) {
            top = detailText;
        }
        // For example, detail "A", not allowed, reason "B" gives "A", a blank line, then the
        // bracketed reason. With no detail text, only the bracketed part is shown.
        if (!canWithdraw && failReason.length() > 0) {
            if (top.length() > 0) {
                top += "\n\n";
            }
            top += "(当前不可提现, 原因: " + failReason + ")";
        }
        // When both parts are empty, the note keeps its existing text.
        if (top.length() > 0) {
            ((TextView) rootView.findViewById(R.id.withdraw_note)).setText(top);
        }

        BankCardManager mgr = GameApp.getAccountManager(getActivity()).getBankCardManager();
        // With no card manager or no selected card, the add-card entry is shown and the method
        // returns early. The password controls and the submit listener are then never wired.
        if (mgr == null) {
            ((LinearLayout) rootView.findViewById(R.id.select_bank_ll)).setVisibility(View.GONE);
            LinearLayout addBank = (LinearLayout) rootView.findViewById(R.id.add_bank_ll);
            addBank.setVisibility(View.VISIBLE);
            addBank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddBankFgt fgt = new AddBankFgt();
                    FragmentNavigator.navigate(WithdrawMoneyFgt.this, fgt, 0, false);
                }
            });

            btnWithdraw.setEnabled(false);
            return;
        }

        // Captured by the submit listener below, so choosing another card takes effect only when
        // refreshView runs again.
        final BankCardManager.BankCard selected = mgr.getSelectedCard();

        if (selected == null) {
            ((LinearLayout) rootView.findViewById(R.id.select_bank_ll)).setVisibility(View.GONE);
            LinearLayout addBank = (LinearLayout) rootView.findViewById(R.id.add_bank_ll);
            addBank.setVisibility(View.VISIBLE);
            addBank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddBankFgt fgt = new AddBankFgt();
                    FragmentNavigator.navigate(WithdrawMoneyFgt.this, fgt, 0, false);
                }
            });

            btnWithdraw.setEnabled(false);
            return;
        }

        showSelectedBank(selected);

        passwordInput = (EditDelCtrl) rootView.findViewById(R.id.withdraw_password);
        passwordSwitch = (SwitchView) rootView.findViewById(R.id.pswd_switch);
        // passwordInput is assigned just above because togglePasswordVisible reads it when the
        // switch fires.
        passwordSwitch.setOnStateChangedListener(passwordSwitchListener);

        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWithdraw(selected);
            }
        });
    }

    void showSelectedBank(BankCardManager.BankCard card) {
        ((LinearLayout) rootView.findViewById(R.id.add_bank_ll)).setVisibility(View.GONE);

        LinearLayout selectBank = (LinearLayout) rootView.findViewById(R.id.select_bank_ll);
        selectBank.setVisibility(View.VISIBLE);
        selectBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectBankFgt fgt = new SelectBankFgt();
                FragmentNavigator.navigate(WithdrawMoneyFgt.this, fgt, 0, false);
            }
        });

        ((TextView) rootView.findViewById(R.id.bank_name)).setText(card.bankName);
        ((TextView) rootView.findViewById(R.id.band_card_id)).setText(card.getMaskedCardNo());
    }

    void submitWithdraw(BankCardManager.BankCard selected) {
        // The checks run in order: empty amount, then amount over the limit, then a password
        // shorter than six characters. The first failing check shows a toast and stops before any
        // request.
        String moneyTextStr = ((TextView) rootView.findViewById(R.id.withdraw_moneny)).getText().toString();
        if (moneyTextStr.isEmpty()) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        int moneyVal = MoneyUtil.parseCents(moneyTextStr);
        // Both sides go through MoneyUtil cent conversion, so the entered text and the float limit
        // are compared in the same unit.
        if (moneyVal > MoneyUtil.toCents(canWithdrawMoney)) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        String password = ((EditDelCtrl) rootView.findViewById(R.id.withdraw_password)).getText().toString();
        if (password.length() < 6) {
            ToastUtil.show(getActivity(), "输入取现密码有误!");
            return;
        }

        showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/money/user_take_money_ex";

        // Only the encoded form of the password is sent.
        String pswdText = ResponseUtil.encodePassword(password);
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("user_bank_id", String.valueOf(selected.userBankId));
        request.addParam("tradepassword", pswdText);
        request.addParam("amount", MoneyUtil.formatMoneyText(moneyTextStr, false));
        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return WithdrawMoneyFgt.this.isActive();
            }

            @Override
            public void onCallback(Object object, String strResult, boolean successful) {
                showLoading(false, false);
                if (successful) {
                    try {
                        JSONObject jo = new JSONObject(strResult);
                        // Replaced by the server's own verdict, so a delivered reply that reports
                        // failure falls through to the error toast below.
                        successful = ResponseUtil.isSuccess(jo, strResult);
                        if (successful) {
                            String sAmount = JsonUtil.getString(jo, "amount");
                            String sFees = JsonUtil.getString(jo, "fees");
                            sAmount = MoneyUtil.formatMoneyText(sAmount, false);
                            sFees = MoneyUtil.formatMoneyText(sFees, false);
                            ToastUtil.show(getActivity(), "取现成功, 手续费" + sFees + "");
                            // Leaves the form after a successful withdrawal.
                            getActivity().onBackPressed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!successful) {
                    // The message is taken from the raw reply body.
                    String errMsg = ResponseUtil.getMessage(null, strResult, "");
                    ToastUtil.show(getContext(), errMsg);
                }
            }
        });
    }

    /**
     * btnClose true masks the password and false reveals it. The selection is saved first and
     * restored after setInputType, but only while the field has focus.
     */
    private void togglePasswordVisible(boolean btnClose) {
        EditText pwdEdt = passwordInput.getEdit();
        int cursorSelStartPos = pwdEdt.getSelectionStart();
        int cursorSelEndPos = pwdEdt.getSelectionEnd();
        int inputtype = pwdEdt.getInputType();
        if (btnClose) {
            // Both variations live in the same input-type bits, so the old one is cleared before
            // the new one is set.
            inputtype &= ~(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            inputtype = inputtype | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if (!btnClose) {
            inputtype &= ~(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputtype = inputtype | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        pwdEdt.setInputType(inputtype);
        if (pwdEdt.hasFocus()) {
            pwdEdt.setSelection(cursorSelStartPos, cursorSelEndPos);
        }
    }

    @Override
    public void onRefresh(int type) {
        setupTitleBar();
        fetchUserInfo();
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("");
        titleBar.showBackButton();

        // The right button opens the bill detail screen.
        titleBar.setRightButton("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillDetailFgt fgt = new BillDetailFgt(1);
                FragmentNavigator.navigate(WithdrawMoneyFgt.this, fgt, 0, false);
            }
        });

    }
}
