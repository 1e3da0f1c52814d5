/*
 * Lets the user enter a real name and ID card number and submits them through the loaded
 * UserInfoManager, optionally together with shop details when applying to become a seller.
 * setShopData must run before createView, because newShop picks the button and title labels there,
 * while a non-null shopData decides what is submitted and how the page closes. createView wires
 * the fields and calls loadUserInfo, which fills them from the fetched user info. save validates
 * the input, writes the values into the manager and sends only those keys; onSaveResult handles
 * the reply.
 */
package com.telralor.game.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.ResultListener;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.account2.UserInfoManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.SellOptionData;

import java.util.ArrayList;

/**
 * 取现信息（真实姓名、身份证号）填写页面，添加成功后不能修改。
 * 开通卖家时由店铺信息页面带着店铺资料打开，店铺资料随取现信息一起提交。
 */
public class PersonalWithdrawInfoEditFgt extends FragmentRoot {

    View rootView = null;
    EditText realNameEdit;
    EditText idcardEdit;

    private SellOptionData shopData = null;
    /**
     * Only changes labels; what is submitted and how the page closes depend on shopData being
     * non-null.
     */
    private boolean newShop = false;

    /**
     * 开通卖家申请：店铺名称(titleText)、简介(detailText)、Logo(subtitleText)
     */
    public void setShopData(SellOptionData data, boolean newShop) {
        this.shopData = data;
        this.newShop = newShop;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.personal_withdraw_info_edit, null);

        setupTitleBar();

        realNameEdit = (EditText) rootView.findViewById(R.id.withdraw_real_name);
        idcardEdit = (EditText) rootView.findViewById(R.id.withdraw_idcard);

        Button button = (Button) rootView.findViewById(R.id.btn_ok);
        button.setText(newShop ? "提交申请" : "保存");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // The fields stay empty until the request answers; setBusy fills them.
        loadUserInfo();

        return rootView;
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle(newShop ? "开通卖家申请" : "取现信息");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int type) {
        setupTitleBar();
    }

    private void loadUserInfo() {
        // The indicator is hidden in setBusy when the request ends.
        showLoading(true, false);
        GameApp.getAccountManager(getActivity()).requestUserInfo(new ResultListener() {
            @Override
            public boolean isEnabled() {
                return PersonalWithdrawInfoEditFgt.this.isActive();
            }

            @Override
            public void setBusy(boolean loaded) {
                showLoading(false, false);
                UserInfoManager data = GameApp.getAccountManager(getActivity()).getLoadedUserInfoManager();
                // Fields are filled only when loading succeeded and the manager exists; otherwise
                // they keep whatever was typed.
                if (loaded && data != null) {
                    realNameEdit.setText(data.getValue(UserInfoManager.KEY_REAL_NAME));
                    idcardEdit.setText(data.getValue(UserInfoManager.KEY_IDCARD));
                }
            }

            @Override
            public void showResult(boolean success, String message) {
                onSaveResult(success, message);
            }
        });
    }

    private void save() {
        final String realName = realNameEdit.getText().toString().trim();
        String idcard = idcardEdit.getText().toString().trim();
        // Both values are trimmed first, so a name of only spaces counts as empty.
        if (realName.isEmpty()) {
            ToastUtil.show(getActivity(), "真实姓名不能为空!");
            return;
        }
        // 身份证号 15 或 18 位
        if (idcard.length() != 15 && idcard.length() != 18) {
            ToastUtil.show(getActivity(), "身份证号码不正确!");
            return;
        }

        UserInfoManager data = GameApp.getAccountManager(getActivity()).getLoadedUserInfoManager();
        // Without a loaded manager nothing is saved; a fresh load starts and the user has to press
        // the button again.
        if (data == null) {
            ToastUtil.show(getActivity(), "个人信息还未加载，请稍后再试");
            loadUserInfo();
            return;
        }

        // Each key added here names a value just set on the manager, so the update sends exactly
        // these fields.
        ArrayList<String> keys = new ArrayList<String>();
        data.setSensitiveValue(UserInfoManager.KEY_REAL_NAME, realName);
        keys.add(UserInfoManager.KEY_REAL_NAME);
        data.setSensitiveValue(UserInfoManager.KEY_IDCARD, idcard);
        keys.add(UserInfoManager.KEY_IDCARD);

        // 开通卖家申请: 店铺资料一起提交
        if (shopData != null) {
            data.setValue("shop_name", shopData.titleText);
            keys.add("shop_name");
            data.setValue("shop_intro", shopData.detailText);
            keys.add("shop_intro");
            data.setValue("shop_logo", shopData.subtitleText);
            keys.add("shop_logo");
        }

        String[] updateList = new String[keys.size()];
        keys.toArray(updateList);

        showLoading(true, false);
        data.updateUserKeyInfo(new ResultListener() {
            @Override
            public boolean isEnabled() {
                return PersonalWithdrawInfoEditFgt.this.isActive();
            }

            // Left empty: the loading indicator is cleared in onSaveResult instead.
            @Override
            public void setBusy(boolean isBusy) {
            }

            @Override
            public void showResult(boolean success, String message) {
                onSaveResult(success, message);
            }
        }, updateList);
    }

    void onSaveResult(boolean success, String msg) {
        // Hidden before the active check, so the indicator is cleared in either case.
        showLoading(false, false);
        if (!isActive()) {
            return;
        }

        if (!success) {
            // An empty server message falls back to a generic failure text.
            ToastUtil.show(getActivity(), msg.isEmpty() ? "保存失败" : msg);
            return;
        }

        // The cached UserInfo gets the trimmed name and state 1, then AppSession announces the
        // change.
        UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();
        userInfo.realName = realNameEdit.getText().toString().trim();
        userInfo.withdrawInfoState = 1;
        AppSession.notifyChange(AppSession.CHANGE_3);

        if (shopData != null) {
            // 申请已提交: 结束开通卖家的页面
            ToastUtil.show(getActivity(), "申请已提交，请耐心等待审核");
            // RESULT_OK plus finish closes the whole activity and reports success to whoever
            // started it.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            ToastUtil.show(getActivity(), "保存成功");
            // A plain edit only goes back to the previous page.
            getActivity().onBackPressed();
        }
    }
}
