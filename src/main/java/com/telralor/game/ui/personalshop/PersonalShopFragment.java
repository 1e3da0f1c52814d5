/*
 * Shows one seller's shop: a header with the seller's name, avatar, game label and credit stars,
 * followed by a list of the seller's goods from a SellerProductList. The fragment is that loader's
 * DataLoadListener: refreshGoods shows a loading indicator and calls load, and onDataLoaded hides
 * the indicator and rebuilds the adapter. A checkbox decides whether the role filter is passed to
 * the loader and whether the game label shows a server name, and a return from role management
 * applies the filter again. Tapping a goods row finds its SaleItem, fetching trade info when it is
 * not cached, may first send the user to pick a server, and then opens a detail or list fragment.
 * createView needs a fixed order: seller first, then views, loader and list controller, and only
 * then the first load.
 */
package com.telralor.game.ui.personalshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.SellerProductList;
import com.telralor.game.master.seller.LocalSellerInfo;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.CDKey.CDKeyFragment;
import com.telralor.game.ui.main.GoodsDetailFragment;
import com.telralor.game.ui.main.ItemCategoryAdvancedListFragment;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.WP.NormalWPResultFragment;
import com.telralor.game.ui.main.WP.TimeEquipResultFragment;
import com.telralor.game.ui.main.golden.GoldenFragment;
import com.telralor.game.ui.user.CreditStarUtil;
import com.telralor.game.ui.user.player.gamerole.GameServerSelectFgt;
import com.telralor.game.ui.user.player.gamerole.ManageGameRoleActivity;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.log4j.Logger;

public class PersonalShopFragment extends FragmentRoot implements BidListener, DataLoadListener {

    private static final Logger logger = Logger.getLogger(PersonalShopFragment.class);

    public static String EXTRA_SELLER_INFO = "SellerInfo";
    public static String EXTRA_SHOW_ALL_GOODS = "ShowAllGoods";
    /**
     * Request code for the server picker; it is matched by the result listener that
     * openGoodsDetail installs.
     */
    private static final int REQUEST_SERVER_SELECT = 4097;

    CheckBox useMyRoleCheckBox;

    View rootView;
    /**
     * Must be non-null by the time initViews runs, because bindSellerInfo and updateCreditIcons
     * read its fields; it comes from setSeller or from the EXTRA_SELLER_INFO intent extra.
     */
    LocalSellerInfo seller;

    /**
     * An empty string means no game: the game filter and the game label are skipped, and
     * bindGoodsView sets flag 2.
     */
    String selectedGame = "";
    SellerProductList goodsSource;
    PullRefreshController goodsListHelper;

    GoodsAdapter goodsAdapter;

    public PersonalShopFragment() {
        super(logger);
    }

    public void setSelectedGame(String game) {
        selectedGame = game;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.personalshop_fgt, container, false);

        // The intent extra replaces a seller given through setSeller only when the extra is
        // present.
        LocalSellerInfo seller = (LocalSellerInfo)getActivity().getIntent().getSerializableExtra(EXTRA_SELLER_INFO);
        if (seller != null) {
            this.seller = seller;
        }

        initViews();
        bindClickListeners();

        // This gives the first load; it must come after initViews, because setUseMyRole needs
        // goodsSource and goodsListHelper, which initViews creates.
        setUseMyRole(useMyRoleCheckBox.isChecked());

