/*
 * Shows the exceptions recorded for one order as a list. createView inflates the layout, builds
 * the list with pull and load-more turned off, and calls refresh. refresh shows a loader and posts
 * the order number, plus is_buyer in buyer mode, to the exception-list endpoint. The callback,
 * onListLoaded, clears and refills the shared exceptions list that ExceptionAdapter reads, then
 * updateListView hides the loader and switches between the list and the empty-hint panel. setOrder
 * must be called before the view is created. In buyer mode each row also offers a report action
 * that opens ReportInvalidException for that row's exception id.
 */
package com.telralor.game.ui.user.order.order_exception;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.FragmentNavigator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询订单历史的异常信息.
 *
 */
public class OrderExceptionHistory extends FragmentRoot{

    /**
     * Must be set through setOrder before createView runs, because requestList reads order.orderNo
     * as soon as the view is set up.
     */
    OrderInfo order;							/** 订单信息 */
    /**
     * Shared by onListLoaded, which clears and refills it, and ExceptionAdapter, which reads it by
     * position; changes reach the screen only through updateListView.
     */
    ArrayList<OrderExceptionRequester> exceptions = new ArrayList<OrderExceptionRequester>();
    View rootView;

    PullRefreshController refreshController; 			/** 下拉刷新组件 */
    ExceptionAdapter adapter;							/** listview 数据适配器 */

    /**
     * Read both when requesting, where it adds is_buyer, and when binding rows, where it controls
     * the state text and the report control, so set it before the view is created.
     */
    boolean buyerMode = false;

    public void setOrder(OrderInfo order) {
        this.order = order;
    }

    public void setBuyerMode(boolean buyerMode) {
        this.buyerMode = buyerMode;
    }

    @Override
    protected View createView(LayoutInflater inflater,
                                @Nullable ViewGroup container,
                                @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.golditems_listview, null);

        // The title bar is built before setupViews because setupViews sends the first list request
        // at once.
        initTitleBar();
        setupViews();

