/*
 * Lists the bids on one sale item that the user can quote on, with pull-to-refresh, for the item
 * passed in through setData. Controllers, adapters and BidListPage models are kept in arrays
 * indexed by tab, and a bit mask records which tabs hold loaded data. createView requires a login:
 * when logged out it starts LoginActivity and builds the tabs only after a successful result,
 * otherwise it builds them at once. selectTab either redraws a tab that is already loaded or calls
 * loadBids. loadBids clears the tab's bit and asks its BidListPage to load; onDataLoaded sets the
 * bit again, ends any pull animation and redraws. Taps open BidQuoteFragment with the sale item
 * and the chosen bid.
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
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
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

public class OtherBidsFrag  extends  FragmentRoot implements IGameDataSetter, BidListener, DataLoadListener, Refreshable {

    public static final int TAB_ALL   = 0;
    private static final int TAB_MINE  = 1;


    /**
     * Must be set through setData before a tab's BidListPage is first created, since
     * requestBidList and openQuote both pass it on.
     */
    SaleItem bidSource;

    private View rootView;
    /**
     * Stays null until setupTabs runs after login; loadBids returns early while bidLists is null,
     * so refresh requests made before then load nothing.
     */
    private PullRefreshController[] refreshers;
    private OtherBidsAdapter[] adapters;

    BidListPage[] bidLists;
    // bid list mode for each tab
    private int[] listTypes = {2};

    private int initialized = 0;

    private int currentTab = TAB_ALL;
    /**
     * Indexed by tab; entry i is the id of the PullToRefreshListView that setupRefresher wires for
     * tab i.
     */
    private int[] listIds = {
            R.id.otherbids_lv
    };
    // one bit per tab, set once the tab's data has been loaded
    private int tabLoadedMask = 0;

    @Override
    public boolean isSupported(String gameName) {
        // Accepts any game name.
        return true;
    }

    @Override
    public Object queryInterface(String name) {
        // Only the exact name "IGameDataSetter" returns this fragment; every other name gives
        // null.
        if (!name.equals("IGameDataSetter")) {
            return null;
        }

        return this;
    }

    @Override
    public void setData(SaleItem g) {
        bidSource = g;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int bidJoinViewID = R.layout.bid_join_view;

        // Inflated with no parent; the title bar and tab lists are all found under this root.
        rootView = inflater.inflate(bidJoinViewID, null);


        setupTitleBar();

        if (! GameApp.getLoginManager(null).isLoggedIn()) {
                // not login;
                startLogin();
        }
        else {
            // login
            setupTabs();
        }

        return rootView;
    }

    /**
     * The arrays and adapters must exist before selectTab(0), because loading and redrawing index
     * into them by currentTab.
     */
    private void setupTabs() {
        initTabArrays();
        setupExtras();
        selectTab(0);
    }

    private void startLogin() {

        // Registered before LoginActivity starts so that the login result reaches this fragment.
        setActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // A failed login leaves the page, and other request codes are ignored.
                if (requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
                    if (resultCode == LoginActivity.RESULT_LOGIN) {
                        setupTabs();
                    }
                    else {
                        // login failed, return from current fragment;
                        getActivity().onBackPressed();
                    }
                }
                return false;
            }
        });

        LoginActivity.startLogin(getActivity(), this);
    }

    void setupTitleBar() {
        TitleBar bar = new TitleBar(getActivity());
        bar.setTitle("\u81ea\u7531\u63a5\u5355");
        bar.showBackButton();
        // The refresh icon clears the loaded bit of every tab and reloads the current one through
        // onRefreshRequested.
        bar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshRequested();
            }
        });
    }

    private void initTabArrays() {
        // tabCount takes the value of TAB_MINE, 1, so each array has one slot, which matches the
        // single entries in listIds and listTypes.
        int tabCount = TAB_MINE;
        refreshers = new PullRefreshController[tabCount];
        adapters = new OtherBidsAdapter[tabCount];
        bidLists = new BidListPage[tabCount];
        for(int i = 0; i < tabCount; i++) {
            setupRefresher(i);
        }
    }


    private void setupExtras() {
    }

    private class OtherBidsAdapter extends  BaseAdapter  {
        /**
         * Replaced by setupRefresher, so each adapter reads the list that belongs to its own tab.
         */
        private int tabIndex = TAB_ALL;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsInfo.BidEntry item = (GoodsInfo.BidEntry)v.getTag();
                openQuote(item);
            }
        };

        public OtherBidsAdapter() {
        }

        public void setTabIndex(int tab) {
            tabIndex = tab;
        }

        @Override
        public int getCount() {
            // Reads the model's count live, so a notifyDataSetChanged is enough to show new data;
            // the count is 0 before the tab's list exists.
            return getBidCount(tabIndex);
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
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return inflater.inflate(R.layout.bid_item, null);
        }

        private void bindView(View v, int position) {
            GoodsInfo.BidEntry bid = getBid(tabIndex, position);

            bindBid(v, bid);
        }

        /**
         * Every text, tag and listener is set again on each bind, because rows are recycled across
         * bids.
         */
        private void bindBid(View v, GoodsInfo.BidEntry bid) {
            v.setTag(bid);

            TextView titleView = (TextView)v.findViewById(R.id.bid_title);
            titleView.setText(bid.getTitle());

            TextView priceView = (TextView)v.findViewById(R.id.bid_price);
            priceView.setText("\u60ac\u8d4f\u4ef7: " + bid.getPrice());

            TextView additionalInfoView = (TextView)v.findViewById(R.id.bid_additionalInfo);
            additionalInfoView.setText(bid.getAdditionalInfo());

            TextView summaryView = (TextView)v.findViewById(R.id.bid_summary);
            String desc = bid.content;
            // Empty content shows a fixed placeholder; any other content is shortened by
            // MoneyUtil.truncate with a limit of 20.
            desc = desc.equals("") ? "\u65e0" : MoneyUtil.truncate(desc, 20);
            summaryView.setText("\u5185\u5bb9: " +  desc);

            Button quotePriceBtn = (Button)v.findViewById(R.id.view_mybid_result_btn);
            quotePriceBtn.setTag(bid);
            quotePriceBtn.setOnClickListener(clickListener);
            quotePriceBtn.setEnabled(true);

            bid.getQuoteCount();
                // Uses the outer static findMyQuote. A match labels the button with its
                // quote_price, with "0" when that entry is missing; no match gives the prompt
                // label.
                KeyValueStore myQuote = findMyQuote(bid);
                if (myQuote != null) {
                    String priceStr = myQuote.getOrDefault("quote_price", "0");
                    quotePriceBtn.setText( String.format("\u6211\u7684\u62a5\u4ef7:%s\u5143", priceStr) );
                }
                else {
                    quotePriceBtn.setText("\u53bb\u62a5\u4ef7");
                }

            quotePriceBtn.setOnClickListener(clickListener);

            // Tagging the container lets a tap anywhere on the row open the same bid as the
            // button.
            View containerView = v.findViewById(R.id.bid_item_container);
            containerView.setTag(bid);
            containerView.setOnClickListener(clickListener);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = createItemView();
            }

            bindView(v, position);
            return v;
        }
    }

    private void openQuote(GoodsInfo.BidEntry item) {

        BidQuoteFragment quoteFrag = new BidQuoteFragment();

        // The quote page gets both the sale item and the bid, and this fragment becomes its result
        // callback; onSubPageFinished then marks the tab for reload.
        quoteFrag.setQuote(bidSource);
        quoteFrag.setTaskInfo(item);

        // set callback
        quoteFrag.setResultCallback(this);

        // open
        FragmentNavigator.navigate(this, quoteFrag, 0, false);
    }

    /**
     * Hides every controller and the error panel first, then shows only this tab's controller when
     * its list has items, or the error panel when it has none. For example, a count of 5 shows the
     * list and notifies the adapter, while 0 shows goods_error_info_ll. The tab's BidListPage must
     * already exist.
     */
    private void refreshTab(int tabIndex) {

        final View errorInfo = rootView.findViewById(R.id.goods_error_info_ll);

        errorInfo.setVisibility(View.GONE);

        int total = bidLists[tabIndex].getCount();

        for (int i = 0; i < refreshers.length; i++) {
            refreshers[i].setVisibility(View.GONE);
        }

        if (total != 0) {
            refreshers[tabIndex].setVisibility(View.VISIBLE);

            adapters[tabIndex].notifyDataSetChanged();
        }
        else {
            errorInfo.setVisibility(View.VISIBLE);
        }
    }


    private void setupRefresher(final int tabIndex) {
        final PullToRefreshListView lv = (PullToRefreshListView)rootView.findViewById(listIds[tabIndex]);
        // The pull callback calls loadBids, which always works on currentTab rather than on the
        // captured tabIndex.
        refreshers[tabIndex] = new PullRefreshController(lv) {

            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener dir) {
                // A pull in the Up direction reloads from the first page. Any other direction
                // appends the next page (refresh false, see requestBidList).
                boolean refresh = (dir == PullRefreshMode.OnRefreshListener.Up);
                loadBids(refresh);
            }
        };

        // Load-more is turned off and the controller stays hidden until refreshTab finds items.
        refreshers[tabIndex].setLoadMoreEnabled(false);
        refreshers[tabIndex].setVisibility(View.GONE);

        adapters[tabIndex] = new OtherBidsAdapter();
        adapters[tabIndex].setTabIndex(tabIndex);
        refreshers[tabIndex].setAdapter(adapters[tabIndex]);
    }


    void selectTab(int pos) {

        currentTab = pos;

        // A tab whose bit is set is only redrawn; one without it triggers a full reload from the
        // first page.
        if (isTabLoaded(currentTab)) {
            // already loaded, refresh view
            refreshTab(currentTab);
        }
        else {
            loadBids(true);
        }
    }

    private void onRefreshRequested() {
        // Clearing every bit means any tab selected later is reloaded, not only the current one.
        tabLoadedMask = 0;
        loadBids(true);
    }

    private void loadBids(boolean refresh) {
        if (bidLists == null) {
            return;
        }
        // While initialized is 0, the loading indicator is shown before each request.
        if ( initialized == 0 ) {
            showLoading(true, false);
        }

        // Until onDataLoaded sets the bit again, onRefresh and selectTab treat this tab as not
        // loaded.
        setTabLoaded(currentTab, false);

        // real load
        requestBidList(refresh);
    }

    private void requestBidList(boolean refresh) {
        // The model is created lazily for the current tab with that tab's mode from listTypes,
        // this fragment as listener and the current bidSource.
        if (bidLists[currentTab] == null) {
            bidLists[currentTab] = new BidListPage();
            bidLists[currentTab].setMode(listTypes[currentTab]);
            bidLists[currentTab].setListener(this);
            bidLists[currentTab].setSaleItem(bidSource);
        }
        // reset runs before every load, including a load that is not a refresh.
        bidLists[currentTab].reset();
        bidLists[currentTab].load(refresh);
    }

    @Override
    public void onDataLoaded(Object tag, boolean succ) {
        // The bit is set whatever succ is, so a failed load is treated as loaded until something
        // clears it.
        setTabLoaded(currentTab, true);

        // The redraw happens only when hideLoading() returns true.
        if (hideLoading()) {
            PullRefreshController refresher = refreshers[currentTab];
            // A pull animation is ended only if one is running; loads started from selectTab or
            // the title bar have none.
            if (refresher.isRefreshing()) {
                refresher.onRefreshComplete();
            }
            refreshTab(currentTab);
        }
    }

    private int getCurrentTab() {
        return currentTab;
    }

    public void switchTab(int tabIndex) {

        // While the root is visible, the tab is selected at once and loaded if needed. Otherwise
        // only currentTab is recorded, for a later refresh or onRefresh to pick up.
        if (rootView.getVisibility() == View.VISIBLE) {
            selectTab(tabIndex);
        }
        else {
            currentTab = tabIndex;
        }
    }

    private boolean isTabLoaded(int tabIndex) {
        // Tab i uses bit i: tab 0 uses mask 1 and tab 1 uses mask 2, so a tabLoadedMask of 0b01
        // means tab 0 is loaded and tab 1 is not.
        int mask = 1 << tabIndex;
        return (tabLoadedMask & mask) != 0;
    }
    private void setTabLoaded(int tabIndex, boolean loaded) {
        int mask = 1 << tabIndex;
        if (loaded) {
            tabLoadedMask = tabLoadedMask | mask;
        }
        else {
            // Clears only this tab's bit: starting from 0b11, setTabLoaded(0, false) leaves 0b10.
            tabLoadedMask = tabLoadedMask & (~mask);
        }
    }

    private int getBidCount(int tabIndex) {
        // Returns 0 for a tab whose BidListPage has not been created yet, so its adapter can be
        // asked for a count before any load.
        return bidLists[tabIndex] == null ?  0 : bidLists[tabIndex].getCount();
    }

    private GoodsInfo.BidEntry getBid(int tabIndex, int position) {
        return bidLists[tabIndex].getBid(position);
    }


    /**
     * Returns the first quote whose quote_uuid equals the user's studio uuid for a studio account,
     * or the user's uuid otherwise; with no match, or no quotes, it returns null. A quote without
     * quote_uuid reads as "" and does not match.
     */
    public static final KeyValueStore findMyQuote(GoodsInfo.BidEntry bid) {
        KeyValueStore myQuote = null;

        int quoteCount = bid.getQuoteCount();
        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        String myQuoteUuid = userInfo.isStudio() ? userInfo.getStudioUuid() : userInfo.getUuid();

        for (int i = 0; i < quoteCount; i++) {
            KeyValueStore quote = bid.getQuote(i);

            String uuid = quote.getOrDefault("quote_uuid", "");
            if (uuid.equals(myQuoteUuid)) {
                myQuote = quote;
                break;
            }
        }
        return myQuote;
    }




    @Override
    public void refresh(){
        // Clears every tab's bit, so the selectTab that follows always reloads the current tab.
        tabLoadedMask = 0;
        selectTab(currentTab);
    }
    @Override
    public void onRefresh(int postion) {
        setupTitleBar();

        // Reloads only when the current tab's bit has been cleared, as onSubPageFinished does
        // after the quote page closes.
        if (!isTabLoaded(currentTab)) {
            selectTab(currentTab);
        }
    }

    @Override
    public void onSubPageFinished(Class<?> cls) {
        setTabLoaded(currentTab, false);
    }
}
