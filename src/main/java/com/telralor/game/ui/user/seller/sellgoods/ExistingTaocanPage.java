/*
 * A TaocanList presenter loads the packages and calls back into this page, which feeds them to a
 * ListView adapter. The host must call createView and setData before the page is shown: createView
 * sets the host and list, and setData creates the presenter that loading and clicks use. isReady
 * and onLoaded are the presenter's callbacks; onLoaded refreshes the list.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.TaocanList;
import com.telralor.game.roots.FragmentRoot;

/**
 * Page listing the seller's existing packages for the game and category. Picking one reports its
 * id and title to the listener and leaves the page.
 */
public class ExistingTaocanPage implements TaocanList.TaocanListener, SelectEditTaocanViewPageFgt.TaocanPage {
    private TaocanList presenter;
    FragmentRoot host;
    View rootView;
    ListView listView;
    TaocanAdapter adapter;
    boolean loaded = false;

    SelectEditTaocanViewPageFgt.TaocanSelectListener resultListener;

    @Override
    public View createView(FragmentRoot parent, LayoutInflater inflater) {
        host = parent;
        rootView = inflater.inflate(R.layout.listview_common, null, false);

        listView = (ListView) rootView.findViewById(R.id.product_game_lv);
        adapter = new TaocanAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the presenter directly, because adapter rows map one to one
                // onto its items.
                TaocanList.TaocanItem item = presenter.getTaocanItem(position);
                if (resultListener != null) {
                    // The listener is optional, but the page goes back even without one.
                    resultListener.onSelected(item.tcid, item.content);
                }
                host.getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void setData(String game, String category, SelectEditTaocanViewPageFgt.TaocanSelectListener listener) {
        // The presenter keeps the first game and category filter, as the editor page does.
        if (presenter == null) {
            presenter = new TaocanList();
            presenter.setFilter(game, category);
            presenter.setListener(this);
        }

        // Replaced on every call, unlike the presenter.
        resultListener = listener;
    }

    @Override
    public void onPageShown() {
        // The list is loaded the first time the page shows; the title bar refresh reloads it.
        if (!loaded) {
            load();
        }
    }

    @Override
    public void onRefresh() {
        load();
    }

    private void load() {
        // Set when a load starts, not when it succeeds, so a failed first load is retried only
        // through onRefresh.
        loaded = true;
        // Hidden again in onLoaded.
        host.showLoading(true, false);
        presenter.load();
    }

    @Override
    public boolean isReady() {
        // Tells the presenter whether the host fragment is still active.
        return host.isActive();
    }

    @Override
    public void onLoaded(boolean result, String errInfo) {
        host.showLoading(false, false);
        if (!result) {
            if (errInfo.length() == 0) {
                errInfo = "获取套餐失败!";
            }
            ToastUtil.show(host.getActivity(), errInfo);
        }
        // The list is refreshed even after a failure, showing whatever the presenter holds.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAdded(boolean result, String comboId, String comboTitle, String errorInfo) {
    }

    private class TaocanAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until setData has created the presenter.
            return presenter == null ? 0 : presenter.size();
        }

        @Override
        public Object getItem(int position) {
            return presenter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; only a fresh row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(host.getActivity()).inflate(R.layout.listview_common_one_item, null);
            }

            TaocanList.TaocanItem item = presenter.getTaocanItem(position);
            ((TextView) convertView.findViewById(R.id.lv_item_title)).setText(item.content);
            TextView detailView = (TextView) convertView.findViewById(R.id.lv_item_subtitle);
            detailView.setText(item.detail);
            // The subtitle is hidden when the detail text is empty, so one-line items take less
            // height.
            detailView.setVisibility(item.detail.length() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
