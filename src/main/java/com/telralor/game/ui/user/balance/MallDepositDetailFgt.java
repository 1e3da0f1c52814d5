/*
 * Shows a list of mall deposit entries fetched from the server, each row with a title and a
 * deposit amount. createView inflates the shared list layout, creates the adapter in initViews and
 * then starts loadDeposits. The request callback clears deposits, refills it through
 * parseDeposits, and then calls updateEmptyState to switch between the list and the empty hint.
 * The adapter reads the shared deposits vector but keeps its own cached count, so refreshCount has
 * to run after every change to deposits and before notifyDataSetChanged. The title bar's right
 * icon reruns the same load.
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

public class MallDepositDetailFgt extends FragmentRoot {

    /**
     * Root of the inflated list layout. initViews and updateEmptyState look up child views from
     * it, so it must be set before either of them runs.
     */
    View rootView;
    ListView listView;
    DepositListAdapter adapter;

    /**
     * One row of data. Both fields hold raw strings from the response, and deposit is converted
     * for display only in bindItem.
     */
    class DepositItem {
        String title;
        String deposit;
    }

    /**
     * Shared between the network callback and the adapter. It is emptied at the start of each
     * callback, so a failed reload leaves it empty.
     */
    Vector<DepositItem> deposits = new Vector<DepositItem>();


    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview_common, container, false);
        setupTitleBar();

        initViews();
        // The load starts only after initViews has created the adapter, because the callback's
        // updateEmptyState calls into that adapter.
        loadDeposits();

        return rootView;
    }


    /**
     * Refreshing only rebuilds the title bar. The list itself is reloaded through the title bar's
     * refresh icon, not here.
     */
    @Override
    public void onRefresh(int index) {
        setupTitleBar();
    }


    void setupTitleBar() {
        TitleBar tb = new TitleBar(getActivity());
        tb.setTitle("");
        tb.showBackButton();
        tb.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeposits();
            }
        });
    }

    private void initViews() {
        setupTitleBar();

        listView = (ListView) rootView.findViewById(R.id.product_game_lv);
        TextView tv = (TextView) rootView.findViewById(R.id.no_goods_hint);
        tv.setText("");

        adapter = new DepositListAdapter();
        listView.setAdapter(adapter);
    }


    private void setListListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    private void loadDeposits() {
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/money/get_mall_deposit_detail";
        NetRequest request = new NetRequest(url, true, 1);

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return MallDepositDetailFgt.this.isActive();
            }

            @Override
            public void onCallback(Object param, String content, boolean success) {
                // Every response, successful or not, ends with the list cleared and the empty
                // state recomputed. When success is false nothing is parsed, so the empty hint
                // shows.
                showLoading(false, false);
                deposits.clear();
                if (success == true) {
                    parseDeposits(content);
                }
                updateEmptyState();
            }
        });
        request.send();
    }


    private void updateEmptyState() {
        // With zero deposits the empty layout is shown and the ListView hidden; with one or more
        // deposits it is the reverse.
        boolean hasItem = (deposits.size() > 0);
        rootView.findViewById(R.id.goods_error_info_ll).setVisibility(hasItem ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.product_game_lv).setVisibility(hasItem ? View.VISIBLE : View.GONE);
        // refreshCount must come first: getCount returns the cached count, so notifying without it
        // would leave the list at its old length.
        adapter.refreshCount();
        adapter.notifyDataSetChanged();
    }

    private boolean parseDeposits(String content) {
        try {
            JSONObject jsonObj = new JSONObject(content);
            // A response that ResponseUtil reports as unsuccessful adds no rows and returns false.
            if (ResponseUtil.isSuccess(jsonObj, content) == false) {
                return false;
            }

            Object obj = jsonObj.opt("items");
            // A missing or JSON-null items key still counts as success with zero rows, which leads
            // to the empty hint.
            if (obj != null && obj != JSONObject.NULL) {
                JSONArray jsonArr = (JSONArray) obj;
                int nCount = jsonArr.length();
                for (int i = 0; i < nCount; i++) {
                    jsonObj = (JSONObject) jsonArr.get(i);
                    DepositItem item = new DepositItem();
                    item.title = JsonUtil.getString(jsonObj, "title");
                    item.deposit = JsonUtil.getString(jsonObj, "deposit");
                    deposits.add(item);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private class DepositListAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_HEADER = 1;
        /**
         * Cached row count read by getCount. It changes only when refreshCount copies
         * deposits.size().
         */
        int count = 0;

        public DepositListAdapter() {
            refreshCount();
        }

        private void refreshCount() {
            this.count = deposits.size();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public DepositItem getDeposit(int position) {
            return deposits.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getDeposit(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {
            Context ctx = MallDepositDetailFgt.this.getActivity();
            LayoutInflater lf = LayoutInflater.from(ctx);
            return lf.inflate(R.layout.listview_common_one_item, null);
        }


        public void bindItem(View itemView, int position) {
            DepositItem item = getDeposit(position);

            TextView tv = (TextView) itemView.findViewById(R.id.lv_item_title);
            tv.setText(item.title);

            tv = (TextView) itemView.findViewById(R.id.lv_item_subtitle);
            // The raw deposit string goes through MoneyUtil.toInt and becomes text by
            // concatenation with an empty string.
            tv.setText(MoneyUtil.toInt(item.deposit) + "");
            tv.setVisibility(View.VISIBLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            // A recycled row is reused as it is and rebound, so bindItem sets every field the row
            // shows.
            if (itemView == null) {
                itemView = createItemView(position);
            }

            bindItem(itemView, position);

            return itemView;
        }
    }

}
