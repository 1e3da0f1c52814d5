/*
 * Checks whether the logged-in user has a pending studio invitation and lets them answer it. The
 * constructor calls checkInvitation at once. That method skips users who are not logged in or are
 * already a studio, then GETs the is_invited endpoint; a successful reply opens a confirm popup
 * naming the studio. Confirming or cancelling calls respondToInvitation, which POSTs to the accept
 * or refuse endpoint while the root fragment shows a loading state, then shows a toast. The root
 * fragment is the only shared state, used for its activity, view, loading state and active check.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.support.annotation.Nullable;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.master.account.PriceInputPanel;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StudioInviteHelper {
    private FragmentRoot root;

    public StudioInviteHelper(FragmentRoot root) {
        this.root = root;
        checkInvitation();
    }

    /**
     * Creates a helper only for its side effect: the constructor starts the check, and the
     * anonymous callbacks it passes on hold a reference to this instance.
     */
    public static void start(FragmentRoot root) {
        new StudioInviteHelper(root);
    }

    // 查询是否有工作室邀请
    public void checkInvitation() {
        UserInfo userInfo = GameApp.getAccountManager(root.getActivity()).getUserInfo();
        // Returns without any request when the user is not logged in or is already a studio
        // member, so neither case ever sees the popup.
        if(!GameApp.getLoginManager(null).isLoggedIn() || userInfo.isStudio()) {
            return;
        }
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/is_invited";
        GameApp.getApiClient(root.getActivity()).get2(url, null, null, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the fragment has stopped being active; this check
                // keeps a popup from being built on it then.
                if (!root.isActive()) {
                    return;
                }
                try {
                    // 若有邀请，则提示用户
                    JSONObject jsonObj = new JSONObject(response);
                    // Only a reply that ResponseUtil counts as success leads to the popup. Other
                    // replies and JSON parse errors end silently, and onResult below ignores
                    // request failures too.
                    if (ResponseUtil.isSuccess(jsonObj, null)) {
                        String studioName = JsonUtil.getString(jsonObj, "studio_name");
                        showInviteDialog(studioName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(int resultCode, String errMsg) {
            }
        });
    }

    /**
     * Confirm maps to accepting and cancel to refusing, so the cancel action sends a refusal to
     * the server rather than just closing the popup.
     */
    void showInviteDialog(String studioName) {
        (new ConfirmPopupWnd(root.getActivity(), studioName + "工作室邀请您加入；加入以后所有的销售额归工作室所有",
            new ConfirmPopupWnd.ConfirmListener() {

                @Override
                public void onConfirm() {
                    respondToInvitation(true);
                }

                @Override
                public void onCancel() {
                    respondToInvitation(false);
                }
            })
        ).show(root.getView());
    }

    /**
     * Picks the accept or refuse endpoint from the flag. The flag is final because the callback
     * reads it later to choose the follow-up.
     */
    void respondToInvitation(final boolean accept) {
        String url;
        if (accept) {
            url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/accept_invitation";
        } else {
            url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/refuse_invitation";
        }
        // Loading is shown before the POST, and each branch of the callback hides it once: inside
        // the first user-info refresh on accept, or directly on refuse or failure.
        root.showLoading(true, false);
        GameApp.getApiClient(root.getActivity()).post2(url, null, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, String errMsg) {
                // Success means the server took the answer; anything else shows a single failure
                // message for both accept and refuse.
                if (resultCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                    if (accept) {
                        // 重新获取用户信息
                        GameApp.getAccountManager(root.getActivity())
                            .refreshUserInfo(new PriceInputPanel.ResponseCallback() {
                                @Override
                                public void onResponse(int resultState, @Nullable UserInfo userInfo, @Nullable String errMsg) {
                                    // The loading state ends after the first refresh; the success
                                    // toast waits for a second refresh and shows only if that one
                                    // succeeds.
                                    root.hideLoading();
                                    GameApp.getAccountManager(root.getActivity())
                                        .refreshUserInfo(new PriceInputPanel.ResponseCallback() {
                                            @Override
                                            public void onResponse(int resultState, @Nullable UserInfo userInfo, @Nullable String errMsg) {
                                                if (resultState == ApiClient.ResultCallback.CODE_SUCCESS) {
                                                    ToastUtil.show(root.getActivity(), "加入成功");
                                                }
                                            }
                                        });
                                }
                            });
                    } else {
                        root.hideLoading();
                        ToastUtil.show(root.getActivity(), "拒绝成功");
                    }
                } else {
                    root.hideLoading();
                    ToastUtil.show(root.getActivity(), "操作失败");
                }
            }
        });
    }
}
