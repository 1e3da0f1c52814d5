/*
 * Lists the combos already held by the SaleItem from setData, with no network load. Each row shows
 * one combo title, and a tap opens either a result page for that combo or, when itemOperatorMode
 * is set through setItemOperatorMode, an ItemOperatorFragment.
 */
package com.telralor.game.ui.main.DDTaocan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.WP.TimeEquipResultFragment;
import com.telralor.game.ui.user.seller.sellgoods.ItemOperatorFragment;
import com.telralor.game.util.FragmentNavigator;

public class DDTaocanListFragment extends FragmentRoot implements IGameDataSetter {

	View view;
	private String title;
	private SaleItem goodsList;
	private ListView listView;
	private TaocanListAdapter adapter;

	boolean itemOperatorMode = false;
	
	/**
	 * Read when a row is tapped, in openItem, so it only needs to be set before the tap.
	 */
	public void setItemOperatorMode(boolean itemOperator) {
		itemOperatorMode = itemOperator;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.listview_common, null);
    	// Here refresh only rebuilds the title bar; the rows come from goodsList as soon as the
    	// adapter is attached.
    	refresh();
    	initListView();
		return view;
     }
    
	public void refresh()  {
		// TitleBar works on the activity's shared title views, so each call reapplies the back
		// button, hides the right icon and button, and sets the title, which TitleBar truncates to
		// 8.
		TitleBar titlebar = new TitleBar(getActivity());
		titlebar.showBackButton();
		titlebar.setRightVisible(false);
		titlebar.setTitle(title);
	}
    
	@Override
	public void onRefresh(int step) {
		refresh();
	}
	
    private void initListView() {
    	listView = (ListView) view.findViewById(R.id.product_game_lv);
    	
    	adapter = new TaocanListAdapter();
    	listView.setAdapter(adapter);
    }
    
	public void setTitle(String t) {
		title = t;
	}
    
	/* 接口实现 */
	@Override
	public Object queryInterface(String type) {
		if (type.equals("IGameDataSetter")) {
			return this;
		}
		return null;
	}
	
	@Override
	public void setData(SaleItem goods) {
		goodsList = goods;
		setTitle(goodsList.title);
	}
	
	@Override
	public boolean isSupported(String gameName) {
		return true;
	}
	
	/**
	 * 打开所选套餐.
	 */
	void openItem(int position) {
		// A null combo for this position leaves the page unchanged.
		SaleItem.Combo combo = goodsList.getCombo(position);
		if (combo != null) {
			FragmentRoot fragment;
			if (!itemOperatorMode) {
				TimeEquipResultFragment resultFragment = new TimeEquipResultFragment();
				resultFragment.setData(goodsList);
				resultFragment.setListener(combo);
				// The result page also uses the combo title as its search keyword.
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

	private class TaocanListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// goodsList must be set by setData before the adapter is attached, or this throws a
			// NullPointerException.
			return goodsList.getComboCount();
		}
		
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		private void bindView(View view, int position) {
			TextView titleTV = (TextView) view.findViewById(R.id.lv_item_title);
			@SuppressWarnings("unused")
			TextView desTV = (TextView) view.findViewById(R.id.lv_item_subtitle);
			titleTV.setText(goodsList.getCombo(position).title);
			
			// The click listener reads the position back from this tag; a new listener is created
			// on every bind.
			view.setTag(position);
			view.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	int index = (Integer) v.getTag();
		        	openItem(index);
		        }
		    });
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflateView(position);
			}
			
			bindView(view, position);
			
			return view;
		}
		
		private View inflateView(int position) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.listview_common_one_item, null);
			return view;
		}
    }
	
}
