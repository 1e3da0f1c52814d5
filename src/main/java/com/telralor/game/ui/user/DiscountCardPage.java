/*
 * Shows a host fragment's coupon list in a pull-to-refresh view and swaps to an error panel when
 * the list is empty. createView inflates the layout and builds the list hidden, with load-more
 * off. loadOnce then creates a CouponListLoader whose query state depends on cardType, and loads
 * the first page. The loader reports back through onDataLoaded, which clears the loading
 * indicators, picks list or error panel by item count, and refreshes the adapter that reads
 * straight from the loader. loadCards uses both listController and cardList, so createView and
 * then loadOnce must run before any refresh.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.account2.Coupon;
import com.telralor.game.master.account2.CouponListLoader;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;

public class DiscountCardPage implements DataLoadListener {

	/**
	 * MODE_DEFAULT selects loader state 1; MODE_OTHER, or any other value, selects state 4.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_OTHER = 1;

	private FragmentRoot host;
	View rootView;
	PullRefreshController listController;

	DiscountCardAdapter adapter;
	CouponListLoader cardList;
	int cardType = MODE_DEFAULT; // 卡券类型
	/**
	 * Set by the first loadOnce so that later calls do not start another request.
	 */
	boolean loaded = false;

	public DiscountCardPage(FragmentRoot host, int cardType) {
		this.host = host;
		this.cardType = cardType;
	}

	public View createView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_discountcard_listview,
				container, false);
		setupViews();
		return rootView;
	}

	void setupViews() {
		this.setupList();
	}

	// 初始化卡券列表
	void setupList() {
		PullToRefreshListView listView = (PullToRefreshListView) rootView
				.findViewById(R.id.discount_card_lv);
		this.listController = new PullRefreshController(listView) {
			@Override
			public void onRefresh(PullRefreshMode.OnRefreshListener direction) {
				DiscountCardPage.this.refresh();
			}
		};
		// Kept hidden until the first result decides between the list and the error panel.
		this.listController.setVisibility(View.INVISIBLE);
		// Only first pages are ever fetched: refresh and requestData both pass true to loadCards.
		this.listController.setLoadMoreEnabled(false);

		adapter = new DiscountCardAdapter();
		this.listController.setAdapter(adapter);
	}

	void requestData() {
		this.cardList = new CouponListLoader();
		this.cardList.setListener(this);

		// 按卡券类型选择查询状态
		int state = (this.cardType == MODE_DEFAULT) ? 1 : 4;
		// For example, cardType 0 gives state 1 and cardType 1 gives state 4.
		this.cardList.setState(state);

		this.loadCards(true);
	}

	void loadCards(boolean bFirstPage) {
		// A pull refresh already shows the list's own spinner, so the host's loading view is shown
		// only for loads not started by a pull, such as the first one.
		if (this.listController.isRefreshing() == false) {
			this.host.showLoading(true, false);
		}

		this.cardList.load(bFirstPage);
	}

	public void refresh() {
		this.loadCards(true);
	}

	@Override
	public boolean isActive() {
		return this.host.isActive();
	}

	/**
	 * Visibility comes only from cardList.getCount(): zero items hides the list with GONE and
	 * shows error_info_ll, and one or more does the reverse.
	 */
	@Override
	public void onDataLoaded(Object orderCards, boolean bLoadOK) {
		this.host.showLoading(false, false);

		if (this.listController.isRefreshing()) {
			this.listController.onRefreshComplete();
		}

		boolean bShowList = (this.cardList.getCount() > 0);
		this.listController.setVisibility((bShowList ? View.VISIBLE : View.GONE));
		LinearLayout viewError = (LinearLayout) rootView.findViewById(R.id.error_info_ll);
		viewError.setVisibility((bShowList ? View.GONE : View.VISIBLE));
		if (bShowList) {
			// The adapter has no copy of the data, so this notify is what makes rows pick up the
			// loader's new count and items.
			adapter.notifyDataSetChanged();
		}
	}

	private View.OnClickListener clickListener;

	/**
	 * Created lazily and shared by every row; the clicked row's position comes from the tag that
	 * bindView stores on the item view.
	 */
	public View.OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Coupon card = cardList.getCoupon(position);
					onCardSelected(card);
				}
			};
		}
		return clickListener;
	}

	private void onCardSelected(Coupon card) {

	}

	/**
	 * Every call reads the current loader; the count is 0 until requestData has created cardList.
	 */
	private class DiscountCardAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getCard(position);
		}

		@Override
		public int getCount() {
			return (cardList == null ? 0 : cardList.getCount());
		}

		public Coupon getCard(int pos) {
			return cardList.getCoupon(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View createItemView() {
			LayoutInflater inflater = LayoutInflater.from(host.getActivity());
			View view = inflater.inflate(R.layout.discount_card_one_item, null);
			return view;
		}

		/**
		 * Fills title, use condition and validity text, then the status mark; a recycled view is
		 * fully reset because the mark's visibility and the date text are set on every path.
		 */
		private void bindView(View view, int pos) {
			Coupon card = getCard(pos);

			TextView textView = (TextView) view
					.findViewById(R.id.discount_title);
			textView.setText(card.title);

			textView = (TextView) view.findViewById(R.id.discount_subtitle);
			textView.setText(card.useCondition);

			textView = (TextView) view.findViewById(R.id.use_date);
			// An empty endDate shows the permanent-validity text instead of an end date.
			if (card.endDate.length() > 0) {
				textView.setText("有效期至:" + card.endDate);
			} else {
				textView.setText("永久有效");
			}

			// An expired coupon takes precedence and shows the outdated icon. Otherwise a
			// non-empty useDate replaces the validity text and shows the used icon. In every other
			// case the mark is INVISIBLE, so it keeps its layout space.
			boolean bShow = false;
			View markView = view.findViewById(R.id.discount_card_mark_ll);
			ImageView imgView = (ImageView) markView
					.findViewById(R.id.discount_card_mark_img);
			if (card.expired) {
				imgView.setImageResource(R.drawable.coupon_outdate);
				bShow = true;
			} else if (card.useDate.length() > 0) {
				textView.setText(card.useDate);
				imgView.setImageResource(R.drawable.coupon_used);
				bShow = true;
			}

			markView.setVisibility((bShow ? View.VISIBLE : View.INVISIBLE));
			// Read back as an Integer by the shared click listener.
			view.setTag(pos);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View itemView;
			// Reuses the recycled row when given one; either way the row is rebound for this
			// position.
			if (view != null) {
				itemView = view;
			} else {
				itemView = createItemView();
			}
			bindView(itemView, position);
			return itemView;
		}
	}

	/**
	 * Only the first call starts a request; later reloads go through refresh.
	 */
	public void loadOnce() {
		if (this.loaded) return;
		this.loaded = true;
		this.requestData();
	}
}
