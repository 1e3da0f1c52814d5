/*
 * Shows a goods result list with four sort tabs, and each tab's title and request sort key come
 * from two parallel arrays indexed by tab id. createSource builds a TradeListRequest for the
 * chosen tab. In view type 1 it adds the keyword as an item code, and it adds the combo id when a
 * combo was set through setListener. bindItem passes each row to the static fillItemView, which
 * fills the row view from a GoodsInfo using base-class bind helpers and MoneyUtil conversions.
 */
package com.telralor.game.ui.main.WP;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.product.TradeListRequest;
import com.telralor.game.util.MoneyUtil;

public class TimeEquipResultFragment extends GoodsSortViewFragment {

    // labels
    private final String[] sortLabels = {"综合", "耗时", "信誉", "价格"};
    // keys
    private final String[] sortKeys = {"default", "finish", "credit", "price"};

    /**
     * Combo whose id, when set, is added to every request that createSource builds; null means no
     * combo filter.
     */
    SaleItem.Combo listener = null;


    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    @Override
    public int getTabCount() {
        return sortLabels.length;
    }

    @Override
    public String getTabTitle(int nSortId) {
        return sortLabels[nSortId];
    }

    @Override
    public boolean hasFilter() {
        return false;
    }

    @Override
    public BaseListLoader createSource(Context context, int nSubType) {
        // nSubType is the tab index, so tab 3 sends the sort key "price"; an index outside 0 to 3
        // throws.
        TradeListRequest request = new TradeListRequest(this.sortKeys[nSubType]);

        // Only view type 1 sends the current keyword, as the item code.
        if (this.dataSource.getViewType() == 1) {
            request.setItemCode(getKeyword());
        }

        if (this.listener != null) {
            request.setTaocanId(this.listener.id);
        }

        return request;
    }

    @Override
    protected void bindItem(View view, GoodsInfo item) {
        TimeEquipResultFragment.fillItemView(view, item, 1);
    }

    /**
     * nIsTimeEquip is passed through only to bindServerInfo; bindItem always passes 1.
     */
    public static void fillItemView(View view, GoodsInfo item, int nIsTimeEquip) {
        // A null item passes the cast and is skipped by the check below, while an item of any
        // other GoodsInfo type makes the cast throw ClassCastException.
        GoodsInfo.ExtraGoodsInfo extraGood = (GoodsInfo.ExtraGoodsInfo) item;
        if (extraGood != null) {
            bindRankIcon(view, extraGood);
            // name
            String itemName = MoneyUtil.truncate(extraGood.getTitle(), 15);
            TextView sold_title = (TextView) view.findViewById(R.id.sold_title);
            // Every other field is filled only when the layout has a sold_title view.
            if (sold_title != null) {
                sold_title.setText(itemName);

                // minimum sale quantity
                int minCount = MoneyUtil.toInt(extraGood.minQty);
                // For example, minQty "5" with a non-empty unit name shows that count and unit
                // followed by the minimum-sale suffix.
                if (minCount > 0 && extraGood.unitName.length() > 0) {
                    String equip = String.format("%d%s起卖", minCount, extraGood.unitName);
                    ((TextView) view.findViewById(R.id.sold_sub_title)).setText(equip);
                }

                // role level
                int roleLevel = MoneyUtil.toInt(extraGood.needRoleLevel);
                // Both branches write to sold_sub_title, so a role level above zero replaces the
                // minimum-quantity text.
                if (roleLevel > 0) {
                    ((TextView) view.findViewById(R.id.sold_sub_title)).setText(extraGood.needRoleLevel + "级");
                }

                bindExtraInfo(view, extraGood);

                // price
                ((TextView) view.findViewById(R.id.sale_price)).setText(extraGood.getPrice());

                ((TextView) view.findViewById(R.id.sold_additionalInfo)).setText(extraGood.getAdditionalInfo());

                bindSafety(view, extraGood);

                bindCompensate(view, extraGood);

                bindServerInfo(view, extraGood, nIsTimeEquip);

                int nSellId = MoneyUtil.toInt(extraGood.sellerCredit);

                bindSellerInfo(view, extraGood.sellerName, nSellId);

                TextView soldTV = (TextView) view.findViewById(R.id.sold_qty_tv);
                // A sold count of zero or less shows placeholder text instead of the count.
                if (MoneyUtil.toInt(extraGood.soldCount) > 0) {
                    soldTV.setText("已销售" + extraGood.soldCount + "单");
                } else {
                    soldTV.setText("正在努力中...");
                }
            }
        }
    }

    public void setListener(SaleItem.Combo listener) {
        this.listener = listener;
    }
}
