/*
 * Shows one month's promotion income as a list, one row per record returned by the day-income
 * endpoint for the chosen year and month. The caller must call setYearMonth before the view is
 * created, because both the title and the request read year and month. createView builds the
 * title, attaches the adapter and starts loadData. When the response arrives, parseItems fills the
 * shared items vector and notifies the adapter. The adapter reads that same vector for its count
 * and rows, so the two always agree on size.
 */
package com.telralor.game.ui.promotioner;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************
 * 某年某月的推广收入.
 ***************************************************************/
public class MonthIncomeDetailFgt extends FragmentRoot  {

    /**
     * Set only through setYearMonth; sent as the "year" and "month" request parameters and shown
     * in the title as year-month, e.g. 2018-5.
     */
    int year;
    int month;

    /**
     * Backing store for the adapter: cleared by loadData before each request and appended to by
     * parseItems.
     */
    Vector<KeyValueStore> items = new Vector<KeyValueStore>();
    MonthIncomeAdapter adapter;

    /***********************************************
     * UI部分
     ************************************************/
    private View rootView;


    /**
     * Must be called before the fragment's view is created. Afterwards nothing reloads, so later
     * changes do not reach the list or the title.
     */
    public void setYearMonth(int year, int month) {
        this.year = year;
        this.month = month ;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupListView looks up the list inside this layout, so the layout must be inflated
        // before that call.
        this.rootView = inflater.inflate(R.layout.listview_common, null);

        initProgress();

        setupListView();

        return this.rootView;
    }

    /* 初始化listview */
    void setupListView() {
        ListView listView = (ListView)this.rootView.findViewById(R.id.product_game_lv);
        this.adapter = new MonthIncomeAdapter();
        listView.setAdapter(this.adapter);

        // Loading starts only after the adapter is attached, so notifyDataSetChanged in parseItems
        // always has a list to redraw.
        loadData();
    }

    private void initProgress() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        // Uses raw numbers with no zero padding, so May 2018 shows as 2018-5.
        titleBar.setRawTitle(this.year + "-" + this.month + "");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }


    @Override
    public void onRefresh(int state) {
        // A refresh only rebuilds the title bar; the list data is not requested again.
        initProgress();
    }

    private void loadData() {
        // Clearing first means a reload replaces the old rows instead of adding to them.
        this.items.clear();

        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/tuiguang/list_tg_income_day";

        NetRequest netRequest = new NetRequest(url, true, 1);
        netRequest.addParam("year", this.year + "");
        netRequest.addParam("month", this.month + "");

        netRequest.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                // Ties the callback to the fragment's own active state, so the request layer can
                // tell whether the fragment is still active before reporting back.
                return MonthIncomeDetailFgt.this.isActive();
            }

            @Override
            public void onCallback(Object args, String response, boolean status) {
                showLoading(false, false);
                // A transport failure and a server-side failure are handled the same way: the
                // server message (or "" if none) is toasted and the list stays empty.
                if (status == false || ResponseUtil.isSuccess((JSONObject)null, response) == false) {
                    String message = ResponseUtil.getMessage((JSONObject)null, response, "");
                    ToastUtil.show(MonthIncomeDetailFgt.this.getContext(), message);
                    return;
                }

                parseItems(response);
            }
        });
    }

    private void parseItems(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // A missing or JSON-null "items" array leaves the list empty, and the adapter is not
            // notified.
            Object items = obj.opt("items");
            if (items != null && items != JSONObject.NULL) {
                JSONArray _items = (JSONArray) items;
                int number = _items.length();
                for (int i = 0; i < number; i++) {
                    // Each element is cast straight to JSONObject. A non-object element throws
                    // ClassCastException, which the JSONException handler below does not catch.
                    JSONObject tempObj = (JSONObject) _items.get(i);
                    KeyValueStore store = new KeyValueStore();
                    store.putAllFromJson(tempObj);

                    this.items.add(store);
                }
                // Runs only after the whole array is copied. If a JSONException is thrown partway,
                // the rows already added stay in items, but the adapter is not told about them.
                this.adapter.notifyDataSetChanged();
            }
        }
        catch (JSONException  e) {
            // A parse error is only logged; no message is shown to the user.
            e.printStackTrace();
        }
    }

    // 收入明细列表适配器
    private class MonthIncomeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return MonthIncomeDetailFgt.this.items.size();
        }

        /**
         * Index is not checked; a position outside items throws from Vector.get.
         */
        public KeyValueStore getRecord(int position) {
            return MonthIncomeDetailFgt.this.items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views are reused as they are; bindView must overwrite every field,
            // because stale text from an earlier row would stay otherwise.
            if (view == null) {
                view = createItemView(position);
            }

            bindView(view, position);

            return view;
        }

        private View createItemView(int postion) {
            View convertView = LayoutInflater.from(MonthIncomeDetailFgt.this.getActivity()).inflate(R.layout.promotion_income_detail_list_item, null);

            return convertView;
        }

        public void bindView(View view, int postion) {
            KeyValueStore items = getRecord(postion);
            // The record's state selects which fields fill the row. Values from -1 to 2 are
            // handled, and any other value leaves all texts empty except the order number.
            int state = MoneyUtil.toInt(items.getOrDefault("state", ""));

            TextView textView = (TextView) view.findViewById(R.id.orderno);
            textView.setText(items.getOrDefault("orderno", ""));

            // Indexed directly by state: 0 gives pre_income, 1 transit_income, 2 real_income.
            // State -1 has no income field, so the income text stays empty.
            String fields[] = new String[]{"pre_income", "transit_income", "real_income"};

            String text = "";
            if (state >= 0 && state <= 2) {
                text = MoneyUtil.formatMoneyText(items.getOrDefault(fields[state], ""), false);
                text = text + "";
            }

            textView = (TextView) view.findViewById(R.id.income_tv);
            textView.setText(text);

            String texts[] = new String[]{"", "", "", ""};
            text = "";
            // These arrays are shifted by one so that state -1 maps to index 0; e.g. state 1 reads
            // index 2.
            if (state >= -1 && state <= 2) {
                text = texts[state + 1];
            }
            textView = (TextView) view.findViewById(R.id.staus_tv);
            textView.setText(text);

            String descs[] = new String[]{"", "", "", ""};
            text = "";
            if (state >= -1 && state <= 2) {
                text = descs[state + 1];
            }
            textView = (TextView) view.findViewById(R.id.time_des_tv);
            textView.setText(text);

            // With the +1 shift, states -1 and 0 both show create_time, 1 shows complete_time and
            // 2 shows close_time.
            String dateFields[] = new String[]{"create_time", "create_time", "complete_time", "close_time"};
            text = "";
            if (state >= -1 && state <= 2) {
                text = items.getOrDefault(dateFields[state + 1], "");
            }
            textView = (TextView) view.findViewById(R.id.confirm_date);
            textView.setText(text);
        }
    }
}
