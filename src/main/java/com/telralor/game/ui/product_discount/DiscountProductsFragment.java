/*
 * Shows a list of discounted goods for one discount type, optionally narrowed to one PC game
 * chosen in a collapsible selector. createView takes the discount type and game code from the host
 * activity's intent unless setData ran first, then builds the title bar, the game selector, the
 * data model and the list, in that order. A load goes through DiscountList.load, and its
 * onDataLoaded callback ends the spinners and has the adapter split the results into a normal
 * section and a discount section, each headed by a title row. Typing a game name or toggling the
 * panel reloads only when the resolved game code changes; tapping a row opens a sub page, and
 * finishing that page reloads the list.
 */
package com.telralor.game.ui.product_discount;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.DiscountList;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.CDKey.CDKeyFragment;
import com.telralor.game.ui.main.GoodsDetailFragment;
import com.telralor.game.ui.main.ItemCategoryAdvancedListFragment;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.WP.NormalWPResultFragment;
import com.telralor.game.ui.main.WP.TimeEquipResultFragment;
import com.telralor.game.ui.main.golden.GoldenFragment;
import com.telralor.game.ui.user.seller.sellgoods.DiscountTypes;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class DiscountProductsFragment extends FragmentRoot implements IGameDataSetter, BidListener, DataLoadListener {

    /**
     * Intent extra keys read in createView; the activity that starts this screen is expected to
     * put the discount type and game code under them.
     */
    static public String discountTypeKey = "Key_Discount_Type";
    static public String discountGameKey = "Key_Discount_Game";

    // UI对象
    View rootView;
    ExpandablePanel gameSelectHelper;
    SuperAutoComplete gameInput;
    SuperAutoComplete serverInput;
    PullRefreshController refreshHelper;
    DiscountAdapter adapter;

    // 数据对象
    DiscountList dataModel;
    UserInfo userInfo;
    SaleItem selectedGoods;
    /**
     * Game code used as the list filter; an empty string means no game is chosen, and
     * onGameSelected turns a null lookup result into it.
     */
    String selectedGame = "";
    int discountType = 0;
    CheckBox useRoleCheck;
    /**
     * Raised while loadGameList fills gameInput, so the text watcher does not treat that
     * programmatic setText as a user choice.
     */
    boolean updatingGameList = false;
    /**
     * Maps each game's display title to its code; two games with the same title keep only the
     * later code, and the dropdown order follows HashMap key order.
     */
    HashMap<String, String> gameNameToKey = new HashMap<>();

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.discount_product_fgt, container, false);
        userInfo = GameApp.getAccountManager(null).getUserInfo();

        // selectedGoods is non-null only when setData ran before the view was built; in that case
        // its discount type and game take precedence over the intent.
        if (selectedGoods == null) {
            Intent intent = getActivity().getIntent();
            // A missing extra gives type 0 and, after the null check, an empty game code.
            discountType = intent.getIntExtra(discountTypeKey, 0);
            selectedGame = intent.getStringExtra(discountGameKey);
            if (selectedGame == null) {
                selectedGame = "";
            }
        }

        setupTitleBar();

        // Runs after the title bar, and builds everything refresh needs, including refreshHelper,
        // before the first load starts.
        initAll();

        return this.rootView;
    }

    private void initAll() {
        // Must come before bindListeners and refresh: it creates gameSelectHelper, gameInput and,
        // through initDataModel, dataModel and refreshHelper, which both of those use.
        initGameSelector();

        bindListeners();

        refresh(true);
    }

    @Override
    public void onRefresh(int type) {
        // Called on refresh events, and rebuilds the title bar so its title follows the current
        // discountType.
        setupTitleBar();
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());

        titleBar.setTitle(DiscountTypes.typeName(discountType));
        titleBar.showBackButton();

        // The right icon forces a full reload, the same path a game change takes.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(true);
            }
        });
    }

    private void initGameSelector() {
        useRoleCheck = (CheckBox) this.rootView.findViewById(R.id.use_my_role_cb);

        LinearLayout gameSelectPanel = (LinearLayout) this.rootView.findViewById(R.id.game_select_panel);
        gameSelectHelper = new ExpandablePanel();
        gameSelectHelper.bindViews(gameSelectPanel, R.id.game_select_ll, R.id.game_server_condition_ll);
        // Starts collapsed, so onGameSelected resolves to an empty game code until the user
        // expands the panel.
        gameSelectHelper.setExpanded(false);

        // 游戏搜索框
        gameInput = (SuperAutoComplete) gameSelectPanel.findViewById(R.id.product_games);

        // 游戏区服搜索框：
        serverInput = (SuperAutoComplete) gameSelectPanel.findViewById(R.id.product_servers);

        loadGameList();

        // 初始化数据模型
        initDataModel();
    }

    // 根据产品名称填入下搜索框
    void loadGameList() {
        updatingGameList = true;

        String selectedGameTitle = "";
        LiveRoomManager liveRoomMgr = GameApp.getLiveRoomManager(null);
        // Only PC-type games are offered in the selector.
        int gameCount = liveRoomMgr.countByType(LiveRoomManager.GameType.EnGameType_Pc);
        for(int i = 0; i < gameCount; i++) {
            GameConfig gameCfg = liveRoomMgr.findGameByIndex(LiveRoomManager.GameType.EnGameType_Pc, i);
            String code = gameCfg.getCode();

            gameNameToKey.put(gameCfg.title, code); // 游戏名字对应key

            // Finds the title of a preselected game code; if no game has that code the input text
            // stays empty.
            if (selectedGame.length() > 0) {
                if (code.equals(selectedGame)) {
                    selectedGameTitle = gameCfg.title;
                }
            }
        }

        int count = gameNameToKey.size();
        // The dropdown items are replaced only when at least one game exists.
        if (count > 0) {
            String[] gameNames = new String[count];
            gameNameToKey.keySet().toArray(gameNames);

            this.gameInput.setStringItems(gameNames, null);
        }
        // A null key listener stops keyboard typing, so the game can only be picked from the
        // dropdown items.
        this.gameInput.setKeyListener(null);

        this.gameInput.setStringPair("", null);

        // This setText fires afterTextChanged, which skips onGameSelected because updatingGameList
        // is still true.
        this.gameInput.setText(selectedGameTitle);

        updatingGameList = false;
    }

    private void bindListeners() {
        gameSelectHelper.setListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpandChanged(Object extraParameter, boolean isExpanded) {
                // Collapsing the panel makes onGameSelected resolve to an empty code, which clears
                // the game filter and reloads; expanding reapplies the typed name.
                onGameSelected();
            }
        });

        gameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = gameInput.getText().toString();
                // Clearing the game name also refreshes the server dropdown.
                if (name.equals("")) {
                    serverInput.refreshItems();
                }
                if ( !updatingGameList) {
                    onGameSelected();
                }
            }
        });
    }

    private void onGameSelected() {
        // Resolves the displayed name to a game code only while the panel is expanded. For
        // example, if the panel is expanded and "A" maps to "a1" while selectedGame is "", the
        // code becomes "a1", the model is updated and the list reloads; an unknown name yields
        // null and is treated as "".
        String name = gameInput.getText().toString();
        String gameType = "";
        if (gameSelectHelper.isExpanded()) {
            gameType = gameNameToKey.get(name);
        }

        if (gameType == null || gameType.length() == 0) {
            gameType = "";
        }

        // Skipping an unchanged code avoids a reload for every text event that resolves to the
        // same game.
        if (!gameType.equals(this.selectedGame)) {
            this.selectedGame = gameType;

            this.dataModel.setGame(selectedGame);

            refresh(true);
        }
    }

    //
    // 刷新数据区域
    //
    void initDataModel() {
        // The model survives view re-creation, so its listener and filters are set only once,
        // while initListView runs again to bind the new views.
        if (this.dataModel == null) {
            this.dataModel = new DiscountList();
            this.dataModel.setGame(this.selectedGame);
            this.dataModel.setDiscountType(this.discountType);
            this.dataModel.setListener(this);
        }

        initListView();
    }

    protected void refresh(boolean isFromUser) {
        // The full-screen loading indicator is shown only when a pull refresh is not already
        // showing its own indicator.
        if (!this.refreshHelper.isRefreshing()) {
            showLoading(true, false);
        }
        requestItems(dataModel, isFromUser);
    }

    public void requestItems(BaseListLoader listLoader, boolean refreshAll) {
        // The flag is passed through unchanged; refresh always sends true here.
        listLoader.load(refreshAll);
    }

    private void initListView() {
        PullToRefreshListView listView = (PullToRefreshListView) rootView.findViewById(R.id.golditems_lv);
        // Pull gestures are disabled, but any refresh request the controller raises still goes
        // through refresh(true).
        this.refreshHelper = new PullRefreshController(listView, PullToRefreshConfig.PullMode.DISABLED) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener listener) {
                refresh(true);
            }
        };
        this.refreshHelper.setLoadMoreEnabled(false);
        this.refreshHelper.setVisibility(4);

        adapter = new DiscountAdapter();
        this.refreshHelper.setAdapter(adapter);
    }

    private void updateListState() {
        // With no items, the list is hidden and the error panel is shown instead; the adapter is
        // still rebuilt so its counts drop to zero.
        int itemCount = this.dataModel.getCount();
        boolean bHasData = itemCount > 0;
        this.refreshHelper.setVisibility(bHasData ? View.VISIBLE : View.GONE);
        View goodsInfoLL = rootView.findViewById(R.id.goods_error_info_ll);
        goodsInfoLL.setVisibility(bHasData ? View.GONE : View.VISIBLE);

        adapter.refreshData();
        if (bHasData) {
            adapter.notifyDataSetChanged();
        }
    }

    //
    // 数据更改回调接口
    //
    @Override
    public void onDataLoaded(Object sender, boolean isSuccess) {
        // Runs whether or not the load succeeded, so a failed load ends the spinners and shows
        // whatever count the model reports.
        showLoading(false, false);
        this.refreshHelper.onRefreshComplete();

        this.updateListState();
    }

    private void updateUserInfo() {
        TextView tv = (TextView) rootView.findViewById(R.id.user_nickname);
        tv.setText(userInfo.getNickname());

        updateGameName();
    }

    private void updateGameName() {
        TextView tv = (TextView) rootView.findViewById(R.id.user_game);

        // With the role box checked, the server display name for the current code is shown;
        // otherwise the game's title is shown.
        GameConfig gameCfg = GameApp.getLiveRoomManager(null).findGame(this.selectedGame);
        String serverName;
        if (this.useRoleCheck.isChecked()) {
            serverName = ServerPathFormatter.getServerDisplayName(this.selectedGame);
        } else {
            serverName = gameCfg.title;
        }
        tv.setText(serverName);
    }

    /**
     * Goods with sale type DD whose rank has view type 2 open the advanced category list at the
     * goods' dbNo. A DD item with no rank found does nothing. All other goods open the detail page
     * with this fragment as callback, so onSubPageFinished reloads the list when it closes.
     */
    protected void openGoodsDetail(GoodsInfo goodsInfo) {
        // 首选看这个参数的含义会不会是2，如果是则打开ItemCategoryAdvancedListFragment
        if (goodsInfo.saleType == SaleItem.SaleType.SaleType_DD) {
            SaleItem saleItem = GameApp.getLiveRoomManager(null).findRank(goodsInfo.gameId, goodsInfo.category);
            if (saleItem == null) {
                return ;
            }
            if (saleItem.getViewType() == 2) {
                ItemCategoryAdvancedListFragment frgt = new ItemCategoryAdvancedListFragment();
                frgt.setData(saleItem);
                frgt.setCategoryId(goodsInfo.dbNo);
                FragmentNavigator.navigate(this, frgt, 0, false);
                return ;
            }
        }

        GoodsDetailFragment frgt = new GoodsDetailFragment();
        frgt.setGoodsInfo(goodsInfo, goodsInfo.goodsType);
        frgt.setCallback(this);
        FragmentNavigator.navigate(this, frgt, 0, false);
    }

    @Override
    public void onSubPageFinished(Class<?> cls) {
        this.refresh(true);
    }

    @Override
    public Object queryInterface(String key) {
        // Only the IGameDataSetter interface is exposed; any other key gives null.
        if (key.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }

    @Override
    public void setData(SaleItem saleItem) {
        // Must run before createView for these values to be used, because createView reads the
        // intent only while selectedGoods is still null.
        this.selectedGoods = saleItem;
        // Discount type comes from the item's discount_type param, which defaults to "0".
        this.discountType = MoneyUtil.toInt(saleItem.getParam("discount_type", "0"));
        this.selectedGame = this.selectedGoods.gameName;
    }

    @Override
    public boolean isSupported(String gameName) {
        // Accepts every game name.
        return true;
    }

    /**
     * Builds a root-first category path by walking from the goods' rank up through groupKey
     * parents. For example, rank "Swords" whose groupKey leads to "Weapons", which has an empty
     * groupKey, pushes Swords and then Weapons, and popping gives "Weapons/Swords". The walk stops
     * at an empty groupKey or a failed lookup; a null rank hides the container.
     */
    private void bindCategoryInfo(View itemView, GoodsInfo goods, SaleItem rankItem) {
        View categoryInfoLL = itemView.findViewById(R.id.category_info_container);
        LiveRoomManager gameCfgMgr = GameApp.getLiveRoomManager(null);
        if (rankItem != null) {
            Stack<String> stk = new Stack<String>();
            do {
                stk.push(rankItem.title);
                if (rankItem.groupKey == null || rankItem.groupKey.equals("")) {
                    break;
                }
                rankItem = gameCfgMgr.findRank(goods.gameId, rankItem.groupKey);
            } while (rankItem != null);

            String key = "";
            int n = stk.size();
            for (int i = 0;i < n;i++) {
                String s = stk.pop();
                if (i > 0) {
                    key += "/";
                }
                key += s;
            }
            TextView tv = (TextView) itemView.findViewById(R.id.category_info);
            tv.setText("" + key);
            categoryInfoLL.setVisibility(View.VISIBLE);
        }
        else {
            categoryInfoLL.setVisibility(View.GONE);
        }
    }

    /**
     * Lays out the normal section first and the discount section after it; each section counts one
     * extra position for its title row, but only when it has items.
     */
    private class DiscountAdapter extends BaseAdapter {

        private final static int TYPE_TITLE = 0;
        private final static int TYPE_ITEM = 1;

        int normalCount = 0;
        int discountCount = 0;

        private ArrayList<GoodsInfo> normalItems = new ArrayList<>();
        private ArrayList<GoodsInfo> discountItems = new ArrayList<>();

        public DiscountAdapter() {
        }

        /**
         * Items are split by sale type, with DD going to the discount section. For example, 3
         * normal and 2 discount goods give normalCount 4 and discountCount 3, so 7 rows: 0 is a
         * title, 1-3 are normal, 4 is a title and 5-6 are discount.
         */
        public void refreshData() {
            this.normalItems.clear();
            this.discountItems.clear();

            DiscountList discountList = dataModel;
            int count = discountList.getCount();
            for(int i = 0;i < count;i++) {
                GoodsInfo goods = discountList.getDiscountItem(i);
                if (goods.saleType != SaleItem.SaleType.SaleType_DD) {
                    this.normalItems.add(goods);
                }
                else {
                    this.discountItems.add(goods);
                }
            }

            discountCount = discountItems.size();
            if (discountCount > 0) {
                discountCount++;
            }
            normalCount = normalItems.size();
            if (normalCount > 0) {
                normalCount++;
            }
        }

        @Override
        public int getCount() {
            return normalCount + discountCount;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public boolean isTitlePosition(int position) {
            if (getViewTypeCount() == 1) {
                return false;
            }
            // Position normalCount is the discount header; with no normal items normalCount is 0,
            // so only position 0 is a title and discount items start at 1.
            return (position == 0 || position == normalCount);
        }

        @Override
        public int getItemViewType(int position) {
            if (isTitlePosition(position)) {
                return TYPE_TITLE;
            }
            return TYPE_ITEM;
        }

        public GoodsInfo getItemAt(int position) {
            if (getViewTypeCount() == 1) {
                return normalItems.get(position);
            }

            if (isTitlePosition(position)) {
                return null;
            }
            else if (position > normalCount){
                // Skips the normal block and the discount header: in the 3+2 example, position 5
                // maps to 5 - 4 - 1 = 0.
                return discountItems.get(position - normalCount - 1);
            }
            // Skips the normal header: position 1 maps to index 0.
            return normalItems.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {
            View convertView;
            if (getItemViewType(position) == TYPE_ITEM) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.golditem, null);
            }
            else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_title_item, null);
                convertView.findViewById(R.id.split).setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        public void bindView(View itemView, int position) {
            if (getItemViewType(position) == TYPE_ITEM) {
                // The position is kept in the tag so that a recycled row's click handler reads the
                // row's current position when clicked.
                itemView.setTag(position);

                GoodsInfo goods = getItemAt(position);
                bindItemView(itemView, goods);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        GoodsInfo goods = getItemAt(position);
                        openGoodsDetail(goods);
                    }
                });
            }
            else {
                TextView txt = (TextView) itemView.findViewById(R.id.text);
                TextView extraTxt = (TextView) itemView.findViewById(R.id.sub_text);
                // Every title row gets the same blue sub text, and both branches below clear the
                // main text.
                extraTxt.setTextColor(getResources().getColor(R.color.lightblue));
                extraTxt.setText("需要特殊优惠券");

                if (position == normalCount) {
                    txt.setText("");
                } else {
                    txt.setText("");
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are created only when the list has none to recycle, and the list reuses a view
            // only for the same view type, so title and item layouts are not mixed.
            if (convertView == null) {
                convertView = createItemView(position);
            }

            bindView(convertView, position);

            return convertView;
        }

        protected void bindItemView(View itemView, GoodsInfo goods) {
            // The role checkbox picks the display mode passed to each binder: 1 when unchecked and
            // 0 when checked.
            boolean isNormal = ! useRoleCheck.isChecked();
            // Each goods type is bound by its own screen's static binder; a type not listed here
            // gets only the shared fields set below.
            if (goods.goodsType == GoodsInfo.GoodsType.Golden) {
                // 绑定游戏币显示
                GoldenFragment.bindItem(itemView, goods, -1);
            } else if (goods.goodsType == GoodsInfo.GoodsType.WP_Normal) {
                LiveRoomManager gameCfgRoot = GameApp.getLiveRoomManager(null);
                SaleItem rankItem = gameCfgRoot.findRank(goods.gameId, goods.category);
                NormalWPResultFragment.bindGoodsItem(itemView, goods, rankItem, isNormal ? 1 : 0);
            } else if (goods.goodsType == GoodsInfo.GoodsType.CDKey) {
                // 绑定CDKey显示
                CDKeyFragment.bindView(itemView, goods, isNormal ? 1 : 0);
            } else if (goods.goodsType == GoodsInfo.GoodsType.Equipment_Time) {
                TimeEquipResultFragment.fillItemView(itemView, goods, isNormal ? 1 : 0);
            }

            LiveRoomManager gameCfgMgr = GameApp.getLiveRoomManager(null);
            SaleItem rankItem = gameCfgMgr.findRank(goods.gameId, goods.category);

            boolean isAuction = false;
            // A rank with view type 2 is treated as an auction, and its fixed price row is hidden.
            if (rankItem != null) {
                if (rankItem.getViewType() == 2) {
                    isAuction = true;
                }
            }

            View priceLL = itemView.findViewById(R.id.sold_price_ll);
            priceLL.setVisibility(isAuction ? View.GONE : View.VISIBLE);

            TextView originalPriceTV = (TextView) itemView.findViewById(R.id.sold_original_price);
            // The struck-through original price appears only when both its text is non-empty and
            // its value is nonzero.
            if (goods.originalPriceText.length() > 0 && goods.originalPriceValue != 0) {
                originalPriceTV.setText(MoneyUtil.formatMoneyText(goods.originalPriceText, true));
                originalPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                originalPriceTV.setVisibility(View.VISIBLE);
            } else {
                originalPriceTV.setVisibility(View.GONE);
            }

            ViewGroup sellerInfoLL = (ViewGroup)itemView.findViewById(R.id.seller_info);
            // Seller details are always hidden in this list.
            sellerInfoLL.setVisibility(View.GONE);

            bindCategoryInfo(itemView, goods, rankItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base class; this screen handles no activity results itself.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
