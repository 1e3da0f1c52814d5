/*
 * Lets the user claim a won prize by showing it, collecting a QQ number and, depending on the
 * prize, a receiving role or game account details, then posting the claim to the server. setPrize
 * must be called before the view is created, because every step reads prize, and setNavigator must
 * be called before a claim succeeds, because the success callback notifies it. For role-delivered
 * prizes with no selected role, onCreateView opens role creation and skips setupContent, which
 * onActivityResult later runs for request code 258. setupContent builds the role selector through
 * checkRole and then binds the share and confirm buttons.
 */
package com.telralor.game.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.account2.PrizeInfo;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.serverpath.Refreshable;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.BidTabBar;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.ShareHelper;

import org.json.JSONObject;

public class ClaimPrizeFragment extends FragmentRoot implements Refreshable {

    /**
     * 领奖页面
     */

    View rootView = null;
    /**
     * Set through setPrize. prizeType 1 marks a role-delivered prize, and saleType SaleType_DD
     * adds the account, sub-account and password fields; these two values drive layout, validation
     * and request parameters.
     */
    PrizeInfo prize = null;
    TextView accountInput = null;
    TextView subAccountInput = null;
    TextView passwordInput = null;
    TextView qqInput = null;

    /**
     * Created only in loadRoleSelector, so it stays null for prizes whose type is not 1 and when
     * checkRole leaves early; onRefresh checks for that.
     */
    private BidTabBar roleSelector = null; // 收货角色选择控件
    private BidListener navigator = null;

    public void setPrize(PrizeInfo prize) {
        this.prize = prize;
    }

    public void setNavigator(BidListener l) {
        this.navigator = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.claim_prize, null);

        showTitle();
        bindPrizeView();

