/*
 * Fills the order detail area of an already-inflated layout. A ddType of 0 shows the plain content
 * text; any other type shows a list of sub-items sized to its rows. The fragment root is kept only
 * to get the activity for inflating rows.
 */
package com.telralor.game.ui.user.seller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.GoodsInfo.CustomEquipGoods.CustomEquipItem;
import com.telralor.game.master.mallitems.ProductInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.util.ResponseUtil;

public class OrderDetailPanel {
	FragmentRoot fragmentRoot;
	View rootView;
	ProductInfo orderInfo;
	
	public OrderDetailPanel(FragmentRoot fragmentRoot, View rootView, ProductInfo orderInfo) {
		this.fragmentRoot = fragmentRoot;
		this.rootView = rootView;
		this.orderInfo = orderInfo;
	}
		
	public void bindContent() {
		// For type 0 with empty content, the content block keeps the visibility the layout gives
		// it; content must be non-null.
		if(orderInfo.ddType == 0) {
			if (orderInfo.content.length() > 0) {
				LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.dd_content_ll);
				ll.setVisibility(View.VISIBLE);
				((TextView) rootView.findViewById(R.id.orderdetail_dd_content)).setText(orderInfo.content);
			}
		} else {
			showSearchList();
		}
	}
		
	void showSearchList() {
		((LinearLayout)rootView.findViewById(R.id.ddSearch_content_ll)).setVisibility(View.VISIBLE);
		
		ListView lvItems = (ListView) rootView.findViewById(R.id.ddSearch_item_list);
		lvItems.setVisibility(View.VISIBLE);
		
		SearchItemAdapter adapter = new SearchItemAdapter();
		lvItems.setAdapter(adapter);
		// The height is fitted right after the adapter is set, so it reflects getSubItemCount at
		// this moment; a later change to the order needs another call.
		ResponseUtil.fitListViewHeight(lvItems, adapter);		
	}
	
	private class SearchItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count comes straight from the order, and each row is fetched by position in
			// bindItemView.
			return orderInfo.getSubItemCount();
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
		 * Every row reports disabled, so rows are for display and do not react to clicks.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		private View createItemView() {
			LayoutInflater factory = LayoutInflater
					.from(fragmentRoot.getActivity());
			// Inflated with no parent, so the row root's layout params are not applied here.
			return factory.inflate(R.layout.dd_item_listitem, null);
		}

		private void bindItemView(View view, int position) {
			CustomEquipItem item = orderInfo.getSubItem(position);
			// A null sub-item leaves the view's existing text in place, which for a recycled view
			// is the previous row's.
			if(item != null) {
				((TextView) view.findViewById(R.id.dd_item_tile)).setText(item.pidTitle);
				((TextView) view.findViewById(R.id.dd_item_time)).setText(item.finish + "小时");
				((TextView) view.findViewById(R.id.dd_item_price)).setText(item.price + "元");
				
				// Only multi-quantity items show the quantity block and hide the success/fail
				// block; e.g. minQty 5 with unit "kg" shows "起卖：5 kg".
				if(item.isMultiQty) {
					((LinearLayout)view.findViewById(R.id.multi_qty_ll)).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.buy_qty_tv)).setText(String.format("起卖：%s %s", item.minQty, item.unitName));
					int finished = 100;
					((TextView) view.findViewById(R.id.finish_qty_tv)).setText(String.format("最多：%d %s", finished, item.unitName));					
					((LinearLayout)view.findViewById(R.id.success_fail_ll)).setVisibility(View.GONE);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Reuses convertView when one is given, so every row is rebound in full by
			// bindItemView.
			if (convertView != null) {
				v = convertView;
			} else {
				v = createItemView();
			}
			bindItemView(v, position);
			return v;
		}
	}	
}
