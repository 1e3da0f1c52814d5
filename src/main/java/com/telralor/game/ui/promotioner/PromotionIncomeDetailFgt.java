/*
 * Shows promotion income as a list grouped by year, with one title row per year followed by its
 * month rows. initList fetches yearly and monthly totals in one request, and parseIncome groups
 * them into YearGroup objects keyed by year. buildRows then flattens the groups into DetailRow
 * entries and into rowData, the title/tag array the base list reads through loadData. Tapping a
 * month row decodes its year*100+month tag and opens MonthIncomeDetailFgt for that month.
 */
package com.telralor.game.ui.promotioner;

import android.view.View;
import android.widget.TextView;

import com.telralor.game.chongnengbase.DateUtil;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.ui.common.ItemListViewFrag;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************************
 * 推广者收益统计
 * @extends ItemListViewFrag
 ************************************************************/
public class PromotionIncomeDetailFgt extends ItemListViewFrag {

    /**
     * One displayed row. For a month row, the field named month holds the year and type holds the
     * month; type 0 marks a title row.
     */
    class DetailRow {
        String  title;
        String subtitle;
        int month;
        int type;
    }
    Vector<DetailRow> rows;
    /**
     * Pairs of entries, title then tag, one pair per row, in the same order as rows. It stays null
     * until buildRows has run.
     */
    private Object[] rowData = null;


    /* 每年对应一条记录 */
    class YearGroup {
        public int year;
        public KeyValueStore summary = new KeyValueStore();

        /* 每月的记录. */
        public Vector<KeyValueStore>  monthRecords = new Vector<KeyValueStore>();

        /**
         * A missing real_income defaults to "0".
         */
        float  getRealIncome() {
            return MoneyUtil.toFloat(this.summary.getOrDefault("real_income", "0"));
        }

        /**
         * Returns the first month record whose month matches; with no match it returns 0, not an
         * error.
         */
        float getMonthIncome(int month) {

            int number = this.monthRecords.size();
            for (int i = 0; i < number; ++i) {
                KeyValueStore store = this.monthRecords.get(i);

                int _month = MoneyUtil.toInt(store.getOrDefault("month", ""));
                if (_month == month) {
                    return MoneyUtil.toFloat(store.getOrDefault("real_income", "0"));
                }
            }

            return 0;
        }

        /* 单条记录实际已收*/
        float getRecordIncome(KeyValueStore store) {

            return MoneyUtil.toFloat(store.getOrDefault("real_income", "0"));

        }
    }

    @Override
    public Object[] loadData() {
        return rowData;
    }

