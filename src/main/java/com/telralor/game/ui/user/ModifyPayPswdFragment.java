/*
 * Screen for changing the withdrawal password using a verification code for the bound phone. The
 * user requests a code, which starts a 120-second resend countdown, then enters the code and a new
 * password and submits both to the server over HTTPS. An AutoScroller ticks onTick and counts
 * remainSeconds down to zero. onDestroyView saves any seconds left under countdownTimeKey, and
 * bindViews reads them back, so leaving and reopening the screen does not reset the wait. The code
 * request goes through the account registrar, while the password change itself is posted directly
 * with ApiClient.
 */
package com.telralor.game.ui.user;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.SettingsStore;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.chongnengbase.ui.SwitchView;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.AccountRegistrar;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.AutoScroller;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

// 修改提现密码界面
public class ModifyPayPswdFragment extends FragmentRoot implements AutoScroller.TickListener, AccountRegistrar.AccountCallback {

    private static final Logger logger = Logger.getLogger(ModifyPayPswdFragment.class);

    View rootView;

    EditDelCtrl withdrawPswdEdit;
    SwitchView withdrawPswdSwitch;
    private EditText verifyCodeEdit;
    private Button getCodeButton;
    /**
     * Text color of the code button saved before it is grayed out; onTick restores it when the
     * countdown ends.
     */
    private int defaultTextColor = 0;

    /**
     * Full wait in seconds between code requests; remainSeconds counts down from this value, and 0
     * means no countdown is running.
     */
    private final int countdownSeconds = 120;
    private int remainSeconds = 0;


    private AutoScroller countdownTimer = null;
    /**
     * Identifier passed to the timer's start and stop calls and matched in onTick to pick out this
     * countdown's ticks.
     */
    private final int countdownTimerId = 2015;
    /**
     * SettingsStore key that carries leftover countdown seconds across destruction of the view.
     */
    private final String countdownTimeKey = "ModifyPayVCode_Time";

    public ModifyPayPswdFragment() {
        super(logger);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.modify_pay_pswd_by_phone, null);

        setupTitleBar();

        bindViews();

