/*
 * Lists a sale item's custom categories as one flat checkbox list, with each group's header row
 * followed by its item rows, and opens a match-result screen that searches by the codes of the
 * chosen items. setData must run before createView, because the title bar, the loader and the
 * category list all read saleItem. createView sets up the search button, the shared CustomItemList
 * and the adapter, then either shows already loaded data or requests it; onDataLoaded then
 * rebuilds the rows. Selection is one item per non-empty group key, or a contiguous run when the
 * sale item's serial_select parameter is "1"; when qtyRange is set, it is fixed to the rows
 * overlapping that range.
 */
package com.telralor.game.ui.main;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo.RoleDetail;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.CustomItemList;
import com.telralor.game.master.mallitems.CustomItemList.CustomGroup;
import com.telralor.game.master.mallitems.CustomItemList.CustomItem;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.product.MatchList.QtyRange;
import com.telralor.game.master.serverpath.Refreshable;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.WP.CustomWPMatchResultFragment;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ItemCategoryAdvancedListFragment extends FragmentRoot implements
		IGameDataSetter, DataLoadListener, Refreshable {

	/**
	 * Maps row positions to content. For example, groups of 2 and 1 items give rows 0 to 4, with
	 * categoryByPosition {0:0, 3:1} and headerPositionByPosition {1:0, 2:0, 4:3}. selectedItems
	 * maps row positions to chosen items.
	 */
	private class CategoryItemAdapter extends BaseAdapter {
		final static private int VIEW_TYPE_CATEGORY = 0;
		final static private int VIEW_TYPE_ITEM = 1;
		final static private int VIEW_TYPE_EXTRA = 2;
		private int rowCount = 0;
		private HashMap<Integer, Integer> categoryByPosition = new HashMap<Integer, Integer>();
		private HashMap<Integer, Integer> headerPositionByPosition = new HashMap<Integer, Integer>();
		private HashMap<Integer, CustomItem> selectedItems = new HashMap<Integer, CustomItem>();

		@Override
		public Object getItem(int pos) {
			return getItemAt(pos);
		}

		public CategoryItemAdapter() {
		}

		/**
		 * Rebuilding the rows also clears every selection, because stored selections are keyed by
		 * positions that may no longer hold the same item. Rows within the quantity range are then
		 * preselected.
		 */
		public void rebuildRows() {
			this.rowCount = 0;
			this.categoryByPosition.clear();
			this.headerPositionByPosition.clear();
			this.selectedItems.clear();

			int groupCount = categoryTree.getCount();
			for (int i = 0; i < groupCount; ++i) {
				// The header takes the next row and its items follow, so an item at row p is item
				// p - headerPos - 1 of its group.
				int headerPos = this.rowCount;
				this.categoryByPosition.put(this.rowCount++, i);

				int itemCount = categoryTree.getGroup(i).size();
				for (int j = 0; j < itemCount; ++j) {
					if (qtyRange != null) {
						// rowCount has not been incremented yet, so it is this item's row.
						preselectInRange(this.rowCount, categoryTree.getGroup(i).getItem(j));
					}
					this.headerPositionByPosition.put(this.rowCount++, headerPos);
				}
			}
		}

		/**
		 * A missing attribute defaults to -1 and is never selected. For example, an item spanning
		 * 10 to 20 with a range of 15 to 30 overlaps at (15,20) and is selected, while an item
		 * spanning 0 to 5 is not.
		 */
		private void preselectInRange(int position, CustomItem item) {
			int nStart = MoneyUtil.toInt(item.attributes.getOrDefault("start_qty", "-1"));
			int nTarget = MoneyUtil.toInt(item.attributes.getOrDefault("target_qty", "-1"));
			if (nStart >= 0 && nTarget >= 0
					&& intersectRange(nStart, nTarget, qtyRange.start, qtyRange.target) != null) {
				this.selectedItems.put(position, item);
			}
		}

		/**
		 * Walks positions in ascending order, so the result follows list order rather than map
		 * order. It always returns true.
		 */
		public boolean collectSelected(Vector<CustomItem> items) {
			int count = getCount();
			for (int i = 0; i < count; ++i) {
				CustomItem item = this.selectedItems.get(i);
				if (item != null) {
					items.add(item);
				}
			}
			return true;
		}

		public int getCount() {
			return rowCount;
		}

		/**
		 * pos must be below getCount(). Otherwise the lookup gives null and unboxing throws
		 * NullPointerException. Example: row 2 has header 0, so it maps to item 1 of group 0.
		 */
		public CustomItem getItemAt(int pos) {
			if (getCategoryIndex(pos) != -1) {
				// is a category
				return null;
			}

			int headerPos = this.headerPositionByPosition.get(pos);
			int categoryIndex = this.categoryByPosition.get(headerPos);
			CustomGroup g = categoryTree.getGroup(categoryIndex);
			return g.getItem(pos - headerPos - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public int getItemViewType(int position) {
			int categoryIndex = getCategoryIndex(position);
			return (categoryIndex != -1) ? VIEW_TYPE_CATEGORY : VIEW_TYPE_ITEM;
		}

		private int getCategoryIndex(int pos) {
			Integer i = this.categoryByPosition.get(pos);
			return (i == null) ? -1 : i.intValue();
		}

		private boolean isSelected(int pos) {
			CustomItem item = this.selectedItems.get(pos);
			return (item != null);
		}

		/**
		 * In the default mode, checking an item first unselects every item sharing its non-empty
		 * group key, making groups exclusive. The list is redrawn only when another row lost its
		 * selection, because the tapped checkbox is already set directly.
		 */
		private void onItemCheckChanged(final CustomItem item, final int position, final CheckBox cb, boolean check) {
			if (item == null) {
				return;
			}

			// A missing parameter counts as "0", which is the per-group mode.
			String serialSel = saleItem.getParam("serial_select", "0");
			if (serialSel.equals("1")) {
				applyCheckSelection(item, position, cb, check);
				return;
			}

			cb.setChecked(check);
			int count = 0;
			if (!check) {
				this.selectedItems.remove(position);
			}
			else {
				count = removeSelectionsWithKey(item.group);
				this.selectedItems.put(position, item);
			}

			if (count > 0) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Keeps selections contiguous. Unchecking is refused strictly inside the selected span and
		 * allowed at either end. Checking outside the span fills the gap. For example, with 3 to 5
		 * selected, tapping 8 selects 6 to 8 and tapping 1 selects 1 to 2; header rows in a gap
		 * are skipped because getItemAt returns null for them.
		 */
		boolean applyCheckSelection(final CustomItem item, final int position, final CheckBox cb, boolean check) {

			if (this.selectedItems.size() == 0) {
				cb.setChecked(check);
				this.selectedItems.put(position, item);
				return true;
			}

			// The map is non-empty here, so both bounds are replaced by real positions.
			int minPosition = 999999;
			int maxPosition = 0;
			for (Map.Entry<Integer, CustomItem> entry : selectedItems.entrySet()) {
				int pos = entry.getKey();
				if (pos < minPosition) {
					minPosition = pos;
				}
				if (pos > maxPosition) {
					maxPosition = pos;
				}
			}

			if (check == false) {
				if (position > minPosition && position < maxPosition) {
					ToastUtil.show(getActivity(), "要求连续选择，中间不能取消，请从两头取消!");
					return false;
				}
				cb.setChecked(false);
				this.selectedItems.remove(position);
			}
			else {
				if (position < minPosition) {
					selectRange(position, minPosition - 1);
				}
				else if (position > maxPosition) {
					selectRange(maxPosition + 1, position);
				}
				// The tapped checkbox is not set directly in this branch; rebinding draws every
				// checkbox from selectedItems.
				notifyDataSetChanged();
			}
			return true;
		}

		void selectRange(int from, int to) {
			for (int pos = from; pos <= to; ++pos) {
				CustomItem oneItem = this.getItemAt(pos);
				if (oneItem != null) {
					this.selectedItems.put(pos, oneItem);
				}
			}
		}

		private int removeSelectionsWithKey(String key) {
			int count = 0;
			// Items with an empty group key never displace other selections.
			if (key.length() == 0) {
				return count;
			}

			// Positions are collected first and removed afterwards, because removing from the map
			// while iterating its entry set would throw ConcurrentModificationException.
			Vector<Integer> indexToRemove = new Vector<Integer>();
			for (Map.Entry<Integer, CustomItem> entry : selectedItems.entrySet()) {
				int pos = entry.getKey();
				CustomItem items = entry.getValue();
				if (items.group.equals(key)) {
					indexToRemove.add(pos);
				}
			}

			count = indexToRemove.size();
			for (int i = 0; i < count; ++i) {
				int pos = indexToRemove.get(i);
				this.selectedItems.remove(pos);
			}
			return count;
		}

		private void bindRow(View view, final int position) {
			if (this.getItemViewType(position) == VIEW_TYPE_CATEGORY) {
				// Clears any listener left from an earlier use of this view.
				view.setOnClickListener(null);

				int categoryIndex = getCategoryIndex(position);
				CustomGroup group = categoryTree.getGroup(categoryIndex);
				TextView tv = (TextView) view.findViewById(R.id.text);
				if (group.description.length() > 0) {
					tv.setText(group.getTitle()+ ":" + group.description);
				}
				else {
					tv.setText(group.getTitle());
				}
				return;
			}

			final CustomItem item = getItemAt(position);
			if (item == null) {
				return;
			}

			TextView tv = (TextView) view.findViewById(R.id.item_title);
			tv.setText(item.name);
			if (!item.icon.isEmpty()) {
				int res = DeviceUtil.getResourceId(getActivity(), "drawable", item.icon);
				if (res != -1) {
					tv.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
				}
			}

			final CheckBox cb = (CheckBox) view.findViewById(R.id.dd_item_cb);
			boolean clickable = true;
			// Rows whose quantity span overlaps qtyRange are selected and labelled with the
			// overlap width plus the unit. For example, 10 to 20 against 15 to 30 shows "(5"
			// followed by the unit name. Every item row is locked while a range is set.
			if (qtyRange != null) {
				String startQty = item.attributes.getOrDefault("start_qty", "-1");
				String targetQty = item.attributes.getOrDefault("target_qty", "-1");
				int nStart = MoneyUtil.toInt(startQty);
				int nTarget = MoneyUtil.toInt(targetQty);
				if (nStart >= 0 && nTarget >= 0) {
					Point intersectQty = intersectRange(nStart, nTarget, qtyRange.start, qtyRange.target);
					if (intersectQty != null) {
						// for current range qty range select
						this.selectedItems.put(position, item);
						tv.setText(item.name + "(" + (intersectQty.y - intersectQty.x)
								+saleItem.getUnitName() + ")");
					}
				}
				clickable = false;
			}

			if (clickable) {
				final int pos = position;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onItemCheckChanged(item, pos, cb, !isSelected(pos));
					}
				});
			} else {
				cb.setEnabled(false);
			}

			// Recycled views carry the old state, so the checkbox is set on every bind.
			if (isSelected(position)) {
				cb.setChecked(true);
			}
			else {
				cb.setChecked(false);
			}

			// remark
			if (item.content.length() > 0) {
				view.findViewById(R.id.item_content_container).setVisibility(View.VISIBLE);
				TextView remarkView = (TextView) view.findViewById(R.id.item_content);
				remarkView.setText(item.content);
			} else {
				view.findViewById(R.id.item_content_container).setVisibility(View.GONE);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Because getItemViewType and getViewTypeCount agree, ListView only hands back a
			// recycled view of the same row type.
			if (convertView == null) {
				convertView = createRowView(position);
			}

			bindRow(convertView, position);
			return convertView;
		}

		private View createRowView(int position) {
			FragmentActivity parent = getActivity();
			if (getItemViewType(position) == VIEW_TYPE_CATEGORY) {
				return LayoutInflater.from(parent).inflate(
						R.layout.listview_title_item, null);
			}
			return LayoutInflater.from(parent).inflate(
					R.layout.advancedlist_oneitem, null);
		}
	}

	/**
	 * categoryId becomes the list's database number, and keyword is forwarded to the result
	 * screen.
	 */
	private String categoryId = "";
	private String keyword = "";

	private SaleItem saleItem;
	private GameConfig gameConfig;
	private Button searchButton;
	private BidTabBar loader;
	private CustomItemList categoryTree; //子目录中的商品项集合
	private ListView itemListView;
	private CategoryItemAdapter listAdapter;
	/**
	 * Set by onDataLoaded and cleared when a reload is requested. It gates the list rebuild and
	 * the search.
	 */
	private boolean dataReady = false;

	/**
	 * When set, selection follows this range and item rows cannot be tapped.
	 */
	private QtyRange qtyRange;
	private View rootView = null;
	RoleDetail roleDetail;

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setQtyRange(QtyRange range) {
		this.qtyRange = range;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.goods_sub_list, null);
		setupTitleBar();
		// When the view is recreated after data has arrived, the list is not reset and the loaded
		// data is shown without a new request.
		setupViews(!this.dataReady);
		return rootView;
	}

	public void setupTitleBar() {
		// This requires setData to have supplied saleItem first.
		TitleBar tb = new TitleBar(this.getActivity());
		tb.showBackButton();

		tb.setTitle(saleItem.title);
		tb.setRightVisible(false);
	}

	@Override
	public void onRefresh(int requestReason) {
		this.setupTitleBar();
		this.loader.refresh();
	}

	void setupViews(boolean canReload) {
		searchButton = (Button) rootView.findViewById(R.id.search_product_btn);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				openSearchResult();
			}
		});

		// Created once and kept across view recreation. It reports loads back to onDataLoaded.
		if (this.categoryTree == null) {
			this.categoryTree = new CustomItemList();
			this.categoryTree.setSaleItem(this.saleItem);
			this.categoryTree.setDbNo(this.categoryId);
			this.categoryTree.setListener(this);
		}

		if (canReload) {
			this.categoryTree.reset();
		}
		bindFilterLoader();
		setupListView();
	}

	/**
	 * The loader is created once, but the current role is applied on every call. setupViews runs
	 * this before setupListView, so the role is set before any load.
	 */
	private void bindFilterLoader() {
		if (this.loader == null) {
			this.loader = new BidTabBar(this, rootView);
			this.loader.bind(this.saleItem.gameName, this);
		}

		roleDetail = this.loader.getCurrentRole();

		// 选择角色
		this.categoryTree.setRole(roleDetail);
	}

	private void setupListView() {
		this.itemListView = (ListView) rootView.findViewById(R.id.equip_sanjian_lv);
		// A fresh adapter holds no rows and no selections until updateListVisibility rebuilds
		// them.
		this.listAdapter = new CategoryItemAdapter();
		this.itemListView.setAdapter(this.listAdapter);

		if (isDataReady()) {
			updateListVisibility();
		}
		else {
			requestData(true);
		}
	}

	private void updateListVisibility() {
		// With no groups, the error panel replaces the list and the search button is hidden.
		boolean hasGroup = (categoryTree.getCount() > 0);
		this.itemListView.setVisibility(hasGroup ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.goods_error_info_ll).setVisibility(
				hasGroup ? View.GONE : View.VISIBLE);

		this.searchButton.setVisibility(hasGroup ? View.VISIBLE : View.GONE);

		if (hasGroup) {
			this.listAdapter.rebuildRows();
			this.listAdapter.notifyDataSetChanged();
		}
	}

	private boolean isDataReady() {
		return this.dataReady;
	}

	private void requestData(boolean isReload) {
		showLoading(true, false);

		// Clearing the flag blocks the search until onDataLoaded runs again.
		if (isReload) {
			this.dataReady = false;
		}

		this.categoryTree.load(isReload);
	}

	@Override
	public void onDataLoaded(Object data, boolean fromCache) {
		// The data counts as ready whether or not it came from cache.
		this.dataReady = true;

		// When inactive, the list is left alone; a later createView shows the data because
		// dataReady is already true.
		if (isActive() && isDataReady()) {
			updateListVisibility();
		}
	}

	@Override
	public void refresh() {
		// Takes the role now selected for this game and reloads the list with it.
		this.roleDetail = GameApp.getAccountManager(getActivity()).getSelectedRole(saleItem.gameName, null);

		this.categoryTree.setRole(roleDetail);
		this.requestData(true);
	}

	private void openSearchResult() {
		if (!isDataReady()) {
			return;
		}

		Vector<CustomItem> matchedItems = new Vector<CustomItem>();
		boolean success = this.listAdapter.collectSelected(matchedItems);
		if (!success) {
			return;
		}

		if (matchedItems.size() == 0) {
			ToastUtil.show(getActivity(), "没有选择任何类别!");
			return;
		}

		// Joins the codes in list order. For example, selected codes A and B give "A,B" with a
		// count of 2.
		StringBuilder sb = new StringBuilder();
		int count = matchedItems.size();
		for (int i = 0; i < count; ++i) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(matchedItems.get(i).code);
		}

		CustomWPMatchResultFragment fragment = new CustomWPMatchResultFragment();
		fragment.setData(saleItem);
		fragment.setKeyword(keyword);
		fragment.setSearchArgs(sb.toString(), count);
		if (this.qtyRange != null) {
			fragment.setSortType(qtyRange);
		}
		FragmentNavigator.navigate(ItemCategoryAdvancedListFragment.this, fragment, 0, false);
	}

	@Override
	public Object queryInterface(String interfaceName) {
		// Only "IGameDataSetter" resolves, and it resolves to this fragment.
		if (!interfaceName.equals("IGameDataSetter")) {
			return null;
		}
		return this;
	}

	@Override
	public void setData(SaleItem saleItem) {
		this.saleItem = saleItem;
		// Must run before createView, since setupTitleBar and bindFilterLoader dereference
		// saleItem.
		gameConfig = GameApp.getLiveRoomManager(null).findGame(this.saleItem.gameName);
	}

	@Override
	public boolean isSupported(String gameName) {
		return true;
	}

	// return Point means range of intersect
	// return null means no intersect
	private Point intersectRange(int a1, int a2, int b1, int b2) {
		// Both ranges are inclusive. For example, (10,20) and (15,30) give (15,20), and (0,5) and
		// (10,30) give null.
		if (a1 > b2 || b1 > a2) {
			return null;
		}

		return new Point(Math.max(a1, b1), Math.min(a2, b2));
	}
}
