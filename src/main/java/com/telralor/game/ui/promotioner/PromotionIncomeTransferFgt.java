/*
 * A screen for moving promotion income into the account balance. The caller must call setAccount
 * first, because the available amount is read from that BalanceRequest's "tg_income" entry. The OK
 * button checks the typed whole-number amount against that figure and then posts it to the
 * transfer endpoint. A successful reply that parses into a new BalanceRequest replaces the
 * account, notifies the caller's listener, clears the input and redraws the balance.
 */
package com.telralor.game.ui.promotioner;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONObject;

/*******************************************************************
 * 推广收益转到余额操作界面.
 ******************************************************************/
public class PromotionIncomeTransferFgt extends FragmentRoot {

    View rootView;
    /**
     * Source of the displayed balance. It is replaced by the parsed reply after each successful
     * transfer.
     */
    BalanceRequest account;
    /**
     * Told through onSubPageFinished after a successful transfer, and only while it reports itself
     * active.
     */
    BidListener callback;

    /**
     * Must run before createView, because showBalance reads account straight away.
     */
    public void setAccount(BidListener callback, BalanceRequest account) {
        this.account = account;
        this.callback = callback;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.promotion_income_transfer, null);

        this.setupTitleBar();

        this.bindViews();

        this.setupOkButton();

        return this.rootView;
    }

    private void setupOkButton() {

        final EditText editText = (EditText)this.rootView.findViewById(R.id.transfer_amount);

        Button button = (Button)this.rootView.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                float fBalance = PromotionIncomeTransferFgt.this.getAvailableBalance();

                // Converts to cents so that a balance below one cent counts as nothing to
                // transfer.
                int iBalanceCents = MoneyUtil.toCents(fBalance);
                if (iBalanceCents <= 0) {
                    ToastUtil.show(PromotionIncomeTransferFgt.this.getActivity(), "当前没有可转金额！");
                    return ;
                }

                // The amount is a whole number. It must be at least 1 and no more than the balance
                // truncated to whole units; e.g. a balance of 12.50 allows 1 to 12.
                int amount = MoneyUtil.toInt(editText.getText().toString());

                boolean bOk = true;
                if (amount < 1 || amount > (int)fBalance) {
                    bOk = false;
                }

                if (bOk == false) {
                    ToastUtil.show(PromotionIncomeTransferFgt.this.getActivity(), "");
                    return;
                }

                PromotionIncomeTransferFgt.this.transferAmount(amount);
            }
        });
    }

    @Override
    public void onRefresh(int state) {
        this.setupTitleBar();
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setRawTitle("");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    /* 界面刷新 */
    void bindViews() {

        this.showBalance();
    }

    private void showBalance() {

        TextView textView = (TextView)this.rootView.findViewById(R.id.available_money);
        textView.setText(MoneyUtil.formatMoney(this.getAvailableBalance(), true));
    }

    private void transferAmount(int amount) {

        final Button button = (Button)this.rootView.findViewById(R.id.btn_ok);
        // Disabled while the request is in flight to stop repeat submissions, and enabled again in
        // every callback path.
        button.setEnabled(false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/money/tg_income_to_balance";
        NetRequest netRequest = new NetRequest(url, true, 1);
        netRequest.addParam("amount", amount + "");
        netRequest.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return PromotionIncomeTransferFgt.this.isActive();
            }

            @Override
            public void onCallback(Object args, String response, boolean status) {
                button.setEnabled(true);

                // The server message is read first, so it can be shown when the request fails or
                // the reply does not parse as a balance.
                String message = ResponseUtil.getMessage((JSONObject)null, response, "");
                if (status) {
                    // A successful status alone is not enough: the reply must also parse into a
                    // BalanceRequest for the transfer to count as done.
                    BalanceRequest account = BalanceRequest.parseOrNull((BalanceRequest)null, response);
                    if (account != null) {
                        PromotionIncomeTransferFgt.this.account = account;

                        if (PromotionIncomeTransferFgt.this.callback != null && PromotionIncomeTransferFgt.this.callback.isActive() == true) {
                            PromotionIncomeTransferFgt.this.callback.onSubPageFinished(PromotionIncomeTransferFgt.class);
                        }

                        EditText editText = (EditText)PromotionIncomeTransferFgt.this.rootView.findViewById(R.id.transfer_amount);
                        editText.setText("");

                        // Redraws from the account that was just replaced, so the screen shows the
                        // reduced income.
                        PromotionIncomeTransferFgt.this.showBalance();
                        ToastUtil.show(PromotionIncomeTransferFgt.this.getActivity(), "");
                        return;
                    }
                }

                ToastUtil.show(PromotionIncomeTransferFgt.this.getActivity(), message);
            }
        });
        netRequest.send();
    }

    /* 获得可用余额 */
    private float getAvailableBalance() {
        // Reads the "tg_income" entry, defaulting to "0" when absent. It uses the account passed
        // to setAccount, or the one from the latest successful reply.
        return MoneyUtil.toFloat(this.account.getBalanceInfo().getOrDefault("tg_income", "0"));
    }
}
