/*
 * Checks whether a contact account the user enters belongs to the platform's customer service. The
 * confirm button reads the text field and sends it as the qq parameter to a lookup endpoint. It
 * then colours a result label blue with a reassuring message or red with a warning, depending on
 * whether the response counts as success. Loading is shown before the request and hidden in both
 * callbacks.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmWaiterFgt extends FragmentRoot {

    private static final Logger logger = Logger.getLogger(ConfirmWaiterFgt.class);
    View rootView = null;

    public ConfirmWaiterFgt() {
        super(logger);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.confirm_waiter_fgt, null);
        showTitle();
        bindConfirmButton();
        return rootView;
    }

    private void bindConfirmButton() {
        Button confirmBtn= (Button) rootView.findViewById(R.id.confirm_waiter);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView touchAccountTv = (TextView)rootView.findViewById(R.id.waiter_touch_account);
                String touchAccountStr = touchAccountTv.getText().toString();
                // Empty input stops here with a toast, so no request is made and no loading
                // indicator appears.
                if (touchAccountStr.isEmpty() == true) {
                    ToastUtil.show(getActivity(), "请输入客服联系账号");
                } else {
                    showLoading(true, false);
                    String url = ApiClient.httpsBaseUrl + "/mall/index.php/common/get_qq";
                    ParamList params = new ParamList();
                    params.addParam("qq", touchAccountStr);
                    // The callback runs after the request completes, possibly after the fragment
                    // has gone. The boolean from hideLoading is stored as isActive and gates every
                    // view update.
                    GameApp.getApiClient(getActivity()).get2(url, null, params, true, new ApiClient.StringCallback() {
                        @Override
                        public void onSuccess(String response) {
                            boolean isActive = hideLoading();
                            try {
                                if (isActive == true) {
                                    JSONObject json = new JSONObject(response);
                                    // Success is judged by ResponseUtil from both the parsed
                                    // object and the raw text; any other outcome, including a
                                    // well-formed failure response, takes the red warning branch.
                                    boolean isSucc = ResponseUtil.isSuccess(json, response);
                                    TextView confirmResultTv = (TextView) rootView.findViewById(R.id.confirm_result_tv);
                                    if (isSucc == true) {
                                        confirmResultTv.setTextColor(confirmResultTv.getResources().getColor(R.color.lightblue));
                                        confirmResultTv.setText("是我们平台可爱的客服，请放心交谈");
                                    } else {
                                        confirmResultTv.setTextColor(confirmResultTv.getResources().getColor(R.color.red));
                                        confirmResultTv.setText("不是平台客服，是大骗子，赶紧T了他!!");
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public void onResult(int errorCode, String errorMsg) {
                            hideLoading();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRefresh(int flags) {
        // Refreshing re-applies only the title; the entered account and the last result stay as
        // they are.
        this.showTitle();
    }

    void showTitle(){
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("验证客服");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }
}
