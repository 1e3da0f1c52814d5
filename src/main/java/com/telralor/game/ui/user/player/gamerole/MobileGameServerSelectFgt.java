/*
 * Lets the user pick a region and OS for a mobile game role and writes them into the selected
 * role. createView uses the role the caller set, or if none, gets the role detail from the account
 * manager for the game tag in the launching intent. bindViews then finds the inputs, and
 * bindListeners starts loading. loadServerData fetches trade info when it is missing, and
 * populateRegionsAndServers binds the region and server lists before fillFromSelectedRole fills
 * the fields. confirmSelection validates, stores the values, marks the role changed on the
 * callback and returns RESULT_OK.
 */
package com.telralor.game.ui.user.player.gamerole;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.HomeDataManager.DataListener;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.BidTabBar;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.util.ResponseUtil;

public class MobileGameServerSelectFgt extends FragmentRoot{
    View rootView;

    SuperAutoComplete regionInput;
    SuperAutoComplete serverInput;
    SuperAutoComplete osInput;
    AutoCompleteBinder selector;
    BidTabBar callback;
    Button createButton;
    
    /**
     * Game code the lists load for; createView replaces it from the intent when no role was
     * preset.
     */
    String gameTag = "";
    
    /**
     * Role that confirmSelection writes into; it is set by the caller, by createView or by the
     * select_or_use_role button.
     */
    RoleInfo.RoleDetail selectedRole = null;
	
	/**
	 * Optional. When set it is told of role changes, and openRoleManager also casts it to
	 * FragmentRoot.ActivityResultListener.
	 */
	public void setCallback(BidTabBar callback) {
		this.callback = callback;
	}

	public void setGameTag(String gameTag) {
		this.gameTag = gameTag;
	}
	
