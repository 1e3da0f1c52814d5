/*
 * Shows the current delivery role (nickname, avatar, faction or profession, server path) in a
 * role/server info strip and lets the user change it. bind stores the game tag and refresh
 * listener, snapshots the stored user data and login state, then loadRole picks a role and
 * renderRole fills the views. Tapping the strip opens the role manager, the role-add flow, or a
 * server-select fragment for guests. onActivityResult updates roleIndex and roleChanged, and a
 * later refresh call re-renders and notifies the listener only when roleChanged is set or the
 * stored user data has changed.
 */
package com.telralor.game.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.serverpath.Refreshable;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.player.gamerole.GameServerSelectFgt;
import com.telralor.game.ui.user.player.gamerole.ManageGameRoleActivity;
import com.telralor.game.ui.user.player.gamerole.MobileGameServerSelectFgt;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

import java.util.List;

/**
 * Registers itself on the root before starting any activity, so role manager and role-add results
 * are routed back to onActivityResult.
 */
public class BidTabBar implements FragmentRoot.ActivityResultListener {

    private FragmentRoot      root;
    private LinearLayout      infoLayout;
    private String            gameTag;

    // 角色刷新依据
    private String            roleRefreshKey        = "";

    // 切换角色保存时选择默认
    private boolean           roleDefaultOnSave     = true;

    // 角色切换
    private boolean           roleSwitchable        = true;

    // 刷新回调
    private Refreshable       listener              = null;

    // 角色单击处理
    private View.OnClickListener clickListener      = null;

    private int               roleIndex             = -1;                  // 当前角色序号, 0: 特殊处理
    private boolean           roleChanged           = false;              // 角色是否被切换过
    private boolean           loggedIn              = false;               // 是否登录
    /**
     * Filled by loadRole, either from the account's roles or, when none is found, from
     * getRoleDetail's fallback detail.
     */
    private RoleInfo.RoleDetail currentRole         = null;
    private boolean           noRole                = false;               // 是否尚未添加角色

    /**
     * 构造函数
     *
     * @param root
     */
    public BidTabBar(FragmentRoot root) {
        this.root = root;
        // The activity's content must contain R.id.role_server_info; the second constructor
        // searches a given view instead.
        this.infoLayout = (LinearLayout) root.getActivity().findViewById(R.id.role_server_info);
    }

    /**
     * 构造函数
     * @param root
     * @param view
     */
    public BidTabBar(FragmentRoot root,View view) {
        this.root = root;
        this.infoLayout = (LinearLayout) view.findViewById(R.id.role_server_info);
    }

