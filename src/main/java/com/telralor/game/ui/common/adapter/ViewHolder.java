/*
 * Caches row views for list adapters. A new holder stores itself as the row's tag, get returns
 * that holder when the row is recycled, and child views found by id are kept in a SparseArray for
 * later calls.
 */
package com.telralor.game.ui.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 列表行的 ViewHolder：记住行视图里查找过的子视图，保存在行视图的 tag 里随行复用。
 */
public class ViewHolder {

    private final View convertView;
    private final SparseArray<View> views = new SparseArray<View>();
    private int position;

    private ViewHolder(View convertView) {
        this.convertView = convertView;
        convertView.setTag(this);
    }

    /**
     * 取得复用行的 ViewHolder，没有复用的行时用 layoutId 新建
     */
    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        ViewHolder holder;
        // A recycled view whose tag is not a ViewHolder, such as a row from another adapter, is
        // not reused, and a new row is inflated.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            // Passing parent with attachToRoot false keeps the layout's own LayoutParams without
            // adding the row to the list yet.
            holder = new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated on every bind, because a reused row now shows a different item.
        holder.position = position;
        return holder;
    }

    /**
     * 行视图对应的 ViewHolder
     */
    public static ViewHolder fromView(View convertView) {
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * 行视图里 id 对应的子视图
     */
    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            // A missing id is stored as null, which get treats as not cached, so later calls
            // search the row again.
            views.put(id, view);
        }
        return view;
    }

    /**
     * 这一行当前显示的数据位置
     */
    public int getPosition() {
        return position;
    }
}