        // 1 表示奖品需发到收货角色
        if (this.prize.prizeType == 1) {
            // With no selected role for the prize's game, role creation is opened and the method
            // returns before any button is bound, so the screen does nothing until setupContent
            // runs later.
            if (GameApp.getAccountManager(null).getSelectedRole(this.prize.game, null) == null) {
                ResponseUtil.openRoleAdd(this.getActivity(), this, this.prize.game, true);
                return rootView;
            }
        }
        setupContent();
        return rootView;
    }

    private void setupContent() {
        this.checkRole();
        this.bindButtons();
    }

    private void bindButtons() {
        Button shareBtn = (Button) this.rootView.findViewById(R.id.btn_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareResult();
            }
        });

        Button okBtn = (Button) this.rootView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The claim is sent only after every check in validateInput passes; a failed check
                // shows a toast and nothing is sent.
                if (validateInput()) {
                    submitClaim();
                }
            }
        });
    }

    private void shareResult() {
        String title = "我中奖了!快来试试";
        String desc = "我在示例app上获得了\"" + this.prize.title + "\"";

        ShareHelper.shareDefault(getActivity(), title, desc, ShareHelper.ShareMedia.fromResource(R.drawable.ic_launcher), null);
    }

    /**
     * Parameters follow the same two switches as the layout. For example, a type 1, SaleType_DD
     * prize sends user_prize_id, buyer_qq, buyer_server, buyer_role, an encrypted buyer_account,
     * buyer_sub_account as typed, and an encrypted buyer_password.
     */
    private void submitClaim() {
        String url = String.format("%s/mall/index.php/Prize/claim", ApiClient.httpsBaseUrl);
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("user_prize_id", this.prize.userPrizeId);
        request.addParam("buyer_qq", qqInput.getText().toString());
        if (this.prize.prizeType == 1) {
            // validateInput has already rejected a null role, so role is non-null here when the
            // confirm button leads to this call.
            RoleInfo.RoleDetail role = roleSelector.getCurrentRole();
            request.addParam("buyer_server", role.server);
            request.addParam("buyer_role", role.role);
        }
        if (this.prize.saleType == SaleItem.SaleType.SaleType_DD) {
            request.addParam("buyer_account", CryptoUtil.encrypt(accountInput.getText().toString()));
            request.addParam("buyer_sub_account", subAccountInput.getText().toString());
            request.addParam("buyer_password", CryptoUtil.encrypt(passwordInput.getText().toString()));
        }
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return ClaimPrizeFragment.this.isActive();
            }

            @Override
            public void onCallback(Object caller, String response, boolean success) {
                // The loading indicator is cleared on every callback, success or failure; only a
                // response that ResponseUtil accepts notifies navigator and pops this page.
                showLoading(false, true);
                if (success && ResponseUtil.isSuccess((JSONObject) null, response)) {
                    navigator.onSubPageFinished(ClaimPrizeFragment.class);
                    getActivity().onBackPressed();
                }
            }
        });

        showLoading(true, false);
        request.send();
    }

    /**
     * Checks run in a fixed order (QQ, receiving role, account, password), and the first failure
     * shows its toast and returns false; the sub-account field is never checked.
     */
    private boolean validateInput() {
        if (((TextView) this.rootView.findViewById(R.id.buyer_qq)).getText().length() == 0) {
            ToastUtil.show(this.getActivity(), "请填写QQ号!");
            return false;
        }
        if (prize.prizeType == 1) {

            RoleInfo.RoleDetail role = roleSelector.getCurrentRole();
            if (role == null || roleSelector.isNoRole()) {
                ToastUtil.show(this.getActivity(), "您还没有创建收货角色!");
                return false;
            }

        }

        if (prize.saleType == SaleItem.SaleType.SaleType_DD) {
            if (accountInput.getText().length() == 0) {
                ToastUtil.show(this.getActivity(), "请填写账号信息!");
                return false;
            }

            if (passwordInput.getText().length() == 0) {
                ToastUtil.show(this.getActivity(), "请账号密码不能为空!");
                return false;
            }
        }
        return true;
    }

    private void loadRoleSelector() {
        // The selector binds to the prize's game with this fragment, and role switching is turned
        // off so the claim uses the role it shows.
        this.roleSelector = new BidTabBar(this, this.rootView);
        this.roleSelector.bind(this.prize.game, this);
        this.roleSelector.disableRoleSwitch();
    }

    void showTitle() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("领取奖品");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int flags) {
        this.showTitle();
        if (this.roleSelector != null) {
            this.roleSelector.refresh();
        }
    }

    private void bindPrizeView() {
        ((TextView) rootView.findViewById(R.id.prize_title)).setText(this.prize.title);
        qqInput = (TextView) rootView.findViewById(R.id.buyer_qq);
        View gameAccountContainer = rootView.findViewById(R.id.game_account_ll);
        this.accountInput = (TextView) gameAccountContainer.findViewById(R.id.buy_user_game_acc);
        this.subAccountInput = (TextView) gameAccountContainer.findViewById(R.id.buy_user_game_sub_acc);
        this.passwordInput = (TextView) gameAccountContainer.findViewById(R.id.buy_user_game_password);
        // Only role-delivered prizes touch the extra sections. SaleType_DD hides the hint and
        // shows the account fields, adding the sub-account row only when game equals "wow"; any
        // other sale type shows the hint instead.
        if (prize.prizeType == 1) {
            if (prize.saleType == SaleItem.SaleType.SaleType_DD) {
                rootView.findViewById(R.id.hint_container).setVisibility(View.GONE);
                gameAccountContainer.setVisibility(View.VISIBLE);
                if (prize.game.equals("wow")) {
                    gameAccountContainer.findViewById(R.id.buy_user_game_sub_acc_ll).setVisibility(View.VISIBLE);
                }
            } else {
                rootView.findViewById(R.id.hint_container).setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkRole() {
        // Prizes not of type 1 need no receiving role, so no selector is created.
        if (prize.prizeType != 1) {
            return;
        }

        // Without server info for the game, the page is left through onBackPressed with a toast,
        // and no selector is built.
        if (ServerPathFormatter.getServerInfo(this.prize.game) == null) {
            this.getActivity().onBackPressed();
            ToastUtil.show(this.getActivity(), "没有收货角色信息");
            return;
        }

        loadRoleSelector();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 258 resumes setup here; each run of setupContent creates a new role
        // selector and binds the buttons again.
        if (requestCode == 258) {
            this.setupContent();
        }
    }

    @Override
    public void refresh() {
    }
}
