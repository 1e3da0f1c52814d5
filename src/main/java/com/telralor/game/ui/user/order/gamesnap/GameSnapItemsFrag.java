/*
 * Lists an order's screenshot slots. It fetches the slots from the server, turns each JSON item
 * into a GameSnapInfo holding one ScreenshotItem, and hands titles to the ItemListViewFrag base
 * through loadData. Clicking a row opens GameSnapEditFgt with that same GameSnapInfo, so any
 * upload there updates this list's data. setOrder must be called before the view is created, since
 * initList reads the order number; onRefresh with state 0 reloads the list.
 */
package com.telralor.game.ui.user.order.gamesnap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.ui.common.ItemListViewFrag;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSnapItemsFrag extends ItemListViewFrag {
    OrderInfo order;
    /**
     * addItem always puts exactly one ScreenshotItem in each entry, which loadData and onItemClick
     * rely on when they read snaps.get(0).
     */
    ArrayList<GameSnapInfo> items2 = new ArrayList<>();
    boolean readOnly;

    @Override
    public Object[] loadData() {
        Object[] items = null;
        int size = items2.size();
        if (size != 0) {
            items = new Object[size * 2];
            for (int i = 0; i < size; ++i) {
                items[i*2] = items2.get(i).snaps.get(0).title;
                items[i*2+1] = i+1;
            }
        }

        return items;
    }

    public void setOrder(OrderInfo order) {
        this.order = order;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.createView(inflater, container, savedInstanceState);

        // Loading starts as soon as the view is created.
        initList();

        return view;
    }

    @Override
    protected void refreshData() {
        // Resets only the title bar; the data itself is reloaded by initList.
        TitleBar title = new TitleBar(getActivity());
        title.setRawTitle("游戏截图");
        title.showBackButton();
        title.setRightVisible(false);
    }

    @Override
    public void onRefresh(int state) {
        refreshData();

        if (state == 0) {
            initList();
        }
    }

    private void initList() {
        showLoading(true, false);

        // Clearing first makes a reload replace the list instead of appending to it.
        items2.clear();
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/list_game_screenshot";
        NetRequest request = new NetRequest(url, true, 0);
        request.addParam("orderno", order.orderNo);
        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return GameSnapItemsFrag.this.isActive();
            }

            @Override
            public void onCallback(Object o, String response, boolean ok) {
                // On a failed request the list is left empty, but loading is still hidden and the
                // view refreshed.
                if (ok) {
                    parseResponse(response);
                }
                onViewReady();
            }
        });
    }

    private void onViewReady() {
        showLoading(false, false);
        refresh();
    }

    /**
     * Returns true when the server reports success, even if items is missing or JSON null; a
     * JSONException is logged and gives false.
     */
    private boolean parseResponse(String response) {
        boolean result = false;

        do {
            try {
                JSONObject jsonRoot = new JSONObject(response);
                if (ResponseUtil.isSuccess(jsonRoot, response)) {
                    Object obj = jsonRoot.opt("items");
                    if (obj != null && obj != JSONObject.NULL) {
                        JSONArray snaps = (JSONArray) obj;
                        int itemCount = snaps.length();
                        for (int i = 0; i < itemCount; i++) {
                            JSONObject snap = (JSONObject) snaps.get(i);
                            addItem(snap);
                        }
                    }
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);

        return result;
    }


    private void addItem(JSONObject item) {
        GameSnapInfo snapInfo = new GameSnapInfo();

        String screenshotUrl = JsonUtil.getString(item, "screenshot_url");
        String title = JsonUtil.getString(item, "title");
        String picId = JsonUtil.getString(item, "pic_id");

        // Items without a pic_id get no row at all; an item with a pic_id but an empty
        // screenshot_url still becomes a row, but with no image entry.
        if (picId.length() == 0) {
            return;
        }

        GameSnapInfo.ScreenshotItem screenshotItem = new GameSnapInfo.ScreenshotItem();
        screenshotItem.title = title;
        screenshotItem.picId = picId;
        screenshotItem.picUrl = screenshotUrl;

        ImageUploadQueue.ImageEntry entry = null;
        if (screenshotUrl.length() > 0) {
            entry = new ImageUploadQueue.ImageEntry();
            entry.picId = JsonUtil.getString(item, "pic_id");
            entry.path = screenshotUrl;
        }

        snapInfo.snaps.add(screenshotItem);
        if (entry != null) {
            snapInfo.add(entry);
        }

        items2.add(snapInfo);
    }

    @Override
    protected void bindItemTitle(View itemView, int pos, String title) {
        TextView titleTV = (TextView) itemView.findViewById(R.id.lv_item_title);
        // The subtitle shows the slot's getSize() in parentheses, for example "(1)".
        titleTV.setText("  " + title);

        TextView subtitleTV = (TextView) itemView.findViewById(R.id.lv_item_subtitle);
        subtitleTV.setVisibility(View.VISIBLE);
        subtitleTV.setText("(" + items2.get(pos).getSize() + ")");
    }

    @Override
    protected void onItemClick(View view, int index) {
        // Editing needs both readOnly to be false and order state 1 or 2; for example, state 0
        // with readOnly false still opens as read-only.
        boolean editable = !readOnly;
        if (order.state != 1 && order.state != 2) {
            editable = false;
        }

        // index is decremented before lookup, so index 1 opens the first slot in items2.
        --index;
        GameSnapInfo info = items2.get(index);

        if (info != null) {
            int size = info.getSize();
            // A non-editable slot with zero pictures does not open at all.
            if (editable || size != 0) {
                String title = info.snaps.get(0).title;

                GameSnapEditFgt frg = new GameSnapEditFgt();
                frg.setOrderArgs(order.orderNo, editable);
                frg.setTitle(title);
                // Each slot holds at most one picture.
                frg.setPicLimit(1);
                frg.setSnapInfo(info);

                FragmentNavigator.navigate(this, frg, 0, false);
            }
        }
    }
}
