/*
 * Shows the sub-items of one SaleItem as a list for the seller to pick from, and passes the picked
 * item to SellLauncher to start the sale. setSaleItem must be called before the view is created,
 * because both the title bar and the adapter's constructor read saleItem. The inner ProductAdapter
 * sorts the items of every group into a normal list and a special list, leaving out character
 * items. It lays them out with one title row per group, but only when special items exist. The
 * special group's title row offers a link to SaleEnsureFgt when the current user has no VIP.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.saleensure.SaleEnsureFgt;
import com.telralor.game.util.FragmentNavigator;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 选择子卡片
 */

public class SelectTaocanSubItemFragment extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(SelectTaocanSubItemFragment.class);
    /**
     * Parent item whose groups supply the rows; it stays null until setSaleItem is called.
     */
    private SaleItem saleItem = null;

    View rootView = null;
    ListView listView;
    ProductAdapter adapter;

    public SelectTaocanSubItemFragment() {
        super(LOG);
    }

    public void setSaleItem(SaleItem saleItem0) {
        saleItem = saleItem0;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview_common, container, false);
        initViews();
        bindEvents();
        return rootView;
    }

    @Override
    public void onRefresh(int index) {
        // The title bar is not kept in a field, so it is rebuilt each time the page is refreshed.
        this.showTitleBar();
    }

    private void showTitleBar() {
        // A new TitleBar is built from the activity on each call. Its title is the sell prefix
        // plus the parent item's title, and its right-side control is hidden.
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle(String.format("出售-%s", saleItem.title));
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        this.showTitleBar();
        listView = (ListView) rootView.findViewById(R.id.product_game_lv);
        // The adapter sorts its rows in its constructor, so saleItem must already be set at this
        // point.
        adapter = new ProductAdapter();
        listView.setAdapter(adapter);
    }

    private void bindEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Title rows map to null, so tapping them starts nothing.
                SaleItem item = adapter.getItemAt(position);
                if (item != null) {
                    openSell(item);
                }
            }
        });
    }

    private void openSell(SaleItem item) {
        SellLauncher.startSell(SelectTaocanSubItemFragment.this, item);
    }

    private boolean hasVip() {
        // Having no user info counts as having no VIP.
        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        if (userInfo != null) {
            return userInfo.hasVip();
        } else {
            return false;
        }
    }

    /**
     * Opened from the underlined hint on the special group's title row.
     */
    private void openVipPage() {
        SaleEnsureFgt saleEnsureFgt = new SaleEnsureFgt();
        FragmentNavigator.navigate(this, saleEnsureFgt, 0, false);
    }


    /**
     * When special items exist, the rows are: normal title, normal items, special title, special
     * items. With no special items there are only the normal items and no titles. Example: 3
     * normal and 2 special items give normalCount 4, specialCount 3 and 7 rows, with titles at
     * rows 0 and 4.
     */
    private class ProductAdapter extends BaseAdapter {
        private static final int TYPE_TITLE = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * Holds the sub-items whose saleType is SaleType_Normal; every other non-character
         * sub-item goes into specialList.
         */
        private ArrayList<SaleItem> normalList = new ArrayList<SaleItem>();
        private ArrayList<SaleItem> specialList = new ArrayList<SaleItem>();

        /**
         * Row count of each section, including its title row when that row is shown; buildItems
         * sets both once.
         */
        int normalCount = 0;
        int specialCount = 0;

        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        public ProductAdapter() {
            this.buildItems();
        }

        private void buildItems() {
            int groupCount = saleItem.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                ItemGroup group = saleItem.getGroup(i);
                int itemCount = group.getItemCount();
                for (int j = 0; j < itemCount; j++) {
                    SaleItem subItem = group.getItem(j);
                    // Character items are left out of both lists.
                    if (!subItem.isTypeCharacter()) {
                        if (subItem.saleType == SaleItem.SaleType.SaleType_Normal) {
                            normalList.add(subItem);
                        } else {
                            specialList.add(subItem);
                        }
                    }
                }
            }

            // 计数中包含分组标题行
            specialCount = specialList.size();
            if (specialCount > 0) {
                specialCount++;
            }

            normalCount = normalList.size();
            // The normal title is added only when a special section exists to set the two apart.
            // With specials but no normal items, normalCount stays 0, so the special title lands
            // on row 0.
            if (normalCount > 0) {
                if (specialCount != 0) {
                    normalCount++;
                }
            }
        }

        @Override
        public int getCount() {
            return normalCount + specialCount;
        }

        @Override
        public int getViewTypeCount() {
            // Title rows exist only when there are special items, so a single view type means
            // every row is an item row.
            return (specialCount > 0) ? 2 : 1;
        }

        public boolean isTitlePosition(int position) {
            if (this.getViewTypeCount() == 1) {
                return false;
            }

            // Row 0 is the normal title and row normalCount is the special title. When normalCount
            // is 0, both checks hit row 0, which then serves as the special title.
            return (position == 0 || position == normalCount);
        }

        @Override
        public int getItemViewType(int position) {
            return isTitlePosition(position) ? TYPE_TITLE : TYPE_ITEM;
        }

        /**
         * Maps a list position to its sub-item, or to null for a title row. Example with
         * normalCount 4: position 2 gives normalList[1], and position 6 gives specialList[6 - 4 -
         * 1], which is specialList[1].
         */
        public SaleItem getItemAt(int position) {
            if (getViewTypeCount() == 1) {
                return normalList.get(position);
            }

            if (isTitlePosition(position)) {
                return null;
            }

            if (position > normalCount) {
                return specialList.get(position - normalCount - 1);
            }

            return normalList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a layout that matches the row's view type. Because the adapter reports view
         * types, ListView only hands back a convertView of the same type, so getView can reuse it
         * without checking.
         */
        private View createView(int position) {
            View view;

            if (this.getItemViewType(position) == TYPE_ITEM) {
                view = LayoutInflater.from(SelectTaocanSubItemFragment.this.getActivity()).inflate(
                        R.layout.listview_common_one_item, null);
            } else {
                view = LayoutInflater.from(SelectTaocanSubItemFragment.this.getActivity()).inflate(
                        R.layout.listview_title_item, null);
                // Every title row shows the title layout's split view.
                view.findViewById(R.id.split).setVisibility(View.VISIBLE);
            }

            return view;
        }

        public void bindView(View view, int position) {
            if (this.getItemViewType(position) == TYPE_ITEM) {
                SaleItem item = this.getItemAt(position);
                TextView txtView = (TextView) view.findViewById(R.id.lv_item_title);
                txtView.setText(item.title);
            } else {
                TextView titleTV = (TextView) view.findViewById(R.id.text);
                TextView hintTV = (TextView) view.findViewById(R.id.sub_text);
                hintTV.setTextColor(getResources().getColor(R.color.lightblue));

                // The hint is hidden first because a recycled title view may still carry the VIP
                // link from an earlier bind.
                hintTV.setVisibility(View.GONE);
                // The row at normalCount is the special group's title; the other title row belongs
                // to the normal group.
                if (position == normalCount) {
                    titleTV.setText("代打代练");
                    // Users without VIP see an underlined link that opens the VIP page.
                    if (!hasVip()) {
                        hintTV.setText(Html.fromHtml("<u>需要开通vip</u>"));
                        hintTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openVipPage();
                            }
                        });
                        hintTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    titleTV.setText("普通物品");
                    hintTV.setText("");
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a missing view is inflated; a recycled one is rebound in place.
            if (convertView == null) {
                convertView = this.createView(position);
            }

            this.bindView(convertView, position);
            return convertView;
        }
    }

}
