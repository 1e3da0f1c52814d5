/*
 * Shows the tiers of a DepositList as a checklist, lets the user tick at most one tier that the
 * order price qualifies for, and returns its index to a GoodsDetailFragment when OK is pressed.
 * setDepositData and setDetailFragment must be called first: the adapter reads depositData for its
 * row count, and the OK handler writes to detailFragment. The choice lives in selectedIndex on the
 * fragment, with -1 meaning none, and the adapter reads it each time a row is bound.
 */
package com.telralor.game.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.DepositList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.util.MoneyUtil;

/**
 * 选择附加的保障金
 */
public class BuyGoodsExtraDepositFrag extends FragmentRoot {
    DepositList depositData;
    /**
     * Order price that is compared against each tier's minAmount to decide whether the tier can be
     * chosen.
     */
    float price;
    DepositAdapter adapter;
    GoodsDetailFragment detailFragment;
    /**
     * Index into depositData of the chosen tier, or -1 when no tier is chosen.
     */
    int selectedIndex = -1;

    View rootView;

    public void setDetailFragment(GoodsDetailFragment frag) {
        this.detailFragment = frag;
    }

    public void setDepositData(DepositList depositData, float price, int selectedDepositIndex) {
        this.depositData = depositData;
        this.price = price;
        this.selectedIndex = selectedDepositIndex;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.select_goods_extra_deposit, null);

        this.setupTitleBar();

        this.initListView();
        this.initOkButton();

        return this.rootView;
    }

    private void initListView() {
        ListView lv = (ListView) this.rootView.findViewById(R.id.deposit_lv);

        this.adapter = new DepositAdapter();
        lv.setAdapter(this.adapter);
    }

    private void initOkButton() {
        this.rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the index, possibly -1, before leaving through the activity's back
                // handling.
                BuyGoodsExtraDepositFrag.this.detailFragment.setDepositIndex(BuyGoodsExtraDepositFrag.this.selectedIndex);
                BuyGoodsExtraDepositFrag.this.getActivity().onBackPressed();
            }
        });
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("购买额外保障金");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int controlID) {
        this.setupTitleBar();
    }

    private class DepositAdapter extends BaseAdapter {

        public int getSelectedIndex() {
            return BuyGoodsExtraDepositFrag.this.selectedIndex;
        }

        @Override
        public int getCount() {
            // One row per tier and no header rows, so a row's position equals its tier index.
            return BuyGoodsExtraDepositFrag.this.depositData.getDepositCount();
        }

        @Override
        public Object getItem(int position) {
            return this.getDepositItem(position);
        }

        public DepositList.DepositTier getDepositItem(int index) {
            return BuyGoodsExtraDepositFrag.this.depositData.getDeposit(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private boolean isSelected(int index) {
            return BuyGoodsExtraDepositFrag.this.selectedIndex == index;
        }

        /**
         * The tapped checkbox is set directly. Only choosing a different tier calls
         * notifyDataSetChanged, so the previously ticked row is rebound and cleared; deselecting
         * the current tier just resets selectedIndex to -1.
         */
        private void toggleSelection(DepositList.DepositTier item, int index, CheckBox cb, boolean newSelectedValue) {
            if (item == null) {
                return;
            }

            boolean changed = false;

            cb.setChecked(newSelectedValue);
            if (newSelectedValue == false) {
                if (BuyGoodsExtraDepositFrag.this.selectedIndex == index) {
                    BuyGoodsExtraDepositFrag.this.selectedIndex = -1;
                }
            } else {
                if (BuyGoodsExtraDepositFrag.this.selectedIndex == index) {
                } else {
                    changed = true;
                    BuyGoodsExtraDepositFrag.this.selectedIndex = index;
                }
            }

            if (changed) {
                this.notifyDataSetChanged();
            }
        }

        private void bindView(View itemView, final int index) {
            final DepositList.DepositTier item = this.getDepositItem(index);
            if (item == null) {
                return;
            }

            // 如果订单原价大于某个值之后, 才可以加价
            boolean nfPriceMeet = false;
            // The price is converted to cents and minAmount is scaled by 100, so minAmount is in
            // whole units: a price of 49.99 gives 4999, which is below 5000 for a minAmount of 50,
            // so that tier is disabled.
            if (MoneyUtil.toCents(BuyGoodsExtraDepositFrag.this.price) >= item.minAmount * 100) {
                nfPriceMeet = true;
            }

            TextView tv = (TextView) itemView.findViewById(R.id.item_title);
            // extraFee is formatted through MoneyUtil, while extraDeposit is shown as stored.
            tv.setText("+" + item.extraDeposit + "保障金, 售价" + MoneyUtil.formatMoney(item.extraFee, true));

            final CheckBox cb = (CheckBox) itemView.findViewById(R.id.dd_item_cb);

            if (nfPriceMeet) {
                itemView.setEnabled(true);
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DepositAdapter.this.toggleSelection(item, index, cb, !DepositAdapter.this.isSelected(index));
                    }
                });
            }
            else {
                // Recycled views are enabled again above, so a row disabled once is enabled
                // when it later shows a tier that is allowed.
                itemView.setEnabled(false);
                // Both listeners are cleared so that a disabled row cannot change the selection.
                cb.setOnClickListener(null);
                itemView.setOnClickListener(null);
            }

            // The tick follows selectedIndex even on a disabled row, so a preselected tier still
            // shows as chosen.
            if (this.isSelected(index)) {
                cb.setChecked(true);
            }
            else {
                cb.setChecked(false);
            }

            View itemContainer = itemView.findViewById(R.id.item_content_container);
            itemContainer.setVisibility(View.VISIBLE);

            TextView contentTv = (TextView) itemView.findViewById(R.id.item_content);
            contentTv.setText("订单原价必须满" + item.minAmount + "元");

            // Colours and checkbox enablement are set in both branches because a row is recycled
            // between tiers.
            if (!nfPriceMeet) {
                tv.setTextColor(getResources().getColor(R.color.hint_text_color));
                contentTv.setTextColor(getResources().getColor(R.color.hint_text_color));
                cb.setEnabled(false);
            }
            else {
                tv.setTextColor(getResources().getColor(R.color.black));
                contentTv.setTextColor(getResources().getColor(R.color.black));
                cb.setEnabled(true);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            if (convertView == null) {
                // Every row shares one layout, so any convertView can be reused.
                itemView = this.createItemView(position);
            }
            else {
                itemView = convertView;
            }

            bindView(itemView, position);
            return itemView;
        }

        private View createItemView(int position) {
            View viewObj = null;

            viewObj = LayoutInflater.from(BuyGoodsExtraDepositFrag.this.getActivity()).inflate(R.layout.advancedlist_oneitem, null);

            return viewObj;
        }
    }
}