	public void setSelectedRole(RoleInfo.RoleDetail role) {
		selectedRole = role;
	}
	
	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mobile_server_select_fgt, container, false);

		// A preset role and tag are used only if setSelectedRole and setGameTag are called before
		// the view is built; otherwise both come from the launching intent.
		if (selectedRole == null) {
			Intent i = this.getActivity().getIntent();
			gameTag = i.getStringExtra(GameServerSelectFgt.EXTRA_GAME_TAG);
			
			selectedRole = GameApp.getAccountManager(null).getRoleDetail(gameTag, true);
		}
		
		setupTitlebar();
		
		bindViews();
		bindListeners();
		
		return rootView;
	}
	
	@Override
	public void onRefresh(int index) {
		setupTitlebar();
	}
	
	void setupTitlebar() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.setTitle("");
		titleBar.showBackButton();

		titleBar.setRightVisible(false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

	private void bindViews(){
		if (selector == null) {
			selector = new AutoCompleteBinder();
		}
		
		osInput = (SuperAutoComplete)rootView.findViewById(R.id.game_os);	
		regionInput = (SuperAutoComplete)rootView.findViewById(R.id.role_game_region);
		serverInput = (SuperAutoComplete)rootView.findViewById(R.id.role_game_server);
		// The server field is hidden, so only region and OS are entered, and validateInput does
		// not check the server.
		serverInput.setVisibility(View.GONE);

		createButton = (Button)rootView.findViewById(R.id.role_create_btn);		
	}
	
	private void loadServerData(){
		
		// Fetches trade info first when none is stored for this game, then continues whether or
		// not the fetch succeeded.
		if (GameApp.getLiveRoomManager(null).getProductPost(gameTag) == null) {
			showLoading(true, false);
			GameApp.getLiveRoomManager(null).putTradeInfo(gameTag, new DataListener() {				
				@Override
				public boolean isActive() {
					return MobileGameServerSelectFgt.this.isActive();
				}
				
				@Override
				public void onResult(String errorInfo, boolean succeed) {
					populateRegionsAndServers();
				}
			});
		} else {
			populateRegionsAndServers();
		}
	}
	
	
	private void populateRegionsAndServers() {
		// The loader shown here is hidden in the callback; if hideLoading returns false, the
		// result is dropped.
		showLoading(true, false);
		selector.bindSource(new ServerListCallback() {
			
			@Override
			public void onResult(Object data, boolean cacheData) {
				if (!MobileGameServerSelectFgt.this.hideLoading()) return;
				// When cacheData is false the lists are not bound and a toast is shown, but the
				// fields are still filled.
				if (cacheData) {
					selector.bindViews(rootView, R.id.role_game_region, R.id.role_game_server);
				} else {
					ToastUtil.show(MobileGameServerSelectFgt.this.getActivity(), "");
				}
				
				fillFromSelectedRole();
			}
			
			@Override
			public boolean isActive() {
				return MobileGameServerSelectFgt.this.isActive();
			}
		}, this.gameTag);
	}
	
	private void resetInputs() {
	}
	
	/**
	 * Clears and refreshes all three inputs before reloading data for the new tag.
	 */
	private void resetForGame(String gameTag) {
		this.gameTag = gameTag;
		
		regionInput.refreshItems();
		regionInput.setText("");
		serverInput.refreshItems();
		serverInput.setText("");

		osInput.refreshItems();
		osInput.setText("");
		
		loadServerData();
	}
	
	/**
	 * Copies a non-empty region and server from selectedRole, then gives the OS field a fixed
	 * two-entry list.
	 */
	private void fillFromSelectedRole(){
		resetInputs();

		if (selectedRole != null) {
			if(!selectedRole.region.equals("")){
				regionInput.setText(selectedRole.region);
			}
			
			if(!selectedRole.server.equals("")){
				serverInput.setText(selectedRole.server);
			}
		}

		String[] items = new String[]{"",""};
		osInput.setStringItems(items, null);
		osInput.clearKeyListener();
	}
	
	private void bindListeners() {
		// Starts loading for the current tag and moves focus away from the inputs.
		resetForGame(this.gameTag);
		rootView.findViewById(R.id.no_focus).requestFocus();
		
		createButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				MobileGameServerSelectFgt.this.confirmSelection();
			}
		});
		
		rootView.findViewById(R.id.select_or_use_role).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Replaces the role with the account manager's selected role for this game, if
				// there is one.
				RoleInfo.RoleDetail role = GameApp.getAccountManager(null).getSelectedRole(gameTag, null);
				if (role != null) {
					setSelectedRole(role);
					fillFromSelectedRole();
				}
			}
		});
	}
	
	private void confirmSelection() {
		// validateInput returns null when the input is valid; otherwise its message is shown and
		// nothing is saved.
		String errorInfo = validateInput();
		if (errorInfo != null) {
			ToastUtil.show(this.getActivity(), errorInfo);
			return;
		}
		
		String server = this.serverInput.getText().toString();
		String region = this.regionInput.getText().toString();
		
		selectedRole.server = server;
		selectedRole.region = region;		
		selectedRole.gameOs = osInput.getText().toString();
		
		if (callback != null) {
			callback.markRoleChanged();
		}
		
		// The result is set before going back so that the calling screen receives RESULT_OK.
		MobileGameServerSelectFgt.this.getActivity().setResult(android.app.Activity.RESULT_OK);
		MobileGameServerSelectFgt.this.getActivity().onBackPressed();
	}
	
	private void goToLogin(){
		LoginActivity.startLogin(MobileGameServerSelectFgt.this.getActivity(), this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A successful login goes on to handleAuthState. Requests 259, the role manager started
        // here, and 258 close this screen whatever their result.
        if (requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
        	if(resultCode == LoginActivity.RESULT_LOGIN){
        		this.handleAuthState(CouponHelper.LOGIN_STATE_VALUE.LOGIN);        		
        	}
        } else if (requestCode == 259) {
        	this.getActivity().onBackPressed();
        } else if (requestCode== 258){
        	this.getActivity().onBackPressed();
        }
	}
	
	/**
	 * Without server info for the game it opens role binding, and with it the role manager; any
	 * other state goes to login.
	 */
	private void handleAuthState(CouponHelper.LOGIN_STATE_VALUE state){
		if(state == CouponHelper.LOGIN_STATE_VALUE.LOGIN){
			if(ServerPathFormatter.getServerInfo(this.gameTag) == null){
				openBinding();
			}else{
				openRoleManager();
			}
		}else{
			goToLogin();
		}
	}
	
	private void openRoleManager(){
		// Opens the manager in edit mode for this game, so picking a role there closes it at once.
		Intent intent = new Intent(this.getActivity(), ManageGameRoleActivity.class);
		intent.putExtra(ManageGameRoleActivity.ACTION_EXTRA, ManageGameRoleActivity.ACTION_EDIT);
		intent.putExtra(ManageGameRoleActivity.GAME_TAG_EXTRA, this.gameTag);
		intent.putExtra(ManageGameRoleActivity.SET_ROLE_DEFAULT_EXTRA, true);
		
		if (callback != null) {
			// The callback must also implement FragmentRoot.ActivityResultListener, or this cast
			// throws ClassCastException.
			this.setActivityResultListener((FragmentRoot.ActivityResultListener) callback);
		}

		this.startActivityForResult(intent, 259);		
	}
	
	private void openBinding(){
		ResponseUtil.openRoleAdd(this.getActivity(), this, this.gameTag, false);
	}
	
	private boolean isNotNull(View v) {
		return (v != null);
	}
	private boolean isBlank(String text) {
		return (text == null) || text.isEmpty();
	}
	
	/**
	 * Checks the OS field before the region and returns the first error found.
	 */
	private String validateInput() {
		String server = serverInput.getText().toString();
		String region = regionInput.getText().toString();
		String option = osInput.getText().toString();
		
		if (isBlank(option)){
			return "错误:游戏平台不能为空!";
		}

		if (isBlank(region)){
			return "错误:游戏大区不能为空!";
		}
		
		return null;
	}
}
