/*
 * Shows the seller's boosting orders in four swipeable tabs, sorted by the category type of each
 * order. createView calls refreshContent, which fetches the list on first use through
 * loadStatusList; parseStatusList then fills one list per tab and setupPager builds the ViewPager
 * and its tab indicator. Each tab page is made by createTabView from that tab's list, showing
 * either an OrderListAdapter list or an empty notice. Tapping a row opens SellerDDDetailFragment
 * for that order, and the title bar's right icon reloads everything.
 */
package com.telralor.game.ui.user.seller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.CategoryType;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SellerDDFragment extends FragmentRoot {
    public static final java.lang.String PAGE_TYPE_KEY = "pagetype";
    /**
     * The tab constants index tabTitles, tabLayouts, listHelpers, adapters and orderLists, and
     * TAB_COUNT sizes all of them.
     */
    public static final int NO_TAB = -1;
    public static final int TAB_EQUIPMENT = 0;
    public static final int TAB_UPGRADE = 1;
    public static final int TAB_MOUNTS = 2;
    public static final int TAB_TURNED = 3;
    public static final int TAB_COUNT = 4;

    private static final Logger LOG = Logger.getLogger(SellerDDFragment.class);

    int[] tabTitles = {R.string.equipment, R.string.upgrade, R.string.mounts, R.string.turned};
    View contentView;
    /**
     * Set from the constructor and updated whenever the user switches page. It is used to reselect
     * the same tab each time the pager is rebuilt.
     */
    int currentTab = NO_TAB;

    private LinearLayout tabLayouts[] = new LinearLayout[TAB_COUNT];
    private PullRefreshController listHelpers[] = new PullRefreshController[TAB_COUNT];
    private OrderListAdapter adapters[] = new OrderListAdapter[TAB_COUNT];

    /**
     * Becomes true after the first reply, so a later view creation reuses the parsed lists instead
     * of fetching again.
     */
    boolean loaded = false;

    /**
     * Holds one list per tab, created once in the constructor. These lists are cleared in place
     * and never replaced, and the adapters read them by tab index.
     */
    List<List<OrderInfo>> orderLists = new ArrayList<List<OrderInfo>>();

    public SellerDDFragment(int pageType) {
        super(LOG);

        for (int i = 0; i < TAB_COUNT; i++) {
            ArrayList<OrderInfo> tabList = new ArrayList<OrderInfo>();
            orderLists.add(tabList);
        }

        // pageType is the tab shown first, expected to be one of the TAB_ constants from 0 to 3.
        currentTab = pageType;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.seller_dd_list_fgt, container, false);

        refreshContent();
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRefresh(int pageType) {
        setupTitleBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void refreshContent() {
        setupTitleBar();

        // On the first view creation the pager waits for the server reply. Afterwards the pager is
        // built straight from the lists already held.
        if (loaded == false) {
            loadStatusList();
        }
        else {
            setupPager(currentTab);
        }
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("代练任务");
        // Reloads and rebuilds the tabs whether or not a list was loaded before.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStatusList();
            }
        });
    }

    private void setupPager(int pageType) {
        ViewPager pager = (ViewPager)contentView.findViewById(R.id.pager);
        // A new adapter on each call makes every tab page be created again from the current
        // contents of orderLists.
        pager.setAdapter(new SectionPagerAdapter());
        pager.setVisibility(View.VISIBLE);

        TabPageIndicator tpi = (TabPageIndicator)contentView.findViewById(R.id.indicator);
        tpi.setViewPager(pager);
        tpi.setVisibility(View.VISIBLE);
        tpi.setCurrentItem(pageType);
        tpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private class SectionPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so the key object and the view are the
            // same.
            return view == (View) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object  obj;
            // getCount is TAB_COUNT, so every position the pager asks for is one of the four tabs
            // built here.
            if (position == TAB_EQUIPMENT || position == TAB_UPGRADE || position == TAB_MOUNTS || position == TAB_TURNED) {
                View tab = createTabView(position);
                obj = tab;
                container.addView(tab);

            }
            else {
                obj = super.instantiateItem(container, position);
            }
            return obj;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabTitles[position]);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;
            container.removeView(view);
        }
    }

    /**
     * Builds one tab page and keeps its layout and list controller by tab index. Pull-to-refresh
     * is off and its callback is empty, because reloading goes through the title bar icon instead.
     * A tab with orders gets a fresh adapter with load-more off; an empty tab hides the list and
     * shows the notice block.
     */
    private View createTabView(int tabIndex) {
        LinearLayout tabView = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.player_dd_listview, null);
        tabLayouts[tabIndex] = tabView;
        PullToRefreshListView listView = (PullToRefreshListView)tabView.findViewById(R.id.orderitems_lv);
        listHelpers[tabIndex] = new PullRefreshController(listView, PullToRefreshConfig.PullMode.DISABLED) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener listener) { }
        };

        if (orderLists.get(tabIndex).size() != 0) {
            listHelpers[tabIndex].setVisibility(View.VISIBLE);
            listHelpers[tabIndex].setLoadMoreEnabled(false);
            adapters[tabIndex] = new OrderListAdapter(tabIndex);
            listHelpers[tabIndex].setAdapter(adapters[tabIndex]);
        }
        else {
            listHelpers[tabIndex].setVisibility(View.GONE);

            LinearLayout errorInfoLayout = (LinearLayout)tabView.findViewById(R.id.order_error_info_ll);
            errorInfoLayout.setVisibility(View.VISIBLE);
        }
        return tabView;
    }

    /**
     * Reads orderLists.get(tabIndex) on every call instead of a copy, so the rows follow what the
     * list holds at that moment.
     */
    private class OrderListAdapter extends BaseAdapter {
        private int tabIndex = -1;

        public OrderListAdapter(int index) {
            tabIndex = index;
        }

        @Override
        public int getCount() {
            return orderLists.get(tabIndex).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View inflateItemView() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.seller_dd_list_item, null);
            return view;
        }

        /**
         * The click listener is set again on every bind, so a recycled row opens the order at its
         * current position, not at the one it showed before.
         */
        private void bindItem(View view, final int position) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(position);
                }
            });

            OrderInfo order = getOrderAt(position);
            if (order != null) {
                ((TextView)view.findViewById(R.id.dd_title)).setText(order.title);
                ((TextView)view.findViewById(R.id.dd_order_no)).setText(order.orderNo);
                ((TextView)view.findViewById(R.id.dd_role)).setText(order.buyer.role);
                ((TextView)view.findViewById(R.id.dd_server)).setText(ServerPathFormatter.formatRolePath(order.buyer));
				((TextView)view.findViewById(R.id.dd_starttime)).setText(order.ddBeginDate);
                ((TextView)view.findViewById(R.id.dd_endtime)).setText(order.ddEndDate);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateItemView();
            }
            bindItem(convertView, position);
            return convertView;
        }

        void openDetail(int position) {
            OrderInfo order = getOrderAt(position);
            SellerDDDetailFragment fgt = new SellerDDDetailFragment(order);
            FragmentNavigator.navigate(SellerDDFragment.this, fgt, 0, false);
        }

        OrderInfo getOrderAt(int index) {
            return orderLists.get(tabIndex).get(index);
        }
    }

    /**
     * The request takes no parameters. The indicator shown here is removed in both callbacks.
     */
    void loadStatusList() {
        showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/status/seller_status_list";
        GameApp.getApiClient(getActivity()).get2(url, null, null, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String result) {
                if (hideLoading()) {
                    // The lists are filled before the pager is built, so the new tab pages see the
                    // fresh orders.
                    parseStatusList(result);
                    loaded = true;
                    setupPager(currentTab);
                }
            }

            @Override
            public void onResult(int state, String result) {
                hideLoading();
            }
        });

    }

    /**
     * Sorts each order into one tab by the type of its category. TYPE_TIME goes to the equipment
     * tab, TYPE_ACCOUNT to upgrade, TYPE_PROMOTION to mounts, and any other type to turned.
     * Clearing first means a reload does not add orders twice.
     */
    void parseStatusList(String result) {
        try {
            clearLists();
            JSONArray arr = new JSONObject(result).getJSONArray("items");
            int size = arr.length();
            for (int i = 0; i < size; i++) {
                JSONObject jObj = arr.getJSONObject(i);
                OrderInfo itemDetail = new OrderInfo(2);
                itemDetail.load(getActivity(), jObj);
                itemDetail.categoryType = JsonUtil.getInt(jObj, "category_type");
                CategoryType cType = CategoryType.forId(itemDetail.categoryType);
                if(cType.type == CategoryType.TYPE_TIME){
                    orderLists.get(TAB_EQUIPMENT).add(itemDetail);
                    continue;
                }
                if(cType.type == CategoryType.TYPE_ACCOUNT){
                    orderLists.get(TAB_UPGRADE).add(itemDetail);
                    continue;
                }
                if(cType.type == CategoryType.TYPE_PROMOTION){
                    orderLists.get(TAB_MOUNTS).add(itemDetail);
                    continue;
                }else{
                    orderLists.get(TAB_TURNED).add(itemDetail);
                    continue;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties each tab list in place and drops its adapter. setupPager, which runs after parsing,
     * creates new tab pages and adapters.
     */
    void clearLists() {
        for (int i=0; i < TAB_COUNT; ++i) {
            orderLists.get(i).clear();
            adapters[i] = null;
        }
    }
}
