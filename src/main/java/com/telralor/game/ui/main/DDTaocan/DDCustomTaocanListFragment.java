/*
 * Shows the combos for one game and category, loaded from a TaocanList. setData must come before
 * the view is created, because initData filters by goodsList.gameName and categoryName. createView
 * inflates the layout, builds the title bar and the list, then starts a load that reports back
 * through onLoaded. onLoaded toggles between the error panel and the list and refreshes the
 * adapter. Long details start collapsed behind a text toggle. Tapping a row builds a
 * SaleItem.Combo from that item and opens a TimeEquipResultFragment.
 */
package com.telralor.game.ui.main.DDTaocan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.TaocanList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.WP.TimeEquipResultFragment;
import com.telralor.game.ui.user.seller.sellgoods.ItemOperatorFragment;
import com.telralor.game.util.FragmentNavigator;

public class DDCustomTaocanListFragment extends FragmentRoot implements IGameDataSetter, TaocanList.TaocanListener {

	/**
	 * Root of the inflated layout; initListView and onLoaded look up child views in it, so it is
	 * null until createView runs.
	 */
	View view;
	private String title;
	private SaleItem goodsList;
	private ListView listView;
	private CustomTaocanListAdapter adapter;
	
	TaocanList dataSource;

	/**
	 * Read by openItem to choose between the result page and ItemOperatorFragment; false unless
	 * set from within the package.
	 */
	boolean itemOperatorMode = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// initListView must run before initData, because the load ends in onLoaded, which uses
    	// listView and adapter.
    	view = inflater.inflate(R.layout.listview_common, null);
    	initTitleBar();
    	initListView();
    	initData();
		return view;
     }
    
    private void initData() 
    {
    	// Needs goodsList from setData; without it the filter line throws a NullPointerException.
    	dataSource = new TaocanList();
    	dataSource.setFilter(goodsList.gameName, goodsList.categoryName);
    	dataSource.setListener(this);
    	
    	refresh();
    }
    
	public void refresh() 
	{
		// The loading indicator stays up until onLoaded hides it.
		showLoading(true, false);
		
		dataSource.load();
	}

    
    public void initTitleBar() 
    {
    	TitleBar titlebar = new TitleBar(getActivity());
		titlebar.setTitle(title);
		titlebar.showBackButton();
		
		// The right icon reloads the same game and category filter.
		titlebar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
	}
    
	@Override
	public void onRefresh(int step) {
		// Only rebuilds the title bar; the list data is not reloaded here.
		initTitleBar();
	}
	
    private void initListView() 
    {
    	listView = (ListView) view.findViewById(R.id.product_game_lv);
    	
    	adapter = new CustomTaocanListAdapter();
    	listView.setAdapter(adapter);
    }
    
	public void setTitle(String t) {
		title = t;
	}
    
	/* 接口实现 */
	@Override
	public Object queryInterface(String type) {
		// Returns this fragment only for the exact string "IGameDataSetter" and null for any other
		// type.
		if (type.equals("IGameDataSetter")) {
			return this;
		}
		return null;
	}
	
	@Override
	public void setData(SaleItem goods) {
		// The title is only stored here; it appears once initTitleBar runs.
		goodsList = goods;
		setTitle(goodsList.title);
	}
	
	@Override
	public boolean isSupported(String gameName) {
		return true;
	}
	
	@Override
	public boolean isReady() {
		// 页面仍在时才接收套餐列表的结果
		return isActive();
	}

	@Override
	public void onLoaded(boolean success, String errMsg) {
		// Which view is shown depends only on the item count, so a failed load and an empty
		// successful load both show the error panel.
		this.showLoading(false, false);
		
		View errorInfo = view.findViewById(R.id.goods_error_info_ll);
		if (dataSource.size() == 0) {
			errorInfo.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			errorInfo.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAdded(boolean success, String errMsg, String title, String desc) {

	}
    
	private class CustomTaocanListAdapter extends BaseAdapter 
	{
		/**
		 * A detail longer than this starts collapsed. For example, 150 characters shows the
		 * truncated view and the "展开" toggle, while exactly 100 shows the full text with no
		 * toggle.
		 */
		private static final int MAX_COLLAPSED_LENGTH = 100;
		
		@Override
		public int getCount() 
		{
			// setAdapter runs in initListView before initData creates dataSource, so getCount must
			// handle null.
			return dataSource == null ? 0 : dataSource.size();
		}
		
		@Override
		public Object getItem(int position) 
		{
			// Rows read their data by position from dataSource, not through getItem.
			return null;
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		View.OnClickListener itemClickListener = null;
		/**
		 * Builds one listener lazily and shares it across all rows; the row index comes from the
		 * view's tag.
		 */
		View.OnClickListener getItemClickListener()
		{
			if (itemClickListener == null)
			{
				itemClickListener = new View.OnClickListener()
			    {
			        @Override
			        public void onClick(View v) 
			        {
			        	// The tag is the Integer position set in bindView. The combo takes tcid as
			        	// its id and content as its title.
			        	int index = (Integer) v.getTag();
			        	TaocanList.TaocanItem taocan = dataSource.getTaocanItem(index);
			        	
			        	SaleItem.Combo combo = new SaleItem.Combo();
			        	combo.id = taocan.tcid;
			        	combo.title = taocan.content;
			        	openDetail(combo);
			        }
			    };
			}
			
			return itemClickListener;
		}
		
		View.OnClickListener expandClickListener = null;
		/**
		 * One shared toggle listener. The toggle's tag is its row view, so the listener finds the
		 * two detail views of that same row.
		 */
		View.OnClickListener getExpandClickListener() 
		{
			if (expandClickListener == null)
			{
				expandClickListener = new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						View parentView = (View) v.getTag();
						
						TextView taocanDetail = (TextView)parentView.findViewById(R.id.taocan_detail);
						TextView taocanDetailTruncat = (TextView)parentView.findViewById(R.id.taocan_detail_truncat);
						TextView taocanDetailExpand = (TextView)v;
						// The collapsed or expanded state is kept only in the toggle's text: "展开"
						// means collapsed, so the tap expands; any other text collapses.
						if (taocanDetailExpand.getText().toString().equals("展开"))
						{
							taocanDetailTruncat.setVisibility(View.GONE);
							taocanDetail.setVisibility(View.VISIBLE);
							
							taocanDetailExpand.setText("收起");
						}
						else 
						{
							taocanDetailTruncat.setVisibility(View.VISIBLE);
							taocanDetail.setVisibility(View.GONE);
							
							taocanDetailExpand.setText("展开");
						}
					}
				};
			}
			
			return expandClickListener;
		}
		
		private void bindView(View view, int position) 
		{
			// Set on every bind because a recycled row still carries its old position.
			view.setTag(position);
			TaocanList.TaocanItem taocanInfo = dataSource.getTaocanItem(position);
			TextView tv = (TextView) view.findViewById(R.id.taocan_title);
			tv.setText(taocanInfo.content);
			
			TextView taocanDetail = (TextView)view.findViewById(R.id.taocan_detail);
			TextView taocanDetailTruncat = (TextView)view.findViewById(R.id.taocan_detail_truncat);
			TextView taocanDetailExpand = (TextView)view.findViewById(R.id.taocan_detail_expand);
			taocanDetail.setTag(position);
			taocanDetail.setText(taocanInfo.detail);
			taocanDetailTruncat.setText(taocanInfo.detail);
			// Both branches set all three views' visibility, so a recycled row never keeps the
			// previous row's state.
			if (taocanInfo.detail.length() > MAX_COLLAPSED_LENGTH)
			{
				taocanDetailTruncat.setVisibility(View.VISIBLE);
				
				taocanDetail.setVisibility(View.GONE);
				
				taocanDetailExpand.setText("展开");
				taocanDetailExpand.setVisibility(View.VISIBLE);
			}
			else
			{
				taocanDetailTruncat.setVisibility(View.GONE);
				
				taocanDetail.setVisibility(View.VISIBLE);
				
				taocanDetailExpand.setVisibility(View.GONE);
			}
			// The tag and listener are set again on every bind, since the row view may be reused
			// for another position.
			taocanDetailExpand.setTag(view);
			taocanDetailExpand.setOnClickListener(getExpandClickListener());
			
			// The checkbox is hidden and the arrow shown, so rows work as navigation, not
			// selection.
			CheckBox cb = (CheckBox) view.findViewById(R.id.select_title);
			cb.setVisibility(View.GONE);
			View img = view.findViewById(R.id.lv_item_arrow);
			img.setVisibility(View.VISIBLE);
			
			view.setOnClickListener(getItemClickListener());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
			// Reuses convertView when present; bindView resets every field that varies by row.
			if (view == null) {
				view = inflateView(position);
			}
			
			bindView(view, position);
			
			return view;
		}
		
		private View inflateView(int position) 
		{
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.taocan_detail_one_item, null);
			return view;
		}
    }
	
	/**
	 * The detail page gets the whole goodsList plus the combo built from the tapped TaocanItem.
	 */
	private void openDetail(SaleItem.Combo combo) 
	{
		TimeEquipResultFragment fragment = new TimeEquipResultFragment();
		fragment.setData(goodsList);
		fragment.setListener(combo);
		FragmentNavigator.navigate(this, fragment, 0, false);
	}
	
	/**
	 * Looks the combo up in goodsList by position, not in dataSource. A null combo opens nothing.
	 * Otherwise itemOperatorMode chooses between a result page filtered by the combo's title and
	 * an ItemOperatorFragment.
	 */
	void openItem(int position)
	{
		SaleItem.Combo combo = goodsList.getCombo(position);
		if (combo != null) {
			FragmentRoot fragment;
			if (!itemOperatorMode) {
				TimeEquipResultFragment resultFragment = new TimeEquipResultFragment();
				resultFragment.setData(goodsList);
				resultFragment.setListener(combo);
				resultFragment.setKeyword(combo.title);
				fragment = resultFragment; 
			} else {
				ItemOperatorFragment btn = new ItemOperatorFragment();
				btn.setAccount(goodsList);
				btn.setAccountFilter(combo);
				fragment = btn;
			}
			FragmentNavigator.navigate(this, fragment, 0, false);
		}
	}


}
