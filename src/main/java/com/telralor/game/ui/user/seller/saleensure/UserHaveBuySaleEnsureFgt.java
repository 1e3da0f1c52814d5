/*
 * Shows the sale-guarantee purchases of the current seller as a read-only list. createView builds
 * the title bar and starts one GET request with the user's uuid. The response is parsed into
 * saleEnsureList, and showSaleEnsureList then either attaches SaleEnsureAdapter or replaces the
 * list with an empty-state layout. Each row shows the amount, type, completed amount, state,
 * refund, price and time range of one SaleEnsureInfo.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卖家自己购买的销售额
 */

public class UserHaveBuySaleEnsureFgt extends FragmentRoot {
    View rootView;
    /**
     * parseSaleEnsureList appends to this list and SaleEnsureAdapter reads it by position.
     */
    ArrayList<SaleEnsureInfo> saleEnsureList = new ArrayList<SaleEnsureInfo>();

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.user_have_buy_sale_ensure_fgt, container, false);
        setupTitleBar();
        initViews();

        return rootView;
    }

    @Override
    public void onRefresh(int root) {
        setupTitleBar();
    }

    void initViews() {
        loadSaleEnsureList();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("已购买的销售额");
    }

    //加载用户已经购买的 销售保证金列表
    void loadSaleEnsureList() {
        // The callbacks end this state with hideLoading. A false result stops them before any view
        // work.
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/mallvip/user_sale_ensure_list";
        ParamList params = new ParamList();
        String uuid = GameApp.getAccountManager(getActivity()).getUserInfo().getUuid();
        params.addParam("uuid", uuid);
        // The user's uuid goes as a param with no header. A failed request only ends the loading
        // state, and nothing else is shown.
        GameApp.getApiClient(getActivity()).get2(url, null, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String content) {
                if (! hideLoading()) {
                    return;
                }

                parseSaleEnsureList(content);
            }

            @Override
            public void onResult(int resultCode, String message) {
                if (! hideLoading()) {
                    return;
                }
            }
        });
    }

    void parseSaleEnsureList(String content) {
        try {
            JSONObject json = new JSONObject(content);
            // A response that is not a success skips the loop but still reaches
            // showSaleEnsureList, which picks the empty layout when the list holds nothing.
            if (ResponseUtil.isSuccess(json, null)) {
                JSONArray jsonArray = json.getJSONArray("items");
                int size = jsonArray.length();
                for (int i = 0; i < size; ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    SaleEnsureInfo saleEnsureInfo = new SaleEnsureInfo();
                    saleEnsureInfo.id = JsonUtil.getInt(jsonObject, "id");
                    saleEnsureInfo.buyTime = JsonUtil.getString(jsonObject, "buy_time");
                    saleEnsureInfo.endTime = JsonUtil.getString(jsonObject, "end_time");
                    saleEnsureInfo.saleEnsureAmount = JsonUtil.getFloat(jsonObject, "sale_ensure_amount");
                    saleEnsureInfo.price = JsonUtil.getFloat(jsonObject, "price");
                    saleEnsureInfo.completeSaleEnsure = JsonUtil.getInt(jsonObject, "complete_sale_ensure");
                    saleEnsureInfo.saleEnsureType = JsonUtil.getInt(jsonObject, "sale_ensure_type");
                    saleEnsureInfo.saleEnsureState = JsonUtil.getInt(jsonObject, "sale_ensure_state");
                    saleEnsureInfo.refund = JsonUtil.getFloat(jsonObject, "refund");
                    saleEnsureList.add(saleEnsureInfo);
                }
            }

            // A JSONException jumps past this call, so neither the list nor the empty layout is
            // set up.
            showSaleEnsureList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void showSaleEnsureList() {
        ListView listView = (ListView)rootView.findViewById(R.id.buy_sale_ensure_item_list);

        // Example: zero entries hide the ListView and show buy_sale_ensure_empty_ll. One or more
        // entries attach a new adapter on each call.
        if (saleEnsureList.size() > 0) {
            listView.setFocusable(false);
            listView.setAdapter(new SaleEnsureAdapter());
        }
        else {
            listView.setVisibility(View.GONE);

            LinearLayout emptyLL = (LinearLayout)rootView.findViewById(R.id.buy_sale_ensure_empty_ll);
            emptyLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders saleEnsureList by position. Rows are not selectable, and getItem returns null, so
     * the data is read straight from the list.
     */
    private class SaleEnsureAdapter extends BaseAdapter {
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return saleEnsureList.size();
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
            return LayoutInflater.from(getActivity()).inflate(R.layout.user_buy_sale_ensure_listitem, null);
        }

        private void bindItemView(View view, int position) {
            final SaleEnsureInfo saleEnsureInfo = saleEnsureList.get(position);
            //保证金金额
            ((TextView)view.findViewById(R.id.sale_ensure_amount)).setText(saleEnsureInfo.getAmountText());
            // Only type 1 sets the type label; any other type leaves it untouched.
            if (saleEnsureInfo.saleEnsureType == 1) {
                ((TextView)view.findViewById(R.id.sale_ensure_type)).setText("VIP赠送");
            }

            ((TextView)view.findViewById(R.id.complete_sale_ensure)).setText(saleEnsureInfo.completeSaleEnsure + "元");
            //状态
            TextView saleEnsureState = ((TextView)view.findViewById(R.id.sale_ensure_state));
            // States 1, 2 and 3 are handled. Colour is never reset, so
            // reused rows may keep it from an earlier row.
            view.findViewById(R.id.sale_ensure_refund_amount_ll).setVisibility(View.GONE);
            // The refund block was just hidden, and only state 3 shows it again, filled with the
            // refund amount. Example: state 3 with refund 50 shows "50.0元", because a float joined
            // to a string prints with a decimal.
            if (saleEnsureInfo.saleEnsureState == 1) {
                saleEnsureState.setText("未完成");
            }
            else if (saleEnsureInfo.saleEnsureState == 2) {
                saleEnsureState.setText("完成");
                // Only state 2 sets a text colour.
                saleEnsureState.setTextColor(getResources().getColor(R.color.lightblue));
            }
            else if (saleEnsureInfo.saleEnsureState == 3) {
                saleEnsureState.setText("未完成，退款");
                LinearLayout refundAmountLL = ((LinearLayout)view.findViewById(R.id.sale_ensure_refund_amount_ll));
                refundAmountLL.setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.sale_ensure_refund)).setText(saleEnsureInfo.refund + "元");
            }
            //价格
            ((TextView)view.findViewById(R.id.sale_ensure_price)).setText(saleEnsureInfo.price + "元");
            //开始时间
            ((TextView)view.findViewById(R.id.sale_ensure_starttime)).setText(saleEnsureInfo.buyTime);
            //结束时间
            ((TextView)view.findViewById(R.id.salse_ensure_endtime)).setText(saleEnsureInfo.endTime);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and then re-bound from the entry at this position.
            if (convertView == null) {
                convertView = createItemView();
            }

            bindItemView(convertView, position);

            return convertView;
        }
    }

    /**
     * Holds one purchase record. completeSaleEnsure is read with getInt but stored as a float, so
     * 120 is shown as "120.0元".
     */
    class SaleEnsureInfo {
        public int id;
        public String buyTime;
        public String endTime;
        public float saleEnsureAmount;  //总额
        public float price;             //购买时支付的金额
        public float completeSaleEnsure;        //实际完成的销售金额
        public int saleEnsureType;
        public int saleEnsureState;
        public float refund;            //退款金额

        //文字显示
        public String getAmountText() {
            // Example: 5000 goes to formatMoney(5000, false) followed by "元". 25000 becomes 25000
            // / 10000 = 2.5, goes to formatMoney(2.5, false) and is followed by "万元". Exactly
            // 10000 takes the second branch as 1.
            if (saleEnsureAmount < 10000) {
                return MoneyUtil.formatMoney(saleEnsureAmount, false) + "元";
            }
            else {
                return MoneyUtil.formatMoney(saleEnsureAmount / (float)10000, false) + "万元";
            }
        }
    }
}
