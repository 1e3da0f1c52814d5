/*
 * Shows the account page: nickname and user id, a sign-out button when logged in, settings rows,
 * an auto-login toggle and a withdraw-info row. The row click handlers and the auto-login toggle
 * are wired only once the requested user info reports back through setBusy. After that, each row
 * id opens its edit page through the shared itemClickListener. Signing out asks for confirmation,
 * posts a logout request, clears local login and account state, sets RESULT_LOGOUT on the activity
 * and finishes it.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.master.ResultListener;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.account2.UserInfoManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.main.TitleBar;

import org.apache.log4j.Logger;

public class PersonalInfoManageFgt extends FragmentRoot {

	private static final Logger LOG = Logger.getLogger(PersonalInfoManageFgt.class);
	
	/**
	 * Activity result code that lets the caller tell that the user logged out.
	 */
	public static final int RESULT_LOGOUT = 5651;
	
	View rootView = null;
    Button signOutButton;

    public PersonalInfoManageFgt() {
    	super(LOG);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.personal_info_mage_fgt, null);

        setupTitleBar();
        // The request is made before the user info is bound, but the row listeners are not
        // attached until its setBusy callback runs.
        registerLoginCallback();
        bindUserInfo();

        return rootView;
    }
	
	void registerLoginCallback() {
		GameApp.getAccountManager(getActivity()).requestUserInfo( new ResultListener() {

			@Override
			public boolean isEnabled() {
				// Reports whether this fragment is still active.
				return PersonalInfoManageFgt.this.isActive();
			}

			@Override
			public void setBusy(boolean isBusy) {
				// Rows are wired whenever setBusy fires, whatever its argument.
				bindSettingsRows();
			}

			// The load result is ignored.
			@Override
			public void showResult(boolean success, String msg) {
			}
			
		});
	}
	
	void setupTitleBar() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.setTitle("我的账户");
		titleBar.showBackButton();
		titleBar.setRightVisible(false);
	}
	
	
	@Override
	public void onRefresh(int orientation) {
		this.setupTitleBar();
		// A refresh rebinds the user info and withdraw row but not the other settings rows.
		this.bindUserInfo();
        this.updateWithdrawRow();
	}

	private void bindUserInfo() {
		UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();
		if (userInfo != null) {
			TextView nickNameTXT = (TextView) this.rootView.findViewById(R.id.personal_nickname_tv);
            // An empty nickname shows the "设置昵称" prompt instead. getNickname must not return null
            // here.
            if (userInfo.getNickname().length() == 0) {
                nickNameTXT.setText("设置昵称");
            }
            else {
                nickNameTXT.setText(userInfo.getNickname());
            }
			TextView userIdTXT = (TextView) this.rootView.findViewById(R.id.personal_userid_tv);
			userIdTXT.setText(userInfo.getUserId());
		}

        // The sign-out button is shown and wired only in the LOGIN state; otherwise it keeps its
        // layout visibility.
        if (GameApp.getLoginManager(getActivity()).getLoginState() == CouponHelper.LOGIN_STATE_VALUE.LOGIN) {
            signOutButton = (Button) rootView.findViewById(R.id.app_signout);
            signOutButton.setVisibility(View.VISIBLE);
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logout();
                }
            });
        }
	}

    /**
     * One listener serves every settings row and dispatches on the clicked view's id.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openSubPage(view.getId());
        }
    };

    /**
     * Each row id maps to one page. The studio row and unknown ids leave subFragment null, so
     * nothing opens.
     */
    private void openSubPage(int pageId) {
        FragmentRoot subFragment = null;
        if (pageId == R.id.personal_basics_info_ll) {
            subFragment = new PersonalBasicsInfoEditFgt();
        }
        else if (pageId == R.id.studio_info_ll) {
            // no page opens for the studio row
        }
        else if (pageId == R.id.personal_modify_login_password_ll) {
            subFragment = new ModifyLoginPswdFragment();
        }
        else if (pageId == R.id.personal_modify_pay_password_ll) {
            subFragment = new ModifyPayPswdFragment();
        }
        else if (pageId == R.id.personal_withdraw_info_ll) {
            subFragment = new PersonalWithdrawInfoEditFgt();
        }

        if (subFragment != null) {
            FragmentNavigator.navigate(this, subFragment, 0, false);
        }
    }

    /**
     * When withdrawInfoState is 1, the row label changes and the row is made non-clickable.
     * Otherwise the row gets the shared listener, which opens PersonalWithdrawInfoEditFgt.
     */
    private void updateWithdrawRow()
    {
        LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.personal_withdraw_info_ll);
        UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();
        if (userInfo != null) {
            // 添加成功后不能修改
            if (userInfo.withdrawInfoState == 1) {
                TextView itemLabel = (TextView) rootView.findViewById(R.id.withdraw_info_tv);
                itemLabel.setText("取现信息已添加");
                linearLayout.setClickable(false);
            }
            else {
                linearLayout.setOnClickListener(itemClickListener);
            }
        }
    }

	private void bindSettingsRows() {
        final UserInfoManager data = GameApp.getAccountManager(getActivity()).getLoadedUserInfoManager();
        // Row listeners need the loaded manager; the auto-login toggle below is wired either way.
        if (data != null) {

            updateWithdrawRow();

            int []rowIds = { R.id.personal_basics_info_ll, R.id.studio_info_ll,
                    R.id.personal_modify_login_password_ll, R.id.personal_modify_pay_password_ll};
            for (int type = 0; type < rowIds.length; type++) {
                rootView.findViewById(rowIds[type]).setOnClickListener(itemClickListener);
            }

		}

        boolean isAutoLogin = GameApp.getAccountManager(getActivity()).isAutoLogin();
        final CheckBox autoLoginBox = (CheckBox) rootView.findViewById(R.id.personal_auto_login_cb);
        // The checkbox mirrors the stored auto-login flag.
        if (isAutoLogin) {
            autoLoginBox.setChecked(true);
        }
        else {
            autoLoginBox.setChecked(false);
        }
        LinearLayout autoLoginLayout = (LinearLayout) rootView.findViewById(R.id.personal_auto_login_ll);
        autoLoginLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag, not the checkbox, is the source. For example, stored true
                // becomes false, the box is unchecked and false is saved.
                boolean isAutoLogin = GameApp.getAccountManager(getActivity()).isAutoLogin();
                isAutoLogin = !isAutoLogin;
                if (isAutoLogin) {
                    autoLoginBox.setChecked(true);
                }
                else {
                    autoLoginBox.setChecked(false);
                }
                GameApp.getAccountManager(getActivity()).setAutoLogin(isAutoLogin);
            }
        });
    }

    void logout() {
        String infoTip = "确定退出登录？";
        ConfirmPopupWnd confirmDlg = new ConfirmPopupWnd(this.getActivity(),
                infoTip, new ConfirmPopupWnd.ConfirmListener() {
            @Override
            public void onConfirm() {
                // 首先通过网络告诉服务器要退出登录
                final String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/logout";
                // The server's logout reply is ignored, and local logout goes ahead without
                // waiting for it.
                GameApp.getApiClient(getActivity()).post2(url, null, true, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(int errno, String errmsg) {
                    }
                });

                // The login state is cleared before the cached account data is reset.
                GameApp.getLoginManager(getActivity()).logout();
                GameApp.getAccountManager(getActivity()).reset();

                // The result is set before finish so the calling activity receives RESULT_LOGOUT.
                PersonalInfoManageFgt.this.getActivity().setResult(RESULT_LOGOUT);
                PersonalInfoManageFgt.this.getActivity().finish();
            }

            @Override
            public void onCancel() {
            }
        });
        // The confirmation popup is shown over this page's root view.
        confirmDlg.show(rootView);
    }
}
