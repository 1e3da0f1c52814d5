/*
 * Shows the signed-in seller's products in a tabbed pager, with one page per product type and an
 * optional game/server filter. loadProducts fetches the whole list. parseProducts sorts each
 * product into the per-type lists in productsByType and collects each game's servers in
 * groupsByGame. updateFilters then fills the two pickers, and refreshAdapters pushes the lists
 * into the page adapters. The pager builds pages lazily through createPage, and each
 * ProductListAdapter reads its type's shared list, copying out a filtered subset only while the
 * filter panel is expanded. onSubPageFinished sets pendingRefresh, so the next onRefresh reloads
 * everything.
 */
package com.telralor.game.ui.user.seller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.CategoryType;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.ProductInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：管理上架的商品
 */
public class ProductManagerFragment extends FragmentRoot implements BidListener {
    private static final Logger logger = Logger.getLogger(ProductManagerFragment.class);

    public final static String PAGE_TYPE_KEY = "pagetype";

    /**
     * getPageTitle indexes this array by ProductType.ordinal(), so its entries must stay in the
     * enum's declaration order, one title per constant.
     */
    private static int[] tabTitleRes = new int[] {
        R.string.product_gold, // 游戏币
        R.string.product_goods, // 游戏道具
        R.string.product_dd,    // 游戏代练
        R.string.product_sale_complete, // 已售完
        R.string.offshelf,
    };

    /**
     * Sold-out and off-shelf products are grouped by state, while listed products are split into
     * the first three types by sale type and category.
     */
    public static enum ProductType {
        Product_Type_Golden,    // 游戏币
        Product_Type_Goods,     // 游戏道具
        Product_Type_dd,        // 游戏代练
        Product_Type_Sale_Complet,// 已售完
        Product_Type_OffShelf_type,
    }

    static ProductType[] reducedTypes = {
            ProductType.Product_Type_Golden,
            ProductType.Product_Type_Sale_Complet,
            ProductType.Product_Type_OffShelf_type};

    /**
     * types is set to this array, so its order fixes the tab order and the index used by
     * pageLayouts, listControllers and pageAdapters.
     */
    static ProductType[] allTypes = {
            ProductType.Product_Type_Golden,
            ProductType.Product_Type_Goods,
            ProductType.Product_Type_dd,
            ProductType.Product_Type_Sale_Complet,
            ProductType.Product_Type_OffShelf_type};

    View rootView;

    /**
     * Set by refresh so the load callback keeps the existing pager instead of building a new one.
     * The callback clears it again.
     */
    boolean reloadRequested = false;
    /**
     * Set in onSubPageFinished and consumed by the next onRefresh, so a return from a sub page
     * triggers exactly one reload.
     */
    boolean pendingRefresh = false;

    /**
     * Index into types, not an enum ordinal. It is kept up to date by the page listener so a
     * rebuilt pager reopens on the same tab.
     */
    int currentTab = 0;

    /**
     * "全部" means no restriction. reloadItems reads these two values, and onFilterChanged updates
     * them from the pickers.
     */
    String selectedGame = "全部";
    String selectedServer = "全部";
    /**
     * True only inside updateFilters, so the picker text changes it makes do not run
     * onFilterChanged halfway through.
     */
    boolean filtersUpdating = false;

    /**
     * Tells initViews whether a recreated view can build its pager from data in memory or must
     * load first.
     */
    boolean dataLoaded = false;
    /**
     * The lists are created once in the constructor and only cleared in place, never replaced,
     * because unfiltered adapters hold these same list objects.
     */
    HashMap<ProductType, List<ProductInfo>> productsByType = new HashMap<ProductType, List<ProductInfo>>();      // 商品按类型存放
    /**
     * Keyed by the product's gameName. The key set supplies the game picker's items, and each
     * group supplies the server picker for that game.
     */
    HashMap<String, ServerGroup> groupsByGame = new HashMap<String, ServerGroup>();         // 商品按游戏存放

    class ServerGroup {
        public String gameName;
        public ArrayList<String> servers;

        public ServerGroup(String game) {
            gameName = game;
            servers = new ArrayList<String>();
        }

