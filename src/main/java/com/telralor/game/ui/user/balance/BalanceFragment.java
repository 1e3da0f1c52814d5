/*
 * Shows the user's wallet as five money figures, with buttons for withdrawal and recharge and rows
 * that open detail screens. createView sets the title, starts a BalanceRequest and binds the
 * clicks; onRefresh repeats the title and the data load. The request object is created once and
 * reused, and its callback writes each figure into its TextView. The withdraw button first
 * refreshes the user info, then checks whether the withdrawal details are complete. It either asks
 * the user to fill them in or opens the withdrawal screen with the current balance. The deposit
 * row hands the same request object to its detail screen, so balanceModel is shared by the
 * display, withdrawal and transfer paths.
 */
package com.telralor.game.ui.user.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ResultListener;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.PersonalWithdrawInfoEditFgt;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

public class BalanceFragment extends FragmentRoot {

    private View rootView;
    /**
     * Created on the first loadData and reused afterwards; null until then, and holds no
     * BalanceInfo until a response arrives.
     */
    private BalanceRequest balanceModel;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.balance_fgt, null);

        this.setupTitle();
        this.loadData();
        this.bindClicks();

        return this.rootView;
    }

    void bindClicks() {
        Button btn = (Button) rootView.findViewById(R.id.btn_left);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // withdraw runs on every setBusy call, whichever value bBusy has, while isEnabled
                // ties the callback to this fragment being visible; showResult is ignored.
                GameApp.getAccountManager(getActivity()).requestUserInfo(new ResultListener() {
                    @Override
                    public boolean isEnabled() {
                        return BalanceFragment.this.isVisible();
                    }

                    @Override
                    public void setBusy(boolean bBusy) {
                        BalanceFragment.this.withdraw();
                    }

                    @Override
                    public void showResult(boolean bResult, String msg) {
                    }
                });
            }
        });

        btn = (Button) rootView.findViewById(R.id.btn_right);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RechargeMonenyFgt.show(BalanceFragment.this);
            }
        });

        // 明细
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.look_moneny_detail_ll);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The constructor argument 0 is passed as given.
                BillDetailFgt fgt = new BillDetailFgt(0);
                FragmentNavigator.navigate(BalanceFragment.this, fgt, 0, false);
            }
        });

        linearLayout = (LinearLayout) rootView.findViewById(R.id.personal_available_deposit_ll);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepositBalanceTransferFgt fgt = new DepositBalanceTransferFgt();
                // Passes the live request object, which may still be waiting for its response when
                // the row is tapped.
                fgt.setUserInfo(balanceModel);
                FragmentNavigator.navigate(BalanceFragment.this, fgt, 0, false);
            }
        });

        linearLayout = (LinearLayout) rootView.findViewById(R.id.personal_goods_transit_ll);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransitDetailFgt fgt = new TransitDetailFgt();
                FragmentNavigator.navigate(BalanceFragment.this, fgt, 0, false);
            }
        });

        linearLayout = (LinearLayout) rootView.findViewById(R.id.personal_used_deposit_ll);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsedDepositDetailFgt fgt = new UsedDepositDetailFgt();
                FragmentNavigator.navigate(BalanceFragment.this, fgt, 0, false);
            }
        });

        linearLayout = (LinearLayout) rootView.findViewById(R.id.personal_mall_deposit_ll);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MallDepositDetailFgt spaceDetailFgt = new MallDepositDetailFgt();
                FragmentNavigator.navigate(BalanceFragment.this, spaceDetailFgt, 0, false);
            }
        });
    }

    /**
     * 取款
     */
    void withdraw() {
        // 检查基本信息是否完善
        UserInfo userInfo = GameApp.getAccountManager(this.getActivity()).getUserInfo();
        // A null user info makes the tap do nothing.
        if (userInfo != null) {
            // State 0 shows a confirm popup anchored to the root view: confirming opens the
            // withdrawal-info editor, and cancelling just closes it.
            if (userInfo.withdrawInfoState == 0) {
                ConfirmPopupWnd wnd = new ConfirmPopupWnd(getActivity(), "还没有完善取现信息，请先完善", new ConfirmPopupWnd.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        PersonalWithdrawInfoEditFgt fgt = new PersonalWithdrawInfoEditFgt();
                        FragmentNavigator.navigate(BalanceFragment.this, fgt, 0, false);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                wnd.show(this.rootView);
            } else {
                // Before the first balance response there is no BalanceInfo, so the tap does
                // nothing.
                BalanceRequest.BalanceInfo balanceInfo = this.balanceModel.getBalanceInfo();
                if (balanceInfo != null) {
                    // A missing balance key falls back to the text 0, which MoneyUtil.toFloat
                    // converts into the amount handed to the withdrawal screen.
                    float monney = MoneyUtil.toFloat(balanceInfo.getOrDefault("balance", "0"));
                    WithdrawMoneyFgt withdrawFgt = new WithdrawMoneyFgt(monney);
                    FragmentNavigator.navigate(BalanceFragment.this, withdrawFgt, 0, false);
                }
            }
        }
    }

    private void setupTitle() {
        TitleBar bar = new TitleBar(this.getActivity());
        bar.setTitle("我的金库");
        bar.showBackButton();
        bar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int oldState) {
        this.setupTitle();
        // Every refresh sends the balance request again, so the figures are reloaded each time the
        // fragment comes back.
        this.loadData();
    }

    /**
     * 加载余额数据
     */
    private void loadData() {
        this.showLoading(true, false);

        // The listener is attached only when the request is first created, so repeated loads do
        // not stack callbacks.
        if (this.balanceModel == null) {
            this.balanceModel = new BalanceRequest();
            this.balanceModel.setListener(new CallbackListener() {
                @Override
                public boolean isActive() {
                    return BalanceFragment.this.isActive();
                }

                @Override
                public void onCallback(Object model, String param, boolean bOK) {
                    BalanceFragment.this.showBalances(bOK);
                }
            });
        }
        this.balanceModel.send();
    }

    /**
     * 显示各金额
     */
    private void showBalances(boolean bOK) {
        // Results are applied only when hideLoading returns true.
        if (hideLoading() == false) return;
        if (bOK == false) {
            ToastUtil.show(getActivity(),"数据出错了!");
        } else {
            BalanceRequest.BalanceInfo balanceInfo = this.balanceModel.getBalanceInfo();
            // keys and ids are parallel arrays matched by index: index 1 puts transit into
            // personal_transit_money. A new figure needs an entry in both arrays, because the loop
            // walks ids.length and reads keys at the same index.
            String[] keys = {"balance", "transit", "available_deposit", "used_deposit", "mall_deposit"};
            int[] ids = {R.id.personal_can_withdraw_moneny, R.id.personal_transit_money, R.id.personal_available_deposit, R.id.personal_used_deposit, R.id.personal_mall_deposit};

            for (int i = 0; i < ids.length; i++) {
                TextView tv = (TextView) rootView.findViewById(ids[i]);
                // A missing key is passed as an empty string to formatMoneyText, with the flag set
                // to true.
                tv.setText(MoneyUtil.formatMoneyText(balanceInfo.getOrDefault(keys[i], ""), true));
            }
        }
    }
}
