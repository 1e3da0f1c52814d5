/*
 * Lists the sellable sub-items of one chosen product and starts the sell flow for the tapped item.
 * The adapter flattens the product's groups into at most two sections, regular items then dd-sale
 * items, and skips character, price and service items. Header rows appear only when a dd section
 * exists. A tap maps the position to an item with getGoodsAt, loads the publish limits through
 * LimitCache, and then calls SellLauncher if the fragment is still active. setProduct must be
 * called before the view is created, because the adapter constructor and the title read the
 * product.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.publish.LimitCache;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.saleensure.SaleEnsureFgt;
import com.telralor.game.util.FragmentNavigator;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SelectActionFgt extends FragmentRoot {

    private static final Logger logger = Logger.getLogger(SelectActionFgt.class);

    View rootView;

    ListView listView;

    /**
     * Stays null until setProduct; createView and the adapter dereference it without a check.
     */
    private SaleItem product = null;
    SelectActionAdapter adapter;

    // 构造函数
    public SelectActionFgt() {
        super(logger);
    }

    public void setProduct(SaleItem product) {
        this.product = product;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview_common, container, false);
        initList();
        bindItemClick();
        return rootView;
    }

    @Override
    public void onRefresh(int flag) {
        initTitleBar();
        // Flag 0 rebinds every row, which re-evaluates isVip for the dd header's VIP link.
        if (flag == 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        // A non-empty product title gives "出售-<title>". Otherwise the title falls back to the game
        // found by gameName.
        if (this.product.title.length() > 0) {
            titleBar.setTitle(String.format("出售-%s", this.product.title));
        } else {
            titleBar.setTitle(GameApp.getLiveRoomManager(null).findGame(this.product.gameName).title);
        }
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    private void initList() {
        initTitleBar();

        listView = (ListView) rootView.findViewById(R.id.product_game_lv);

        adapter = new SelectActionAdapter();
        listView.setAdapter(adapter);
    }

    private void bindItemClick() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows map to null, so tapping a section title does nothing.
                SaleItem game = adapter.getGoodsAt(position);
                if (game == null) {
                    return;
                }
                openProductAction(game);
            }
        });
    }

    private void openProductAction(final SaleItem product) {
        // SellLauncher checks the game's publish limits, so they are loaded first (once per login).
        LimitCache.getInstance().checkLimit(new LimitCache.LimitCallback() {
            @Override
            public boolean shouldRun() {
                // Gating on isActive drops the sell launch if the fragment has gone away while the
                // limits loaded.
                return isActive();
            }

            @Override
            public void run() {
                SellLauncher.startSell(SelectActionFgt.this, product);
            }
        });
    }

    private boolean isVip() {
        UserInfo uinfo = GameApp.getAccountManager(null).getUserInfo();
        // With no user info the user counts as non-VIP.
        return uinfo == null ? false : uinfo.hasVip();
    }

    private void openVipPage() {
        FragmentNavigator.navigate(this, new SaleEnsureFgt(), 0, false);
    }

    /**
     * Positions are laid out as [header, regular items..., header, dd items...], but only when dd
     * items exist; otherwise the list is just the regular items with no headers.
     */
    private class SelectActionAdapter extends BaseAdapter {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        private ArrayList<SaleItem> goodsList = new ArrayList<SaleItem>();
        private ArrayList<SaleItem> specialGoodsList = new ArrayList<SaleItem>();
        /**
         * Each count includes that section's header row, if it has one.
         */
        int firstSectionCount = 0;
        int secondSectionCount = 0;

        String firstSectionTitle = "";
        String secondSectionTitle = "";


        public SelectActionAdapter() {
            loadItems();
        }

        private void loadItems() {
            int nGroupCount = product.getGroupCount();

            for (int i = 0; i < nGroupCount; ++i) {
                ItemGroup group = product.getGroup(i);

                int nItemCount = group.getItemCount();
                for (int j = 0; j < nItemCount; ++j) {
                    SaleItem item = group.getItem(j);

                    if (item.isTypeCharacter() || item.isTypePrice() || item.isTypeService()) {
                        continue;
                    }

                    if (item.isDdSale()) {
                        specialGoodsList.add(item);

                        // A group title is used only when the product has exactly two groups. The
                        // first group that yields an item of that kind supplies the title;
                        // otherwise the fixed defaults below apply.
                        if (nGroupCount == 2) {
                            if (secondSectionTitle.length() == 0) {
                                secondSectionTitle = group.title;
                            }
                        }
                    } else {
                        goodsList.add(item);

                        if (nGroupCount == 2) {
                            if (firstSectionTitle.length() == 0) {
                                firstSectionTitle = group.title;
                            }
                        }
                    }
                }
            }

            if (firstSectionTitle.length() == 0) {
                firstSectionTitle = "现金拍卖行";
            }
            if (secondSectionTitle.length() == 0) {
                secondSectionTitle = "代打代练";
            }

            // Example: 3 regular and 2 dd items give secondSectionCount 3 and firstSectionCount 4,
            // so getCount is 7. Positions 0 and 4 are headers, 1–3 are regular items and 5–6 are
            // dd items.
            secondSectionCount = specialGoodsList.size();
            if (secondSectionCount > 0) {
                secondSectionCount += 1;
            }

            firstSectionCount = goodsList.size();
            // The regular section gets a header only when a dd section follows. With 3 regular and
            // 0 dd items both counts stay unheaded: 3 and 0.
            if (firstSectionCount > 0 && secondSectionCount != 0) {
                firstSectionCount += 1;
            }
        }

        @Override
        public int getCount() {
            return firstSectionCount + secondSectionCount;
        }

        @Override
        public Object getItem(int position) {
            return getGoodsAt(position);
        }

        @Override
        public int getViewTypeCount() {
            // Besides telling ListView how many row kinds to recycle, this doubles as the "headers
            // present" flag used by isTitlePosition and getGoodsAt.
            return secondSectionCount > 0 ? 2 : 1;
        }

        // 是否标题的位置
        public boolean isTitlePosition(int pos) {
            if (getViewTypeCount() == 1) {
                return false;
            }

            if (pos == 0) {
                return true;
            }

            // With no regular items firstSectionCount is 0, so position 0 is the dd header;
            // bindView shows the dd title there because position equals firstSectionCount.
            if (pos == firstSectionCount) {
                return true;
            }

            return false;
        }

        @Override
        public int getItemViewType(int position) {
            if (isTitlePosition(position)) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        /**
         * Returns null for header rows. Example with firstSectionCount 4: position 5 maps to
         * specialGoodsList index 5 − 4 − 1 = 0, and position 2 maps to goodsList index 1. Without
         * headers the position indexes goodsList directly.
         */
        public SaleItem getGoodsAt(int pos) {
            if (getViewTypeCount() == 1) {
                return this.goodsList.get(pos);
            }

            if (isTitlePosition(pos)) {
                return null;
            }

            if (pos > firstSectionCount) {
                return this.specialGoodsList.get(pos - firstSectionCount - 1);
            }
            return this.goodsList.get(pos - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are inflated without a parent. Header rows also show their split divider.
         */
        private View createView(int position) {
            View v = null;
            if (getItemViewType(position) == TYPE_ITEM) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.listview_common_one_item, null);
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.listview_title_item, null);
                v.findViewById(R.id.split).setVisibility(View.VISIBLE);
            }

            return v;
        }

        public void bindView(View convertView, int position) {
            // Reused rows come from ListView per view type, so the type chosen here matches the
            // layout that was inflated for it.
            if (getItemViewType(position) == TYPE_ITEM) {
                TextView textView = (TextView) convertView.findViewById(R.id.lv_item_title);
                SaleItem game = getGoodsAt(position);
                textView.setText(game.title);

                textView = (TextView) convertView.findViewById(R.id.lv_item_subtitle);
                textView.setText("");
                textView.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) convertView.findViewById(R.id.text);
                TextView textView2 = (TextView) convertView.findViewById(R.id.sub_text);
                // sub_text is hidden on every bind, so a recycled header does not keep a VIP link
                // from an earlier bind.
                textView2.setTextColor(getResources().getColor(R.color.lightblue));
                textView2.setVisibility(View.GONE);

                if (position == firstSectionCount) {
                    textView.setText(secondSectionTitle);
                    // The dd header offers the VIP link only when the game has a post limit and
                    // the current user is not VIP.
                    if (GameApp.getLiveRoomManager(null).findGame(product.gameName).isPostLimit() && !isVip()) {
                        textView2.setText(Html.fromHtml("<u>需要开通vip</u>"));
                        textView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openVipPage();
                            }
                        });
                        textView2.setVisibility(View.VISIBLE);
                    }

                } else {
                    textView.setText(firstSectionTitle);
                    // The regular header never shows a subtitle; its text is cleared and it stays
                    // hidden.
                    textView2.setText("");
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (convertView == null) {
                v = createView(position);
            } else {
                v = convertView;
            }

            bindView(v, position);
            return v;
        }
    }
}
