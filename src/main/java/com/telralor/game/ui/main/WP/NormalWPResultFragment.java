/*
 * Shows keyword search results in three sort tabs, each backed by an ItemList built from the tab's
 * sort key and the current keyword. Row binding sits in the static bindGoodsItem, which takes the
 * sale item and server-info mode as arguments; this screen passes MODE_ONE, which adds OS, server
 * and region.
 */
package com.telralor.game.ui.main.WP;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.product.ItemList;
import com.telralor.game.util.MoneyUtil;

public class NormalWPResultFragment extends GoodsSortViewFragment {

    /**
     * Titles and keys pair by index, and ConditionWPMatchResultFragment also reads sortKeys to
     * build its filtered loaders.
     */
    protected final String[] tabTitles = { "综合", "信誉", "价格"};
    protected final String[] sortKeys = {"default", "credit", "price"};

    @Override
    public boolean isSupported(String gameName)
    {
        return true;
    }

    @Override
    public int getTabCount() {
        return tabTitles.length;
    }

    @Override
    public String getTabTitle(int tabIndex) {
        return tabTitles[tabIndex];
    }

    @Override
    public boolean hasFilter() {
        return false;
    }

    @Override
    public BaseListLoader createSource(Context activity, int tabIndex) {
        // The keyword is read only when the loader is built, so setKeyword must run before the
        // view is created.
        ItemList source = new ItemList(sortKeys[tabIndex]);
        source.setItem(this.getKeyword());

        return source;
    }

    @Override
    public void setSourceRefreshing(BaseListLoader source, boolean newSearch) {
        source.load(newSearch);
    }

    @Override
    protected void bindItem(View itemView, GoodsInfo itemInfo) {
        bindGoodsItem(itemView, itemInfo, this.dataSource, GoodsSortViewFragment.MODE_ONE);
    }

    /**
     * Expects a DetailedListingItem, and a null item leaves the row untouched. The sub-title
     * prefers a positive level, then stock when the sale item edits stock, and otherwise the unit
     * quantity; with zbLevel "0" and stock editing on, it shows "库存" followed by the stock and
     * unit name.
     */
    static public void bindGoodsItem(View itemView, GoodsInfo itemInfo, SaleItem dataSource, int mode) {
        GoodsInfo.DetailedListingItem item = (GoodsInfo.DetailedListingItem) itemInfo;
        if (item != null) {
            bindRankIcon(itemView, item);
            ((TextView)itemView.findViewById(R.id.sold_title)).setText(MoneyUtil.truncate(item.getTitle(), 15));

            TextView tv = (TextView)itemView.findViewById(R.id.sold_sub_title);
            if(MoneyUtil.toInt(item.zbLevel) > 0) {
                tv.setText(item.zbLevel + "级");
            } else {
                if(dataSource != null && dataSource.isEditStock()) {
                    tv.setText(String.format("库存%s%s", item.stock, item.unitName));
                } else {
                    // 数量
                    tv.setText(String.format("数量%s%s", item.unitQty, item.unitName));
                }
            }

            bindExtraInfo(itemView, item);
            ((TextView)itemView.findViewById(R.id.sale_price)).setText(item.getPrice());
            String subTitle = item.getUnitQty();
            // The unit-quantity text is shown only when non-empty, and cleared otherwise.
            if(subTitle.length() > 0) {
                ((TextView)itemView.findViewById(R.id.sold_unit_qty)).setText("/" + subTitle);
            } else {
                ((TextView)itemView.findViewById(R.id.sold_unit_qty)).setText("");
            }
            ((TextView)itemView.findViewById(R.id.sold_additionalInfo)).setText(item.getAdditionalInfo());

            bindCompensate(itemView, item);

            // Server info follows the caller's mode bitmask, and a mode of 0 hides it.
            bindServerInfo(itemView, item, mode);
            int sellerType = MoneyUtil.toInt(item.sellerCredit);
            bindSellerInfo(itemView, item.sellerName, sellerType);

            TextView qtyView = (TextView) itemView.findViewById(R.id.sold_qty_tv);
            // The sales text uses the unit name when there is one, so 12 sold with unit "件" reads
            // "已销售12件"; a count that converts to 0 or less shows the in-progress text instead.
            if(MoneyUtil.toInt(item.soldCount) > 0) {
                if(item.unitName.length() > 0) {
                    qtyView.setText("已销售" + item.soldCount + item.unitName);
                } else {
                    qtyView.setText("已销售数量" + item.soldCount);
                }
            } else {
                qtyView.setText("正在努力中...");
            }
        }
    }
}
