/*
 * Supplies grid cells for a list of auction items, each showing an image that ImageLoader2 loads
 * from the item's URL and a title under it. Once a column count is set, getCount rounds the list
 * size up to fill the last row. getView then turns every position past the list into a blank white
 * cell and clears any icon or title left over from a recycled view. The adapter keeps the caller's
 * list by reference, so changes to it show up on the next refresh.
 */
package com.telralor.game.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.telralor.game.ImageLoader2;
import com.telralor.game.cn.R;

import java.util.ArrayList;

public class AuctionGridAdapter extends BaseAdapter {

	public static class AuctionItem {
		public String title;
		public String imageUrl;
		private Object tag;

		public void setTag(Object value) {
			this.tag = value;
		}

		public Object getTag() {
			return this.tag;
		}
	}

	ScaleType scaleType = ScaleType.CENTER_INSIDE;
	private Context context;
	private ArrayList<AuctionItem> items;
	private int columnCount = 0;

	public AuctionGridAdapter(Context context, ArrayList<AuctionItem> items,
			ScaleType type) {
		this.context = context;
		this.items = items;
		this.scaleType = type;
	}

	// 排满最后一行
	public void setColumnCount(int columns) {
		this.columnCount = columns;
	}

	@Override
	public int getCount() {
		int count = this.items.size();
		if (columnCount > 0) {
			// Rounds up to a whole row, e.g. 7 items in 3 columns gives ((6/3)+1)*3 = 9, adding
			// two blank cells; an empty list gives ((-1/3)+1)*3 = 3 because Java integer division
			// truncates toward zero, so one blank row still shows.
			count = (((count - 1) / columnCount) + 1) * columnCount;
		}
		return count;
	}

	public AuctionItem getItemAt(int position) {
		// Positions added by the row rounding fall at or past items.size() and get null, which
		// getView treats as a blank filler cell.
		if (position >= items.size()) {
			return null;
		}
		return this.items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewGroup layout;

		if (view == null) {
			// Inflates only when no recycled view is offered; a reused view still shows its
			// previous position's content, so both branches below overwrite what they display.
			layout = (ViewGroup) LayoutInflater.from(this.context).inflate(
					R.layout.auction_gridview_item, null);
		} else {
			layout = (ViewGroup) view;
		}

		// Padding cells get a white background, and any icon and title left from a recycled view
		// are cleared.
		if (getItemAt(position) == null) {
			// 用空背景占位
			layout.setBackgroundColor(Color.WHITE);
			((ImageView) layout.findViewById(R.id.pcgame_icon)).setImageDrawable(null);
			((TextView) layout.findViewById(R.id.title)).setText("");
		} else {
			AuctionItem item = items.get(position);

			bindIcon(layout, item);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			titleView.setText(item.title);
		}
		return layout;
	}

	private void bindIcon(ViewGroup layout, AuctionItem item) {
		ImageView imgView = (ImageView) layout.findViewById(R.id.pcgame_icon);
		// Set on every bind, not only at inflation, so a recycled view always takes this adapter's
		// scale type.
		imgView.setScaleType(scaleType);

		ImageLoader2.display(item.imageUrl, imgView);
	}

}
