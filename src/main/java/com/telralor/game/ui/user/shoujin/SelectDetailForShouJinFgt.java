/*
 * Lists the platform's buy offers for one game and opens the sell form for the one tapped.
 * createView inflates the layout and builds the title bar, then starts a POST carrying the game
 * code. The callbacks parse the JSON reply into the shared items list and call refreshList. On its
 * first use with a non-empty list, refreshList binds the list view to an adapter that reads that
 * same list; with an empty list it shows the error panel. A row tap passes the item at that
 * position to SellProductToPlatformFgt.
 */
package com.telralor.game.ui.user.shoujin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 选择收金具体商品
public class SelectDetailForShouJinFgt extends FragmentRoot {
    private static final Logger LOGGER = Logger.getLogger(SelectDetailForShouJinFgt.class);

    View view;
    ListView listView;
    /**
     * Filled only by parseItems and read by position from both the adapter and the click listener,
     * so list positions map directly onto this list's indices.
     */
    ArrayList<ShouGouItem> items = new ArrayList<ShouGouItem>();
    /**
     * Game code passed in by the caller; it is sent as the game parameter of the request and
     * resolved for the title.
     */
    String gameName;

    public SelectDetailForShouJinFgt(String gameName) {
        super(LOGGER);
        this.gameName = gameName;
    }

    @Override
    public View createView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.select_product_for_shougou, container, false);
        setupTitleBar();

        // The request is asynchronous, so the view is returned before any items arrive; the
        // callbacks fill the list later and rely on the view field assigned above.
        loadData();

        setupViews();
        return view;
    }

    void loadData() {
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/shougou/get_shougou_info/";
        ParamList params = new ParamList();
        params.addParam("game", gameName);

        GameApp.getApiClient(getActivity()).post3(url, params, true,
                new ApiClient.StringCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // Parsing is skipped when hideLoading returns false, so a reply arriving
                        // in that state changes nothing.
                        if (hideLoading()) {
                            parseItems(data);
                        }
                    }

                    @Override
                    public void onResult(int resultCode, String errMsg) {
                        // A failed request clears the loading state and shows the error panel
                        // while the fragment is still on screen.
                        if (hideLoading()) {
                            refreshList();
                        }
                    }

                }
        );
    }

    /**
     * A reply that ResponseUtil does not count as success adds nothing, so refreshList then shows
     * the error panel. Malformed JSON or a missing items array throws before refreshList runs,
     * leaving neither list nor error panel; entries parsed before a failing one stay in items.
     */
    void parseItems(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (ResponseUtil.isSuccess(json, null)) {
                JSONArray itemArr = json.getJSONArray("items");
                int size = itemArr.length();
                for (int i = 0; i < size; ++i) {
                    ShouGouItem item = ShouGouItem.parse(itemArr.getJSONObject(i));
                    items.add(item);
                }
            }

            refreshList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter and click listener are attached only once, guarded by listView still being null;
     * an empty list makes the error_info_ll panel visible instead.
     */
    void refreshList() {
        if (items.size() > 0) {
            if (listView == null) {
                listView = (ListView) view.findViewById(R.id.shougou_product_lv);
                ItemAdapter adapter = new ItemAdapter();
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes items directly, since the adapter's count is
                        // items.size().
                        ShouGouItem item = items.get(position);
                        openProductDetail(item);
                    }
                });
            }
        } else {
            LinearLayout errorInfoLL = (LinearLayout) view.findViewById(R.id.error_info_ll);
            errorInfoLL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh(int specific) {
        // Each refresh builds a new TitleBar on the activity.
        setupTitleBar();
    }

    private void setupTitleBar() {

        TitleBar titleBar = new TitleBar(getActivity());

        String titleGameName;
        // The title is whatever the live room manager's resolveUrl returns for the game code, not
        // the raw code.
        titleGameName = GameApp.getLiveRoomManager(null).resolveUrl(this.gameName);

        titleBar.setTitle(titleGameName);
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    private void setupViews() {
    }

    void openProductDetail(ShouGouItem item) {
        // The offer object itself is handed to the sell form, which reads its fields for display
        // and submit.
        SellProductToPlatformFgt frg = new SellProductToPlatformFgt(item);
        FragmentNavigator.navigate(this, frg, 0, false);
    }

    /**
     * Rows are inflated once per recycled view and rebound on every getView call from the
     * enclosing fragment's items list.
     */
    private class ItemAdapter extends BaseAdapter {
        public ItemAdapter() {
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private View createItemView(int position) {
            Context context = SelectDetailForShouJinFgt.this.getActivity();
            return LayoutInflater.from(context).inflate(R.layout.shougou_list_item, null);
        }

        public void bindView(View view, int position) {

            // A null entry leaves the row's views as they were, which for a recycled row means the
            // previous offer's text.
            ShouGouItem item = items.get(position);

            if (item != null) {

                TextView tv = null;
                tv = (TextView) view.findViewById(R.id.shougou_type_tv);
                tv.setText("物品");

                tv = (TextView) view.findViewById(R.id.shougou_title);
                tv.setText(item.title);

                // Goods per yuan, e.g. 2000 for a price of 15 gives 133.33, shown as "1=133.33" plus
                // the unit. The division is done in float, so this relies on price and count being
                // float; a price of 0 yields Infinity or NaN.
                float bili = item.unitQty / item.unitPrice;
                tv = (TextView) view.findViewById(R.id.shougou_bili_tv);
                String _bili = "1=" + MoneyUtil.formatMoney(bili, false) + item.unitName;
                tv.setText(_bili);

                tv = (TextView) view.findViewById(R.id.order_game_server);
                // Faction is optional: region A, server 3 and an empty zhenying show "A/3", while
                // zhenying B shows "A/3/B".
                if (item.zhenying.isEmpty()) {
                    tv.setText(item.region + "/" + item.server);
                } else {
                    tv.setText(item.region + "/" + item.server + "/" + item.zhenying);
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is; bindView overwrites its texts.
            if (view == null) {
                view = createItemView(position);
            }

            bindView(view, position);
            return view;
        }
    }
}
