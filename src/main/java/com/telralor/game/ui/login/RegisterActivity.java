/*
 * Drives two flows on one form, chosen by the REGTYPE_KEY extra: registration, which is the
 * default when the extra is missing, and find-password. Both send an SMS code through the account
 * registrar. Both then check the phone, the code and a password of at least six characters, and
 * submit an AccountRequest. The registrar answers through the AccountCallback methods, and
 * register and set-password results share one handler. On success that handler logs in with the
 * same phone and password and ends through LoginActivity.onLoggedIn.
 */
package com.telralor.game.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.AccountRegistrar;
import com.telralor.game.master.account.PriceInputPanel;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.TitlebarActivityRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.ResponseUtil;

import org.apache.log4j.Logger;

/**
 * 注册界面：手机号、短信验证码、密码注册，注册成功后自动登录并以结果 1 返回。
 * 推广二维码打开时带推广员ID(register_promotionid)，随注册一起提交。
 * regtype_key 为 2 时是找回密码：手机号、验证码、新密码，设置成功后同样自动登录
 */
public class RegisterActivity extends TitlebarActivityRoot implements AccountRegistrar.AccountCallback {
    private static final Logger LOG = Logger.getLogger(RegisterActivity.class);

    /**
     * Read once in onCreate; when the extra is absent, promotionId keeps its initial value. It is
     * put into the request for find-password as well, since one request object is filled either
     * way.
     */
    private static final String PROMOTION_ID_KEY = "register_promotionid";
    public static final String REGTYPE_KEY = "regtype_key";
    public static final int REGTYPE_REGISTER = 1;
    public static final int REGTYPE_FIND_PASSWORD = 2;

    /**
     * Set in onCreate and read again by sendVcode and register to pick the registrar call.
     */
    private int regType = REGTYPE_REGISTER;

    private String promotionId = "";

    private EditText phoneEdit;
    private EditText vcodeEdit;
    private EditText passwordEdit;
    private Button vcodeButton;
    private Button registerButton;

    public RegisterActivity() {
        super(LOG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.register_activity, (ViewGroup) findViewById(R.id.content), true);

        // Every check below compares only with REGTYPE_FIND_PASSWORD, so any other value acts as
        // registration.
        regType = getIntent().getIntExtra(REGTYPE_KEY, REGTYPE_REGISTER);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(regType == REGTYPE_FIND_PASSWORD ? "找回密码" : "注册");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);

        String id = getIntent().getStringExtra(PROMOTION_ID_KEY);
        if (id != null) {
            promotionId = id;
        }

        phoneEdit = (EditText) findViewById(R.id.register_phone);
        vcodeEdit = (EditText) findViewById(R.id.register_vcode);
        passwordEdit = (EditText) findViewById(R.id.register_password);

        vcodeButton = (Button) findViewById(R.id.register_get_vcode_btn);
        vcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVcode();
            }
        });

        registerButton = (Button) findViewById(R.id.register_btn);
        if (regType == REGTYPE_FIND_PASSWORD) {
            passwordEdit.setHint("新密码");
            registerButton.setText("确定");
        }
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    protected Fragment createFragment() {
        // 注册表单直接放在内容区
        return null;
    }

    private void sendVcode() {
        String phone = phoneEdit.getText().toString().trim();
        // A code is sent only for a number that passes ResponseUtil's check. The button then stays
        // disabled until onVcodeResult.
        if (!ResponseUtil.isPhoneNumber(phone)) {
            ToastUtil.show(this, "请输入正确的手机号");
            return;
        }

        vcodeButton.setEnabled(false);
        if (regType == REGTYPE_FIND_PASSWORD) {
            GameApp.getAccountRegistrar(this).sendFindPasswordVcode(phone, this);
        } else {
            GameApp.getAccountRegistrar(this).sendRegisterVcode(phone, this);
        }
    }

    private void register() {
        String phone = phoneEdit.getText().toString().trim();
        if (!ResponseUtil.isPhoneNumber(phone)) {
            ToastUtil.show(this, "请输入正确的手机号");
            return;
        }
        if (vcodeEdit.getText().length() == 0) {
            ToastUtil.show(this, "请输入验证码");
            return;
        }
        // Length is counted on the raw text, so "12345" is rejected and "123456" accepted. The
        // code is only checked for being non-empty.
        if (passwordEdit.getText().length() < 6) {
            ToastUtil.show(this, "密码不能少于6位");
            return;
        }

        // The phone is trimmed, while the code and password are sent as typed. onAccountResult
        // reads phone and password from the fields again rather than from this request.
        AccountRegistrar.AccountRequest request = new AccountRegistrar.AccountRequest();
        request.userId = phone;
        request.vcode = vcodeEdit.getText().toString();
        request.password = passwordEdit.getText().toString();
        request.tuiguangId = promotionId;

        // The button is re-enabled only on failure; on success the activity finishes in both login
        // branches.
        registerButton.setEnabled(false);
        if (regType == REGTYPE_FIND_PASSWORD) {
            GameApp.getAccountRegistrar(this).findPassword(request, this);
        } else {
            GameApp.getAccountRegistrar(this).register(request, this);
        }
    }

    @Override
    public void onVcodeResult(boolean success, String errorMessage) {
        if (isFinishing()) {
            return;
        }
        vcodeButton.setEnabled(true);
        // On failure the registrar's message is shown as it is.
        ToastUtil.show(this, success ? "验证码已发送" : errorMessage);
    }

    @Override
    public void onRegisterResult(boolean success, String errorMessage) {
        onAccountResult(success, errorMessage);
    }

    /**
     * 注册或找回密码的结果：成功后用这个手机号和新密码登录
     */
    private void onAccountResult(boolean success, String errorMessage) {
        if (isFinishing()) {
            return;
        }
        // The registrar's message is shown in both cases, so the success text also comes from the
        // registrar.
        ToastUtil.show(this, errorMessage);
        if (!success) {
            registerButton.setEnabled(true);
            return;
        }

        // 注册（或设置新密码）成功，用新账号登录
        String userId = phoneEdit.getText().toString().trim();
        // The password is encoded the same way LoginActivity encodes it before logging in.
        String password = ResponseUtil.encodePassword(passwordEdit.getText().toString());
        GameApp.getLoginManager(this).login(userId, password, new PriceInputPanel.ResponseCallback() {
            @Override
            public void onResponse(int errorCode, @Nullable UserInfo userInfo, @Nullable String errorMsg) {
                if (isFinishing()) {
                    return;
                }
                if (errorCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                    // Sets RESULT_LOGIN and finishes. When LoginActivity started this screen, it
                    // then finishes with the same result.
                    LoginActivity.onLoggedIn(RegisterActivity.this);
                } else {
                    // 登录失败时回到登录界面由用户再登录
                    ToastUtil.show(RegisterActivity.this, (errorMsg == null || errorMsg.isEmpty()) ? "登录失败" : errorMsg);
                    finish();
                }
            }
        });
    }

    @Override
    public void onModifyPasswordResult(boolean success, String errorMessage) {
    }

    @Override
    public void onSetPasswordResult(boolean success, String errorMessage) {
        // Find-password success is handled exactly like registration, including the automatic
        // login.
        onAccountResult(success, errorMessage);
    }
}
