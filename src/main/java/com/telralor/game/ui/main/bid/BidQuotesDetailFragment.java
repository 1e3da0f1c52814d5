/*
 * Lists every quote made on a bid task so the task owner can pick one, under a header row that
 * summarises the task. A QuoteListPage fetches the quotes and calls onDataLoaded, which creates
 * the list adapter the first time and refreshes it afterwards. The adapter puts the task summary
 * at position 0 and one quote per later position, each quote filling a fixed pool of attribute
 * rows and hiding those it does not use. Pressing a quote's select button tells the parent task
 * and opens GoodsDetailFragment, and when that page reports back, the next onRefresh leaves this
 * screen; any other finished sub page reloads the quotes.
 */
package com.telralor.game.ui.main.bid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.master.bid.QuoteListPage;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog.SaleItem.SaleType;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.GoodsDetailFragment;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.TitleBar;

public class BidQuotesDetailFragment extends FragmentRoot implements BidListener, DataLoadListener {
	/**
	 * Size of the attribute row pool built for each quote row; a DD quote fills all six, a normal
	 * quote fills five.
	 */
	private static final int INFO_ROW_COUNT = 6;

	View rootView;

	ListView listView;

	QuoteAdapter adapter;

	SaleItem task;

	GoodsInfo.BidEntry taskInfo;

	QuoteListPage quoteList;

	private BidTaskFragment parentTask;

	/**
	 * Set once GoodsDetailFragment reports back, so the next onRefresh closes this screen instead
	 * of redrawing it.
	 */
	boolean goodsDetailShown = false;

	private final String ddTypeName = "代练";

