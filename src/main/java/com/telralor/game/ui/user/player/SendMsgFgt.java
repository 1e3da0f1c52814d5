/*
 * Shows the message thread for one order and lets the user post a new message to the other party.
 * The constructor fixes the direction through role, and every request is keyed on the order
 * number. createView draws the title, starts loadMessages and wires the send button. The thread
 * reloads after a successful send, from the title bar's refresh icon, and, once the list exists,
 * on a pull-down. Each load replaces the messages list, which MessageAdapter reads by position and
 * draws as the user's own bubble or the other party's, depending on the sender.
 */
package com.telralor.game.ui.user.player;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单留言
 *
 */
@SuppressLint("ValidFragment")
public class SendMsgFgt extends FragmentRoot {
    /**
     * Arguments come through a constructor rather than a bundle, which is why the ValidFragment
     * lint check is suppressed on the class.
     */
    public SendMsgFgt(int role, OrderInfo order) {
        this.role = role;
        this.order = order;
    }

    int role = 0;   //1-给卖家留言，其他-给买家留言
    OrderInfo order = null;
    View rootView = null;

    /**
     * Cleared at the start of every parse, so each load replaces the thread rather than appending
     * to it.
     */
    ArrayList<MessageItem> messages = new ArrayList<>();
    /**
     * Created lazily by showMessages on the first non-empty result; until then pull-to-refresh is
     * not wired up.
     */
    PullRefreshController listHelper = null;
    /**
     * Created together with listHelper and afterwards only notified of changes.
     */
    MessageAdapter messageAdapter = null;