        return rootView;
    }

    private void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("");
        titleBar.showBackButton();
        // The right icon reloads the whole list through the same path as the first load.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(true);
            }
        });
    }

    private void setupViews() {
        initListView();

        refresh(true);
    }

    /**
     * Rebuilds the title bar only; the list data is not reloaded here.
     */
    @Override
    public void onRefresh(int position) {
        this.initTitleBar();
    }

    private void initListView() {
        PullToRefreshListView listView = (PullToRefreshListView)rootView.findViewById(R.id.golditems_lv);
        // With pull mode DISABLED and load-more switched off below, reloads reach this fragment as
        // refresh(true), from here or from the title bar icon.
        this.refreshController = new PullRefreshController(listView,
                PullToRefreshConfig.PullMode.DISABLED) {

            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener refreshListener) {
                OrderExceptionHistory.this.refresh(true);
            }
        };
        this.refreshController.setLoadMoreEnabled(false);
        // 4 is View.INVISIBLE: the list stays hidden until updateListView chooses between the list
        // and the empty hint.
        this.refreshController.setVisibility(4);

        adapter = new ExceptionAdapter();
        refreshController.setAdapter(adapter);
    }

    /** 发送申请，并刷新页面 */
    protected void refresh(boolean reset) {
        // During a pull-refresh the list shows its own indicator, so the full-page loader is shown
        // only when no pull-refresh is running.
        if (!this.refreshController.isRefreshing()) {
            this.showLoading(true, false);
        }
        this.requestList();
    }

    /** 申请异常列表 */
    public void requestList() {
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order_exception/list_order_exception";

        NetRequest request = new NetRequest(url, true, 0);

        // order must be non-null here, or this line throws before any request is sent.
        request.addParam("orderno", this.order.orderNo);
        if(this.buyerMode) {
            request.addParam("is_buyer", "1");
        }

        // isActive reports the fragment's own state to the request; onCallback sends both outcomes
        // to onListLoaded.
        request.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return OrderExceptionHistory.this.isActive();
            }

            @Override
            public void onCallback(Object object, String content, boolean isOK) {
                OrderExceptionHistory.this.onListLoaded(isOK, content);
            }
        });

        request.send();
    }

    // 获取列表
    private void onListLoaded(boolean isOK, String json) {
        // Cleared before isOK is checked, so a failed request ends with an empty list and the
        // empty-hint panel.
        this.exceptions.clear();
        if (isOK) {
            try {
                JSONObject jsonRoot = new JSONObject(json);
                // opt gives null when items is missing and JSONObject.NULL when it is JSON null;
                // both leave the list empty.
                Object objItems = jsonRoot.opt("items");
                if (objItems != null && objItems != JSONObject.NULL) {
                    JSONArray items = (JSONArray)objItems;
                    int nCount = items.length();
                    // Each array element becomes one OrderExceptionRequester, in server order; a
                    // non-object element makes getJSONObject throw, which stops the loop but keeps
                    // the rows added so far.
                    for (int i = 0; i < nCount; i++) {
                        JSONObject obItem = items.getJSONObject(i);
                        OrderExceptionRequester request =  new OrderExceptionRequester();
                        request.send(obItem);
                        this.exceptions.add(request);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached on success, failure and parse errors alike, so the loader and the pull-refresh
        // state are always reset.
        this.updateListView();
    }

    // 填充列表
    private void updateListView() {
        this.showLoading(false, false);

        this.refreshController.onRefreshComplete();

        // Example: zero rows hides the list (GONE) and shows goods_error_info_ll; three rows do
        // the reverse.
        boolean hasItems = this.exceptions.size() > 0;

        this.refreshController.setVisibility(hasItems ? View.VISIBLE : View.GONE);

        View view = rootView.findViewById(R.id.goods_error_info_ll);
        view.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        TextView txtHint = (TextView)view.findViewById(R.id.no_goods_hint);
        txtHint.setText("");

        // The adapter is notified only when rows exist; with none, the list is already GONE.
        if (hasItems) {
            this.adapter.notifyDataSetChanged();
        }
    }


    /** 查询异常项的Adapter */
    private class ExceptionAdapter extends BaseAdapter {

        public ExceptionAdapter() {

        }

        @Override
        public int getCount() {
            return exceptions.size();
        }

        @Override
        public Object getItem(int arg0) {
            return this.getExceptionAt(arg0);
        }

        public OrderExceptionRequester getExceptionAt(int position) {
            // position comes from getView and so stays below getCount, which reads this same list.
            return exceptions.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        private View inflateItemView(int position) {
            LayoutInflater inflater = LayoutInflater.from(OrderExceptionHistory.this.getActivity());
            View view = inflater.inflate(R.layout.order_exception_oneitem, null);

            return view;
        }

        /** 界面绑定数据 */
        public void bindItem(View view, int position) {
            // Every view this method changes is reset on each call, because getView hands it
            // recycled rows.
            final OrderExceptionRequester exception = getExceptionAt(position);

            TextView txt = (TextView)view.findViewById(R.id.exception);
            txt.setText(exception.fetchValue("exception", ""));

            TextView txtState = (TextView)view.findViewById(R.id.state);
            View stateLL = view.findViewById(R.id.state_ll);
            // state_ll is hidden first and shown again only for type "1", so a recycled row never
            // keeps the previous row's state line.
            stateLL.setVisibility(View.GONE);
            if(exception.fetchValue("type", "").equals("1")) {
                stateLL.setVisibility(View.VISIBLE);
                // A missing state falls back to "0" and takes the unresolved branch, whose text
                // depends on buyerMode.
                if(exception.fetchValue("state", "0").equals("1")) {
                    txtState.setText("");
                } else {
                    if(OrderExceptionHistory.this.buyerMode) {
                        txtState.setText("");
                    } else {
                        txtState.setText("等待玩家处理");
                    }
                }
            }

            txt = (TextView)view.findViewById(R.id.start_time);
            txt.setText(exception.fetchValue("start_time", ""));
            txt = (TextView)view.findViewById(R.id.solution_time);
            txt.setText(exception.fetchValue("solution_time", ""));

            txt = (TextView)view.findViewById(R.id.adjust_dd_duration);
            String adjust_dd_duration = exception.fetchValue("adjust_dd_duration", "");
            if(adjust_dd_duration.length() > 0) {
                adjust_dd_duration = adjust_dd_duration + "";
            }
            txt.setText(adjust_dd_duration);

            // sp_picture is the picture URL; when present, tapping opens a preview of a
            // one-element URL array starting at index 0.
            final String picUrl = exception.fetchValue("sp_picture", "");
            View pic = view.findViewById(R.id.sp_picture);
            if(picUrl.length() > 0) {
                pic.setVisibility(View.VISIBLE);
                pic.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        String[] urls = new String[1];
                        urls[0] = picUrl;
                        LoadingImageView.showPreview(OrderExceptionHistory.this,  urls, 0, false);
                    }
                });
            } else {
                pic.setVisibility(View.GONE);
            }

            // The report control appears only in buyer mode; the listener captures this row's
            // exception, not a position, so it stays correct after rebinding.
            if(OrderExceptionHistory.this.buyerMode) {
                final View reportErrorView = view.findViewById(R.id.report_error);
                reportErrorView.setVisibility(View.VISIBLE);
                reportErrorView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        OrderExceptionHistory.this.reportInvalid(exception);
                    }
                });
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            // A recycled view is reused as is; only a null view is inflated anew.
            if (view == null) {
                view = this.inflateItemView(position);
            }

            this.bindItem(view, position);

            return view;
        }
    }

    /**举报已解决异常**/
    private void reportInvalid(OrderExceptionRequester exception) {
        String exceptionId = exception.fetchValue("exception_id", "");
        // With no exception_id there is nothing to report, so the tap does nothing.
        if(exceptionId.length() == 0) {
            return;
        }

        ReportInvalidException reportException = new ReportInvalidException();
        reportException.setExceptionId(exceptionId);

        // The report screen gets only the id; its text and submission are handled there.
        FragmentNavigator.navigate(this, reportException, 0, false);
    }

}
