/*
 * Form for setting the user's studio name, pre-filled from the stored user info. On OK the name is
 * checked, the studio suffix is added if needed, and the result is posted to the server. On
 * success the local user info is updated, AppSession listeners are told, and the screen closes. On
 * failure the loading view is removed and the server message is shown.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class StudioInfoEditFge extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(PersonalBasicsInfoEditFgt.class);

    View rootView;
    EditText nameEdit;

    public StudioInfoEditFge() {
        super(LOG);
    }

    @Override
    public View createView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.studio_edit_info, null);

        setupTitleBar();
        initNameField();
        bindOkButton();

        return rootView;
    }

    void setupTitleBar() {
        TitleBar title_bar = new TitleBar(getActivity());
        title_bar.setTitle("完善工作室信息");
        title_bar.showBackButton();
        title_bar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int pageId) {
        setupTitleBar();
    }

    private void initNameField() {
        nameEdit = (EditText) rootView.findViewById(R.id.studio_name_et);
        // Pre-fills the field from the cached account info, so it shows the last saved name.
        nameEdit.setText(GameApp.getAccountManager(getActivity()).getUserInfo().getStudioName());
    }

    private void bindOkButton() {
        Button btnOk = (Button)rootView.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is passed as is. Trimming and adding the suffix happen in
                // submitStudioName.
                submitStudioName(nameEdit.getText().toString());
            }
        });
    }

    void submitStudioName(final String name) {
        // Only an empty string is rejected here. Text made only of spaces passes this check and is
        // trimmed afterwards.
        if (name.isEmpty()) {
            ToastUtil.show(getActivity(), "请输入正确的工作室名称");
            return;
        }

        showLoading(true, false);

        String studioName = name.trim();
        // The suffix check uses the untrimmed name. For example, "abc" becomes "abc工作室", while
        // "abc工作室" is longer than three characters and already ends with the suffix, so it is sent
        // unchanged.
        boolean isStudioSuffix = name.length() > 3 && name.endsWith("工作室");
        if (!isStudioSuffix) {
            studioName = studioName + "工作室";
        }

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/update_studio_name";
        ParamList params = new ParamList();
        params.addParam("studio_name", studioName);
        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int code, String innerMsg) {
                // Drops the response if the fragment is no longer active, so getActivity is not
                // used after the screen has left.
                if (!isActive()) {
                    return;
                }

                if (code == ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), "设置成功");

                    // The local cache stores the name argument, not the suffixed studioName that
                    // was sent to the server.
                    GameApp.getAccountManager(getActivity()).getUserInfo().setStudioName(name);

                    // Other pages listening on AppSession are notified with CHANGE_3 so they can
                    // reload the studio name.
                    AppSession.notifyChange(AppSession.CHANGE_3);

                    // Leaves the screen on success, so the loading view shown earlier is only
                    // hidden on the failure path.
                    getActivity().onBackPressed();
                }
                else {
                    showLoading(false, false);
                    ToastUtil.show(getActivity(), innerMsg);
                }
            }
        });
    }
}
