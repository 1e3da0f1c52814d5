/*
 * Shows the extra services bought with one order as a list split into two groups, each led by a
 * heading row. setOrderInfo must supply the order number and final price before the view is built.
 * createView inflates the layout, sets up the title bar and attaches an empty DetailAdapter, then
 * requests the order's extra fees. The callback parses the reply into orderData, and refreshList
 * pulls the "upspeed" and "upwins" items out of it. The adapter then recounts its rows and
 * redraws, pricing each item from the stored final price.
 */
package com.telralor.game.ui.user.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;

import java.util.ArrayList;

/**
 * 定单附加服务详情页面
 */
public class OrderExtraDDServiceDetailFrag extends FragmentRoot {

    /**
     * 订单编号
     */
    String orderNo;

    /**
     * 商品的最终成交价格, 用于计算附加服务的售价
     */
    float price;

    /**
     * Call this before the view is created: loadData sends orderNo as the "orderno" parameter, and
     * each row's sale amount is computed from price when it is bound.
     */
    public void setOrderInfo(String orderNo, float price) {
        this.orderNo = orderNo;
        this.price = price;
    }

	View rootView;
	DetailAdapter adapter;
    ExtraFeeMap orderData;

    ArrayList<ExtraFeeMap.ExtraFee> speedItems;
    ArrayList<ExtraFeeMap.ExtraFee> winsItems;

    @Override
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list stays empty until loadData's callback runs refreshList.
        rootView = inflater.inflate(R.layout.select_goods_extra_deposit, null);
        setupTitleBar();
		initView();
		initListeners();
        loadData();
		return rootView;
	}

    private void initView() {
        // The confirm button of the shared layout is hidden because nothing is selected on this
        // page, and bindOrderItem hides each row's check box for the same reason.
        rootView.findViewById(R.id.btn_ok).setVisibility(View.GONE);
        ListView listView = (ListView) rootView.findViewById(R.id.deposit_lv);
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
    }

	private void initListeners() {
	}

    /**
     * A new TitleBar is built on every call, and onRefresh calls this again to restore the title.
     */
    private void setupTitleBar() {
        TitleBar tb = new TitleBar(getActivity());
        tb.setRawTitle("购买的附加高级服务");
        tb.showBackButton();
        tb.setRightVisible(false);
    }

    @Override
    public void onRefresh(int requestCode) {
        setupTitleBar();
    }

    private void loadData() {
        showLoading(true, false);

        String url = String.format("%s/mall/index.php/order/order_extra_dd_list", ApiClient.httpsBaseUrl);
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("orderno", orderNo);
        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return OrderExtraDDServiceDetailFrag.this.isActive();
            }

            @Override
            public void onCallback(Object caller, String result, boolean isOK) {

                // Loading is dismissed whether or not the request succeeds. On failure orderData
                // keeps its previous value, so a failed first load leaves the list empty.
                showLoading(false, false);

                if (isOK) {
                    orderData = ExtraFeeMap.parse(result);
                }

                refreshList();
            }
        });
    }

    private void refreshList() {
        // The item lists and the row counts come from the same parsed map, so adapter positions
        // line up with speedItems and winsItems.
        if (orderData != null) {
            speedItems = orderData.getItemsByType("upspeed");
            winsItems = orderData.getItemsByType("upwins");

            adapter.recount();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Lays out one flat list: the speed heading, the speed items, the wins heading and then the
     * wins items. A group with no items gets no heading.
     */
    private class DetailAdapter extends BaseAdapter {

        private static final int TYPE_TITLE = 0;
        private static final int TYPE_ITEM = 1;

        private int speedRows = 0;
        private int winsRows = 0;

        public DetailAdapter() {
            recount();
        }

        /**
         * Each non-empty group gets one extra row for its heading. For example, 2 speed items and
         * 3 wins items give speedRows 3 and winsRows 4, so getCount returns 7. The headings then
         * sit at positions 0 and 3.
         */
        public void recount() {
            int speed = 0;
            int wins = 0;

            if (orderData != null) {
                speed = orderData.countByType("upspeed");
                wins = orderData.countByType("upwins");
            }

            if (speed > 0) {
                speedRows = speed + 1; // 加一个标题
            }
            if (wins > 0) {
                winsRows = wins + 1; // 加一个标题
            }
        }

        @Override
        public int getCount() {
            return speedRows + winsRows;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isTitlePosition(position) ? TYPE_TITLE : TYPE_ITEM;
        }

        /**
         * If there are no speed items, speedRows is 0 and position 0 is the wins heading. Both
         * tests then point at the same row.
         */
        public boolean isTitlePosition(int position) {
            return position == 0 || position == speedRows;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {
            View view;
            if (getItemViewType(position) == TYPE_ITEM) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.advancedlist_oneitem, null);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.listview_title_item, null);
            }

            return view;
        }

        public void bindItem(View view, int position) {
            if (getItemViewType(position) == TYPE_ITEM) {
                // Position 0 is the speed heading, so speed items start at index position - 1.
                // Wins items skip the whole speed block plus their own heading. With speedRows 3,
                // position 5 maps to winsItems index 1.
                if (position < speedRows) {
                    int index = position - 1;
                    bindOrderItem(view, speedItems.get(index), index);
                } else {
                    int index = position - speedRows - 1; // 第一个是标题
                    bindOrderItem(view, winsItems.get(index), index);
                }
            } else {
                TextView text = (TextView) view.findViewById(R.id.text);
                // The row at speedRows gets the wins heading text, and any other heading row gets
                // the speed heading text.
                text.setText((position == speedRows) ? "保证胜率" : "提高效率");
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled convertView already has the right layout, because getViewTypeCount and
            // getItemViewType keep heading and item views apart. bindItem still runs on every
            // call, so reused views never show stale text.
            if (view == null) {
                view = createItemView(position);
            }
            bindItem(view, position);
            return view;
        }

        private void bindOrderItem(View view, ExtraFeeMap.ExtraFee orderItem, int position) {

            if (orderItem == null) {
                return;
            }

            TextView title = (TextView)view.findViewById(R.id.item_title);
            // The sale amount comes from ExtraFeeMap.computeQty applied to this item and the
            // order's final price.
            title.setText(orderItem.title + ", 售价" + ExtraFeeMap.computeQty(orderItem, price) + "元");
            CheckBox cb = (CheckBox) view.findViewById(R.id.dd_item_cb);
            cb.setVisibility(View.GONE);
            // The content container is made visible explicitly so it can show the compensation
            // line.
            view.findViewById(R.id.item_content_container).setVisibility(View.VISIBLE);

            TextView content = (TextView)view.findViewById(R.id.item_content);
            content.setText("如果未达成, 则赔付" + MoneyUtil.formatMoney(orderItem.failCompensation, false) + "元");
            content.setTextColor(getResources().getColor(R.color.black));
        }
    }
}
