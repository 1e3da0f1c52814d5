/*
 * Expandable panel that holds game-account details for an entrusted trade. setAccount pushes an
 * AccountInfo into four text views, and getAccount pulls the view text back into the same held
 * object through syncFields, so each read changes that object in place. isComplete checks the
 * required fields only when the panel is expanded. The sub-account row is made visible only when
 * gameType equals "wow".
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.publish.AccountInfo;

public class EntrustTradePanel extends ExpandablePanel {
    /**
     * Stays null until setAccount is called or getAccount first creates an empty AccountInfo.
     */
    AccountInfo m_Account = null;

    public EntrustTradePanel(View parent, String gameType) {
        View tabView = parent.findViewById(R.id.entrust_trade_panel);
        super.setup(tabView
                , (LinearLayout)tabView.findViewById(R.id.entrust_trade_ctrl_ll)
                , (LinearLayout)tabView.findViewById(R.id.entrust_trade_info_ll));

        ((TextView)tabView.findViewById(R.id.tradetype_name_des)).setText(GoodsInfo.TRADE_TYPE_NAMES[1]);
        if (gameType.equals("wow")) {
            tabView.findViewById(R.id.game_delegate_sub_accid_ll).setVisibility(View.VISIBLE);
        }
    }

    public void setAccount(AccountInfo account) {
        this.m_Account = account;
        syncFields(true);
    }

    public AccountInfo getAccount() {
        if (this.m_Account == null) {
            this.m_Account = new AccountInfo();
        }
        syncFields(false);
        return this.m_Account;
    }

    /**
     * true copies the account's fields into the views and false copies the view text into the
     * account, for the same four fields. The true direction needs m_Account to be non-null, which
     * setAccount ensures by assigning it before the call.
     */
    private void syncFields(boolean bToView) {
        TextView tv = (TextView)this.m_ParentView.findViewById(R.id.game_delegate_accid);
        if (bToView) {
            tv.setText(this.m_Account.gameAccount);
        } else {
            this.m_Account.gameAccount = tv.getText().toString();
        }

        tv = (TextView)this.m_ParentView.findViewById(R.id.game_delegate_sub_accid);
        if (bToView) {
            tv.setText(this.m_Account.gameSubAccount);
        } else {
            this.m_Account.gameSubAccount = tv.getText().toString();
        }

        tv = (TextView)this.m_ParentView.findViewById(R.id.game_delegate_password);
        if (bToView) {
            tv.setText(this.m_Account.gamePassword);
        } else {
            this.m_Account.gamePassword = tv.getText().toString();
        }

        tv = (TextView)this.m_ParentView.findViewById(R.id.game_delegate_role);
        if (bToView) {
            tv.setText(this.m_Account.sellerRole);
        } else {
            this.m_Account.sellerRole = tv.getText().toString();
        }
    }

    /**
     * A collapsed panel counts as complete. When expanded, getAccount refreshes the account from
     * the views before the check. Account, password and role must all be non-empty, while the
     * sub-account may be empty.
     */
    public boolean isComplete() {
        if (this.isExpanded()) {
            AccountInfo account = getAccount();
            if (account.gameAccount.equals("")
                    || account.gamePassword.equals("")
                    || account.sellerRole.equals("")
                    ) {
                return false;
            }
        }

        return true;
    }
}
