/*
 * Lets a user who is not yet a seller start the seller application. On creation it shows a hint
 * based on the cached user info, then asks the server for the application details and the current
 * request state. The apply button stays disabled until that call succeeds. Both the load result
 * and refreshes end in updateHintText, which recomputes the hint and the button's visibility from
 * the cached isSeller flag and requestState. Pressing the button opens SellerShopInfoFrag for a
 * result, and this page closes once that flow reports RESULT_OK.
 */
package com.telralor.game.ui.user.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenSellerFragment extends FragmentRoot {
    /**
     * Application status from the server; 1 shows the pending message and hides the button. It
     * stays 0 until a reply sets it.
     */
    int requestState = 0;

    View rootView;

    Button workerButton;

    SellerPermissionHelper.SellerPermissionListener resultListener;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.open_work_fgt, null);

        this.initTitleBar();

        this.initWorkerButton();

        this.loadSellerInfo();
        return this.rootView;
    }

    private void loadSellerInfo() {
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/get_open_seller_money";
        NetRequest request = new NetRequest(url, true, 0);

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return OpenSellerFragment.this.isActive();
            }

            @Override
            public void onCallback(Object httpRequest, String result, boolean isOk) {
                // Empty by default, so showSellerInfo leaves the deposit detail text alone when
                // nothing usable arrives.
                String info = "";
                if (isOk) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // The transport result is replaced by the server's own success flag, and
                        // that flag decides whether the button gets enabled.
                        isOk = ResponseUtil.isSuccess(json, result);
                        JsonUtil.getString(json, "amount");
                        info = JsonUtil.getString(json, "detail_info");

                        // 获取当前开通卖家功能的状态信息
                        OpenSellerFragment.this.requestState = JsonUtil.getInt(json, "request_state");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every reply, including failures, so the hint is refreshed whenever the
                // load finishes.
                OpenSellerFragment.this.showSellerInfo(isOk, info);
            }
        });
        request.send();
    }

    private void showSellerInfo(boolean isOk, String info) {
        // The button is enabled only here. After a failed load it stays disabled, as
        // initWorkerButton left it.
        if (isOk) {
            this.workerButton.setEnabled(true);
        }
        if (info.length() > 0) {
            TextView textView = (TextView) rootView.findViewById(R.id.deposit_detail_info);
            textView.setText(info);
        }
        this.updateHintText();
    }

    @Override
    public void onRefresh(int type) {
        this.initTitleBar();

        // Type 0 re-derives the hint, for example after user info changed elsewhere; other types
        // only rebuild the title bar.
        if (type == 0) {
            this.updateHintText();
        }
    }

    private void updateHintText() {
        // 当已经开通卖家的处理
        TextView textView = (TextView) rootView.findViewById(R.id.hint_text);

        // The seller check comes first, so an approved seller sees the seller message even if
        // requestState is still 1.
        if (GameApp.getAccountManager(null).getUserInfo().isSeller()) {
            this.workerButton.setVisibility(View.INVISIBLE);

            textView.setText("您已开通卖家功能!");
        } else if (this.requestState == 1) {
            // 显示已经在申请中的状态

            this.workerButton.setVisibility(View.INVISIBLE);

            String text = "已经在申请中, 请耐心等待!\n我们将在1~5个工作日内完成审核";
            textView.setText(text);
        } else {
            // This branch does not touch the button's visibility, so the button keeps the
            // visibility it last had.
            String text = "您还未开通卖家功能!";
            textView.setText(text);
        }
    }

    private void initWorkerButton() {
        this.workerButton = (Button) rootView.findViewById(R.id.open_worker_btn);
        // Disabled until loadSellerInfo reports success, so the user cannot apply before the
        // server state is known.
        this.workerButton.setEnabled(false);

        // Runs before the network reply, while requestState is still 0, so the first hint depends
        // only on the cached isSeller flag.
        this.updateHintText();

        this.workerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecks the cached flag at click time, since the user may have become a seller
                // while the page was open.
                if (!GameApp.getAccountManager(null).getUserInfo().isSeller()) {
                    OpenSellerFragment.this.openSellerShop();
                }
            }
        });
    }

    private boolean canOpenSeller() {
        return true;
    }

    void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("开通卖家功能");
        titleBar.showBackButton();
    }

    private void openSellerShop() {
        if (this.canOpenSeller()) {
            // The result listener is set before startForResult is called. A RESULT_OK from the
            // shop info page also closes this page.
            this.setActivityResultListener(new FragmentRoot.ActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        OpenSellerFragment.this.getActivity().onBackPressed();
                    }
                    return false;
                }
            });

            CommonFragmentActivity.startForResult(this.getActivity(), this, 4097,
                    SellerShopInfoFrag.class.getName(), null);
        }
    }

}
