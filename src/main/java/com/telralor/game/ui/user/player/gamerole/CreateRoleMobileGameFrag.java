/*
 * Builds the role form for mobile games: an OS picked from a fixed list, a region picked through
 * the server-list binder, a server field and a typed role name. The base class drives loading and
 * submission, and this class only inflates the layout, binds the region once loading succeeds,
 * copies the four texts into the JSON and validates them.
 */
package com.telralor.game.ui.user.player.gamerole;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.ui.main.SuperAutoComplete;

/**
 * 建立游戏角色
 */

public class CreateRoleMobileGameFrag extends CreateRoleBaseFrag {

    SuperAutoComplete osSelect;
    SuperAutoComplete region;
    SuperAutoComplete server;
    EditText nameEdit;
    Button createButton;

    @Override
    public View createContentView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.role_glory_create_fgt, null);

        findViews();

        bindCreateButton();

        return rootView;
    }

    private void findViews() {
        nameEdit = (EditText) rootView.findViewById(R.id.role_name);

        osSelect = (SuperAutoComplete) rootView.findViewById(R.id.role_game_run_os);
        String[] str = new String[]{"", ""};
        // With the key listener removed the field can't be typed into, so only a listed entry can
        // be chosen.
        osSelect.clearKeyListener();
        osSelect.setStringItems(str, null);

        region = (SuperAutoComplete) rootView.findViewById(R.id.role_game_region);

        server = (SuperAutoComplete) rootView.findViewById(R.id.role_game_server);

        createButton = (Button) rootView.findViewById(R.id.role_create_btn);
    }

    @Override
    public void onLoadFinished(boolean result) {
        if (result) {
            // Passes 0 in place of the server view id that the other forms bind, so only the
            // region id is handed to the binder.
            sellerHelper.bindViews(rootView, R.id.role_game_region, 0);
        } else {
            ToastUtil.show(getActivity(), "");
        }
    }

    private void bindCreateButton() {
        rootView.findViewById(R.id.no_focus).requestFocus();

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCreateRole();
            }
        });
    }

    // 获得人物信息
    @Override
    public void fillRoleInfo(RoleInfo.RoleInfoJson roleInfo) {
        roleInfo.role = nameEdit.getText().toString();

        roleInfo.region = region.getText().toString();
        roleInfo.server = server.getText().toString();

        // gameOs is the extra field this form sends, and validateRoleInfo checks it second.
        roleInfo.gameOs = osSelect.getText().toString();
    }

    private boolean isViewPresent(@Nullable View v) {
        return (v != null)
                ? true
                : false;
    }

    private boolean isEmptyText(@Nullable String s) {
        return (s == null || s.isEmpty())
                ? true
                : false;
    }

    @Override
    public String validateRoleInfo(RoleInfo.RoleInfoJson roleInfo) {

        // Checks game, OS, role, region, then server, returning the first failure's message; null
        // means every field is filled.
        if (isEmptyText(roleInfo.game)) {
            return "错误:游戏不能为空!";
        } else if (isEmptyText(roleInfo.gameOs)) {
            return "错误:游戏平台不能为空!";
        } else if (isEmptyText(roleInfo.role)) {
            return "错误:角色不能为空";
        } else if (isEmptyText(roleInfo.region)) {
            return "错误:账号类型不能为空!";
        } else if (isEmptyText(roleInfo.server)) {
            return "错误:游戏服务器不能为空!";
        }
        return null;

    }

}
