/*
 * Wires the CDKey row of an order screen so that tapping it either refuses with a toast while the
 * order is unpaid or asks for the login password first. The password popup's verifyPassword
 * callback checks the entry, onResult opens the CDKey detail only on success, and onCancel does
 * nothing. The constructor must supply the fragment, root view and order before bind() is called,
 * since the click handler reads all three.
 */
package com.telralor.game.ui.user.player;

import android.view.View;
import android.widget.LinearLayout;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.seller.PasswordConfirmCtrl;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

public class CdKeySection {
	FragmentRoot fragment = null;
	View rootView = null;
	OrderInfo order = null;

	public CdKeySection(FragmentRoot fgt, View view, OrderInfo order) {
		this.fragment = fgt;
		this.rootView = view;
		this.order = order;
	}

	public void bind() {
		LinearLayout lookCdkeyV = (LinearLayout) rootView.findViewById(R.id.look_cdkey_info_ll);
		lookCdkeyV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only state 0 blocks viewing; every other state value goes on to password
				// verification.
				if (order.state == 0) {
					ToastUtil.show(fragment.getActivity(), "您还未付款,不能查看CDKey!");
				} else {
					PasswordConfirmCtrl ctrl = new PasswordConfirmCtrl(fragment.getActivity(),
							new PasswordConfirmCtrl.PasswordConfirmListener() {
								@Override
								public boolean verifyPassword(String md5Password) {
									// The entry arrives already hashed, is encoded again by
									// ResponseUtil and must equal the stored account password
									// exactly for true to be returned.
									String apwdMd5 = ResponseUtil.encodePassword(md5Password);
									if (apwdMd5.equals(GameApp.getAccountManager(null).getUserInfo().getPassword())) {
										return true;
									}
									return false;
								}

								@Override
								public void onResult(boolean success, int leftTryCount) {
									if (success) {
										showCdKeyDetail(true);
									}
								}

								@Override
								public void onCancel() {

								}
							});
					ctrl.setPasswordHint("请输入登录密码");
					// The controller is given its key and the number 5 before the popup is shown;
					// onResult later reports the outcome together with leftTryCount.
					ctrl.startVerification("TryLoginPasswrod", 5);
					ctrl.showPopup(rootView, true);
				}
			}
		});

	}

	/**
	 * Builds a new detail fragment keyed only by the order number and pushes it through
	 * FragmentNavigator with 0 and false; bVerify is not read here.
	 */
	void showCdKeyDetail(boolean bVerify) {
		CDKeyDetailFgt subFgt = new CDKeyDetailFgt();
		subFgt.setOrderNo(order.orderNo);
		FragmentNavigator.navigate(fragment, subFgt, 0, false);
	}
}
