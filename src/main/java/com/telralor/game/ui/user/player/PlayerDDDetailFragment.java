/*
 * Shows the progress of one order's sub-items as a read-only list. setOrder must run before the
 * view is created, because createView calls loadDetail right away and it reads the order number
 * for a GET to the order detail endpoint. A successful response is parsed into the items list and
 * then handed to StateAdapter. The adapter draws each item either as a section heading or as a row
 * with its result and finished state, plus quantity details when the item has several units.
 * Beyond the items list, the adapter also reads the order's game code.
 */
package com.telralor.game.ui.user.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代练详情子项
 */
public class PlayerDDDetailFragment extends FragmentRoot {
	private static final Logger LOG = Logger.getLogger(PlayerDDDetailFragment.class);

	/**
	 * Set through setOrder. loadDetail and StateAdapter both dereference it, so it must be
	 * non-null before createView runs.
	 */
	OrderInfo order = null;
	/**
	 * Filled only by parseItems and never cleared, so a second parse appends to whatever an
	 * earlier one left.
	 */
	ArrayList<OrderInfo.OrderItem> items = new ArrayList<>();
	View rootView = null;

	public PlayerDDDetailFragment() {
		super(LOG);
	}

	public void setOrder(OrderInfo order) {
		this.order = order;
	}

	@Override
	public View createView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		rootView = inflater
				.inflate(R.layout.player_dd_detail_fragment, container, false);
		TitleBar _titleBar = new TitleBar(getActivity());
		_titleBar.showBackButton();
		_titleBar.setTitle("代练进度");

