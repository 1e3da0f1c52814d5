/*
 * Runs the shared role-creation flow for a game. On view creation it reads the game tag from the
 * hosting activity's intent, lets the subclass inflate its layout, then loads game data and the
 * region/server source before handing control to the subclass through onLoadFinished. Loading has
 * two stages: game info is fetched only when the live-room manager has no product post for the
 * tag, and the server list is bound afterwards through AutoCompleteBinder. On submit the subclass
 * fills and validates a RoleInfoJson, local duplicates are rejected, and the JSON is posted to the
 * create_role endpoint.
 */
package com.telralor.game.ui.user.player.gamerole;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

public abstract class CreateRoleBaseFrag extends FragmentRoot {
    /**
     * Starts as the empty string, so equals() calls in subclasses never meet null; it is
     * overwritten only when the intent carries a non-null extra.
     */
    protected String gameTag = "";
    protected View rootView;
    /**
     * Created lazily and kept across view recreations, so a rebuilt view reuses the same binder.
     */
    protected AutoCompleteBinder sellerHelper;

    private void ensureSellerHelper() {
        if (sellerHelper == null) {
            sellerHelper = new AutoCompleteBinder();
        }
    }

    /**
     * Implementations must inflate and assign rootView here; createView then stores the returned
     * view as rootView.
     */
    public abstract View createContentView(LayoutInflater inflater);

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String tag = this.getActivity().getIntent().getStringExtra("auction_GameTag");
        if (tag != null) {
            gameTag = tag;
        }

        // Must run before loadGameInfo, because the load callbacks use the views the subclass has
        // looked up.
        rootView = createContentView(inflater);
        initTitleBar();
        // The helper must exist before loadGameInfo, which calls loadSellerInfo synchronously when
        // game info is already cached.
        ensureSellerHelper();
        loadGameInfo();
        ToastUtil.show(getActivity(), "");

        return rootView;
    }

    private void loadGameInfo() {
        showLoading(true, false);

        // A null product post means game info for this tag isn't loaded yet, so it is fetched
        // first and then chained to the server list; the result flag is ignored, so the chain
        // continues even on failure.
        if (GameApp.getLiveRoomManager(null).getProductPost(gameTag) == null) {
            GameApp.getLiveRoomManager(null).putTradeInfo(gameTag, new HomeDataManager.DataListener() {
                @Override
                public void onResult(String key, boolean result) {
                    loadSellerInfo();
                }

                @Override
                public boolean isActive() {
                    return CreateRoleBaseFrag.this.isActive();
                }
            });
        } else {
            loadSellerInfo();
        }
    }

    public void submitCreateRole() {
        // Runs build, validate, duplicate check and post in that order, returning with a toast at
        // the first failing step before the loading indicator is shown.
        RoleInfo.RoleInfoJson roleInfoJson = buildRoleInfo();

        final String validateError = validateRoleInfo(roleInfoJson);
        if (validateError != null) {
            // Any non-null result stops submission, even an empty message; only null lets it
            // proceed.
            ToastUtil.show(getActivity(), validateError.length() > 0 ? validateError : "");
            return;
        }
        final RoleInfo.RoleDetail detail = RoleInfo.RoleDetail.fromJson(roleInfoJson);
        // Duplicates are matched by the detail's game and key against roles already stored on the
        // device, so no request is sent for them.
        if (GameApp.getAccountManager(getActivity()).hasRole(detail.game, detail.key)) {
            ToastUtil.show(getActivity(), "角色已经存在");
            return;
        }

        showLoading(true, false);
        String roleInfoStr = JsonUtil.toJson(roleInfoJson);
        // 发网络:
        ParamList paramList = new ParamList();
        paramList.addParam("json_role", roleInfoStr);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/create_role/";
        GameApp.getApiClient(getActivity()).post2(url, paramList, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                // The fragment may have been detached while the request was in flight, and
                // getActivity() would then be unusable.
                if (isActive() == false) return;
                if (code == ApiClient.ResultCallback.CODE_SUCCESS) {
                    // The role is saved locally and made default only after the server reports
                    // success; on failure the loading indicator is hidden and the server message
                    // shown.
                    GameApp.getAccountManager(getActivity()).addRole(detail);// 保存到手机
                    GameApp.getAccountManager(getActivity()).setDefaultRole(detail.game, detail.key);// 设置默认
                    finishWithResult(true);
                } else {
                    showLoading(false, false);
                    ToastUtil.show(getActivity(), msg);
                }
            }
        });

    }

    /**
     * Both branches finish the hosting activity; the flag only picks the result code the caller
     * receives.
     */
    protected void finishWithResult(boolean isCreatResult) {
        if (isCreatResult) {
            this.getActivity().setResult(Activity.RESULT_OK);
            this.getActivity().finish();
        } else {
            this.getActivity().setResult(Activity.RESULT_CANCELED);
            this.getActivity().finish();
        }
    }

    private RoleInfo.RoleInfoJson buildRoleInfo() {
        RoleInfo.RoleInfoJson roleInfoJson = new RoleInfo.RoleInfoJson();
        // game is set before the subclass fills the rest, so validateRoleInfo can check it.
        roleInfoJson.game = gameTag;
        fillRoleInfo(roleInfoJson);
        return roleInfoJson;

    }

    public abstract void fillRoleInfo(RoleInfo.RoleInfoJson roleInfoJson);

    public abstract String validateRoleInfo(RoleInfo.RoleInfoJson roleInfoJson);

    public abstract void onLoadFinished(boolean result);

    private void loadSellerInfo() {
        sellerHelper.bindSource(new ServerListCallback() {
            @Override
            public void onResult(Object data, boolean result) {
                // onLoadFinished is called only when hideLoading returns true; otherwise the
                // result is dropped.
                if (hideLoading()) {
                    onLoadFinished(result);
                }
            }

            @Override
            public boolean isActive() {
                return CreateRoleBaseFrag.this.isActive();
            }
        }, gameTag);
    }

    void initTitleBar() {
        TitleBar titleBar = (new TitleBar(getActivity()));
        titleBar.setTitle("");
        titleBar.setLeftIcon(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets RESULT_CANCELED before going back so the caller sees a cancel rather than a
                // stale result.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onRefresh(int flag) {
        initTitleBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later callbacks are guarded by isActive, so they don't reach the released view.
        rootView = null;
    }

    /**
     * Mobile games get the form with an OS field; every other game gets the full form.
     */
    public static Class getFragmentClass(String gameTag) {
        if (GameConfig.isMobileGame(gameTag)) {
            return CreateRoleMobileGameFrag.class;
        } else {
            return CreateRoleFrag.class;
        }
    }

}
