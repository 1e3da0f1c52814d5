/*
 * Shows one level of a sale item tree and moves down it one screen per level. ProductAdapter
 * flattens the parent item given through setGroup into a single list of its groups' items,
 * skipping character, price and DdSale items. Tapping a row opens another instance of this screen
 * when that item has groups of its own, or the publish form when it has none. setGroup must run
 * before the view is created, because both the title bar and the adapter read group.
 */
package com.telralor.game.ui.user.shoujin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SelectPublishProductFgt extends FragmentRoot {
	private static final Logger LOGGER = Logger.getLogger(SelectPublishProductFgt.class);
	
	View view;
	ListView listView;
	ProductAdapter adapter;
	
	/**
	 * Parent item whose groups are listed; the previous screen sets it through setGroup.
	 */
	private SaleItem group = null;

	public SelectPublishProductFgt() {
		super(LOGGER);

	}
	public void setGroup(SaleItem group) {
		this.group = group;
		
	}

	@Override
	public View createView(LayoutInflater inflater, 
			@Nullable ViewGroup container, 
			@Nullable Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.listview_common, container, false);
		
		initList();
		setupListeners();

		return view;
	}

	
	@Override
	public void onRefresh(int specific) {
		setupTitleBar();
		// Only a refresh with specific 0 asks the adapter to redraw its rows.
		if (specific == 0 && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void setupTitleBar() {
		
        TitleBar titleBar = new TitleBar(getActivity());
        // A titled group shows "出售-X" for title X; an empty title falls back to the title of the
        // game found by group.gameName.
        if (group.title.length() > 0) {
        	titleBar.setTitle(String.format("出售-%s", group.title));
        } else {
        	titleBar.setTitle(GameApp.getLiveRoomManager(null).findGame(group.gameName).title);
        }

        titleBar.showBackButton();
        titleBar.setRightVisible(false);
	}

	private void initList() {
		setupTitleBar();

		listView = (ListView) view.findViewById(R.id.product_game_lv);
		// Building the adapter loads the product list from group at once.
		adapter = new ProductAdapter();
		listView.setAdapter(adapter);
		
	}
	
	private void setupListeners() {
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				SaleItem product = adapter.getProductAt(position);
				if (product != null) {
					SelectPublishProductFgt.this.openNext(product);
				}
				
			}            
        });
	}
	
	/**
	 * An item with at least one group is a branch and opens a new instance of this screen on
	 * itself; an item with no groups is a leaf and goes to PublishShouGouProductFgt.
	 */
	private void openNext(SaleItem product) {
		FragmentRoot frg = null;
		if (product.getGroupCount() > 0) {
			SelectPublishProductFgt frg2 = new SelectPublishProductFgt();
			frg2.setGroup(product);
			frg = frg2;
		} else {
			PublishShouGouProductFgt frg2 = new PublishShouGouProductFgt();
			frg2.setSaleItem(product);
			frg = frg2;
		}

		if (frg != null) {

			FragmentNavigator.navigate(this, frg, 0, false);
		}
	}

	private boolean isEntrusted() {
		UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
		return userInfo == null ? false : userInfo.isMallMySeller;
	}


	// //////////////////////////////////////////////////////////////
	// ProductAdapter
	private class ProductAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_GROUP = 0;
		private static final int VIEW_TYPE_ITEM = 1;
		
		private ArrayList<SaleItem> products = new ArrayList<SaleItem>();
		/**
		 * Snapshot of products.size() taken at the end of loadProducts; getCount returns this
		 * value.
		 */
		int count = 0;
		/**
		 * With exactly two groups this takes the title of the first group that contributes a kept
		 * item; otherwise it gets the default label.
		 */
		String groupTitle = "";
		String label = "";

		public ProductAdapter() {
			loadProducts();

		}

		private void loadProducts() {
			// Example: two groups, the first holding only a character item and the second two
			// ordinary items, give two rows and groupTitle equal to the second group's title.
			int num = group.getGroupCount();
			for (int i = 0; i < num; i++) {
				ItemGroup g = group.getGroup(i);
				int twoNum = g.getItemCount();
				for (int j = 0; j < twoNum; j++) {
					SaleItem product = g.getItem(j);

					// Skipped items never appear as rows, so they cannot be tapped or published
					// from here.
					if (product.isTypeCharacter() || product.isTypePrice()){
						continue;
					}
					if (product.isDdSale()) {
						continue;
					}

					products.add(product);

					if ((num == 2) && (groupTitle.length() == 0)) {
						groupTitle = g.title;
					}
				}
			}

			if (groupTitle.length() == 0) {
				groupTitle = "现金拍卖行";
			}
			count = products.size();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int i) {
			return getProductAt(i);
		}

		public SaleItem getProductAt(int i) {
			// No bounds check is done here; position must be below count.
			return products.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		private View createItemView(int position) {
			Context context = SelectPublishProductFgt.this.getActivity();
			return LayoutInflater.from(context).inflate(R.layout.listview_common_one_item, null);
		}


		public void bindView(View view, int position) {

			// Only the title is shown; the row's image view is left untouched.
			SaleItem product = getProductAt(position);
			TextView tv = (TextView) view.findViewById(R.id.lv_item_title);
			tv.setText(product.title);
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			if (view == null) {
				view = createItemView(position);
			}

			bindView(view, position);

			return view;
		}
	}

}