		// Only starts the request; the list stays without an adapter until the response arrives
		// and showItems runs.
		loadDetail();
		return rootView;
	}

	@Override
	public void onRefresh(final int what) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Expects a JSON object with a "dditems" array, and each entry becomes an OrderItem through
	 * its own load method. A missing key or bad JSON throws JSONException, which is only printed,
	 * so entries appended before the failing one stay in the list.
	 */
	void parseItems(String msg) {
		try {
			JSONObject result = new JSONObject(msg);

			JSONArray itemsArray = result.getJSONArray("dditems");
			if (itemsArray != null && itemsArray.length() > 0) {
				int count = itemsArray.length();
				for (int i = 0; i < count; i++) {
					OrderInfo.OrderItem itm = new OrderInfo.OrderItem();
					itm.load(itemsArray.getJSONObject(i));
					items.add(itm);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showItems() {
		// With nothing parsed, the user gets a toast and the ListView is left without an adapter.
		if (items.size() <= 0) {

			ToastUtil.show(getActivity(), "代练没有需求更新的代练子项！");
			return;
		}

		ListView lstItems = (ListView) rootView.findViewById(R.id.dddetail_state_list);
		lstItems.setFocusable(false);
		StateAdapter adapter = new StateAdapter();
		lstItems.setAdapter(adapter);

	}

	private class StateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return PlayerDDDetailFragment.this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View createItemView() {
			LayoutInflater inflater = LayoutInflater.from(PlayerDDDetailFragment.this.getActivity());
			View itemView = inflater.inflate(
					R.layout.player_dd_detail_state_listitem, null);
			TextView titleView = (TextView) itemView.findViewById(R.id.ddstate_tile);
			// Keeps the layout's original text size, in pixels, on the view itself so bindItem can
			// restore it on a recycled view after a heading row switched it to 16sp.
			titleView.setTag(titleView.getTextSize());
			return itemView;
		}

		private void bindItem(View view, int position) {
			OrderInfo.OrderItem item = PlayerDDDetailFragment.this.items.get(position);
			if (item == null) {
				return;
			}

			TextView moneyView = (TextView) view.findViewById(R.id.ddstate_tile);
			// isTitle 0 marks a regular item; any other value draws a section heading showing only
			// pidTitle.
			if (item.isTitle == 0) {
				moneyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) moneyView.getTag());
				// A non-empty zbPlace is shown as "place: result", e.g. zbPlace "A" and zbResult
				// "B" give "A: B"; otherwise the plain pidTitle is shown.
				if (!item.zbPlace.isEmpty()) {
					moneyView.setText(String.format("%s: %s", item.zbPlace, item.zbResult));
				} else {
					moneyView.setText(item.pidTitle);
				}

				TextView stateView = (TextView) view.findViewById(R.id.ddstate_progress);

				String ddPrgs = "";
				// Only resultFinish 1 counts as finished and is shown in blue; every other value
				// is shown as unfinished in red.
				if (item.resultFinish == 1) {
					stateView.setTextColor(getResources().getColor(R.color.lightblue));
					ddPrgs = String.format("已完成");
				}
				else {
					stateView.setTextColor(getResources().getColor(R.color.red));
					ddPrgs = String.format("未完成");
				}
				stateView.setText(ddPrgs);

			}
			else {
				moneyView.setTextSize(16f);
				moneyView.setText(item.pidTitle);
			}


			// The quantity block is shown or hidden on every bind, because a recycled row may
			// still have it visible from another item.
			if (item.multiQty == 1) {
				LinearLayout ll_multi_qty = (LinearLayout) view.findViewById(R.id.multi_qty_ll);
				ll_multi_qty.setVisibility(View.VISIBLE);

				TextView buyQty = (TextView) view.findViewById(R.id.buy_qty_tv);
				buyQty.setText(String.format("购买：%d %s", item.buyQty, item.unitName));

				TextView finishQty = (TextView) view.findViewById(R.id.finish_qty_tv);
				// For this game code the block shows a win rate and success/fail counts; for any
				// other game it shows a finished count and hides the success/fail row.
				if (order.buyer.game.equals("lol")) {
					// Win rate is successQty * 100 / buyQty in float arithmetic, e.g. 3 successes
					// of 4 bought give 75. A zero buyQty does not throw here but produces a
					// non-finite float.
					String zl = String.format("胜率：%s%%", MoneyUtil.formatMoney(
							item.successQty * 100.0f / item.buyQty, false));
					finishQty.setText(zl);
					LinearLayout ll_success_fail = (LinearLayout) view.findViewById(R.id.success_fail_ll);
					ll_success_fail.setVisibility(View.VISIBLE);

					TextView sucessQty = (TextView) view.findViewById(R.id.sucess_qty_tv);
					sucessQty.setText(String.format("成功：%d %s", item.successQty, item.unitName, false));

					TextView failQty = (TextView) view.findViewById(R.id.fail_qty_tv);
					failQty.setText(String.format("失败：%d %s", item.failQty, item.unitName, false));
				} else {
					finishQty.setText(String.format("完成：%s %s", item.finishQty, item.unitName, false));
					view.findViewById(R.id.success_fail_ll).setVisibility(View.GONE);
				}
			} else {
				view.findViewById(R.id.multi_qty_ll).setVisibility(View.GONE);
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = convertView;
			if (itemView == null) {
				itemView = createItemView();
			}

			bindItem(itemView, position);
			return itemView;
		}

		@Override
		public boolean isEnabled(int position) {

			return false;
		}

	}


	void loadDetail() {
		showLoading(true, false);

		String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/order/detail";
		ParamList params = new ParamList();
		params.addParam("orderno", order.orderNo);

		ApiClient app = GameApp.getApiClient(this.getActivity());
		app.get2(strUrl, null, params, true, new ApiClient.StringCallback() {

			@Override
			public void onResult(int ret, String msg) {
				// Only removes the loading indicator; nothing is parsed on this path.
				PlayerDDDetailFragment.this.hideLoading();
			}

			@Override
			public void onSuccess(String msg) {
				// Items are parsed and shown only when hideLoading returns true.
				if (PlayerDDDetailFragment.this.hideLoading() == false)
					return;

				parseItems(msg);
				showItems();
			}
		});
	}
}
