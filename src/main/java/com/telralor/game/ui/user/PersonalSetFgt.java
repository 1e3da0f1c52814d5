/*
 * Settings screen with three tappable rows and a version label. In debug builds it adds a switch
 * between online and offline mode. Flipping the switch stores the new mode and shows a toast. A
 * timer then calls the logout endpoint, clears the local login and account data, and opens the
 * login screen so the new mode takes effect. The About row opens a static HTML page and the report
 * row opens the error-info fragment.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.SwitchView;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.report.ErrorInfoViewFrag;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.AutoScroller;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

import org.apache.log4j.Logger;

public class PersonalSetFgt extends FragmentRoot {
	private static final Logger LOG = Logger.getLogger(PersonalSetFgt.class);
	View rootView;
	LinearLayout appUpdateItem;		// 软件更新
	LinearLayout aboutItem;			// 关于我们
	LinearLayout errorInfoItem;		// 问题报告

	public PersonalSetFgt() {
		super(LOG);
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root size parameters are not applied from a
		// container.
		rootView = inflater.inflate(R.layout.personal_set_fgt, null);
		
		setupTitleBar();
		// Must run after rootView is inflated, because every lookup below goes through it.
		initViews();
		 
		return rootView;
	}	
	
	@Override
	public void onRefresh(int id) {
		setupTitleBar();
	}	

	private void initViews()
	{
		appUpdateItem = (LinearLayout)rootView.findViewById(R.id.app_update);
		appUpdateItem.setOnClickListener(clickListener);
		
		aboutItem = (LinearLayout)rootView.findViewById(R.id.app_about);
		aboutItem.setOnClickListener(clickListener);
		
		errorInfoItem = (LinearLayout)rootView.findViewById(R.id.app_errorinfo_ll);
		errorInfoItem.setOnClickListener(clickListener);
		
		TextView tvVersion = (TextView)rootView.findViewById(R.id.app_current_version);
		// The label's own layout text is used as the format pattern, and the app version is filled
		// into it.
		String check_version = String.format(tvVersion.getText().toString(),
				GameApp.getAppVersion(getActivity()));
		tvVersion.setText(GameApp.isDebug()? 
											check_version + "(内测版)" :
											check_version);

		setupOnlineModeSwitch();
	}

	private void setupOnlineModeSwitch() {

		// The whole switch row stays hidden outside debug builds, and no listener is attached
		// there.
		if (GameApp.isDebug()) {
			this.rootView.findViewById(R.id.switch_online_mode_ll).setVisibility(View.VISIBLE);

			final TextView onlineModeDes = (TextView)this.rootView.findViewById(R.id.online_mode_des);
			final SwitchView switchBtn = (SwitchView)this.rootView.findViewById(R.id.online_mode_switch_btn);
			// Sets the text and switch position from the stored mode before the listener is
			// attached, so this first setState cannot trigger a switch.
			if (GameApp.isOfflineMode()) {
				onlineModeDes.setText("线上模式[已关闭]");
				switchBtn.setState(false);
			}
			else {
				onlineModeDes.setText("线上模式[已开启]");
				switchBtn.setState(true);
			}

			switchBtn.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				@Override
				public void toggleToOn(View view) {
                    onlineModeDes.setText("线上模式[已开启]");
					switchBtn.setState(true);

					switchOnlineMode(view, true);
				}

				@Override
				public void toggleToOff(View view) {
                    onlineModeDes.setText("线上模式[已关闭]");
					switchBtn.setState(false);

					switchOnlineMode(view, false);
				}
			});
		}
	}

	/**
	 * Kept in a field because onTick reads it to stop itself. It has to be assigned before start
	 * is called.
	 */
	AutoScroller logoutLoader = null;
	private void switchOnlineMode(View view, boolean isOnlineMode) {

		if (isOnlineMode) {
			// The offline flag is the inverse of isOnlineMode. The flag is saved right away, and
			// the logout below follows it.
			GameApp.setOfflineMode(false);
			ToastUtil.show(getActivity(), "已切换成线上模式, 应用3s后将自动重启生效");
		}
		else {
			GameApp.setOfflineMode(true);
			ToastUtil.show(getActivity(), "已切换成线下模式, 应用3s后将自动重启生效");
		}

		logoutLoader = new AutoScroller(new AutoScroller.TickListener() {
			@Override
			public void onTick(int tick) {
				// Stops the scroller on its first tick, so the logout request is sent only once.
				logoutLoader.stop(tick);

				String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/logout";
				GameApp.getApiClient(PersonalSetFgt.this.getActivity()).post2(url, null, true, new ApiClient.ResultCallback() {
					@Override
					public void onResult(int code, String innerMsg) {
						GameApp.getLoginManager(PersonalSetFgt.this.getActivity()).logout();
						GameApp.getAccountManager(PersonalSetFgt.this.getActivity()).reset();

						// Reopening login completes the restart that the toast describes.
						LoginActivity.startLogin(PersonalSetFgt.this.getActivity(), null);
					}
				});
			}
		});
		logoutLoader.start(1000, 3000, 1000);
	}

	/**
	 * Set up as a field initializer, so it already exists when initViews attaches it to the rows.
	 * It tells the rows apart by comparing view identity.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == appUpdateItem) {

			} else if (v == aboutItem) {
                openServiceHtml();
			} else if (v == errorInfoItem) {
				openErrorInfo();
			}
		}
	};
	
    void setupTitleBar() {
        TitleBar title_bar = new TitleBar(getActivity());
        title_bar.setTitle("设置");
        title_bar.showBackButton();
    }

    void openServiceHtml() {
        String url = String.format("%s/app_html/service.html", ApiClient.staticBaseUrl);
        ResponseUtil.openUrl(getActivity(), this, url);
    }

    /////////////////问题报告////////////////////////////////////////////////////
	private void openErrorInfo() {
		ErrorInfoViewFrag errViewFrag = new ErrorInfoViewFrag();
		FragmentNavigator.navigate(this, errViewFrag, 0, false);
	}

};
