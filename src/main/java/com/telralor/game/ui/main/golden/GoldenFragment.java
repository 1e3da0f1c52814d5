/*
 * Shows a goods list with three sort tabs and a filter, building one JbProductList loader per tab
 * from a key array and binding each goods record into a row view. The tab index picks the sort
 * key, while the filter's field and order are kept in two fields and pushed into the loader each
 * time setSourceRefreshing runs, so a filter change takes effect on the next load. The public
 * static bindItem fills a row from a GoodsInfoParser and can be called from other classes with
 * their own additionFlag.
 */
package com.telralor.game.ui.main.golden;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.jblist.JbProductList;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.ui.main.WP.GoodsSortViewFragment;
import com.telralor.game.util.MoneyUtil;

public class GoldenFragment extends GoodsSortViewFragment implements IGameDataSetter {

    /**
     * Titles and keys are paired by index: tab 2 shows the third title and loads with the key
     * "price".
     */
    private final String[] sortTitles = {"综合", "信誉", "单价"};
    private final String[] sortKeys = {"default", "credit", "price"};
    String sortField = "";
    String sortOrder = "";

	@Override
	public Object queryInterface(String interfaceName) {
		// Only the exact name "IGameDataSetter" returns this fragment; any other name gets null.
		if (interfaceName.equals("IGameDataSetter")) {
			return this;
		}
		return null;
	}

    @Override
    public int getTabCount() {
        return sortTitles.length;
    }

    @Override
    public String getTabTitle(int i) {
        return sortTitles[i];
    }

    @Override
    public boolean hasFilter() {
        return true;
    }

    @Override
    public BaseListLoader createSource(Context ctx, int type) {
        // Indexes sortKeys directly, so type must be 0 to 2; a higher index throws
        // ArrayIndexOutOfBoundsException.
        JbProductList jbProductList = new JbProductList(sortKeys[type]);
        return jbProductList;
    }

    @Override
    public void setSourceRefreshing(BaseListLoader iList, boolean bRfreshing) {
		// The cast assumes the loader came from createSource. The stored filter is reapplied
		// before every load, so a refresh always uses the latest field and order.
		JbProductList jbProductList = (JbProductList)iList;
        jbProductList.setSort("unit_price", sortField, sortOrder);
		jbProductList.load(bRfreshing);
    }

    @Override
    protected void bindItem(View convertView, GoodsInfo iGoods) {
        bindItem(convertView, iGoods, 1);
    }

    /**
     * A null goods skips all binding and leaves the view untouched; the instance override passes
     * additionFlag 1.
     */
    static public void bindItem(View convertView, GoodsInfo iGoods, int additionFlag) {
        GoodsInfo.GoodsInfoParser goods = (GoodsInfo.GoodsInfoParser)iGoods;

        if (goods != null)
        {
            bindRankIcon(convertView, goods);

            TextView textView = (TextView)convertView.findViewById(R.id.sold_title);
            String nameSir = MoneyUtil.truncate(goods.getTitle(), 15);
            textView.setText(nameSir);

            TextView subTitleTv = (TextView)convertView.findViewById(R.id.sold_sub_title);
            // Stock and unit are joined with no space, so stock 500 with unit "g" shows 库存500g.
            subTitleTv.setText(String.format("库存%s%s", goods.stock, goods.unitName));

            bindExtraInfo(convertView, goods);

            TextView priceTv = (TextView)convertView.findViewById(R.id.sale_price);
            priceTv.setText(goods.getPrice());
            textView = (TextView)convertView.findViewById(R.id.sold_additionalInfo);
            textView.setText(goods.getAdditionalInfo());

            bindCompensate(convertView, goods);

            bindServerInfo(convertView, goods, additionFlag);

            int level = MoneyUtil.toInt(goods.sellerCredit);
            bindSellerInfo(convertView, goods.sellerName, level);

            TextView tv = (TextView)convertView.findViewById(R.id.sold_qty_tv);
            tv.setText("已销售" + goods.soldCount + goods.unitName);
        }
    }

	@Override
	public boolean isSupported(String gameName) {
		return true;
	}

	@Override
	protected void onFilterApplied(String field, String order) {
		// Reloads only when the field or the order differs from the stored pair: starting from ""
		// and "", applying ("price", "asc") stores both and refreshes, and applying the same pair
		// again does nothing.
		if (!field.equals(sortField) || !order.equals(sortOrder)) {
			sortField = field;
			sortOrder = order;
			refreshCurrent(true);
		}
	}

}
