/*
 * Shows a pull-to-refresh list of the coupons whose ids are held by the CouponManager passed to
 * setSelection, lets the user tick one, and on submit sums the ticked coupons' discountPrice and
 * reports the ids and total to the listener before going back. setSelection and setPreselected
 * have to be called before the view is created. createView reads couponSelection when it starts
 * loading, and restoreSelection reads selectedIds each time data arrives. The loader calls back
 * onDataLoaded. That callback switches between the list, the error panel and the submit button,
 * and re-applies the preselected ids.
 */
package com.telralor.game.ui.buy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.Coupon;
import com.telralor.game.master.account2.CouponListLoader;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.order.CouponManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UseCouponFragment extends FragmentRoot implements DataLoadListener {

    View rootView;
    PullRefreshController refreshController;
    CouponAdapter couponAdapter;
    CouponListLoader couponList;
    OnClickListener itemClickListener;

    /**
     * Supplies the coupon ids to load, and is used again on submit to look up each selected id's
     * discountPrice.
     */
    CouponManager couponSelection;
    /**
     * Upper bound for the selected total, compared in whole cents on submit.
     */
    float maxAmount = 0;

    /**
     * Ids to show as ticked; they are matched against the loaded coupons on every load, not only
     * the first.
     */
    String[] selectedIds = null;
    CouponSelectListener selectListener = null;
    public void setSelectListener(CouponSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is kept because the submit button, error panel and list are all looked up from
        // it later.
        View view = rootView = inflater.inflate(R.layout.use_mycoupon_fgt, container, false);
        setupTitleBar();
        // setupListView has to run before loadCoupons, because loadCoupons can call onDataLoaded
        // right away and that uses refreshController and couponAdapter.
        initViews();
        return view;
    }

    @Override
    public void onRefresh(int nFlag) {
        // The title bar is rebuilt from the activity whenever the fragment is refreshed.
        setupTitleBar();
    }

    void initViews() {
        setupListView();
        bindSubmitButton();
        loadCoupons();
    }

    private void bindSubmitButton() {
        rootView.findViewById(R.id.use_my_coupon_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                float amount = 0;
                // getSelectedIds returns null when nothing is ticked, so amount stays 0 and null
                // is passed on.
                String[] ids = couponAdapter.getSelectedIds();
                if (ids != null) {
                    for (int i = 0; i < ids.length; ++i) {
                        // Each id is resolved through couponSelection, so every loaded id must
                        // also exist there; for example, ticked coupons worth 5.0 and 3.5 give
                        // 8.5.
                        amount += couponSelection.findCoupon(ids[i]).discountPrice;
                    }
                }

                // Both sides are truncated to whole cents, so float noise below a cent is ignored:
                // 10.004 becomes 1000 and equals a maxAmount of 10.
                if ((int) (amount * 100) > (int) (maxAmount * 100)) {
                    ToastUtil.show(getActivity(),
                            "您使用的优惠券总额超过" + MoneyUtil.formatMoney(maxAmount, false) + "元");
                }
                if (selectListener != null) {
                    // Over the limit, the listener is still called after the toast, with the same
                    // ids and amount.
                    selectListener.onCouponsSelected(ids, amount);
                }
                // Closes this screen through the activity's normal back handling.
                getActivity().onBackPressed();
            }
        });
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());

        titleBar.showBackButton();
        titleBar.setTitle("可使用的卡券");
        titleBar.setRightVisible(false);
    }

    void setupListView() {
        PullToRefreshListView listView = (PullToRefreshListView) this.rootView.findViewById(R.id.discount_card_lv);

        // A pull gesture always reloads from the start through onListRefresh.
        refreshController = new PullRefreshController(listView) {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener listener) {
                onListRefresh();
            }
        };

        // The list stays hidden until onDataLoaded decides between the list and the error panel;
        // load-more is off because every reload passes true.
        refreshController.setVisibility(View.INVISIBLE);
        refreshController.setLoadMoreEnabled(false);
        couponAdapter = new CouponAdapter();
        refreshController.setAdapter(couponAdapter);
    }

    void loadCoupons() {
        couponList = new CouponListLoader();
        couponList.setListener(this);

        // A null manager counts as zero coupons.
        int nCount = couponSelection == null ? 0 : couponSelection.getCount();

        if (nCount > 0) {
            String[] couponIds = new String[nCount];
            for (int i = 0; i < nCount; ++i) {
                couponIds[i] = couponSelection.getCoupon(i).couponId;
            }
            // The loader is limited to the manager's ids, so only coupons the order offered are
            // listed.
            couponList.setCouponIds(couponIds);
            reloadCoupons(true);
        }
        else {
            // With no ids, no request is made, and the empty or error layout is chosen straight
            // away from the loader's own count.
            onDataLoaded(null, true);
        }
    }

    void reloadCoupons(boolean bFirst) {
        // The loading overlay is skipped during a pull refresh because the pull indicator already
        // shows progress.
        if (!refreshController.isRefreshing()) {
            showLoading(true, false);
        }
        couponList.load(bFirst);
    }

    private void onListRefresh() {
        reloadCoupons(true);
    }

    @Override
    public void onDataLoaded(Object result, boolean bSucc) {
        // Both the overlay and the pull indicator are cleared whether the load succeeded or not.
        showLoading(false, false);
        if (refreshController.isRefreshing()) {
            refreshController.onRefreshComplete();
        }

        // Only the loader's count decides the layout; bSucc is not consulted.
        boolean hasData = couponList.getCount() > 0;

        refreshController.setVisibility(hasData ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.error_info_ll).setVisibility(hasData ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.use_my_coupon_btn_ll).setVisibility(hasData ? View.VISIBLE: View.GONE);

        if (hasData) {
            // Earlier taps are dropped and the preselected ids are matched by couponId again,
            // because a reload can change the row positions.
            couponAdapter.restoreSelection();
            couponAdapter.notifyDataSetChanged();
        }
    }

    public OnClickListener getItemClickListener() {
        // Created once and shared by every row; the row's position comes from the tag that
        // bindItem sets.
        if (this.itemClickListener == null) {

            this.itemClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds a boxed int position, which the cast unboxes.
                    int pos = (int) view.getTag();
                    Coupon coupon = couponList.getCoupon(pos);
                    onCouponClicked(coupon);
                }
            };
        }
        return this.itemClickListener;
    }

    private void onCouponClicked(Coupon coupon) {
    }

    /**
     * maxAmount limits the total on submit; couponSelection is the source of the ids and prices.
     */
    public void setSelection(float maxAmount, CouponManager couponSelection) {
        this.maxAmount = maxAmount;
        this.couponSelection = couponSelection;
    }

    /**
     * Stored until the next onDataLoaded, where restoreSelection applies it.
     */
    public void setPreselected(String[] ids) {
        selectedIds = ids;
    }

    /**
     * Selection is keyed by row position with the value true, so it is only valid until the rows
     * change.
     */
    private class CouponAdapter extends BaseAdapter {

        private HashMap<Integer, Boolean> selectedPositions = new HashMap<Integer, Boolean>();

        @Override
        public Object getItem(int position) {
            return getCoupon(position);
        }

        public void restoreSelection() {
            selectedPositions.clear();
            if (selectedIds == null) {
                return;
            }
            // couponList is null until loadCoupons runs.
            if (couponList == null) {
                return;
            }

            int nCount = getCount();
            // Every matching preselected id is added after the old positions are cleared, so
            // several can be selected here even though tapping allows only one.
            for (int i = 0; i < UseCouponFragment.this.selectedIds.length; ++i) {
                String id = UseCouponFragment.this.selectedIds[i];

                for (int j = 0; j < nCount; ++j) {
                    Coupon coupon = getCoupon(j);
                    if (coupon.couponId.equals(id)) {
                        // A preselected id repeated twice maps to the same position, so the map
                        // keeps a single entry.
                        selectedPositions.put(j, true);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Reports 0 rows before the loader exists.
            return couponList == null ? 0 : couponList.getCount();
        }

        public Coupon getCoupon(int pos) {
            return couponList.getCoupon(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView() {
            // Inflated without a parent; the ListView attaches it.
            return LayoutInflater.from(getActivity()).inflate(R.layout.discount_card_one_item, null);
        }

        private void bindItem(View view, final int pos) {
            Coupon coupon = getCoupon(pos);

            TextView title = (TextView)view.findViewById(R.id.discount_title);
            title.setText(coupon.title);

            TextView subTitle = (TextView)view.findViewById(R.id.discount_subtitle);
            subTitle.setText(coupon.useCondition);

            TextView endDate = (TextView)view.findViewById(R.id.use_date);
            String strDate = "永久有效";
            // An empty endDate shows the fixed no-expiry text; otherwise the date is shown after
            // the expiry prefix.
            if (coupon.endDate.length() > 0) {
                strDate = "有效期至:" + coupon.endDate;
            }
            endDate.setText(strDate);

            CheckBox checkbox = (CheckBox)view.findViewById(R.id.select_coupon);
            // The checkbox state is always set from the map, because recycled rows keep the
            // previous row's state.
            checkbox.setChecked(isItemChecked(pos));

            View select_coupon_ll = view.findViewById(R.id.select_coupon_ll);
            select_coupon_ll.setVisibility(View.VISIBLE);
            select_coupon_ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the checkbox area toggles only this row; the row click listener
                    // below is separate.
                    setItemChecked(pos, !isItemChecked(pos));
                }
            });

            // The position tag is read by the shared item click listener.
            view.setTag(pos);
            view.setOnClickListener(getItemClickListener());
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            // A recycled view is reused and rebound in full.
            if (view == null) {
                view = createItemView();
            }
            bindItem(view, pos);
            return view;
        }

        void setItemChecked(int pos, boolean isChecked) {
            // Only a real change resets the map, so at most one row stays ticked: with row 2
            // ticked, tapping row 5 leaves {5}, and tapping 5 again leaves the map empty.
            if (isChecked != isItemChecked(pos)) {
                selectedPositions.clear();
                if (isChecked) {
                    selectedPositions.put(pos, true);
                }
                else {
                    selectedPositions.remove(pos);
                }
                // The list is redrawn so the previously ticked row's checkbox is cleared.
                this.notifyDataSetChanged();
            }
        }

        boolean isItemChecked(int pos) {
            Boolean isChecked = selectedPositions.get(pos);
            // A position missing from the map counts as unticked.
            return isChecked != null && isChecked;
        }

        public String[] getSelectedIds() {
            int nCount = selectedPositions.size();
            // Null rather than an empty array signals that nothing is selected.
            if (nCount == 0) {
                return  null;
            }

            String[] selectedIds = new String[nCount];
            int i = 0;
            // Ids come out in HashMap iteration order, not row order.
            Iterator iter = selectedPositions.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                boolean isChecked = (boolean) entry.getValue();
                if (isChecked) {
                    int pos = (int) entry.getKey();
                    // Every stored value is true, so every array slot is filled.
                    selectedIds[i++] = getCoupon(pos).couponId;
                }
            }

            return selectedIds;
        }
    }
}