    @Override
    protected void refreshData() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setRawTitle("");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int state) {
        this.refreshData();
    }

    @Override
    protected void onListReady() {
        this.initList();
    }

    /** 装载收益数据 */
    private void initList() {

        this.showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/tuiguang/list_tg_income_month";

        NetRequest netRequest = new NetRequest(url, true, 1);
        netRequest.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return PromotionIncomeDetailFgt.this.isActive();
            }

            @Override
            public void onCallback(Object args, String response, boolean status) {
                showLoading(false, false);
                if (status == false || ResponseUtil.isSuccess((JSONObject)null, response) == false) {
                    String message = ResponseUtil.getMessage((JSONObject)null, response, "");
                    ToastUtil.show(PromotionIncomeDetailFgt.this.getContext(), message);
                    return;
                }

                HashMap<Integer, YearGroup> yearMap = new HashMap<Integer, YearGroup>();

                // A response that parses but has no usable year entries shows a toast and builds
                // no rows.
                if (PromotionIncomeDetailFgt.this.parseIncome(response, yearMap) == false) {
                    ToastUtil.show(PromotionIncomeDetailFgt.this.getContext(), "");
                }
                else {
                    buildRows(yearMap);
                }
            }
        });
    }

    /*
         2017:   real_income
                 月  real_income
                 月  real_income
         2018        real_income
     */
    private void buildRows(HashMap<Integer, YearGroup> yearMap) {

        // Current year, read as a four-digit "yyyy" string and converted to an int.
        int curYear = MoneyUtil.toInt(DateUtil.formatDate("", "yyyy", 0));

        this.rows = new Vector<DetailRow>();

        boolean bOk = false;
        float mergeIncome = 0;

        // Rows follow HashMap iteration order, which Java does not specify, so years are not
        // guaranteed to be sorted.
        for (Map.Entry<Integer, YearGroup> entry : yearMap.entrySet()) {

            int year = entry.getKey();
            YearGroup yearGroup = entry.getValue();
            float income = yearGroup.getRealIncome();

            // Years three or more back are folded into one merged row. With curYear 2020, 2017 and
            // earlier add to mergeIncome, and their months are not listed.
            if (year <= curYear - 3) {
                bOk = true;
                mergeIncome += income;
                continue;
            }

            {
                DetailRow row = new DetailRow();
                row.title = year + "";
                row.subtitle = MoneyUtil.formatMoney(income, false) + "";
                // A year title row stores the year in month and 0 in type, so it gets the title
                // tag instead of a month code.
                row.month = year;
                row.type = 0;

                this.rows.add(row);
            }

            {
                int number = yearGroup.monthRecords.size();
                for (int i = 0; i < number; ++i) {
                    DetailRow row = new DetailRow();

                    KeyValueStore record = yearGroup.monthRecords.get(i);
                    int month = MoneyUtil.toInt(record.getOrDefault("month", ""));
                    row.title = month + "";
                    row.subtitle = MoneyUtil.formatMoney(yearGroup.getRecordIncome(record), false) + "";
                    row.month = year;
                    // Encodes to a tag below: year 2018, month 5 gives 2018 * 100 + 5 = 201805.
                    row.type = month;

                    this.rows.add(row);
                }
            }
        }

        // The merged row is added after all the yearly rows, and only when at least one old year
        // was found.
        if (bOk == true) {

            DetailRow row = new DetailRow();
            row.title = "";
            row.subtitle = MoneyUtil.formatMoney(mergeIncome, false) + "";
            row.month = 0;
            row.type = 0;

            this.rows.add(row);

        }

        int number = this.rows.size();
        this.rowData =new Object[number * 2];


        for (int i = 0; i < number; ++i) {
            DetailRow row = this.rows.get(i);

            this.rowData[i * 2] = row.title;
            // Title rows carry titleFlag; month rows carry year*100+month, which onItemClick
            // splits again.
            this.rowData[i * 2 + 1] = row.type == 0 ? titleFlag : row.month * 100 + row.type ;
        }

        refresh();

    }

    private boolean parseIncome(String response, HashMap<Integer, YearGroup> yearMap) {

        boolean bOK = false;

        try {
            JSONObject obj = new JSONObject(response);
            Object objYearItems = obj.opt("items_year");
            Object objMonthItems = obj.opt("items_month");

            // Both arrays must be present; otherwise nothing is grouped and false is returned.
            if (objYearItems == null || objYearItems == JSONObject.NULL || objMonthItems == null || objMonthItems == JSONObject.NULL) {
                return false;
            }

            JSONArray yearItems = (JSONArray)objYearItems;
            JSONArray monthItems = (JSONArray)objMonthItems;

            {
                int number = yearItems.length();
                for (int i = 0; i < number; i++) {
                    JSONObject tempObj = (JSONObject) yearItems.get(i);

                    YearGroup yearGroup = new YearGroup();
                    yearGroup.summary.putAllFromJson(tempObj);

                    int year = MoneyUtil.toInt(yearGroup.summary.getOrDefault("year", ""));
                    yearGroup.year = year;
                    // Entries without a usable year (parsed as 0) are skipped. Two entries with
                    // the same year keep only the last one.
                    if (year == 0) {
                        continue;
                    }

                    yearMap.put(year, yearGroup);
                }

                // Returns false when no year entry survives, before month records are read.
                if (yearMap.size() == 0) {
                    return false;
                }
            }

            {
                int number = monthItems.length();
                for (int i = 0; i < number; i++) {
                    JSONObject tempObj = (JSONObject) monthItems.get(i);

                    KeyValueStore store = new KeyValueStore();
                    store.putAllFromJson(tempObj);
                    int year = MoneyUtil.toInt(store.getOrDefault("year", ""));

                    YearGroup yearGroup = yearMap.get(year);
                    // A month record whose year has no yearly entry is dropped.
                    if (yearGroup != null) {
                        yearGroup.monthRecords.add(store);
                    }

                }

                bOK = yearMap.size() > 0;
            }
        }
        catch (JSONException  e) {
            // A parse error leaves bOK false, so the caller shows a toast even if some years were
            // already added to the map.
            e.printStackTrace();
        }

        return bOK;
    }

    @Override
    protected void bindTitle(View v, int pos, String info) {
        // Guards against positions past the rows list, including the time before rows is built.
        if (pos >= (this.rows == null ? 0 : this.rows.size())) {
            return ;
        }

        DetailRow row = this.rows.get(pos);

        TextView textView = (TextView)v.findViewById(R.id.text);
        textView.setText(row.title);

        textView = (TextView)v.findViewById(R.id.sub_text);
        textView.setText(row.subtitle);
    }

    @Override
    protected void bindItemTitle(View v, int pos, String info) {
        if (pos >= (this.rows == null ? 0 : this.rows.size())) {
            return ;
        }

        View textView = v.findViewById(R.id.lv_text_gap);
        textView.setVisibility(View.VISIBLE);

        DetailRow row = this.rows.get(pos);

        {
            TextView tempTextView = (TextView) v.findViewById(R.id.lv_item_title);
            tempTextView.setText(row.title);
        }

        {
            TextView tempTextView = (TextView) v.findViewById(R.id.lv_item_subtitle);
            tempTextView.setText(row.subtitle);
            tempTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onItemClick(View v, int pos) {
        // Treats pos as the year*100+month tag from rowData: 201805 splits into year 2018 and
        // month 5.
        int year = pos / 100;
        int month = pos - year * 100;

        this.openMonthDetail(year, month);
    }

    private void openMonthDetail(int year, int month) {

        MonthIncomeDetailFgt fgt = new MonthIncomeDetailFgt();
        fgt.setYearMonth(year, month);

        FragmentNavigator.navigate(this, fgt, 0, false);
    }
}
