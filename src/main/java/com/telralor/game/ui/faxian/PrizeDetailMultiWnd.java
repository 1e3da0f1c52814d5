/*
 * Popup that lists every prize held by the lucky-prize model. It reuses the parent popup's model
 * and context but uses its own list layout in place of the single-prize view. createView inflates
 * that layout and makes both the confirm and close buttons dismiss the popup. getPopupWindow then
 * either binds the list or, when the model holds no prizes, hides it and shows an error view.
 * setModel must run before the view is created.
 */
package com.telralor.game.ui.faxian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.prize.Prize;
import com.telralor.game.util.DeviceUtil;

public class PrizeDetailMultiWnd extends PrizeDetailSingleWnd {

	View multiView;
	ListView prizeList;
	View.OnClickListener closeListener;

	public PrizeDetailMultiWnd(Context context) {
		super(context);
	}

	/**
	 * Does not call the parent createView, so the parent's image views and dynamic layout are
	 * never looked up here.
	 */
	@Override
	protected View createView(LayoutInflater inflater) {
		this.multiView = inflater.inflate(R.layout.luckyprize_detailwnd_multi, null, false);
		
		final Button confirmBtn = (Button) multiView.findViewById(R.id.confirm_ok);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		multiView.findViewById(R.id.close_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});

		getPopupWindow();
		return this.multiView;
	}

	/**
	 * Private, so it is a separate method from the parent's private getPopupWindow, not an
	 * override.
	 */
	private void getPopupWindow() {
		prizeList = (ListView) this.multiView.findViewById(R.id.prize_lv);
		
		if (model.getCount() == 0) {
			prizeList.setVisibility(View.GONE);
			this.multiView.findViewById(R.id.error_info).setVisibility(View.VISIBLE);
		} else {
			PrizeListAdapter adapter = new PrizeListAdapter();
			prizeList.setAdapter(adapter);
		}
	}

	private class PrizeListAdapter extends BaseAdapter {

		public PrizeListAdapter() {
		}

		@Override
		public int getCount() {
			return model != null ? model.getCount() : 0;
		}

		public Prize getPrize(int position) {
			return model.getPrizeAt(position);
		}

		@Override
		public Object getItem(int position) {
			return getPrize(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View createItemView(int position) {
			View itemView = null;
			itemView = LayoutInflater.from(context).inflate(
					R.layout.listview_common_one_item, null);

			return itemView;

		}

		public void bindItem(View itemView, int position) {
			Prize item = getPrize(position);	

			TextView v = (TextView) itemView.findViewById(R.id.lv_item_title);
			v.setText(item.title);
			
			TextView v2 = (TextView) itemView.findViewById(R.id.lv_item_subtitle);
			// Opaque red, in Android's ARGB color form.
			v2.setTextColor(0xffff0000);
			// Example: a prizeCount of 3 shows as ×3.
			v2.setText("×" + item.prizeCount);
			v2.setVisibility(View.VISIBLE);
			
			// 操作图标
			ImageView v3 = (ImageView) itemView.findViewById(R.id.game_image);
			int resId = -1;
			// A non-empty game name wins: a name "x" looks up drawable game_x. Otherwise prizeType
			// 2 uses the coupon drawable, and any other prize keeps -1, which hides the icon.
			if (item.game.length() > 0) {
				resId = DeviceUtil.getResourceId(context, "drawable", "game_" + item.game);
			} else if (item.prizeType == 2) {
				resId = DeviceUtil.getResourceId(context, "drawable", "coupon");
			}
			
			if (resId != -1) {
				v3.setImageResource(resId);
				v3.setVisibility(View.VISIBLE);
			} else {
				v3.setVisibility(View.GONE);
			}
			
	    	// 没有下级设置
	    	itemView.findViewById(R.id.lv_item_arrow).setVisibility(View.GONE);
			
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			View v = view;
			if (v == null) {
				v = createItemView(position);
			}
			
			bindItem(v, position);
			
			return v;
		}
	}
}