    /**
     * 设置是否可见
     *
     * @param flag
     */
    public void setVisible(boolean flag) {
        this.infoLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * 绑定
     *
     * @param listener
     */
    public void bind(String gameTag, Refreshable listener) {
        this.gameTag = gameTag;
        this.listener = listener;
        // This snapshot is what refresh later passes to AppSession.isDifferentUser to detect an
        // account switch.
        this.roleRefreshKey = AppSession.getStoredUserData();
        this.loggedIn = GameApp.getLoginManager(null).getLoginState() == CouponHelper.LOGIN_STATE_VALUE.LOGIN;
        // loadRole must run first, because renderRole reads noRole and the current role that it
        // sets.
        this.loadRole();
        this.renderRole(this.infoLayout, this.roleIndex);
    }

    /**
     * 保存后设置默认
     */
    public void setRoleDefault(boolean isDefault) {
        this.roleDefaultOnSave = isDefault;
    }

    /**
     * 渲染角色信息
     *
     * @param roleIndex
     */
    private void renderRole(LinearLayout layout, int roleIndex) {
        // Clearing the flag on every render means refresh redraws again only after a new role
        // change or a user switch.
        this.roleChanged = false;

        // 切换角色箭头
        if (!this.roleSwitchable) {
            View imageArrow = layout.findViewById(R.id.change_role_arrow);
            imageArrow.setVisibility(View.GONE);
        }

        RoleInfo.RoleDetail role = this.getCurrentRole();

        String server = ServerPathFormatter.formatRolePath(role);
        String nickname = (role.role == null) ? "" : role.role;
        String faction = (role.faction == null) ? "" : role.faction;

        // 装备等级
        if (!this.noRole && this.gameTag.equals("wow")) {
            if (role.equipment != null && !role.equipment.equals(""))
                faction += String.format("[%s]", role.equipment);
        }

        // 角色昵称
        TextView roleNickName = (TextView) layout.findViewById(R.id.role_nickname);
        // 头像
        ImageView avatar = (ImageView) layout.findViewById(R.id.avatar);
        String avatarDrawable;

        // Guests get the "head_def" drawable, while logged-in users get the account avatar string.
        // In both cases the name is resolved to a drawable id through DeviceUtil.getResourceId.
        if (!this.loggedIn) {
            roleNickName.setText("当前用户: 游客");
            avatarDrawable = "head_def";
        } else {
            if (!this.noRole) {
                roleNickName.setText("收货角色: " + nickname);
            } else {
                roleNickName.setText("收货角色: 未添加");
            }

            avatarDrawable = GameApp.getAccountManager(null).getUserInfo().avatar;
        }
        int resId = DeviceUtil.getResourceId(root.getActivity(), "drawable", avatarDrawable);
        avatar.setImageResource(resId);

        // 职业/阵营
        TextView professionTxt = (TextView) layout.findViewById(R.id.role_game_zhenying_zhiye);
        LiveRoomManager manager = GameApp.getLiveRoomManager(null);
        GameConfig game = manager.findGame(this.gameTag);
        // Games with factions show the faction line. Otherwise the profession line is written only
        // when the profession is non-empty, and the view is left as it was before.
        if (game.hasZhenYing()) {
            professionTxt.setText("阵营:" + faction);
            professionTxt.setVisibility(View.VISIBLE);
        } else {
            if (role.profession != null && !role.profession.equals("")) {
                professionTxt.setText("职业:" + role.profession);
                professionTxt.setVisibility(View.VISIBLE);
            }
        }

        // 区服
        TextView serverTxt = (TextView) layout.findViewById(R.id.role_game_server);
        serverTxt.setText("区服: " + server);

        // 角色点击处理
        if (this.clickListener == null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    roleRefreshKey = AppSession.getStoredUserData();
                    if (loggedIn) {
                        BidTabBar.this.onRoleClicked();
                    } else {
                        showServerSelect();
                    }
                }
            };

            if (this.roleSwitchable) {
                layout.setOnClickListener(this.clickListener);
            }
        }
    }

    public void onRoleClicked() {
        // Users who already have a role go to the role manager; users with none go straight to the
        // role-add flow.
        if (!this.noRole) {
            this.startRoleManager();
            return;
        }

        // 跳转添加角色
        this.openRoleSelect();
    }

    /**
     * 服务器选择
     */
    private void showServerSelect() {
        FragmentRoot fragment;
        LiveRoomManager manager = GameApp.getLiveRoomManager(null);
        GameConfig game = manager.findGame(this.gameTag);

        // Category 1 games use GameServerSelectFgt and all other categories use the mobile
        // fragment. Both receive the current role and this object as their callback.
        if (game.category == 1) {
            GameServerSelectFgt frag = new GameServerSelectFgt();
            fragment = frag;
            frag.setGameTag(this.gameTag);
            frag.setRoleInfo(this.currentRole);
            frag.setRoleSelectListener(this);
        } else {
            // 跳转服务器选择
            MobileGameServerSelectFgt frag = new MobileGameServerSelectFgt();
            fragment = frag;
            frag.setGameTag(this.gameTag);
            frag.setSelectedRole(this.currentRole);
            frag.setCallback(this);
        }

        // 跳转至服务器选择
        FragmentNavigator.navigate(this.root, fragment, 0, false);
    }

    /**
     * 角色切换
     */
    private void startRoleManager() {
        Intent intent = new Intent(this.root.getActivity(), ManageGameRoleActivity.class);
        intent.putExtra("action", 1);
        intent.putExtra("gametag", this.gameTag);
        // Tells the role manager whether a role picked there should be saved as the default (see
        // setRoleDefault).
        intent.putExtra("action_setRoleDefault", this.roleDefaultOnSave);
        this.root.setActivityResultListener(this);
        // 259: 选择角色的请求码
        this.root.startActivityForResult(intent, 259);
    }

    private void openRoleSelect(){
        //跳转角色添加
        this.root.setActivityResultListener(this);
        ResponseUtil.openRoleAdd(this.root.getActivity(), this.root, gameTag, false);
    }

    /**
     * 角色选择/添加结果
     */
    @Override
    public boolean onActivityResult(int code, int resultCode, Intent data) {
        if (code == 259) {
            // A cancelled result or missing data keeps the old index, so roleChanged stays false.
            // If index 2 comes back as 3, roleChanged becomes true and roleIndex becomes 3.
            int roleIndex = this.roleIndex;
            if (data != null && resultCode != Activity.RESULT_CANCELED) {
                roleIndex = data.getIntExtra("ResultRoleIndex", -1);
            }
            this.roleChanged = (roleIndex == this.roleIndex) ? false : true;
            this.roleIndex = roleIndex;
            this.loadRole();
        } else if (code == 258) { // 258: 添加角色的请求码
            this.roleChanged = true;
            // Resetting to -1 makes loadRole ask the account manager for its selected role, which
            // picks up the newly added one.
            this.roleIndex = -1;
            this.loadRole();
        }
        // Returns false for every request code, including the two handled here.
        return false;
    }

    /**
     * 重新加载角色
     */
    public void refresh() {
        // The flag is computed against the old key before the key is replaced; reversing these
        // steps would hide an account switch.
        boolean bRefresh = this.roleChanged || AppSession.isDifferentUser(this.roleRefreshKey);
        this.roleRefreshKey = AppSession.getStoredUserData();
        if (bRefresh) {
            this.loggedIn = GameApp.getLoginManager(null).getLoginState() == CouponHelper.LOGIN_STATE_VALUE.LOGIN;
            this.loadRole();
            this.renderRole(this.infoLayout, this.roleIndex);

            if (this.listener != null) {
                this.listener.refresh();
            }
        }
    }

    public void markRoleChanged() {
        this.roleChanged = true;
    }

    public RoleInfo.RoleDetail getCurrentRole() {
        // Loads lazily, so renderRole works even if loadRole has not been called yet.
        if (this.currentRole == null) {
            this.loadRole();
        }
        return this.currentRole;
    }

    public boolean isNoRole() {
        return this.noRole;
    }

    /**
     * 加载角色
     */
    public void loadRole() {
        // For a logged-in user noRole is set here from whether a role was found.
        if (this.loggedIn) {
            this.currentRole = null;
            // Indices 0 and -1 both ask the account manager for its selected role. Any other index
            // reads the role list directly and leaves the role null if the index is past the end,
            // which makes noRole true.
            if (this.roleIndex == 0 || this.roleIndex == -1) {
                Integer out = new Integer(0);
                this.currentRole = GameApp.getAccountManager(null).getSelectedRole(this.gameTag, out);
                this.roleIndex = out.intValue();
            } else {
                final List<RoleInfo.RoleDetail> roles = GameApp.getAccountManager(null).getRoles(this.gameTag);
                if (roles != null && roles.size() > this.roleIndex) {
                    this.currentRole = roles.get(this.roleIndex);
                }
            }

            this.noRole = (this.currentRole == null);
        } else {
            // For guests, the role is cleared only on the first call after leaving the logged-in
            // state. Later calls keep the fallback detail already loaded.
            if (!this.noRole) {
                this.currentRole = null;
            }
            this.noRole = true;
        }

        // 上面设置失败, 默认配置
        if (this.currentRole == null) {
            this.currentRole = GameApp.getAccountManager(null).getRoleDetail(this.gameTag, true);
            if (this.currentRole.server.equals(""))
                this.currentRole.server = "全部";
            if (this.currentRole.region.equals(""))
                this.currentRole.region = "全部";
            if (this.currentRole.faction.equals(""))
                this.currentRole.faction = "全部";
            if (this.currentRole.gameOs.equals(""))
                this.currentRole.gameOs = "全部";
        }
    }

    /**
     * 禁用切换
     */
    public void disableRoleSwitch() {
        // Only affects renderRole calls made after this one.
        this.roleSwitchable = false;
    }
}
