/*
 * Lets the user pick at most one extra service, from either the "upspeed" list or the "upwins"
 * list, and hands the choice back to a GoodsDetailFragment. setDetailFragment and setExtraData
 * must both run before the view is created, because the adapter constructor reads extraData and
 * the OK button writes to detailFragment. The adapter shows a header row above each non-empty
 * group. It keeps the two chosen indexes on the fragment, and choosing an item in one group clears
 * the other group's index. Pressing OK passes both indexes (-1 when unset) to setSpeedUpIndex and
 * then goes back.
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
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.util.MoneyUtil;

import java.util.ArrayList;

public class BuyGoodsExtraDDServiceFrag extends FragmentRoot {
    /**
     * Receives the chosen indexes when OK is pressed, so it must be set before the user can tap
     * OK.
     */
    GoodsDetailFragment detailFragment;
    ExtraFeeMap extraData;
    ExtraServiceAdapter adapter;
    /**
     * Item lists in the order getItemsByType returns them; the selection indexes refer to
     * positions in these lists, not to ListView rows.
     */
    ArrayList<ExtraFeeMap.ExtraFee> speedItems;
    ArrayList<ExtraFeeMap.ExtraFee> winItems;
    /**
     * Order price that computeQty combines with each item to derive the fee shown on its row.
     */
    float price;

    /**
     * -1 means nothing chosen in that group; choosing an item in one group sets the other group's
     * index to -1.
     */
    int selectedSpeedIndex = -1;
    int selectedWinIndex = -1;

    View rootView;

    public void setDetailFragment(GoodsDetailFragment frag) {
        this.detailFragment = frag;
    }

    /**
     * Both item lists are derived here, so this call must come before createView; the incoming
     * indexes restore an earlier choice.
     */
    public void setExtraData(ExtraFeeMap extraData, float price, int selectedSpeedIndex, int selectedWinIndex) {
        this.extraData = extraData;
        this.speedItems = this.extraData.getItemsByType("upspeed");
        this.winItems = this.extraData.getItemsByType("upwins");
        this.price = price;

        this.selectedSpeedIndex = selectedSpeedIndex;
        this.selectedWinIndex = selectedWinIndex;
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

        this.adapter = new ExtraServiceAdapter();
        lv.setAdapter(this.adapter);
    }

    private void initOkButton() {
        this.rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands both indexes back, either possibly -1, then leaves through the activity's
                // back handling.
                BuyGoodsExtraDDServiceFrag.this.detailFragment.setSpeedUpIndex(BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex, BuyGoodsExtraDDServiceFrag.this.selectedWinIndex);
                BuyGoodsExtraDDServiceFrag.this.getActivity().onBackPressed();
            }
        });
    }

    private void setupTitleBar() {
        // A new TitleBar is built against the activity on each call; onRefresh calls this again to
        // reapply the title and buttons.
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("购买附加高级服务");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int controlID) {
        this.setupTitleBar();
    }

    /**
     * Flattens the two groups into one list: a header row, then that group's items, speed group
     * first and win group second; an empty group gets no header.
     */
    private class ExtraServiceAdapter extends BaseAdapter {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * Row counts that include the group's header, or 0 when the group has no items.
         */
        private int speedCount = 0;
        private int winCount = 0;

        public ExtraServiceAdapter() {
            this.loadCounts();
        }

        /**
         * Counts come from countByType plus one row for the header; for example, 2 speed and 3 win
         * items give speedCount 3, winCount 4 and 7 rows in all. It runs once from the
         * constructor, so data that changes later is not recounted.
         */
        public void loadCounts()
        {
            int speedCount = BuyGoodsExtraDDServiceFrag.this.extraData.countByType("upspeed");  // 高级加速的数量
            int winCount = BuyGoodsExtraDDServiceFrag.this.extraData.countByType("upwins");     // 高级胜率的数量
            if (speedCount > 0 ) { // 有高级加速
                ++speedCount;
                this.speedCount = speedCount;
            }

            if (winCount > 0) {   // 有高级胜率
                ++winCount;
                this.winCount = winCount;
            }
        }

        @Override
        public int getCount() {
            return this.speedCount + this.winCount;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return this.isHeaderPosition(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        /**
         * Row 0 heads the first group and row speedCount heads the win group (rows 0 and 3 in the
         * example). With no speed items both tests hit row 0, which then acts as the win header.
         */
        public boolean isHeaderPosition(int position) {
            return position == 0 || position == this.speedCount;
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound straight from the lists by position, so no item object is exposed
            // here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {
            View viewObj = null;
            // The layout depends on the row type; because getViewTypeCount and getItemViewType are
            // overridden, ListView only hands back a convertView of the matching type.
            int viewType = this.getItemViewType(position);
            if (viewType == TYPE_ITEM) {
                viewObj = LayoutInflater.from(BuyGoodsExtraDDServiceFrag.this.getActivity()).inflate(R.layout.advancedlist_oneitem, null);
            }
            else { // 显示高级加速等title
                viewObj = LayoutInflater.from(BuyGoodsExtraDDServiceFrag.this.getActivity()).inflate(R.layout.listview_title_item, null);
            }

            return viewObj;
        }

        public void bindView(View view, int position) {
            int viewType = this.getItemViewType(position);
            if (viewType == TYPE_ITEM) {

                // Rows before speedCount are speed items, and the header takes row 0, so row 1 is
                // speedItems index 0. Win rows subtract the speed block and their own header: with
                // speedCount 3, row 4 maps to winItems index 0.
                if (position < this.speedCount) {
                    int itemPos = position - 1;
                    bindItemData(view, BuyGoodsExtraDDServiceFrag.this.speedItems.get(itemPos), itemPos);
                }
                else {
                    int itemPos = position - this.speedCount - 1;
                    bindItemData(view, BuyGoodsExtraDDServiceFrag.this.winItems.get(itemPos), itemPos);
                }
            }
            else { // 显示高级加速等title
                TextView tv = (TextView)view.findViewById(R.id.text);
                // The header at row speedCount titles the win group; any other header titles the
                // speed group.
                tv.setText(position == this.speedCount ? "保证胜率" : "提高效率");
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            if (convertView == null) {
                itemView = this.createItemView(position);
            }
            else {
                itemView = convertView;
            }

            // Every row is rebound, including recycled ones, which resets its text, checkbox and
            // click listener for the new position.
            bindView(itemView, position);
            return itemView;
        }

        private void bindItemData(View itemView, final ExtraFeeMap.ExtraFee item, final int index) {
            if (item == null) {
                return;
            }

            TextView titleTv = (TextView) itemView.findViewById(R.id.item_title);
            // fee is the integer amount computeQty derives from this item and the order price; it
            // is used both in the title and as the fallback payout.
            int fee = ExtraFeeMap.computeQty(item, BuyGoodsExtraDDServiceFrag.this.price);
            titleTv.setText(item.title + ", 售价" + fee + "元");

            final CheckBox cb = (CheckBox) itemView.findViewById(R.id.dd_item_cb);
            // The listener captures this row's item, index and checkbox; rebinding a recycled row
            // replaces the listener.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The new state is the inverse of the stored selection rather than of the
                    // checkbox, so the fragment fields decide what a tap means.
                    ExtraServiceAdapter.this.toggleSelection(item, index, cb, !ExtraServiceAdapter.this.isItemSelected(item, index));
                }
            });

            // The tick is set from the fragment's indexes on every bind, so a recycled row does
            // not keep a tick from its previous item.
            if (this.isItemSelected(item, index)) {
                cb.setChecked(true);
            }
            else {
                cb.setChecked(false);
            }

            View itemContainer = itemView.findViewById(R.id.item_content_container);
            itemContainer.setVisibility(View.VISIBLE);

            TextView contentTv = (TextView) itemView.findViewById(R.id.item_content);
            // A compensation that converts to a positive number of cents is shown as the payout;
            // otherwise the item's own fee is shown as the payout.
            if (MoneyUtil.toCents(item.failCompensation) > 0) {
                contentTv.setText("如果未达成, 则赔付" + MoneyUtil.formatMoney(item.failCompensation, false) + "元");
            }
            else {
                contentTv.setText("如果未达成, 则赔付" + fee + "元");
            }
        }

        /**
         * index is the position within the item's own type list; any type other than "upspeed" is
         * treated as belonging to the win group.
         */
        private boolean isItemSelected(ExtraFeeMap.ExtraFee item, int index) {
            boolean ret = false;
            if (item.type.equals("upspeed")) {
                if (BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex == index) {
                    ret = true;
                }
            }
            else {
                if (BuyGoodsExtraDDServiceFrag.this.selectedWinIndex == index) {
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * The tapped checkbox is set directly, so a plain deselect needs no refresh; changed is
         * set only when another row's checkbox may also have to change.
         */
        private void toggleSelection(ExtraFeeMap.ExtraFee item, int index, CheckBox cb, boolean newSelectedValue) {
            if (item == null) {
                return;
            }

            boolean changed = false;

            cb.setChecked(newSelectedValue);
            if (item.type.equals("upspeed")) {
                if (newSelectedValue == false) {
                    if (BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex == index) {
                        BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex = -1;
                    }
                } else {
                    if (BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex == index) {
                    } else {
                        changed = true;
                        BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex = index;
                    }
                }

                // Choosing a speed item clears any win choice and forces a refresh so the win row
                // loses its tick; for example, win index 1 followed by a tap on speed item 0
                // leaves speed 0 and win -1.
                if (BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex != -1) {
                    BuyGoodsExtraDDServiceFrag.this.selectedWinIndex = -1;
                    changed = true;
                }
            }
            else {
                if (newSelectedValue == false) {
                    if (BuyGoodsExtraDDServiceFrag.this.selectedWinIndex == index) {
                        BuyGoodsExtraDDServiceFrag.this.selectedWinIndex = -1;
                    }
                } else {
                    if (BuyGoodsExtraDDServiceFrag.this.selectedWinIndex == index) {
                    } else {
                        changed = true;
                        BuyGoodsExtraDDServiceFrag.this.selectedWinIndex = index;
                    }
                }

                // This mirrors the speed branch: a win choice clears any speed choice.
                if (BuyGoodsExtraDDServiceFrag.this.selectedWinIndex != -1) {
                    BuyGoodsExtraDDServiceFrag.this.selectedSpeedIndex = -1;
                    changed = true;
                }
            }

            // notifyDataSetChanged rebinds the visible rows, which reruns isItemSelected for every
            // checkbox.
            if (changed) {
                this.notifyDataSetChanged();
            }
        }

    }
}
