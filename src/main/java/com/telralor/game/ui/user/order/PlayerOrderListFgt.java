/*
 * Shows the buyer's orders in a five-tab pager: to pay, to receive, to confirm, refund and
 * completed. Each tab has its own order list, list adapter, page layout, pull-refresh controller
 * and loaded flag, all indexed by the tab number held in currentTab. Visiting a tab goes through
 * refreshCurrentPage. On the first visit it posts the tab's state filter to the order list
 * endpoint; parseOrders then sorts the returned orders into tab lists by each order's own state,
 * and updateList shows either the list or the empty layout. Later visits only redraw the cached
 * list, until refresh or clearAllLists resets the loaded flags.
 */
package com.telralor.game.ui.user.order;

import android.content.Intent;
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
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.NoticeManager;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.VerticalScrollTextView;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;
import com.telralor.game.ui.user.player.ApplyRefundFgt;
import com.telralor.game.ui.user.player.PlayerDDDetailFragment;
import com.telralor.game.ui.user.player.RefundDetailPanel;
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

public class PlayerOrderListFgt extends FragmentRoot {

    private static final Logger LOG = Logger.getLogger(PlayerOrderListFgt.class);

    public static final String PAGE_TYPE_KEY = "pagetype";
    /**
     * Tab indexes are also pager positions and indexes into every per-tab array below. Passing
     * TAB_NONE to refresh or resetAndSelectTab keeps the current tab.
     */
    public static final int TAB_NONE = -1;
    public static final int TAB_TO_PAY = 0;
    public static final int TAB_TO_RECEIVE = 1;
    public static final int TAB_TO_CONFIRM = 2;
    public static final int TAB_TO_REFUND = 3;
    public static final int TAB_COMPLETED = 4;
    /**
     * Sizes every per-tab array and the pager's page count.
     */
    public static final int TAB_COUNT = 5;

    View rootView = null;
    /**
     * Titles are in tab order, because getPageTitle reads them by pager position. Their order must
     * match the TAB_ constants.
     */
    int[] tabTitleResIds = {R.string.to_pay, R.string.to_receive, R.string.to_confirm,
            R.string.to_refund, R.string.ordercomplete};
    /**
     * Most methods read and write data for this tab. It starts as TAB_NONE, so it must hold a
     * value from 0 to 4 before refreshCurrentPage runs, since that method indexes arrays with it.
     */
    int currentTab = TAB_NONE;
    OrderPagerAdapter pagerAdapter = new OrderPagerAdapter();
    TabPageIndicator tabIndicator = null;
    /**
     * An entry is set only when the pager instantiates that page, so updateList depends on the
     * current tab's page having been created.
     */
    private LinearLayout[] pageLayouts = new LinearLayout[TAB_COUNT];
    private PullRefreshController[] pageListControllers = new PullRefreshController[TAB_COUNT];
    private PageOrderAdapter[] pageAdapters = new PageOrderAdapter[TAB_COUNT];
    /**
     * Set to true when a tab's request is sent, not when it answers. A failed request sets it back
     * to false.
     */
    private boolean[] pageLoaded = new boolean[TAB_COUNT];
    /**
     * One order list per tab, built in the constructor, so get(tab) is valid for 0 to TAB_COUNT-1
     * from the start.
     */
    List<List<OrderInfo>> orderLists = new ArrayList();

    /**
     * Builds every per-tab list, adapter and flag up front, so the adapters exist before the pager
     * asks for any page.
     */
    public PlayerOrderListFgt() {
        super(LOG);
        for(int i = 0; i < TAB_COUNT; ++i) {
            orderLists.add( new ArrayList());
            pageAdapters[i] = new PageOrderAdapter(i);
            pageLoaded[i] = false;
        }
    }

