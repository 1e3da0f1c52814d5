/*
 * Entry screen for seller guarantees, with three rows leading to opening VIP, buying sale-ensure
 * packages and the studio screens. One shared clickListener picks the destination by comparing the
 * tapped view with the three stored layouts, then checking the user's studio role and VIP state.
 * ensureVipSeller is a static gate that other screens can call before VIP-only features.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;

public class SaleEnsureFgt extends FragmentRoot {
	/**
	 * Kept as fields because clickListener identifies the tapped row by reference equality with
	 * them, so bindViews must run before any click.
	 */
	LinearLayout openVipLayout;
	LinearLayout buySaleEnsureLayout;
	LinearLayout studioLayout;

	View rootView;

	public SaleEnsureFgt() {
	}

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.sell_ensure_fgt, container,
				false);

		initTitleBar();

		bindViews();

		return rootView;
	}

	@Override
	public void onRefresh(int msgType) {
		initTitleBar();

		StudioInviteHelper.start(this);
	}

	void bindViews() {
		openVipLayout = (LinearLayout) rootView
				.findViewById(R.id.seller_open_vip_ll);
		openVipLayout.setOnClickListener(clickListener);

		buySaleEnsureLayout = (LinearLayout) rootView
				.findViewById(R.id.buy_sale_ensure_ll);
		buySaleEnsureLayout.setOnClickListener(clickListener);

		studioLayout = (LinearLayout) rootView.findViewById(R.id.studio_mage_ll);
		studioLayout.setOnClickListener(clickListener);
	}

	void initTitleBar() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.showBackButton();
		titleBar.setTitle("销售保障");
		titleBar.setRightVisible(false);
	}

	/**
	 * Checks run in this order. The VIP row opens OpenVipFgt unless the studio role is 2, the
	 * studio row opens StudioMemberFgt for role 2, and the buy row always opens BuySaleEnsureFgt.
	 * Only the studio row with any other role reaches the last branch. There a VIP with role 1
	 * gets StudioMageFgt, a VIP with another role gets no response, and a user without VIP gets a
	 * toast.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();

			if (v == openVipLayout) {
				// 开通VIP
				if (userInfo.getRoleInStudio() != 2) // 工作室成员不能购买VIP
				{
					OpenVipFgt fgt = new OpenVipFgt();
					FragmentNavigator.navigate(SaleEnsureFgt.this,
							fgt, 0, false);
				} else {
					ToastUtil.show(getActivity(), "您已是工作室成员，不能购买VIP");
				}
			} else if (v == studioLayout && userInfo.getRoleInStudio() == 2) {
				// 工作室成员
				StudioMemberFgt fgt = new StudioMemberFgt();
				FragmentNavigator.navigate(SaleEnsureFgt.this,
						fgt, 0, false);
			} else if (v == buySaleEnsureLayout) {
				BuySaleEnsureFgt fgt = new BuySaleEnsureFgt();
				FragmentNavigator.navigate(SaleEnsureFgt.this,
						fgt, 0, false);
			} else {
				// 除了成员和vip能进入工作室
				if (userInfo.hasVip()) {
					if (v == studioLayout && userInfo.getRoleInStudio() == 1) {
						// 工作室老板
						StudioMageFgt fgt = new StudioMageFgt();
						FragmentNavigator.navigate(SaleEnsureFgt.this, fgt,
								0, false);
					}
				} else {
					ToastUtil.show(getActivity(), "请先开通VIP");
				}
			}
		}
	};

	/**
	 * Returns true only when the user has VIP. A null user returns false with no prompt. A user
	 * without VIP gets a confirm popup whose confirm button opens SaleEnsureFgt, and the method
	 * returns false right after showing it, so callers should go on only when it returns true.
	 */
	static public boolean ensureVipSeller(final FragmentRoot fgtRoot) {
		UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
		if (userInfo == null) {
			return false;
		}

		if (userInfo.hasVip())
			return true;

		ConfirmPopupWnd popupWnd = new ConfirmPopupWnd(fgtRoot.getActivity(),
				"此功能需要开通vip卖家, 是否现在开通?",
				new ConfirmPopupWnd.ConfirmListener() {
					@Override
					public void onConfirm() {
						SaleEnsureFgt fgt = new SaleEnsureFgt();
						FragmentNavigator.navigate(fgtRoot, fgt,
								0, false);
					}

					@Override
					public void onCancel() {
					}
				});
		// The popup is anchored to the calling fragment's root view.
		popupWnd.show(fgtRoot.getView());

		return false;
	}
}
