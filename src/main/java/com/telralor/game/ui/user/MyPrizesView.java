/*
 * Prize list screen: a pull-to-refresh list of the user's prizes loaded by PrizeListLoader, with
 * an empty-state hint when there are none. createView builds the list and calls lazyLoad, which
 * creates the loader and requests the first load. onSubPageFinished clears dataRequested, so the
 * next onRefresh reloads. Loader results arrive in onDataLoaded, which hides the loading overlay,
 * ends any pull refresh and switches between the list and the empty hint. Each unclaimed row's
 * button opens ClaimPrizeFragment for that prize.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.PrizeInfo;
import com.telralor.game.master.account2.PrizeListLoader;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

// 我的奖品
public class MyPrizesView extends FragmentRoot implements BidListener, DataLoadListener {

    View rootView;

    PrizeListLoader prizeData;
    PrizeListAdapter prizeAdapter;
    PullRefreshController listController;
    private View.OnClickListener itemClickListener;
    /**
     * Passed to the loader as its state; it is reset to -1 in createView and not changed anywhere
     * else in this class.
     */
    int selectedIndex = -1;
    /**
     * Guards against repeated loads: lazyLoad and onRefresh set it when they start a load, and
     * onSubPageFinished clears it.
     */
    boolean dataRequested = false;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.my_discountcard_listview, container, false);

        this.selectedIndex = -1;

        this.setupTitleBar();
        // showEmptyHint also creates listController through setupList, so it must run before
        // lazyLoad, which uses the controller.
        this.showEmptyHint();

        lazyLoad();

        return rootView;
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("我的奖品");
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a pull refresh is running so that two loads do not overlap.
                if (!listController.isRefreshing()) {
                    refresh();
                }
            }
        });
    }

    @Override
    public void onRefresh(int retryFlag) {
        setupTitleBar();

        // Reloads only after onSubPageFinished has cleared the flag; any other refresh leaves the
        // data as it is.
        if (!dataRequested) {
            dataRequested = true;
            refresh();
        }
    }

    void showEmptyHint() {
        TextView tv = rootView.findViewById(R.id.error_info);
        tv.setText("您当前还没有奖品哦!");
        this.setupList();
    }

    void setupList() {
        final PullToRefreshListView listview = rootView.findViewById(R.id.discount_card_lv);
        // Pulling the list triggers the same reset load as the title bar icon. Load-more is off
        // and requestData is only called with true, so every load resets the list.
        listController = new PullRefreshController(listview) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener listener) {
                refresh();
            }
        };
        // Kept invisible until onDataLoaded decides between the list and the empty hint.
        listController.setVisibility(View.INVISIBLE);
        listController.setLoadMoreEnabled(false);

        prizeAdapter = new PrizeListAdapter();
        listController.setAdapter(prizeAdapter);
    }

    void loadPrizes() {
        // Creates the loader and registers this screen for its results before the first request is
        // made.
        this.prizeData = new PrizeListLoader();
        this.prizeData.setListener(this);
        this.prizeData.setState(this.selectedIndex);

        this.requestData(true);
    }

    void requestData(boolean reset) {
        // The full-screen loading overlay is skipped during a pull refresh, which has its own
        // indicator.
        if (!listController.isRefreshing()) {
            showLoading(true, false);
        }

        this.prizeData.load(reset);
    }

    public void refresh() {
        requestData(true);
    }

    @Override
    public void onDataLoaded(Object orgData, boolean bLoadDataSuccess) {
        showLoading(false, false);
        if (listController.isRefreshing()) {
            listController.onRefreshComplete();
        }

        // The choice between list and empty hint rests only on the loader's row count.
        boolean bValidData = (prizeData.getCount() > 0 ? true : false);

        listController.setVisibility(bValidData ? View.VISIBLE : View.GONE);
        LinearLayout layout = rootView.findViewById(R.id.error_info_ll);
        layout.setVisibility(bValidData ? View.GONE : View.VISIBLE);

        if (bValidData) {
            // The adapter is notified only when rows exist; with none, the list is hidden.
            prizeAdapter.notifyDataSetChanged();
        }
    }

    public void lazyLoad() {
        if (!this.dataRequested) {
            this.dataRequested = true;
            loadPrizes();
        }
    }

    @Override
    public void onSubPageFinished(Class<?> pageClass) {
        this.dataRequested = false;
    }

    /**
     * The claim screen is given this fragment as its navigator; onSubPageFinished clears
     * dataRequested, so a later onRefresh loads the list again.
     */
    private void openClaim(PrizeInfo prize) {
        ClaimPrizeFragment f = new ClaimPrizeFragment();
        f.setPrize(prize);
        f.setNavigator(this);
        FragmentNavigator.navigate(this, f, 0, false);
    }

    private class PrizeListAdapter extends BaseAdapter {

        private View.OnClickListener claimListener = null;

        @Override
        public Object getItem(int i) {
            return getPrize(i);
        }

        @Override
        public int getCount() {
            // Returns zero before the loader exists, so the list can be bound to the adapter
            // before any load.
            return  (prizeData == null ? 0 : prizeData.getCount());
        }

        public PrizeInfo getPrize(int position) {
            return prizeData.getPrize(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private View inflateItemView() {
            return LayoutInflater.from(getActivity()).inflate(R.layout.prize_one_item, null);
        }

        /**
         * Fills one row from the prize at position: icon, titles, quantity, game text, expiry,
         * source and claim state.
         */
        private void bindItem(View view, int position) {
            PrizeInfo prize = getPrize(position);
            // 游戏图标
            ImageView iv = view.findViewById(R.id.game_image);
            // The icon is looked up by name as the drawable "game_" plus the game code, and an
            // empty game hides it.
            if (prize.game.length() > 0) {
                iv.setImageResource(DeviceUtil.getResourceId(
                        getActivity(), "drawable", "game_" + prize.game));

                iv.setVisibility(View.VISIBLE);

            } else {
                iv.setVisibility(View.GONE);
            }

            // 标题
            TextView tv = view.findViewById(R.id.prize_title);
            tv.setText(prize.title);

            tv = view.findViewById(R.id.prize_sub_title);
            tv.setText(prize.subtitle);

            // 数量
            if (MoneyUtil.parseCents(prize.qty) > 0) {
                tv = view.findViewById(R.id.qty_info);
                tv.setText("×" + prize.qty);
            }

            // 游戏名
            if (prize.prizeType == 1) {
                tv = view.findViewById(R.id.game_server_info);
                tv.setText((prize.game.length() > 0 ? GameApp.getLiveRoomManager(null).resolveUrl(prize.game) : ""));
            }

            // 日期
            View layout = view.findViewById(R.id.date_info_ll);
            // Claimed prizes hide the expiry line; unclaimed ones show their end date.
            if (prize.isClaimed()) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                tv = layout.findViewById(R.id.date_info);
                tv.setText(String.format("有效期至:%s", prize.endDate));
            }

            // 来源
            tv = view.findViewById(R.id.prize_from);
            tv.setText(prize.getPrizeFromName());

            // 状况
            int status = prize.getSendState();
            // Send state 2 swaps the claim area for the prize mark; for claimed prizes, states 0
            // to 3 pick the text of the disabled button.
            boolean claimed = (status == 2);
            Button btn = view.findViewById(R.id.btn_claim);
            // The position stored in the tag is how the shared claim listener finds the prize.
            btn.setTag(position);
            if (!prize.isClaimed()) {
                btn.setEnabled(true);
                btn.setText("兑奖");
                btn.setOnClickListener(getClaimListener());

            } else {
                btn.setEnabled(false);
                if (status == 0) {
                    btn.setText("等待处理");

                } else if (status == 1) {
                    btn.setText("处理中");

                } else if (status == 2 || status == 3) {
                    btn.setText("已完成");
                }
            }

            view.findViewById(R.id.claim_ll).setVisibility(claimed ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.prize_mark_ll).setVisibility(claimed ? View.VISIBLE : View.GONE);

            view.setTag(position);
        }

        /**
         * A recycled row is rebound by bindItem, and a new one is inflated from prize_one_item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateItemView();
            }

            bindItem(convertView, position);
            return convertView;
        }

        /**
         * Created once per adapter and shared by every row; the clicked button's tag gives the
         * index, so a tag of 3 opens the claim screen for getPrize(3).
         */
        private View.OnClickListener getClaimListener() {
            if (claimListener == null) {
                claimListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int)v.getTag();
                        PrizeInfo prize = getPrize(index);
                        openClaim(prize);
                    }
                };
            }

            return claimListener;
        }
    }
}
