/*
 * Supplies grid cells for PC game items, each with an image loaded by ImageLoader2, a title, and a
 * subtitle drawn in the item's colour or blue when none is given. The two constructors differ only
 * in whether a scale type is forced on the image. A column count pads the grid to full rows, and
 * positions past the list become blank white cells whose title, subtitle and image are cleared.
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

public class PcGameGridAdapter extends BaseAdapter {

	public static class PcGameItem {
		public String title;
		public String subtitle;
		public Integer textColor;
		public String imageUrl;
		private Object tag;

		public void setTag(Object value) {
			this.tag = value;
		}

		public Object getTag() {
			return this.tag;
		}
	}

	/**
	 * Null, as left by the two-argument constructor, means the image view keeps whatever scale
	 * type it already has.
	 */
	ScaleType scaleType = null;
	private Context context;
	private ArrayList<PcGameItem> items;
	private int columnCount = 0;

	public PcGameGridAdapter(Context context, ArrayList<PcGameItem> items) {
		this.context = context;
		this.items = items;

	}

	public PcGameGridAdapter(Context context, ArrayList<PcGameItem> items,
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
			// Rounds up to full rows, e.g. 5 items in 4 columns gives ((4/4)+1)*4 = 8 cells.
			count = (((count - 1) / columnCount) + 1) * columnCount;
		}
		return count;
	}

	public PcGameItem getItemAt(int position) {
		// Positions added by the row padding return null, which getView renders as a blank cell.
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
			// Inflates only without a recycled view; reused views keep their previous text, colour
			// and image until overwritten below.
			layout = (ViewGroup) LayoutInflater.from(this.context).inflate(
					R.layout.pcgame_gridview_item, null);
		} else {
			layout = (ViewGroup) view;
		}

		// Padding cells are painted white and their text and image views are cleared on
		// reuse.
		if (getItemAt(position) == null) {
			// 用空背景占位
			layout.setBackgroundColor(Color.WHITE);
			((TextView) layout.findViewById(R.id.title)).setText("");
			((TextView) layout.findViewById(R.id.subtitle)).setText("");
			((ImageView) layout.findViewById(R.id.pcgame_icon)).setImageDrawable(null);
		} else {
			PcGameItem item = items.get(position);

			bindIcon(layout, item);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			titleView.setText(item.title);

			TextView subtitleView = (TextView) layout
					.findViewById(R.id.subtitle);
			subtitleView.setText(item.subtitle);
			// The colour is set in both branches because a recycled subtitle would otherwise keep
			// the previous item's colour.
			if (item.textColor != null) {
				subtitleView.setTextColor(item.textColor.intValue());
			} else {
				subtitleView.setTextColor(Color.BLUE);
			}
		}
		return layout;
	}

	private void bindIcon(ViewGroup layout, PcGameItem item) {
		ImageView imgView = (ImageView) layout.findViewById(R.id.pcgame_icon);
		// Skipped when null, so the scale type set by the layout or an earlier bind stays as it
		// is.
		if (scaleType != null) {
			imgView.setScaleType(scaleType);
		}

		ImageLoader2.display(item.imageUrl, imgView);
	}

}
