/*
 * Fragment showing the user's message inbox, fetched from the server in one request. fetchMessages
 * posts the request. On success parseMessages rebuilds the shared items list from the JSON, and
 * showMessageList either wires a pull-to-refresh list to an adapter over items or reveals the
 * error panel. Pulling the list or tapping the title bar's right icon reruns fetchMessages.
 * Loading only returns one page, so load-more is switched off. The adapter reads items directly,
 * so items must be fully rebuilt before notifyDataSetChanged or a new adapter is attached.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalMsgFgt extends FragmentRoot {

	/**
	 * Stays null until the first response that has at least one message. It is replaced by a new
	 * controller on each such response.
	 */
	PullRefreshController pullList;
	MsgAdapter adapter;
	
	/**
	 * Shared by parseMessages, which writes it, and MsgAdapter, which reads it by position.
	 */
	ArrayList<PersonalMsgFgt.MsgItem> items = new ArrayList<PersonalMsgFgt.MsgItem>();

	View rootView;
	
	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.personal_msg_fgt, container, false);
		
		setupTitleBar();
		// Starts the first fetch straight away, so the inbox loads as soon as the view is created.
		loadMessages();
		
		return rootView;
	}

	@Override
	public void onRefresh(int id) {
		setupTitleBar();
	}

    void setupTitleBar() {
        TitleBar title_bar = new TitleBar(getActivity());
        title_bar.showBackButton();
        title_bar.setTitle("我的消息");
        // The right icon is a manual reload that runs the same fetch as pull-to-refresh.
        title_bar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener () {
            @Override
            public void onClick(View view) { reloadMessages(); }
        });
    }
	
	void loadMessages()
	{
		fetchMessages();
	}

    void fetchMessages() {
        // The blocking loading view is skipped only while a pull refresh is already running.
        // Before the first non-empty load pullList is null, so every fetch shows it.
        if (pullList == null || !pullList.isRefreshing()) {
            showLoading(true, false);
        }

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/get_user_msg/";

        GameApp.getApiClient(getActivity()).post3(url, null, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String response) {
                // When hideLoading returns false the response is dropped, and neither refresh
                // completion nor parsing happens.
                if (!hideLoading()) {
                    return;
                }

                if (pullList != null) {
                    pullList.onRefreshComplete();
                }

                parseMessages(response);
            }

            @Override
            public void onResult(int code, String innerMsg) {
                if (!hideLoading()) {
                    return;
                }

                if (pullList != null) {
                    pullList.onRefreshComplete();
                }
            }
        });
    }
	
	void parseMessages(String response) {
		// The old list is cleared and the adapter told right away, so a response that fails the
		// success check ends in an empty list.
		items.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		try {
			JSONObject json = new JSONObject(response);

            // If the server reports failure, items stays empty and showMessageList below shows the
            // error panel.
            if (ResponseUtil.isSuccess(json, null)) {
                JSONArray arr_items = json.getJSONArray("items");

                for (int i = 0, size = arr_items.length(); i < size; i++) {
                    JSONObject msg_item = arr_items.getJSONObject(i);
                    PersonalMsgFgt.MsgItem item = new PersonalMsgFgt.MsgItem();

                    // The six fields are copied as strings. bindItem later calls isEmpty on
                    // orderNo and orderTitle, so those values are used as non-null.
                    item.content = JsonUtil.getString(msg_item, "msg_content");
                    item.theme = JsonUtil.getString(msg_item, "msg_theme");
                    item.sendUuid = JsonUtil.getString(msg_item, "send_uuid");
                    item.orderNo = JsonUtil.getString(msg_item, "orderno");
                    item.orderTitle = JsonUtil.getString(msg_item, "order_title");
                    item.sendTime = JsonUtil.getString(msg_item, "send_time");

                    items.add(item);
                }
            }

			// A JSONException skips this call, which leaves items holding whatever rows were
			// parsed before the error.
			showMessageList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    void showMessageList() {
        // For a non-empty list, a fresh controller and adapter are built on every successful load,
        // replacing the earlier pullList.
        if (items.size() > 0) {
            PullToRefreshListView lv = (PullToRefreshListView) rootView.findViewById(R.id.msg_item_pull_list);
            pullList = new PullRefreshController(lv) {
                @Override
                public void onRefresh(PullRefreshMode.OnRefreshListener listener) {
                    reloadMessages();
                }
            };
            // Starts at index 0 with load-more off, because the endpoint returns the whole inbox
            // in one response.
            pullList.setInitialIndex(0);
            pullList.setLoadMoreEnabled(false);

            adapter = new MsgAdapter();
            pullList.setAdapter(adapter);
        }
        else {
            // An empty result only reveals the error panel. Nothing in this branch hides it again.
            LinearLayout llErrInfo = (LinearLayout)rootView.findViewById(R.id.error_info_ll);
            llErrInfo.setVisibility(View.VISIBLE);
        }
    }

    private void reloadMessages() {
        fetchMessages();
    }
	
	/**
	 * One inbox entry. An order block is shown only when both orderNo and orderTitle are
	 * non-empty.
	 */
	class MsgItem {
		public String content;
		public String theme;            // 消息标题
		public String sendUuid;         // 发送人id
		public String orderNo;
		public String orderTitle;
		public String sendTime;
	}

	/**
	 * Views over items by position. Rows are recycled through convertView and rebound each time.
	 */
	private class MsgAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns null for every position. bindItem reads items directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View inflateItemView() {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			return inflater.inflate(R.layout.msg_listitem, null);
		}
		
		private void bindItem(View view, int position) {
			PersonalMsgFgt.MsgItem item = items.get(position);
			TextView tv = null;

            tv = (TextView) view.findViewById(R.id.msg_theme);
            tv.setText(item.theme);

            tv = (TextView) view.findViewById(R.id.msg_send_time);
            tv.setText(item.sendTime);

            LinearLayout llOrder = (LinearLayout) view.findViewById(R.id.order_info_ll);
            LinearLayout llOrderNo = (LinearLayout) view.findViewById(R.id.order_no_ll);
            // Both order rows are hidden if either value is empty, so a message with an order
            // number but no title shows no order at all.
            if (item.orderNo.isEmpty() || item.orderTitle.isEmpty()) {
                llOrder.setVisibility(View.GONE);
                llOrderNo.setVisibility(View.GONE);
            }
            else {
                llOrder.setVisibility(View.VISIBLE);
                llOrderNo.setVisibility(View.VISIBLE);

                tv = (TextView)view.findViewById(R.id.order_no);
                tv.setText(item.orderNo);

                tv = (TextView)view.findViewById(R.id.order_title);
                tv.setText(item.orderTitle);
            }

            tv = (TextView) view.findViewById(R.id.msg_content);
            tv.setText(item.content);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item_view = convertView;
			// A recycled row is reused as is. Only a null convertView inflates a new one.
			if (item_view == null) {
				item_view = inflateItemView();
			}
			
			bindItem(item_view, position);
			return item_view;
		}

        @Override
        public boolean isEnabled(int position) { return false; }
    };

};
