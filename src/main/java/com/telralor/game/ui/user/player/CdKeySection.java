package com.telralor.game.ui.user.player;

import android.view.View;
import android.widget.LinearLayout;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.seller.PasswordConfirmCtrl;
import com.telralor.game.util.FragmentHelper;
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
				if (order.payStatus == 0) {
					ToastUtil.showToast(fragment.getActivity(), "您还未付款,不能查看CDKey!");
				} else {
					PasswordConfirmCtrl ctrl = new PasswordConfirmCtrl(fragment.getActivity(),
							new PasswordConfirmCtrl.PasswordConfirmListener() {
								@Override
								public boolean verifyPassword(String md5Password) {
									String apwdMd5 = ResponseUtil.md5(md5Password);
									if (apwdMd5.equals(GameApp.getUserCenter(null).getUserInfo().getPasswordMd5())) {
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
					ctrl.startVerification("TryLoginPasswrod", 5);
					ctrl.showPopup(rootView, true);
				}
			}
		});

	}

	void showCdKeyDetail(boolean bVerify) {
		CDKeyDetailFgt subFgt = new CDKeyDetailFgt();
		subFgt.setOrderNo(order.orderNo);
		FragmentHelper.showFragment(fragment, subFgt, 0, false);
	}
}
