/*
 * Screen for a member of a studio: it shows the studio name from the cached user info and offers
 * to leave the studio. Leaving asks for confirmation, then posts the studio uuid and user uuid. On
 * success it updates the shared user state and goes back; on failure it shows the server message
 * and stays.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.params.ParamList;

/**
 * 卖家工作室管理
 */

public class StudioMemberFgt extends FragmentRoot {
    /**
     * Set by createView; initViews and the popup anchor both rely on it.
     */
    View rootView;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.studio_member_fgt, container, false);

        setupTitleBar();
        initViews();

        return rootView;
    }

    @Override
    public void onRefresh(int root) {
        // Only the title bar is rebuilt on refresh; the studio name is not read again.
        setupTitleBar();
    }

    void initViews() {
        // Final so the click and network callbacks share the same cached user object. The name
        // shown in the view is read once here.
        final UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();

        TextView studioName = (TextView) rootView.findViewById(R.id.studio_name);
        studioName.setText(userInfo.getStudioName());

        Button quitStudioBtn = (Button) rootView.findViewById(R.id.quit_studio_btn);
        quitStudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup text reads the studio name when the button is clicked, not when the
                // view was built.
                new ConfirmPopupWnd(getActivity(), "确定要退出" + userInfo.getStudioName() + "工作室", new ConfirmPopupWnd.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/quit_studio";
                        ParamList params = new ParamList();
                        // Both uuids are taken from the cached user at confirm time.
                        params.addParam("studio_uuid", userInfo.getStudioUuid());
                        params.addParam("uuid", userInfo.getUuid());

                        // Once the fragment is detached getActivity() is null, so the screen is
                        // left only while it still has its activity.
                        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(int resultCode, String message) {
                                // On failure only the server message is shown; the cached studio
                                // data and the screen stay as they were.
                                if (resultCode != ApiClient.ResultCallback.CODE_SUCCESS) {
                                    ToastUtil.show(getActivity(), message);
                                }
                                else {
                                    ToastUtil.show(getActivity(), "退出成功");
                                    // Order on success: send CHANGE_0, clear the studio from the
                                    // cached user, then leave the screen. The previous screen then
                                    // sees the user without a studio.
                                    AppSession.notifyChange(AppSession.CHANGE_0);
                                    userInfo.clearStudio();
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(rootView);
            }
        });
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("人员管理");
    }
}
