/*
 * Screen that lets a signed-in user change their login password. It has two password fields, each
 * paired with a visibility switch, and a submit button. One shared switchListener maps whichever
 * switch fired to slot 0 (old) or 1 (new) and flips the matching field between masked and plain
 * text. Submitting validates both fields, disables the button and sends the user id with the old
 * and new passwords to the account registrar. onModifyPasswordResult then re-enables the button,
 * shows the outcome and leaves the screen on success.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.chongnengbase.ui.SwitchView;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.AccountRegistrar;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

import org.apache.log4j.Logger;

// 修改登录密码
public class ModifyLoginPswdFragment extends FragmentRoot implements AccountRegistrar.AccountCallback {
    private static final Logger logger = Logger.getLogger(ModifyLoginPswdFragment.class);

    View rootView;

    /**
     * Slot indexes shared by pswdEdits and pswdSwitches, so entry 0 of both arrays belongs to the
     * old password and entry 1 to the new one.
     */
    private final int oldPswdIndex = 0;
    private final int newPswdIndex = 1;
    EditDelCtrl[] pswdEdits = new EditDelCtrl[2];
    SwitchView[] pswdSwitches = new SwitchView[2];

    public ModifyLoginPswdFragment() {
        super(logger);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; bindViews and bindListeners look up their children in
        // rootView, so this must run before them.
        rootView = inflater.inflate(R.layout.modify_login_pswd, null);

        setupTitleBar();

        bindViews();

        bindListeners();

        return rootView;
    }

    /**
     * Builds a new TitleBar from the activity each time it is called; onRefresh calls it again so
     * the title, back button and hidden right slot are reapplied on every refresh.
     */
    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("修改登录密码");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int retryFlag) {
        setupTitleBar();
    }

    private void bindViews() {
        pswdEdits[oldPswdIndex] = (EditDelCtrl) rootView.findViewById(R.id.old_pswd);
        pswdEdits[newPswdIndex] = (EditDelCtrl) rootView.findViewById(R.id.new_pswd);

        pswdSwitches[oldPswdIndex] = (SwitchView) rootView.findViewById(R.id.old_pswd_switch);
        pswdSwitches[newPswdIndex] = (SwitchView) rootView.findViewById(R.id.new_pswd_switch);
    }


    private void bindListeners() {
        Button btnOK = (Button) rootView.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitModify();
            }
        });

        // Both switches share one listener object, and toggle tells them apart by identity.
        for (int i = 0; i < pswdSwitches.length; ++i) {
            pswdSwitches[i].setOnStateChangedListener(switchListener);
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

        private void toggle(View switchView, boolean pswdVisible) {
            // Any switch other than the old-password one is treated as the new-password switch,
            // which holds because only the two switches in pswdSwitches are given this listener.
            int index = ((switchView == pswdSwitches[oldPswdIndex]) ? oldPswdIndex : newPswdIndex);
            // 更新开关状态
            pswdSwitches[index].setState(pswdVisible ? 4 : 1);
            // 修改显示框模式
            setPswdMasked(index, !pswdVisible);
        }
    };


    /**
     * Swaps only the text-variation bits of the field's input type between PASSWORD and
     * VISIBLE_PASSWORD and keeps the class and flag bits. Setting the input type can move the
     * cursor, so the selection is read first and put back, but only while the field has focus.
     */
    private void setPswdMasked(int index, boolean masked) {
        EditText edit = pswdEdits[index].getEdit();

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
     * If validation fails nothing is sent and the button stays enabled; otherwise the button is
     * disabled to block a second submit until onModifyPasswordResult re-enables it.
     */
    private void submitModify() {
        if (!validateInput()) {
            return;
        }

        Button btnOK = (Button) rootView.findViewById(R.id.btn_ok);
        btnOK.setEnabled(false);

        AccountRegistrar.AccountRequest request = new AccountRegistrar.AccountRequest();
        request.userId = GameApp.getAccountManager(this.getActivity()).getUserInfo().getUserId();
        request.oldPassword = pswdEdits[oldPswdIndex].getText().toString();
        request.password = pswdEdits[newPswdIndex].getText().toString();
        GameApp.getAccountRegistrar(this.getActivity()).modifyPassword(request, this);
    }

    /**
     * Checks the old password, then the new one, and stops at the first failure with a toast
     * naming that field. If both are empty, only the old-password message shows. A 5-character
     * input fails the length rule and a 6-character one passes.
     */
    private boolean validateInput() {
        EditDelCtrl[] edits = {pswdEdits[oldPswdIndex], pswdEdits[newPswdIndex]};
        String[] titles = {"旧密码", "新密码"};
        for (int i = 0; i < edits.length; ++i) {
            String input = edits[i].getText().toString();
            if (input.isEmpty()) {
                String err = titles[i] + "不能为空!";
                ToastUtil.show(this.getActivity(), err);
                return false;
            }

            if (input.length() < 6) {
                String err = titles[i] + "长度不能小于6位!";
                ToastUtil.show(this.getActivity(), err);
                return false;
            }
        }

        if (pswdEdits[newPswdIndex].getText().length() < 6) {
            String err = "密码长度需要6个字符以上";
            ToastUtil.show(this.getActivity(), err);
            return false;
        }

        return true;
    }

    /**
     * Only the modify-password callback does work on this screen; the other callbacks of the
     * interface are left empty.
     */
    @Override
    public void onVcodeResult(boolean bSuccess, String resultInfo) {

    }

    @Override
    public void onRegisterResult(boolean bSuccess, String resultInfo) {

    }

    @Override
    public void onSetPasswordResult(boolean bSuccess, String resultInfo) {

    }

    @Override
    public void onModifyPasswordResult(boolean bSuccess, String resultInfo) {
        // The reply can arrive after the fragment has lost its activity; returning early avoids a
        // null activity for the toast and the back navigation.
        if (this.getActivity() == null) {
            return;
        }
        String errInfo = resultInfo;
        // A failure with null or empty text gets a fallback message; on success resultInfo is
        // shown as given.
        if (!bSuccess && (resultInfo == null || resultInfo.length() == 0)) {
            errInfo = "修改密码失败了:(";
        }

        ToastUtil.show(this.getActivity(), errInfo);

        Button btnOK = (Button) rootView.findViewById(R.id.btn_ok);
        btnOK.setEnabled(true);

        // The screen is left through the activity's back handling only on success, so after a
        // failure the user stays with the inputs intact.
        if (bSuccess) {
            this.getActivity().onBackPressed();
        }
    }
}
