/*
 * Lets a seller manage a studio: it shows the studio name, lets the user set it while it is still
 * empty, lists the members, invites a user by id and kicks members after a confirmation.
 * createView inflates the layout, builds the title bar and calls initViews, which starts the
 * member list request. A successful invite or kick reloads that list through loadMemberList.
 * parseMemberList clears and refills the shared studioMembers list, and MemberAdapter renders it.
 * The cached user info from the account manager decides whether the name can be edited, and it is
 * updated after a successful rename.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卖家工作室管理
 */

public class StudioMageFgt extends FragmentRoot {
    /**
     * Root of the inflated layout. Every findViewById here goes through it, including the lookups
     * in network callbacks and the adapter, so createView must set it before any of them run.
     */
    View rootView;
    /**
     * Shared state: parseMemberList clears and refills it, and MemberAdapter reads it for the row
     * count and for binding each row by position.
     */
    ArrayList<MemberInfo> studioMembers = new ArrayList<MemberInfo>();
    /**
     * Stays null until the first load that yields at least one member. refreshAdapter uses null to
     * choose between attaching a new adapter and notifying the existing one.
     */
    MemberAdapter memberAdapter = null;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.studio_mage_fgt, container, false);

        setupTitleBar();
        initViews();

        return rootView;
    }

    @Override
    public void onRefresh(int root) {
        // Only the title bar is rebuilt on refresh; the member list keeps what was last loaded.
        setupTitleBar();
    }

    void initViews() {

        // The list request is started before the name views are set up. Its callback runs later,
        // so this order does not affect the views below.
        loadMemberList();
        //set 工作室名称
        String studioName = GameApp.getAccountManager(getActivity()).getUserInfo().getStudioName();

        // An empty cached name means none was set yet, so the set button is shown and the field
        // stays editable. A non-empty name is shown read-only, and the set button keeps the
        // visibility it has in the layout.
        if (studioName.isEmpty()) {
            Button setStudioNameBtn = (Button) rootView.findViewById(R.id.set_studio_name_btn);
            setStudioNameBtn.setVisibility(View.VISIBLE);
            setStudioNameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateStudioName();
                }
            });
        } else {
            EditText studioNameTextView = (EditText) rootView.findViewById(R.id.studio_name);
            studioNameTextView.setText(studioName);
            studioNameTextView.setEnabled(false);
        }

        Button addStudioMemberBtn = (Button) rootView.findViewById(R.id.add_studio_member_btn);
        addStudioMemberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView addMemberUserId = (TextView) rootView.findViewById(R.id.add_member_userid);
                String userId = addMemberUserId.getText().toString();
                // Only emptiness is checked, so any non-empty text is sent as the user id.
                if (userId.isEmpty()) {
                    ToastUtil.show(getActivity(), "输入有误！");
                } else {
                    joinStudio(userId);
                }
            }
        });
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("工作室管理");
        // The right-hand icon reloads the member list.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshMembers();
            }
        });
    }

    void refreshMembers() {
        loadMemberList();
    }

    //加载工作室人员列表
    void loadMemberList() {
        // Both callbacks below call hideLoading to end this state. A false result stops the
        // callback before it touches any view.
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/studio_member_list";
        // No header and no params are sent. onResult only ends the loading state, so a failed
        // request leaves the current rows on screen.
        GameApp.getApiClient(getActivity()).get2(url, null, null, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String content) {
                if (!hideLoading()) {
                    return;
                }

                parseMemberList(content);
            }

            @Override
            public void onResult(int resultCode, String message) {
                if (!hideLoading()) {
                    return;
                }
            }
        });
    }

    void parseMemberList(String content) {
        try {
            // The list is cleared before parsing. A response that is not a success leaves it
            // empty, and a JSONException keeps only the members read before it was thrown.
            studioMembers.clear();
            JSONObject json = new JSONObject(content);
            if (ResponseUtil.isSuccess(json, null)) {
                JSONArray jsonArray = json.getJSONArray("items");
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    MemberInfo memberInfo = new MemberInfo();
                    memberInfo.uuid = JsonUtil.getString(jsonObject, "uuid");
                    memberInfo.userId = JsonUtil.getString(jsonObject, "userid");
                    memberInfo.studioUuid = JsonUtil.getString(jsonObject, "studio_uuid");
                    memberInfo.nickname = JsonUtil.getString(jsonObject, "nickname");
                    memberInfo.studioName = JsonUtil.getString(jsonObject, "studio_name");
                    memberInfo.webName= JsonUtil.getString(jsonObject, "webname");
                    memberInfo.state = JsonUtil.getInt(jsonObject, "state");
                    studioMembers.add(memberInfo);
                }
            }

            // This runs for both success and failure responses. When the JSON cannot be parsed,
            // the catch block below notifies the adapter instead.
            refreshAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
            refreshAdapter();
        }
    }

    void refreshAdapter() {
        // Example: a first load with zero members creates no adapter; a later load with two
        // members attaches one then. Once attached, each reload only notifies it, so a list that
        // became empty shows no rows.
        if (memberAdapter == null) {
            if (studioMembers.size() > 0) {
                ListView listView = (ListView)rootView.findViewById(R.id.studio_member_list);
                listView.setFocusable(false);
                memberAdapter = new MemberAdapter();
                listView.setAdapter(memberAdapter);
            }
        }
        else {
            memberAdapter.notifyDataSetChanged();
        }
    }

    void updateStudioName() {
        // Both values are final so the callback can read the entered name and disable this same
        // field once the request returns.
        final EditText studioNameTextView = (EditText) rootView.findViewById(R.id.studio_name);
        final String studioName = studioNameTextView.getText().toString();
        if (studioName.isEmpty()) {
            ToastUtil.show(getActivity(), "请输入正确的工作室名称");
            return;
        }

        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/update_studio_name";

        ParamList params = new ParamList();
        params.addParam("studio_name", studioName);

        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, String message) {
                if (!hideLoading()) {
                    return;
                }
                // Only on success is the cached user info updated, so later opens of this screen
                // show the name read-only.
                if (resultCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), "设置成功");
                    //更新用户信息中的工作室名称
                    GameApp.getAccountManager(getActivity()).getUserInfo().setStudioName(studioName);
                    //隐藏 设置按钮
                    Button setStudioNameBtn = (Button) rootView.findViewById(R.id.set_studio_name_btn);
                    setStudioNameBtn.setVisibility(View.GONE);

                    // Disabling the field after a successful set matches the read-only branch in
                    // initViews.
                    studioNameTextView.setEnabled(false);
                }
                else {
                    ToastUtil.show(getActivity(), message);
                }
            }
        });
    }

    void joinStudio(String userId) {
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/join_studio";

        ParamList params = new ParamList();
        params.addParam("userid", userId);

        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, String message) {
                if (!hideLoading()) {
                    return;
                }
                // On success the list is reloaded through loadMemberList, so the rows reflect the
                // membership the server now returns.
                if (resultCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), "邀请成功");
                    //重新加载工作室成员列表
                    loadMemberList();
                }
                else {
                    ToastUtil.show(getActivity(), message);
                }
            }
        });
    }

    /**
     * Renders studioMembers by position. Rows are not selectable because isEnabled is false, and
     * getItem returns null, so the row data is always read straight from the list.
     */
    private class MemberAdapter extends BaseAdapter {
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return studioMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView() {
            return LayoutInflater.from(getActivity()).inflate(R.layout.studio_member_listitem, null);
        }

        private void bindItemView(View view, int position) {
            // The row's webname view is filled with nickname, while the kick confirmation text
            // uses webName.
            final MemberInfo memberInfo = studioMembers.get(position);
            ((TextView)view.findViewById(R.id.member_webname)).setText(memberInfo.nickname);
            ((TextView)view.findViewById(R.id.member_userid)).setText(memberInfo.getDisplayUserId());

            final Button button = (Button)view.findViewById(R.id.delete_studio_member_btn);
            // State 1 rows get a plain 待确认 label with no action. Every other state gets the kick
            // button.
            if (memberInfo.state == 1) {
                button.setBackground(null);
                button.setText("待确认");
                button.setTextColor(getResources().getColor(R.color.apptipcolor));
                //复用的视图可能带有踢出监听
                button.setOnClickListener(null);
            }
            else {
                button.setBackground(getResources().getDrawable(R.drawable.bt_common_select));
                button.setText("踢出");
                button.setTextColor(getResources().getColor(R.color.white));
                // A new listener is set on each bind, so the memberInfo it captures is always the
                // entry this row now shows.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The popup is anchored to rootView. The kick request is sent only from
                        // onConfirm, and cancel does nothing.
                        new ConfirmPopupWnd(getActivity(), "确定要把" + memberInfo.webName + "踢出工作室", new ConfirmPopupWnd.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/shot_off_studio_member";

                                ParamList params = new ParamList();
                                // The member is named by its own uuid together with the studio
                                // uuid from the same list entry.
                                params.addParam("uuid", memberInfo.uuid);
                                params.addParam("studio_uuid", memberInfo.studioUuid);

                                // No loading state is shown for this request, so its result is
                                // handled without hideLoading.
                                GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(int resultCode, String message) {
                                        if (resultCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                                            ToastUtil.show(getActivity(), "踢出成功");
                                            //重新加载工作室成员列表
                                            loadMemberList();
                                        }
                                        else {
                                            ToastUtil.show(getActivity(), message);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show(rootView);
                    }
                });
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it comes and then fully re-bound, including the button's
            // look and its listener.
            if (convertView == null) {
                convertView = createItemView();
            }

            bindItemView(convertView, position);

            return convertView;
        }
    }

    /**
     * Holds one member entry parsed from items. A state of 1 selects the 待确认 row layout.
     */
    public static class MemberInfo {
        public String uuid;
        public String userId;
        public String studioUuid;
        public String nickname;
        public String studioName;
        public String webName;
        public int state;

        /**
         * Returns the id as stored; an empty id gives an empty string.
         */
        public String getDisplayUserId() {
            return this.userId.isEmpty() ? "" : this.userId;
        }
    }
}
