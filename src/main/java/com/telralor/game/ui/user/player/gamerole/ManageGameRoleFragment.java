/*
 * Lets the user view, pick as default and delete game roles, either in a create mode with a
 * game-name picker or in an edit mode fixed to one game tag. createView inflates the layout, and
 * initViews picks the mode. Create mode waits for the live-room manager to be ready, fills the
 * game names and then the role list, while edit mode loads the roles for the given tag at once.
 * The roles list, selectedIndex and gameTag are shared by the name watcher, the adapter and the
 * select and delete handlers, and each change to them is followed by notifyDataSetChanged. The
 * hosting activity reads selectedIndex when it finishes.
 */
package com.telralor.game.ui.user.player.gamerole;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.account2.RoleInfo.RoleDetail;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.live.LiveRoomManager.GameType;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.network.ApiClient.ResultCallback;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.ConfirmPopupWnd.ConfirmListener;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.ResponseUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressLint("ValidFragment")
public class ManageGameRoleFragment extends FragmentRoot  {
	private static final Logger LOG = Logger.getLogger(ManageGameRoleFragment.class);

	View rootView;
	SuperAutoComplete platformInput;

	SuperAutoComplete gameNameInput;
	ListView rolesList;
	RoleListAdapter adapter;
	/**
	 * Roles of the current game; when null the list shows no rows, because getCount returns 0.
	 */
	List<RoleInfo.RoleDetail> roles;
	int action = ManageGameRoleActivity.ACTION_CREATE;
	/**
	 * Maps each shown game title to its game code; a repeated title keeps the code of the last
	 * game that has it.
	 */
	HashMap<String, String>	nameToTag = new HashMap<String, String>();

	/**
	 * Index into roles of the default role, or -1 when there is none; bindView also sets it
	 * whenever it binds a row flagged selected.
	 */
	private int selectedIndex = -1;
	private PopupWindow popup = null;
	private View popupView = null;
	private boolean roleDefault = true;
	/**
	 * Game code whose roles are shown; in create mode populateGameNames replaces it with the code
	 * of the game it picks.
	 */
	String gameTag;
	/**
	 * Leaves the mode as create and gameTag null.
	 */
	public ManageGameRoleFragment() {
	}
	
	/**
	 * Passes the logger to FragmentRoot and fixes the mode and starting game tag before the view
	 * is built.
	 */
	public ManageGameRoleFragment(int action, String tag) {
		super(LOG);
		this.action = action;
		this.gameTag = tag;
	}
	
