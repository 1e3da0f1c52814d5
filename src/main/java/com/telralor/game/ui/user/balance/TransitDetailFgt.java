/*
 * Shows the user's in-transit fund orders fetched from the server, each row with the order number
 * and a formatted amount. createView inflates the shared list layout, creates the adapter in
 * initViews and starts loadOrders. The callback clears orders, refills it through parseOrders, and
 * then calls updateEmptyState to switch between the list and the empty hint. The adapter reads the
 * shared orders vector but caches its count, so refreshCount must run after each change and before
 * notifyDataSetChanged. The title bar's refresh icon reruns the load.
 */
package com.telralor.game.ui.user.balance;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitDetailFgt extends FragmentRoot {

    View rootView;
    ListView listView;
    TransitOrderListAdapter adapter;

    /**
     * One parsed order. All fields are raw strings from the response, and title is parsed but the
     * rows display orderNo instead.
     */
    class TransitOrder {

        String orderNo;
        String title;
        String transit;
    }

    /**
     * Emptied at the start of every callback and filled only by a successful parse, so a failed
     * reload leaves it empty.
     */
    Vector<TransitOrder> orders = new Vector<TransitOrder>();


    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview_common, container, false);
        setupTitleBar();

        initViews();
        // Must follow initViews, because the callback's updateEmptyState uses the adapter that
        // initViews creates.
        loadOrders();

        return rootView;
    }


    /**
     * Only the title bar is rebuilt here; reloading happens through the refresh icon.
     */
    @Override
    public void onRefresh(int index) {
        setupTitleBar();
    }


    void setupTitleBar() {
        TitleBar tb = new TitleBar(getActivity());
        tb.setTitle("在途资金订单");
        tb.showBackButton();
        tb.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrders();
            }
        });
    }

    private void initViews() {
        setupTitleBar();

        listView = (ListView) rootView.findViewById(R.id.product_game_lv);

        adapter = new TransitOrderListAdapter();
        listView.setAdapter(adapter);
    }


    private void setListListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    private void loadOrders() {
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/money/get_transit_orders";
        NetRequest request = new NetRequest(url, true, 1);

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return TransitDetailFgt.this.isActive();
            }

            @Override
            public void onCallback(Object param, String content, boolean success) {
                // Successful or not, the list is cleared and the empty state recomputed. On
                // failure no rows are parsed, so the empty hint shows.
                showLoading(false, false);
                orders.clear();
                if (success == true) {
                    parseOrders(content);
                }
                updateEmptyState();
            }
        });
        request.send();
    }


    private void updateEmptyState() {
        // Zero orders shows the empty layout and hides the list; one or more orders does the
        // reverse.
        boolean hasItem = (orders.size() > 0);
        rootView.findViewById(R.id.goods_error_info_ll).setVisibility(hasItem ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.product_game_lv).setVisibility(hasItem ? View.VISIBLE : View.GONE);
        // refreshCount has to come before notifyDataSetChanged, since getCount returns the cached
        // value.
        adapter.refreshCount();
        adapter.notifyDataSetChanged();
    }

    private boolean parseOrders(String content) {
        try {
            JSONObject jsonObj = new JSONObject(content);
            // A response that ResponseUtil reports as unsuccessful adds no rows and returns false.
            if (ResponseUtil.isSuccess(jsonObj, content) == false) {
                return false;
            }

            Object obj = jsonObj.opt("items");
            // An absent or JSON-null items key is treated as success with zero orders.
            if (obj != null && obj != JSONObject.NULL) {
                JSONArray jsonArr = (JSONArray) obj;
                int nCount = jsonArr.length();
                for (int i = 0; i < nCount; i++) {
                    jsonObj = (JSONObject) jsonArr.get(i);
                    TransitOrder order = new TransitOrder();
                    order.orderNo = JsonUtil.getString(jsonObj, "orderno");
                    order.title = JsonUtil.getString(jsonObj, "title");
                    order.transit = JsonUtil.getString(jsonObj, "transit");
                    orders.add(order);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private class TransitOrderListAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_HEADER = 1;
        /**
         * Row count cached from orders.size() by refreshCount; getCount returns it without reading
         * orders.
         */
        int count = 0;

        public TransitOrderListAdapter() {

            refreshCount();
        }

        private void refreshCount() {
            this.count = orders.size();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }


        public TransitOrder getOrder(int position) {
            return orders.get(position);
        }

        @Override
        public Object getItem(int position) {

            return getOrder(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        private View createItemView(int position) {
            Context ctx = TransitDetailFgt.this.getActivity();
            LayoutInflater lf = LayoutInflater.from(ctx);
            return lf.inflate(R.layout.listview_common_one_item, null);
        }

        public void bindItem(View itemView, int position) {
            TransitOrder order = getOrder(position);

            TextView tv = (TextView) itemView.findViewById(R.id.lv_item_title);
            // The row title shows the order number rather than the parsed title field.
            tv.setText(order.orderNo);

            tv = (TextView) itemView.findViewById(R.id.lv_item_subtitle);
            // The amount text comes from MoneyUtil.formatMoneyText applied to the raw transit
            // string.
            tv.setText("" + MoneyUtil.formatMoneyText(order.transit, true));
            tv.setVisibility(View.VISIBLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            // A recycled row is rebound in full by bindItem, so both of its text fields are
            // overwritten.
            if (itemView == null) {
                itemView = createItemView(position);
            }

            bindItem(itemView, position);

            return itemView;
        }


    }

}
