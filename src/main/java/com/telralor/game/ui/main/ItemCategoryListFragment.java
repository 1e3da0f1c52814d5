/*
 * Shows the category's items as one list, with a header row before each group when there is more
 * than one group. ItemListAdapter flattens the groups into list positions once, in its
 * constructor, so the rows reflect the category as it was when createView ran, and later
 * notifyDataSetChanged calls only rebind those same rows. Taps on item rows go to
 * WpResultNavigator, and taps on headers are dropped. setData must run before createView, since
 * both the title bar and the adapter read the category.
 */
package com.telralor.game.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.ItemGroup;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ItemCategoryListFragment extends FragmentRoot implements IGameDataSetter {
    private SaleItem category = null;
    private static final Logger LOG = Logger.getLogger(ItemCategoryListFragment.class);

    View contentView;
    ListView listView;
    ItemListAdapter adapter;

    public ItemCategoryListFragment() {
        // The class logger is passed to FragmentRoot's constructor.
        super(LOG);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with the container and false takes its layout params without attaching the
        // view to it.
        contentView = inflater.inflate(R.layout.listview_common, container, false);
        initView();
        // initView assigns listView, so the click binding has to come after it.
        bindClicks();
        return contentView;
    }

    @Override
    public void onRefresh(int gameId) {
        setupTitleBar();
        // Only a gameId of 0 rebinds the list; the null check covers a refresh that arrives before
        // createView has built the adapter.
        if (gameId == 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle(category.title);
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    private void initView() {
        setupTitleBar();
        listView = (ListView) contentView.findViewById(R.id.product_game_lv);
        adapter = new ItemListAdapter();
        listView.setAdapter(adapter);

    }

    private void bindClicks() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header positions hold a String, not a SaleItem, so they are skipped before the
                // cast.
                if (adapter.isTitle(position)) return;
                SaleItem item = (SaleItem) adapter.getItem(position);
                WpResultNavigator.navigateToResult(ItemCategoryListFragment.this, item,item.getViewType(),null);
            }
        });
    }

    @Override
    public Object queryInterface(String dataKind) {
        if (dataKind.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }

    @Override
    public void setData(SaleItem category) {
        this.category = category;
    }

    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    private class ItemListAdapter extends BaseAdapter {
        private static final int TYPE_TITLE = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * Three maps keyed by list position: the header text, the SaleItem on each item row, and
         * each item's running index across all groups, which picks its tint colour.
         */
        HashMap<Integer, String> titles = new HashMap<Integer, String>();
        HashMap<Integer, SaleItem> items = new HashMap<Integer, SaleItem>();
        HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
        /**
         * Total row count, headers included; init also uses it as the position where the next
         * section starts.
         */
        int count = 0;

        public ItemListAdapter() {
            init();
        }

        private void init() {

            int groupCount = category.getGroupCount();
            int position = 0;
            for (int sectionIndex = 0; sectionIndex < groupCount; sectionIndex++) {
                ItemGroup group = category.getGroup(sectionIndex);
                int itemCount = group.getItemCount();
                // Headers are added only when there are at least two groups.
                boolean hasTitle = groupCount > 1 ? true : false;
                if (hasTitle) {
                    titles.put(count, group.title);
                }
                for (int i = 0; i < itemCount; ++i) {
                    SaleItem item = group.getItem(i);
                    // Trace with groups of 2 and 3 items: the header is at 0, items at 1 and 2,
                    // count becomes 3; then the header is at 3, items at 4 to 6, count becomes 7.
                    // positions maps 1, 2, 4, 5 and 6 to 0 through 4. With one group, items sit at
                    // 0 to n-1.
                    int pos = (hasTitle ? 1 : 0) + (i + count);
                    items.put(pos, item);
                    positions.put(pos, position);
                    position++;
                }
                count += itemCount;
                if (hasTitle) {
                    count++;
                }
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getViewTypeCount() {
            // A second view type is declared only when some header exists, matching the two
            // layouts in createView.
            return titles.size() > 0 ? 2 : 1;
        }

        public boolean isTitle(int position) {
            return titles.get(position) != null;
        }

        @Override
        public int getItemViewType(int position) {
            return isTitle(position) ? TYPE_TITLE : TYPE_ITEM;
        }

        @Override
        public Object getItem(int position) {
            Object item = titles.get(position);
            // Returns the header String when one is mapped at this position, otherwise the
            // SaleItem, or null for a position in neither map.
            return item == null ? items.get(position) : item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createView(int position) {
            View v;
            if (getItemViewType(position) == TYPE_ITEM) {
                v = LayoutInflater.from(ItemCategoryListFragment.this.getActivity()).inflate(R.layout.listview_common_one_item, null);
            } else {
                v = LayoutInflater.from(ItemCategoryListFragment.this.getActivity()).inflate(R.layout.listview_title_item, null);
                // Header rows show their split view.
                v.findViewById(R.id.split).setVisibility(View.VISIBLE);
            }
            return v;
        }

        public void bindView(View view, int position) {
            Object obj = getItem(position);
            if (getItemViewType(position) == TYPE_ITEM) {
                SaleItem item = (SaleItem) obj;
                TextView textView = (TextView) view.findViewById(R.id.lv_item_title);
                textView.setText(item.title);
                TextView left = (TextView) view.findViewById(R.id.lv_item_left_img);
                left.setVisibility(View.VISIBLE);
                // Colours cycle by running item index: index 16 gives 16 % 15 = 1, the second
                // entry.
                left.setBackgroundColor(tintColors[positions.get(position) % tintColors.length]);
            } else {
                TextView txt1 = (TextView) view.findViewById(R.id.text);
                TextView txt2 = (TextView) view.findViewById(R.id.sub_text);
                txt2.setTextColor(getResources().getColor(R.color.lightblue));
                // The sub text is hidden, so only the header text shows.
                txt2.setVisibility(View.GONE);
                String title = (String) obj;
                txt1.setText(title);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // ListView only offers a recycled view of the same type that getItemViewType reports,
            // so a reused view already has the right layout.
            if (convertView == null) {
                v = createView(position);
            } else {
                v = convertView;
            }
            bindView(v, position);
            return v;
        }

    }

    /**
     * Fifteen opaque ARGB colours for the left marker of item rows, picked by running item index.
     */
    int[] tintColors = new int[]{
            0xFF0092C7,
            0xFF9FE0F6,
            0xFFF3E59A,
            0xFFF3B59B,
            0xFFF29C9C,
            0xFF7BA3A8,
            0xFFF4F3DE,
            0xFFBEAD92,
            0xFFF35A4A,
            0xFF5B4947,
            0xFF0067A6,
            0xFF00ABD8,
            0xFF008972,
            0xFFEFC028,
            0xFFF2572D
    };
}