	public void setRoleDefault(boolean roleDefault) {
		this.roleDefault = roleDefault;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}	

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.role_manage_fgt, container, false);
	    initViews();
	    return this.rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.setupTitlebar();
	}
	
	/**
	 * Builds a new title bar on each call; its add icon opens the role-add screen, just as the
	 * list button does.
	 */
	void setupTitlebar(){
		TitleBar titleBar = new TitleBar(this.getActivity());
		if (this.action == ManageGameRoleActivity.ACTION_CREATE) {
			titleBar.setTitle("");
		} else {
			titleBar.setTitle("");
		}
		
		titleBar.showBackButton();

		titleBar.setRightIcon(R.drawable.add_selector,new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ManageGameRoleFragment.this.openAddRole();
			}
		});
	}
	
	/**
	 * Returns false after dismissing a popup that is showing, and true otherwise.
	 */
	public Boolean canFinish(){
		if(popup != null && popup.isShowing()){
			popup.dismiss();
			return false;
		}
		return true;
	}
	
	private void initViews() {
		this.gameNameInput = (SuperAutoComplete)rootView.findViewById(R.id.role_game_name);
		// In create mode the platform list has two entries: position 0 loads PC games and position
		// 1 loads phone games, and PC games load first.
		if (this.action == ManageGameRoleActivity.ACTION_CREATE) {
			String[] items = new String[]{"",""};
			this.platformInput = (SuperAutoComplete)rootView.findViewById(R.id.role_platfrom_name);
			this.platformInput.setShowAllListAlways(true);
			this.platformInput.setStringItems(items, null);
			this.platformInput.setText(items[0]);
			this.platformInput.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long id) {
					if (position ==0){
						ensureGameDataLoaded(GameType.EnGameType_Pc);
					}else if(position ==1){
						ensureGameDataLoaded(GameType.EnGameType_Phone);
					}
				}
			});
			
			ensureGameDataLoaded(GameType.EnGameType_Pc);
		} else {
			((LinearLayout)rootView.findViewById(R.id.role_platform_ll)).setVisibility(View.GONE);
			((LinearLayout)rootView.findViewById(R.id.role_gamename_ll)).setVisibility(View.GONE);
			
			// Edit mode hides the platform and game-name rows and lists the roles for the given
			// tag straight away.
			this.roles = GameApp.getAccountManager(this.getActivity()).getRoles(this.gameTag);
			initRolesList();
		}
		
		// This hides the platform field in both modes, after its setup above.
		this.rootView.findViewById(R.id.role_platfrom_name).setVisibility(View.GONE);
	}
	
	/**
	 * Fills the names at once when the manager is ready; otherwise it starts init and fills them
	 * from onReadyChanged(true), and isActive reports whether this fragment is still active.
	 */
	void ensureGameDataLoaded(GameType gameType){
		LiveRoomManager manager = GameApp.getLiveRoomManager(null);
		if (!manager.isReady()) {
			// Copied to a final local so the anonymous listener can capture it.
			final GameType type = gameType;
			manager.init(gameType, new LiveRoomManager.Listener() {				
				@Override
				public void onReadyChanged(boolean readyed) {
					if(readyed){
						populateGameNames(type);
					}
				}
				
				@Override
				public void onRefresh() {}
				
				@Override
				public void findRank(String userGuid, String rankAddtion) {}
				
				@Override
				public boolean isActive() {
					return ManageGameRoleFragment.this.isActive();
				}
			});
		} else {
			populateGameNames(gameType);
		}
	}
	
	void populateGameNames(GameType gameType){
		LiveRoomManager manager = GameApp.getLiveRoomManager(null);
		int count = manager.countByType(gameType);
		// Does nothing when the manager has no games of this type.
		if (count > 0) {
			GameConfig[] games = new GameConfig[count];
			// The loop below reads the entries that setGames leaves in this array.
			manager.setGames(gameType, games);

			int tagIndex = -1;
			String[] nameArray = new String[count];
			for(int i = 0; i < count; i++){
				GameConfig gameConfig = games[i];
				nameArray[i] = gameConfig.title;
				
				// Keeps the first game whose code equals gameTag. For example, with codes A, B, C
				// and gameTag B, tagIndex is 1; with no match it falls back to 0, and that first
				// game becomes the current one.
				if ((this.gameTag != null) && (tagIndex == -1)) {
					if (this.gameTag.equals(gameConfig.getCode())) {
						tagIndex = i;
					}
				}
				this.nameToTag.put(nameArray[i], gameConfig.getCode());				
			}
			
			if (tagIndex == -1) {
				tagIndex = 0;
			}
			
			// Resets the selection; bindView sets it again for the role flagged selected.
			this.selectedIndex = -1;
			GameConfig gameConfig = games[tagIndex];
			if (gameConfig != null) {
				this.roles = GameApp.getAccountManager(this.getActivity()).getRoles(gameConfig.getCode());
				this.gameTag = gameConfig.getCode();
			} else {
				this.roles.clear();
			}

			this.gameNameInput.setShowAllListAlways(true);
			this.gameNameInput.setStringItems(nameArray, null);
			this.gameNameInput.setText(nameArray[tagIndex]);
			// Typing or picking a title reloads the roles for its code; a title not found in
			// nameToTag empties the list but leaves gameTag unchanged.
			this.gameNameInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String name = s.toString();
					String gameTag = ManageGameRoleFragment.this.nameToTag.get(name);
					if (gameTag != null) {
						ManageGameRoleFragment.this.roles = GameApp.getAccountManager(ManageGameRoleFragment.this.getActivity()).getRoles(gameTag);
						ManageGameRoleFragment.this.gameTag = gameTag;
					} else {
						ManageGameRoleFragment.this.roles = null;
					}
					ManageGameRoleFragment.this.adapter.notifyDataSetChanged();
				}
			});

			initRolesList();
		}
	}
	/**
	 * Rebuilds the title bar and moves focus to a placeholder view, away from the inputs.
	 */
	@Override
	public void onRefresh(int index) {
		setupTitlebar();
		rootView.findViewById(R.id.no_focus).requestFocus();
	}

	/**
	 * Creates a new adapter on every call and wires the add-role button.
	 */
	private void initRolesList() {
		
		this.rolesList = (ListView)rootView.findViewById(R.id.mangrole_roles_lv);
		this.adapter = new RoleListAdapter();
		rolesList.setAdapter(this.adapter);
		
		
		Button btn = (Button)rootView.findViewById(R.id.app_game_role_btn);
		btn.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageGameRoleFragment.this.openAddRole();
			}
		});
	}
	
	
	/**
	 * Moves the selected flag from the previous role to roles[idx], redraws the list and stores
	 * the role as the default for its game. In edit mode it then goes back, so the activity
	 * returns idx as its result. Calling it with the current index does nothing.
	 */
	private void selectRole(int idx) {
		if (this.selectedIndex != idx) {
			if (this.selectedIndex != -1) {
				RoleDetail role = this.roles.get(this.selectedIndex);
				if (role != null) {
					role.selected = false;
				}
			}
			
			this.selectedIndex = idx;
			RoleDetail theSelected = this.roles.get(this.selectedIndex);
			if (theSelected != null) {
				theSelected.selected = true;
			}
			
			this.adapter.notifyDataSetChanged();
			
			GameApp.getAccountManager(getActivity()).setDefaultRole(theSelected.game, theSelected.key);

			if (this.action == ManageGameRoleActivity.ACTION_EDIT) {
				// 修改=》返回
				getActivity().onBackPressed();
			}
		}
	}
	
	private void deleteRole(final int idx) {
		final RoleDetail role = this.roles.get(idx);
		if (role != null) {
			// A loader shows until the removal callback arrives; a callback that comes after the
			// fragment is inactive is ignored.
			showLoading(true, false);
			GameApp.getAccountManager(getActivity()).removeRole(role, new ResultCallback() {				
				@Override
				public void onResult(int result, String errorInfo) {
					if (!ManageGameRoleFragment.this.isActive()) return;
					showLoading(false, false);

					if (result == ResultCallback.CODE_SUCCESS) {
						// On success the local copy is removed and the list is reloaded from the
						// account manager.
						GameApp.getAccountManager(ManageGameRoleFragment.this.getActivity()).removeLocalRole(role);						
						if (!ManageGameRoleFragment.this.gameTag.isEmpty()) {
							ManageGameRoleFragment.this.roles = GameApp.getAccountManager(ManageGameRoleFragment.this.getActivity()).getRoles(ManageGameRoleFragment.this.gameTag);
						}
						
						// If the deleted role was the default, the first remaining role becomes
						// the default. For example, deleting selected index 2 of three roles
						// leaves two and selects index 0, while deleting the only role leaves -1.
						if (ManageGameRoleFragment.this.selectedIndex == idx) {
							ManageGameRoleFragment.this.selectedIndex = -1;
							if ((ManageGameRoleFragment.this.roles != null) && (ManageGameRoleFragment.this.roles.size() > 0)) {
								RoleDetail role = ManageGameRoleFragment.this.roles.get(0);
								if (role != null) {
									GameApp.getAccountManager(ManageGameRoleFragment.this.getActivity()).setDefaultRole(role.game, role.key);
									ManageGameRoleFragment.this.selectedIndex = 0;
								}
							}
						}

						ManageGameRoleFragment.this.adapter.notifyDataSetChanged();
						ToastUtil.show(ManageGameRoleFragment.this.getActivity(), "", 1500);
					} else {
						ToastUtil.show(ManageGameRoleFragment.this.getActivity(), ""+errorInfo, 1500);
					}
				}
			});			
		}
	}
	
	/**
	 * Reloads the roles for gameTag; an empty tag leaves the list as it is.
	 */
	public void refreshRoles(){
		if (!this.gameTag.isEmpty()) {
			this.roles = GameApp.getAccountManager(this.getActivity()).getRoles(this.gameTag);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Without a game tag it only shows a toast; otherwise it opens the role-add screen with this
	 * fragment as the result target.
	 */
	private void openAddRole(){
		if(this.gameTag == null || this.gameTag.length() == 0){
			ToastUtil.show(this.getActivity(), "");
			return;
		}
		
		ResponseUtil.openRoleAdd(this.getActivity(), this, this.gameTag, false);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 258 with RESULT_OK reloads the roles; other results are ignored here.
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
        	this.refreshRoles();
        }
       
    }
	
	/**
	 * Adapts roles to list rows. Rows are reused through convertView, so bindView has to set every
	 * field and listener on each call.
	 */
	private class RoleListAdapter extends BaseAdapter{
		public RoleListAdapter() {
		}
		
		@Override
		public int getCount() {
			return (ManageGameRoleFragment.this.roles != null)?ManageGameRoleFragment.this.roles.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Rows read roles directly by position rather than through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One click listener of each kind is shared by all rows, and each finds its row's position
		 * from the view tag set in bindView.
		 */
		View.OnClickListener defaultClick = null;
		View.OnClickListener deleteClick = null;
		
		View.OnClickListener getDefaultClickListener() {
			if (defaultClick == null) {
				defaultClick = new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox)v.findViewById(R.id.set_default_role_btn);
						// Clicking a row that is already checked does nothing; otherwise the index
						// stored on the checkbox becomes selected.
						if (!checkBox.isChecked()) {
							Integer idx = (Integer)checkBox.getTag();
							ManageGameRoleFragment.this.selectRole(idx);
						}
					}
				};
			}
			return defaultClick;
		}
		
		View.OnClickListener getDeleteClickListener() {
			if(this.deleteClick == null){
				this.deleteClick = new OnClickListener() {										
					@Override
					public void onClick(View v) {
						// Deletion runs only after the user confirms in the popup; cancel does
						// nothing.
						final int idx = (Integer)v.getTag();
						
						ConfirmPopupWnd confirmWnd = new ConfirmPopupWnd(getActivity(), "", new ConfirmListener() {							
							@Override
							public void onConfirm() {
								ManageGameRoleFragment.this.deleteRole(idx);														
							}
							
							@Override
							public void onCancel() {
								
							}
						});
						confirmWnd.show(rootView);
					}
				};
			}
			return this.deleteClick;
		}
		
		private View createItemView(int position) {
			return LayoutInflater.from(ManageGameRoleFragment.this.getActivity()).inflate(R.layout.rolemang_listview_item, null);
					
		}
		
		/**
		 * Appends v after a slash and skips null or empty values. For example, server S1 then
		 * region East gives S1/East, and an empty server then region East gives East.
		 */
		private String addToInfo(String info, String v) {
			if ((v == null) || (v.length() == 0)) return info;
			
			if (info.length() > 0) {
				info += "/";
			}
			
			return info + v;
		}
		
		public void bindView(View view, int position) {
			RoleDetail role = ManageGameRoleFragment.this.roles.get(position);
			ImageView imageView = (ImageView)view.findViewById(R.id.role_imge);
			
			// The game's config supplies the logo and decides which name and info formats apply.
			GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(role.game);
			
			ImageLoader2.display(gameConfig.logoUrl, imageView, true);
			
			TextView nameTextView = (TextView)view.findViewById(R.id.rolename);
			
			String roleName = gameConfig.hasZhenYing() ? 
								String.format("", role.title, role.level)
						: 		String.format("", role.title);
			nameTextView.setText(roleName);

			String additionInfo = "";
			TextView proTextView = (TextView)view.findViewById(R.id.role_additional_info);
			// Profession, with equipment when present, is shown only for games that have that
			// field, and category 2 games append the role's OS.
			if (gameConfig.hasZhiYe()) {
				additionInfo = (role.equipment != null) && !role.equipment.equals("")
						?  String.format("", role.profession, role.equipment)
						: String.format("", role.profession);
			}
			

			
			if(gameConfig.category ==2){
				additionInfo += role.gameOs;
			}
			
			// The info line is hidden when it is empty.
			if (additionInfo.length() > 0) {
				proTextView.setVisibility(View.VISIBLE);
				proTextView.setText(additionInfo);	
			} else {
				proTextView.setVisibility(View.GONE);
			}
			
			
			String serverInfo = "";
			serverInfo = addToInfo(serverInfo, role.server);
			serverInfo = addToInfo(serverInfo, role.region);
			
			TextView serverTv = (TextView)view.findViewById(R.id.roleserver);
			serverTv.setText(serverInfo);

			CheckBox checkbox = (CheckBox)view.findViewById(R.id.set_default_role_btn);
			checkbox.setTag(position);
			
			View btnDelete = view.findViewById(R.id.del_role_btn);
			btnDelete.setTag(position);
			
			// Edit mode hides the delete button; create mode wires it to the shared delete
			// listener.
			if (ManageGameRoleFragment.this.action == ManageGameRoleActivity.ACTION_EDIT) {
				checkbox.setText("");
				
				btnDelete.setVisibility(View.GONE);
			} else {
				checkbox.setText("");
				btnDelete.setOnClickListener(getDeleteClickListener());
			}
			View setDefaultCtrl = view.findViewById(R.id.set_default_role_ctrl);
			setDefaultCtrl.setOnClickListener(getDefaultClickListener());
			
			// Keeps selectedIndex in step with the stored selected flag as rows are drawn.
			if (role.selected) {
				selectedIndex = position;
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = createItemView(position);
			}			
			
			this.bindView(view, position);
			return view;
		}
		
	}
	
}
