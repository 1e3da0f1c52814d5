/*
 * Shows the bids the current user has joined, loaded through a BidListPage in mode 1 with this
 * fragment as its listener. createView inflates the layout, builds the title bar and list adapter,
 * then starts the load behind a loading indicator. The model reports back through onDataLoaded,
 * which hides the indicator, switches between the list and the error panel, and copies the model's
 * count into the adapter. Each row shows the bid's details and a button whose label comes from the
 * user's own quote, if one is found. Tapping the row or the button opens BidQuoteFragment for that
 * bid.
 */
package com.telralor.game.ui.main.bid;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.bid.BidListPage;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

public class MyParticipateBidsFrag extends  FragmentRoot implements BidListener, DataLoadListener {

	/**
	 * Created on the first loadBids call and null before it, which is why the adapter guards its
	 * count against null.
	 */
	BidListPage bidModel;
    ListView listView;
    /**
     * Keeps its own item count instead of reading the model live, so new data appears only after
     * refreshCount runs in onDataLoaded.
     */
    ParticipateBidsAdapter adapter;
    View rootView;

	@Override
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                     @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; listView and the error panel are both
        // looked up from this root later.
        rootView = inflater.inflate(R.layout.listview_common, container, false);
		setupTitleBar();
		initListView();
		// Runs last because onDataLoaded, reached through the model's listener, uses the listView
		// and adapter that initListView has just set.
		loadBids();

