/*
 * Lists the products already on sale for one sale item and sends the user into the sell form,
 * either for a chosen product or for a new one. createView inflates the list and calls loadData,
 * which builds a ProductList once and asks it to load. Its callback onDataLoaded opens the sell
 * form at once when nothing is on sale, and otherwise fills the list through ItemAdapter.
 * updateHeaderFlag sets showNewItemRow before the adapter is built or refreshed, and the adapter
 * reads that flag and the loader's count to lay out its rows. setAccount must be called before the
 * view is created, because the title and the loader both read the sale item.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.ProductInfo;
import com.telralor.game.master.publish.ProductList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;

import org.apache.log4j.Logger;

public class ItemOperatorFragment extends FragmentRoot implements BidListener, DataLoadListener {

    private static final Logger LOGGER = Logger.getLogger(ItemOperatorFragment.class);
    View rootView;
    ListView listView;
    ItemAdapter adapter;
    ProductList productLoader;
    /**
     * Whether the list starts with a new-product section. updateHeaderFlag recomputes it after
     * each load, and ItemAdapter reads it.
     */
    boolean showNewItemRow = true;
    /**
     * Set when a child page finishes. The next onRefresh reloads the list and clears it.
     */
    boolean needRefresh = false;
    private SaleItem account = null;
    private SaleItem.Combo accountFilter = null;

    public ItemOperatorFragment() {
        super(LOGGER);
    }

    /**
     * Returns this fragment only for the name "IDataRefresh", and null for any other name.
     */
    public Object queryInterface(String name) {
        if (name.equals("IDataRefresh")) {
            return this;
        }

        return null;
    }

    public void setAccount(SaleItem a) {
        this.account = a;
    }

    public void setAccountFilter(SaleItem.Combo filter) {
        this.accountFilter = filter;
    }

    /**
     * The list view must exist before the click listener is attached and before loadData, because
     * onDataLoaded sets the adapter on it.
     */
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview_common, container, false);

        this.initListView();
        setItemClickListener();

        this.loadData();

        return rootView;
    }

    @Override
    public void onRefresh(int pageNo) {
        // An empty load has already opened the sell form directly. So when this page comes back to
        // the front (pageNo 0) with nothing on sale, it has nothing to show and closes itself.
        boolean shouldClose = pageNo == 0 && (productLoader == null || productLoader.getCount() == 0);
        if (shouldClose) {
            getActivity().onBackPressed();
            return;
        }

        this.updateTitle();
        // The flag is cleared before loading, so one finished child page causes only one reload
        // even if onRefresh runs again.
        if (this.needRefresh) {
            this.needRefresh = false;
            this.loadData();
        }
    }

    private void updateTitle() {
        // A new TitleBar is built on each call, so the title follows the current sale item's
        // title.
        TitleBar v = new TitleBar(getActivity());
        v.setTitle(String.format("出售-%s", this.account.title));
        v.showBackButton();
        v.setRightVisible(false);
    }

    private void initListView() {
        this.updateTitle();
        listView = (ListView) this.rootView.findViewById(R.id.product_game_lv);
    }

    private void setItemClickListener() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Title rows are ignored. The new-product row is not a title and its tag is null,
                // so clicking it calls startSellItem with null and the form starts a new product.
                if (!ItemOperatorFragment.this.adapter.isHeaderPosition(position)) {
                    ProductInfo p = (ProductInfo) view.getTag();
                    startSellItem(p);
                }
            }
        });
    }

    private void startSellItem(ProductInfo productInfo) {
        // When the sale item's "mallSell" parameter is "1", only users flagged isMallMySeller may
        // sell. Other users get a toast and the form stays closed. A missing parameter counts as
        // "0".
        if (account.getParam("mallSell", "0").equals("1") && !GameApp.getAccountManager(this.getActivity()).getUserInfo().isMallMySeller) {
            ToastUtil.show(this.getActivity(), "当前账号，不能销售该商品!");
            return;
        }

        SellLauncher.openSellFragment(this, this.account, productInfo, this.accountFilter, this);
    }

    private void loadData() {
        showLoading(true, false);

        // The loader is created and wired only once. Later calls reuse its sale item, package id
        // and listener and only repeat load(true).
        if (productLoader == null) {
            productLoader = new ProductList();

            this.productLoader.setSaleItem(this.account);
            if (accountFilter != null) {
                this.productLoader.setTaocanId(this.accountFilter.id);
            }

            productLoader.setListener(this);
        }

        productLoader.load(true);
    }

    /**
     * Runs after every load, successful or not. The header flag is updated first because the
     * adapter's refresh reads it.
     */
    @Override
    public void onDataLoaded(Object data, boolean succ) {
        showLoading(false, false);
        this.updateHeaderFlag();

        // With no products there is nothing to pick, so the sell form opens straight away for a
        // new product.
        if (this.productLoader.getCount() == 0) {
            this.startSellItem(null);
        } else {
            if (adapter == null) {
                adapter = new ItemAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.refresh();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With no products the flag stays true. For view type 0: when isDdSale holds, the row is
     * hidden once there are 5 or more products (4 keep it, 5 hide it); otherwise isNotSuiteMode
     * hides it. View type 2 and every other view type keep the row.
     */
    private void updateHeaderFlag() {
        // 根据加载的商品数据，控制 “发布新品行“ 是否显示
        showNewItemRow = true;
        int productCount = this.productLoader.getCount();

        if (productCount > 0) {
            int viewType = this.account.getViewType();
            if (viewType == 0) {
                if (this.account.isDdSale()) {
                    if (productCount >= 5) {
                        showNewItemRow = false;
                    }
                } else if (this.account.isNotSuiteMode()) {
                    showNewItemRow = false;
                }
            } else if (viewType == 2) {
                showNewItemRow = true;
            }
        }
    }

    /**
     * Does not reload here. The reload waits for the next onRefresh, when this page is in front
     * again.
     */
    @Override
    public void onSubPageFinished(Class<?> dataType) {
        this.needRefresh = true;
    }

    /**
     * Row layout with showNewItemRow: position 0 is the "发布新品" title, 1 the new-product row, 2 the
     * "已在售" title, and products start at 3. Without it, 0 is the "已在售" title and products start at
     * 1. For 4 products with the section shown, getCount is 2 + 5 = 7.
     */
    private class ItemAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_TITLE = 0;

        private static final int VIEW_TYPE_ITEM = 1;

        /**
         * Rows before the "已在售" title: 2 with the new-product section, 0 without it.
         */
        private int headerCount = 2;

        /**
         * Product rows plus one for the "已在售" title. It is 0 when there are no products, so no
         * title appears then.
         */
        private int itemCount = 0;


        public ItemAdapter() {
            this.refresh();
        }

        /**
         * Must run after updateHeaderFlag, so that headerCount matches the flag that
         * isHeaderPosition reads directly.
         */
        public void refresh() {
            headerCount = (showNewItemRow) ? 2 : 0;

            int productCount = productLoader.getCount();
            if (productCount > 0) {
                itemCount = productCount + 1;
            } else {
                itemCount = 0;
            }
        }

        @Override
        public int getCount() {
            return headerCount + itemCount;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int pos) {

            return (isHeaderPosition(pos)) ? VIEW_TYPE_TITLE : VIEW_TYPE_ITEM;
        }

        /**
         * Title positions are 0 and headerCount, that is 0 and 2, with the new-product section;
         * without it, only 0.
         */
        public boolean isHeaderPosition(int pos) {
            if (showNewItemRow) {
                return pos == 0 || pos == headerCount;
            }

            return pos == 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * There is one layout per view type. Because getViewTypeCount is 2, the list hands back
         * recycled views of the matching type, so getView inflates only when no view is passed in.
         */
        private View createView(int pos) {
            LayoutInflater inflater = null;
            View v = null;

            if (this.getItemViewType(pos) == VIEW_TYPE_ITEM) {
                inflater = LayoutInflater.from(getActivity());
                v = inflater.inflate(R.layout.listview_common_one_item, null);

                v.findViewById(R.id.lv_item_subtitle).setVisibility(View.VISIBLE);
            } else {
                inflater = LayoutInflater.from(getActivity());
                v = inflater.inflate(R.layout.listview_title_item, null);
                v.findViewById(R.id.split).setVisibility(View.VISIBLE);
            }

            return v;
        }

        /**
         * Appends s2 after a slash, or with no slash when s1 is empty. A null or empty s2 leaves
         * s1 unchanged. For example, ("", "S1") gives "S1" and ("S1", "R2") gives "S1/R2".
         */
        private String joinWithSlash(String s1, String s2) {
            if (s2 == null || s2.length() == 0) {
                return s1;
            }
            if (s1.length() > 0) {
                s1 += "/";
            }
            s1 += s2;

            return s1;
        }

        /**
         * For games that are not mobile, the subtitle is server/region, or "全部区服" when both are
         * "全部". The faction is appended when the game's config has one. For mobile games it is
         * region/os, or "全部" when both are "全部", or just the os when the region is empty.
         */
        private String buildSubtitle(ProductInfo productInfo) {
            String s = "";
            if (!GameConfig.isMobileGame(account.gameName)) {
                if (productInfo.sellerServer.equals("全部") && productInfo.sellerRegion.equals("全部")) {
                    s = "全部区服";
                } else {
                    s = joinWithSlash(s, productInfo.sellerServer);
                    s = joinWithSlash(s, productInfo.sellerRegion);
                }

                if (productInfo.sellerFaction != null && productInfo.sellerFaction.length() > 0) {
                    GameConfig cf = GameApp.getLiveRoomManager(null).findGame(account.gameName);
                    if (cf != null && cf.hasZhenYing()) {
                        s = joinWithSlash(s, productInfo.sellerFaction);
                    }
                }
            } else {
                if (productInfo.sellerRegion.length() > 0) {
                    if (productInfo.sellerRegion.equals("全部") && productInfo.sellerOs.equals("全部")) {
                        s = "全部";
                    } else {
                        s = joinWithSlash(s, productInfo.sellerRegion);
                        s = joinWithSlash(s, productInfo.sellerOs);
                    }
                } else {
                    s = joinWithSlash(s, productInfo.sellerOs);
                }
            }

            return s;
        }

        /**
         * Item rows before headerCount are the new-product row and get a null tag. Later item rows
         * map to product index pos - headerCount - 1, which skips the "已在售" title. With the
         * section shown, position 3 is product 0.
         */
        public void bindView(View cv, int pos) {
            if (this.getItemViewType(pos) == VIEW_TYPE_ITEM) {
                TextView t = (TextView) cv.findViewById(R.id.lv_item_title);
                TextView v = (TextView) cv.findViewById(R.id.lv_item_subtitle);

                if (pos < headerCount) {
                    t.setText("发布新品");
                    v.setText("");
                    cv.setTag(null);
                } else {
                    int i = pos - headerCount - 1;
                    ProductInfo productInfo = productLoader.getItem(i);
                    // The product title is shortened through MoneyUtil.truncate with a limit of
                    // 15.
                    String title = MoneyUtil.truncate(productInfo.title, 15);
                    t.setText(title);
                    cv.setTag(productInfo);

                    v.setText(buildSubtitle(productInfo));
                }
            } else {
                // VIEW_TYPE_TITLE
                TextView v = (TextView) cv.findViewById(R.id.text);
                // The title at headerCount is "已在售". Position 0 reads "发布新品" only when the section
                // is shown, because without it headerCount is 0 as well.
                v.setText((pos == headerCount) ? "已在售" : "发布新品");
            }
        }

        @Override
        public View getView(int pos, View cv, ViewGroup viewGroup) {
            View newView = cv;
            if (newView == null) {
                newView = this.createView(pos);
            }

            this.bindView(newView, pos);
            return newView;
        }
    }
}
