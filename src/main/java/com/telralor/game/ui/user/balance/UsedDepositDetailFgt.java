/*
 * Shows the orders whose deposits have been used, as a list of order number plus one deposit
 * amount. createView inflates the shared list layout, then builds the title bar, then sets up the
 * list and adapter, then starts the fetch. That order matters, because the fetch callback reaches
 * the adapter through refreshList. Each reply clears the depositItems vector and parseOrders
 * refills it. refreshList then swaps between the empty-state panel and the list, and resyncs the
 * adapter's cached count with the vector they both read.
 */
package com.telralor.game.ui.user.balance;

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

public class UsedDepositDetailFgt extends FragmentRoot {
    View rootView;
    ListView listView;
    DepositAdapter adapter;
    Vector<DepositItem> depositItems = new Vector<>();

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Every later view lookup goes through rootView, so it must be assigned before the setup
        // calls below.
        rootView = inflater.inflate(R.layout.listview_common, container, false);

        setupTitleBar();
        initListView();
        // Runs after initListView because the reply handler calls refreshList, which dereferences
        // adapter.
        loadDeposits();

        return rootView;
    }


    @Override
    public void onRefresh(int type) {
        setupTitleBar();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("已使用商品保证金");
        titleBar.showBackButton();

        // Each tap sends a fresh request, and its reply replaces the list contents.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadDeposits();
            }
        });
    }

    private void initListView() {
        setupTitleBar();

        listView = (ListView) rootView.findViewById(R.id.product_game_lv);
        TextView noOrdersHint = (TextView) rootView.findViewById(R.id.no_goods_hint);
        noOrdersHint.setText("");
        adapter = new DepositAdapter();
        listView.setAdapter(adapter);
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
    }

    private void loadDeposits() {
        // The loading indicator is hidden in the callback whatever the outcome.
        showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/money/get_used_deposit_orders";
        NetRequest deposits = new NetRequest(url, true, 1);
        deposits.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                // Passes the fragment's own active state to the request's listener check.
                return UsedDepositDetailFgt.this.isActive();
            }

            @Override
            public void onCallback(Object object, String strResult, boolean successful) {
                showLoading(false, false);
                // Cleared before parsing, even on failure, so a failed reload shows the empty
                // state instead of stale rows.
                depositItems.clear();
                if (successful) {
                    parseOrders(strResult);
                }
                // Called on every outcome so visibility and the adapter count always follow the
                // vector.
                refreshList();
            }
        });
        deposits.send();
    }

    private void refreshList() {
        // For example, zero parsed items shows goods_error_info_ll and hides the list, while three
        // items do the opposite.
        boolean hasOrders = depositItems.size() > 0;
        rootView.findViewById(R.id.goods_error_info_ll).setVisibility(hasOrders ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.product_game_lv).setVisibility(hasOrders ? View.VISIBLE : View.GONE);

        // The adapter caches its count, so it must be refreshed before notifying. Otherwise
        // getCount reports the old size and getView could ask the vector for a position it no
        // longer has.
        adapter.updateCount();
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends one DepositItem per element of the response's items array. It returns false when the
     * server reports failure or the JSON is malformed. Items already appended before a
     * JSONException stay in the vector.
     */
    private boolean parseOrders(String strResult) {
        try {
            JSONObject jo = new JSONObject(strResult);

            if (!ResponseUtil.isSuccess(jo, strResult)) {
                return false;
            }

            // A missing or JSON-null items field leaves the list empty but still counts as
            // success.
            Object jsonResponse = jo.opt("items");
            if (jsonResponse != null && jsonResponse != JSONObject.NULL) {
                JSONArray jsonArray = (JSONArray) jsonResponse;
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject order = (JSONObject) jsonArray.get(i);
                    DepositItem item = new DepositItem();
                    item.orderNo = JsonUtil.getString(order, "orderno");
                    item.title = JsonUtil.getString(order, "title");
                    item.sellerDeposit = JsonUtil.getString(order, "seller_used_deposit");
                    item.subcontractDeposit = JsonUtil.getString(order, "subcontract_used_deposit");
                    depositItems.add(item);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Amounts are kept as the strings received and converted only when a row is bound.
     */
    class DepositItem {
        String orderNo;
        String title;
        String sellerDeposit;
        String subcontractDeposit;
    }

    /**
     * Reads the outer depositItems directly. Only the row count is snapshotted, in count.
     */
    private class DepositAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_EXTRA = 1;
        /**
         * Stays at the value from the last updateCount, not the live vector size.
         */
        int count = 0;

        public DepositAdapter() {
            updateCount();
        }

        private void updateCount() {
            count = depositItems.size();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getDepositItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public DepositItem getDepositItem(int position) {
            return depositItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View parent = inflater.inflate(R.layout.listview_common_one_item, null);

            return parent;
        }

        /**
         * Shows the order number as the title. The subtitle shows the seller deposit, or the
         * subcontract deposit when the seller value converts to 0. For example, seller "0" and
         * subcontract "150" display whatever MoneyUtil.toInt returns for "150".
         */
        public void bindItemView(View convertView, int position) {
            DepositItem item = getDepositItem(position);

            TextView title = (TextView) convertView.findViewById(R.id.lv_item_title);
            title.setText(item.orderNo);
            TextView deposit = (TextView) convertView.findViewById(R.id.lv_item_subtitle);
            int sellerDeposit = MoneyUtil.toInt(item.sellerDeposit);
            if (sellerDeposit == 0) {
                sellerDeposit = MoneyUtil.toInt(item.subcontractDeposit);
            }
            deposit.setText(sellerDeposit + "");
            deposit.setVisibility(View.VISIBLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // There is only one view type, so any recycled row can be rebound without checking its
            // layout.
            if (convertView == null) {
                convertView = createItemView(position);
            }

            bindItemView(convertView, position);

            return convertView;
        }
    }
}
