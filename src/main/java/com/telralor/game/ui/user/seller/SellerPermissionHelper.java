/*
 * Checks whether the current account has the seller feature switched on and, if not, leads the
 * user toward it. Results go to a SellerPermissionListener, which may be null. enableSelling asks
 * the session for user info and decides when the request reports busy: an incomplete profile gets
 * a prompt that opens the profile editor, and a complete one is granted. openWorkerOrEnable
 * instead opens the worker-opening screen and hands it the listener.
 */
package com.telralor.game.ui.user.seller;

import android.content.Intent;
import android.view.View;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.master.ResultListener;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.main.PaoJieDan.OpenWorkerFragment;
import com.telralor.game.ui.user.PersonalBasicsInfoEditFgt;
import com.telralor.game.util.FragmentNavigator;

public class SellerPermissionHelper {
	
	public interface SellerPermissionListener {
		void onAllowed(boolean allowed);
		void onWorkerOpenResult(boolean opened);
	}
	
	/**
	 * Reads the same user-info flag that enableSelling and openWorkerOrEnable check.
	 */
	public static boolean isSellerEnabled() {
		AppSession session = GameApp.getAccountManager(null);
		return session.getUserInfo().isFlagOn();
	}

	public static void enableSelling(final FragmentRoot fragmentRoot, final View rootView, final SellerPermissionListener listener) {
		final AppSession session = GameApp.getAccountManager(null);
		// When the feature is already on, the listener is told at once with allowed true and no
		// login check is made.
		if(session.getUserInfo().isFlagOn()) {
			notifyGranted(listener, true);
			return;
		}
		session.requestUserInfo(new ResultListener() {
			@Override
			public boolean isEnabled() {
				// The request counts as enabled only while the fragment root is active.
				return fragmentRoot.isActive();
			}

			@Override
			public void setBusy(boolean isBusy) {
				// Work runs only when setBusy is called with true; a call with false does nothing.
				if(!isBusy) {
					return;
				}
				boolean needConfigure = false;
				String promptText = "确定开通接单功能";
				// The profile counts as incomplete when hasNicknameAndQq is false, which switches
				// to the profile prompt.
				if(!session.getLoadedUserInfoManager().hasNicknameAndQq()) {
					promptText = "需要您先完善一下个人信息:)";
					needConfigure = true;
				}
				if(needConfigure) {
					final boolean needConfig = needConfigure;
					ConfirmPopupWnd popup = new ConfirmPopupWnd(fragmentRoot.getActivity(), promptText, new ConfirmPopupWnd.ConfirmListener() {
						@Override
						public void onConfirm() {
							// Confirming only opens the profile editor for a result with request
							// code 0; the listener is not called from here.
							if (needConfig) {
								Intent intent = new Intent();
								// 调用新的Activity
								CommonFragmentActivity.startForResult(fragmentRoot.getActivity(),
										fragmentRoot, 0, PersonalBasicsInfoEditFgt.class.getName(), intent);
							}
						}

						@Override
						public void onCancel() {
							// Cancelling the profile prompt reports onAllowed(false).
							notifyGranted(listener, false);
						}
					});
					// Without a root view the prompt is never shown, and the listener is not
					// called.
					if(rootView != null) {
						popup.show(rootView);
					}
				} else {
					// A complete profile is granted at once, with no popup.
					notifyGranted(listener, true);
				}
			}
			
			@Override
			public void showResult(boolean successOrNot, String withdrawInfo) {
			}
		});
	}
	
	public static void openWorkerOrEnable(FragmentRoot fragmentRoot, View rootView, SellerPermissionListener listener) {
		boolean isOpenWorker = GameApp.getAccountManager(null).getUserInfo().isFlagOn();
		// When the worker feature is already on, this reports onWorkerOpenResult(true) and opens
		// nothing; otherwise the open-worker screen gets the listener.
		if(isOpenWorker) {
			notifyWorkerOpenResult(listener, true);
		} else {
			OpenWorkerFragment openWoerker = new OpenWorkerFragment();
			openWoerker.setCallback(listener);
			FragmentNavigator.navigate(fragmentRoot, openWoerker, 0, false);
		}
	}
	
	/**
	 * Both notify helpers treat a null listener as a no-op.
	 */
	private static void notifyGranted(SellerPermissionListener listener, boolean allowed) {
		if(listener != null) {
			listener.onAllowed(allowed);
		}
	}

	private static void notifyWorkerOpenResult(SellerPermissionListener listener, boolean opened) {
		if(listener != null) {
			listener.onWorkerOpenResult(opened);
		}
	}
	
}