        /**
         * Skips duplicates with a linear indexOf, so servers keep the order of their first
         * appearance in the response.
         */
        public void addServer(String serverName) {
            if (servers.indexOf(serverName) == -1) {
                servers.add(serverName);
            }
        }

        public int getServerCount() {
            return servers.size();
        }

        /**
         * Returns the live list. The game watcher copies it into an array before sorting, so this
         * order is left untouched.
         */
        public ArrayList<String> getServers() {
            return servers;
        }
    };

    ProductType[] types = allTypes;
    ExpandablePanel gameSelector;
    SuperAutoComplete gameAutoComplete;
    SuperAutoComplete serverAutoComplete;

    /**
     * Indexed like types. A slot stays null until the pager creates that page, and a pageAdapters
     * slot also stays null while its type has no items.
     */
    private LinearLayout pageLayouts[];
    private PullRefreshController listControllers[];
    private ProductListAdapter pageAdapters[];

    public ProductManagerFragment() {
        super(logger);

        // Every type gets an empty list here, so productsByType.get never returns null for a type
        // in allTypes.
        for (int i = 0; i < allTypes.length; i++) {
            ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
            productsByType.put(allTypes[i], list);
        }

        types = allTypes;
        int size = types.length;
        pageLayouts = new LinearLayout[size];
        listControllers = new PullRefreshController[size];
        pageAdapters = new ProductListAdapter[size];
    }

    /**
     * A type not in types falls back to tab 0. Only currentTab changes; the choice shows the next
     * time setupViewPager runs.
     */
    public void setCurrentType(ProductType productType) {
        currentTab = indexOfType(productType);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.product_manager_fragment, container, false);

        initViews();
        bindListeners();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRefresh(int requestID) {
        // The title bar is rebuilt on every refresh, and a reload runs only when a sub page asked
        // for one.
        setupTitleBar();

        if (pendingRefresh) {
            pendingRefresh = false;
            refresh();
        }
    }

    private void initViews() {
        setupTitleBar();

        LinearLayout gsPanel = (LinearLayout)rootView.findViewById(R.id.game_select_panel);
        gameSelector = new ExpandablePanel();
        gameSelector.bindViews(gsPanel, R.id.game_select_ll, R.id.game_server_condition_ll);
        gameSelector.setExpanded(false);
        gameAutoComplete = (SuperAutoComplete)gsPanel.findViewById(R.id.product_games);
        serverAutoComplete = (SuperAutoComplete)gsPanel.findViewById(R.id.product_servers);

        // On the first view the pager is built in the load callback. A later view reuses the
        // loaded lists straight away.
        if (!dataLoaded) {
            loadProducts();
        }
        else {
            setupViewPager(currentTab);
        }
    }

