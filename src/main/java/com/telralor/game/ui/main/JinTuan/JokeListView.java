/*
 * Builds the reservation tab's list: createView inflates the layout and at once posts a request
 * for 100 entries from offset 0. Each successful JSON reply is parsed into JokeListItem rows
 * appended to the shared jokes list. updateList then creates the pull-to-refresh controller and
 * adapter once, or notifies the existing adapter, and an empty list shows the error panel instead.
 * Pulling the list calls loadMore, which either restarts from offset 0 (Up mode, clearing the list
 * on success) or continues from the current list size. Each update reports an analytics event
 * while the fragment is active.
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
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来展示最基本的请求流程 显示 网络请求。 下拉刷新
 * 
 */
public class JokeListView {
	/**
	 * Event name sent with each report from reportUsage.
	 */
	private static final String STATS_EVENT_NAME = "fanXianUseage";

	FragmentRoot fragment;
	View rootView;
	private SaleItem dataSetter;
	
	/**
	 * Grows by appending in parseJokes and is cleared only by an Up-mode refresh; the adapter
	 * reads count and rows straight from this list.
	 */
	ArrayList<JokeListItem> jokes = new ArrayList<JokeListItem>();
	JokeListAdapter adapter = null;
	PullRefreshController refreshController = null;

	/**
	 * Must run before createView, because inflation, the loading overlay, the network client and
	 * analytics all go through this fragment.
	 */
	void init(FragmentRoot fragment, SaleItem dataSetter){
		this.fragment = fragment;
		this.dataSetter = dataSetter;
	}

	public View createView() {
		rootView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.faxian_joke_fgt, null);
		// 从网络上获取
		loadJokes(0, 100);
		return rootView;
	}

	void loadJokes(int nStart, int nNumber) {
		// Turns on the fragment's loading state; both callbacks below turn it off again.
		fragment.showLoading(true, false);

		String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_joke/";
		ParamList params = new ParamList();
		params.addParam("start", String.valueOf(nStart));
		params.addParam("number", String.valueOf(nNumber));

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
				// Clears loading whatever the error code is; the content is not parsed here.
				fragment.hideLoading();
			}
		});
	}

	/**
	 * 解析笑话的内容并发给ListView来显示
	 */
	void parseJokes(String jsonData) {
		// A malformed body or a missing "items" array throws JSONException, which is printed and
		// skips updateList, so neither the list nor the error panel changes.
		try {
			JSONObject obj = new JSONObject(jsonData);
			// On a non-success response no rows are added, yet updateList still runs, so an empty
			// list then shows the error panel.
			if (ResponseUtil.isSuccess(obj, null)) {
				JSONArray array = obj.getJSONArray("items");
				int nLen = array.length();
				for (int i = 0; i < nLen; i++) {
					JSONObject subObj = array.getJSONObject(i);
					// One row per array element; id keeps its default 0, since no field is mapped
					// to it.
					JokeListItem item = new JokeListItem();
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
	/**
	 * 更新ListView
	 */
	void updateList() {
		//判读listview是否有数据
		if (jokes.size() > 0) {
			// 判断是否需要创建刷新对象，创建一次即可。显示可以调用多次。
			if (refreshController == null) {
				PullToRefreshListView listView = (PullToRefreshListView) rootView.findViewById(R.id.joke_item_pull_list);
				// Every pull is forwarded to loadMore, whatever mode is passed in.
				refreshController = new PullRefreshController(listView) {
					@Override
					public void onRefresh(PullRefreshMode.OnRefreshListener mode) {
						loadMore();
					}
				};
                //刷新模式设置
				refreshController.setInitialIndex(0);
				refreshController.setLoadMoreEnabled(false);
                //自定义adapter
				adapter = new JokeListAdapter();
				refreshController.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			// With no rows, the error panel is shown and no controller or adapter is created.
			LinearLayout errorView = (LinearLayout) rootView.findViewById(R.id.error_info_ll);
			errorView.setVisibility(View.VISIBLE);
		}
		// Reported after every update, empty or not.
		reportUsage();
	}
	/**
	 * 这里是加载更多的处理。刷新内容，再次调用后台。进行数据可更新操作
	 */
	private void loadMore() {
		// Do work to refresh the list here.
		String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_joke/";
		// Appends by default: with 100 rows loaded, the request asks for start=100, number=100.
		int nStart = jokes.size();
		// 如果是下拉刷新。从0开始。
		if (refreshController.getRefreshMode() == PullRefreshMode.OnRefreshListener.Up) {
			nStart = 0;
		}
		ParamList params = new ParamList();
		params.addParam("start", String.valueOf(nStart));
		params.addParam("number", "100");
		ApiClient apiClient = GameApp.getApiClient(fragment.getActivity());
		apiClient.post3(strUrl, params, false, new ApiClient.StringCallback() {
			@Override
			public void onSuccess(String content) {
				// The mode is read again when the reply arrives; in Up mode the old rows are
				// dropped before the new page is appended.
				if (refreshController.getRefreshMode() == PullRefreshMode.OnRefreshListener.Up) {
					jokes.clear();
					adapter.notifyDataSetChanged();
				}
				parseJokes(content);
				// Ends the pull even when parsing fails, because parseJokes catches its own
				// JSONException.
				refreshController.onRefreshComplete();
			}

			@Override
			public void onResult(int errCode, String content) {
				// Also ends the pull on error, so the list does not stay in its refreshing state.
				refreshController.onRefreshComplete();
			}
		});
	}
	/**
	 * 这里是adapter，用来生成 jokeitem的view
	 */
	private class JokeListAdapter extends BaseAdapter {

		public JokeListAdapter() {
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
			JokeListItem item = jokes.get(position);

			// Title is shown only when non-empty; otherwise it is hidden.
			if (item.title.isEmpty() == false) {
				TextView txtView = (TextView) itemView.findViewById(R.id.joke_title);
				txtView.setVisibility(View.VISIBLE);
				txtView.setText(item.title);
			} else {
				itemView.findViewById(R.id.joke_title).setVisibility(View.GONE);
			}
			TextView txtView = (TextView) itemView.findViewById(R.id.joke_content);
			txtView.setText(item.content);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when no recycled view is given; a recycled row is
				// rebound, which is why bindItem sets title visibility both ways.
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

	/**
	 * 代表一条数据
	 */
	class JokeListItem {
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

		Analytics.getInstance().onEvent(fragment.getActivity(), STATS_EVENT_NAME, map);
	}
}