		return rootView;
	}

	@Override
	public void onRefresh(int postion) {
		// Only rebuilds the title bar; returning to this page does not reload the bids.
		setupTitleBar();
	}

	@Override
    public void onSubPageFinished(Class<?> cls) {}

    void setupTitleBar() {
        TitleBar bar = new TitleBar(getActivity());
        bar.setTitle("\u6211\u7ade\u6807\u7684\u60ac\u8d4f");
        bar.showBackButton();
        bar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void initListView() {

        setupTitleBar();

        listView = (ListView) rootView.findViewById(R.id.product_game_lv);
        adapter = new ParticipateBidsAdapter();
        listView.setAdapter(adapter);
    }

    private void setupItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private void loadBids() {
        showLoading(true, false);

        // The model is built once and reused, so each later call repeats load(true) on the same
        // BidListPage.
        if (bidModel == null) {
            bidModel = new BidListPage();
            bidModel.setMode(1);
            bidModel.setListener(this);
        }

        bidModel.load(true);
    }

    /**
     * The result depends only on the model's count, not on succ. With a count of 3 the list is
     * shown and the adapter refreshed; with 0 the list is hidden and goods_error_info_ll is shown.
     */
    @Override
	public void onDataLoaded(Object tag, boolean succ) {
            showLoading(false, false);
            int bidCount = bidModel.getCount();

            boolean hasItems = bidCount > 0;
            listView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.goods_error_info_ll).setVisibility( hasItems ? View.GONE : View.VISIBLE);

            if (hasItems) {
                // Must come before notifyDataSetChanged, because getCount returns the cached
                // itemCount; without it the list would redraw with the old count.
                adapter.refreshCount();
                adapter.notifyDataSetChanged();
            }
	}

    /**
     * Serves rows straight from bidModel by position, up to itemCount.
     */
    private class ParticipateBidsAdapter extends BaseAdapter {
        private static final int TYPE_BID = 0;
        private static final int TYPE_EMPTY = 1;
        int itemCount = 0;

        /**
         * Shared by every row; it reads the BidEntry that bindView stored in the clicked view's
         * tag, so the button and the row container open the same bid.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsInfo.BidEntry item = (GoodsInfo.BidEntry)v.getTag();
                openQuote(item);
            }
        };

        /**
         * bidModel may still be null here; initListView creates this adapter before loadBids builds
         * the model, so the count starts at zero.
         */
        public ParticipateBidsAdapter() {
            refreshCount();
        }

        private void refreshCount() {
            // Gives 0 while the model is not yet built, which is the case when the constructor
            // runs from initListView.
            itemCount = bidModel == null ? 0 : bidModel.getCount();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            return itemCount;
        }
        /**
         * Valid only for positions below the model's count, which the cached itemCount keeps the
         * list within.
         */
        public GoodsInfo.BidEntry getBid(int position) {
            return bidModel.getBid(position);
        }

        @Override
        public Object getItem(int position) {
            return getBid(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private void openQuote(GoodsInfo.BidEntry item) {

            BidQuoteFragment quoteFrag = new BidQuoteFragment();
            quoteFrag.setTaskInfo(item);

            // set callback
            quoteFrag.setResultCallback(MyParticipateBidsFrag.this);

            // open
            FragmentNavigator.navigate(MyParticipateBidsFrag.this, quoteFrag, 0, false);
        }

        /**
         * The position is not used; every row inflates the same bid_join_view layout with no
         * parent.
         */
        private View createItemView(int position) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            return inflater.inflate(R.layout.bid_join_view, null);
        }
        /**
         * Rows are recycled, so every field, tag and the button label are set again on each bind
         * to stop a reused view from showing an earlier bid.
         */
        public void bindView(View v, int position) {
            GoodsInfo.BidEntry bid = getBid(position);

            v.setTag(bid);

            TextView titleView = (TextView)v.findViewById(R.id.bid_title);
            titleView.setText(bid.getTitle());

            TextView priceView = (TextView)v.findViewById(R.id.bid_price);
            priceView.setText("\u60ac\u8d4f\u4ef7: " + bid.getPrice());

            TextView additionalInfoView = (TextView)v.findViewById(R.id.bid_additionalInfo);
            additionalInfoView.setText(bid.getAdditionalInfo());

            TextView summaryView = (TextView)v.findViewById(R.id.bid_summary);
            String desc = bid.content;
            // Empty content shows a fixed placeholder; any other content is shortened by
            // MoneyUtil.truncate with a limit of 20.
            desc = desc.equals("") ? "\u65e0" : MoneyUtil.truncate(desc, 20);
            summaryView.setText("\u5185\u5bb9: " +  desc);

            Button quotePriceBtn = (Button)v.findViewById(R.id.view_mybid_result_btn);
            quotePriceBtn.setTag(bid);
            quotePriceBtn.setOnClickListener(clickListener);
            quotePriceBtn.setEnabled(true);

            bid.getQuoteCount();

                KeyValueStore myQuote = findMyQuote(bid);
                // When no quote matches, the button asks for a quote so a recycled row does not
                // show another bid's quote price.
                if (myQuote != null) {
                    // A matching quote without a quote_price entry shows "0" as the price.
                    String priceStr = myQuote.getOrDefault("quote_price", "0");
                    quotePriceBtn.setText( String.format("\u6211\u7684\u62a5\u4ef7:%s\u5143", priceStr) );
                } else {
                    quotePriceBtn.setText("\u53bb\u62a5\u4ef7");
                }

            quotePriceBtn.setOnClickListener(clickListener);

            // Tagging the container with the same bid lets a tap anywhere on the row reach
            // openQuote through the shared listener.
            View containerView = v.findViewById(R.id.bid_item_container);
            containerView.setTag(bid);
            containerView.setOnClickListener(clickListener);
        }

        /**
         * Walks the bid's quotes in order and returns the first whose quote_uuid equals the user's
         * id, or null. Studio accounts are matched by studio uuid and others by user uuid. For
         * example, with quotes carrying uuids A and B and a user uuid of B, the second quote is
         * returned; a quote without quote_uuid reads as "" and does not match.
         */
        public KeyValueStore findMyQuote(GoodsInfo.BidEntry bid) {
            KeyValueStore myQuote = null;

            int quoteCount = bid.getQuoteCount();
            // The account is read on every bind, so a new login shows up at the next redraw.
            UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
            String myQuoteUuid = userInfo.isStudio() ? userInfo.getStudioUuid() : userInfo.getUuid();

            for (int i = 0; i < quoteCount; i++) {
                KeyValueStore quote = bid.getQuote(i);

                String uuid = quote.getOrDefault("quote_uuid", "");
                if (uuid.equals(myQuoteUuid)) {
                    myQuote = quote;
                    break;
                }
            }
            return myQuote;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row is reused as is and only rebound.
            if (v == null) {
                v = createItemView(position);
            }

            bindView(v, position);
            return v;
        }
    }
}