	private final String normalTypeName = "物品";

	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the quote stored by fillQuoteRow when the row was bound.
			GoodsInfo.BidEntry detail = (GoodsInfo.BidEntry) v.getTag();
			// parentTask must be set through setParentTask before any row is clicked, or this call
			// fails.
			parentTask.onSubPageFinished(BidQuotesDetailFragment.class);
			GoodsDetailFragment f = new GoodsDetailFragment();
			f.setGoodsInfo(detail, detail.goodsType);
			f.setCallback(BidQuotesDetailFragment.this);
			FragmentNavigator.navigate(BidQuotesDetailFragment.this, f, 0, false);
		}
	};

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview_common, container, false);
		// initViews starts loading the quotes at once, so setQuote and setTaskInfo must be called
		// before the view is created.
		initViews();
		initTitleBar();
		initEmpty();
		return rootView;
	}

	private void initTitleBar() {
		TitleBar titlebar = new TitleBar(this.getActivity());
		titlebar.setTitle("指定中标者");
		titlebar.showBackButton();
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The right-hand icon reloads the quote list on demand.
				loadQuotes();
			}
		};
		titlebar.setRightIcon(R.drawable.default_ptr_rotate, listener);
	}

	private void initEmpty() {
	}

	private void initViews() {
		listView = (ListView) rootView.findViewById(R.id.product_game_lv);
		loadQuotes();
	}

	@Override
	public void onRefresh(int type) {
		if (goodsDetailShown) {
			parentTask.onSubPageFinished(BidQuotesDetailFragment.class);
			this.getActivity().onBackPressed();
		} else {
			initTitleBar();
		}
	}

	private void loadQuotes() {
		// The page object is created once with the task and its bid id and title; later reloads
		// from the refresh icon or a finished sub page reuse it.
		if (quoteList == null) {
			quoteList = new QuoteListPage();
			quoteList.setListener(this);
			quoteList.setSaleItem(task);
			quoteList.setParams(this.taskInfo.bidId, taskInfo.title);
		}

		this.showLoading(true, false);
		quoteList.load(true);
	}

	@Override
	public void onDataLoaded(Object obj, boolean loadfinish) {
		this.showLoading(false, false);
		// The adapter reads quoteList directly, so later loads only need a change notification.
		if (adapter == null) {
			adapter = new QuoteAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// The toast also appears when loading did not finish, not only when there are no quotes.
		if (!loadfinish || quoteList.getCount() <= 0) {
			ToastUtil.show(this.getActivity(), "没有竞标者数据!");
		}
	}

	public void setQuote(SaleItem quote) {
		this.task = quote;
	}

	public void setTaskInfo(GoodsInfo.BidEntry game) {
		this.taskInfo = game;
	}

	public void setParentTask(BidTaskFragment parent) {
		this.parentTask = parent;
	}

	private void fillInfoRows(View baseView) {
		FragmentActivity activity = this.getActivity();
		int index = 0;
		// Uses the same sequential row indexing as the quote rows; the camp row is added only when
		// the game has one, so the game title lands in row 3 or 4.
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "悬赏", taskInfo.title);
		String money = String.format("%s元", taskInfo.unitPrice);
		ItemViewUtils.bindAttrItemStyled(activity, baseView, index++, "悬赏价", null, null, money,
				Integer.valueOf(Color.RED));
		String area = String.format("%s/%s", taskInfo.buyerServer, taskInfo.buyerRegion);
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "区服", area);

		GameConfig game = GameApp.getLiveRoomManager(null).findGame(taskInfo.gameId);
		if (game.hasZhenYing()) {
			ItemViewUtils.bindAttrItem(activity, baseView, index++, "阵营", taskInfo.buyerZhenying);
		}
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "游戏", game.title);
	}

	private void fillQuoteRow(View baseView, int sourceIndex) {
		// Position 0 is the header row, so list position 1 maps to quote 0.
		GoodsInfo.BidEntry quote = quoteList.getQuote(sourceIndex - 1);

		TextView titleView = (TextView) baseView.findViewById(R.id.title);
		titleView.setText("竞标者: " + quote.sellerName);

		Button clickView = (Button) baseView.findViewById(R.id.select_bid_btn);
		clickView.setTag(quote);
		clickView.setOnClickListener(itemClickListener);

		FragmentActivity activity = this.getActivity();
		int index = 0;
		ItemViewUtils.bindAttrItemStyled(activity, baseView, index++, "报价", null, null,
				String.format("%s元", quote.unitPrice), Integer.valueOf(Color.RED));
		ItemViewUtils.bindAttrItem(activity, baseView, index++, "内容", quote.content);

		// A DD quote adds a type row and an expected time row; for example price, content, type,
		// time, credit and date give index 6 and show every row.
		if (quote.saleType == SaleType.SaleType_DD) {
			ItemViewUtils.bindAttrItem(activity, baseView, index++, "类型", ddTypeName);
			int finish = MoneyUtil.toInt(quote.finish);
			String finishText = ResponseUtil.formatTime(finish);
			ItemViewUtils.bindAttrItem(activity, baseView, index++, "预期耗时", finishText);
		} else {
			ItemViewUtils.bindAttrItem(activity, baseView, index++, "类型", normalTypeName);
		}

		// the credit label and the rank stars share one row
		ItemViewUtils.bindAttrItem(activity, baseView, index, "信用等级", "");
		int rank = MoneyUtil.toInt(quote.sellerCredit);
		ItemViewUtils.setRankStars(activity, baseView, index++, rank);
        ItemViewUtils.bindAttrItem(activity, baseView, index++, "发布日期", quote.quoteDate);

		// show only the rows that were filled; row views have ids starting at 1015
		for (int i = 0; i < INFO_ROW_COUNT; ++i) {
			// A normal quote ends with index 5, so rows 0 to 4 stay visible and only the sixth row
			// is hidden; rows are reused, so this reset is needed on every bind.
			int visiValue = i < index ? View.VISIBLE : View.GONE;
			baseView.findViewById(i + 1015).setVisibility(visiValue);
		}
	}

	@Override
	public void onSubPageFinished(Class<?> child) {
		// Opening the detail page only sets the flag; the screen closes on the next onRefresh.
		if (child == GoodsDetailFragment.class) {
			goodsDetailShown = true;
		} else {
			loadQuotes();
		}
	}

	private class QuoteAdapter extends BaseAdapter {
		private static final int TYPE_HEADER = 0;

		private static final int TYPE_ITEM = 1;

		private static final int TYPE_EXTRA = 2;

		public QuoteAdapter() {
		}

		@Override
		public int getCount() {
			// One extra slot for the header row, so an empty quote list still shows the task
			// summary.
			return quoteList.getCount() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Returns 2, which covers the header and item types used by getItemViewType.
			return TYPE_EXTRA;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_HEADER;
			} else {
				return TYPE_ITEM;
			}
		}

		private void bindRow(View row, int position) {
			switch (getItemViewType(position)) {
			// The header's content is filled once when the row is created, so binding it again
			// does nothing.
			case TYPE_HEADER:
				break;
			case TYPE_ITEM:
				fillQuoteRow(row, position);
				break;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views only come back for the same view type, so a reused view already has
			// the right structure and only needs binding.
			if (convertView == null) {
				convertView = createRow(position);
			}

			bindRow(convertView, position);
			return convertView;
		}

		private View createRow(int position) {
			FragmentActivity activity = BidQuotesDetailFragment.this.getActivity();
			// Position 0 gets the task summary layout; every other position gets a title item
			// followed by the empty attribute row pool that fillQuoteRow fills.
			if (getItemViewType(position) == TYPE_HEADER) {
				return buildQuoteRowView();
			} else {
				return buildTitleRowView();
			}
		}
	}

	LinearLayout createInfoLayout() {
		LinearLayout infoLayout = new LinearLayout(getActivity());
		// ListView rows need AbsListView layout params, with full width and height set by content.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		infoLayout.setLayoutParams(lp);

		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setVisibility(View.VISIBLE);
		return infoLayout;
	}

	private View buildQuoteRowView() {
		LinearLayout infoLayout = this.createInfoLayout();

		this.fillInfoRows(infoLayout);
		return infoLayout;
	}

	private View buildTitleRowView() {
		FragmentActivity activity = BidQuotesDetailFragment.this.getActivity();
		LinearLayout infoLayout = this.createInfoLayout();
		infoLayout.addView(
				LayoutInflater.from(BidQuotesDetailFragment.this.getActivity()).inflate(R.layout.bid_quoteinfo_titleitem, null));

		LayoutInflater inflater = LayoutInflater.from(BidQuotesDetailFragment.this.getActivity());
		// Builds the full row pool up front, because fillQuoteRow only fills and hides existing
		// rows and never adds new ones.
		for (int i = 0; i < INFO_ROW_COUNT; ++i) {
			ItemViewUtils.addAttrItem(activity, infoLayout, inflater, i);
		}

		return infoLayout;
	}

}
