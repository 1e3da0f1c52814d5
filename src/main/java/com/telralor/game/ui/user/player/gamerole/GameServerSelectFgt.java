/*
 * Lets the user pick region, server and, for some games, camp for a role, and writes the choice
 * back into a RoleDetail. The role comes from setRoleInfo when set before view creation, otherwise
 * from the account manager for the game tag in the intent. setupViews calls switchGame, which
 * clears the fields and runs the same two-stage load as the create-role forms; when the server
 * list arrives, fillSavedRole prefills the fields from the stored role. Confirming validates,
 * updates roleInfo in place, notifies the BidTabBar listener and goes back with RESULT_OK; the
 * other button routes through login, account binding or the role manager.
 */
package com.telralor.game.ui.user.player.gamerole;

import android.app.Activity;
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
import com.telralor.game.master.live.ClassData;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.BidTabBar;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.util.ResponseUtil;

/**
 *  进行游戏服务器选择
 */

public class GameServerSelectFgt extends FragmentRoot {

    /**
     * Intent key read only when no role was set through setRoleInfo.
     */
    public static String EXTRA_GAME_TAG = "Key_GameTag";

    View rootView;
    String gameTag = "";
    RoleInfo.RoleDetail roleInfo = null;    // 注意: 可能为空

    SuperAutoComplete regionSelect;
    SuperAutoComplete serverSelect;
    SuperAutoComplete campSelect;
    AutoCompleteBinder sellerHelper;

    Button confirmButton;
    BidTabBar roleSelectListener; // 选择后通知界面

    public void setRoleSelectListener(final BidTabBar listener) {
        roleSelectListener = listener;
    }

    public void setGameTag(String gameTag) {
        this.gameTag = gameTag;
    }

    public void setRoleInfo(RoleInfo.RoleDetail roleInfoSelected) {
        roleInfo = roleInfoSelected;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated into the container without attaching; the fragment framework attaches the
        // returned view.
        rootView = inflater.inflate(R.layout.server_select_fgt, container, false);

        // When a role was injected, the intent is not read and gameTag keeps whatever setGameTag
        // stored.
        if (roleInfo == null) {
            gameTag = getActivity().getIntent().getStringExtra(EXTRA_GAME_TAG);
            // The result may be null when no role is stored for the tag, and fillSavedRole then
            // leaves the fields blank.
            roleInfo = GameApp.getAccountManager(null).getRoleDetail(gameTag, true);
        }

        initTitleBar();

        findViews();

        setupViews();

        return rootView;
    }

    @Override
    public void onRefresh(int i) {
        initTitleBar();
    }

    private void initCampOptions() {
        campSelect.refreshItems();
        campSelect.setShowAllListAlways(true);
        if (gameTag.equals("")) {
            campSelect.setStringItems(ClassData.FACTIONS, null);
        }
    }

    void initTitleBar() {
        TitleBar titleBar = (new TitleBar(getActivity()));
        titleBar.setTitle("");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    private void findViews() {

        if (sellerHelper == null) {
            sellerHelper = new AutoCompleteBinder();
        }

        regionSelect = (SuperAutoComplete) rootView.findViewById(R.id.role_game_region);
        serverSelect = (SuperAutoComplete) rootView.findViewById(R.id.role_game_server);
        campSelect = (SuperAutoComplete) rootView.findViewById(R.id.role_game_zhenying);

        confirmButton = (Button) rootView.findViewById(R.id.role_create_btn);
    }

    /**
     * The indicator is shown here only when game info must be fetched; loadSellerInfo shows it
     * again in both paths.
     */
    private void loadGameInfo() {
        if (GameApp.getLiveRoomManager(null).getProductPost(gameTag) == null) {
            showLoading(true, false);

            GameApp.getLiveRoomManager(null).putTradeInfo(gameTag, new HomeDataManager.DataListener() {
                @Override
                public void onResult(String key, boolean result) {
                    loadSellerInfo();
                }

                @Override
                public boolean isActive() {
                    return GameServerSelectFgt.this.isActive();
                }
            });
        } else {
            loadSellerInfo();
        }
    }

    private void loadSellerInfo() {
        showLoading(true, false);
        sellerHelper.bindSource(new ServerListCallback() {
            @Override
            public void onResult(Object data, boolean result) {
                // When hideLoading returns false nothing is bound or prefilled.
                if (hideLoading() == false) {
                    return;
                }
                if (result) {
                    sellerHelper.bindViews(rootView, R.id.role_game_region, R.id.role_game_server);
                } else {
                    ToastUtil.show(getActivity(), "");
                }
                // Prefill runs even after a failed load, so saved values still appear in unbound
                // fields.
                fillSavedRole();
            }

            @Override
            public boolean isActive() {
                return GameServerSelectFgt.this.isActive();
            }
        }, gameTag);
    }

    private void updateCampVisibility() {
        GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameTag);
        View campContainer = rootView.findViewById(R.id.zhengying_container);
        if (gameConfig.hasZhenYing()) {
            campContainer.setVisibility(View.VISIBLE);
        } else {
            campContainer.setVisibility(View.GONE);
        }
    }

