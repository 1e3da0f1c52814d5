/*
 * Fills the dd part of an order detail view in one of two modes chosen by order.ddType. Type 0
 * shows the order's free text in a panel, and only when that text is non-empty. Any other type
 * shows the order items in a list whose height is fitted to its rows, through an inner adapter.
 * The adapter reads order and isSeller from the enclosing section, so both come from the
 * constructor and must be set before bind().
 */
package com.telralor.game.ui.user.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

public class DdSection {
	/**
	 * Chooses which amount each item row shows: the seller's amount when true, the buyer's price
	 * when false.
	 */
	boolean isSeller = false;

	FragmentRoot fragment = null;
	View rootView = null;
	OrderInfo order = null;

	public DdSection(FragmentRoot fgt, View view, OrderInfo order, boolean bSeller) {
		fragment = fgt;
		rootView = view;
		this.order = order;
		isSeller = bSeller;
	}

	public void bind() {
		if (this.order.ddType == 0) {
			// With empty content the panel keeps whatever visibility the layout gives it.
			if (this.order.content.length() > 0) {
				LinearLayout v = (LinearLayout) rootView.findViewById(R.id.dd_content_ll);
				v.setVisibility(View.VISIBLE);

				TextView contentTv = (TextView) rootView.findViewById(R.id.orderdetail_dd_content);
				contentTv.setText(this.order.content);
			}
		} else {
			this.showSearchItems();
		}
	}

	void showSearchItems() {
		LinearLayout ddSearch_content_ll = (LinearLayout) rootView.findViewById(R.id.ddSearch_content_ll);
		ddSearch_content_ll.setVisibility(View.VISIBLE);

		ListView listView = (ListView) rootView.findViewById(R.id.ddSearch_item_list);
		listView.setVisibility(View.VISIBLE);

		SearchItemAdapter adapter = new SearchItemAdapter();
		listView.setAdapter(adapter);
		// Runs only after setAdapter, with the same adapter that supplies the rows.
		ResponseUtil.fitListViewHeight(listView, adapter);
	}

	private class SearchItemAdapter extends BaseAdapter {
		public SearchItemAdapter() {
		}

		@Override
		public int getCount() {
			// One row per entry in order.items; an empty list gives an empty list view.
			return order.items.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows never go through getItem; bindItem reads order.items by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false for every position makes all rows unclickable.
			return false;
		}

		private View createItemView() {
			View view = null;
			LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
			view = inflater.inflate(R.layout.dd_item_listitem, null);
			return view;
		}

		private void bindItem(View view, int position) {
			OrderInfo.OrderItem item = order.items.get(position);
			// For a null entry nothing is bound, so a recycled view keeps the text of the row it
			// last showed.
			if (item != null) {
                ((TextView) view.findViewById(R.id.dd_item_tile)).setText(item.pidTitle);
				((TextView) view.findViewById(R.id.dd_item_time)).setText(ResponseUtil.formatTime(item.finish));

				float price = 0.f;
				if (isSeller) {
					price = item.sellerAmount;
				} else {
					price = item.price;
				}

				// Only buyers of multi-quantity items see a total: for example, a price of 2.5
				// with buyQty 4 gives 10 before formatting. Seller amounts are never multiplied.
				if (!isSeller && item.multiQty == 1) {
					// 买家按购买数量累计金额
					price *= item.buyQty;
				}

				TextView priceView = (TextView) view.findViewById(R.id.dd_item_price);
				// Orders with this identity hide the price entirely rather than showing a zero
				// amount.
				if (order.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal) {
					priceView.setVisibility(View.GONE);
				} else {
					priceView.setText(MoneyUtil.formatMoney(price, false) + "元");
				}

				// The quantity panel is shown only when multiQty is 1, with buy and finish counts
				// followed by the unit name.
				if (item.multiQty == 1) {
					((LinearLayout) view.findViewById(R.id.multi_qty_ll)).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.buy_qty_tv)).setText(String.format("购买：%d %s", item.buyQty, item.unitName));
					((TextView) view.findViewById(R.id.finish_qty_tv)).setText(String.format("完成：%d %s", item.finishQty, item.unitName));
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Inflates a row only when there is no recycled view to reuse; bindItem then
			// overwrites its fields.
			if (convertView == null) {
				view = createItemView();
			} else {
				view = convertView;
			}
			bindItem(view, position);
			return view;
		}
	}
}
