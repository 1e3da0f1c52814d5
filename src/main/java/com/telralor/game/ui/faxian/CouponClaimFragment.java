/*
 * Shows the coupons that can be claimed in a pull-to-refresh list and lets the user claim one from
 * a detail dialog. A CouponList loads the data and reports back through onDataLoaded, which
 * chooses between the list and an error panel. The first view creation, the pull gesture and the
 * title-bar icon all load through loadData. Rows are drawn by the inner adapter, which reads the
 * same CouponList and tags each row with its position, so one shared click listener can find the
 * coupon. A successful claim flags the coupon in memory and redraws the rows without reloading.
 */
package com.telralor.game.ui.faxian;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.prize.Coupon;
import com.telralor.game.master.prize.CouponList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.MyDiscountCardsViewPageFgt;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponClaimFragment extends FragmentRoot implements DataLoadListener {
    View rootView;
    PullRefreshController listHelper;
    CouponClaimAdapter adapter;
    /**
     * Created in initCouponList, after the adapter is already attached, so the adapter must cope
     * with this being null.
     */
    CouponList couponManager;
    private View.OnClickListener itemClickListener;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated on every createView; setupTitle, initViews and initButtons all look up children
        // in it, so it must be set first.
        rootView = inflater.inflate(R.layout.claim_coupons_listview, container, false);
        setupTitle();
        initViews();
        initButtons();
        return rootView;
    }

    @Override
    public void onRefresh(int nNoticeType) {
        setupTitle();
    }

    void initViews() {
        // The list controller must exist before the coupon load starts, because loadData and
        // onDataLoaded both call into listHelper.
        initListView();
        initCouponList();
    }

    void initButtons() {
        rootView.findViewById(R.id.view_my_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonFragmentActivity.startFragment(getActivity(), MyDiscountCardsViewPageFgt.class.getName());
            }
        });

        rootView.findViewById(R.id.coupon_instruction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResponseUtil.openUrl(getActivity(), CouponClaimFragment.this, ApiClient.staticBaseUrl + "/app_html/coupon.html");
            }
        });
    }

    void setupTitle() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.reset();
        titleBar.setTitle("可领取的卡券");
        // The right icon runs the same reload as a pull gesture.
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadCoupons();
            }
        });
    }

    void initListView() {
        PullToRefreshListView listview = (PullToRefreshListView) rootView.findViewById(R.id.discount_card_lv);
        this.listHelper = new PullRefreshController(listview) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener arg0) {
                reloadCoupons();
            }
        };
        // Keeps the list hidden until the first onDataLoaded chooses between it and the error
        // panel. Load-more is turned off, so every load replaces the whole list.
        listHelper.setVisibility(4);
        listHelper.setLoadMoreEnabled(false);

        adapter = new CouponClaimAdapter();
        listHelper.setAdapter(adapter);
    }

    void initCouponList() {
        couponManager = new CouponList();
        couponManager.setListener(this);
        loadData(true);
    }

    void loadData(boolean bload) {
        // A pull gesture already shows its own progress indicator, so the loading overlay is shown
        // only for loads started another way.
        if (!listHelper.isRefreshing()) {
            showLoading(true, false);
        }
        // The outcome arrives later in onDataLoaded.
        couponManager.load(bload);
    }

    private void reloadCoupons() {
        loadData(true);
    }

    @Override
    public void onDataLoaded(Object sender, boolean bSuccess) {
        showLoading(false, false);

        // Ends the pull animation only when one is running, whether or not the load succeeded.
        if (listHelper.isRefreshing()) {
            listHelper.onRefreshComplete();
        }

        // The choice rests only on the coupon count, not on bSuccess: with zero coupons the list
        // is hidden and error_info_ll is shown, otherwise the reverse.
        boolean bShowList = (couponManager.getCount() > 0);
        listHelper.setVisibility((bShowList) ? View.VISIBLE : View.GONE);

        LinearLayout infoLayout = (LinearLayout) rootView.findViewById(R.id.error_info_ll);
        infoLayout.setVisibility((bShowList) ? View.GONE : View.VISIBLE);

        if (bShowList) {
            adapter.notifyDataSetChanged();
        }
    }

    public View.OnClickListener getItemClickListener() {
        // Built once and shared by every row. bindItem stores the row's position as an Integer
        // tag, which this listener turns back into a coupon; for example, the row tagged 2 opens
        // couponManager.getCoupon(2).
        if (itemClickListener == null) {
            this.itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    Coupon cou = couponManager.getCoupon(position);
                    showCouponDetail(cou);
                }
            };
        }

        return itemClickListener;
    }

    private void showCouponDetail(final Coupon couCoin) {
        // Coupons already claimed today open no dialog at all.
        if (couCoin.claimedToday) {
            return;
        }
        String content = couCoin.title + "\n";
        content += couCoin.useCondition;
        NoticeDialog wnd = new NoticeDialog(getActivity(), "详情", content);
        if (couCoin.claimedToday) {
            wnd.setButtonText("确定");
        }
        // Confirming sends the claim request unless the coupon has been flagged as claimed
        // meanwhile.
        wnd.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!couCoin.claimedToday) {
                    claimCoupon(couCoin);
                }
            }
        });
        wnd.show(rootView);
    }

    private void claimCoupon(final Coupon cou) {
        // Posts the coupon id to the claim endpoint; the reply lands in the callback below.
        String url = String.format("%s/mall/index.php/Coupon/claim", ApiClient.httpsBaseUrl);
        NetRequest post = new NetRequest(url, true, 1);
        post.addParam("coupon_id", cou.couponId);

        post.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                // Ties the callback's liveness to this fragment's own isActive state.
                return CouponClaimFragment.this.isActive();
            }

            @Override
            public void onCallback(Object sender, String strResponse, boolean bSuccess) {
                // A transport failure is dropped with no message to the user.
                if (bSuccess) {
                    try {
                        JSONObject rspObj = new JSONObject(strResponse);
                        // A refusal from the server shows its msg text, or a default failure text
                        // when msg is absent.
                        if (!ResponseUtil.isSuccess(rspObj, strResponse)) {
                            String message = JsonUtil.getString(rspObj, "msg", "领取失败了!");
                            ToastUtil.show(getActivity(), message);
                        } else {
                            // The claim is recorded only on the in-memory coupon; redrawing makes
                            // its row show the claimed mark without a reload.
                            cou.claimedToday = true;
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only printed, and the user sees
                        // nothing.
                        e.printStackTrace();
                    }
                }
            }
        });
        post.send();
    }

    private class CouponClaimAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 while couponManager is still null, because the adapter is attached in
            // initListView before initCouponList creates the list.
            return (couponManager == null) ? 0 : couponManager.getCount();
        }

        @Override
        public Object getItem(int position) {
            return getCouponAt(position);
        }

        public Coupon getCouponAt(int position) {
            return couponManager.getCoupon(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView() {
            return LayoutInflater.from(getActivity()).inflate(R.layout.discount_card_one_item, null);
        }

        private void bindItem(View item, int nPosition) {
            Coupon cou = getCouponAt(nPosition);

            TextView titleView = (TextView) item.findViewById(R.id.discount_title);
            titleView.setText(cou.title);

            TextView subtitleView = (TextView) item.findViewById(R.id.discount_subtitle);
            subtitleView.setText(cou.useCondition);

            TextView useDateView = (TextView) item.findViewById(R.id.use_date);
            useDateView.setText("有效期至:" + cou.endDate);

            View markLayout = item.findViewById(R.id.discount_card_mark_ll);
            ImageView markView = (ImageView) markLayout.findViewById(R.id.discount_card_mark_img);
            boolean bShowClaim = false;
            // usable is tested first, so a coupon that is both usable and claimed today shows the
            // used mark. With neither flag set, the mark is INVISIBLE and keeps its space in the
            // row.
            if (cou.usable) {
                markView.setImageResource(R.drawable.coupon_used);
                bShowClaim = true;
            } else if (cou.claimedToday) {
                markView.setImageResource(R.drawable.coupon_claim);
                bShowClaim = true;
            }

            markLayout.setVisibility(bShowClaim ? View.VISIBLE : View.INVISIBLE);

            // The position tag is what the shared click listener reads back.
            item.setTag(Integer.valueOf(nPosition));
            item.setOnClickListener(getItemClickListener());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            // Recycled rows are reused as they are; bindItem resets every text, the mark and its
            // visibility, so nothing from the previous coupon remains.
            if (item == null) {
                item = createItemView();
            }

            bindItem(item, position);
            return item;
        }
    }
}
