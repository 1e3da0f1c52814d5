/*
 * Assigns an order to one member of the seller's studio. createView sets the title and starts
 * loading the member list. parseMemberList keeps only members whose state is 2 and then calls
 * bindOrderInfo, which shows the order number and handler text and fills an autocomplete with
 * "nickname   id" strings, preselecting the first. The distribute button maps the chosen text back
 * to a member by the part after its last space and posts the order number with that member's uuid.
 * studioMembers is the list both steps share, and it is rebuilt on each load.
 */
package com.telralor.game.ui.user.order.sellerordermage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.seller.saleensure.StudioMageFgt;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分派订单给工作室员工
 */
@SuppressLint("ValidFragment")
public class DistributeOrderToStudioMemberFgt extends FragmentRoot {
	View rootView;
	OrderInfo order;
	/**
	 * Holds only members with state 2, in server order; the autocomplete strings are built in the
	 * same order.
	 */
	ArrayList<StudioMageFgt.MemberInfo> studioMembers = new ArrayList<StudioMageFgt.MemberInfo>();
	/**
	 * Assigned in bindOrderInfo only when at least one member exists; distributeOrder reads its
	 * text.
	 */
	SuperAutoComplete studioMemberInput;

    /**
     * The order can be set only through this constructor, which is why the fragment carries the
     * ValidFragment lint suppression.
     */
    public DistributeOrderToStudioMemberFgt(OrderInfo order) {
        super();
        this.order = order;
    }

	@Override
	public View createView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.distribute_order_to_studiomember_fgt, container, false);

        this.initTitle();

        // bindOrderInfo is not called here; it runs from parseMemberList once the member list
        // arrives.
        this.loadStudioMembers();

        return rootView;
    }

    void bindOrderInfo() {
        TextView textView = (TextView)rootView.findViewById(R.id.order_no);
        textView.setText(order.orderNo);

        textView = (TextView)rootView.findViewById(R.id.order_deal_personal);
        // spareText is shown when present; otherwise the handler field is cleared.
        if (order.spareText != null && !order.spareText.isEmpty()) {
            textView.setText(order.spareText);

        } else {
            textView.setText("");
        }

        int memberCount = studioMembers.size();
        // With no members the method stops before the input and button are wired, so the button
        // gets no click handler and studioMemberInput stays null.
        if (memberCount <= 0) {
            ToastUtil.show(getActivity(), "工作室中没有员工，请先添加！");
            return;
        }

        String[] items = new String[memberCount];
        for (int i = 0; i < memberCount; ++i) {
            StudioMageFgt.MemberInfo info = studioMembers.get(i);
            // For nickname "Ann" and display id "1024" the entry is "Ann   1024"; distributeOrder
            // later takes the text after the last space, "1024".
            items[i] = info.nickname + "   " + info.getDisplayUserId();
        }

        studioMemberInput =(SuperAutoComplete) rootView.findViewById(R.id.studio_member_accid);
        studioMemberInput.setShowAllListAlways(true);
        studioMemberInput.setStringItems(items, null);

        // The first member is preselected, so pressing the button without editing assigns the
        // order to them.
        studioMemberInput.setText(items[0]);
        studioMemberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence ok, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence ok, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });

        // The click handler is attached only here, after at least one member has been listed.
        Button button = (Button)rootView.findViewById(R.id.distribute_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distributeOrder();
            }
        });
    }

    /**
     * 加载工作室员工列表
     */
    void loadStudioMembers() {
        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/studio_member_list";
        GameApp.getApiClient(this.getActivity()).get2(url, null, null, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String ret) {
                // Parsing, and with it the binding of the page, runs only when hideLoading returns
                // true.
                if (DistributeOrderToStudioMemberFgt.this.hideLoading()) {
                    parseMemberList(ret);
                }
            }
            @Override
            public void onResult(int ok, String errReason) {
                // Any result callback also hides the loading indicator.
                DistributeOrderToStudioMemberFgt.this.hideLoading();
            }
        });
    }

    void parseMemberList(String ret) {
        try {
            // Cleared before parsing, so a reload replaces the list instead of appending
            // duplicates.
            studioMembers.clear();

            JSONObject jsonData = new JSONObject(ret);
            boolean isSuccess = ResponseUtil.isSuccess(jsonData, null);
            if (isSuccess) {
                JSONArray itemsJson = jsonData.getJSONArray("items");
                int itemCount = itemsJson.length();

                for (int i = 0; i < itemCount; ++i) {
                    JSONObject itemJson = itemsJson.getJSONObject(i);
                    // Members whose state is not 2 are skipped and cannot be chosen.
                    int state = JsonUtil.getInt(itemJson, "state");
                    if (state != 2) {
                        continue;
                    }

                    StudioMageFgt.MemberInfo member = new StudioMageFgt.MemberInfo();
                    member.uuid = JsonUtil.getString(itemJson, "uuid");
                    member.userId = JsonUtil.getString(itemJson, "userid");
                    member.studioUuid = JsonUtil.getString(itemJson, "studio_uuid");
                    member.nickname = JsonUtil.getString(itemJson, "nickname");
                    member.studioName = JsonUtil.getString(itemJson, "studio_name");
                    member.webName = JsonUtil.getString(itemJson, "webname");
                    studioMembers.add(member);
                }
            }

            // Also reached when the response is not a success; the list is then empty and
            // bindOrderInfo shows the no-members toast.
            bindOrderInfo();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void initTitle() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();

        titleBar.setTitle("分派给工作室员工");
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int rule) {
        this.initTitle();
    }

    void distributeOrder() {
        String text = studioMemberInput.getText().toString();
        // If the text has no space, lastIndexOf gives -1 and substring(0) compares the whole text
        // as the user id.
        int pos = text.lastIndexOf(' ');
        String user_id = text.substring(pos + 1);

        StudioMageFgt.MemberInfo member = null;
        int memberCount = studioMembers.size();
        for (int i = 0; i < memberCount; ++i) {
            // The extracted text is compared with each member's userId, and the first match wins.
            if (studioMembers.get(i).userId.equals(user_id)) {
                member = studioMembers.get(i);
                break;
            }
        }
        // If nothing matches, no request is sent and no message is shown.
        if (null == member) {
            return;
        }

        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/studioMage/distribute_order";
        ParamList params = new ParamList();
        params.addParam("orderno", this.order.orderNo);
        params.addParam("memberuuid", member.uuid);
        GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int code, String errorHint) {
                // The result is handled only when hideLoading returns true; on success a toast is
                // shown and the page goes back.
                if (DistributeOrderToStudioMemberFgt.this.hideLoading()) {
                    if (code != ApiClient.ResultCallback.CODE_SUCCESS) {
                        ToastUtil.show(getActivity(), errorHint);
                    } else {
                        ToastUtil.show(getActivity(), "");
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }
}
