/*
 * Base screen for a sorted goods list: up to four sort tabs, each with its own BaseListLoader,
 * feed one pull-to-refresh list whose rows subclasses fill through bindItem. Subclasses supply the
 * tab count, titles, loaders and whether a price filter appears. createView builds the title bar,
 * tab views and loaders, then selects the current tab, which starts a load if that tab has no data
 * yet. The loading flag lets only one load run at a time, and a bitmask of loaded tabs decides
 * whether selecting a tab reloads it or just redraws it.
 */
package com.telralor.game.ui.main.WP;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.report.ReportTracker;
import com.telralor.game.master.serverpath.Refreshable;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.BidTabBar;
import com.telralor.game.ui.main.GoodsDetailFragment;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.CreditStarUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public abstract class GoodsSortViewFragment extends FragmentRoot implements IGameDataSetter, BidListener, DataLoadListener, Refreshable {

    /** 根视图 **/
    protected View rootView = null;
    /** 筛选视图 **/
    protected View filterView = null;
    /** 当前选中的分类视图Index **/
    private int selectedIndex = 0;
    /**
     * One loader per tab, indexed like the tabs; created lazily in loadSources and kept when the
     * view is rebuilt.
     */
    private BaseListLoader[] sources = null;

    /**
     * Tab bar holding the game and role selection; it is created once, and its current role is
     * pushed to every loader.
     */
    private BidTabBar listStyleManager;
    private PullRefreshController pullRefresh;
    private GoodsAdapter adapter;

    /**
     * Bit i is set once tab i has finished loading. A value of 0 means no tab has data, which
     * makes createView reset the loaders and onRefresh reload.
     */
    private int
            loadedTabs = 0;
    /**
     * loading stops overlapping loads; exposureReported limits the no-stock report to one per
     * refresh() cycle.
     */
    private boolean
            loading = false,
            exposureReported = false;
    private String keyword = "";

    public final static int NO_SELECTION = -1;

    public final static int
            MODE_ONE = 1,
            MODE_TWO = 2;

    /**
     * Number of tabs actually shown, which is getTabCount() capped at the four sort views; set in
     * initViews before the loader array is sized.
     */
    public int sortCount = 0;

    protected SaleItem dataSource;

    public void setKeyword(String key) {
        keyword = key;
    }

    protected String getKeyword() {
        return keyword;
    }

    /**
     * Falls back to the sale item's title when no keyword is set, so dataSource must already be
     * set by then.
     */
    public String getTitle() {
        if (keyword.length() == 0) {
            return dataSource.title;
        } else {
            return keyword;
        }
    }

    @Override
    public Object queryInterface(String className) {
        if (className.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }

    @Override
    public void setData(SaleItem dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Builds a new title bar on each call; its right icon runs resetSort to drop all loaded data
     * and reload the current tab.
     */
    public void showTitleBar() {
        TitleBar title = new TitleBar(getActivity());

        title.reset();
        title.setTitle(getTitle());
        title.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                resetSort();
            }

        });
    }

    @Override
    public void onRefresh(int status) {
        listStyleManager.refresh();

        if (status == 0) {
            showTitleBar();
            if (loadedTabs == 0) {
                refreshCurrent(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.goods_sort_items, null);

        showTitleBar();
        initViews();
        // Loaders are reset only when no tab has loaded yet, so returning to a screen whose tabs
        // are still loaded keeps their data.
        loadSources(loadedTabs == 0);

        return this.rootView;
    }

    /**
     * Valid only after loadSources has created the array.
     */
    public BaseListLoader getCurrentSource() {
        return sources[selectedIndex];
    }

    /**
     * Creates any missing loader, gives it the sale item, this fragment as listener and a page
     * size of 50, and resets every loader when refresh is true. It then pushes the role to each
     * loader, rebuilds the list controller and reselects the current tab, which starts a load if
     * that tab's bit is clear.
     */
    void loadSources(boolean refresh) {
        if (sources == null) {
            sources = new BaseListLoader[sortCount];
        }
        for (int i = 0; i < sortCount; ++i) {
            if (sources[i] == null) {
                sources[i] = createSource(getActivity(), i);
                sources[i].setSaleItem(this.dataSource);
                sources[i].setListener(this);

                sources[i].setPageSize(50);
            }

            if (refresh) {
                sources[i].reset();
            }
        }
        initListStyle();
        initPullRefresh();
        selectTab(selectedIndex);
    }

    /**
     * These fixed tab views cap how many tabs a subclass can show.
     */
    public final static int[] SORT_VIEW_IDS = {
            R.id.sort_0, R.id.sort_1, R.id.sort_2, R.id.sort_3};

    private void initViews() {
        sortCount = getTabCount();
        // Example: a subclass reporting 6 tabs gets sortCount 4, while one reporting 3 shows three
        // tabs and hides the fourth view's parent below.
        if (sortCount > SORT_VIEW_IDS.length) {
            sortCount = SORT_VIEW_IDS.length;
        }

        // One listener serves all tab views and maps the clicked view id back to its tab index.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    for (int i = 0; i < sortCount; ++i) {
                        if (id == SORT_VIEW_IDS[i]) {
                            selectTab(i);
                            break;
                        }
                    }
                }
            };
        }
        for (int i = 0; i < sortCount; ++i) {
            TextView tv = (TextView) rootView.findViewById(SORT_VIEW_IDS[i]);
            tv.setText(getTabTitle(i));
            tv.setOnClickListener(clickListener);
        }
        // Hides the parent of each unused sort view, not just its text view.
        for (int i = sortCount; i < SORT_VIEW_IDS.length; ++i) {
            View parent = (View) rootView.findViewById(SORT_VIEW_IDS[i]).getParent();
            parent.setVisibility(View.GONE);
        }

        // setup filter view
        if(hasFilter()) {
            rootView.findViewById(R.id.container_sort_filter).setVisibility(View.VISIBLE);

            filterView = rootView.findViewById(R.id.sort_filter_view);
            TextView tv = (TextView) rootView.findViewById(R.id.sort_filter);
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the panel; setFilterVisible hides it as INVISIBLE, so it keeps its
                    // layout space.
                    boolean showFilterView = filterView.getVisibility() != View.VISIBLE;
                    setFilterVisible(showFilterView);
                }
            });

            tv = (TextView) filterView.findViewById(R.id.conditon_finish);
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // hide filter view
                    setFilterVisible(false);

                    TextView tvMin = (TextView) filterView.findViewById(R.id.filter_low_price);
                    TextView tvMax = (TextView) filterView.findViewById(R.id.filter_high_price);

                    // Either price box being non-empty counts as an active filter, so min "10"
                    // with max "" highlights the button. The raw strings go to onFilterApplied
                    // without parsing.
                    String minPrice = tvMin.getText().toString();
                    String maxPrice = tvMax.getText().toString();
                    boolean selected = !minPrice.equals("") || !maxPrice.equals("");
                    setFilterHighlight(selected);

                    onFilterApplied(minPrice, maxPrice);

                }

            });
        }
    }

    /**
     * Subclasses return false to disable role switching on the tab bar.
     */
    protected boolean isQueryEnabled() {
        return true;
    }

    /**
     * The tab bar is created and bound to the game only once, but every call pushes its current
     * role to all loaders, so refresh() picks up a role change. This requires dataSource to be
     * set.
     */
    private void initListStyle() {
        if (listStyleManager == null) {
            listStyleManager = new BidTabBar(this, rootView);
            String gameName = dataSource.gameName;

            if (!isQueryEnabled()) {
                listStyleManager.disableRoleSwitch();
            }

            // 设置区服游戏名称
            listStyleManager.bind(gameName, this);
        }
        RoleInfo.RoleDetail rd = listStyleManager.getCurrentRole();

        for (int i = 0; i < sortCount; ++i) {
            sources[i].setRole(rd);
        }
    }

    /**
     * Rebuilt with a new adapter on each loadSources call. An Up refresh starts a new search, any
     * other mode passes false, and load-more stays off.
     */
    private void initPullRefresh() {
        PullToRefreshListView lv = (PullToRefreshListView) rootView.findViewById(R.id.equpitems_lv);
        pullRefresh = new PullRefreshController(lv) {

            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener refreshMode) {
                refreshCurrent(refreshMode == PullRefreshMode.OnRefreshListener.Up);

            }

        };
        pullRefresh.setLoadMoreEnabled(false);
        pullRefresh.setVisibility(View.VISIBLE);

        adapter = new GoodsAdapter();
        pullRefresh.setAdapter(adapter);

        // When the selected tab already has data, its list or empty view is shown now instead of
        // waiting for a load.
        if (isTabLoaded(selectedIndex)) {
            updateEmptyState(selectedIndex);
        }
    }

    /**
     * Shows the list when the tab has rows and the error panel otherwise; the no-stock report
     * fires only on the first empty result since the last refresh().
     */
    private void updateEmptyState(int tabIndex) {
        boolean hasData = sources[tabIndex].getCount() > 0;
        pullRefresh.setVisibility(hasData ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.goods_error_info_ll).setVisibility(hasData ? View.GONE : View.VISIBLE);
        if(hasData) {
            adapter.notifyDataSetChanged();
        } else {
            if(!exposureReported) {
                exposureReported = true;
                ReportTracker.reportNoStock(dataSource, getTitle());
            }
        }
    }

    private void setFilterVisible(boolean visible) {
        filterView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Example: loadedTabs 0b0101 means tabs 0 and 2 are loaded, so isTabLoaded(1) is false.
     */
    private boolean isTabLoaded(int tabIndex) {
        return (loadedTabs & (1 << tabIndex)) != 0;
    }

    private void setTabLoaded(int tabIndex, boolean b) {
        if (b) {
            loadedTabs |= (1 << tabIndex);
        } else {
            loadedTabs &= ~(1 << tabIndex);
        }
    }

    private int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does nothing when no tab is loaded; otherwise it clears every bit so each tab reloads when
     * next selected, and it reloads the current tab now.
     */
    private void resetSort() {
        if (loadedTabs != 0) {
            loadedTabs = 0;
            refreshCurrent(true);
        }
    }

    /**
     * Starts a load of the selected tab unless one is already running. The spinner appears only
     * when the pull view is not showing its own. The tab's bit is cleared first so that
     * onDataLoaded and selectTab treat the tab as pending.
     */
    protected void refreshCurrent(boolean newSearch) {
        if (loading) {
            return;
        }
        loading = true;

        if (!pullRefresh.isRefreshing()) {
            showLoading(true, false);
        }
        int toLoad = getSelectedIndex();
        if (sources[toLoad] == null) {
            loading = false;
            return;
        }

        setTabLoaded(toLoad, false);

        setSourceRefreshing(sources[toLoad], newSearch);
    }

    /**
     * Subclasses can change how a loader is started here; the default passes newSearch straight to
     * load.
     */
    public void setSourceRefreshing(BaseListLoader source, boolean newSearch) {
        source.load(newSearch);
    }

    @Override
    public void onDataLoaded(Object caller, boolean hasData) {
        for (int loaded = 0; loaded < sortCount; ++loaded) {
            if (caller == sources[loaded]) {
                setTabLoaded(loaded, true);
            }
        }
        if (isActive() && isTabLoaded(selectedIndex)) {
            // in current tab
            pullRefresh.onRefreshComplete();
            showLoading(false, false);
            updateEmptyState(selectedIndex);

        }
        // Cleared before the follow-up check so the refreshCurrent call below is not blocked.
        loading = false;
        // A tab selected while another tab was loading starts its own load now.
        if (isActive() && !isTabLoaded(selectedIndex)) {
            refreshCurrent(true);
        }
    }

    int getSortViewId(int tabIndex) {
        return SORT_VIEW_IDS[tabIndex];

    }

    void selectTab(int tabIndex) {
        // Both view ids are read before selectedIndex changes, so the previous tab's text can go
        // back to the normal color.
        int old = getSortViewId(selectedIndex);
        int neo = getSortViewId(tabIndex);

        selectedIndex = tabIndex;


        TextView tvOld = (TextView) rootView.findViewById(old);
        int hightlightColor = getResources().getColor(R.color.sortitem_text_highlight);
        TextView tv = (TextView) rootView.findViewById(neo);

        tvOld.setTextColor(getResources().getColor(R.color.sortitem_text_normal));
        tv.setTextColor(hightlightColor);

        // A loaded tab is redrawn from its loader; an unloaded one triggers a load, which
        // refreshCurrent skips while another load runs.
        if (isTabLoaded(selectedIndex)) {
            updateEmptyState(selectedIndex);
        } else {
            refreshCurrent(true);
        }
    }

    View.OnClickListener clickListener = null;

    @Override
    public void refresh() {
        this.exposureReported = false;
        initListStyle();
        refreshCurrent(true);
    }

    @Override
    public void onSubPageFinished(Class<?> excludeTab) {
        loadedTabs = 0;
    }

    public int getItemCount(int tabIndex) {
        return sources[tabIndex].getCount();
    }

    /**
     * Subclasses can override how a list position maps to an item; the default casts the loader's
     * item.
     */
    public GoodsInfo getSearchItem(BaseListLoader source, int position) {
        return (GoodsInfo) source.getItem(position);
    }

    /**
     * Reads rows from whichever tab is selected at call time, so switching tabs changes the rows
     * once updateEmptyState calls notifyDataSetChanged.
     */
    private class GoodsAdapter extends BaseAdapter {

        public GoodsAdapter() {

        }

        @Override
        public int getCount() {
            return GoodsSortViewFragment.this.getItemCount(selectedIndex);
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
            return LayoutInflater.from(getActivity()).inflate(R.layout.golditem, null);
        }

        /**
         * Rebinds a possibly recycled row; the click listener looks the item up again at click
         * time, from the tab selected then.
         */
        private void bindView(View itemView, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GoodsInfo sel = getSearchItem(sources[selectedIndex], position);

                    openDetail(sel);
                }
            });
            final GoodsInfo goods = getSearchItem(sources[selectedIndex], position);

            LinearLayout llzhibo = (LinearLayout) itemView.findViewById(R.id.seller_zhibo_ll);
            // The live badge appears only when both the live id and the token are non-empty; a
            // liveStatus other than "0" gets the green live-now style.
            if (!goods.liveUuid.isEmpty() && !goods.liveToken.isEmpty()) {
                llzhibo.setVisibility(View.VISIBLE);
                TextView tvzhibo = (TextView) llzhibo.findViewById(R.id.zhibo_tv);
                if (!goods.liveStatus.equals("0")) {
                    tvzhibo.setText("正在直播");
                    tvzhibo.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_green));
                } else {
                    tvzhibo.setText("直播上分");
                    tvzhibo.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_blue));
                }
                llzhibo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResponseUtil.openLiveRoom(getActivity(), goods.liveUuid, goods.liveToken);
                    }
                });
            } else {
                llzhibo.setVisibility(View.GONE);
            }
            bindItem(itemView, goods);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            if (itemView == null) {
                itemView = createItemView();
            }

            bindView(itemView, position);

            return itemView;
        }
    }

    /**
     * Opens the detail page with this fragment as callback; subclasses can fetch data first and
     * then call this.
     */
    protected void openDetail(GoodsInfo item) {
        GoodsDetailFragment fragment = new GoodsDetailFragment();

        fragment.setGoodsInfo(item, item.goodsType);

        fragment.setCallback(this);
        FragmentNavigator.navigate(this, fragment, 0, false);
    }

    /**
     * Joins non-empty parts with "/", and a null or empty part leaves path unchanged. Example:
     * appendPath("", "A") gives "A", then appendPath("A", "B") gives "A/B".
     */
    private static String appendPath(String path, String part) {
        if (part != null && part.length() != 0) {
            if (path.length() > 0) {
                path += "/";
            }

            path += part;
        }
        return path;
    }

    /**
     * infoMode is a bitmask: MODE_ONE adds OS, server and region, and MODE_TWO adds the game name
     * resolved from the game id. Example: mode 3 with OS "", server "S1", region "" and resolved
     * name "G" gives "区服: S1/G"; if nothing is added the text ends in "全部".
     */
    public static String buildServerInfo(GoodsInfo item, int infoMode) {
        String serverInfo = "";

        if ((infoMode & MODE_ONE) != 0) {
            serverInfo = appendPath(serverInfo, item.sellerGameOs);
            serverInfo = appendPath(serverInfo, item.sellerServer);
            serverInfo = appendPath(serverInfo, item.sellerRegion);
        }

        if ((infoMode & MODE_TWO) != 0) {
            GameApp app = GameApp.getInstance();
            String gameName = GameApp.getLiveRoomManager(app).resolveUrl(item.gameId);

            serverInfo = appendPath(serverInfo, gameName);
        }

        serverInfo = "区服: " + (serverInfo.length() == 0 ? "全部" : serverInfo);

        return serverInfo;
    }

    /**
     * A mode of 0 hides the server-info container and skips building the text.
     */
    public static void bindServerInfo(View itemView, GoodsInfo item, int infoMode) {
        itemView.findViewById(R.id.seller_serverinfo_container).setVisibility(
                infoMode != 0 ? View.VISIBLE : View.GONE);
        if (infoMode != 0) {

            TextView tv = (TextView) itemView.findViewById(R.id.seller_serverinfo);
            tv.setText(buildServerInfo(item, infoMode));
        }
    }

    /**
     * Adds one tag per flag, discount before guarantee; with neither flag set the view is hidden.
     */
    public static void bindExtraInfo(View itemView, GoodsInfo item) {
        String info = "";
        TextView tvExtraInfo = (TextView) itemView.findViewById(R.id.sold_extra_info);
        if (item.hasDiscount) {
            info += "[惠]";
        }
        if (item.hasGuarantee) {
            info += "[保]";
        }

        tvExtraInfo.setText(info);
        tvExtraInfo.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * rankType 1 takes precedence over a positive recommendLevel. Either case shows an
     * auto-playing animation loaded from app resources through Fresco; otherwise the icon is
     * hidden.
     */
    public static void bindRankIcon(View itemView, GoodsInfo item) {
        SimpleDraweeView divRank = (SimpleDraweeView) itemView.findViewById(R.id.mall_rank);
        if (item.rankType == 1) {
            divRank.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse("res://" + GameApp.getInstance().getPackageName() + "/" + R.drawable.on_shelves_gif);
            DraweeController draweeController = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
            divRank.setController(draweeController);
        } else if (item.recommendLevel > 0) {
            divRank.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse("res://" + GameApp.getInstance().getPackageName() + "/" + R.drawable.recommend_gif);
            DraweeController draweeController = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
            divRank.setController(draweeController);
        } else {
            divRank.setVisibility(View.GONE);
        }

    }

    /**
     * The label depends on the sale type, but the row shows only when the deposit parses to a
     * non-zero cent amount.
     */
    public static void bindCompensate(View itemView, GoodsInfo item) {
        View ll = itemView.findViewById(R.id.sold_compensate_ll);
        TextView tv = (TextView) itemView.findViewById(R.id.sold_compensate);
        boolean isDD = (item.saleType == SaleItem.SaleType.SaleType_DD);

        if (isDD) {
            tv.setText("延时赔付");
        } else {
            tv.setText("无货赔付");
        }
        ll.setVisibility(MoneyUtil.parseCents(item.deposit) != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Safety info appears only for DD sales whose catalog rank needs DD safety and whose safety
     * deposit is non-zero; every other case hides it.
     */
    public static void bindSafety(View itemView, GoodsInfo item) {
        boolean isDdItem = (item.saleType == SaleItem.SaleType.SaleType_DD);
        boolean isSafetyEnable = false;
        if (isDdItem) {
            // 安全信息
            SaleItem saleItem = GameApp.getLiveRoomManager(null).findRank(item.gameId, item.category);
            if (saleItem == null || !saleItem.isNeedDdSafe()) {
                // saleItem 不存在,不能显示安全信息
                // saleItem 不存在保证金,安全信息不能显示
            } else {
                if (MoneyUtil.parseCents(item.ddSafeDeposit) != 0) {
                    isSafetyEnable = true;
                }
            }
        }

        itemView.findViewById(R.id.sold_dd_safety_ll).setVisibility(isSafetyEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * The seller group's first child is kept, and every later child is treated as a star image
     * that is removed and rebuilt from the credit level, so the layout must keep that child order.
     * An empty nickname hides the group, but its stars are still rebuilt.
     */
    public static void bindSellerInfo(View itemView, String nickname, int sellerType) {
        ViewGroup vgSellerInfo = (ViewGroup) itemView.findViewById(R.id.seller_info);
        if (nickname.length() == 0) {
            vgSellerInfo.setVisibility(View.GONE);
        } else {
            vgSellerInfo.setVisibility(View.VISIBLE);
        }
        TextView tv = (TextView) vgSellerInfo.findViewById(R.id.seller_nickname);
        tv.setText("卖家: " + nickname);

        int classStars = vgSellerInfo.getChildCount() - 1;

        CreditStarUtil.StarInfo starLevel = CreditStarUtil.createStar(sellerType, true);
        int count = CreditStarUtil.getStarCount(starLevel);

        vgSellerInfo.removeViews(1, classStars);

        for (int i = 0; i < count; ++i) {
            ImageView iv = ItemViewUtils.createStarImage(itemView.getContext(), starLevel);
            vgSellerInfo.addView(iv);
        }
    }

    /**
     * loadSources calls this once per tab, then gives the returned loader the sale item, the
     * listener and the page size.
     */
    public abstract BaseListLoader createSource(Context activity, int tabIndex);

    protected abstract void bindItem(View itemView, GoodsInfo itemInfo);

    public abstract String getTabTitle(int tabIndex);

    public abstract int getTabCount();

    public abstract boolean hasFilter();

    /**
     * By default this only updates the highlight; subclasses override it to apply the price range
     * to their loaders.
     */
    protected void onFilterApplied(String filterMinPrice, String filterMaxPrice) {
        boolean selected = !filterMinPrice.equals("") || !filterMaxPrice.equals("");
        setFilterHighlight(selected);
    }

    /**
     * Shows a check icon at the left of the filter button when selected and clears the icons
     * otherwise.
     */
    private void setFilterHighlight(boolean selected) {
        TextView tv = (TextView) rootView.findViewById(R.id.sort_filter);
        if (selected) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_gou_pre, 0, 0, 0);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        tv.setSelected(selected);
    }
}