        return rootView;
    }

    @Override
    public void onRefresh(int state) {

        setupTitleBar();
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("商铺");
        titleBar.showBackButton();

        // The right icon forces a full reload of the goods list.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshGoods(true);
            }
        });
    }

    private void initViews() {
        // With EXTRA_SHOW_ALL_GOODS set, the toggle row is hidden and the box starts unchecked, so
        // the user cannot switch the role filter on from this page.
        boolean bGoToOther = getActivity().getIntent().getBooleanExtra(EXTRA_SHOW_ALL_GOODS, false);
        if (bGoToOther) {
            View itemView = rootView.findViewById(R.id.show_goods_for_my_ll);
            itemView.setVisibility(View.GONE);
        }

        useMyRoleCheckBox = (CheckBox) rootView.findViewById(R.id.use_my_role_cb);
        if (bGoToOther) {
            useMyRoleCheckBox.setChecked(false);
        }

        // Order matters: bindSellerInfo reads useMyRoleCheckBox, which is assigned above, and
        // initGoodsSource creates the list controller that the first load needs.
        setupTitleBar();
        bindSellerInfo();
        initGoodsSource();
    }

    private void bindClickListeners() {
        rootView.findViewById(R.id.show_goods_for_my_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox itself is the only record of the filter state; tapping the row
                // flips it and reloads.
                setUseMyRole(!useMyRoleCheckBox.isChecked());
            }
        });

        rootView.findViewById(R.id.item_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user opens role management for the selected game with request code
                // 259; anyone else is sent to log in.
                if (GameApp.getLoginManager(getActivity()).isLoggedIn()) {
                    Intent intent = new Intent(getActivity(), ManageGameRoleActivity.class);
                    intent.putExtra("action", 1);
                    intent.putExtra("gametag", selectedGame);
                    startActivityForResult(intent, 259);
                }
                else {
                    LoginActivity.startLogin(getActivity(), PersonalShopFragment.this);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 从角色管理页面返回
        if (259 == requestCode) {
            refreshAfterRoleSelect();
        }
    }

    private void refreshAfterRoleSelect() {
        // Only when the role filter is on: it reapplies the game's server info, updates the label
        // and reloads from the start.
        if (useMyRoleCheckBox.isChecked()) {
            applyGameFilter();
            updateSellerGame();
            refreshGoods(true);
        }
    }

    private void setUseMyRole(boolean bEnable) {
        // The box is set first because updateSellerGame reads it to choose the label.
        useMyRoleCheckBox.setChecked(bEnable);

        updateSellerGame();
        goodsSource.setWithSellerInfo(bEnable);
        refreshGoods(true);
    }

    void initGoodsSource() {
        // The loader is created only once, so seller and game are copied into it only on the first
        // call; later calls reuse it and only reapply the game filter.
        if (goodsSource == null) {
            goodsSource = new SellerProductList();
            goodsSource.setSeller(seller);
            goodsSource.setGame(selectedGame);
            goodsSource.setListener(this);
        }
        applyGameFilter();

        initGoodsList();
    }

    protected void refreshGoods(boolean refresh) {
        // Shows the loading indicator only when the list is not already refreshing on its own.
        if (!goodsListHelper.isRefreshing()) {
            showLoading(true, false);
        }

        applyRefresh(goodsSource, refresh);
    }

    public void applyRefresh(BaseListLoader loader, boolean refresh) {
        // The result arrives asynchronously through onDataLoaded, because initGoodsSource
        // registers this fragment as the loader's listener.
        loader.load(refresh);
    }

    private void applyGameFilter() {
        // The role is set only when a game is selected and ServerPathFormatter has info for it;
        // otherwise the loader keeps whatever role it had.
        if (!selectedGame.isEmpty()) {
            RoleInfo.RoleDetail serverInfo = ServerPathFormatter.getServerInfo(selectedGame);
            if (serverInfo != null) {
                goodsSource.setRole(serverInfo);
            }
        }
    }

    private void initGoodsList() {
        PullToRefreshListView goods_lv = (PullToRefreshListView)rootView.findViewById(R.id.golditems_lv);
        // Pulling is disabled, but a refresh request from the controller still reloads the goods
        // from the start.
        goodsListHelper = new PullRefreshController(goods_lv, PullToRefreshConfig.PullMode.DISABLED) {
            @Override
            public void onRefresh(final PullRefreshMode.OnRefreshListener listener) {
                refreshGoods(true);
            }
        };

        goodsListHelper.setLoadMoreEnabled(false);
        // The list stays invisible until the first load ends; updateGoodsList then makes it either
        // VISIBLE or GONE.
        goodsListHelper.setVisibility(View.INVISIBLE);

        goodsAdapter = new GoodsAdapter();
        goodsListHelper.setAdapter(goodsAdapter);
    }

    private void updateGoodsList() {
        // An empty result hides the list and shows the error tip instead, and notifyDataSetChanged
        // is called only when there is something to show.
        boolean bEnableLoadHint = goodsSource.getCount() > 0;

        goodsListHelper.setVisibility(bEnableLoadHint ? View.VISIBLE : View.GONE);

        View clTipError = rootView.findViewById(R.id.goods_error_info_ll);
        clTipError.setVisibility(bEnableLoadHint ? View.GONE : View.VISIBLE);

        goodsAdapter.reload();
        if (bEnableLoadHint) {
            goodsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataLoaded(Object sender, boolean hasError) {
        // Runs on every completed load, hasError included, so the indicator is always cleared.
        showLoading(false, false);
        goodsListHelper.onRefreshComplete();
        updateGoodsList();
    }

    private void bindSellerInfo() {
        TextView txtView = (TextView)rootView.findViewById(R.id.seller_nickname);
        txtView.setText(seller.webName);

        // avatarName is a drawable resource name that DeviceUtil.getResourceId turns into a
        // resource id; an empty name leaves the layout's default image.
        if (!seller.avatarName.isEmpty()) {
            int resId = DeviceUtil.getResourceId(getActivity(), "drawable", seller.avatarName);
            ImageView imgView = (ImageView)rootView.findViewById(R.id.avatar);
            imgView.setImageResource(resId);
        }

        updateSellerGame();

        updateCreditIcons();
    }

    private void updateSellerGame() {
        if (!selectedGame.isEmpty()) {
            TextView txtView = (TextView)rootView.findViewById(R.id.seller_game);
            GameConfig cfg = GameApp.getLiveRoomManager(null).findGame(selectedGame);

            // With the role filter on, the label shows the server display name for the selected
            // game; with it off, it shows the game's configured title.
            String title = useMyRoleCheckBox.isChecked() ?
                    ServerPathFormatter.getServerDisplayName(selectedGame):
                    cfg.title;
            txtView.setText(title);
        }
    }

    public void updateCreditIcons() {
        ViewGroup containor = (ViewGroup) rootView.findViewById(R.id.seller_credits_container);
        // The child count is taken before removal, so every existing star is cleared before the
        // new ones are added, one per star counted from the seller's credit.
        final int childCount = containor.getChildCount();
        int nMaxSCore = MoneyUtil.toInt(seller.credit);
        CreditStarUtil.StarInfo info = CreditStarUtil.createStar(nMaxSCore, true);
        int nCount = CreditStarUtil.getStarCount(info);

        containor.removeViews(0, childCount);
        for (int i = 0; i < nCount; i++) {
            View imgv = ItemViewUtils.createStarImage(rootView.getContext(), info);
            containor.addView(imgv);
        }
    }

    protected void openGoods(final GoodsInfo goods) {

        // Tries the cached SaleItem first; on a miss it shows loading, asks the live-room manager
        // for the game's trade info, and looks the item up again in the callback.
        SaleItem saleItem = GameApp.getLiveRoomManager(null).findRank(goods.gameId, goods.category);
        if (saleItem != null) {
            openGoodsDetail(saleItem, goods);
        }
        else {
            showLoading(true, false);
            GameApp.getLiveRoomManager(null).putTradeInfo(goods.gameId, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    return PersonalShopFragment.this.isActive();
                }

                @Override
                public void onResult(String sender, boolean hasError) {
                    showLoading(false, false);

                    // The second lookup can still return null, and openGoodsDetail then does
                    // nothing.
                    SaleItem saleItem = GameApp.getLiveRoomManager(null).findRank(goods.gameId, goods.category);
                    openGoodsDetail(saleItem, goods);
                }
            });
        }
    }

    private boolean hasSpecificServer(RoleInfo.RoleDetail info) {
        // A region counts as a specific server only if it is non-empty and is not "全部"; a null
        // info also returns false.
        return info != null && !info.region.equals("") && (!info.region.equals("全部") );
    }

    protected void openGoodsDetail(final SaleItem item, final GoodsInfo goods) {
        if (item != null) {
            // The server picker is shown only when the game has no selected role, the item's
            // need_match_server parameter is "1" (it defaults to "0"), and the role detail names
            // no specific server.
            if (GameApp.getAccountManager(null).getSelectedRole(goods.gameId, null) == null &&
                    (item.getParam("need_match_server", "0").equals("1")) &&
                    (!hasSpecificServer(GameApp.getAccountManager(null).getRoleDetail(goods.gameId, false)))
                    ) {
                Intent intent = CommonFragmentActivity.createIntent(getActivity(), GameServerSelectFgt.class.getName());
                intent.putExtra(GameServerSelectFgt.EXTRA_GAME_TAG, goods.gameId);

                setActivityResultListener(new FragmentRoot.ActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == REQUEST_SERVER_SELECT && resultCode == Activity.RESULT_OK) {
                            // After a successful pick, the same checks run again with the same
                            // item and goods.
                            openGoodsDetail(item, goods);
                        }

                        return false;
                    }
                });
                this.startActivityForResult(intent, REQUEST_SERVER_SELECT);
            }
            else {
                // DD goods whose SaleItem has view type 2 open a list filtered by the seller's
                // uuid as keyword and dbNo as category; all other goods open GoodsDetailFragment,
                // with this fragment as callback.
                if (goods.saleType == SaleItem.SaleType.SaleType_DD && item.getViewType() == 2) {
                    ItemCategoryAdvancedListFragment itemCategoryAdvancedListFragment = new ItemCategoryAdvancedListFragment();
                    itemCategoryAdvancedListFragment.setData(item);
                    itemCategoryAdvancedListFragment.setKeyword(seller.uuid);
                    itemCategoryAdvancedListFragment.setCategoryId(goods.dbNo);
                    FragmentNavigator.navigate(this, itemCategoryAdvancedListFragment, 0, false);
                }
                else {
                    GoodsDetailFragment frgDetail = new GoodsDetailFragment();
                    frgDetail.setGoodsInfo(goods, goods.goodsType);
                    frgDetail.setCallback(this);
                    FragmentNavigator.navigate(this, frgDetail, 0, false);
                }
            }
        }
    }

    @Override
    public void onSubPageFinished(Class<?> fromPage) {
        // Reloads the goods from the start each time a sub-page finishes.
        refreshGoods(true);
    }

    public void setSeller(LocalSellerInfo seller) {
        this.seller = seller;
    }

    private void showCategoryInfo(View goodsView, GoodsInfo goods, SaleItem curItem) {
        View categoryInfoContainor = goodsView.findViewById(R.id.category_info_container);
        LiveRoomManager liveRoomManager = GameApp.getLiveRoomManager(null);
        if (curItem != null) {
            //往上找
            Stack nodes = new Stack();
            while (curItem != null) {
                nodes.push(curItem.title);

                if (curItem.groupKey == null || curItem.groupKey.equals("")) {
                    break;
                }

                curItem = liveRoomManager.findRank(goods.gameId, curItem.groupKey);
            }

            String txt = "";
            int len = nodes.size();
            while (!nodes.isEmpty()) {
                String node = (String)nodes.pop();
                // No slash is added before the first popped title, where size equals len - 1; a
                // slash comes before each later one.
                if (nodes.size() < len - 1) {
                    txt += "/";
                }
                txt += node;
            }

            TextView categoryInfo = (TextView) goodsView.findViewById(R.id.category_info);
            categoryInfo.setText("类别: " + txt);
            categoryInfoContainor.setVisibility(View.VISIBLE);
        }
        else {
            categoryInfoContainor.setVisibility(View.GONE);
        }
    }


    /**
     * Lays out the rows as the normal section followed by the DD section, each led by a title row
     * when it is not empty. E.g. 2 normal and 3 DD goods give normalCount 3 and ddCount 4:
     * position 0 is a title, 1-2 are normal goods, 3 is the DD title and 4-6 are DD goods. With no
     * normal goods, normalCount is 0, and position 0 is the DD title.
     */
    private class GoodsAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_TITLE = 0;
        private static final int VIEW_TYPE_ITEM = 1;

        private ArrayList<GoodsInfo> normalGoods = new ArrayList<>();
        private ArrayList<GoodsInfo> ddGoods = new ArrayList<>();

        int normalCount = 0;
        int ddCount = 0;

        @Override
        public Object getItem(int position) {
            return getGoodsAt(position);
        }

        public GoodsAdapter() {
        }

        public void reload() {
            normalGoods.clear();
            ddGoods.clear();

            int cnt = goodsSource.getCount();

            for (int i = 0; i < cnt; i++) {
                GoodsInfo item = goodsSource.getProduct(i);
                if (item.saleType != SaleItem.SaleType.SaleType_DD) {
                    normalGoods.add(item);
                }
                else {
                    ddGoods.add(item);
                }
            }

            // Each count includes its title row, so it is the number of goods plus 1, or 0 for an
            // empty section.
            ddCount = ddGoods.size();
            if (ddCount > 0) {
                ddCount++;
            }
            normalCount = normalGoods.size();
            if (normalCount > 0) {
                normalCount++;
            }
        }

        @Override
        public int getCount() {
            return normalCount + ddCount;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public boolean isTitlePosition(int position) {
            if (getViewTypeCount() == 1) {
                return false;
            }

            // Position 0 heads the first non-empty section and position normalCount heads the DD
            // section.
            return position == 0 || position == normalCount;
        }

        @Override
        public int getItemViewType(int position) {
            boolean b = isTitlePosition(position);
            return b ? VIEW_TYPE_TITLE : VIEW_TYPE_ITEM;
        }

        public GoodsInfo getGoodsAt(int index) {
            if (getViewTypeCount() == 1) {
                return normalGoods.get(index);
            }
            else {
                if (isTitlePosition(index)) {
                    return null;
                }

                // DD goods start after the DD title; in the example above, index 5 maps to
                // ddGoods.get(5 - 3 - 1) = ddGoods.get(1).
                if (index > normalCount) {
                    return ddGoods.get(index - this.normalCount - 1);
                } else {
                    return normalGoods.get(index - 1);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int index) {
            View goodsView;

            if (getItemViewType(index) == VIEW_TYPE_ITEM) {
                goodsView = LayoutInflater.from(PersonalShopFragment.this.getActivity()).inflate(R.layout.golditem, null);

            }
            else {
                goodsView = LayoutInflater.from(PersonalShopFragment.this.getActivity()).inflate(R.layout.listview_title_item, null);
                goodsView.findViewById(R.id.split).setVisibility(View.VISIBLE);
            }
            return goodsView;
        }

        public void bindView(View goodsView, int index) {
            if (getItemViewType(index) == VIEW_TYPE_ITEM) {
                // The position is stored in the view's tag so the click handler resolves the goods
                // row the view holds now, even after the view is recycled.
                goodsView.setTag(index);
                bindGoodsView(goodsView, getGoodsAt(index));

                goodsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer tag = (Integer) v.getTag();
                        GoodsInfo goods = getGoodsAt(tag);

                        PersonalShopFragment.this.openGoods(goods);
                    }
                });
            }
            else {
                TextView txt = (TextView) goodsView.findViewById(R.id.text);
                TextView txt_price = (TextView) goodsView.findViewById(R.id.sub_text);
                txt_price.setTextColor(getResources().getColor(R.color.lightblue));
                txt_price.setVisibility(View.GONE);

                // The title at normalCount labels the DD section, and the title at 0 labels the
                // normal section; when there are no normal goods these are the same position,
                // which then gets the DD label.
                if (index == normalCount) {
                    txt.setText("代打代练");
                }
                else {
                    txt.setText("普通物品");
                    txt_price.setText("");
                }
            }
        }

        // 绑定数据和事件
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            View goodsView;

            // Recycling is safe because ListView only hands back a convertView of the same view
            // type, so a title layout is never bound as a goods row.
            if (convertView == null) {
                goodsView = createItemView(index);
            } else {
                goodsView = convertView;
            }
            bindView(goodsView, index);

            return goodsView;
        }

        protected void bindGoodsView(View goodsView, GoodsInfo goods) {
            // Bit 2 is set when no game is selected and bit 1 when the role filter is off; e.g. no
            // game and an unchecked box give 3. Golden goods always get bit 1.
            int flags = 0;
            if (selectedGame.isEmpty()) {
                flags |= 2;
            }
            if (!useMyRoleCheckBox.isChecked()) {
                flags |= 1;
            }

            if (goods.goodsType == GoodsInfo.GoodsType.Golden) {
                GoldenFragment.bindItem(goodsView, goods, flags | 1);
            } else if (goods.goodsType == GoodsInfo.GoodsType.WP_Normal) {
                SaleItem saleItem = GameApp.getLiveRoomManager(null).findRank(goods.gameId, goods.category);
                NormalWPResultFragment.bindGoodsItem(goodsView, goods, saleItem, flags);
            } else if (goods.goodsType == GoodsInfo.GoodsType.CDKey) {
                CDKeyFragment.bindView(goodsView, goods, flags);
            }
            else if (goods.goodsType == GoodsInfo.GoodsType.Equipment_Time) {
                TimeEquipResultFragment.fillItemView(goodsView, goods, flags);
            }

            SaleItem curItem = GameApp.getLiveRoomManager(null).findRank(goods.gameId, goods.category);

            // The sold price row is hidden when the goods' SaleItem has view type 2, or when there
            // is no SaleItem and the goods are DD priced at 0 cents; otherwise it is shown.
            boolean visible = true;

            if (curItem != null) {
                visible = curItem.getViewType() != 2;
            }
            else if (goods.saleType == SaleItem.SaleType.SaleType_DD && MoneyUtil.parseCents(goods.unitPrice) == 0 ) {
                visible = false;
            }

            goodsView.findViewById(R.id.sold_price_ll).setVisibility(visible ? View.VISIBLE : View.GONE);

            ViewGroup layout = (ViewGroup)goodsView.findViewById(R.id.seller_info);
            // The per-goods seller info section is always hidden in this list.
            layout.setVisibility(View.GONE);

            showCategoryInfo(goodsView, goods, curItem);
        }
    }
}
