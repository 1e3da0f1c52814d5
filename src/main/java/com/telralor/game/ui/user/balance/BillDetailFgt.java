/*
 * Shows a user's balance records in five tabs: recharge, withdraw, buy, income and refund. Each
 * tab is loaded from its own server list endpoint the first time it is selected. BillPagerAdapter
 * builds each page and stores its layout, pull-to-refresh controller and BillDetailAdapter in
 * arrays indexed by tab. tabItems, tabTotals and tabLoaded hold that tab's parsed data under the
 * same index. Selecting a tab either redraws cached data through refreshTab or calls loadTab,
 * whose callback refills tabItems in parseTabData and then redraws. The TYPE_ constants double as
 * tab positions, so their order must match tabTitleIds.
 */
package com.telralor.game.ui.user.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillDetailFgt extends FragmentRoot {

	/**
	 * Tab indices. TYPE_RECHARGE through TYPE_REFUND (0 to 4) follow the order of tabTitleIds.
	 * TYPE_NONE and TYPE_UNKNOWN fall outside the five pages, so no page or data slot exists for
	 * them.
	 */
	public static final int TYPE_NONE = -1;
	public static final int TYPE_RECHARGE = 0;
	public static final int TYPE_WITHDRAW = 1;
	public static final int TYPE_BUY = 2;
	public static final int TYPE_INCOME = 3;
	public static final int TYPE_REFUND = 4;
	public static final int TYPE_UNKNOWN = 5;

	/**
	 * Tab shown first. The constructor sets it, and setupPager uses it both to position the
	 * indicator and to trigger the first load.
	 */
	int currentTab = TYPE_RECHARGE;
	private View contentView;
	private BalanceRequest userInfo;
	/**
	 * Its length of five sizes every per-tab array below and is also the pager's page count.
	 */
	int[] tabTitleIds = {R.string.Balance_Recharge, R.string.Balance_Withdraw,
									R.string.Balance_Buy, R.string.Balance_Income,
									R.string.Balance_Refund, };
	private LinearLayout[] tabLayouts = new LinearLayout[tabTitleIds.length];
	private PullRefreshController[] tabRefreshers = new PullRefreshController[tabTitleIds.length];
	private BillDetailAdapter[] tabAdapters = new BillDetailAdapter[tabTitleIds.length];
	/**
	 * One list per tab, created in the constructor. Adapters look these lists up by index on every
	 * call, so each list object is kept and only cleared and refilled.
	 */
	private ArrayList<ArrayList<BillDetailItem>> tabItems = new ArrayList<ArrayList<BillDetailItem>>();
	/**
	 * Set only after a successful parse. Until then, every selection of the tab requests it from
	 * the server again.
	 */
	private boolean[] tabLoaded = new boolean[tabTitleIds.length];
	private float[] tabTotals = new float[tabTitleIds.length];

	public BillDetailFgt() {
		this(TYPE_RECHARGE);
	}

	/**
	 * activeTab must be 0 to 4, because setupPager passes it to onTabSelected, which indexes the
	 * per-tab arrays with it.
	 */
	public BillDetailFgt(int activeTab) {
		super();

		currentTab = activeTab;
		for (int i = 0; i < tabTitleIds.length; i++) {
			tabItems.add(new ArrayList<BillDetailItem>());
			tabTotals[i] = 0;
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.balance_detail_fgt, null);
		setupTitleBar();

		initViews();
		return contentView;
	}

	void initViews() {
		setupPager();
	}

	void setupPager() {
        // view pager
        ViewPager pager = (ViewPager) contentView.findViewById(R.id.pager_order);
        pager.setAdapter(new BillPagerAdapter());
        pager.setVisibility(android.view.View.VISIBLE);

        TabPageIndicator orderTabIndicator = (TabPageIndicator) contentView.findViewById(R.id.indicator_order);
        orderTabIndicator.setViewPager(pager);
        orderTabIndicator.setVisibility(android.view.View.VISIBLE);
        orderTabIndicator.setCurrentItem(this.currentTab);

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
				// Swipes on the pager and taps on the indicator both end up here, so every tab
				// change goes through onTabSelected.
				onTabSelected(arg0);
            }
        };
        orderTabIndicator.setOnPageChangeListener(listener);

		// Loads or shows the starting tab directly rather than waiting for a page-change event.
		onTabSelected(this.currentTab);
	}

	private void setupTitleBar(){
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle("");
		titleBar.showBackButton();
		titleBar.setRightVisible(false);
	}

	@Override
	public void onRefresh(int view_id) {
		setupTitleBar();
	}

	/**
	 * Tabs already loaded are redrawn from memory. A tab whose last load failed or never ran is
	 * fetched again.
	 */
	void onTabSelected(int pos) {
		if (this.tabLoaded[pos]) 
			refreshTab(pos);
		else {
			this.loadTab(pos);
		}
	}

	/**
	 * Reads the page views stored by createPage, so the page for pos must already exist. When
	 * there is no data, the list and refresher are hidden and the no-data layout is shown.
	 * Otherwise the adapter is notified so the list redraws from tabItems, and the total row is
	 * updated.
	 */
	void refreshTab(int pos) {
		ArrayList<BillDetailItem> tabData = tabItems.get(pos);
		View tabLayout = tabLayouts[pos];
		LinearLayout dataView = (LinearLayout) tabLayout.findViewById(R.id.balanc_detail_ll);

		if(tabData.size() !=0){
		    dataView.setVisibility(View.VISIBLE);
			tabRefreshers[pos].setVisibility(View.VISIBLE);
	        tabAdapters[pos].notifyDataSetChanged();
	        updateTotal(pos, tabLayout, tabTotals[pos]);
		}else{
			dataView.setVisibility(View.GONE);
            tabRefreshers[pos].setVisibility(View.GONE);
            
            LinearLayout no_data_ll = (LinearLayout) tabLayout.findViewById(R.id.error_info_ll);
            // 没有数据时显示提示
            no_data_ll.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * The refund tab has no total row. Every other tab shows the total that parseTabData stored
	 * from the server response.
	 */
	void updateTotal(int pos, View tabLayout, float total) {

		if(null == tabLayout) return;
		
		LinearLayout totalLayout = (LinearLayout) tabLayout.findViewById(R.id.bill_detail_total_ll);
		if(pos == TYPE_REFUND){
			totalLayout.setVisibility(View.GONE);
		}else{
			totalLayout.setVisibility(View.VISIBLE);
			TextView totalText = (TextView) totalLayout.findViewById(R.id.total_money);
			totalText.setText(String.format("" , total) + "");
		}
		
	}
	
	/**
	 * Each of the five tabs maps to its own list endpoint under the HTTPS base URL. The request is
	 * sent with no parameters.
	 */
	void loadTab(final int pos) {
		showLoading(true, false);
		
		String url = ApiClient.httpsBaseUrl;
		if (pos == TYPE_RECHARGE) {
			url += "/mall/index.php/money/get_recharge_list";
		}
		else if (pos == TYPE_WITHDRAW) {
			url += "/mall/index.php/money/get_withdraw_list";
		}
		else if (pos == TYPE_BUY) {
			url += "/mall/index.php/money/get_buy_list";
		}
		else if (pos == TYPE_INCOME) {
			url += "/mall/index.php/money/get_sell_list";
		}
		else if (pos == TYPE_REFUND) {
			url += "/mall/index.php/money/get_refund_list";
		}

		GameApp.getApiClient(getActivity()).post3(
			url,
			null,
			true,
			new ApiClient.StringCallback()
				{
					@Override
					public void onSuccess(String body) {
						// The body is parsed only when hideLoading returns true. The error path
						// just hides the loading indicator and leaves tabLoaded false, so the next
						// selection retries.
						if (hideLoading()) {
							parseTabData(pos, body);
						}
					}

					@Override
					public void onResult(int errorCode, String errorMsg) {
						hideLoading();
					}
				});
	}

	void parseTabData(int pos, String body) {
		try {
			ArrayList<BillDetailItem> tabData = tabItems.get(pos);
			// Cleared before parsing so that a reload replaces the old items instead of appending
			// to them. If the response is not a success, the list stays empty and refreshTab shows
			// the no-data view.
			tabData.clear();

			JSONObject joRoot = new JSONObject(body);
			if (ResponseUtil.isSuccess(joRoot, null)) {
				JSONArray jaOrderList = joRoot.getJSONArray("items");
				int itemCount = jaOrderList.length();

				for (int i = 0; i < itemCount; i++) {
					BillDetailItem item = new BillDetailItem();

					JSONObject joOrderItem = jaOrderList.getJSONObject(i);
					item.fillFromJson(joOrderItem);
					tabData.add(item);
				}
				// The total comes from the response root; it is not summed from the parsed items.
				tabTotals[pos] = JsonUtil.getFloat(joRoot, "total");
				tabLoaded[pos] = true;
			}

			refreshTab(pos);
		}
		catch (JSONException e) {
			// On malformed JSON, tabLoaded stays unchanged and refreshTab is skipped, so the page
			// is not redrawn for this response.
			e.printStackTrace();
		}
	}

	/**
	 * 某条账单记录
	 */
	class BillDetailItem {

		int state;
		int type;
		float amount;
		String time;
		String orderNo;
		String title;
		String orderRole;
		float refundToBuyer;
		float refundToSeller;
		float indemnityMoney;// 赔偿金

		/**
		 * One class serves all five tabs, so every field is read from each element of the items
		 * array, even fields that only the refund or buy tabs display.
		 */
		public void fillFromJson(JSONObject joItem) {
			state = JsonUtil.getInt(joItem, "state");
			type = JsonUtil.getInt(joItem, "type");
			amount = JsonUtil.getFloat(joItem, "amount");// 充值、提现、购买、收益、退款，账单金额
			time = JsonUtil.getString(joItem, "time");// 充值、提现、购买、收益、退款、账单时间
			orderNo = JsonUtil.getString(joItem, "orderno");// 购买、收益、退款，订单号
			orderRole = JsonUtil.getString(joItem, "order_role");// 退款，订单角色
			title = JsonUtil.getString(joItem, "title");
			refundToBuyer = JsonUtil.getFloat(joItem, "real_refund_money_to_buyer");// 退款，退款给买家的钱
			refundToSeller = JsonUtil.getFloat(joItem, "real_refund_money_to_seller");// 退款，退款给卖家的钱
			indemnityMoney = JsonUtil.getFloat(joItem, "indemnity_money");//退款，赔偿金
		}
	}

	/**
	 * 每个tab页面账单数据
	 */
	private class BillDetailAdapter extends BaseAdapter {

		/**
		 * Tab this adapter renders. It is fixed at construction and used to fetch that tab's list
		 * from tabItems on each call.
		 */
		int tabIndex = -1;

		public BillDetailAdapter(int tabIndex) {
			this.tabIndex = tabIndex;
		}

		@Override
		public int getCount() {
			// Reads the live list, so after parseTabData refills it, the count changes once
			// notifyDataSetChanged runs.
			ArrayList<BillDetailItem> tabData = tabItems.get(tabIndex);
			return tabData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View createItemView() {
			View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.balance_detail_list_item, null);
			return itemView;
		}

		/**
		 * The title row is hidden first and shown again per tab, because a recycled row may still
		 * carry an earlier item's state. Withdraw rows choose a label by state, buy rows by type,
		 * and income and refund rows show the order number. Refund rows also fill the refund
		 * block.
		 */
		private void bindItem(View itemView, int position) {
			ArrayList<BillDetailItem> tabData = tabItems.get(tabIndex);
			BillDetailItem item = tabData.get(position);
			if (item != null) {
				LinearLayout title_ll = (LinearLayout)itemView.findViewById(R.id.bill_title_ll);
				title_ll.setVisibility(View.GONE);
				if (tabIndex == TYPE_WITHDRAW){//提现
					title_ll.setVisibility(View.VISIBLE);
					TextView tip_tv = (TextView)title_ll.findViewById(R.id.buy_type_tip_tv);
					tip_tv.setText("");
					TextView name_tv = (TextView)title_ll.findViewById(R.id.buy_type_name_tv);
					if (item.state == 0) {
						name_tv.setText("");
					} else if (item.state == 1 || item.state == 2) {
						name_tv.setText("");
					} else if (item.state == -1){
						name_tv.setText("");
					} else {
						name_tv.setText("");
					}
				} else if(tabIndex == TYPE_BUY) {//购买
					
					//区分 状态
					title_ll.setVisibility(View.VISIBLE);
					TextView tip_tv = (TextView)title_ll.findViewById(R.id.buy_type_tip_tv);
					tip_tv.setText("");
					
					TextView name_tv = (TextView)title_ll.findViewById(R.id.buy_type_name_tv);
					// Types 1 and 8 show the order number, and type 7 shows it only when one is
					// present. The other listed types get a fixed label, and any unlisted type
					// keeps the text set above.
					if (item.type == 1){
						tip_tv.setText("");
						name_tv.setText(item.orderNo);
					} else if (item.type == 3){
						name_tv.setText("");
					} else if (item.type == 4){
						name_tv.setText("");
					} else if (item.type == 5) {
						name_tv.setText("");
					} else if (item.type == 6) {
						name_tv.setText("");
					} else if (item.type == 7) {
						if (item.orderNo.equals("")){
							name_tv.setText("");
						} else {
							tip_tv.setText("");
							name_tv.setText(item.orderNo);
						}
					} else if (item.type == 8) {
						tip_tv.setText("");
						name_tv.setText(item.orderNo);
					} else if (item.type == 9) {//开通接单
						name_tv.setText("开通接单功能");
					}

					
				} else if(tabIndex == TYPE_INCOME) {//收益
					title_ll.setVisibility(View.VISIBLE);
					TextView tip_tv = (TextView)title_ll.findViewById(R.id.buy_type_tip_tv);
					tip_tv.setText("");
					TextView name_tv = (TextView)title_ll.findViewById(R.id.buy_type_name_tv);
					name_tv.setText(item.orderNo);
				}
				
				TextView amountText = (TextView) itemView.findViewById(R.id.bill_amount);
				amountText.setText(MoneyUtil.formatMoney(item.amount, true));
				
				// Hidden on every tab except refund, so a recycled row does not keep refund
				// details from an earlier item.
				LinearLayout refundLl = (LinearLayout) itemView.findViewById(R.id.refund_info_ll);
				if(tabIndex == TYPE_REFUND){
					title_ll.setVisibility(View.VISIBLE);
					TextView tip_tv = (TextView)title_ll.findViewById(R.id.buy_type_tip_tv);
					TextView name_tv = (TextView)title_ll.findViewById(R.id.buy_type_name_tv);
					tip_tv.setText("");
					name_tv.setText(item.orderNo);
					
					refundLl.setVisibility(View.VISIBLE);
					TextView buyerText = (TextView) itemView.findViewById(R.id.refund_buyer_money);
					// Refund amounts use plain float-to-string conversion, unlike the main amount,
					// which goes through MoneyUtil.formatMoney.
					buyerText.setText(item.refundToBuyer+"");
					TextView sellerText = (TextView) itemView.findViewById(R.id.refund_seller_money);
					sellerText.setText(item.refundToSeller+"");
					
					TextView identityDesText= (TextView) itemView.findViewById(R.id.identity_money_des);
					// The wording is chosen by whether order_role is exactly buyer. Every other
					// role, including seller, takes the second branch.
					if(item.orderRole.equals("buyer")){
						identityDesText.setText("");
					}else{
						identityDesText.setText("");
					}
					TextView identityText = (TextView) itemView.findViewById(R.id.identity_money);
					identityText.setText(item.indemnityMoney+"");
					
					// The buyer-refund label is filled only for roles other than buyer. The
					// seller-refund label below is filled only for roles other than seller and
					// subcontract.
					TextView refundToBuyerText = (TextView) itemView.findViewById(R.id.refund_to_buyer_des);
					if(item.orderRole.equals("buyer")){
						refundToBuyerText.setText("");
					}else{
						refundToBuyerText.setText("退款给买家：");
					}
					
					TextView refundToSellerText = (TextView) itemView.findViewById(R.id.refund_to_seller_des);
					if(item.orderRole.equals("seller") || item.orderRole.equals("subcontract")){
						refundToSellerText.setText("");
					}else{
						refundToSellerText.setText("退款给卖家：");
					}
					
					
				}else{
					refundLl.setVisibility(View.GONE);
				}
				
				TextView timeText = (TextView) itemView.findViewById(R.id.bill_time);
				timeText.setText(item.time);
			}
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Reuses the recycled row when one is given and always rebinds it, so every field must
			// be set or reset in bindItem.
			View itemView = view;
			if (itemView == null) {
				itemView = createItemView();
			}

			bindItem(itemView, position);
			return itemView;
		}
	}

	/**
	 * Builds one page per tab title. Pages can be destroyed and rebuilt as the user swipes, and
	 * each rebuild replaces the stored layout and controller for that tab.
	 */
	private class BillPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return tabTitleIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createPage(position);
			container.addView(view);
			return view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTitleIds[position]);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Replaces tabLayouts and tabRefreshers for this position but keeps any existing adapter.
		 * As a result, data already in tabItems appears at once on a rebuilt page.
		 */
		private View createPage(int position) {
			LinearLayout pageLayout = (LinearLayout) LayoutInflater.from(getActivity())
														.inflate(R.layout.balance_detail_listview, null);
			tabLayouts[position] = pageLayout;

			PullToRefreshListView lv = (PullToRefreshListView)pageLayout.findViewById(R.id.pulltorefresh_lv);

			// Pulling only ends the refresh gesture; it does not reload the tab from the server.
			tabRefreshers[position] = new PullRefreshController(lv)
				{
					@Override
					public void onRefresh(PullRefreshMode.OnRefreshListener mode) {
						onRefreshComplete();
					}
				};
			tabRefreshers[position].setLoadMoreEnabled(false);

			if (tabAdapters[position] == null)
				tabAdapters[position] = new BillDetailAdapter(position);
			tabRefreshers[position].setAdapter(tabAdapters[position]);

			return pageLayout;
		}
	}
}
