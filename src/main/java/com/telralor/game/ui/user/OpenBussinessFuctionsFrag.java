/*
 * Shows a business menu with two sections, seller functions and order-taking functions, built from
 * a flat label/value array. A click is matched against the ITEM_ constants and dispatched to a
 * private method. That method navigates to the seller application, paid promotion or worker page.
 * The promotion page, and the VIP page reached through onViewReady, first check the cached
 * UserInfo and show a toast when the user may not proceed.
 */
package com.telralor.game.ui.user;

import android.view.View;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.ui.common.ItemListViewFrag;
import com.telralor.game.ui.main.PaoJieDan.OpenWorkerFragment;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.JoinBDFragment;
import com.telralor.game.ui.user.seller.OpenSellerFragment;
import com.telralor.game.ui.user.seller.saleensure.OpenVipFgt;

public class OpenBussinessFuctionsFrag extends ItemListViewFrag {

    /**
     * These ids are the values paired with labels in menuItems and the values onItemClick compares
     * pos against.
     */
    private static int ITEM_APPLY_SELLER = 1;
    private static int ITEM_OPEN_VIP = 2;
    private static int ITEM_JOIN_BD = 3;
    private static int ITEM_OPEN_WORKER = 11;

    /**
     * Flat pairs: even indexes hold a row label, odd indexes hold either titleFlag for a section
     * header or an item id.
     */
    private static final Object []menuItems = {
            "卖家功能",                titleFlag,
            "申请为卖家",              ITEM_APPLY_SELLER,
            "付费推广",                ITEM_JOIN_BD,
            "接单功能",                titleFlag,
            "开通接单功能",              ITEM_OPEN_WORKER,
    };

    @Override
    public Object[] loadData() {
        return menuItems;
    }


	@Override
	protected void refreshData() {
        // Rebuilds the title bar with a back button and no right-side control.
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setRawTitle("业务办理");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
	}
	
	@Override
	public void onRefresh(int orientation) {
		this.refreshData();
	}

	@Override
	protected void onItemClick(View view, int pos) {

        // Each branch compares pos to one ITEM_ constant; any other value does nothing.
        if (pos == ITEM_APPLY_SELLER) {
            this.initList();
        }
        else if (pos == ITEM_OPEN_VIP) {
            this.onViewReady();
        }
        else if (pos == ITEM_JOIN_BD) {
            this.openJoinBdPage();
        }
        else if (pos == ITEM_OPEN_WORKER) {
            this.openWorkerPage();
        }

	}


    /**
     * Opens OpenSellerFragment with no seller-status check.
     */
    private void initList() {
        OpenSellerFragment itemListViewFrag = new OpenSellerFragment();
        FragmentNavigator.navigate(this, itemListViewFrag, 0, false);
    }

    /**
     * Only a seller whose studio role is not 2 reaches OpenVipFgt. A non-seller gets the seller
     * prompt, and role 2 gets the studio-member message. For example, a seller with role 0
     * navigates and a seller with role 2 does not.
     */
    private void onViewReady() {
        // 请先开通卖家
        UserInfo data = GameApp.getAccountManager(getActivity()).getUserInfo();
        if (data.isSeller() == false) {
            ToastUtil.show(getActivity(), "请先开通卖家!");
        }
        // 判断是否是工作室成员
        else if (data.getRoleInStudio() != 2) {
            OpenVipFgt itemListViewFrag = new OpenVipFgt();
            FragmentNavigator.navigate(this, itemListViewFrag, 0, false);
        }
        else {
            ToastUtil.show(getActivity(), "您已是工作室成员，不能购买VIP");
        }
    }

    private void openWorkerPage() {
        OpenWorkerFragment itemListViewFrag = new OpenWorkerFragment();
        FragmentNavigator.navigate(this, itemListViewFrag, 0, false);
    }

    /**
     * Applies the same seller check as onViewReady but no studio-role check.
     */
    private void openJoinBdPage() {
        // 请先开通卖家
        UserInfo data = GameApp.getAccountManager(getActivity()).getUserInfo();
        if (data.isSeller() == false) {
            ToastUtil.show(getActivity(), "请先开通卖家!");
        }
        else {
            JoinBDFragment itemListViewFrag = new JoinBDFragment();
            FragmentNavigator.navigate(this, itemListViewFrag, 0, false);
        }
    }

}