        bindListeners();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With time left, the timer is stopped and the remaining seconds are stored, so leaving at
        // 45 stores "45". Otherwise any stale value is removed, so the next open starts with the
        // button enabled.
        if (this.remainSeconds > 0) {
            countdownTimer.stop(countdownTimerId);
            SettingsStore.put(this.countdownTimeKey, String.valueOf(this.remainSeconds));
        } else {
            SettingsStore.remove(this.countdownTimeKey);
        }
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("修改提现密码");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int retryFlag) {
        setupTitleBar();
    }

    private void bindViews() {
        // The user id is used as the bound phone number, and the hint appears only for ids of 11
        // or more characters. For an id such as 12345678901 it shows the first three characters
        // and the one at index 10, giving 123·······1.
        String phone = GameApp.getAccountManager(this.getActivity()).getUserInfo().getUserId();
        if (phone.length() >= 11) {
            TextView tv = rootView.findViewById(R.id.current_bind_phone);
            tv.setText(String.format("当前已绑定的手机：%s·······%s", phone.substring(0, 3), phone.charAt(10)));
        }

        this.withdrawPswdEdit = (EditDelCtrl) rootView.findViewById(R.id.new_withdraw_pswd);
        this.withdrawPswdSwitch = (SwitchView) rootView.findViewById(R.id.new_withdraw_switch);
        this.withdrawPswdSwitch.setOnStateChangedListener(this.switchListener);

        this.verifyCodeEdit = (EditText)rootView.findViewById(R.id.verification_tv);
        this.getCodeButton = (Button)rootView.findViewById(R.id.get_verification_code_btn);

        // 从存储中读取上次剩余的秒数
        String lastTimeString = SettingsStore.get(this.countdownTimeKey);
        // A stored value above zero resumes the countdown where it stopped; startCountdown keeps
        // that value because remainSeconds is no longer 0.
        if (lastTimeString != null) {
            int seconds = MoneyUtil.toInt(lastTimeString);
            if (seconds > 0) {
                this.remainSeconds = seconds;
                startCountdown();
            }
        }
    }


    private void bindListeners() {
        Button btnOK = (Button) rootView.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitModify();
            }
        });
        // The countdown starts right after the request is sent, without waiting for onVcodeResult.
        // A failed request only produces a toast, and the button stays locked until the countdown
        // ends.
        this.getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameApp.getAccountRegistrar(ModifyPayPswdFragment.this.getActivity()).sendModifyPasswordVcode(
                        GameApp.getAccountManager(ModifyPayPswdFragment.this.getActivity()).getUserInfo().getUserId(), ModifyPayPswdFragment.this);
                startCountdown();
            }
        });
    }

    /**
     * Locks and grays the code button, sets remainSeconds to 120 only when no resumed value is
     * present, and restarts the timer. An existing timer is stopped first so the same id is not
     * scheduled twice.
     */
    private void startCountdown() {
        this.getCodeButton.setEnabled(false);
        this.defaultTextColor = this.getCodeButton.getCurrentTextColor();
        this.getCodeButton.setTextColor(Color.GRAY);
        if (this.remainSeconds == 0) {
            this.remainSeconds = countdownSeconds;
        }
        if (this.countdownTimer == null) {
            this.countdownTimer = new AutoScroller(this);
        } else {
            this.countdownTimer.stop(this.countdownTimerId);
        }

        this.countdownTimer.start(this.countdownTimerId, 0, 1000);
    }

    /**
     * Each tick first shows the current remainSeconds and then decrements it. Starting from 120,
     * the button reads 120 down to 1 seconds. On the tick after that, next is -1, so the label
     * becomes the register_getVcode string. remainSeconds then drops below zero and is clamped to
     * 0, the timer stops, and the button is re-enabled with its saved color.
     */
    @Override
    public void onTick(int index) {
        if (index == this.countdownTimerId) {
            int next = this.remainSeconds - 1;
            String seconds = (next >= 0 ? String.format("%s秒后重新获取", this.remainSeconds) : getString(R.string.register_getVcode));
            this.getCodeButton.setText(seconds);
            this.remainSeconds -= 1;

            if (this.remainSeconds < 0) {
                this.remainSeconds = 0;
                this.countdownTimer.stop(index);
                this.getCodeButton.setEnabled(true);
                this.getCodeButton.setTextColor(this.defaultTextColor);
            }
        }
    }

    SwitchView.OnStateChangedListener switchListener = new SwitchView.OnStateChangedListener() {
        @Override
        public void toggleToOn(View switchView) {
            toggle(switchView, true);
        }

        @Override
        public void toggleToOff(View switchView) {
            toggle(switchView, false);
        }

        // Only one switch exists here, so no index lookup is needed; state 4 is set when the
        // password becomes visible and 1 when it is masked.
        private void toggle(View switchView, boolean pswdVisible) {
            // 更新开关状态
            withdrawPswdSwitch.setState(pswdVisible ? 4 : 1);
            // 修改显示框模式
            setPswdMasked(!pswdVisible);
        }
    };


    /**
     * Same mask swap as the login-password screen: only the PASSWORD and VISIBLE_PASSWORD
     * variation bits change, and the selection is restored while the field has focus.
     */
    private void setPswdMasked(boolean masked) {
        EditText edit = withdrawPswdEdit.getEdit();

        // 保留光标
        int start = edit.getSelectionStart();
        int end = edit.getSelectionEnd();

        int inputType = edit.getInputType();
        if (masked) {
            // 以密码形式隐藏输入
            inputType = (inputType & ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else {
            // 显示明文密码
            inputType = (inputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        edit.setInputType(inputType);

        // 恢复光标位置
        if (edit.hasFocus()) {
            edit.setSelection(start, end);
        }
    }

    /**
     * Shows the loading overlay and posts the code and the new password to the
     * modify_tradepassword endpoint. The password goes through ResponseUtil.encodePassword before
     * sending, while the code is sent as typed.
     */
    private void submitModify() {
        if (!validateInput()) {
            return;
        }

        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/modify_tradepassword";
        ParamList params = new ParamList();

        params.addParam("vcode", this.verifyCodeEdit.getText().toString());
        params.addParam("new_tradepassword", ResponseUtil.encodePassword(this.withdrawPswdEdit.getText().toString()));

        GameApp.getApiClient(this.getActivity()).post2(url, params, true,
                new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(int errCode, String msg) {
                        // The callback can fire after the fragment is no longer active, and then
                        // the result is dropped.
                        if (!isActive()) {
                            return;
                        }

                        // Any other code shows the server message.
                        if (errCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                            ToastUtil.show(getActivity(), "修改成功");
                            getActivity().onBackPressed();

                        } else {
                            showLoading(false, false);
                            ToastUtil.show(getActivity(), msg);
                        }
                    }
                }
        );
    }

    /**
     * Both the code and the new password must be at least 6 characters long. The code is checked
     * first, so when both are short only the code message shows.
     */
    private boolean validateInput() {
        if (this.verifyCodeEdit.getText().toString().length() < 6) {
            String err = "输入验证码不正确!";
            ToastUtil.show(this.getActivity(), err);
            return false;
        }


        if (this.withdrawPswdEdit.getText().toString().length() < 6) {
            String err = "提现密码长度不能小于6位!";
            ToastUtil.show(this.getActivity(), err);
            return false;
        }

        return true;
    }

    /**
     * Only failures of the code request are reported; success stays silent because the countdown
     * already started on click.
     */
    @Override
    public void onVcodeResult(boolean bSuccess, String resultInfo) {
        if (!bSuccess) {
            ToastUtil.show(this.getActivity(), resultInfo);
        }
    }

    /**
     * The registrar's other results are unused here because the password change goes through
     * ApiClient rather than the registrar.
     */
    @Override
    public void onRegisterResult(boolean bSuccess, String resultInfo) {

    }

    @Override
    public void onSetPasswordResult(boolean bSuccess, String resultInfo) {

    }

    @Override
    public void onModifyPasswordResult(boolean bSuccess, String resultInfo) {

    }
}
