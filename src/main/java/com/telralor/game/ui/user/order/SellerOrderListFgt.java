/*
 * Shows a seller's orders in five tabs inside a ViewPager (accept, to send, to confirm, refund and
 * complete). Each tab has its own list, adapter and loaded flag, all indexed by the PAGE_
 * constants. A tab is fetched once from the seller or worker order-list endpoint depending on
 * orderRole, and stays loaded until clearOrders resets it. parseOrders sorts the returned items
 * into the per-page lists, and showPageList switches between the list and an empty-state panel.
 * Row and button clicks go through onOrderClick, which makes sure the game's trade info is present
 * before onOrderAction chooses between taking the order, the DD detail page and the order detail
 * page. setCurrentPage and setOrderRole must be called before the view is created.
 */
package com.telralor.game.ui.user.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.NoticeManager;
import com.telralor.game.master.catalog.NoticeManager.NoticeGroup;
import com.telralor.game.master.catalog.SaleItem.SaleType;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.VerticalScrollTextView;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;
import com.telralor.game.ui.user.player.RefundDetailPanel;
import com.telralor.game.ui.user.seller.SellerDDDetailFragment;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerOrderListFgt extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(SellerOrderListFgt.class);

    /**
     * Key name for passing the starting tab; it is not read anywhere in the class itself.
     */
    public static final String PAGE_TYPE_KEY = "pagetype";

    /**
     * Tab indices double as ViewPager positions and as array indices, so they must stay contiguous
     * from 0 to PAGE_COUNT - 1.
     */
    public static final int PAGE_NONE = -1;
    public static final int PAGE_ACCEPT = 0;
    public static final int PAGE_SEND = 1;
    public static final int PAGE_CONFIRM = 2;
    public static final int PAGE_REFUND = 3;
    public static final int PAGE_COMPLETE = 4;
    public static final int PAGE_COUNT = 5;

    /**
     * orderRole takes one of the two values below. A boss sees orders excluding those kept by
     * workers; a worker is served from the worker endpoint.
     */
    public static final String SELLER_IDENTIFY_KEY_NAME = "Seller_Identify_Key";
    public static final int ROLE_BOSS = 0; // 老板
    public static final int ROLE_WORKER = 1; // 员工

    View rootView;

    /**
     * Titles in PAGE_ order; getPageTitle overrides index 0 for the boss role.
     */
    int[] tabTitleIds = {R.string.accept_order, R.string.to_send, R.string.orderconfirm, R.string.to_refund, R.string
            .ordercomplete};

    /**
     * Stays PAGE_NONE until setCurrentPage is called; initViews uses it directly as a page and
     * array index, so a real page must be set first.
     */
    int currentPage = PAGE_NONE;

    int orderRole = ROLE_BOSS;

    OrderPagerAdapter pagerAdapter = new OrderPagerAdapter();
    TabPageIndicator tabIndicator = null;
    /**
     * Filled by OrderPagerAdapter.createPage, so an entry is null until the pager has instantiated
     * that page.
     */
    private LinearLayout[] pageLayouts = new LinearLayout[PAGE_COUNT];
    private PullRefreshController[] pageHelpers = new PullRefreshController[PAGE_COUNT];
    private ListView[] pageListViews = new ListView[PAGE_COUNT];
    private OrderListAdapter[] pageAdapters = new OrderListAdapter[PAGE_COUNT];

    /**
     * True once a load has been started for the page. It is reset on load failure and by
     * clearOrders, so refreshCurrentPage knows when to fetch again.
     */
    private boolean[] pageLoaded = new boolean[PAGE_COUNT];

    /**
     * One order list per page, created up front in the constructor so that adapters can read their
     * list before any data arrives.
     */
    List<List<OrderInfo>> pageOrders = new ArrayList<List<OrderInfo>>();

    /**
     * Builds all five page lists and adapters before any view exists; every page starts unloaded.
     */
    public SellerOrderListFgt() {
        super(LOG);

        for (int i = 0; i < PAGE_COUNT; i++) {
            List<OrderInfo> aOrders = new ArrayList<OrderInfo>();
            pageOrders.add(aOrders);

            this.pageAdapters[i] = new OrderListAdapter(i);
            this.pageLoaded[i] = false;
        }
    }

    /**
     * Only affects which tab initViews selects and loads first, so it must be called before
     * createView.
     */
    public void setCurrentPage(int nPageType) {
        currentPage = nPageType;
    }

    public void setOrderRole(int nOrderRole) {
        orderRole = nOrderRole;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        rootView = inflater.inflate(R.layout.player_order_fragment, container, false);
        initViews();

        return rootView;
    }

    /**
     * Order matters: the pager needs its adapter before the indicator binds to it, and the
     * indicator must select currentPage before loadOrders, which fetches that same page.
     */
    private void initViews() {
        this.initPullRefresh();

        this.loadBroadcast();

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager_order);
        pager.setAdapter(pagerAdapter);
        pager.setVisibility(View.VISIBLE);

        this.tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator_order);
        this.tabIndicator.setViewPager(pager);
        this.tabIndicator.setVisibility(View.VISIBLE);

        this.tabIndicator.setCurrentItem(currentPage);
        // Swiping or tapping a tab reloads that tab only when it has never loaded; otherwise the
        // cached list is shown again.
        this.tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                currentPage = arg0;
                refreshCurrentPage();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        this.loadOrders();
    }

    /**
     * Picks between redrawing cached data and starting a network load, based on the page's loaded
     * flag.
     */
    void refreshCurrentPage() {
        if (this.pageLoaded[currentPage]) {
            this.showPageList();
        } else {
            this.loadOrders();
        }
    }

    /**
     * An empty page hides the pull-refresh list and shows the error/empty panel instead. Both
     * lookups need the page's views to exist already.
     */
    void showPageList() {
        if (this.pageOrders.get(currentPage).size() != 0) {
            this.pageHelpers[currentPage].setVisibility(View.VISIBLE);
            ((LinearLayout) this.pageLayouts[this.currentPage].findViewById(R.id.order_error_info_ll)).setVisibility
                    (View.GONE);
            this.pageAdapters[currentPage].notifyDataSetChanged();
        } else {
            this.pageHelpers[currentPage].setVisibility(View.GONE);
            ((LinearLayout) this.pageLayouts[this.currentPage].findViewById(R.id.order_error_info_ll)).setVisibility
                    (View.VISIBLE);
        }
    }

    // 加载跑马灯公告
    private void loadBroadcast() {
        // Takes the titles of notice group 4 into the scrolling ticker; the ticker stays hidden
        // when the group is missing or has no titles.
        NoticeGroup noticeGroup = NoticeManager.getInstance().getNoticeGroup(4);
        if (noticeGroup != null) {
            ArrayList<String> aNoticeContent = noticeGroup.getTitles();
            if (aNoticeContent.size() > 0) {
                rootView.findViewById(R.id.broadcast_ll).setVisibility(View.VISIBLE);
                VerticalScrollTextView scrollTV = (VerticalScrollTextView) rootView.findViewById(R.id.broadcast_tv);
                scrollTV.setList(aNoticeContent);
                scrollTV.startScroll();
            }
        }
    }

    @Override
    public void onRefresh(int nId) {
        this.initPullRefresh();

        this.refreshCurrentPage();
    }

    /**
     * Passing true drops every page's data and loaded flag before notifying AppSession of
     * CHANGE_5; passing false only sends the notification.
     */
    public void setLoading(boolean bLoading) {
        if (bLoading) {
            this.clearOrders();
        }

        AppSession.notifyChange(AppSession.CHANGE_5);
    }

    /**
     * Builds a title bar whose right icon clears every page and then refreshes the current one,
     * which forces a new fetch because clearOrders resets all loaded flags.
     */
    void initPullRefresh() {
        TitleBar bar = new TitleBar(getActivity());
        bar.showBackButton();
        if (this.orderRole == ROLE_BOSS) {
            bar.setTitle("");
        } else {
            bar.setTitle("");
        }
        bar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOrders();
                refreshCurrentPage();
            }
        });
    }

    /**
     * isBtnClick is passed through unchanged to onOrderAction, which uses it to pick the action.
     */
    private void onOrderClick(final OrderInfo order, final boolean isBtnClick) {
        LiveRoomManager manager = GameApp.getLiveRoomManager(null);
        int tabCount = manager.getSortIndex(order.game);
        GameConfig game = manager.findGame(order.game);
        // When the sort index is 1 and the game is known locally, the order is handled at once;
        // otherwise trade info is fetched first under a loading indicator.
        if (tabCount == 1 && game != null) {
            this.onOrderAction(order, isBtnClick);
        } else {
            showLoading(true, false);

            manager.putTradeInfo(order.game, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    return SellerOrderListFgt.this.isActive();
                }

                @Override
                public void onResult(String error, boolean tag) {
                    showLoading(false, false);

                    onOrderAction(order, isBtnClick);
                }
            });
        }
    }

    /**
     * For a non-button click, an untaken state-1 order is taken, and a DD order whose ddType is
     * not 1 opens the DD detail page. Everything else, including all button clicks, opens the
     * order detail page.
     */
    private void onOrderAction(final OrderInfo order, final boolean isBtnClick) {
        if (!isBtnClick) {
            if (order.state == 1 && order.isTakeOrder == false) {
                this.takeOrder(order);
                return;
            }
            if (order.saleType == SaleType.SaleType_DD && order.ddType != 1) {
                openDdDetail(order);
                return;
            }
        }
        openOrderDetail(order);
    }

    void openOrderDetail(OrderInfo order) {
        SellerOrderDetailFgt fg = new SellerOrderDetailFgt();
        fg.setOrder(this, this.orderRole, order);

        FragmentNavigator.navigate(this, fg, 0, false);
    }

    /**
     * Posts the order number to the take_order endpoint. On success it clears all pages and
     * reloads the current one; on failure it hides the loading indicator and shows the server
     * message.
     */
    void takeOrder(final OrderInfo order) {
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/take_order";
        NetRequest req = new NetRequest(url, true, 1);
        req.addParam("orderno", order.orderNo);
        req.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return SellerOrderListFgt.this.isActive();
            }

            @Override
            public void onCallback(Object nTag, String result, boolean bRet) {
                // A transport-level success still has to be confirmed by the response body before
                // it counts.
                if (bRet == true) {
                    bRet = ResponseUtil.isSuccess(null, result);
                }

                if (bRet == true) {
                    ToastUtil.show(getActivity(), "");

                    // Clearing all pages first makes refreshCurrentPage fetch again, because every
                    // loaded flag is now false.
                    setLoading(true);
                    refreshCurrentPage();
                } else {
                    showLoading(false, false);
                    String errMsg = ResponseUtil.getMessage(null, result, "");
                    ToastUtil.show(getActivity(), errMsg);
                }
            }
        });

        req.send();
    }

    void openDdDetail(OrderInfo order) {
        SellerDDDetailFragment fragment = new SellerDDDetailFragment(order);

        FragmentNavigator.navigate(this, fragment, 0, false);
    }

    /**
     * Marks the page loaded before the request so repeated refreshes while it is in flight do not
     * start another load. The page index is captured so the response fills the page that asked for
     * it.
     */
    void loadOrders() {
        this.pageLoaded[this.currentPage] = true;
        final int page = this.currentPage;

        showLoading(true, false);

        String url;
        int nOrderState = 0;
        // Both accept and send tabs request state 1; parseOrders later splits those orders between
        // the two tabs.
        switch (this.currentPage) {
            case PAGE_ACCEPT:
                nOrderState = 1;
                break;
            case PAGE_SEND:
                nOrderState = 1;
                break;
            case PAGE_CONFIRM:
                nOrderState = 2;
                break;
            case PAGE_REFUND:
                // The refund tab requests state 99, while parseOrders also files state 100 under
                // refunds.
                nOrderState = 99;
                break;
            case PAGE_COMPLETE:
                nOrderState = 3;
                break;
        }

        url = ApiClient.httpsBaseUrl + "/mall/index.php/order/list_seller_orders";
        //卖家中的员工
        if (this.orderRole == ROLE_WORKER) {
            url = ApiClient.httpsBaseUrl + "/mall/index.php/order/list_worker_orders";
        }

        ParamList params = new ParamList();
        params.addParam("roleinstudio", "" + com.telralor.game.GameApp.getAccountManager(getActivity()).getUserInfo()
                .getStudioUuid());
        params.addParam("state", String.valueOf(nOrderState));
        //卖家中，过滤掉属于自己维护的订单
        if (this.orderRole == ROLE_BOSS) {
            params.addParam("exclude_worker", "1");
        }

        GameApp.getApiClient(getActivity()).post3(url, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String result) {
                // When hideLoading returns false, the response is dropped without touching any
                // page.
                if (hideLoading() == false) {
                    return;
                }
                // parseOrders and showPageList both act on currentPage, so it is switched to the
                // requesting page for the duration and then put back. For example, if page 0 was
                // requested and the user has since moved to page 2, page 0 is filled and the user
                // stays on page 2.
                int shown = currentPage;
                currentPage = page;
                parseOrders(result);
                showPageList();
                currentPage = shown;
            }

            @Override
            public void onResult(int code, String message) {
                if (hideLoading() == false) {
                    return;
                }
                // Resetting the flag lets the next tab selection or refresh retry this page.
                pageLoaded[page] = false;
                ToastUtil.show(getActivity(), "数据加载错误!");
            }
        });
    }

    /**
     * Empties every page, redraws every adapter and marks every page unloaded, so the next refresh
     * of any tab goes back to the network.
     */
    void clearOrders() {
        for (int i = 0; i < PAGE_COUNT; i++) {
            this.pageOrders.get(i).clear();
            this.pageAdapters[i].notifyDataSetChanged();
            this.pageLoaded[i] = false;
        }
    }

    /**
     * Clears only the current page's list, then files each item by its state. State 1 orders go to
     * the accept or send tab, depending on which one is current. States 2, 3, 99 and 100 go to
     * their own tab whichever page is current.
     */
    void parseOrders(String result) {
        try {
            this.pageOrders.get(this.currentPage).clear();

            JSONObject jsonData = new JSONObject(result);
            JSONArray jsonArray = jsonData.getJSONArray("items");
            for (int i = 0, size = jsonArray.length(); i < size; i++) {
                JSONObject orderData = jsonArray.getJSONObject(i);

                OrderInfo order = new OrderInfo(2);
                order.load(getActivity(), orderData);

                // 按订单状态分到各页：1 接单/待发货，2 待确认，3 已完成，99/100 退款
                switch (order.state) {
                    case 1:
                        // An order belongs on the accept tab when a boss has not taken it yet, or
                        // when it is a subcontracted personal deal with dealType 2 and
                        // subcontractState 1. For example, an untaken order seen by a worker with
                        // dealType 1 gives false and is listed under send.
                        boolean bAdd = ((order.isTakeOrder == false && this.orderRole == ROLE_BOSS) ||
                                (order.dealType == 2 && order.identity == OrderInfo.OrderIdentity
                                        .EnIdentity_Subcontract_Personal_Deal &&
                                        order.subcontractState == 1));
                        // A state-1 order is filed only while the accept or send tab is current;
                        // on any other tab it is skipped.
                        if (this.currentPage == PAGE_ACCEPT) {
                            if (bAdd) {
                                this.pageOrders.get(PAGE_ACCEPT).add(order);
                            }
                        } else if (this.currentPage == PAGE_SEND) {
                            if (bAdd == false) {
                                this.pageOrders.get(PAGE_SEND).add(order);
                            }
                        }
                        break;
                    case 2:
                        this.pageOrders.get(PAGE_CONFIRM).add(order);
                        break;
                    case 3:
                        this.pageOrders.get(PAGE_COMPLETE).add(order);
                        break;
                    case 99:
                    case 100:
                        this.pageOrders.get(PAGE_REFUND).add(order);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the order's live flag before the request so the button reflects the change at once,
     * then restores the old value if the request or its response reports failure.
     */
    private void setLiveStatus(View btn, final OrderInfo order, boolean bSet) {
        String url;
        if (bSet == true) {
            url = ApiClient.httpsBaseUrl + "/mall/index.php/order/zhibo_start";
        } else {
            url = ApiClient.httpsBaseUrl + "/mall/index.php/order/zhibo_end";
        }

        final boolean bBackup = order.zhiboIng;
        order.zhiboIng = bSet;

        NetRequest req = new NetRequest(url, true, 1);
        req.addParam("orderno", order.orderNo);
        req.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return SellerOrderListFgt.this.isActive();
            }

            @Override
            public void onCallback(Object nTag, String result, boolean bRet) {
                showLoading(false, false);

                if (bRet == true) {
                    bRet = ResponseUtil.isSuccess(null, result);
                }

                if (bRet == false) {
                    order.zhiboIng = bBackup;
                }

                // Redraws the tab that is current when the response arrives, which reflects the
                // new flag when the order is listed on that tab.
                pageAdapters[currentPage].notifyDataSetChanged();
            }
        });

        this.showLoading(true, false);
        req.send();
    }

    /**
     * One adapter per page, each bound to a fixed page index. Its count and rows come straight
     * from that page's shared list, so notifyDataSetChanged must follow any change to that list.
     */
    private class OrderListAdapter extends BaseAdapter {
        private int pageIndex = -1;

        public OrderListAdapter(int nPageIndex) {
            pageIndex = nPageIndex;
        }

        @Override
        public int getCount() {
            return pageOrders.get(pageIndex).size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up through getOrder instead, so this always returns null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView() {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.seller_order_list_item, null);

            return v;
        }

        /**
         * Fills a reused or new row with the order at this position. It rebinds every click
         * listener and text, since the row view may have shown a different order before.
         */
        private void bindItem(View v, int position) {
            final OrderInfo order = this.getOrder(position);
            if (order == null) {
                return;
            }

            UserInfo user = com.telralor.game.GameApp.getAccountManager(null).getUserInfo();

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOrderClick(order, true);
                }
            });

            // The trade-type line is shown only for normal sales.
            v.findViewById(R.id.order_trade_type_ll).setVisibility((order.saleType == SaleType.SaleType_Normal) ? View
                    .VISIBLE : View.GONE);

            TextView saleTypeTV = (TextView) v.findViewById(R.id.order_sale_type);
            if (order.saleType == SaleType.SaleType_Normal) {
                saleTypeTV.setText("");
            } else if (order.saleType == SaleType.SaleType_DD) {
                saleTypeTV.setText("");
            } else if (order.saleType == SaleType.SaleType_CDKey) {
                saleTypeTV.setText("");
            } else {
                saleTypeTV.setText("");
            }

            String title = order.title;
            ((TextView) v.findViewById(R.id.order_title)).setText(title);

            TextView tipAddInfo = (TextView) v.findViewById(R.id.order_tip_add_info);
            tipAddInfo.setVisibility(View.GONE);

            Button dealBtn = (Button) v.findViewById(R.id.order_dealbtn);
            // The action button depends on the order state and tab. On the accept tab it opens the
            // detail page; on other state-1 tabs its click may take the order or open the DD page.
            // States 2 and 3 hide it, and refund states show the refund state as extra text.
            switch (order.state) {
                case 1:
                    if (pageIndex == PAGE_ACCEPT) {
                        dealBtn.setText("");
                        dealBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onOrderClick(order, true);
                            }
                        });
                    } else {
                        if (order.saleType == SaleType.SaleType_Normal) {
                            dealBtn.setText("查看交易地点");
                            tipAddInfo.setText("" + order.tradeTime);
                            tipAddInfo.setVisibility(View.VISIBLE);
                        } else if (order.saleType == SaleType.SaleType_DD) {
                            // 代练
                            if (order.ddType == 1) {
                                dealBtn.setText("");
                            } else {
                                dealBtn.setText("");
                            }
                        }

                        // Passing false lets onOrderAction take an untaken order or open the DD
                        // page instead of the generic detail page.
                        dealBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onOrderClick(order, false);
                            }
                        });
                    }
                    break;
                case 2:
                    dealBtn.setVisibility(View.GONE);
                    break;
                case 3:
                    dealBtn.setVisibility(View.GONE);
                    break;
                case 99:
                case 100:
                    dealBtn.setText("查看退款信息");
                    dealBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onOrderClick(order, true);
                        }
                    });

                    tipAddInfo.setText(RefundDetailPanel.getRefundStateText(order.refundState));
                    tipAddInfo.setVisibility(View.VISIBLE);
                    break;
            }

            TextView priceTV = (TextView) v.findViewById(R.id.order_price);
            // Subcontracted personal deals show the subcontractor's income; all other orders show
            // the seller's income.
            if (order.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal) {
                priceTV.setText(MoneyUtil.formatMoney(order.subcontractIncome, false) + "");
            } else {
                priceTV.setText(MoneyUtil.formatMoney(order.sellerIncome, false) + "");
            }

            ((TextView) v.findViewById(R.id.order_no)).setText(order.orderNo);

            ((TextView) v.findViewById(R.id.order_game_role)).setText(order.buyer.role);

            // Mobile games show OS and region on their own line, and the server line joins server
            // and game role. Other games format the whole buyer role path into the server line.
            if (GameConfig.isMobileGame(order.game) == true) {
                v.findViewById(R.id.order_game_account_type_ll).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.order_game_account_type_tv)).setText(order.buyer.gameOs + "/" + order
                        .buyer.region);

                ArrayList<String> aContent = new ArrayList<String>();
                aContent.add(order.buyer.server);
                aContent.add(order.buyer.gameRole);
                ((TextView) v.findViewById(R.id.order_game_server)).setText(ServerPathFormatter.joinPathParts
                        (aContent));
            } else {
                v.findViewById(R.id.order_game_account_type_ll).setVisibility(View.GONE);

                ((TextView) v.findViewById(R.id.order_game_server)).setText(ServerPathFormatter.formatRolePath
                        (order.buyer));
            }

            String orderTradeType = GoodsInfo.getTradeTypeText(order.saleType, order.tradeType, order.game);
            ((TextView) v.findViewById(R.id.order_trade_type)).setText(orderTradeType);

            ((TextView) v.findViewById(R.id.order_status)).setText(OrderInfo.getStatusText(orderRole, order));

            Button zhiboBtn = (Button) v.findViewById(R.id.order_zhibo_btn);
            // The live button shows only for state-1 orders whose seller is the signed-in user,
            // and only when the order carries a live number or the user has live streaming
            // enabled. It is green while live and blue otherwise.
            boolean bZhiboHost = (user != null && user.getUuid().equals(order.sellerUuid)) && (order.sellerZhiboNumber
                    .length() > 0 || user.zhiboEnabled);
            boolean bShowZhiboBtn = (order.state == 1 && bZhiboHost);
            zhiboBtn.setVisibility((bShowZhiboBtn ? View.VISIBLE : View.GONE));
            if (bShowZhiboBtn) {
                if (order.zhiboIng) {
                    zhiboBtn.setText("");
                    zhiboBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_green));
                } else {
                    zhiboBtn.setText("");
                    zhiboBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_blue));
                }

                zhiboBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click asks for the opposite of the current flag, so the button
                        // toggles the live state.
                        setLiveStatus(v, order, !order.zhiboIng);
                    }
                });
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createItemView();
            }
            bindItem(convertView, position);

            return convertView;
        }

        OrderInfo getOrder(int position) {
            return pageOrders.get(pageIndex).get(position);
        }
    }

    /**
     * Supplies one list page per tab. Each page is built on instantiation, which also fills the
     * per-page view arrays that showPageList relies on.
     */
    private class OrderPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == (View) arg1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = createPage(position);
            container.addView(v);
            return v;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The boss role's first tab gets a different title; every other tab uses tabTitleIds
            // in order.
            if (position == 0 && orderRole == ROLE_BOSS) {
                return getString(R.string.wait_process);
            }
            return getString(tabTitleIds[position]);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Records the page's layout, pull-refresh controller and list view under its index, then
         * attaches the page's existing adapter. Data loaded earlier therefore shows up as soon as
         * the page is created.
         */
        private View createPage(final int index) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout
                    .player_order_listview, null);
            pageLayouts[index] = v;

            PullToRefreshListView listView = (PullToRefreshListView) v.findViewById(R.id.orderitems_lv);
            // Pull-to-refresh is disabled and the refresh callback does nothing; reloading goes
            // through the title bar icon and tab changes instead.
            pageHelpers[index] = new PullRefreshController(listView, PullToRefreshConfig.PullMode.DISABLED) {
                @Override
                public void onRefresh(PullRefreshMode.OnRefreshListener listener) {
                }
            };

            pageListViews[index] = pageHelpers[index].getListView();
            pageListViews[index].setHeaderDividersEnabled(false);
            pageListViews[index].setAdapter(pageAdapters[index]);

            return v;
        }
    }
}
