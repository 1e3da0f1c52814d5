/*
 * Collects written feedback with optional phone and QQ and posts it to the server. bindViews
 * attaches a watcher that shows how many of 140 characters remain and wires the submit button to
 * submitFeedback. submitFeedback reads the three fields and posts them; on success it thanks the
 * user and leaves the page, and on any other result code it shows the server's message as a toast.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class FeedbackFgt extends FragmentRoot {
    private static final Logger logger = Logger.getLogger(PersonalInfoManageFgt.class);
    View rootView = null;

    public FeedbackFgt() {
        super(logger);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.feedback_fgt, null);
        showTitle();
        bindViews();
        return rootView;
    }

    @Override
    public void onRefresh(int flags) {
        this.showTitle();
    }

    void showTitle() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("意见反馈");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    private void bindViews() {
        final TextView tipView = (TextView)rootView.findViewById(R.id.input_tip);
        final EditText infoInput = (EditText)rootView.findViewById(R.id.feeback_info);
        infoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The count is recomputed from the whole text on every change and clamped at zero.
                // For example, 20 characters give 120 remaining, and 150 characters give 0 rather
                // than -10; the limit is only displayed here, not enforced.
                int currentCount = infoInput.getText().toString().length();
                final int MAX_COUNT = 140;
                int result = MAX_COUNT - currentCount;
                if(result < 0) {
                    result = 0;
                }
                String tipStr = String.format("可以输入%s个字", result);
                tipView.setText(tipStr);
            }
        });

        Button feedbackBtn = (Button)rootView.findViewById(R.id.feedback_btn);
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });
    }

    void submitFeedback() {
        // The message is sent even when empty, since no length or emptiness check happens before
        // posting.
        String msg = ((EditText)rootView.findViewById(R.id.feeback_info)).getText().toString();
        String phone = ((EditText)rootView.findViewById(R.id.feedback_phone)).getText().toString();
        String qq = ((EditText)rootView.findViewById(R.id.feedback_qq)).getText().toString();
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/user_suggest";
        ParamList params = new ParamList();
        // The null guards turn any null text into an empty string, so each of the three parameters
        // is always present.
        params.addParam("msg", null != msg ? msg : "");
        params.addParam("phone", null != phone ? phone : "");
        params.addParam("qq", null != qq ? qq : "");
        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int errorCode, String errorMsg) {
                // Any code other than CODE_SUCCESS shows errorMsg and keeps the page open, with
                // the typed text still in place for another attempt.
                if (errorCode != ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), errorMsg);
                    return;
                }
                ToastUtil.show(getActivity(), "提交成功, 感谢您的反馈!");
                // On success the toast is shown first, and then the page is popped through the
                // activity's back handling.
                getActivity().onBackPressed();
            }
        });
    }
}
