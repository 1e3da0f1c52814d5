/*
 * Renders the SaleItem passed to setData as a stack of titled image grids, one per group, under a
 * title bar showing the category title. createView inflates the layout through CategoryViewIds,
 * hides the slots it won't use, and then fills each remaining slot's header and grid. Every grid
 * cell wraps a SaleItem in an AuctionItem tagged with that item, so a tap can hand the item to
 * WpResultNavigator. setData must run before createView, which reads the category without a null
 * check.
 */
package com.telralor.game.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.adapter.AuctionGridAdapter;
import com.telralor.game.ui.adapter.AuctionGridAdapter.AuctionItem;

import java.util.ArrayList;

public class ItemCategoryGridFragment extends FragmentRoot implements IGameDataSetter {
    private SaleItem category;
    /**
     * Starts empty, so the title bar shows no text until setData or setCategoryKey runs.
     */
    private String categoryKey = "";
    private View rootView = null;

    @Override
    public Object queryInterface(String dataKind) {
        // Only the exact kind string returns this; any other kind gives null, and a null kind
        // throws because equals is called on it.
        if (dataKind.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }

    public void setCategoryKey(String key) {
        this.categoryKey = key;
    }

    @Override
    public void setData(SaleItem category) {
        this.category = category;
        setCategoryKey(this.category.title);
    }

    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    @Override
    public void onRefresh(int gameId) {
        setupTitleBar();
    }

    private void setupTitleBar() {
        // A new TitleBar is built on every call, so onRefresh re-applies the back button, the
        // hidden right side and the title each time.
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
        titleBar.setTitle(categoryKey);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = CategoryViewIds.inflateGroupView(inflater);

        setupTitleBar();

        int n = category.getGroupCount();
        // A category with no groups returns the layout as it was inflated, with no slot hidden or
        // filled.
        if (n == 0) {
            return rootView;
        }

        // The loop runs over the count that hideUnusedGroups returns, not over the raw group
        // count.
        n = CategoryViewIds.hideUnusedGroups(rootView, n);

        for (int i = 0; i < n; i++) {
            ArrayList<AuctionGridAdapter.AuctionItem> items = new ArrayList<AuctionGridAdapter.AuctionItem>();

            ItemGroup group = this.category.getGroup(i);

            if (group.title.equals("")) {
                View titleContainer = CategoryViewIds.findTitleContainer(rootView, i);
                titleContainer.setVisibility(View.GONE);
            } else {
                TextView title = CategoryViewIds.findTitle(rootView, i);
                title.setText(group.title);
                TextView subtitle = CategoryViewIds.findSubtitle(rootView, i);
                subtitle.setText(group.subtitle);
            }

            int itemCount = group.getItemCount();
            for (int index = 0; index < itemCount; ++index) {
                SaleItem item = group.getItem(index);
                AuctionGridAdapter.AuctionItem bidItem = new AuctionGridAdapter.AuctionItem();
                bidItem.title = item.title;
                bidItem.imageUrl = item.imageUrl;

                // The tag keeps the source SaleItem so the click handler can recover it from the
                // adapter.
                bidItem.setTag(item);

                items.add(bidItem);
            }

            GridView grid = CategoryViewIds.findGridView(rootView, i);
            // Any "3" in uiStyle gives three columns and anything else gives two: "3col" gives 3
            // and "list" gives 2. The adapter is given the same count.
            int column = (this.category.uiStyle.indexOf("3") == -1) ? 2 : 3;
            grid.setNumColumns(column);

            final AuctionGridAdapter adapter = new AuctionGridAdapter(getActivity(), items, ImageView.ScaleType.CENTER_INSIDE);
            grid.setAdapter(adapter);
            adapter.setColumnCount(column);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AuctionItem bidItem = adapter.getItemAt(position);
                    // A null entry from getItemAt is ignored, so the tap does nothing.
                    if (bidItem != null) {

                        SaleItem item = (SaleItem) bidItem.getTag();
                        WpResultNavigator.navigateToResult(ItemCategoryGridFragment.this, item,
                                item.getViewType(),null);
                    }
                }
            });
        }
        return rootView;
    }
}
