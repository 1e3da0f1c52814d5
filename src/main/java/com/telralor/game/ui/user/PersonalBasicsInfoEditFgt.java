/*
 * Edits the user's nickname, QQ, WeChat, mail and optional live-streaming platform and room
 * number. On creation the form is built and the user info is requested behind a loading indicator;
 * setBusy from that request fills the form from the loaded UserInfoManager. The OK button runs
 * save, which validates the input, writes every field into the manager and sends an update naming
 * those keys. onSaveResult shows a toast; on success it copies the nickname and streaming checkbox
 * into the cached UserInfo, posts AppSession.CHANGE_3 and leaves the page.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.ResultListener;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.account2.UserInfoManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalBasicsInfoEditFgt extends FragmentRoot{
	View rootView = null;

    EditText nicknameEdit;
    EditText qqEdit;
    EditText weixinEdit;
    EditText mailEdit;
    EditText zhiboNumberEdit;
    /**
     * Platform picker that lists every entry in zhiboPlatforms.
     */
    SuperAutoComplete zhiboPlatformEdit;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.personal_basics_edit_info, null);

        setupTitleBar();
        bindViews();
        setupZhiboViews();

        registerCallback();

		return rootView;
	}
	
	private void registerCallback() {
        // The indicator stays up until the load reports back through setBusy.
        showLoading(true, false);
        // The same listener type serves both loading and saving. The load reports only through
        // setBusy: updateUserInfo replaces this listener before any showResult is sent.
        GameApp.getAccountManager(getActivity()).requestUserInfo(new ResultListener() {
			@Override
			public boolean isEnabled() {
				// Reports whether this fragment is still active.
				return PersonalBasicsInfoEditFgt.this.isActive();
			}

			@Override
			public void setBusy(boolean reloaded) {
				// The indicator is hidden before filling, so the form is visible as it is
				// populated.
				showLoading(false, false);
				fillForm(reloaded);
			}

			@Override
			public void showResult(boolean succeed, String error) {
                onSaveResult(succeed, error);
			}
    	});
	}

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("完善个人信息");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

	@Override
	public void onRefresh(int orientation) {
		this.setupTitleBar();
	}

    private void bindViews() {
        nicknameEdit = (EditText) rootView.findViewById(R.id.personal_nickname);
        qqEdit = (EditText) rootView.findViewById(R.id.personal_qq);
        weixinEdit = (EditText) rootView.findViewById(R.id.personal_weixin);
        mailEdit = (EditText) rootView.findViewById(R.id.personal_mail);
        zhiboNumberEdit = (EditText) rootView.findViewById(R.id.personal_zhibo_number);
    }

    private void setupZhiboViews() {

        LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.personal_zhibo_open_ll);
        // Tapping anywhere on the row toggles the streaming checkbox.
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.personal_zhibo_cb);
                checkBox.setChecked(!checkBox.isChecked());

            }

        });

        // The first platform is the default until fillForm replaces it with saved data.
        final String [] zhiboPlatforms = { "斗鱼", "熊猫", "战旗",  "虎牙", "龙珠", "全民", "悟空", "触手" };
        zhiboPlatformEdit = (SuperAutoComplete) rootView.findViewById(R.id.personal_zhibo_platform);
        zhiboPlatformEdit.setShowAllListAlways(true);
        zhiboPlatformEdit.setStringItems(zhiboPlatforms, null);
        zhiboPlatformEdit.setText(zhiboPlatforms[0]);

        Button button = (Button) rootView.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }

        });
    }

	/**
	 * Does nothing unless the fragment is active and bReload is true. getValue must return
	 * non-null strings here, because isEmpty is called on the streaming values.
	 */
	public void fillForm(boolean bReload) {
		if (this.isActive() == false) {
			return;
		}

		if (bReload) {
            UserInfoManager data = GameApp.getAccountManager(getActivity()).getLoadedUserInfoManager();
            nicknameEdit.setText(data.getValue("nickname"));
            qqEdit.setText(data.getValue("qq"));
            weixinEdit.setText(data.getValue("weixin"));
            mailEdit.setText(data.getValue("mail"));

            String zhiBoPlatform = data.getValue("zhibo_platform");
            String zhiBoNumber = data.getValue("zhibo_number");
            // The streaming fields and checkbox are restored only when both values are non-empty.
            // For example, platform "斗鱼" with an empty number leaves the default platform and an
            // unchanged checkbox.
            if (!zhiBoPlatform.isEmpty() && !zhiBoNumber.isEmpty()) {
                zhiboPlatformEdit.setText(zhiBoPlatform);
                zhiboNumberEdit.setText(zhiBoNumber);
                ((CheckBox) rootView.findViewById(R.id.personal_zhibo_cb)).setChecked(true);
            }
		}
	}

	public void onSaveResult(boolean succeed, String msg) {
		// The indicator is hidden before the active check, so it is cleared even if the page has
		// gone away.
		showLoading(false, false);
		if (this.isActive() == false) {
			return;
		}
        // On failure the toast shows the message passed in by the listener.
        ToastUtil.show(getActivity(), succeed ? "更新成功" : msg);

        if (succeed) {
			// Only the nickname and streaming flag go into the cached UserInfo; the other fields
			// were already written into UserInfoManager by save.
			UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();

			userInfo.nickname = nicknameEdit.getText().toString();

            // The local zhiboOpen flag follows the checkbox state.
            userInfo.zhiboEnabled = ((CheckBox) rootView.findViewById(R.id.personal_zhibo_cb)).isChecked();
			// Other parts of the app are notified of the change before this page closes.
			AppSession.notifyChange(AppSession.CHANGE_3);
			this.getActivity().onBackPressed();
		}
	}


    private void save() {

        // validateInput shows its own toast for the first failed rule.
        if (!validateInput()) {
            return;
        }

        String zhiBoPlatform = "";
        String zhiBoNumber = "";
        // When the box is unchecked, both streaming values are sent as empty strings, which clears
        // any saved platform and number.
        if (((CheckBox) rootView.findViewById(R.id.personal_zhibo_cb)).isChecked()) {   // checked
            zhiBoPlatform = zhiboPlatformEdit.getText().toString();
            zhiBoNumber = zhiboNumberEdit.getText().toString();
            if (zhiBoNumber.isEmpty()) {
                ToastUtil.show(getActivity(), "房间号没填写!");
                return;
            }
        }


		ArrayList<String> updatePara = new ArrayList<String>();

        // Without a loaded manager, save sends nothing.
        UserInfoManager data = GameApp.getAccountManager(getActivity()).getLoadedUserInfoManager();
		if (data != null) {
			String value = "";
			// 昵称
			value = nicknameEdit.getText().toString();
            // Each value is written into the manager first; updatePara records which keys the
            // update request should carry.
            data.setValue("nickname", value);
            updatePara.add("nickname");

			// qq
			value = qqEdit.getText().toString();
            data.setValue("qq", value);
            updatePara.add("qq");

			// weixin
			value = weixinEdit.getText().toString();
            data.setValue("weixin", value);
            updatePara.add("weixin");

			// mail
			value = mailEdit.getText().toString();
            data.setValue("mail", value);
            updatePara.add("mail");

            // zhibo_platform
            data.setValue("zhibo_platform", zhiBoPlatform);
            updatePara.add("zhibo_platform");

            // zhibo_number
            data.setValue("zhibo_number", zhiBoNumber);
            updatePara.add("zhibo_number");

			// updateUserInfo takes the key list as an array.
			String []updateList = new String[updatePara.size()];
			updatePara.toArray(updateList);

			// The indicator stays up until onSaveResult hides it.
			this.showLoading(true, false);
            data.updateUserInfo(new ResultListener() {
                @Override
                public boolean isEnabled() {
                    return PersonalBasicsInfoEditFgt.this.isActive();
                }

                @Override
                public void setBusy(boolean reloaded) {
                    // The form is refilled only when the update reports a reload.
                    fillForm(reloaded);
                }

                @Override
                public void showResult(boolean succeed, String error) {
                    onSaveResult(succeed, error);
                }
            }, updateList);
		}

	}

    /**
     * Checks run in order and stop at the first failure: nickname non-empty and without "工作室", QQ
     * non-empty, mail empty or accepted by isEmail. WeChat is not checked.
     */
    private boolean validateInput() {
        // 昵称
        String nickName = nicknameEdit.getText().toString();
        if (nickName.isEmpty()) {
            ToastUtil.show(getActivity(), "昵称不能为空!");
            return false;
        }
        // For example, the nickname "我的工作室" is rejected.
        if (nickName.indexOf("工作室") != -1) {
            ToastUtil.show(getActivity(), "昵称有误!");
            return false;
        }
        // qq
        String qq = qqEdit.getText().toString();
        if (qq.isEmpty()) {
            ToastUtil.show(getActivity(), "QQ不能为空!");
            return false;
        }

        // mail
        String mail = mailEdit.getText().toString();
        if (!mail.isEmpty() && !isEmail(mail)) {
            ToastUtil.show(getActivity(), "邮箱地址不正确!");
            return false;
        }

        return true;
    }
    private boolean isEmail(String email) {
        boolean flag = false;
        if(!email.isEmpty()){
            // 正则表达式的模式
            String regex = "\\w+@(\\w+.)+[a-z]{2,3}";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(email);
            if(m.matches()){
                flag = true;
                // The result is printed to standard output as well as returned.
                System.out.println("有效邮件地址");
            }else{
                System.out.println("无效邮件地址");
            }
        }
        return flag;
    }

}