    private void bindListeners() {
        // The panel's expanded state switches filtering on or off in reloadItems, so every page
        // reloads when it changes.
        gameSelector.setListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object sender, boolean expanded) {
                refreshAdapters(-1);
            }
        });
        // With no key listener the pickers cannot be typed into. Their text changes only through
        // picked items and the setText calls in this class.
        gameAutoComplete.setKeyListener(null);
        serverAutoComplete.setKeyListener(null);

        // 游戏区改动的事件
        gameAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                String game = gameAutoComplete.getText().toString();
                // For "全部" the server picker is emptied and reset, so no server list is offered
                // until a specific game is picked.
                if (game.equals("全部")) {
                    serverAutoComplete.refreshItems();
                    serverAutoComplete.setText("全部");
                }
                else {
                    // The game text comes from groupsByGame keys or "全部", so the lookup is
                    // expected to find a group.
                    ServerGroup groups = groupsByGame.get(game);

                    serverAutoComplete.refreshItems();
                    boolean bAddAll = false;
                    String selected = "全部";
                    if (groups.getServerCount() > 0) {
                        ArrayList<String> servers = groups.getServers();
                        String[] values = new String[servers.size()];
                        servers.toArray(values);
                        // Sorted by String natural order, unlike the game list, which follows
                        // HashMap order.
                        Arrays.sort(values);
                        serverAutoComplete.setStringItems(values, null);

                        // "全部" is added as an option once, unless a product already used it as a
                        // server name.
                        if (servers.indexOf("全部") == -1) {
                            bAddAll = true;
                        }
                        // The earlier server choice is kept only if the new game has it. For
                        // example, selectedServer "S2" with servers S1 and S3 falls back to "全部".
                        if (servers.indexOf(selectedServer) != -1) {
                            selected = selectedServer;
                        }
                    }
                    else {
                        bAddAll = true;
                    }
                    if (bAddAll) {
                        serverAutoComplete.setStringPair("全部", null);
                    }

                    // This setText fires the server watcher, which runs onFilterChanged first. The
                    // call below then finds nothing changed.
                    serverAutoComplete.setText(selected);
                }

                if (filtersUpdating == false) {
                    onFilterChanged();
                }
            }
        });

        // 游戏服务器改动的事件
        serverAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (filtersUpdating == false) {
                    onFilterChanged();
                }
            }
        });

        // Focus is moved to a placeholder view so neither picker holds focus when the page opens.
        rootView.findViewById(R.id.no_focus).requestFocus();    // 默认不选中
    }

    void setupTitleBar() {
        // A new TitleBar is made on each call and set up with a back button, the title and a
        // reload icon.
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("商品管理");
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductManagerFragment.this.refresh();
            }
        });
    }

    private void setupViewPager(int currIndex) {
        ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        // A new adapter on every call means every page is rebuilt through createPage, which also
        // refills the page arrays.
        ProductManagerFragment.PagePagerAdapter pageAdapter = new ProductManagerFragment.PagePagerAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setVisibility(View.VISIBLE);

        TabPageIndicator indicator = (TabPageIndicator)rootView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setVisibility(View.VISIBLE);
        // Opens the pager on the remembered tab, so a rebuild after a reload keeps the user's
        // place.
        indicator.setCurrentItem(currIndex);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // The selected page index is stored so the next setupViewPager call can restore
                // it.
                currentTab = arg0;
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    // 返回后标记需要刷新
    @Override
    public void onSubPageFinished(Class<?> returnCls) {
        // Only marks the refresh; the reload itself waits for onRefresh.
        pendingRefresh = true;
    }

    /**
     * Out-of-range indexes fall back to the first type. For example, typeAt(-1) and typeAt(5) both
     * return Product_Type_Golden.
     */
    ProductType typeAt(int index) {
        if (index == -1 || index >= types.length) {
            return ProductType.Product_Type_Golden;
        }
        return types[index];
    }

    /**
     * A type not found yields 0, the first tab, rather than -1.
     */
    int indexOfType(ProductType t) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == t) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 页面数据适配器
     */
    private class PagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return types.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == (View)arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each instantiation builds a fresh page, and createPage overwrites that position's
            // slots in the page arrays.
            if (position >= 0 && position < getCount()) {
                View view = createPage(position);
                container.addView(view);
                return view;
            }
            else {
                return super.instantiateItem(container, position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ProductType type = typeAt(position);
            // The title comes from the type's ordinal. For example, position 2 gives
            // Product_Type_dd, ordinal 2, and so R.string.product_dd.
            int titleRes = tabTitleRes[type.ordinal()];

            return getString(titleRes);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    private class ProductListAdapter extends BaseAdapter {

        /**
         * The type whose list in productsByType this adapter shows.
         */
        private ProductType	type = ProductType.Product_Type_Golden;

        /**
         * Either the shared list from productsByType or a private filtered copy; the filtered flag
         * records which one.
         */
        private List<ProductInfo> items = null;
        private boolean filtered = false;

        public ProductListAdapter(ProductType type) {
            super();

            this.type = type;

            reloadItems();
        }

        public void reloadItems() {
            // Only a private filtered copy is cleared. Clearing the shared list would empty
            // productsByType for every user of it.
            if (items != null && filtered) {
                items.clear();
                items = null;
            }

            // Filtering applies only while the game panel is expanded. A collapsed panel shows the
            // type's full list even if picks were made.
            filtered = gameSelector.isExpanded();
            if (!filtered) {
                items = productsByType.get(type);
            }
            else {
                items = new ArrayList<ProductInfo>();
                List<ProductInfo> orders = productsByType.get(type);
                int size = orders.size();
                for (int i = 0; i < size; i++) {
                    ProductInfo order = orders.get(i);
                    boolean selected = true;

                    // A product passes the game test when "全部" is picked or its gameName equals
                    // the picked game.
                    if (!selectedGame.equals("全部")) {
                        if (!order.gameName.equals(selectedGame)) {
                            selected = false;
                        }
                    }

                    // Products whose own server is "全部" pass any server choice. For example, with
                    // "S1" picked, a product on S2 is dropped, while one on "全部" or S1 is kept.
                    if (selected && !order.sellerServer.equals("全部")) {
                        if (!selectedServer.equals("全部") && !order.sellerServer.equals(selectedServer)) {
                            selected = false;
                        }
                    }

                    if (selected) {
                        items.add(order);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Returns 0 when items is null, as it is between the clear and the reassignment in
            // reloadItems.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are fetched through getItemAt, not getItem, which returns null here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView() {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.product_list_item, null);
            return itemView;
        }

        // 计算区/服字符串
        private String buildServerText(final ProductInfo item) {
            String serverText = "";

            // Mobile games show "region/OS" and other games show "server/region". Both show "全服"
            // when nothing narrows the location.
            if (GameConfig.isMobileGame(item.game)) {
                // 手游"区/系统"
                String region = "";
                if (item.sellerRegion.length() > 0) {
                    region = item.sellerRegion;
                }
                else {
                    region = "全部";
                }

                // For example, region "" with OS "X" gives "全部/X", and an empty region with OS
                // "全部" gives "全服".
                if (!region.equals("全部")) {
                    serverText = region + "/" + item.sellerOs;
                }
                else if (!item.sellerOs.equals("全部")) {
                    serverText = region + "/" + item.sellerOs;
                }
                else {
                    serverText = "全服";
                }
            }
            else {
                // 端游"服/系统"
                String server = "";
                String region = "";
                if (item.sellerServer.length() > 0) {
                    server = item.sellerServer;
                }
                else {
                    server = "全部";
                }
                if (item.sellerRegion.length() > 0) {
                    region = item.sellerRegion;
                }
                else {
                    region = "全部";
                }
                // For example, server "S1" with an empty region gives "S1/全部", and both empty
                // gives "全服".
                if (server.equals("全部") && region.equals("全部")) {
                    serverText = "全服";
                }
                else {
                    serverText = server + "/" + region;
                }
            }

            return serverText;
        }

        private void bindItemView(View itemView , int position) {
            // getItemAt reads items by position. When it returns null, binding stops and the row
            // keeps whatever it showed before.
            final ProductInfo item = getItemAt(position);

            if (item == null) {
                return;
            }

            // The click listener is replaced on every bind because getView reuses row views for
            // other products.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(item);
                }
            });
            TextView saleType = (TextView)itemView.findViewById(R.id.product_sale_type);
            TextView server = (TextView)itemView.findViewById(R.id.product_game_server);
            // Normal sales put the faction first, as "faction/server text/game". Other sale types
            // put it second, as "server text/faction/game". Both drop the faction when it is empty
            // or "全部".
            if (item.saleType == SaleItem.SaleType.SaleType_Normal) {
                saleType.setText(getSaleTypeName(item));

                if (item.sellerFaction.length() > 0 && !item.sellerFaction.equals("全部")) {
                    server.setText(String.format("%s/%s/%s",
                            item.sellerFaction,
                            buildServerText(item),
                            item.gameName));
                }
                else {
                    server.setText(String.format("%s/%s",
                            buildServerText(item),
                            item.gameName));
                }
            }
            else {
                saleType.setText(getSaleTypeName(item));;

                if (item.sellerFaction.length() > 0 && !item.sellerFaction.equals("全部")) {
                    server.setText(String.format("%s/%s/%s",
                            buildServerText(item),
                            item.sellerFaction,
                            item.gameName));
                }
                else {
                    server.setText(String.format("%s/%s",
                            buildServerText(item),
                            item.gameName));
                }
            }

            TextView titleTxt = (TextView)itemView.findViewById(R.id.product_title);
            titleTxt.setText(item.title);
            // tradeType 1 adds the ji icon at the left. The else branch clears it, because
            // recycled rows may still carry it.
            if (item.tradeType == 1) {
                titleTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ji, 0, 0, 0);
            }
            else {
                titleTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Labels and stock visibility are set here; the price and stock values are filled in
            // just below.
            bindPriceAndStock(itemView, item);

            TextView price = (TextView)itemView.findViewById(R.id.product_one_price);
            // ddType 1 shows a fixed label in place of a unit price.
            if (item.ddType == 1) {
                price.setText("子项价格");
            }
            else {
                price.setText(String.valueOf(item.unitPrice) + "元");
            }

            TextView stock = (TextView)itemView.findViewById(R.id.product_stock);
            // A stock of 999999 or more shows "有货" instead of the count followed by the unit name.
            if (item.stock < 999999) {
                stock.setText(String .valueOf(item.stock)+ item.unitName);
            }
            else {
                stock.setText("有货");
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Reuses convertView when the list offers one, so every field must be reset in
            // bindItemView.
            if (itemView == null) {
                itemView = createItemView();
            }

            bindItemView(itemView , position);

            return itemView;
        }

        void openDetail(ProductInfo item) {
            ProductDatailFgt fgt = new ProductDatailFgt();
            // The detail page gets this fragment, so control can come back here; pendingRefresh
            // then reloads the list.
            fgt.init(item, ProductManagerFragment.this);
            FragmentNavigator.navigate(
                    ProductManagerFragment.this,
                    fgt,
                    0,
                    false);
        }

        ProductInfo getItemAt(int position) {
            return this.items.get(position);
        }

    }

    /**
     * 创建页面
     */
    private View createPage(final int position) {
        // The layout is stored so refreshAdapters can later attach an adapter to this page if its
        // type gains items.
        LinearLayout pageLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.product_listview, null);
        pageLayouts[position] = pageLayout;

        PullToRefreshListView orderListView = (PullToRefreshListView) pageLayout.findViewById(R.id.orderitems_lv);
        // Pull-to-refresh is disabled and its callback does nothing. Reloads come only from
        // refresh and onRefresh.
        listControllers[position] = new PullRefreshController(orderListView, PullToRefreshConfig.PullMode.DISABLED) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener event) {
            }
        };

        ProductType type = typeAt(position);
        // A type with no items gets no adapter, only the error panel. refreshAdapters gives the
        // page its adapter once a reload brings items of the type.
        if (productsByType.get(type).size() == 0) {
            listControllers[position].setVisibility(View.GONE);
            LinearLayout errorInfoll = (LinearLayout) pageLayout.findViewById(R.id.error_info_ll);
            errorInfoll.setVisibility(View.VISIBLE);
        }
        else {
            listControllers[position].setVisibility(View.VISIBLE);
            // Load-more is off because one request returns the seller's whole list.
            listControllers[position].setLoadMoreEnabled(false);

            pageAdapters[position] = new ProductListAdapter(type);
            listControllers[position].setAdapter(pageAdapters[position]);
        }

        return pageLayout;
    }

    // 商品类型名称
    private String getSaleTypeName(final ProductInfo item) {
        // The catalog's item title for the product's category is preferred. The fixed names below
        // are used only when no catalog or item is found.
        HomeCatalog catlog = GameApp.getLiveRoomManager(null).getProductPost(item.game);

        if (catlog != null) {
            SaleItem saleItem = catlog.getItem("" + item.category);
            if (saleItem != null) {
                return saleItem.title;
            }
        }

        if (item.saleType == SaleItem.SaleType.SaleType_Normal) {
            return "普通物品";
        }
        else if (item.saleType == SaleItem.SaleType.SaleType_DD) {
            return "代练";
        }
        else if (item.saleType == SaleItem.SaleType.SaleType_CDKey) {
            return "CDKey";
        }

        // An unrecognised sale type yields an empty label.
        return  "";
    }

    private void bindPriceAndStock(View itemView, final ProductInfo item) {
        TextView priceDes = (TextView)itemView.findViewById(R.id.product_one_price_des);
        TextView stockDes = (TextView)itemView.findViewById(R.id.product_stock_des);

        // These defaults are overwritten below when the catalog marks the category's stock as
        // editable.
        priceDes.setText((item.saleType == SaleItem.SaleType.SaleType_DD) ? "报价：" : "价格：");
        stockDes.setText("数量：");

        HomeCatalog catlog = GameApp.getLiveRoomManager(null).getProductPost(item.game);
        if (catlog != null) {
            SaleItem saleItem = catlog.getItem("" + item.category);
            // Editable stock renames the labels: normal sales get "单件价格：" and CDKey sales "价格：",
            // while DD keeps "报价：". Every such category gets "库存：".
            if (saleItem != null && saleItem.isEditStock()) {
                if (item.saleType == SaleItem.SaleType.SaleType_Normal) {
                    priceDes.setText("单件价格：");
                }
                else if (item.saleType == SaleItem.SaleType.SaleType_CDKey) {
                    priceDes.setText("价格：");
                }

                stockDes.setText("库存：");
            }
        }

        View container = itemView.findViewById(R.id.product_stock_container);
        // DD products have no stock row, so the container is hidden. It is shown again for other
        // types because rows are recycled.
        if (item.saleType == SaleItem.SaleType.SaleType_DD) {
            container.setVisibility(View.GONE);
        }
        else {
            container.setVisibility(View.VISIBLE);
        }
    }

    public void refresh() {
        // Marks the load as a reload so its callback keeps the current pager and tab.
        reloadRequested = true;
        loadProducts();
    }

    void loadProducts() {
        // Loading stays shown until hideLoading runs in one of the two callbacks.
        showLoading(true, false);

        // 获取数据
        String url = ApiClient.httpsBaseUrl
                + "/mall/index.php/product/my_list";
        UserInfo user = GameApp.getAccountManager(getActivity()).getUserInfo();
        ParamList params = new ParamList();
        // The seller's uuid with an empty game asks for products of every game in one response.
        params.addParam("seller_uuid", user.getUuid());
        params.addParam("game", "");			// 所有游戏
        GameApp.getApiClient(getActivity()).get2(url, null, params, true
                , new ApiClient.StringCallback() {
                    @Override
                    public void onSuccess(String responseString) {
                        // When hideLoading returns false the response is dropped, and nothing is
                        // parsed or shown.
                        if (!ProductManagerFragment.this.hideLoading()) {
                            return;
                        }

                        // The order matters: updateFilters needs the new groupsByGame, and
                        // refreshAdapters needs the selectedGame and selectedServer that
                        // updateFilters sets.
                        parseProducts(responseString);
                        // 更新过滤栏
                        updateFilters();
                        // 刷新列表
                        refreshAdapters(-1);

                        // The pager is built on the first successful load and on any load not
                        // started by refresh. A refresh after the first load only clears
                        // reloadRequested, leaving the current pages in place.
                        boolean firstLoad = !dataLoaded;
                        dataLoaded = true;
                        if(!reloadRequested || firstLoad) {
                            setupViewPager(currentTab);
                        }
                        else {
                            reloadRequested = false;
                        }
                    }

                    @Override
                    public void onResult(int stateCode, String resultDesc) {
                        // A failed request only hides loading. The lists and pages keep the
                        // previous data.
                        if (!ProductManagerFragment.this.hideLoading()) {
                            return;
                        }
                    }
                }
        );
    }

    void parseProducts(String resultString) {
        try {
            // Clearing first makes each load replace the old data. A JSON error below leaves the
            // lists with only the products parsed before it.
            clearProducts();

            JSONObject obj = new JSONObject(resultString);
            JSONArray itemsJsonArr = obj.getJSONArray("items");

            if (itemsJsonArr != null && itemsJsonArr.length() > 0) {
                int count = itemsJsonArr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject json = itemsJsonArr.getJSONObject(i);
                    ProductInfo info = ProductInfo.parse(json);
                    if (info == null) {
                        continue;
                    }

                    // game
                    ServerGroup groups = groupsByGame.get(info.gameName);
                    // Groups are keyed by gameName even though the group is built from info.game.
                    if (groups == null) {
                        groups = new ServerGroup(info.game);
                        groupsByGame.put(info.gameName, groups);
                    }
                    // Empty server names are not offered in the server picker.
                    if (info.sellerServer != null && info.sellerServer.length() > 0) {
                        groups.addServer(info.sellerServer);
                    }

                    // state
                    if (info.state == 2) {		// 已出售
                        // State 2 goes to sold-out, 0 to off-shelf and 1 is split by sale type.
                        // Any other state still adds its game and server above but joins no list.
                        productsByType.get(ProductType.Product_Type_Sale_Complet).add(info);
                    }
                    else if (info.state == 0) {
                        productsByType.get(ProductType.Product_Type_OffShelf_type).add(info);
                    }
                    // saletype
                    else if (info.state == 1) {
                        if (info.saleType == SaleItem.SaleType.SaleType_Normal
                                || info.saleType == SaleItem.SaleType.SaleType_CDKey) {
                            // 商品类型
                            CategoryType cType = CategoryType.forId(info.categoryType);
                            // Charge categories count as game currency, and every other category
                            // counts as goods.
                            if (cType.type == CategoryType.TYPE_CHARGE) {
                                productsByType.get(ProductType.Product_Type_Golden).
                                        add(info);
                            } else {
                                productsByType.get(ProductType.Product_Type_Goods).
                                        add(info);
                            }
                        }
                        else if (info.saleType == SaleItem.SaleType.SaleType_DD) {
                            productsByType.get(ProductType.Product_Type_dd).add(info);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            // The error is only printed. The caller still runs updateFilters and refreshAdapters
            // on the partial data.
            e.printStackTrace();
        }
    }

    void clearProducts() {
        // Each list is cleared in place because adapters may hold these same list objects.
        Iterator iter = productsByType.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            List<ProductInfo> proList = (List<ProductInfo>) entry.getValue();
            proList.clear();
        }
        groupsByGame.clear();
    }

    // 更新过滤栏信息
    void updateFilters() {

        // Suppresses onFilterChanged from both watchers while the pickers are refilled below.
        filtersUpdating = true;

        // put games
        ServerGroup groups = groupsByGame.get(selectedGame);
        // If the picked game has vanished from the new data, the filter resets to "全部".
        if (groups == null) {
            selectedGame = "全部";
        }

        int size = groupsByGame.size();
        if (size > 0) {
            String[] items = new String[size];
            // Games come out in HashMap key order, with "全部" added after them.
            groupsByGame.keySet().toArray(items);
            gameAutoComplete.setStringItems(items, null);
        }
        gameAutoComplete.setStringPair("全部", null);
        // This setText runs the game watcher, which rebuilds the server picker and sets its text,
        // but does not run onFilterChanged.
        gameAutoComplete.setText(selectedGame);

        // put servers
        selectedServer = serverAutoComplete.getText().toString();
        // The game watcher has already set the server text. Its value becomes selectedServer, with
        // "全部" used when it is empty.
        if (selectedServer.length() == 0) {
            selectedServer = "全部";
            serverAutoComplete.setText(selectedServer);
        }

        filtersUpdating = false;
    }

    // 过滤条件被修改
    private void onFilterChanged() {

        String game = gameAutoComplete.getText().toString();
        String server = serverAutoComplete.getText().toString();
        // Pages reload only when either pick actually differs from the stored one, so repeat
        // watcher calls cost nothing.
        if (!selectedGame.equals(game) || !selectedServer.equals(server)) {
            selectedGame = game;
            selectedServer = server;

            refreshAdapters(-1);
        }
    }

    /**
     * A pageIndex of -1 reloads every page. Otherwise only that page reloads. Pages without an
     * adapter are skipped, unless their type now has items: they get the list and adapter that
     * createPage gives such a type.
     */
    void refreshAdapters(int pageIndex) {
        for (int i = 0; i < types.length; i++) {
            // This covers a page created while its type was empty and whose type now has items. A
            // page that already has an adapter and loses all its items keeps the adapter and just
            // shows no rows.
            if (pageAdapters[i] == null && pageLayouts[i] != null && productsByType.get(types[i]).size() > 0) {
                pageLayouts[i].findViewById(R.id.error_info_ll).setVisibility(View.GONE);
                listControllers[i].setVisibility(View.VISIBLE);
                listControllers[i].setLoadMoreEnabled(false);
                pageAdapters[i] = new ProductListAdapter(types[i]);
                listControllers[i].setAdapter(pageAdapters[i]);
            }
            if (pageAdapters[i] == null) {
                continue;
            }

            // Adapters are reloaded and then notified, so each list redraws from its new items.
            if (pageIndex == -1 || i == pageIndex) {
                pageAdapters[i].reloadItems();
                pageAdapters[i].notifyDataSetChanged();
            }
        }
    }

}
