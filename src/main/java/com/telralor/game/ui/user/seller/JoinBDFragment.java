/*
 * Shows a settings page with one switch that turns a paid promotion option on or off, plus help
 * text fetched from a static text file. The switch's first position comes from the cached user
 * info. Flipping it sends the new value to the server, and the server's reply becomes the new
 * state. That state is written back to the cached user info and announced through AppSession so
 * other screens can refresh. tuiguangOpen is the only value the switch is drawn from, and the
 * request callback ends in updateSwitchState on its non-parsing paths.
 */
package com.telralor.game.ui.user.seller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ui.SwitchView;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinBDFragment extends FragmentRoot {

    View rootView;

    /**
     * Last confirmed on/off value. It is seeded from the cached user info and replaced only by a
     * successful server reply.
     */
    boolean tuiguangOpen;

    SwitchView switchView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.join_bd_fgt, null);

        // Read before initSwitchView, which draws the switch from this field straight away.
        this.tuiguangOpen = GameApp.getAccountManager(null).getUserInfo().isOpenTuiguang();

        this.initTitleBar();

        this.initSwitchView();

        this.loadHelpText();

        return this.rootView;
    }

    /**
     * Fetches a plain-text help file. showDetailInfo runs only when isOk is true, so on failure
     * the detail view keeps whatever the layout shows.
     */
    private void loadHelpText() {
        String url = ApiClient.staticBaseUrl + "/help/tuiguang/what_is_tuiguang.txt";
        NetRequest request = new NetRequest(url, false, 0);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return JoinBDFragment.this.isActive();
            }

            @Override
            public void onCallback(Object httpRequest, String result, boolean isOk) {
                if (isOk) {
                    JoinBDFragment.this.showDetailInfo(result);
                }
            }
        });
        request.send();
    }

    /**
     * Sends the requested flag as "1" or "0" and shows a loading indicator until the reply
     * arrives. The switch's listener has already moved the switch to a pending state before this
     * runs.
     */
    public void requestOpenTuiguang(final boolean open) {
        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/open_tuiguang";
        NetRequest request = new NetRequest(url, true, 1);

        request.addParam("is_open_tuiguang", open ? "1" : "0");

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return JoinBDFragment.this.isActive();
            }

            @Override
            public void onCallback(Object httpRequest, String result, boolean isOk) {
                JoinBDFragment.this.showLoading(false, false);
                if (isOk && ResponseUtil.isSuccess(null, result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // The stored value is the one the server returns, not the one requested.
                        // If the server refuses the change, the switch returns to the server's
                        // state.
                        JoinBDFragment.this.tuiguangOpen = JsonUtil.getInt(json, "is_open_tuiguang") != 0;
                        // 写入本地缓存
                        GameApp.getAccountManager(null).getUserInfo().setOpenTuiguang(JoinBDFragment.this.tuiguangOpen);
                        // Other session observers are notified only after the cache has been
                        // updated, so they read the new value.
                        AppSession.notifyChange(AppSession.CHANGE_5);
                        JoinBDFragment.this.updateSwitchState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a network or business failure tuiguangOpen is untouched, so this redraws
                    // the switch at its previous position.
                    JoinBDFragment.this.updateSwitchState();
                }
            }
        });
        request.send();
    }

    @Override
    public void onRefresh(int type) {
        this.initTitleBar();

        // Only refresh type 0 redraws the switch; the title bar is rebuilt for every type.
        if (type == 0) {
            this.updateSwitchState();
        }
    }

    private void updateSwitchState() {
        GameApp.getAccountManager(null);
        if (this.tuiguangOpen) {
            this.switchView.setState(true);
        } else {
            this.switchView.setState(false);
        }
    }

    private void initSwitchView() {
        this.switchView = (SwitchView) rootView.findViewById(R.id.join_bd_switch_btn);
        // Registers the listener only when none is set, so running this again on a switch that
        // already has one keeps the existing listener.
        if (this.switchView.getOnStateChangedListener() == null) {
            this.switchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
                @Override
                public void toggleToOn(View v) {
                    // Sets the switch to state 4 while the request is in flight. The final on/off
                    // state is applied later by updateSwitchState from the callback.
                    JoinBDFragment.this.switchView.setState(4);
                    JoinBDFragment.this.requestOpenTuiguang(true);
                }

                @Override
                public void toggleToOff(View v) {
                    // Turning off follows the same pattern, with state 1 as the in-flight state.
                    JoinBDFragment.this.switchView.setState(1);
                    JoinBDFragment.this.requestOpenTuiguang(false);
                }
            });
        }
        this.updateSwitchState();
    }

    void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("参加附费推广");
        titleBar.showBackButton();
    }

    void showDetailInfo(String text) {
        TextView textView = (TextView) rootView.findViewById(R.id.join_bd_detail_info);
        if (text.length() == 0) {
            text = "";
        }
        textView.setText(text);
    }

}
