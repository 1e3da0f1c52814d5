/*
 * Fills the subcontract part of an order detail view from an OrderInfo for the hosting fragment.
 * bindSubcontractInfo stops early for orders with dealType 0 or when the current user's studio
 * role is 2; otherwise it shows the section and deposit labels, then a dealType 1 order loads the
 * studio member's nickname and a dealType 2 order shows the counterpart, state, income and
 * deposits, with bindAccountInfo loading that counterpart's nickname and phone. The user lookups
 * are asynchronous and write into the view only if the fragment is still active and the load
 * succeeded.
 */
package com.telralor.game.ui.user.order.sellerordermage;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.seller.UserDetailLoader;

public class SubcontractInfoBinder {
    FragmentRoot fragment;
    View rootView = null;
    OrderInfo order;

    public SubcontractInfoBinder(FragmentRoot fragment, View rootView, OrderInfo order) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.order = order;
    }

    public void bindSubcontractInfo() {
        // The whole section stays in its layout default when either condition holds.
        if (order.dealType == 0 || GameApp.getAccountManager(this.fragment.getActivity()).getUserInfo().getRoleInStudio() == 2) {
            return;
        }

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.order_distribute_subcontract_info);
        ll.setVisibility(View.VISIBLE);

        TextView tv = (TextView) rootView.findViewById(R.id.subcontract_ddsafe_deposit_des);
        tv.setText("" + DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE));
        tv = (TextView) rootView.findViewById(R.id.subcontract_complete_deposit_des);
        tv.setText("" + DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE));

        if (order.dealType == 1) {
            ll = (LinearLayout) rootView.findViewById(R.id.distribute_order_info);
            ll.setVisibility(View.VISIBLE);
            fragment.showLoading(true, false);
            // The studio member's nickname arrives later; a failed load or an inactive fragment
            // leaves the field untouched.
            UserDetailLoader.load(fragment, order.studioMemberUuid, new UserDetailLoader.UserDetailCallback() {
                @Override
                public void onLoaded(boolean bSuccess, UserInfo userInfo) {
                    if (!fragment.isActive() || !bSuccess) {
                        return;
                    }
                    TextView accidText = (TextView) rootView.findViewById(R.id.studio_member_accid);
                    accidText.setText(userInfo.nickname);
                }
            });
        } else if (order.dealType == 2) {
            ll = (LinearLayout) rootView.findViewById(R.id.subcontract_order_info);
            ll.setVisibility(View.VISIBLE);
            TextView type = (TextView) rootView.findViewById(R.id.subcontract_personal);
            // For a personal subcontract deal the other party is the seller, otherwise it is the
            // subcontractor.
            if (order.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal) {
                type.setText("");
                this.bindAccountInfo(order.sellerUuid);
            } else {
                type.setText("");
                this.bindAccountInfo(order.subcontractUuid);
            }

            TextView state = (TextView) rootView.findViewById(R.id.subcontract_state);
            // Only states 1 to 3 set a text; any other value leaves the label as it was.
            if (order.subcontractState == 1) {
                state.setText("");
            } else if (order.subcontractState == 2) {
                state.setText("");
            } else if (order.subcontractState == 3) {
                state.setText("");
            }

            tv = (TextView) rootView.findViewById(R.id.subcontract_income);
            tv.setText(order.subcontractIncome + "");

            tv = (TextView) rootView.findViewById(R.id.subcontract_ddsafe_deposit);
            tv.setText(order.subcontractDepositDdSafe + "");
            tv = (TextView) rootView.findViewById(R.id.subcontract_complete_deposit);
            tv.setText(order.subcontractDepositComplete + "");
        }
    }

    /**
     * The parameter is the uuid of whichever user is to be shown, not only a subcontractor.
     */
    void bindAccountInfo(String subcontractUuid) {
        fragment.showLoading(true, false);
        UserDetailLoader.load(fragment, subcontractUuid, new UserDetailLoader.UserDetailCallback() {
            @Override
            public void onLoaded(boolean bSuccess, UserInfo userInfo) {
                if (!fragment.isActive() || !bSuccess) {
                    return;
                }
                TextView accidText = (TextView) rootView.findViewById(R.id.subcontract_nickname);
                accidText.setText(userInfo.nickname);
                accidText = (TextView) rootView.findViewById(R.id.subcontract_phone);
                accidText.setText(userInfo.phone);
                // Also stores nickname and phone on the shared order object so other code holding
                // it can read them.
                order.spareText = userInfo.nickname;
                order.spareText2 = userInfo.phone;
            }
        });
    }
}
