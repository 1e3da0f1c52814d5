/*
 * Runs the bid hall page: a title bar, a role tab bar and a pull-to-refresh list of bids per tab,
 * with buttons that open the publish, quote and quote-detail pages. A shared loadedMask, with one
 * bit per tab, decides whether selectTab only redraws the list from data already held or asks that
 * tab's BidListPage to load again. Each load ends in onDataLoaded, which sets the bit back, stops
 * the pull indicator and calls updateListState to show either the list or the empty panel.
 * Refresh, the title bar icon and onSubPageFinished clear bits so that the next select or
 * onRefresh fetches again.
 */
package com.telralor.game.ui.main.bid;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.bid.BidListPage;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.serverpath.Refreshable;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.BidTabBar;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

import org.apache.log4j.Logger;

/**
 * Bid hall: shows bids in pull-to-refresh lists per tab and opens the
 * publish, quote and quote detail pages.
 */
public class BidTaskFragment extends FragmentRoot implements IGameDataSetter,
        BidListener, DataLoadListener, Refreshable {
    private static final Logger LOGGER = Logger.getLogger(BidTaskFragment.class);

    /**
     * Tab indexes; they index the per-tab arrays below and give the bit position in loadedMask.
     */
    public static final int TAB_MY_BIDS = 0;
    public static final int TAB_MY_QUOTES = 1;
    public static final int TAB_OTHER_BIDS = 2;

    /**
     * Must be set through setData before createView, because setupTitleBar reads its title and
     * initTabBar reads its game name.
     */
    SaleItem dataSource;
    private View rootView;
    BidTabBar tabBar;
    /**
     * Loads, callbacks and the row click handler all act on this index, not on the tab an adapter
     * was built for.
     */
    private int currentTab = 0;

    /**
     * The arrays are sized, and every loop is bounded, by this count, so only index 0 gets a list
     * controller, an adapter, a click listener and text colouring, even though three ids are
     * listed below.
     */
    private static final int TAB_COUNT = 1;
    /**
     * These three arrays run in parallel by tab index: the clickable tab view, its list view, and
     * the mode handed to BidListPage.setMode.
     */
    private int[] tabViewIds = new int[]{R.id.tab_0, R.id.tab_1, R.id.tab_2};
    private int[] listViewIds = new int[]{R.id.mybids_lv, R.id.myQuotes_lv, R.id.otherbids_lv};
    private int[] tabTypes = new int[]{0 /*TAB_MY_BIDS*/, 1 /*TAB_MY_QUOTES*/, 2 /*TAB_OTHER_BIDS*/};

    private PullRefreshController[] refreshControllers;
    private BidTaskAdapter[] adapters;
    /**
     * Created lazily, one per tab, in requestCurrentTab; a null slot counts as zero items.
     */
    BidListPage[] loaders;

    /**
     * Nothing in this class changes it from 0, so every loadCurrentTab first runs onDataLoaded.
     */
    private int loadState = 0;
    /**
     * Bit i is tab i: 0b101 means tabs 0 and 2 hold loaded data and tab 1 must fetch on its next
     * select.
     */
    private int loadedMask = 0; // one bit per tab: 0 not loaded, 1 loaded.

    public BidTaskFragment() {
        super(LOGGER);
    }

    @Override
    public void setData(SaleItem data) {
        this.dataSource = data;
    }

    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    @Override
    public Object queryInterface(String data) {
        // Only the exact string "IGameDataSetter" returns this fragment; any other name returns
        // null.
        if (data.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }

    @Override
    public void onRefresh(int index) {
        // Called when the page comes back into view: the tab bar is redrawn, the title bar
        // rebuilt, and the current tab reloads only if its bit was cleared, for example by
        // onSubPageFinished.
        if (this.tabBar != null) {
            this.tabBar.refresh();
        }

        setupTitleBar();

        if (!isTabLoaded(this.currentTab)) {
            selectTab(this.currentTab);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout params are not applied from the
        // container.
        this.rootView = inflater.inflate(R.layout.bid_view, null);

        setupTitleBar();

        // When not logged in, no list, tab bar or button is built here; requireLogin builds them
        // later if login succeeds.
        if (!GameApp.getLoginManager(null).isLoggedIn()) {
            requireLogin();
        } else {
            setupViews();
        }
        return this.rootView;
    }

    private void setupViews() {
        initPullControllers();
        initTabBar();
        bindTabClicks();
        bindPublishButton();
        selectTab(TAB_MY_BIDS);
    }

    /**
     * Opens the login screen. The list views are built only when login succeeds. Any other result
     * code leaves the page through back navigation.
     */
    private void requireLogin() {
        setActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results for other request codes are ignored here.
                if (requestCode != LoginActivity.REQUEST_CODE_LOGIN) {
                    return false;
                }
                if (resultCode == LoginActivity.RESULT_LOGIN) {
                    setupViews();
                } else {
                    getActivity().onBackPressed();
                }
                // Returns false in every case, including after the login result has been handled.
                return false;
            }
        });
        LoginActivity.startLogin(getActivity(), this);
    }

    private void initTabBar() {
        // Built only once; refresh() calls this again and keeps the existing bar.
        if (this.tabBar == null) {
            this.tabBar = new BidTabBar(this, this.rootView);
            String game = this.dataSource.gameName;
            this.tabBar.bind(game, this);
        }
    }

    private void bindTabClicks() {
        // One listener is shared by all tab views and finds the tab by matching the clicked view's
        // id against tabViewIds.
        if (this.tabClickListener == null) {
            this.tabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    for (int i = 0; i < TAB_COUNT; ++i) {
                        if (id == tabViewIds[i]) {
                            selectTab(i);
                            break;
                        }
                    }
                }
            };
        }

        for (int i = 0; i < TAB_COUNT; ++i) {
            View view = this.rootView.findViewById(tabViewIds[i]);
            TextView tv = (TextView) view;
            tv.setOnClickListener(this.tabClickListener);
        }
    }

    View.OnClickListener tabClickListener = null;

    void setupTitleBar() {
        // A new TitleBar is created on each call (from createView and from every onRefresh) and
        // configured from dataSource.
        TitleBar titlebar = new TitleBar(getActivity());
        titlebar.setTitle(this.dataSource.title);
        titlebar.showBackButton();

        titlebar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rotate icon clears every tab's loaded bit and reloads the current tab.
                refreshCurrent();
            }
        });
    }

    private void initPullControllers() {
        this.refreshControllers = new PullRefreshController[TAB_COUNT];
        this.adapters = new BidTaskAdapter[TAB_COUNT];
        // Loaders are only allocated here; requestCurrentTab fills each slot on first use.
        this.loaders = new BidListPage[TAB_COUNT];
        for (int i = 0; i < TAB_COUNT; ++i) {
            setupListView(i);
        }
    }

    private void bindPublishButton() {
        Button btn = (Button) this.rootView.findViewById(R.id.publish_bid);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPublish(null);
            }
        });
    }

    private void openPublish(GoodsInfo.BidEntry bid) {
        String gamename = this.dataSource.gameName;
        // Publishing needs server info for this game; without it a toast is shown and nothing
        // opens.
        if (ServerPathFormatter.getServerInfo(gamename) == null) {
            ToastUtil.show(getActivity(), "请先添加游戏收货角色!");
        } else {
            BidPublishFragment publish = new BidPublishFragment();
            publish.setAccount(this.dataSource);
            // Null opens an empty publish form (the publish button); a non-null bid opens that bid
            // in the form (a row click on the My Bids tab).
            if (bid != null) {
                publish.setBidItem(bid);
            }
            // Gives the publish page a reference back to this fragment.
            publish.setTaskFragment(this);

            FragmentNavigator.navigate(this, publish, 0, false);
        }
    }

    private void openQuoteIfSeller(GoodsInfo.BidEntry bid) {
        // Only sellers may quote; anyone else gets a toast and stays on the list.
        if (!GameApp.getAccountManager(null).getUserInfo().isSeller()) {
            ToastUtil.show(getActivity(), "请先开通卖家!");
            return;
        }
        openQuoteFragment(bid);
    }

    private void openQuoteFragment(GoodsInfo.BidEntry bid) {
        BidQuoteFragment quotefrag = new BidQuoteFragment();
        quotefrag.setQuote(this.dataSource);
        quotefrag.setTaskInfo(bid);
        // The quote page reports back through this fragment's listener callbacks.
        quotefrag.setResultCallback(this);

        FragmentNavigator.navigate(this, quotefrag, 0, false);
    }

    private void updateListState(int page) {
        // The error or empty panel and every list are hidden first, then exactly one of them is
        // shown: the list for page when it has items, otherwise the panel.
        View item = this.rootView.findViewById(R.id.goods_error_info_ll);
        item.setVisibility(View.GONE);

        // Zero when the page's loader has not been created yet.
        int count = getItemCount(page);

        // 隐藏所有的state item.
        for (int i = 0; i < TAB_COUNT; ++i) {
            this.refreshControllers[i].setVisibility(View.GONE);
        }

        if (count != 0) {
            this.refreshControllers[page].setVisibility(View.VISIBLE);
            // Makes the adapter ask getCount again and rebind its rows from the loader's current
            // data.
            this.adapters[page].notifyDataSetChanged();
        } else {
            item.setVisibility(View.VISIBLE);
        }
    }

    private void setupListView(int page) {
        PullToRefreshListView view = (PullToRefreshListView) this.rootView.findViewById(this.listViewIds[page]);
        // Pull-to-refresh always reloads the current tab, not necessarily the tab this controller
        // belongs to.
        this.refreshControllers[page] = new PullRefreshController(view) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener mode) {
                // A pull in the Up mode passes reset true to the loader; any other mode passes
                // false.
                loadCurrentTab(mode == PullRefreshMode.OnRefreshListener.Up);
            }
        };

        this.refreshControllers[page].setLoadMoreEnabled(false); // 禁止滑动出现空间
        this.refreshControllers[page].setVisibility(View.GONE);

        // The adapter reads its rows through getItemCount and getBidAt for this tab index.
        this.adapters[page] = new BidTaskAdapter();
        this.adapters[page].setTabType(page);
        this.refreshControllers[page].setAdapter(this.adapters[page]);
    }

    void selectTab(int tab) {
        this.currentTab = tab;

        // The selected tab's text is highlighted and every other wired tab uses the normal colour.
        int highlight = getResources().getColor(R.color.sortitem_text_highlight);
        int normal = getResources().getColor(R.color.sortitem_text_normal);

        for (int i = 0; i < TAB_COUNT; ++i) {
            View view = this.rootView.findViewById(this.tabViewIds[i]);
            TextView tv = (TextView) view;
            tv.setTextColor(i == this.currentTab ? highlight : normal);
        }

        // A tab that is already loaded only redraws from held data; otherwise a network load
        // starts.
        if (isTabLoaded(this.currentTab)) {
            updateListState(currentTab);
        } else {
            loadCurrentTab(true);
        }
    }

    private void refreshCurrent() {
        // Clears the bits of all tabs, so tabs selected later also fetch again.
        this.loadedMask = 0;
        loadCurrentTab(true);
    }

    private void loadCurrentTab(boolean reset) {
        // Because loadState stays 0, this first marks the tab loaded and redraws it with whatever
        // the loader already holds, before the bit is cleared and a new request starts.
        if (this.loadState == 0) {
            onDataLoaded(true, false);
        }

        // The bit stays clear until the loader reports through onDataLoaded.
        setTabLoaded(currentTab, false);
        requestCurrentTab(reset);
    }

    private void requestCurrentTab(boolean reset) {
        // The loader is created once per tab, with its mode, this fragment as listener, and the
        // sale item.
        if (this.loaders[this.currentTab] == null) {
            this.loaders[this.currentTab] = new BidListPage();
            this.loaders[this.currentTab].setMode(this.tabTypes[this.currentTab]);
            this.loaders[this.currentTab].setListener(this);
            this.loaders[this.currentTab].setSaleItem(this.dataSource);
        }

        // reset() runs before every load, whichever value is passed to load.
        this.loaders[this.currentTab].reset();

        this.loaders[this.currentTab].load(reset);

        // The tab bar's current role is passed to the loader after load has been called.
        this.loaders[this.currentTab].setRole(this.tabBar.getCurrentRole());
    }

    @Override
    public void onDataLoaded(Object data, boolean showToast) {
        // The bit is set even when the fragment is not active, so a later select redraws from the
        // held data without fetching again.
        setTabLoaded(currentTab, true);
        if (!isActive())
            return;

        // Stops the pull indicator only when a pull started this load.
        if (refreshControllers[currentTab].isRefreshing()) {
            refreshControllers[currentTab].onRefreshComplete();
        }
        updateListState(currentTab);
    }

    private int getCurrentTab() {
        return this.currentTab;
    }

    public void switchTab(int tabId) {
        // While the root view is visible the tab is selected and loaded at once; otherwise only
        // the index is stored and the next onRefresh or refresh acts on it.
        if (this.rootView.getVisibility() == View.VISIBLE) {
            selectTab(tabId);
        } else {
            this.currentTab = tabId;
        }
    }

    @Override
    public void refresh() {
        // Clears every loaded bit, makes sure the tab bar exists, and reselects the current tab,
        // which therefore always fetches.
        this.loadedMask = 0;
        initTabBar();
        selectTab(currentTab);
    }

    @Override
    public void onSubPageFinished(Class<?> cls) {
        // Clears the current tab's bit so that the next onRefresh, when this page is shown again,
        // reloads the list.
        setTabLoaded(currentTab, false);
    }

    private boolean isTabLoaded(int tab) {
        // For tab 2 the mask is 1 << 2 = 4; a loadedMask of 0b101 gives true.
        return (this.loadedMask & (1 << tab)) != 0;
    }

    private void setTabLoaded(int tab, boolean loaded) {
        if (loaded) {
            this.loadedMask |= (1 << tab);
        } else {
            this.loadedMask &= ~(1 << tab);
        }
    }

    private int getItemCount(int tab) {
        return loaders[tab] == null ? 0 : loaders[tab].getCount();
    }

    private GoodsInfo.BidEntry getBidAt(int tab, int pos) {
        // Has no null check; the adapter only calls it for positions below getItemCount, which is
        // 0 while the loader is null.
        return loaders[tab].getBid(pos);
    }

    private void openQuotesDetail(GoodsInfo.BidEntry info) {
        BidQuotesDetailFragment quotedetailfrag = new BidQuotesDetailFragment();
        quotedetailfrag.setQuote(this.dataSource);
        quotedetailfrag.setTaskInfo(info);
        quotedetailfrag.setParentTask(this);
        FragmentNavigator.navigate(this, quotedetailfrag, 0, false);
    }

    private void openBidDetail(GoodsInfo.BidEntry info) {
        // Opens the publish page with this bid filled in.
        openPublish(info);
    }

    // -------------------------------------------------------------------------
    private class BidTaskAdapter extends BaseAdapter {
        /**
         * The tab whose loader feeds this adapter; set once in setupListView.
         */
        private int tabType = 0;

        public BidTaskAdapter() {
        }

        public void setTabType(int tabType) {
            this.tabType = tabType;
        }

        @Override
        public int getCount() {
            return getItemCount(tabType);
        }

        @Override
        public Object getItem(int i) {
            // Rows are read through getBidAt, so no item object is exposed; the click handlers
            // read the entry from view tags instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as its id.
            return i;
        }

        private View createItemView() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return inflater.inflate(R.layout.bid_item, null);
        }

        private void bindItem(View convertView, int position) {
            GoodsInfo.BidEntry info = getBidAt(this.tabType, position);
            fillItemView(convertView, info);
        }

        /**
         * One listener is shared by every row, its button and its container; each of those views
         * carries its BidEntry as the tag.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsInfo.BidEntry info = (GoodsInfo.BidEntry) v.getTag();
                // On the My Bids tab the result button opens the quotes detail and any other
                // tagged view opens the bid in the publish form; on other tabs every click goes
                // through the seller check to the quote page.
                if (currentTab == TAB_MY_BIDS) {
                    if (v.getId() == R.id.view_mybid_result_btn) { // 查看报价详情.
                        openQuotesDetail(info);
                    } else {
                        openBidDetail(info);
                    }
                } else {
                    openQuoteIfSeller(info);
                }
            }
        };

        private void fillItemView(View convertView, GoodsInfo.BidEntry info) {
            convertView.setTag(info);
            TextView title = (TextView) convertView.findViewById(R.id.bid_title);
            title.setText(info.getTitle());

            title = (TextView) convertView.findViewById(R.id.bid_price);
            title.setText("悬赏价: " + info.getPrice());

            title = (TextView) convertView.findViewById(R.id.bid_additionalInfo);
            title.setText(info.getAdditionalInfo());

            title = (TextView) convertView.findViewById(R.id.bid_summary);
            // Empty content shows a placeholder; otherwise it is cut to 20 through
            // MoneyUtil.truncate.
            String strSummary = info.content;
            if (strSummary.equals("")) {
                strSummary = "无";
            } else {
                strSummary = MoneyUtil.truncate(strSummary, 20);
            }
            title.setText("内容: " + strSummary);

            Button btn = (Button) convertView.findViewById(R.id.view_mybid_result_btn);
            // Tags are set again on every bind, because recycled views would otherwise carry the
            // entry of an earlier row.
            btn.setTag(info);
            btn.setOnClickListener(this.itemClickListener);
            btn.setEnabled(true);

            int quoteCount = info.getQuoteCount();
            // On the My Bids tab the button shows the number of quotes received, for example
            // "3个报价", or a no-quotes label at 0; on other tabs it shows this user's own quote
            // price, or a prompt to quote.
            if (tabType == 0) {
                if (quoteCount > 0) {
                    btn.setText(String.format("%d个报价", quoteCount));
                } else {
                    btn.setText(String.format("暂无报价", quoteCount));
                }
            } else {
                KeyValueStore kv = findMyQuote(info);
                if (kv != null) {
                    // The price comes from the quote_price key, shown as "0" when that key is
                    // absent.
                    btn.setText(String.format("我的报价:%s元", kv.getOrDefault("quote_price", "0")));
                } else {
                    btn.setText("去报价");
                }
            }
            btn.setOnClickListener(this.itemClickListener);

            View itemcontainer = convertView.findViewById(R.id.bid_item_container);
            itemcontainer.setTag(info);
            itemcontainer.setOnClickListener(this.itemClickListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // A recycled row is reused, and bindItem overwrites all its texts, tags and listeners.
            if (convertView == null) {
                view = createItemView();
            } else {
                view = convertView;
            }

            bindItem(view, position);

            return view;
        }
    }

    /**
     * Walks the entry's quotes in order and returns the first one whose quote_uuid equals the
     * current user's id: the studio uuid for studio accounts, the user uuid otherwise. With 3
     * quotes where only the second matches, that second quote is returned; with none matching, or
     * a quote count of 0, the result is null.
     */
    public static final KeyValueStore findMyQuote(GoodsInfo.BidEntry info) {
        int count = info.getQuoteCount();

        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        String myName = "";
        if (userInfo.isStudio()) {
            myName = userInfo.getStudioUuid();
        } else {
            myName = userInfo.getUuid();
        }

        for (int i = 0; i < count; ++i) {
            KeyValueStore kv = info.getQuote(i);
            if (kv.getOrDefault("quote_uuid", "").equals(myName)) {
                return kv;
            }
        }
        return null;
    }
}
