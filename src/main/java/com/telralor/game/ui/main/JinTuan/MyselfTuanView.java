/*
 * Builds the self-built tab: createView inflates its layout and wires two clickable panels, one of
 * which opens a KaiTuanFgt carrying the current SaleItem. It also holds the same load, parse and
 * pull-to-refresh chain as the reservation list. loadJokes posts a request, parseJokes appends
 * JokeItem rows to the shared list, updateList creates the refresh controller and adapter once or
 * notifies the adapter, and loadMore restarts or continues paging. createView itself sends no
 * request, so this chain runs only once loadJokes is called.
 */
package com.telralor.game.ui.main.JinTuan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.analytics.Analytics;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyselfTuanView {
    private static final String STATS_EVENT_NAME = "fanXianUseage";

    FragmentRoot fragment;
    View rootView;
    private SaleItem dataSetter;

    /**
     * Grows by appending in parseJokes and is cleared only by an Up-mode refresh; the adapter
     * reads it directly.
     */
    ArrayList<JokeItem> jokes = new ArrayList<JokeItem>();
    JokeAdapter jokeView = null;
    PullRefreshController refreshController = null;

    /**
     * Must run before createView; the click handler reads dataSetter at tap time, so the value
     * held then is the one forwarded.
     */
    void init(FragmentRoot fragment, SaleItem dataSetter) {
        this.fragment = fragment;
        this.dataSetter = dataSetter;
    }

    public View createView() {
        this.rootView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.myself_tuan_fgt, null);
        // The handlers look up panels in rootView, so they are bound right after inflation.
        bindClicks();
        return this.rootView;
    }

    void bindClicks() {
        //创建金团
        LinearLayout view = (LinearLayout) rootView.findViewById(R.id.jintuan_kaituan);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new KaiTuanFgt per tap, given the current SaleItem before FragmentNavigator
                // shows it in place of this fragment's page.
                KaiTuanFgt fgt = new KaiTuanFgt();
                fgt.setData(dataSetter);
                FragmentNavigator.navigate(fragment, fgt, 0, false);

            }
        });

        //打工
        view = (LinearLayout) rootView.findViewById(R.id.jintuan_dagong);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    void loadJokes(int start, int number) {
        // Turns on loading; both callbacks below turn it off again.
        fragment.showLoading(true, false);

        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_joke/";
        ParamList params = new ParamList();
        params.addParam("start", String.valueOf(start));
        params.addParam("number", String.valueOf(number));

        ApiClient apiClient = GameApp.getApiClient(fragment.getActivity());
        apiClient.post3(strUrl, params, false, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String content) {
                // Parsing depends on hideLoading's result; when it returns false the reply is
                // dropped.
                if (fragment.hideLoading()) {
                    parseJokes(content);
                }
            }

            @Override
            public void onResult(int errCode, String content) {
                // Clears loading whatever the error code is, without parsing.
                fragment.hideLoading();
            }
        });
    }

    void parseJokes(String jsonData) {
        // A malformed body or a missing "items" array throws JSONException, which is printed and
        // skips updateList.
        try {
            JSONObject obj = new JSONObject(jsonData);
            // A non-success reply adds no rows, but updateList still runs and may show the error
            // panel.
            if (ResponseUtil.isSuccess(obj, null)) {
                JSONArray array = obj.getJSONArray("items");
                int nLen = array.length();
                for (int i = 0; i < nLen; i++) {
                    JSONObject subObj = array.getJSONObject(i);
                    // One row per array element; id keeps its default 0.
                    JokeItem item = new JokeItem();
                    item.title = JsonUtil.getString(subObj, "title");
                    item.content = JsonUtil.getString(subObj, "content");
                    item.addTime = JsonUtil.getString(subObj, "add_time");
                    jokes.add(item);
                }
            }
            updateList();
        } catch (JSONException obj) {
            obj.printStackTrace();
        }
    }

    void updateList() {
        if (jokes.size() > 0) {
            // Controller and adapter are created together on the first non-empty update, so
            // jokeView is non-null whenever refreshController is.
            if (refreshController == null) {
                PullToRefreshListView listView = (PullToRefreshListView) rootView.findViewById(R.id.joke_item_pull_list);
                refreshController = new PullRefreshController(listView) {
                    @Override
                    public void onRefresh(PullRefreshMode.OnRefreshListener mode) {
                        // Every pull is forwarded to loadMore, whatever mode is passed in.
                        loadMore();
                    }
                };

                refreshController.setInitialIndex(0);
                refreshController.setLoadMoreEnabled(false);

                jokeView = new JokeAdapter();
                refreshController.setAdapter(jokeView);
            } else {
                jokeView.notifyDataSetChanged();
            }
        } else {
            // With no rows, the error panel is shown and no controller is created.
            LinearLayout errorView = (LinearLayout) rootView.findViewById(R.id.error_info_ll);
            errorView.setVisibility(View.VISIBLE);
        }
        // Reported after every update, empty or not.
        reportUsage();
    }

    private void loadMore() {
        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_joke/";
        // Continues after the loaded rows: with 250 rows, the request asks for start=250,
        // number=100.
        int nStart = jokes.size();
        if (refreshController.getRefreshMode() == PullRefreshMode.OnRefreshListener.Up) {
            // Up mode restarts paging from the first entry.
            nStart = 0;
        }
        ParamList params = new ParamList();
        params.addParam("start", String.valueOf(nStart));
        params.addParam("number", "100");

        ApiClient apiClient = GameApp.getApiClient(fragment.getActivity());
        apiClient.post3(strUrl, params, false, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String content) {
                // In Up mode the list is cleared and the adapter notified before parsing, so the
                // adapter sees the empty list before the new page is appended.
                if (refreshController.getRefreshMode() == PullRefreshMode.OnRefreshListener.Up) {
                    jokes.clear();
                    jokeView.notifyDataSetChanged();
                }
                parseJokes(content);
                // Ends the pull even when parsing fails, since parseJokes catches its own
                // exception.
                refreshController.onRefreshComplete();
            }

            @Override
            public void onResult(int errCode, String content) {

                // Also ends the pull on error, so the list leaves its refreshing state.
                refreshController.onRefreshComplete();
            }
        });
    }

    private class JokeAdapter extends BaseAdapter {

        public JokeAdapter() {
        }

        @Override
        public int getCount() {
            return jokes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself.
            return position;
        }

        private View createItemView() {
            View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.joke_listitem, null);
            return view;
        }

        private void bindItem(View itemView, int position) {
            // The position comes from the adapter, bounded by getCount, which is jokes.size().
            JokeItem item = jokes.get(position);

            // A non-empty title makes the title view visible; rows with an empty title hide it.
            if (item.title.isEmpty() == false) {
                TextView txtView = (TextView) itemView.findViewById(R.id.joke_title);
                txtView.setVisibility(View.VISIBLE);
                txtView.setText(item.title);
            } else {
                // The text is cleared as well as hidden, so a recycled row keeps no earlier title.
                TextView titleView = (TextView) itemView.findViewById(R.id.joke_title);
                titleView.setText("");
                titleView.setVisibility(View.GONE);
            }
            TextView txtView = (TextView) itemView.findViewById(R.id.joke_content);
            txtView.setText(item.content);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is given; recycled rows are rebound
                // in full by bindItem.
                convertView = createItemView();
            }
            bindItem(convertView, position);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is reported as disabled, so rows cannot be selected.
            return false;
        }
    }

    class JokeItem {
        public String title;
        public String content;
        public String addTime;
        /**
         * Not filled by parseJokes, so it stays 0.
         */
        public int id;
    }

    private void reportUsage() {
        // Nothing is reported while the fragment is inactive.
        if (fragment.isActive() == false) {
            return;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        // 列表为空时刷新控件尚未创建，按普通展示统计
        if (refreshController == null || refreshController.getRefreshMode() == PullRefreshMode.OnRefreshListener.None) {
            map.put("showJokeInfo", "normal");
        } else {
            // Any mode other than None counts as a refresh.
            map.put("showJokeInfo", "refresh");
        }

        // Sent under the same event name that JokeListView uses.
        Analytics.getInstance().onEvent(fragment.getActivity(), STATS_EVENT_NAME, map);
    }
}
