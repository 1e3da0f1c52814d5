/*
 * Shows a login form inside this title-bar activity, checks that account and password are not
 * empty, and sends the encoded password to the login manager. On success it signals an account
 * change, sets RESULT_LOGIN and finishes. Register and find-password both open RegisterActivity
 * with REQUEST_CODE_REGISTER. When that activity reports RESULT_LOGIN, this one finishes with the
 * same result, so a startLogin caller gets RESULT_LOGIN from any of the three paths.
 */
package com.telralor.game.ui.login;

import android.app.Activity;
import android.content.Intent;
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
import com.telralor.game.master.account.PriceInputPanel;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.TitlebarActivityRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.ResponseUtil;

import org.apache.log4j.Logger;

/**
 * 登录界面：手机号(账号) + 密码登录，登录成功后以结果 1 返回；可转到注册、找回密码界面
 */
public class LoginActivity extends TitlebarActivityRoot {
    private static final Logger LOG = Logger.getLogger(LoginActivity.class);

    /**
     * 登录请求码，登录成功的结果码为 RESULT_LOGIN
     */
    public static final int REQUEST_CODE_LOGIN = 257;
    /**
     * The same code is set by onLoggedIn for RegisterActivity too, and onActivityResult checks it
     * to turn a register success into a login success.
     */
    public static final int RESULT_LOGIN = 1;

    /**
     * Shared by register and find-password; only the result code decides whether to finish.
     */
    private static final int REQUEST_CODE_REGISTER = 258;

    private EditText userIdEdit;
    private EditText passwordEdit;
    private Button loginButton;

    public LoginActivity() {
        super(LOG);
    }

    /**
     * 打开登录界面；fragment 不为空时由该页面接收结果，否则由 activity 接收
     */
    public static void startLogin(Activity activity, @Nullable Fragment fragment) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // The result goes to whichever component starts the activity, so a fragment passed here
        // must handle REQUEST_CODE_LOGIN in its own onActivityResult.
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else {
            activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // attachToRoot true adds the form to the container found by the content id right away.
        getLayoutInflater().inflate(R.layout.login_activity, (ViewGroup) findViewById(R.id.content), true);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle("登录");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);

        userIdEdit = (EditText) findViewById(R.id.login_user_id);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_CODE_REGISTER);
            }
        });

        findViewById(R.id.login_find_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The extra switches RegisterActivity into find-password mode. The request code is
                // the same as for register, so a success ends login in the same way.
                intent.putExtra(RegisterActivity.REGTYPE_KEY, RegisterActivity.REGTYPE_FIND_PASSWORD);
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
            }
        });
    }

    @Override
    protected Fragment createFragment() {
        // 登录表单直接放在内容区
        return null;
    }

    private void login() {
        // Only the account is trimmed; the password is used as typed, so spaces in it count.
        String userId = userIdEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (userId.isEmpty()) {
            ToastUtil.show(this, "请输入手机号");
            return;
        }
        if (password.isEmpty()) {
            ToastUtil.show(this, "请输入密码");
            return;
        }

        // The button stays disabled until the callback runs, so a second tap cannot send a second
        // request.
        loginButton.setEnabled(false);
        GameApp.getLoginManager(this).login(userId, ResponseUtil.encodePassword(password), new PriceInputPanel.ResponseCallback() {
            @Override
            public void onResponse(int errorCode, @Nullable UserInfo userInfo, @Nullable String errorMsg) {
                // The callback can arrive after the user has left, so views of a finishing
                // activity are not touched.
                if (isFinishing()) {
                    return;
                }
                loginButton.setEnabled(true);

                if (errorCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                    onLoggedIn(LoginActivity.this);
                } else {
                    // A generic message is shown when the server's message is null or empty.
                    ToastUtil.show(LoginActivity.this, (errorMsg == null || errorMsg.isEmpty()) ? "登录失败" : errorMsg);
                }
            }
        });
    }

    /**
     * 登录成功：账号变化通知各页面刷新，返回结果 1
     */
    static void onLoggedIn(Activity activity) {
        // Package-private and static so that RegisterActivity can end itself the same way after
        // its automatic login. Listeners are notified before the activity finishes.
        AppSession.notifyChange(AppSession.CHANGE_2);
        activity.setResult(RESULT_LOGIN);
        activity.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 注册（或找回密码）并登录成功后直接结束登录界面
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_LOGIN) {
            // The result must be set before finish for the caller to receive it.
            setResult(RESULT_LOGIN);
            finish();
        }
    }
}