    /**
     * All three fields are cleared before reloading, so values from a previous game don't carry
     * over; fillSavedRole refills them once the list arrives.
     */
    private void switchGame(String newGameTag) {

        this.gameTag = newGameTag;
        regionSelect.refreshItems();
        regionSelect.setText("");
        serverSelect.refreshItems();
        serverSelect.setText("");
        campSelect.refreshItems();
        campSelect.setText("");

        loadGameInfo();
    }

    private void fillSavedRole() {
        updateCampVisibility();

        // Camp options are listed only in this branch; the camp container's visibility comes from
        // the game config.
        boolean showAllSellerInfo = gameTag.equals("") ? true : false;
        if (showAllSellerInfo) {
            initCampOptions();
        }

        if (roleInfo != null) {
            // Each saved value is applied only when it is not empty.
            if (!roleInfo.region.equals("")) {
                regionSelect.setText(roleInfo.region);
            }
            if (!roleInfo.server.equals("")) {
                serverSelect.setText(roleInfo.server);
            }

            if (!roleInfo.faction.equals("")) {
                campSelect.setText(roleInfo.faction);
            }
        }
    }

    private void setupViews() {
        switchGame(gameTag);
        rootView.findViewById(R.id.no_focus).requestFocus();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        View accountBindBtn = rootView.findViewById(R.id.select_or_use_role);
        accountBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoginState(GameApp.getLoginManager(null).getLoginState());
            }
        });
    }

    private void confirmSelection() {

        final String errorMsg = getValidationError();
        if (errorMsg != null) {
            ToastUtil.show(getActivity(),errorMsg);
            return;
        }

        // Writes straight into the shared RoleDetail, so a caller that passed it through
        // setRoleInfo sees the change without reading a result intent.
        String newServer = serverSelect.getText().toString();
        String newRegion = regionSelect.getText().toString();
        String newCamp = campSelect.getText().toString();

        roleInfo.server = newServer;
        roleInfo.region = newRegion;
        // Camp text is written even when its container is hidden, which then stores whatever the
        // cleared field holds.
        roleInfo.faction = newCamp;

        if (roleSelectListener != null) {
            roleSelectListener.markRoleChanged();

        }

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().onBackPressed();
    }

    private void openLogin() {
        LoginActivity.startLogin(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LoginActivity.REQUEST_CODE_LOGIN) {

            // A successful login re-enters handleLoginState as logged in, so the user moves on to
            // binding or the role manager without tapping again.
            if (resultCode == LoginActivity.RESULT_LOGIN) {
                handleLoginState(CouponHelper.LOGIN_STATE_VALUE.LOGIN);
            }
        } else if (requestCode == 259) {
            getActivity().onBackPressed();
        } else if (requestCode == 258) {
            getActivity().onBackPressed();
        }
    }

    private void handleLoginState(final CouponHelper.LOGIN_STATE_VALUE state) {
        // Logged out opens login; logged in without server info for the tag opens account binding,
        // otherwise the role manager.
        if (state != CouponHelper.LOGIN_STATE_VALUE.LOGIN) {
            openLogin();
        } else {
            if (ServerPathFormatter.getServerInfo(gameTag) == null) {
                openAccountBind();
            } else {
                openRoleManager();
            }
        }
    }

    private void openRoleManager() {
        Intent intent = new Intent(getActivity(), ManageGameRoleActivity.class);
        intent.putExtra("action", 1);
        intent.putExtra("gametag", gameTag);
        intent.putExtra("action_setRoleDefault", true);
        if (roleSelectListener != null) {
            // The listener is cast to ActivityResultListener, so a BidTabBar passed to
            // setRoleSelectListener must also implement it, or this throws.
            setActivityResultListener((FragmentRoot.ActivityResultListener) roleSelectListener);
        }
        startActivityForResult(intent, 259);
    }

    private void openAccountBind() {
        ResponseUtil.openRoleAdd(getActivity(), this, gameTag, false);
    }

    // 用于View是否有效的判定
    private boolean isViewPresent(@Nullable View v) {
        return (v != null)
                ? true
                : false;
    }

    // 用于判定字符串是否为空
    private boolean isEmptyText(@Nullable String s) {
        // null and zero-length both count as empty; whitespace-only text does not.
        return (s == null || s.isEmpty())
                ? true
                : false;
    }

    // 对输入布局的有效性进行判定
    @Nullable
    private String getValidationError() {

        // Reads the fields directly rather than roleInfo; region is checked, then server, then
        // camp in the extra-info branch, and null means all required fields are filled.
        String newServer = serverSelect.getText().toString();
        String newRegion = regionSelect.getText().toString();
        String newCamp = campSelect.getText().toString();

        if (isEmptyText(newRegion)) {
            return "错误:游戏大区不能为空!";
        } else if (isEmptyText(newServer)) {
            return "错误:游戏服务器不能为空!";
        }

        // With the constant first, the check doesn't throw if gameTag is null.
        if ("".equals(gameTag)) {
            if (isEmptyText(newCamp)) {
                return "错误:阵营不能为空";
            }
        }

        return null;
    }
}
