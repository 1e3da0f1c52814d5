/*
 * Lets the user enter a current and a target win point for one sale item, then opens either a
 * ready match or the advanced item list. setData must run before the view is created, because
 * createView reads dataSource to fill the labels and bind the BidTabBar helper. The OK button
 * checks the two numbers and loads a CustomItemList for the sale and the selected role. Once that
 * list loads, showMatchResult either chains items covering the range and opens
 * CustomWPMatchResultFragment, or falls back to openAdvancedList. The fragment passes itself to
 * BidTabBar as the Refreshable, and its refresh rereads pointInfo.
 */
package com.telralor.game.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.CustomItemList;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.product.MatchList;
import com.telralor.game.master.serverpath.Refreshable;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.WP.CustomWPMatchResultFragment;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

public class UserWinPointSettingFrag extends FragmentRoot implements IGameDataSetter, Refreshable {
	View rootView;
	SaleItem dataSource;
	private BidTabBar winPointHelper;
	RoleInfo.RoleDetail pointInfo;

	/**
	 * Answers only the name "IGameDataSetter" with this fragment; any other name gets null.
	 */
	@Override
	public Object queryInterface(String name) {
		if (name.equals("IGameDataSetter")) {
			return this;
		}

		return null;
	}

	@Override
	public void setData(SaleItem selectedSale) {
		dataSource = selectedSale;
	}

	@Override
	public boolean isSupported(String gameName) {
		return true;
	}