    /**
     * Only stores the value. Nothing is selected or loaded until initViews or onRefresh reads it.
     */
    public void setCurrentTab(int value) {
        currentTab = value;
    }


    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout and wires up the title bar, notice strip and pager before returning
        // the root view. initListeners adds nothing.
        rootView = inflater.inflate(R.layout.player_order_fragment, container, false);
        initViews();
        initListeners();
        return rootView;
    }

    private void initViews() {
        initTitleBar();
        initBroadcastView();

        ViewPager vpContent = (ViewPager) rootView.findViewById(R.id.pager_order);
        vpContent.setAdapter(pagerAdapter);
        vpContent.setVisibility(View.VISIBLE);

        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator_order);
        tabIndicator.setViewPager(vpContent);
        tabIndicator.setVisibility(View.VISIBLE);
        // Selects the tab stored through setCurrentTab.
        tabIndicator.setCurrentItem(currentTab);
        // Selecting a page makes it the current tab, then loads it on its first visit or redraws
        // it on later ones.
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int i, float v, int i1) { }
            public void onPageSelected(int i) {
                currentTab = i;
                refreshCurrentPage();
            }
            public void onPageScrollStateChanged(int i) { }
        });

        // The listener is attached after setCurrentItem, so the initial selection never reaches
        // onPageSelected. This call loads that tab directly instead.
        refreshCurrentPage();
    }

    private void initListeners() {
    }

    public void initTitleBar() {
        // Builds a title bar for the host activity with a back button, a fixed title, and a reload
        // icon on the right.
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("我的订单");
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            public void onClick(View view) {
                // Clears all tabs first, so the following refreshCurrentPage finds the current tab
                // unloaded and fetches it again.
                refresh(PlayerOrderListFgt.TAB_NONE);
                refreshCurrentPage();
            }
        });
    }

    private void initBroadcastView() {
        // Reads notice group 3. The scrolling strip is shown and started only when that group
        // exists and has at least one title.
        NoticeManager.NoticeGroup group = NoticeManager.getInstance().getNoticeGroup(3);
        if (group != null) {
            ArrayList<String> titles = group.getTitles();
            if (titles.size() > 0) {
                rootView.findViewById(R.id.broadcast_ll).setVisibility(View.VISIBLE);
                VerticalScrollTextView verticalScrollTextView = (VerticalScrollTextView) rootView.findViewById(R.id.broadcast_tv);
                verticalScrollTextView.setList(titles);
                verticalScrollTextView.startScroll();
            }
        }
    }

    @Override
    public void onRefresh(int nRefrushType) {
        // Rebuilds the title bar and moves the indicator back to currentTab, then loads or redraws
        // that tab. The indicator is null if the view was never created, hence the check.
        initTitleBar();
        if( tabIndicator != null ) {
            tabIndicator.setCurrentItem(currentTab);
        }
        refreshCurrentPage();
    }

    /**
     * Clears every tab's list and loaded flag, so each tab fetches again on its next visit, then
     * sends CHANGE_5. A TAB_NONE argument keeps the current tab.
     */
    public void refresh(int initialTab) {
        resetAndSelectTab(initialTab);
        AppSession.notifyChange(AppSession.CHANGE_5);
    }

    /**
     * Clears the tabs without loading anything and does not move the indicator. A later
     * refreshCurrentPage or page change is what fetches the data.
     */
    public void resetAndSelectTab(int initialTab) {
        clearAllLists();
        if (initialTab != PlayerOrderListFgt.TAB_NONE) {
            currentTab = initialTab;
        }
    }

    /**
     * List adapter bound to one tab. It reads orderLists through its fixed tabIndex, so the same
     * instance keeps showing that tab's list after the list is cleared or refilled.
     */
    private class PageOrderAdapter extends BaseAdapter {
        int tabIndex;

        public PageOrderAdapter(int tab) {
            tabIndex = tab;
        }

        public int getCount() {
            return orderLists.get(tabIndex).size();
        }

        /**
         * Returns no item; rows read their order through getOrder instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        private View createItemView() {
            return LayoutInflater.from(getActivity()).inflate(R.layout.player_order_list_item, null);
        }

        /**
         * Fills one row from the order at position and sets its listeners. Rows are recycled, so
         * every field, visibility and listener that can vary has to be set on each call.
         */
        private void bindItem(View view, int position) {
            final OrderInfo order = getOrder(position);
            if (order == null) {
                return;
            }

            // Tapping anywhere on the row passes true, so it always opens the detail page, never
            // the progress page for DD orders.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleOrderClick(order, true);
                }
            });

            ((TextView) view.findViewById(R.id.order_no)).setText(order.orderNo);
            ((TextView) view.findViewById(R.id.order_seller)).setText(order.seller);
            LinearLayout trade = (LinearLayout) view.findViewById(R.id.order_trade_type_ll);
            // The trade type row is shown for goods orders only.
            trade.setVisibility(order.saleType == SaleItem.SaleType.SaleType_Normal ? View.VISIBLE : View.GONE);

            String trade_type = GoodsInfo.getTradeTypeText(order.saleType, order.tradeType, order.game);
            ((TextView) view.findViewById(R.id.order_trade_type)).setText(trade_type);
            TextView trade_type2 = (TextView) view.findViewById(R.id.order_sale_type);
            // Sale type label: goods for Normal, power leveling for DD, gift pack for CDKey, and
            // other for any remaining type.
            if( order.saleType == SaleItem.SaleType.SaleType_Normal ) {
                trade_type2.setText("物品");
            } else if( order.saleType == SaleItem.SaleType.SaleType_DD ) {
                trade_type2.setText("代练");
            } else if( order.saleType == SaleItem.SaleType.SaleType_CDKey ) {
                trade_type2.setText("礼包");
            } else {
                trade_type2.setText("其它");
            }
            ((TextView) view.findViewById(R.id.order_title)).setText(order.title);
            TextView tv_tip = (TextView) view.findViewById(R.id.order_tip_add_info);
            // Recycled views keep earlier state, so the tip is hidden and the status is reset on
            // every bind before the order decides otherwise. The deal button's visibility is
            // reset below as well.
            tv_tip.setVisibility(View.GONE);
            TextView tv_state = (TextView) view.findViewById(R.id.order_process_state);
            // Status text priority: if the seller has not taken the order, the waiting text is
            // shown. If it is taken and a surcharge is pending the buyer's answer, the requested
            // amount is shown. Otherwise the normal text stays.
            tv_state.setText("正常");
            if (!order.isTakeOrder) {
                tv_state.setText("等待商家处理");
            } else if (order.adjustType == OrderInfo.ADJUST_SURCHARGE && order.adjustBuyerState == OrderInfo.ADJUST_BUYER_PENDING) {
                tv_state.setText("商家请求补差价" + MoneyUtil.formatMoney(order.adjustPrice,true));
            }

            Button btnDeal = (Button) view.findViewById(R.id.order_dealbtn);
            // Made visible here so a row recycled from a hidden-button case shows the button
            // again. The cases below hide it where needed.
            btnDeal.setVisibility(View.VISIBLE);
            // order.state chooses the button: 0 pay, 1 in progress, 2 confirm receipt, 3 completed
            // with an optional refund, 99 and 100 refund cases, and any other state no button.
            switch (order.state) {
                case 0:
                    btnDeal.setText("去付款");
                    btnDeal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openPayment(order);
                        }
                    });
                    // The remaining payment time is shown only when payEnd is positive.
                    if( order.payEnd > 0){
                        tv_tip.setVisibility(View.VISIBLE);
                        tv_tip.setText("剩余支付时间：" + ResponseUtil.formatRemaining(order.payEnd));
                    }
                    break;
                case 1:
                    if (order.saleType == SaleItem.SaleType.SaleType_Normal) {
                        btnDeal.setVisibility(View.VISIBLE);
                        // In the in-progress state, goods orders show the trade-place button only
                        // if the game's sort index is 2 or its tradePlaceEnabled flag is "1".
                        // An unknown game config counts as the flag not being set.
                        GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(order.buyer.game);
                        // For example, a game with sort index 1 and tradeTypeInGame "0" hides the
                        // button, while sort index 2 shows it whatever the flag.
                        if ((GameApp.getLiveRoomManager(null).getSortIndex(order.buyer.game) != 2
                                && (gameConfig == null || !gameConfig.tradeTypeInGame.equals("1")))) {
                            btnDeal.setVisibility(View.GONE);
                        }
                        btnDeal.setText("查看交易地点");

                        // isEmpty is called on tradeTime, so it must not be null. An empty string
                        // leaves the tip hidden.
                        if( !order.tradeTime.isEmpty() ) {
                            tv_tip.setVisibility(View.VISIBLE);
                            tv_tip.setText("交易时间:" + order.tradeTime);
                        }
                    }  else if (order.saleType == SaleItem.SaleType.SaleType_DD) {
                        btnDeal.setText("查看代练进度");
                    }
                    // In-progress rows pass false, so DD orders whose ddType is not 1 open the
                    // progress page instead of the detail page.
                    btnDeal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            handleOrderClick(order, false);
                        }
                    });
                    break;
                case 2:
                    btnDeal.setText("确认收货");
                    btnDeal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmReceipt(order);
                        }
                    });
                    break;
                case 3:
                    // A refund is offered only when allowRefund is exactly 1; any other value
                    // hides the button.
                    if (order.allowRefund == 1) {
                        btnDeal.setVisibility(View.VISIBLE);
                        btnDeal.setText("申请退款");
                        btnDeal.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openRefundApply(order);
                            }
                        });
                    } else btnDeal.setVisibility(View.GONE);
                    break;
                case 99:
                case 100:
                    btnDeal.setText("查看详细");
                    btnDeal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            handleOrderClick(order, true);
                        }
                    });
                    // Refund rows always show the refund state text as the tip.
                    tv_tip.setText(RefundDetailPanel.getRefundStateText(order.refundState));
                    tv_tip.setVisibility(View.VISIBLE);
                    break;
                default:
                    btnDeal.setVisibility(View.GONE);
                    break;
            }

            ((TextView) view.findViewById(R.id.order_price)).setText(MoneyUtil.formatMoney(order.price,true));
            ((TextView) view.findViewById(R.id.order_game_role)).setText(order.buyer.role);

            // Mobile games show OS/region and a server path joined from server and gameRole. Other
            // games hide the OS/region row and format the path from the whole buyer record.
            if (GameConfig.isMobileGame(order.game)) {
                View ll_account_type = view.findViewById(R.id.order_game_account_type_ll);
                ll_account_type.setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.order_game_account_type_tv)).setText(order.buyer.gameOs + "/" + order.buyer.region);

                ArrayList<String> args = new ArrayList();
                args.add(order.buyer.server);
                args.add(order.buyer.gameRole);
                ((TextView) view.findViewById(R.id.order_game_server)).setText(ServerPathFormatter.joinPathParts(args));
            } else {
                View ll_account_type = view.findViewById(R.id.order_game_account_type_ll);
                ll_account_type.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.order_game_server)).setText(ServerPathFormatter.formatRolePath(order.buyer));
            }

            ((TextView) view.findViewById(R.id.order_number)).setText(order.orderNo);

            Button btnZhibo = (Button) view.findViewById(R.id.order_zhibo_btn);
            // The live button needs both the live flag and the in-progress state; rows in any
            // other state hide it.
            boolean bCanShowZhibo = (order.zhiboIng && order.state == 1);
            btnZhibo.setVisibility(bCanShowZhibo ? View.VISIBLE : View.GONE);
            if (bCanShowZhibo) {
                btnZhibo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Does nothing when either the platform or the room number is empty.
                        if (order.sellerZhiboPlatform.length() > 0 && order.sellerZhiboNumber.length() > 0) {
                            ResponseUtil.openLiveRoom(getActivity(), order.sellerZhiboPlatform, order.sellerZhiboNumber);
                        }
                    }
                });
            }
        }

        /**
         * Inflates a row only when there is no view to reuse, then always rebinds it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createItemView();
            }
            bindItem(convertView, position);
            return convertView;
        }

        /**
         * Throws if position is out of range for this tab's list. The list view asks only for
         * positions below getCount.
         */
        OrderInfo getOrder(int position) {
            return orderLists.get(tabIndex).get(position);
        }
    }

    /**
     * Pager with a fixed five pages. Each instantiated page stores its layout and list controller
     * in the per-tab arrays at its position. A destroyed page is only removed from the container,
     * and those array entries stay in place.
     */
    private class OrderPagerAdapter extends PagerAdapter {
        public int getCount() {
            return TAB_COUNT;
        }

        /**
         * Pages are keyed by their own view, because instantiateItem returns the view it added.
         */
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (View) arg1;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View view = createPage(position);
            container.addView(view);
            return view;
        }

        public CharSequence getPageTitle(int position) {
            return getString(tabTitleResIds[position]);
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private View createPage(int position) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.player_order_listview, null);
            pageLayouts[position] = layout;
            PullToRefreshListView view = (PullToRefreshListView) layout.findViewById(R.id.orderitems_lv);
            // Pull-to-refresh is disabled and its callback does nothing, so reloads come only from
            // the title bar icon, tab changes and the refresh calls.
            pageListControllers[position] = new PullRefreshController(view, PullToRefreshConfig.PullMode.DISABLED) {
                @Override
                public void onRefresh(PullRefreshMode.OnRefreshListener refreshListener) { }
            };
            pageListControllers[position].setLoadMoreEnabled(false);
            // The tab's adapter was created in the constructor, so a recreated page reuses it
            // together with its current list.
            pageListControllers[position].setAdapter(pageAdapters[position]);

            return layout;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 260 marks all tabs for reload on their next visit, without changing the
        // tab.
        if (requestCode == 260) {
            refresh(PlayerOrderListFgt.TAB_NONE);
        }
    }

    void openRefundApply(OrderInfo orderInfo) {
        // On success it shows a toast and clears all tabs. A failed application changes nothing.
        ApplyRefundFgt.RefundResultListener listener = new ApplyRefundFgt.RefundResultListener() {
            @Override
            public void onResult(boolean bSucc) {
                if (bSucc) {
                    ToastUtil.show(getActivity(), "申请成功");
                    refresh(PlayerOrderListFgt.TAB_NONE);
                }
            }
        };
        ApplyRefundFgt fgt = new ApplyRefundFgt();
        fgt.init(listener, orderInfo, 1);
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    void openOrderDetail(OrderInfo orderInfo) {
        PlayerOrderDetailFgt fgt = new PlayerOrderDetailFgt();
        fgt.setData(this, orderInfo);
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    void openDDDetail(OrderInfo order) {
        PlayerDDDetailFragment fragment = new PlayerDDDetailFragment();
        fragment.setOrder(order);
        FragmentNavigator.navigate(this, fragment, 0, false);
    }

    void openPayment(OrderInfo orderInfo) {
        // Copies the order's fields into a PayOrder. subject is dbNo as text, so 1024 becomes
        // "1024".
        PayOrder order = new PayOrder();
        order.remark = orderInfo.orderNo;
        order.saleType = orderInfo.saleType;
        order.amount = orderInfo.amount;
        order.orderNo = orderInfo.title;
        order.payerName = orderInfo.seller;
        order.payerPhone = orderInfo.sellerPhone;
        order.subject = "" + orderInfo.dbNo;

        // This fragment is passed as the host that starts the payment flow.
        ResponseUtil.startPayment(getActivity(), PlayerOrderListFgt.this, order);
    }

    void confirmReceipt(OrderInfo orderInfo) {
        ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
            @Override
            public void onResult(int nRet, String message) {
                // Only success shows a message and reloads, so the failure text in the ternary is
                // never used.
                if (nRet == ApiClient.ResultCallback.CODE_SUCCESS) {  // 刷新
                    String info = (nRet == ApiClient.ResultCallback.CODE_SUCCESS) ? "确认交易成功" : "确认交易失败";
                    ToastUtil.show(getActivity(), info);
                    refresh(PlayerOrderListFgt.TAB_NONE);
                    refreshCurrentPage();
                }
            }
        };

        // PlayerOrderDetailFgt.confirmReceive sends the request, using this fragment's root view.
        PlayerOrderDetailFgt.confirmReceive(rootView, orderInfo, callback);
    }

    /**
     * Opens the order at once when the game's sort index is 1 and its config is known. Otherwise
     * it shows the loading indicator, calls putTradeInfo for the game, and opens the page when the
     * listener reports a result, whether cached or not.
     */
    private void handleOrderClick(OrderInfo order, boolean isShowOrderDetail) {
        LiveRoomManager mgr = GameApp.getLiveRoomManager(null);
        int sort_index = mgr.getSortIndex(order.buyer.game);
        GameConfig gameConfig = mgr.findGame(order.buyer.game);
        if (sort_index == 1 && gameConfig != null) {
            openDetailOrDD(order, isShowOrderDetail);
        } else {
            showLoading(true, false);
            mgr.putTradeInfo(order.buyer.game, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    // Reports this fragment's own activity state to the manager.
                    return PlayerOrderListFgt.this.isActive();
                }
                @Override
                public void onResult(String strCatalog,  boolean bCache) {
                    showLoading(false, false);
                    openDetailOrDD(order, isShowOrderDetail);
                }
            });
        }
    }

    private void openDetailOrDD(OrderInfo order, boolean isShowOrderDetail) {
        // The row tap passes true, which always opens the detail page. The in-progress button
        // passes false, so a DD order with ddType 2 opens the DD page, while ddType 1 or any
        // non-DD order still opens the detail page.
        if (isShowOrderDetail || (order.saleType != SaleItem.SaleType.SaleType_DD) || order.ddType == 1) {
            openOrderDetail(order);
        } else {
            openDDDetail(order);
        }
    }

    void refreshCurrentPage() {
        // The first visit fetches the data; later visits only redraw the cached list.
        if (!pageLoaded[currentTab]) {
            loadOrders();
        } else {
            updateList();
        }
    }

    void loadOrders() {
        // Marked before the request is sent, so revisiting the tab while the request is pending
        // does not post again.
        pageLoaded[currentTab] = true;
        // Captured so the answer is applied to the tab that asked, even if the user has switched
        // tabs since.
        final int tab = currentTab;
        showLoading(true, false);
        int selectState = 0;
        // Maps each tab to the server's state filter: pay 0, receive 1, confirm 2, refund 99,
        // completed 3. The completed tab sends 3 although its index is 4.
        switch (currentTab) {
            case TAB_TO_PAY:
                selectState = 0;
                break;
            case TAB_TO_RECEIVE:
                selectState = 1;
                break;
            case TAB_TO_CONFIRM:
                selectState = 2;
                break;
            case TAB_TO_REFUND:
                selectState = 99;
                break;
            case TAB_COMPLETED:
                selectState = 3;
                break;
            default:
                break;
        }

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/list_buyer_orders";
        ParamList params = new ParamList();
        params.addParam("state", String.valueOf(selectState));

        ApiClient.StringCallback callback = new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String result) {
                // Nothing is applied unless hideLoading returns true.
                if (hideLoading()) {
                    // parseOrders and updateList both read currentTab, so it is set to the
                    // requesting tab for these calls and then restored. For example, a refund-tab
                    // answer that arrives while tab 0 is shown fills and redraws tab 3, then
                    // currentTab goes back to 0.
                    int shown = currentTab;
                    currentTab = tab;
                    boolean bSuccess = parseOrders(result);
                    updateList();
                    currentTab = shown;

                    if (!bSuccess) {
                        ToastUtil.show(getActivity(), "数据加载错误!");
                    }
                }
            }

            @Override
            public void onResult(int resultCode, String message) {
                // On a failed request pageLoaded is cleared, so the tab requests again on its
                // next visit.
                if (hideLoading()) {
                    pageLoaded[tab] = false;
                    ToastUtil.show(getActivity(), "数据加载错误!");
                }
            }
        };
        // Posts the state filter to list_buyer_orders. The answer reaches onSuccess or onResult
        // above.
        GameApp.getApiClient(getActivity()).post3(url, params, Boolean.valueOf(true), callback);
    }

    /**
     * Clears only the current tab's list, then adds each order from items to the list of the tab
     * matching the order's own state. States 99 and 100 go to the refund tab, and unlisted states
     * are dropped. A missing or JSON-null items value counts as success with an empty list. A JSON
     * error returns false after the list has already been cleared.
     */
    boolean parseOrders(String result) {
        boolean bRet = false;
        try {
            orderLists.get(currentTab).clear();

            JSONObject js = new JSONObject(result);
            Object items = js.opt("items");
            if (items == null || items == JSONObject.NULL) {
                return true;
            }
            JSONArray json_items = (JSONArray) items;
            int count = json_items.length();
            for (int i = 0; i < count; ++i) {
                JSONObject json_order = json_items.getJSONObject(i);
                OrderInfo info = new OrderInfo(1);
                info.load(getActivity(), json_order);
                switch (info.state) {
                    case 0:
                        orderLists.get(TAB_TO_PAY).add(info);
                        break;
                    case 1:
                        orderLists.get(TAB_TO_RECEIVE).add(info);
                        break;
                    case 2:
                        orderLists.get(TAB_TO_CONFIRM).add(info);
                        break;
                    case 3:
                        orderLists.get(TAB_COMPLETED).add(info);
                        break;
                    case 99:
                    case 100:
                        orderLists.get(TAB_TO_REFUND).add(info);
                        break;
                    default:
                        break;
                }
            }
            bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 更新已加载的列表
     */
    void updateList() {
        // A non-empty list shows the list view, hides the error layout and tells the adapter to
        // redraw. An empty list hides the list view and shows the error layout instead.
        if (orderLists.get(currentTab).size() != 0) {
            pageListControllers[currentTab].setVisibility(View.VISIBLE);
            LinearLayout errorLayout = (LinearLayout) pageLayouts[currentTab].findViewById(R.id.order_error_info_ll);
            errorLayout.setVisibility(View.GONE);
            pageAdapters[currentTab].notifyDataSetChanged();
        } else {
            pageListControllers[currentTab].setVisibility(View.GONE);
            LinearLayout errorLayout = (LinearLayout) pageLayouts[currentTab].findViewById(R.id.order_error_info_ll);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    void clearAllLists() {
        // Empties every tab and marks each one unloaded. Notifying each adapter makes lists that
        // are already built show no rows at once.
        for (int i = 0; i < TAB_COUNT; ++i) {
            orderLists.get(i).clear();
            pageAdapters[i].notifyDataSetChanged();
            pageLoaded[i] = false;
        }
    }
}
