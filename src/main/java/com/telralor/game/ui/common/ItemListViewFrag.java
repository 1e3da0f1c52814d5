/*
 * Abstract fragment that shows a flat list from loadData. The array alternates a String label and
 * an Integer. Pairs whose Integer equals titleFlag are drawn as section titles. Other pairs are
 * clickable rows that pass their Integer to onItemClick. createView first calls refreshData, then
 * builds the adapter, whose constructor loads the items, then calls the onListReady hook. refresh
 * reloads the items and redraws the list.
 */
package com.telralor.game.ui.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;

public abstract class ItemListViewFrag extends FragmentRoot {

    protected View rootView;
    protected ItemListAdapter itemAdapter;
    /**
     * Static, so it is shared by every instance; a row whose value equals it is drawn as a title
     * and cannot be clicked.
     */
    static public int titleFlag = 0;
    /**
     * Even indexes hold labels and odd indexes hold Integer values.
     */
    Object[] items = null;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview_common, null);
        // refreshData runs before the adapter exists; items are first read when ItemListAdapter is
        // constructed.
        refreshData();
        initList();
        onViewReady();
        return rootView;
    }

    private void initList() {
        ListView listView = (ListView) rootView.findViewById(R.id.product_game_lv);
        itemAdapter = new ItemListAdapter();

        listView.setAdapter(itemAdapter);

        // Subclass hook, called once the adapter is attached.
        onListReady();
    }

    protected void onListReady() {

    }

    private void onViewReady() {

    }

    public void refresh() {
        // Does nothing before the view and adapter exist.
        if (itemAdapter != null) {
            loadItems();
            itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(int nFlag) {
        // Calls refreshData only; the adapter's items change only through refresh.
        refreshData();
    }

    protected void bindTitle(View view, final int position, String title) {
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(title);
    }

    protected void bindItemTitle(View view, final int position, String title) {
        TextView textView = (TextView) view.findViewById(R.id.lv_item_title);

        // Two leading spaces indent row labels compared with titles.
        String strTitle = "  " + title;
        textView.setText(strTitle);
    }

    public void loadItems() {
        items = loadData();
    }

    public abstract Object[] loadData();

    protected abstract void refreshData();
    protected abstract void onItemClick(View view, int index);

    private class ItemListAdapter extends BaseAdapter {
        private static final int viewTypeTitle = 0;
        private static final int viewTypeItem = 1;

        public ItemListAdapter() {
            loadItems();
        }

        @Override
        public int getCount() {
            // One row per pair; a trailing unpaired element is ignored, so 5 elements give 2 rows.
            return items == null ? 0 : (items.length / 2);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isTitle(position) ? viewTypeTitle : viewTypeItem;
        }

        public boolean isTitle(int position) {
            int index = position;

            // With items {"A", 0, "B", 7} and titleFlag 0, position 0 is a title and position 1 is
            // a row with value 7.
            return ((Integer) items[index * 2 + 1]).intValue() == titleFlag;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {

            // The layout depends on the view type; reporting two types keeps recycled views
            // matched to their layout.
            if (getItemViewType(position) == viewTypeItem) {
                return LayoutInflater.from(getActivity()).inflate(R.layout.listview_common_one_item, null);
            } else {
                return LayoutInflater.from(getActivity()).inflate(R.layout.listview_title_item, null);
            }
        }

        public void bindItem(View view, final int position) {
            if (getItemViewType(position) == viewTypeItem) {
                int index = position;

                bindClickableItem(view, position, (String) items[index * 2],
                        ((Integer) items[index * 2 + 1]).intValue());
            } else {
                int index = position;

                bindTitleItem(view, position, (String) items[index * 2]);
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = createItemView(position);
            }
            bindItem(view, position);
            return view;
        }

        private void bindClickableItem(View view, final int position, String title, final int value) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pair's Integer value is passed, not the row position.
                    onItemClick(v, value);
                }
            });
            bindItemTitle(view, position, title);
        }

        private void bindTitleItem(View view, final int position, String title) {
            bindTitle(view, position, title);
        }
    }
}
