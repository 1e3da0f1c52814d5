/*
 * Lists one category's entries in one of two modes, chosen in setData. If the category has groups,
 * their items are flattened into categoryItems and shown as they are. If it has none, rows come
 * from a MallItemLoader for the role picked in a BidTabBar, and the title bar gets a reload icon.
 * loadRequested records whether the latest load has reported back through onDataLoaded, and
 * bindListView uses it to choose between showing rows and starting a load. setData must run before
 * createView.
 */
package com.telralor.game.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.MallItemLoader;
import com.telralor.game.master.serverpath.Refreshable;
import com.telralor.game.roots.FragmentRoot;

import java.util.ArrayList;

public class ItemSubCategoryListFragment extends FragmentRoot implements IGameDataSetter, DataLoadListener, Refreshable {

    private BidTabBar bidTabBar;
    private SaleItem category;
    private String categoryKey;
    private MallItemLoader dataLoader;

    private ArrayList<SaleItem> categoryItems;
    /**
     * Set in setData: true when the category has any group, even an empty one.
     */
    boolean hasItems = false;

    private ListView listView;
    private SubItemListAdapter adapter;
    private View rootView = null;
    /**
     * True once a load has reported back, or when the rows are static; a forced reload sets it to
     * false until onDataLoaded runs again.
     */
    private boolean loadRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.goods_sub_list, null);
        initView();
        // On first creation loadRequested is false, so the loader is reset; a view rebuilt after a
        // finished load keeps the loader's rows.
        refreshView(!loadRequested);
        return rootView;
    }

    public void initView() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle(this.categoryKey);

        // Only loader-backed lists get the reload icon.
        if (!hasItems) {
            titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads only if the last load has finished, so taps made while a load is
                    // running do nothing.
                    ItemSubCategoryListFragment.this.reloadIfRequested();
                }
            });
        }
    }

    @Override
    public void onRefresh(int gameId) {

        initView();

        // bidTabBar is only created when the category has no groups, so it is skipped otherwise.
        if (bidTabBar != null) {
            bidTabBar.refresh();
        }
    }

    void refreshView(boolean loadAfterInit) {

        if (hasItems) {
            loadRequested = true;
            // Static lists count as already loaded and hide the role and server block.
            rootView.findViewById(R.id.role_server_info).setVisibility(View.GONE);
        } else {
            // The loader is built once and kept across view rebuilds, with this fragment as its
            // listener.
            if (this.dataLoader == null) {
                this.dataLoader = new MallItemLoader();
                this.dataLoader.setSaleItem(this.category);
                this.dataLoader.setListener(this);
            }

            if (loadAfterInit) {
                this.dataLoader.reset();
            }

            bindServerHelper();
        }

        bindListView();
    }

    private void bindServerHelper() {
        // The BidTabBar is bound once, with this fragment as the Refreshable for the category's
        // game.
        if (this.bidTabBar == null) {
            this.bidTabBar = new BidTabBar(this, rootView);
            this.bidTabBar.bind(this.category.gameName, this);
        }

        // The loader's role follows the tab bar's current role on every rebuild.
        dataLoader.setRole(this.bidTabBar.getCurrentRole());
    }

    private void bindListView() {

        listView = (ListView) rootView.findViewById(R.id.equip_sanjian_lv);

        adapter = new SubItemListAdapter();
        listView.setAdapter(adapter);

        // A finished load is shown at once; otherwise a forced load starts.
        if (this.isLoadRequested()) {
            showItems();
        } else {
            loadItems(true);
        }
    }

    private void showItems() {
        // The error case is loader mode with no rows: the list is hidden and the error block is
        // shown.
        boolean hasError = !hasItems && dataLoader.getCount() <= 0;

        listView.setVisibility(hasError ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.goods_error_info_ll).setVisibility(hasError ? View.VISIBLE : View.GONE);

        if (!hasError) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isLoadRequested() {
        return this.loadRequested;
    }

    private void reloadIfRequested() {
        if (this.isLoadRequested()) {
            loadItems(true);
        }
    }

    private void loadItems(boolean forceToReload) {
        if (!hasItems) {
            // onDataLoaded first marks the load done and, if the fragment is active, shows the
            // loader's current rows. A forced load then clears loadRequested before load starts,
            // so bindListView and the reload icon wait for the next onDataLoaded.
            onDataLoaded(true, false);
            if (forceToReload) {
                loadRequested = false;
            }
            dataLoader.load(forceToReload);
        }
    }

    private class SubItemListAdapter extends BaseAdapter {

        public SubItemListAdapter() {
        }

        @Override
        public int getCount() {
            // The row count comes from categoryItems or from the loader, as hasItems selects.
            return hasItems ? categoryItems.size() : dataLoader.getCount();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; binding and taps look rows up by position.
            return null;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Row views carry the name label under id 0 and the path label under id 1.
        private void bindItem(View convertView, final int position) {

            // The listener is replaced on each bind, so a reused row opens its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(position);
                }
            });

            if (hasItems) {
                SaleItem saleItem = categoryItems.get(position);
                String title = saleItem.title;
                TextView nameView = (TextView) convertView.findViewById(0);
                nameView.setText(title);
            } else {
                String itemPathTitle = dataLoader.getTitle(position);

                int count = dataLoader.getItemCount(position);

                TextView nameView = (TextView) convertView.findViewById(0);
                nameView.setText(itemPathTitle);

                String desc = dataLoader.getDescription(position);
                if (desc == null || desc.length() == 0) {
                    desc = "";
                }
                // A negative count adds nothing; otherwise it is appended, so an empty description
                // with count 5 gives "(5)" and "abc" with 5 gives "abc(5)".
                if (count >= 0) {
                    desc += "(" + count + ")";
                }
                TextView itemPathView = (TextView) convertView.findViewById(1);
                itemPathView.setText(desc);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = createRootView();
            }

            bindItem(convertView, position);

            return convertView;
        }

        void openItem(int position) {
            if (hasItems) {
                SaleItem saleItem = categoryItems.get(position);
                String title = saleItem.title;
                // Static rows pass their own item and title; loader rows pass the whole category
                // with the row's title. Both pass 0 as the third argument.
                WpResultNavigator.navigateToResult(ItemSubCategoryListFragment.this,  saleItem,0,title);
            } else {
                String itemPathTitle = dataLoader.getTitle(position);
                SaleItem saleItem = category;
                WpResultNavigator.navigateToResult(ItemSubCategoryListFragment.this,  saleItem, 0,itemPathTitle );
            }
        }
    }

    @Override
    public void onDataLoaded(Object holder, boolean hasError) {

        // The load counts as finished even while the fragment is inactive; its rows are shown only
        // while isActive is true, and otherwise on the next rebuild.
        loadRequested = true;

        if (isActive() && isLoadRequested()) {
            showItems();
        }
    }

    @Override
    public void refresh() {
        // Takes the role selected in the account manager for this game and forces a reload.
        // dataLoader exists only in loader mode, which is also the only mode that creates the
        // BidTabBar bound to this Refreshable.
        RoleInfo.RoleDetail role = GameApp.getAccountManager(getActivity()).getSelectedRole(category.gameName, null);
        this.dataLoader.setRole(role);
        this.loadItems(true);
    }

    public void setCategoryKey(String key) {
        this.categoryKey = key;
    }

    @Override
    public Object queryInterface(String dataKind) {
        if (dataKind.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }

    @Override
    public void setData(SaleItem category) {
        this.category = category;

        int count = this.category.getGroupCount();
        hasItems = count > 0;

        if (hasItems) {
            categoryItems = new ArrayList<SaleItem>();
            for (int i = 0; i < count; ++i) {
                ItemGroup group = category.getGroup(i);
                int childCount = group.getItemCount();
                for (int index = 0; index < childCount; index++) {
                    categoryItems.add(group.getItem(index));
                }
            }
        }

        // The category title becomes the title bar text.
        setCategoryKey(category.title);
    }

    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    private View createRootView() {
        // Every new row view comes from ItemViewUtils.createArrowRow.
        return ItemViewUtils.createArrowRow(getActivity());
    }
}