	@Override
	protected View createView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.game_win_point_setting, null);

		setupTitleBar();

		bindDescriptions();

		bindOkButton();

		return rootView;

	}

	/**
	 * Creates a new TitleBar for the activity on each call, with a back button, an empty title and
	 * the right side hidden.
	 */
	private void setupTitleBar() {
			TitleBar titlebar = new TitleBar(getActivity());
			titlebar.showBackButton();
			titlebar.setTitle("");
			titlebar.setRightVisible(false);
	}

	@Override
	public void onRefresh(int value) {
		setupTitleBar();
		winPointHelper.refresh();

	}

	/**
	 * The label texts come from the sale's start_qty and target_qty params with ": " appended, so
	 * a missing param shows just ": ".
	 */
	private void bindDescriptions() {
		initHelper();

		String startDes = dataSource.getParam("start_qty", "");
		String endDes = dataSource.getParam("target_qty", "");

		TextView startDesTv = (TextView) rootView
				.findViewById(R.id.start_qty_des_tv);
		startDesTv.setText(startDes + ": ");

		TextView endDesTv = (TextView) rootView
				.findViewById(R.id.target_qty_des_tv);
		endDesTv.setText(endDes + ": ");

	}

	private void bindOkButton() {
		View okBtn = rootView.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitWinPoint();
			}
		});
	}

	/**
	 * The helper is created and bound to the game only once, while pointInfo is read again on
	 * every call.
	 */
	private void initHelper() {
		if (winPointHelper == null) {
			winPointHelper = new BidTabBar(this, rootView);
			winPointHelper.bind(dataSource.gameName, this);
		}
		pointInfo = winPointHelper.getCurrentRole();
	}

	/**
	 * Reads the two fields again and passes their numbers to the advanced list as a quantity
	 * range.
	 */
	private void openAdvancedList() {
		TextView userWinPointView = (TextView) rootView
				.findViewById(R.id.user_win_point);
		TextView targetWinPointView = (TextView) rootView
				.findViewById(R.id.target_win_point);

		int userWinPoint = MoneyUtil.toInt(userWinPointView.getText()
				.toString());
		int targetWinPoint = MoneyUtil.toInt(targetWinPointView.getText()
				.toString());

		ItemCategoryAdvancedListFragment frag = new ItemCategoryAdvancedListFragment();
		frag.setData(dataSource);

		MatchList.QtyRange qtyRange = new MatchList.QtyRange();
		qtyRange.start = userWinPoint;
		qtyRange.target = targetWinPoint;
		frag.setQtyRange(qtyRange);
		FragmentNavigator.navigate(this, frag, 0, false);

	}

	private void submitWinPoint() {
		TextView userWinPointView = (TextView) rootView
				.findViewById(R.id.user_win_point);
		TextView targetWinPointView = (TextView) rootView
				.findViewById(R.id.target_win_point);

		final int userWinPoint = MoneyUtil.toInt(userWinPointView.getText()
				.toString());
		final int targetWinPoint = MoneyUtil.toInt(targetWinPointView.getText()
				.toString());

		// The target must be at least 0 and above the current value: 10 to 10 is rejected with a
		// toast, while 10 to 30 goes on to the load.
		if (targetWinPoint < 0 || targetWinPoint <= userWinPoint) {
			ToastUtil.show(getActivity(), "请填写正确的胜点");
			return;
		}

		showLoading(true, false);

		final CustomItemList list = new CustomItemList();
		list.setSaleItem(dataSource);
		RoleInfo.RoleDetail roleDetail = GameApp.getAccountManager(getActivity()).getSelectedRole(dataSource.gameName, null);
		list.setRole(roleDetail);

		list.setListener(new DataLoadListener() {

			@Override
			public boolean isActive() {
				// Forwards this fragment's own active state to the loader.
				return UserWinPointSettingFrag.this.isActive();
			}

			@Override
			public void onDataLoaded(Object data, boolean isSucc) {
				// Runs whatever isSucc says; showMatchResult then decides from the loaded list
				// alone.
				showLoading(false, false);
				showMatchResult(list, userWinPoint, targetWinPoint);
			}
		});

		list.load(true);
	}

	private void showMatchResult(CustomItemList list, int startQty,
			int targetQty) {
		// A match is looked for only when the list has exactly one group; any other group count
		// goes to the advanced list.
		if (list.getCount() != 1) {
			openAdvancedList();
			return;
		}

		int resultStart = -1;
		int resultEnd = -1;

		CustomItemList.CustomGroup gp = list.getGroup(0);
		int count = gp.size();
		int tmpStart = -1;
		int tmpEnd = -1;
		for (int i = 0; i < count; i++) {
			CustomItemList.CustomItem item = gp.getItem(i);

			int itemStartQty = MoneyUtil.toInt(item.attributes.getOrDefault("start_qty", ""));
			int itemTargetQty = MoneyUtil.toInt(item.attributes.getOrDefault("target_qty", ""));

			// First finds the earliest item whose range holds startQty, meaning its start is at
			// most startQty and its target is above it. If that item also reaches targetQty, it is
			// the whole match.
			if (tmpStart == -1) {
				if (itemStartQty <= startQty && itemTargetQty > startQty) {
					tmpStart = i;

					if (itemTargetQty >= targetQty) {
						// 一项就能搞定
						resultStart = i;
						resultEnd = i;
						break;
					}
				}
			} else if (tmpEnd == -1) {
				// After the start item, takes the first later item whose range holds targetQty,
				// and every item between the two joins the result. With items 0–20, 20–40 and
				// 40–60, a request from 10 to 50 starts at item 0, skips item 1 because it ends at
				// 40, ends at item 2 and covers items 0 to 2.
				if (itemStartQty < targetQty && itemTargetQty >= targetQty) {
					tmpEnd = i;

					resultStart = tmpStart;
					resultEnd = tmpEnd;
					break;
				}
			}
		}

		// Having no start item, or a start item with no end, leaves resultStart at -1 and falls
		// back to the advanced list.
		if (resultStart < 0 || resultEnd < resultStart || tmpStart == -1) {
			openAdvancedList();
			return;
		}

		StringBuilder items = new StringBuilder();

		// Joins the item codes from start to end with commas, so three items give "a,b,c" with a
		// count of 3.
		for (int i = resultStart; i <= resultEnd; i++) {
			if (i > resultStart) {
				items.append(",");
			}

			items.append(gp.getItem(i).code);
		}

		String itemIds = items.toString();
		CustomWPMatchResultFragment frag = new CustomWPMatchResultFragment();
		frag.setData(dataSource);
		frag.setSearchArgs(itemIds, resultEnd - resultStart + 1);

		MatchList.QtyRange qtyRange = new MatchList.QtyRange();
		qtyRange.start = startQty;
		qtyRange.target = targetQty;
		frag.setSortType(qtyRange);
		FragmentNavigator.navigate(this, frag, 0, false);

	}

	@Override
	public void refresh() {
		// Called as the Refreshable bound to the helper; rereads the selected role for this game
		// into pointInfo.
		pointInfo = GameApp.getAccountManager(getActivity()).getSelectedRole(dataSource.gameName, null);
	}
}
