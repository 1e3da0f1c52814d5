/*
 * Shows or hides the entry for viewing an order's game account and, when shown, gates it behind a
 * password popup. bindAccidInfo either hides the entry or gives it a click listener. The listener
 * opens a PasswordConfirmCtrl whose verifyPassword encodes the typed text with
 * ResponseUtil.encodePassword and compares it with the signed-in user's stored password. On a
 * successful result, openAccidDetail navigates from the owner fragment to a GameAccidDetailFgt
 * built from the same order. The constructor's three references must be set before bindAccidInfo
 * runs, because the listener reads owner, view and order when it fires.
 */
package com.telralor.game.ui.user.order;

import android.view.View;
import android.widget.LinearLayout;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.player.GameAccidDetailFgt;
import com.telralor.game.ui.user.seller.PasswordConfirmCtrl;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

/**
 * 订单交易中(游戏帐号字串)（点击查看弹出游戏帐号信息）
 */
public class OrderAccidBinder
{
    /**
     * Fragment used both as the popup's activity source and as the navigation origin for the
     * account detail page.
     */
    FragmentRoot owner;
    /**
     * Container that must hold the look_game_accid_info_ll layout, and the anchor the password
     * popup is shown against.
     */
    View view;
    OrderInfo order;

    public OrderAccidBinder(FragmentRoot ownerGroup, View viewGroup, OrderInfo orderData)
    {
        this.owner = ownerGroup;
        this.view = viewGroup;
        this.order = orderData;
    }

    public void bindAccidInfo()
    {
        // The cast assumes the layout contains this id; a missing id gives null and fails at the
        // next call.
        LinearLayout look_game_accid_info_ll = (LinearLayout) this.view.findViewById(R.id.look_game_accid_info_ll);

        // A subcontracted personal deal in subcontract state 1 gets no entry at all; every other
        // combination keeps the row clickable. For example, identity Subcontract_Personal_Deal
        // with subcontractState 2 still gets the listener.
        if(!((order.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal)
                && (order.subcontractState == 1))) {
            look_game_accid_info_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PasswordConfirmCtrl passwordConfirmCtrl = new PasswordConfirmCtrl(owner.getActivity(), new
                            PasswordConfirmCtrl.PasswordConfirmListener() {
                                @Override
                                public void onResult(boolean bSuccess, int errorMsgId) {
                                    // A failed check or a cancel leaves the screen as it is; only
                                    // a success opens the detail page.
                                    if (bSuccess) {
                                        openAccidDetail(true);
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public boolean verifyPassword(String sPassword) {
                                    // The stored password is kept in encoded form, so the input is
                                    // encoded first and the two encoded strings are compared with
                                    // equals.
                                    String strEncPass = ResponseUtil.encodePassword(sPassword); // 加密
                                    String s = GameApp.getAccountManager(null).getUserInfo().getPassword();
                                    if (strEncPass.equals(s)) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                    passwordConfirmCtrl.setPasswordHint("");
                    passwordConfirmCtrl.startVerification("TryLoginPasswrod", 5);
                    passwordConfirmCtrl.showPopup(view, true);
                }
            });
        }
        else{
            look_game_accid_info_ll.setVisibility(View.GONE);
        }
    }


    /**
     * The order passed to the constructor is the only input the detail fragment receives; the
     * boolean argument does not change what is opened.
     */
    void openAccidDetail(boolean bLoad)
    {
        GameAccidDetailFgt fg = new GameAccidDetailFgt(order);

        FragmentNavigator.navigate(this.owner, fg, 0, false);
    }
}
