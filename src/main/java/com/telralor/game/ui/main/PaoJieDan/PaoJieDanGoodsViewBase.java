/*
 * Abstract list page showing orders from a PaoDanListRequest that each subclass creates, either on
 * its own, with its own title bar and itself as host, or inside a host fragment assigned before
 * createView. loadData creates the source once (game key, page size 50, this page as listener),
 * wires the pull-to-refresh list, calls loadHeader and then loads or redraws. requestData allows
 * one request at a time, shows the host's spinner unless a pull is in progress, clears pendingLoad
 * and starts the load; onDataLoaded sets pendingLoad and redraws the list if the host is visible.
 * pendingLoad is 1 once a load has completed, so onRefresh skips reloading; onReset and
 * onSubPageFinished set it to 0 to force the next reload.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.roots.TabViewBase;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;

public abstract class PaoJieDanGoodsViewBase extends TabViewBase.TabPage implements 
	BidListener, DataLoadListener {
	
	/**
	 * Owns the loading indicator and activity; assign it before createView to embed the page,
	 * otherwise the page becomes its own host.
	 */
	public FragmentRoot host;
	/**
	 * True when a host was supplied; the title bar and the first load are then left to the host.
	 */
	boolean isHosted=false;
	String sourceKey;

	protected View contentView = null;
	/**
	 * 0 means no load has completed since the last reset; onDataLoaded sets it to 1 whether or not
	 * the load succeeded.
	 */
	private int pendingLoad = 0;
	private PaoDanListRequest dataSource;
    private PullRefreshController refreshHelper;
    /**
     * Set for the length of one request and cleared in onDataLoaded, or at once if there is no
     * data source.
     */
    private boolean loading = false; // 是否加载中
	GoodsAdapter listAdapter;
	
	void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

    public void showTitleBar() {
		if (isHosted == false) {
			TitleBar titleBar = new TitleBar(host.getActivity());
			titleBar.showBackButton();
			configureTitleBar(titleBar);
			
			titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRetry();
				}
			});
		}
	}

	@Override
    public void onRefresh(int index) {
    	if (index == 0) {
			showTitleBar();
			
	    	// Only tab index 0 reacts, and it reloads only when no load has completed since the
	    	// last reset.
	    	if (pendingLoad == 0) {
	    		requestData(true);
	    	}
    	}
	}

	@Override
    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		isHosted = (host != null);
		if (!isHosted ) {
			host = this;
		}

		contentView = inflater.inflate(R.layout.dan_jie_view, null);
				
		if (!isHosted) {
			showTitleBar();
			// A first standalone show (pendingLoad 0) forces a clear before loading.
			loadData(pendingLoad == 0);
		}
		return contentView;
	}

	@Override
	public void reload() {
		loadData(true);
	}

	@Override
	public View getContentView() {
		return contentView;
	}
	
	@Override
	public void onReset() {
		this.pendingLoad = 0;
	}
	
	void loadData(boolean bForce) {
		// Created once and reused by later loadData calls, so the game key and page size are set
		// only the first time.
		if (dataSource == null) {
			dataSource = createDataSource();
			dataSource.setGameName(this.sourceKey);
			dataSource.setListener(PaoJieDanGoodsViewBase.this);
			dataSource.setPageSize(50);
		}
		
		if (bForce) {
			dataSource.clear();
		}

		setupPullList();
		loadHeader();
		refreshOrLoad();
	}
	
	private void setupPullList() {
		PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.jie_dan_pull_list);

        // The Up direction reloads from the start; any other direction passes false to the source.
        this.refreshHelper = new PullRefreshController(pullToRefreshListView) {
			@Override
			public void onRefresh(PullRefreshMode.OnRefreshListener direction) {
				requestData(direction == PullRefreshMode.OnRefreshListener.Up);
            }};
            
        this.refreshHelper.setLoadMoreEnabled(false);
        this.refreshHelper.setVisibility(View.VISIBLE);
		listAdapter = new GoodsAdapter();
        this.refreshHelper.setAdapter(listAdapter);
        
        // If a load already completed, the existing data is shown instead of waiting for a new
        // request.
        if (this.hasPendingLoad()) {
			refreshListState();
        }
	}
	
	private void refreshListState() {
		// An empty source hides the list and shows the error panel instead.
		boolean bEnable = (this.dataSource.getCount() > 0);
		this.refreshHelper.setVisibility(bEnable ? View.VISIBLE : View.GONE);
		contentView.findViewById(R.id.error_info_ll).setVisibility(bEnable ? View.GONE : View.VISIBLE);
		if (bEnable) {
			listAdapter.notifyDataSetChanged();
		}
	}
	
    private boolean hasPendingLoad() {
    	return this.pendingLoad != 0;
    }
    private void setPendingLoad(boolean bOn) {
    	if (bOn) {
    		this.pendingLoad = 1;
    	}
    	else {
    		this.pendingLoad = 0;
    	}
    }

	private void onRetry() {
		// The refresh icon only acts after a load has completed; while pendingLoad is 0 it does
		// nothing.
		if (this.pendingLoad != 0) {
			this.pendingLoad = 0;
			requestData(true);
		}
	}

	protected void requestData(boolean bReload) {
		
		if (this.loading) return;
		this.loading = true;

		// A pull gesture shows its own indicator, so the host spinner is used only for other
		// triggers. setupPullList must have run first, since refreshHelper is read here.
		if (this.refreshHelper.isRefreshing() == false) {			
			this.host.showLoading(true, false);
		}
		
		// 动态数据下载
		if (dataSource == null) {
			this.loading = false;
			this.host.showLoading(false, false);
			return;
		}

		// Cleared before the load so that the completion callback marks the data as fresh.
		this.setPendingLoad(false);
		runRequest(this.dataSource, bReload);
	}

	/**
	 * Public hook so subclasses can change how the source is loaded.
	 */
	public void runRequest(BaseListLoader source, boolean bReload) {
		source.load(bReload);
	}

	@Override
	public void onDataLoaded(Object source, boolean loadSuccess) {
		setPendingLoad(true);
		this.host.showLoading(false, false);
		
		// The list is redrawn only while the host is visible; otherwise the data waits for the
		// next refreshOrLoad.
		if (this.host.isVisible()) {
			if (this.hasPendingLoad()) {
				this.refreshHelper.onRefreshComplete();
				this.refreshListState();
			}
		}
		
		// Cleared last so that a new request cannot start while this completion is still updating
		// the views.
		this.loading = false;
	}

	void refreshOrLoad() {
		if (this.hasPendingLoad()) {
			this.refreshListState();
		}
		else {
			requestData(true);
		}
	}

	@Override
    public void onSubPageFinished(Class<?> newPage) {
		// Returning from a sub page forces the next onRefresh(0) to reload.
		this.pendingLoad = 0;
	}

	
	protected abstract void configureTitleBar(TitleBar titleBar);
	public abstract PaoDanListRequest createDataSource();
	public abstract void loadHeader();

	/**
	 * Empty hook called at the end of each row bind, so subclasses can adjust the row after the
	 * common fields are set.
	 */
	public void onItemBound(View convertView, int position, PaoDanOrderRequest.PaoDanOrderInfo orderInfo) {
		
	}

	private class GoodsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataSource.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Rows read their data from dataSource directly, not through this method.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View inflateItemView() {
			LayoutInflater inflater = LayoutInflater.from(host.getActivity());
			return inflater.inflate(R.layout.dan_my_listitem, null);
		}
		
		private void bindItem(View convertView, int position) {
			PaoDanOrderRequest.PaoDanOrderInfo orderInfo = (PaoDanOrderRequest.PaoDanOrderInfo) dataSource.getItem(position);
			
			TextView tvTitle = (TextView) convertView.findViewById(R.id.dan_title);
			tvTitle.setText(orderInfo.title);
			
			TextView tvPrice = (TextView) convertView.findViewById(R.id.dan_price);
			tvPrice.setText(MoneyUtil.formatMoney(orderInfo.price, true));
			
			TextView tvGameInfo = (TextView) convertView.findViewById(R.id.game_info);
			String GameOsName = GameApp.getLiveRoomManager(null).resolveUrl(orderInfo.game);
			// Mobile games show gameOs in the middle slot and other games show buyerServer; for
			// example region R and server S give "R/S/" followed by the resolved game name.
			if (GameConfig.isMobileGame(orderInfo.game)) {
				tvGameInfo.setText("区服：" + orderInfo.buyerRegion + "/" + orderInfo.gameOs + "/" + GameOsName);
			}
			else {
				tvGameInfo.setText("区服：" + orderInfo.buyerRegion + "/" + orderInfo.buyerServer + "/" + GameOsName);
			}

			TextView tvContent = (TextView)convertView.findViewById(R.id.dan_content);
			tvContent.setText(orderInfo.content);

			TextView tvDeposit = (TextView)convertView.findViewById(R.id.dan_deposit_complete);
			tvDeposit.setText(String.format("效率保证金：%s", MoneyUtil.formatMoney(orderInfo.depositComplete, true)));

			tvDeposit = (TextView)convertView.findViewById(R.id.dan_deposit_ddsafe);
			tvDeposit.setText(String.format("安全保证金：%s", MoneyUtil.formatMoney(orderInfo.depositDdsafe, true)));

			TextView tvFinish = (TextView)convertView.findViewById(R.id.dan_finish_time);
			TextView tvNeedTime = (TextView)convertView.findViewById(R.id.dan_need_time);

			// A non-empty endTime shows the finish date; otherwise the time line shows ddEndTime,
			// or the hour count when state is 3 or ddEndTime is empty.
			if (orderInfo.endTime.length() > 0) {
				tvFinish.setVisibility(View.VISIBLE);
				tvNeedTime.setVisibility(View.GONE);
				tvFinish.setText(String.format("完成日期：%s", orderInfo.endTime));
			}
			else {
				tvFinish.setVisibility(View.GONE);
				tvNeedTime.setVisibility(View.VISIBLE);

				if (orderInfo.state != 3 && orderInfo.ddEndTime.length() > 0) {
					tvNeedTime.setText(String.format("预计完成时间: %s", orderInfo.ddEndTime));
				} else {
					tvNeedTime.setText(String.format("完成时间(小时)：%d", orderInfo.finish));
				}
			}

			TextView tvSource = (TextView)convertView.findViewById(R.id.source_from);
			// Only sourceType 1 shows the source label; rows are reused, so the other branch must
			// hide it again.
			if (orderInfo.sourceType == 1) {
				tvSource.setVisibility(View.VISIBLE);
				tvSource.setText("来源：订单转抛单");
			}
			else {
				tvSource.setVisibility(View.GONE);
			}

			onItemBound(convertView, position, orderInfo);
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are bound again in full, which is why bindItem sets the visibility of
			// every optional field on each call.
			if (convertView == null) {
				convertView = this.inflateItemView();
			}
			this.bindItem(convertView, position);
			
			return convertView;
		}

	}
}
