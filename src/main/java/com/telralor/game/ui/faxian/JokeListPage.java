/*
 * Shows a pull-to-refresh list of jokes fetched from the server. createView inflates the page and
 * asks for up to 100 jokes from index 0. parseJokes appends each returned item to the shared jokes
 * list. showJokes then either builds the refresh controller and adapter on the first non-empty
 * result, or tells the adapter its data changed. Pull gestures call loadMoreJokes, which restarts
 * from index 0 in Up mode and otherwise continues after the jokes already held. setRoot must run
 * before createView, because every request, view and analytics call goes through root.
 */
package com.telralor.game.ui.faxian;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.analytics.Analytics;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JokeListPage {

	private static final String USAGE_KEY = "fanXianUseage";

	FragmentRoot root;
	View rootView;
	/**
	 * Backing list that JokeAdapter reads directly; parseJokes appends to it, and only an Up
	 * refresh clears it.
	 */
	ArrayList<JokeItem> jokes = new ArrayList<JokeItem>();
	JokeAdapter adapter;
	/**
	 * Stays null until the first non-empty showJokes, so it also marks whether the list view and
	 * adapter have been wired.
	 */
	PullRefreshController refreshHelper = null;

	class JokeItem {
		public String title;
		public String content;
		public String addTime;
		public int jokeId;
	}

	void setRoot(FragmentRoot root) {
		this.root = root;
	}

	public View createView() {
		rootView = LayoutInflater.from(root.getActivity()).inflate(R.layout.faxian_joke_fgt, null);
		// The first page is requested from index 0 with a size of 100, the same size loadMoreJokes
		// asks for.
		loadJokes(0, 100);
		
		return rootView;
	}

	void loadJokes(int start, int count) {
		root.showLoading(true, false);

		String url = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_joke/";
		ParamList params = new ParamList();
		params.addParam("start", String.valueOf(start));
		params.addParam("number", String.valueOf(count));

		ApiClient.StringCallback listener = new ApiClient.StringCallback() {
			public void onSuccess(String content) {
				// A response that arrives after the page is no longer active is dropped without
				// touching any view.
				if (!root.isActive()) {
					return;
				}
				root.showLoading(false, false);
				parseJokes(content);
			}

			// On this path the loader is also hidden and showJokes runs with whatever is already
			// held, which on a first load means the empty-state panel.
			public void onResult(int code, String content) {
				if (root.isActive()) {
					root.showLoading(false, false);
					showJokes();
				}
			}
		};

		GameApp.getApiClient(root.getActivity()).post3(url, params, false, listener);
	}

	void parseJokes(String content) {
		try {
			JSONObject object = new JSONObject(content);
			// When the response is not a success no items are added, but showJokes still runs
			// below, so an empty first load shows the error panel.
			if (ResponseUtil.isSuccess(object, null) == true) {
				JSONArray items = object.getJSONArray("items");
				int count = items.length();
				for (int i = 0; i < count; ++i) {
					JSONObject itemObject = items.getJSONObject(i);
					JokeItem item = new JokeItem();
					item.title = JsonUtil.getString(itemObject,"title");
					item.content = JsonUtil.getString(itemObject,"content");
					item.addTime = JsonUtil.getString(itemObject,"add_time");
					jokes.add(item);
				}
			}
			showJokes();
		} catch (JSONException e) {
			// A malformed body only prints the trace; showJokes is skipped, so the views keep
			// their current state.
			e.printStackTrace();
		}
	}

	void showJokes() {
		if (jokes.size() > 0) {
			// On the first non-empty result the list is wired once, in BOTH pull mode with
			// load-more disabled; later calls only refresh the adapter over the same jokes list.
			if (refreshHelper == null) {
				PullToRefreshListView list = (PullToRefreshListView) rootView.findViewById(R.id.joke_item_pull_list);
				refreshHelper = new PullRefreshController(list) {
					@Override
					public void onRefresh(PullRefreshMode.OnRefreshListener mode) {
						loadMoreJokes();
					}
				};

				refreshHelper.setMode(PullToRefreshConfig.PullMode.BOTH);
				refreshHelper.setInitialIndex(0);
				refreshHelper.setLoadMoreEnabled(false);

				adapter = new JokeAdapter();
				refreshHelper.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			((LinearLayout) rootView.findViewById(R.id.error_info_ll)).setVisibility(View.VISIBLE);
		}
		
		// Runs at the end of every showJokes call, whether or not any jokes are held.
		reportUsage();
	}

	private class JokeAdapter extends BaseAdapter {

		public int getCount() {
			return jokes.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		private View createItemView() {
			View itemView = null;
			itemView = LayoutInflater.from(root.getActivity()).inflate(R.layout.joke_listitem, null);
			return itemView;

		}

		private void bindItem(View itemView, int position) {
			// The title view is shown for a non-empty title and hidden otherwise, so a recycled
			// row does not keep an old title.
			JokeItem item = jokes.get(position);
			
            if (!item.title.isEmpty()) {
		    	TextView v = (TextView) itemView.findViewById(R.id.joke_title);
		    	v.setVisibility(View.VISIBLE);
		    	v.setText(item.title);
            } else {
		    	itemView.findViewById(R.id.joke_title).setVisibility(View.GONE);
            }
			
	    	TextView v2 = (TextView) itemView.findViewById(R.id.joke_content);
	    	v2.setText(item.content);
			
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
	        // Recycled rows are reused as they are, because bindItem resets the title visibility
	        // and both texts, so no stale content survives.
	        if(v == null) 
	        {
	            v = createItemView();
	        } 
	    

	        bindItem(v, position);
	        return v;
		}
		
		/**
		 * Every row reports as disabled, so taps on rows are not treated as item clicks.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	private void loadMoreJokes() {
		String url = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_joke/";
		// Example: with 100 jokes held, a pull for more asks for start=100, number=100; an Up pull
		// asks for start=0 instead.
		int pos = jokes.size();

		// 如果是下拉刷新从头开始
		if (refreshHelper.getRefreshMode() == PullRefreshMode.OnRefreshListener.Up) {
			pos = 0;
		}

		ParamList params = new ParamList();
		params.addParam("start", "" + pos);
		params.addParam("number", "" + 100);

		ApiClient.StringCallback listener = new ApiClient.StringCallback() {

			@Override
			public void onSuccess(String content) {
				// The mode is read again when the answer arrives, and an Up refresh empties the
				// list only then, so the old jokes stay visible while the request runs.
				if (refreshHelper.getRefreshMode() == PullRefreshMode.OnRefreshListener.Up) {
					jokes.clear();
				}

				parseJokes(content);

				refreshHelper.onRefreshComplete();
			}

			@Override
			public void onResult(int code, String content) {
				// The pull indicator is ended on this path too, so a failed request does not leave
				// the list stuck refreshing.
				refreshHelper.onRefreshComplete();
			}
		};

		GameApp.getApiClient(root.getActivity()).post3(url, params, false, listener);
	}

	private void reportUsage() {
		// Nothing is reported once root is inactive; the "refresh" label is used only when the
		// controller exists and its mode is not None.
		if (root.isActive() == true) {
			HashMap<String, String> propertyValue = new HashMap<String, String>();
			// the refresh controller only exists once jokes have been shown
			if (refreshHelper == null || refreshHelper.getRefreshMode() == PullRefreshMode.OnRefreshListener.None) {
				propertyValue.put("showJokeInfo", "normal");
			} else {
				propertyValue.put("showJokeInfo", "refresh");
			}

			Analytics.getInstance().onEvent(root.getActivity(), USAGE_KEY, propertyValue);
		}
	}

}
