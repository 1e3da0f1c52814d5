/*
 * Shows a list of tags fetched by a TagList and hands the one the user taps to an
 * InputHelperListener before closing. loadHelpData must be called before the view is built,
 * because initView clears the helper and starts loading it. The fragment itself serves as the
 * helper's callback: initView starts the load with a loading indicator, and onCallback refreshes
 * the adapter. The adapter reads tags straight from the helper by position.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.mallitems.TagList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

public class InputHelperFragment extends FragmentRoot implements CallbackListener  {
    View contentView;
    private TagList helper;
    ListView listView;

    private InputHelperListener listener;
    public void setListener(InputHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the helper only once; while it exists, later calls are ignored, even with different
     * parameters.
     */
    public void loadHelpData(String game, int flag, String tagType) {
        if (helper == null) {
            helper = new TagList();
            helper.setParams(game, flag, tagType);
            helper.setListener(this);
        }
    }

    @Override
    public View createView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.listview_common, container, false);
        initView();
        bindItemClick();
        return contentView;
    }

    @Override
    public void onRefresh(int position) {

    }

    private void initView() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);

        listView = (ListView) contentView.findViewById(R.id.product_game_lv);
        // Tags are cleared before the adapter is attached, so the list stays empty until
        // onCallback refreshes it.
        helper.clearTags();
        InputHelperAdapter adapter = new InputHelperAdapter();
        listView.setAdapter(adapter);
        showLoading(true, false);
        // Results arrive later in onCallback, which ends the loading state.
        helper.load();
    }

    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
    }

    /**
     * The screen closes on any tap, even when no listener is set.
     */
    private void selectItem(int index) {
        if (listener != null) {
            TagList.Tag tag = helper.getTag(index);
            listener.onItemSelected(tag);
        }

        getActivity().onBackPressed();
    }

    @Override
    public void onCallback(Object userTag, String result, boolean bOk) {
        // Acts only when hideLoading() returns true; an empty result shows a toast and leaves the
        // list empty.
        if (hideLoading()) {
            if (helper.getTagCount() > 0) {
                InputHelperAdapter adapter = (InputHelperAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            } else {
                ToastUtil.show(getActivity(), "没有发现辅助内容!");
            }
        }
    }

    /**
     * Count and titles come straight from helper, so notifyDataSetChanged is enough to show newly
     * loaded tags; getItem returns null, and selectItem uses helper.getTag instead.
     */
    private class InputHelperAdapter extends BaseAdapter {


        public InputHelperAdapter() {
        }

        @Override
        public int getCount() {
            return helper.getTagCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private View newItemView(int position) {
            return LayoutInflater.from(getActivity()).inflate(R.layout.listview_common_one_item, null);
        }

        public void bindView(View convertView, int position) {
            TagList.Tag tag = helper.getTag(position);
            TextView catalogLabel = (TextView) convertView.findViewById(R.id.lv_item_title);
            catalogLabel.setText(tag.title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one and always rebinds its title.
            if (convertView == null) {
                convertView = newItemView(position);
            }
            bindView(convertView, position);
            return convertView;
        }
    }

    /**
     * Receives the tag the user picked; it is called before the fragment closes itself.
     */
    public interface InputHelperListener {
        void onItemSelected(TagList.Tag tag);
    }
}
