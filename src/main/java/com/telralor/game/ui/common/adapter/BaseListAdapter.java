/*
 * List adapter for rows that share one layout. getView gets a recycled or newly inflated row
 * through ViewHolder.get, then passes it with the item to the subclass's convert. Items are kept
 * in the list passed in, or in a new empty list when null is given.
 */
package com.telralor.game.ui.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 一种行布局的通用列表 adapter：子类在 convert 中把数据绑定到行视图。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final Context context;
    private final List<T> data;
    private final int layoutId;

    public BaseListAdapter(Context context, List<T> data, int layoutId) {
        this.context = context;
        // The caller's list is kept as is rather than copied, so the caller's later changes to it
        // also change what the adapter reports.
        this.data = data == null ? new ArrayList<T>() : data;
        this.layoutId = layoutId;
    }

    /**
     * 把第 position 项数据 item 绑定到行视图
     */
    public abstract void convert(int position, ViewHolder viewHolder, T item);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id refers to a different item after an insert or a remove.
        return position;
    }

    /**
     * Changes the list only; the caller must call notifyDataSetChanged for the list view to
     * update.
     */
    public void insert(int location, T item) {
        data.add(location, item);
    }

    public void remove(int location) {
        data.remove(location);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position);
        convert(position, holder, data.get(position));
        return holder.getConvertView();
    }
}
