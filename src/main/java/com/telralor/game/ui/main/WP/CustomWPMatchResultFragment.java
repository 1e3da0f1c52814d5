/*
 * Shows custom-search matches in four sort tabs, each backed by a MatchList built from the tab's
 * sort key, the search key, the seller value and an optional quantity range. Rows show how many
 * conditions an item matched and flag partial matches against the searched total. Opening a row
 * first fetches its detail through the current tab's MatchList when the detail has not been
 * loaded, then hands off to the base detail page. The setters must run before the view is created,
 * since createSource reads them only when each loader is first built.
 */
package com.telralor.game.ui.main.WP;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.product.MatchList;
import com.telralor.game.util.MoneyUtil;

public class CustomWPMatchResultFragment extends GoodsSortViewFragment {
    /**
     * Labels and keys pair by index, so both arrays must keep the same length; getTabCount uses
     * the label count, and the base class shows at most four tabs.
     */
    private final String[] sortLabels = {"综合", "价格", "耗时", "信誉"};
    private final String[] sortKeys = {"default", "price", "finish", "credit"};
    private int totalCount;
    private String filterKey;
    private MatchList.QtyRange sortType;
    private String filterValue = "";

    @Override
    public boolean isSupported(String gameName)
    {
        return true;
    }

    /**
     * count is the number of searched conditions; bindItem compares each row's matchCount against
     * it to tell a full match from a partial one.
     */
    public void setSearchArgs(String key, int count) {
        filterKey = key;
        totalCount = count;
    }

    /**
     * Passed to each loader as the seller id; the empty default is still set on the loader.
     */
    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    /**
     * Leaving this null keeps the loader's own quantity range, since createSource only applies a
     * non-null value.
     */
    public void setSortType(MatchList.QtyRange sortType) {
        this.sortType = sortType;
    }

    @Override
    public int getTabCount() {
        return sortLabels.length;
    }

    @Override
    public String getTabTitle(int tabIndex) {
        return sortLabels[tabIndex];
    }

    @Override
    public boolean hasFilter() {
        return false;
    }

    @Override
    public BaseListLoader createSource(Context activity, int tabIndex) {
        MatchList source = new MatchList(sortKeys[tabIndex], filterKey);
        source.setSellerUuid(filterValue);
        if(sortType != null) {
            source.setQtyRange(this.sortType);
        }
        return source;
    }

    /**
     * Returning false makes the base class disable role switching on its tab bar.
     */
    @Override
    protected boolean isQueryEnabled() {
        return false;
    }

    @Override
    protected void bindItem(View itemView, GoodsInfo itemInfo) {
        GoodsInfo.CustomEquipGoods item = (GoodsInfo.CustomEquipGoods) itemInfo;
        if (item != null) {
            bindRankIcon(itemView, item);
            ((TextView)itemView.findViewById(R.id.sold_title)).setText(item.getTitle());

            // Example: with totalCount 5, a row matching 5 shows "5项" and a row matching 3 gets
            // the partial-match suffix; a count of 0 or less leaves the sub-title untouched.
            int itemCount = item.matchCount;
            if(itemCount > 0) {
                TextView tv = (TextView)itemView.findViewById(R.id.sold_sub_title);
                if(totalCount == itemCount) {
                    tv.setText(String.format("%d项", itemCount));
                } else {
                    tv.setText(String.format("%d项(部分匹配)", itemCount));
                }
            }

            bindExtraInfo(itemView, item);
            ((TextView)itemView.findViewById(R.id.sale_price)).setText(item.getPrice());
            ((TextView)itemView.findViewById(R.id.sold_additionalInfo)).setText(item.getAdditionalInfo());

            bindSafety(itemView, item);

            bindCompensate(itemView, item);

            // Seller credit arrives as a string and is turned into the int level that
            // bindSellerInfo uses to build the stars.
            int sellerType = MoneyUtil.toInt(item.sellerCredit);
            bindSellerInfo(itemView, item.sellerName, sellerType);
            TextView qtyView = (TextView) itemView.findViewById(R.id.sold_qty_tv);
            if(MoneyUtil.toInt(item.soldCount) > 0) {
                    qtyView.setText("已销售" + item.soldCount + "单");
            } else {
                qtyView.setText("正在努力中...");
            }
        }
    }

    @Override
    protected void openDetail(GoodsInfo item) {
        final GoodsInfo.CustomEquipGoods customItem = (GoodsInfo.CustomEquipGoods)item;
        // Any non-zero detail state skips the fetch and opens the item directly with exists set to
        // true.
        if(customItem.getDetailState() == 0) {
            // detail not loaded
            loadDetail(customItem);
        } else {
            onLoadDone(customItem, true, "");
        }
    }

    /**
     * Shows the loading indicator and asks the current tab's loader for the detail; the cast holds
     * because createSource only builds MatchList loaders. isAttached reports whether this fragment
     * is still active, and onResult finishes through onLoadDone.
     */
    void loadDetail(final GoodsInfo.CustomEquipGoods item) {
        showLoading(true, false);
        ((MatchList)getCurrentSource()).loadDetail(item, new MatchList.MatchCallback() {
            @Override
            public boolean isAttached() {
                return isActive();
            }

            @Override
            public void onResult(Object caller, boolean exists, String info) {
                onLoadDone(item, exists, info);
            }
        });
    }

    /**
     * Hides the loading indicator and opens the base class's detail page for the item.
     */
    void onLoadDone(final GoodsInfo.CustomEquipGoods item, boolean exists, String info) {
        showLoading(false, false);
        super.openDetail(item);
    }
}
