/*
 * Shows CD key products as a tabbed goods list with three sort tabs (default, credit, price), each
 * loaded by a ProductCdkeyList for that tab's sort key. The inherited list calls bindItem for each
 * row, and bindItem passes the row to the static bindView, which fills the title, price, extra
 * info, seller credit and sold count.
 */
package com.telralor.game.ui.main.CDKey;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.cdkey.ProductCdkeyList;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.ui.main.WP.GoodsSortViewFragment;
import com.telralor.game.util.MoneyUtil;

public class CDKeyFragment extends GoodsSortViewFragment implements
		IGameDataSetter {

	/**
	 * sortNames and sortKeys are parallel arrays: tab i shows sortNames[i] and loads with
	 * sortKeys[i], so both must keep the same length and order.
	 */
	private final String[] sortNames = { "默认", "信誉", "单价" };
	private final String[] sortKeys = { "default", "credit", "price" };

	@Override
	public int getTabCount() {
		return sortNames.length;
	}

	@Override
	public String getTabTitle(int index) {
		return sortNames[index];
	}

	@Override
	public boolean hasFilter() {
		return false;
	}

	@Override
	public BaseListLoader createSource(Context c, int index) {
		// Index 2, for example, loads with the key "price".
		return new ProductCdkeyList(sortKeys[index]);
	}

	@Override
	protected void bindItem(View view, GoodsInfo goods) {
		bindView(view, goods, 1);
	}

	/**
	 * Casts info to CdkeyItem, so any other GoodsInfo subtype throws ClassCastException; a null
	 * item leaves the row unchanged. pos goes only to bindServerInfo, and bindItem always passes
	 * 1.
	 */
	public static void bindView(View view, GoodsInfo info, int pos) {
		GoodsInfo.CdkeyItem goods = (GoodsInfo.CdkeyItem) info;
		if (goods != null) {
			bindRankIcon(view, goods);

			TextView tvTitle = (TextView) view
					.findViewById(R.id.sold_title);
			// Long titles are cut by MoneyUtil.truncate to a length of 15.
			tvTitle.setText(MoneyUtil.truncate(goods.getTitle(), 15));

			bindExtraInfo(view, goods);

			TextView tvMoney = (TextView) view
					.findViewById(R.id.sale_price);
			tvMoney.setText(goods.getPrice());

			TextView tvAddInfo = (TextView) view
					.findViewById(R.id.sold_additionalInfo);
			tvAddInfo.setText(goods.getAdditionalInfo());

			bindCompensate(view, goods);

			bindServerInfo(view, goods, pos);

			// The seller credit is converted with MoneyUtil.toInt before bindSellerInfo gets it.
			int credit = MoneyUtil.toInt(goods.sellerCredit);
			bindSellerInfo(view, goods.sellerName, credit);
			
			TextView soldQty = (TextView) view.findViewById(R.id.sold_qty_tv);
			soldQty.setText("已销售" + goods.soldCount);
		}
	}

	/* 接口实现 */
	@Override
	public boolean isSupported(String gameName) {
		return true;
	}


}
