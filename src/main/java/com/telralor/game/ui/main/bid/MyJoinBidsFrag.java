/*
 * Shows one pull-to-refresh list of bids that the current user has quoted on, loaded by a
 * BidListPage in mode 1, with a fixed title and a rotate icon that reloads it. The state is kept
 * as in a tabbed page (a tab index, per-tab arrays of length one and a loaded bitmask), but only
 * index 0 is ever built. A load clears the tab's bit and asks the loader; onDataLoaded sets the
 * bit again and shows either the list or the empty panel. A click anywhere on a row opens the
 * quote page for that bid.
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
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

/**
 * 我的报价 - 我参与的竞标标的物
 */
public class MyJoinBidsFrag extends FragmentRoot implements IGameDataSetter,
        BidListener, DataLoadListener, Refreshable {

    /**
     * Index of the single list; selectTab(TAB_MY_BIDS) selects slot 0.
     */
    public static final int TAB_MY_BIDS = 0;

    /**
     * Must be set through setData before any load, because each new loader receives it and the
     * quote page gets it too.
     */
    SaleItem dataSource;
    private View rootView;
    private int currentTab = 0;

    private static final int TAB_COUNT = 1;
    private int[] listViewIds = new int[]{R.id.myQuotes_lv};
    /**
     * Mode passed to BidListPage.setMode for slot 0.
     */
    private int[] listTypes = new int[]{1 /*TAB_MY_QUOTES*/};

    private PullRefreshController[] refreshControllers;
    private MyJoinBidsAdapter[] adapters;
    BidListPage[] loaders;

    /**
     * Never changed in this class, so every loadCurrentTab first runs onDataLoaded.
     */
    private int loadState = 0;
    /**
     * Only bit 0 is used: loadedMask is 1 after a load has reported, 0 when a reload is due.
     */
    private int loadedMask = 0; // one bit per tab: 0 not loaded, 1 loaded.

    public MyJoinBidsFrag() {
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
        setupTitleBar();
        if (!isTabLoaded(this.currentTab)) {
            selectTab(this.currentTab);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied.
        this.rootView = inflater.inflate(R.layout.bid_join_view, null);
        setupTitleBar();
        // When not logged in, the list is built only after login succeeds; until then
        // refreshControllers is null and loads return early.
        if (!GameApp.getLoginManager(null).isLoggedIn()) {
            requireLogin();
        } else {
            setupViews();
        }
        return this.rootView;
    }

    private void setupViews() {
        initPullControllers();
        selectTab(TAB_MY_BIDS);
    }

    /**
     * Builds the views only when login succeeds. Otherwise the page backs out. Returns false even
     * after handling the result.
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
                return false;
            }
        });
        LoginActivity.startLogin(getActivity(), this);
    }

    void setupTitleBar() {
        // A new TitleBar is built on each call, with a fixed title and a rotate icon that reloads
        // the list.
        TitleBar titlebar = new TitleBar(getActivity());
        titlebar.setTitle("我竞标的悬赏");
        titlebar.showBackButton();

        titlebar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCurrent();
            }
        });
    }

    private void initPullControllers() {
        this.refreshControllers = new PullRefreshController[TAB_COUNT];
        this.adapters = new MyJoinBidsAdapter[TAB_COUNT];
        this.loaders = new BidListPage[TAB_COUNT];
        // Only slot 0 is set up; the arrays have length TAB_COUNT = 1.
        setupListView(0);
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
        // The empty panel and the list are hidden first; the list is shown again only when the
        // loader holds at least one bid, otherwise the panel is shown.
        View item = this.rootView.findViewById(R.id.goods_error_info_ll);
        item.setVisibility(View.GONE);

        int count = getItemCount(page);

        // 隐藏所有的state item.
        for (int i = 0; i < TAB_COUNT; ++i) {
            this.refreshControllers[i].setVisibility(View.GONE);
        }

        if (count != 0) {
            this.refreshControllers[page].setVisibility(View.VISIBLE);
            // Makes the adapter ask getCount again and rebind rows from the loader.
            this.adapters[page].notifyDataSetChanged();
        } else {
            item.setVisibility(View.VISIBLE);
        }
    }

    private void setupListView(int page) {
        PullToRefreshListView view = (PullToRefreshListView) this.rootView.findViewById(this.listViewIds[page]);
        // Pull-to-refresh reloads the current slot, passing reset true for the Up mode and false
        // otherwise.
        this.refreshControllers[page] = new PullRefreshController(view) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener mode) {
                loadCurrentTab(mode == PullRefreshMode.OnRefreshListener.Up);
            }
        };

        // Disables the load-more direction of the pull list.
        this.refreshControllers[page].setLoadMoreEnabled(false); // 禁止滑动出现空间
        this.refreshControllers[page].setVisibility(View.GONE);

        this.adapters[page] = new MyJoinBidsAdapter();
        this.adapters[page].setTabType(page);
        this.refreshControllers[page].setAdapter(this.adapters[page]);
    }

    void selectTab(int tab) {
        this.currentTab = tab;

        // A loaded slot only redraws from held data; an unloaded one starts a fetch.
        if (isTabLoaded(this.currentTab)) {
            updateListState(currentTab);
        } else {
            loadCurrentTab(true);
        }
    }

    private void refreshCurrent() {
        // Clears the loaded bit so the reload below also counts as fresh.
        this.loadedMask = 0;
        loadCurrentTab(true);
    }

    private void loadCurrentTab(boolean reset) {
        // Returns early before setupViews has run, for example while login is pending, so title
        // bar clicks and onRefresh do nothing then.
        if (this.refreshControllers == null) {
            return;
        }
        // Because loadState stays 0, the list is first marked loaded and redrawn with the loader's
        // current data, then the bit is cleared and a new request starts.
        if (this.loadState == 0) {
            onDataLoaded(true, false);
        }

        setTabLoaded(currentTab, false);
        requestCurrentTab(reset);
    }

    private void requestCurrentTab(boolean reset) {
        // The loader is created on first use with mode 1, this fragment as listener, and the sale
        // item; later loads reuse it.
        if (this.loaders[this.currentTab] == null) {
            this.loaders[this.currentTab] = new BidListPage();
            this.loaders[this.currentTab].setMode(this.listTypes[this.currentTab]);
            this.loaders[this.currentTab].setListener(this);
            this.loaders[this.currentTab].setSaleItem(this.dataSource);
        }

        // reset() runs before every load, whichever value is passed to load.
        this.loaders[this.currentTab].reset();

        this.loaders[this.currentTab].load(reset);
    }

    @Override
    public void onDataLoaded(Object data, boolean showToast) {
        // Set even while inactive, so the next select redraws from held data instead of fetching.
        setTabLoaded(currentTab, true);
        if (!isActive()) {
            return;
        }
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
        // While the root view is visible the slot is selected at once; otherwise only the index is
        // stored for the next refresh.
        if (this.rootView.getVisibility() == View.VISIBLE) {
            selectTab(tabId);
        } else {
            this.currentTab = tabId;
        }
    }

    @Override
    public void refresh() {
        // Clearing the mask forces the reselect below to fetch.
        this.loadedMask = 0;
        selectTab(currentTab);
    }

    @Override
    public void onSubPageFinished(Class<?> cls) {
        // Clears the bit so that returning from a sub page reloads the list in onRefresh.
        setTabLoaded(currentTab, false);
    }

    private boolean isTabLoaded(int tab) {
        // With only slot 0 used, this tests bit 1 << 0 = 1.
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
        // Zero while the loader has not been created, which keeps the empty panel shown.
        return loaders[tab] == null ? 0 : loaders[tab].getCount();
    }

    private GoodsInfo.BidEntry getBidAt(int tab, int pos) {
        // No null check; the adapter only asks for positions below getItemCount, which is 0 while
        // the loader is null.
        return loaders[tab].getBid(pos);
    }

    // -------------------------------------------------------------------------
    private class MyJoinBidsAdapter extends BaseAdapter {
        /**
         * Slot index whose loader feeds this adapter; always 0 here.
         */
        private int tabType = 0;

        public MyJoinBidsAdapter() {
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
            // No item object is exposed; clicks read the BidEntry from view tags instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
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
         * Shared by the row container and its button; both views carry the entry as their tag, and
         * every click opens the quote page without a seller check.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsInfo.BidEntry info = (GoodsInfo.BidEntry) v.getTag();
                openQuoteFragment(info);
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
            // Empty content shows a placeholder; anything else is cut through MoneyUtil.truncate
            // with 20.
            String strSummary = info.content;
            if (strSummary.equals("")) {
                strSummary = "无";
            } else {
                strSummary = MoneyUtil.truncate(strSummary, 20);
            }
            title.setText("内容: " + strSummary);

            Button btn = (Button) convertView.findViewById(R.id.view_mybid_result_btn);
            // Tags are reset on every bind, so a recycled row never reports an earlier row's
            // entry.
            btn.setTag(info);
            btn.setOnClickListener(this.itemClickListener);
            btn.setEnabled(true);

            info.getQuoteCount();
            // Shows the current user's own quote price from quote_price, defaulting to "0", or a
            // prompt to quote when findMyQuote finds none.
            KeyValueStore kv = findMyQuote(info);
            if (kv != null) {
                btn.setText(String.format("我的报价:%s元", kv.getOrDefault("quote_price", "0")));
            } else {
                btn.setText("去报价");
            }
            btn.setOnClickListener(this.itemClickListener);

            View itemcontainer = convertView.findViewById(R.id.bid_item_container);
            itemcontainer.setTag(info);
            itemcontainer.setOnClickListener(this.itemClickListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // A recycled row is reused, and bindItem rewrites all its fields, tags and listeners.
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
     * Returns the first quote on the entry whose quote_uuid equals the user's studio uuid for
     * studio accounts, or the user uuid otherwise. For example, if quote 0 belongs to someone else
     * and quote 1 matches, quote 1 is returned; with no match, or a quote count of 0, the result
     * is null.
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