    @Override
    public View createView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.send_msg_fgt, container, false);

        setupTitleBar();
        loadMessages();
        bindSendButton();
        return rootView;
    }


    @Override
    public void onRefresh(final int what) {
        setupTitleBar();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();
        if (role == 1) {
            titleBar.setTitle("给卖家留言");
        }
        else {
            titleBar.setTitle("给买家留言");
        }

        // The right-hand icon lets the user reload the thread even before the pull-to-refresh list
        // has been set up.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    private void bindSendButton() {
        Button btn = (Button) rootView.findViewById(R.id.send_msg_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    void sendMessage() {
        final EditText et = (EditText) rootView.findViewById(R.id.msg_content_et);
        final String strContent = et.getText().toString();
        // An empty box is rejected locally with a toast, and no request is sent.
        if (strContent.length() <= 0) {
            ToastUtil.show(getActivity(), "内容为空");
            return;
        }

        showLoading(true, false);

        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/user/send_msg/";
        ParamList params = new ParamList();
        params.addParam("msg_content", strContent);
        params.addParam("msg_type", "1");

        // With role 1 the buyer writes to the seller: the theme carries the current user's
        // nickname and the buyer is the sender. Otherwise the sender and receiver swap, and the
        // theme carries the seller name from the order.
        if (this.role == 1) {
            params.addParam("msg_theme", "买家:" + GameApp.getAccountManager(getActivity()).getUserInfo().getNickname());
            params.addParam("receive_uuid", order.sellerUuid);
            params.addParam("send_uuid", order.buyerUuid);
        } else {
            params.addParam("msg_theme", "卖家:" + order.seller);
            params.addParam("receive_uuid", order.buyerUuid);
            params.addParam("send_uuid", order.sellerUuid);
        }

        params.addParam("orderno", order.orderNo);
        params.addParam("order_title", order.title);

        ApiClient app = GameApp.getApiClient(this.getActivity());
        app.post2(strUrl, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int ret, String msg) {
                if (SendMsgFgt.this.hideLoading() == false) {
                    return;
                }

                // The input is cleared only on success, so text from a failed send stays in the
                // box.
                if (ret != ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), "发送失败！");
                    return;
                }

                ToastUtil.show(getActivity(), "发送成功");
                // After a success the thread is fetched again from the server rather than having
                // the new message inserted locally.
                reload();

                et.setText("");
            }
        });
    }

    void loadMessages() {
        // The loading overlay appears only when the list already exists and is not showing its own
        // pull-to-refresh indicator. So the first load and pull-down reloads run without it, while
        // a reload from the title icon shows it.
        if (listHelper != null && listHelper.isRefreshing() == false) {
            showLoading(true, false);
        }

        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/user/get_user_order_msg/";
        ParamList params = new ParamList();
        params.addParam("orderno", order.orderNo);

        ApiClient app = GameApp.getApiClient(this.getActivity());
        app.post3(strUrl, params, true, new ApiClient.StringCallback() {

            @Override
            public void onResult(int ret, String msg) {
                if (SendMsgFgt.this.hideLoading() == false) {
                    return;
                }

                // Stops a running pull-to-refresh even on this path, so the list's indicator does
                // not spin when no data is parsed.
                if (listHelper != null) {
                    listHelper.onRefreshComplete();
                }
            }

            @Override
            public void onSuccess(String msg) {
                if (SendMsgFgt.this.hideLoading() == false) {
                    return;
                }

                if (listHelper != null) {
                    listHelper.onRefreshComplete();
                }

                parseMessages(msg);
            }
        });
    }

    void parseMessages(String msg) {
        // Clearing first makes each load replace the thread. If the JSON then fails to parse, the
        // list is left empty or partly filled, and showMessages is not called.
        messages.clear();

        try {
            JSONObject result = new JSONObject(msg);
            // When the response is not a success, the loop is skipped and showMessages runs with
            // an empty list, which clears rows already on screen.
            if (ResponseUtil.isSuccess(result, null)) {
                JSONArray itemsArray = result.getJSONArray("items");
                int count = itemsArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = itemsArray.getJSONObject(i);

                    MessageItem itm = new MessageItem();
                    itm.content = JsonUtil.getString(item, "msg_content");
                    itm.theme = JsonUtil.getString(item, "msg_theme");
                    itm.senderUuid = JsonUtil.getString(item, "send_uuid");
                    itm.orderNo = JsonUtil.getString(item, "orderno");
                    itm.orderTitle = JsonUtil.getString(item, "order_title");
                    itm.sendTime = JsonUtil.getString(item, "send_time");

                    messages.add(itm);
                }
            }

            showMessages();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    void showMessages() {
        // An empty result only refreshes an existing adapter, so old rows disappear. The list is
        // not set up at all when the first load is empty.
        if (messages.size() <= 0) {
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
            return;
        }

        // The first non-empty result builds the pull-to-refresh controller. It starts at index 0
        // with load-more turned off, since the request carries only the order number and the whole
        // thread comes back in one response.
        if (listHelper == null) {
            PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.msg_item_pull_list);
            listHelper = new PullRefreshController(pullToRefreshListView) {
                @Override
                public void onRefresh(PullRefreshMode.OnRefreshListener refreshMode) {
                    // 重新加载
                    SendMsgFgt.this.reload();
                }
            };
            listHelper.setInitialIndex(0);
            listHelper.setLoadMoreEnabled(false);

            messageAdapter = new MessageAdapter();
            listHelper.setAdapter(messageAdapter);
        } else {
            messageAdapter.notifyDataSetChanged();
        }

        listHelper.getListView().setSelection(130);
    }

    private void reload(){
        loadMessages();
    }


    class MessageItem {
        public String content;
        public String theme;
        public String senderUuid;
        public String orderNo;
        public String orderTitle;
        public String sendTime;
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SendMsgFgt.this.messages.size();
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
            LayoutInflater inflater = LayoutInflater.from(SendMsgFgt.this.getActivity());
            View itemView = inflater.inflate(R.layout.msg_order_listitem
                    , null);
            return itemView;
        }

        private void bindItem(View view, int position) {
            MessageItem item = SendMsgFgt.this.messages.get(position);
            // A message counts as the user's own when its sender id equals the logged-in user's
            // id; compareTo returning 0 means the two strings are equal.
            String ownUUID = GameApp.getAccountManager(SendMsgFgt.this.getActivity()).getUserInfo().getUuid();
            RelativeLayout layout_own = (RelativeLayout)view.findViewById(R.id.own_ll);
            RelativeLayout layout_other = (RelativeLayout)view.findViewById(R.id.other_ll);
            if (ownUUID.compareTo(item.senderUuid) == 0) {
                // Both bubbles are toggled on every bind, because a recycled row may have shown
                // the other side before.
                layout_own.setVisibility(View.VISIBLE);
                layout_other.setVisibility(View.GONE);

                TextView contentView = (TextView)layout_own.findViewById(R.id.own_tv);
                contentView.setText(item.content);

                ImageView iconView = (ImageView)layout_own.findViewById(R.id.own_avatar);
                // The avatar is looked up as a drawable resource by the name stored in the user's
                // info; the other party's bubble is given no avatar here.
                int resourceID = DeviceUtil.getResourceId(SendMsgFgt.this.getActivity(), "drawable", GameApp.getAccountManager(SendMsgFgt.this.getActivity()).getUserInfo().avatar);
                iconView.setImageResource(resourceID);
            } else {
                layout_own.setVisibility(View.GONE);
                layout_other.setVisibility(View.VISIBLE);

                TextView contentView = (TextView)layout_other.findViewById(R.id.other_tv);
                contentView.setText(item.content);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = createItemView();
            }

            bindItem(itemView, position);
            return itemView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are display-only and do not react to taps.
            return false;
        }
    }
}
