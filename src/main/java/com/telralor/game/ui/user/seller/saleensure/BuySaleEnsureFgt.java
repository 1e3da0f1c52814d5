/*
 * Lists the sale-ensure packages a seller can buy and shows how much bought sale volume is still
 * outstanding. createView sends two independent GET requests. One fills saleEnsureItems and binds
 * them through SaleEnsureAdapter; the other works out the outstanding total from two server
 * figures. Tapping a row opens BuySaleEnsureDetailFgt only if the user's VIP level reaches the
 * item's vipLevel, and the header row opens UserHaveBuySaleEnsureFgt.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuySaleEnsureFgt extends FragmentRoot {

	/**
	 * One purchasable package parsed from an items entry. amount is a raw sale volume, and
	 * buildTitle scales it to ten-thousands; the detail screen uses that text both as its title
	 * and as the order number.
	 */
	class SaleEnsureItem {
		public int saleEnsureId;
		public float amount;
		public float percentFees;
		public float price;
		public int vipLevel;
		public String vipName;

		public String buildTitle() {
			return "购买" + MoneyUtil.formatMoney(amount / 10000.f, false) + "万销售额";
		}
	};

	/**
	 * Filled by parseItems and read by the adapter by position; the adapter's row count is this
	 * list's size.
	 */
	ArrayList<SaleEnsureItem> saleEnsureItems = new ArrayList<SaleEnsureItem>();

	View rootView;

	public BuySaleEnsureFgt() {
	}

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.buy_sale_ensure_fgt, container,
				false);
		initTitleBar();
		setupViews();
		return rootView;
	}

	@Override
	public void onRefresh(int msgType) {
		initTitleBar();
	}

	void setupViews() {
		// The two requests are sent back to back without waiting for each other, so their
		// callbacks may arrive in either order.
		loadSaleEnsureList();
		loadTotalSaleEnsure();
		LinearLayout layout = (LinearLayout) rootView
				.findViewById(R.id.sale_ensure_detail_ll);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserHaveBuySaleEnsureFgt fgt = new UserHaveBuySaleEnsureFgt();
				FragmentNavigator.navigate(BuySaleEnsureFgt.this, fgt,
						0, false);
			}
		});
	}

	void initTitleBar() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.showBackButton();
		titleBar.setTitle("销售额套餐");
	}

	void loadSaleEnsureList() {
		showLoading(true, false);
		String url = ApiClient.httpsBaseUrl
				+ "/mall/index.php/mallvip/sale_ensure_list";
		GameApp.getApiClient(this.getActivity()).get2(url, null, null, true,
				new ApiClient.StringCallback() {
					@Override
					public void onSuccess(final String body) {
						// The body is parsed only when hideLoading returns true; otherwise it is
						// dropped and no rows are added.
						if (hideLoading()) {
							parseItems(body);
						}
					}

					@Override
					public void onResult(int code, String ex) {
						hideLoading();
					}
				});
	}

	void parseItems(String body) {
		try {
			JSONObject resultObj = new JSONObject(body);
			if (ResponseUtil.isSuccess(resultObj, null)) {
				JSONArray array = resultObj.getJSONArray("items");
				int count = array.length();
				// Each entry becomes one SaleEnsureItem, appended in server order. A malformed
				// entry throws JSONException, which skips the remaining entries and also skips the
				// showItemList call below.
				for (int i = 0; i < count; i++) {
					JSONObject jsonObj = array.getJSONObject(i);

					SaleEnsureItem item = new SaleEnsureItem();
					item.saleEnsureId = JsonUtil
							.getInt(jsonObj, "sale_ensure_id");
					item.amount = JsonUtil.getFloat(jsonObj,
							"sale_ensure_amount");
					item.percentFees = JsonUtil.getFloat(jsonObj,
							"percent_fees");
					// Price is read as a float so fractional prices from the server are kept.
					item.price = JsonUtil.getFloat(jsonObj, "price");
					item.vipLevel = JsonUtil.getInt(jsonObj, "vip_level");
					item.vipName = JsonUtil.getString(jsonObj, "vip_name");

					saleEnsureItems.add(item);
				}
			}

			// Runs even when the server reports failure; with nothing added, the list simply stays
			// unattached.
			showItemList();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	void showItemList() {
		// Each call builds a fresh adapter over the same list, so a second call simply rebinds all
		// rows.
		if (saleEnsureItems.size() > 0) {
			ListView lvInfo = (ListView) rootView
					.findViewById(R.id.sale_ensure_item_list);
			lvInfo.setFocusable(false);
			SaleEnsureAdapter adapter = new SaleEnsureAdapter();
			lvInfo.setAdapter(adapter);
			ResponseUtil.fitListViewHeight(lvInfo, adapter);
		}
	}

	void loadTotalSaleEnsure() {
		String url = ApiClient.httpsBaseUrl
				+ "/mall/index.php/mallvip/sum_sale_ensure";
		GameApp.getApiClient(this.getActivity()).get2(url, null, null, true,
				new ApiClient.StringCallback() {
					@Override
					public void onSuccess(final String body) {
						// Unlike the list request, this one shows no loading indicator and parses
						// only while isActive returns true.
						if (isActive()) {
							parseTotal(body);
						}
					}

					@Override
					public void onResult(int code, String ex) {
						hideLoading();
					}
				});
	}

	void parseTotal(String body) {
		try {
			JSONObject resultObj = new JSONObject(body);
			if (ResponseUtil.isSuccess(resultObj, null)) {
				String sLiuShui = JsonUtil.getString(resultObj,
						"sale_ensure_amount");
				String sAmount = JsonUtil.getString(resultObj,
						"complete_sale_ensure");
				TextView txtView = (TextView) rootView
						.findViewById(R.id.no_complete_total_sale_ensure);
				// Outstanding is total bought minus completed, with both strings parsed by
				// MoneyUtil.parseCents. For example, 150000 and 50000 leave 100000, which is shown
				// as 1000.00元 after dividing by 100. A zero or negative difference instead writes
				// the red tip into sale_ensure_tip and leaves the total text as laid out.
				int nLiuShui = MoneyUtil.parseCents(sLiuShui);
				int nAmount = MoneyUtil.parseCents(sAmount);

				if (nLiuShui - nAmount <= 0) {
					txtView = (TextView) rootView
							.findViewById(R.id.sale_ensure_tip);
					txtView.setText("当前没有未完成的销售额保障");
					txtView.setTextColor(getResources().getColor(R.color.red));
				} else {
					float fAmount = (nLiuShui - nAmount) / 100.f;
					txtView.setText(String.format("%.2f元", fAmount));
				}
			}

			// Also called here, so the list gets bound whichever of the two responses arrives
			// last; if this one comes first with no items yet, nothing is attached.
			showItemList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------
	// 销售额套餐列表
	private class SaleEnsureAdapter extends BaseAdapter {
		/**
		 * Row count and item ids follow saleEnsureItems by position.
		 */
		public int getCount() {
			return saleEnsureItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflating with a null root drops the layout attributes set on the row's root element.
		 */
		private View newItemView() {
			LayoutInflater inflater = LayoutInflater
					.from(BuySaleEnsureFgt.this.getActivity());
			View rootView = inflater.inflate(R.layout.sale_ensure_listitem,
					null);
			return rootView;
		}

		private void bindItemView(View view, int position) {
			// The listener captures this item, so a recycled row gets both its text and its click
			// target rebound to the new position.
			final SaleEnsureItem item = saleEnsureItems.get(position);

			TextView txName = (TextView) view.findViewById(R.id.sale_ensure_name);
			txName.setText("购买" + MoneyUtil.formatMoney(item.amount / 10000.f, false)
					+ "万销售额");

			TextView txtRequire = (TextView) view.findViewById(R.id.vip_require);
			txtRequire.setText(item.vipName);

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A row opens only when the user's VIP level is at least the package's
					// vipLevel. For example, a level-2 user may open level 1 or 2 packages but not
					// level 3.
					if ((GameApp.getAccountManager(getActivity()).getUserInfo()
							.getVipLevel() >= item.vipLevel)) {
						BuySaleEnsureDetailFgt fgt = new BuySaleEnsureDetailFgt(item);
						FragmentNavigator.navigate(BuySaleEnsureFgt.this, fgt,
								0, false);
					} else {
						ToastUtil.show(getActivity(), "VIP等级不够，请先升级VIP等级");
					}
				}
			});
		}

		/**
		 * Reuses convertView when the ListView offers one, and rebinds the row in either case.
		 */
		public View getView(int position, View convertView,
				ViewGroup parentView) {
			View view;
			if (convertView == null) {
				view = newItemView();
			} else {
				view = convertView;
			}

			bindItemView(view, position);

			return view;
		}

		/**
		 * Rows count as disabled for list selection; taps are handled by the listener set on each
		 * row view instead.
		 */
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
