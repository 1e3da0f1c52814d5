/*
 * Lets a buyer write a reason that reports an order exception as invalid, then posts it with the
 * exception id. The caller must set exceptionId before showing the screen. createView builds the
 * title bar, a remaining-character counter on the input and the submit button. submitReport
 * rejects empty text with a toast; otherwise it posts exception_id and reason and, whatever the
 * result, shows a toast and goes back.
 */
package com.telralor.game.ui.user.order.order_exception;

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
import com.telralor.game.ui.user.PersonalInfoManageFgt;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class ReportInvalidException extends FragmentRoot {

    View rootView;

    /**
     * Set by OrderExceptionHistory.reportInvalid before navigation and sent unchanged as
     * exception_id.
     */
    String exceptionId;

    public void setExceptionId(String exceptionId) {
        this.exceptionId = exceptionId;
    }

    private final static Logger logger = Logger.getLogger(PersonalInfoManageFgt.class);
    public ReportInvalidException() {
        // The superclass receives the class-level logger.
        super(logger);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.report_exception_invalid, null);

        this.initTitleBar();
        this.initViews();

        return rootView;
    }

    @Override
    public void onRefresh(int newOrientation) {
        this.initTitleBar();
    }

    /** 初始化标题栏 */
    void initTitleBar() {
        // 设置顶部标题栏
        TitleBar title = new TitleBar(this.getActivity());
        title.setTitle("");
        title.showBackButton();
        title.setRightVisible(false);
    }

    private void initViews() {
        final TextView inputTip = (TextView)rootView.findViewById(R.id.input_tip);
        // 监听输入动作显示剩余字数
        final EditText feedeackInfo = (EditText)rootView.findViewById(R.id.feeback_info);
        feedeackInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Example: 15 characters gives 60 - 15 = 45; past 60 the count is clamped to 0.
                // Input is not cut off here, only the tip changes.
                int curSize = feedeackInfo.getText().toString().length();
                int remainSize = 60 - curSize;
                if (remainSize < 0) remainSize = 0;
                String text = String.format("可以输入%s个字", remainSize);
                inputTip.setText(text);
            }
        });

        Button btnFeedback = (Button)rootView.findViewById(R.id.feedback_btn);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportInvalidException.this.submitReport();
            }
        });
    }

    void submitReport() {
        EditText editText = (EditText)rootView.findViewById(R.id.feeback_info);
        String strFeedback = editText.getText().toString();
        // Only a zero-length reason is rejected; text made only of spaces is still sent.
        if ( strFeedback.length() == 0){

            ToastUtil.show(this.getActivity(), "");
        } else {
            String url = ApiClient.httpsBaseUrl + "/mall/index.php/Order_exception/report";
            ParamList params = new ParamList();
            params.addParam("exception_id", this.exceptionId);
            params.addParam("reason", strFeedback == null ? "" : strFeedback);

            // The callback ignores both code and content, so success and failure alike show a
            // toast and go back; getActivity is checked because the fragment may be detached by
            // then.
            GameApp.getApiClient(this.getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                @Override
                public void onResult(int code, String content) {
                    ToastUtil.show(ReportInvalidException.this.getActivity(), "");
                    if (ReportInvalidException.this.getActivity() != null) {
                        ReportInvalidException.this.getActivity().onBackPressed();
                    }
                }
            });
        }
    }

}
