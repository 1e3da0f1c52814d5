/*
 * Lists help topics fetched as JSON and opens them: the document is chosen from a help type or a
 * direct URL, parsed into one flat list of group headers and entries, and shown through an adapter
 * with two view types. Tapping a "json" entry opens another HelpFragment on that entry's URL, so
 * topics can nest, while tapping a "txt" entry fetches the text and hands it to HelpContentFrag.
 * setSource and setTitle are read when the view is created, so they must be called before the
 * fragment is shown.
 */
package com.telralor.game.ui.main.help;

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
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFragment extends FragmentRoot {

	public static final int TYPE_BUYER = 0;
	public static final int TYPE_SELLER = 1;
	public static final int TYPE_WORKER = 2;
	public static final int TYPE_PROMOTION = 3;
	/**
	 * Picks no file of its own; with an empty source such a fragment falls back to help.json.
	 */
	public static final int TYPE_NESTED = 100;
	int type = TYPE_BUYER;

	String source = "";
	String title = "帮助";

	/**
	 * A null URL keeps the previous source, which starts as an empty string; a non-empty source
	 * makes loadData ignore type.
	 */
	public void setSource(int type, String urlSource) {
		this.type = type;
		if (urlSource != null) {
			this.source = urlSource;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	View rootView;
	ListView listView;
	ItemAdapter adapter;

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview_common, container, false);

		setupTitleBar();
		setupList();
		setItemClickListener();

		loadData();

		return rootView;
	}

	@Override
	public void onRefresh(int status) {
		setupTitleBar();
	}

	private void setupTitleBar() {
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle(title);
		titleBar.showBackButton();
		titleBar.setRightVisible(false);
	}

	private void setupList() {
		this.listView = (ListView)rootView.findViewById(R.id.product_game_lv);
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * Header rows set only isTitle, title and group; entry rows also carry type ("txt" or "json"),
	 * subtitle and an absolute url, which stays empty when the JSON gave none.
	 */
	class HelpEntry {
		boolean isTitle;
		String type = "";
		String title = "";
		String subtitle = "";
		String url = "";
		int group;
	}

	// group headers and their entries are kept in one flat list
    ArrayList<HelpEntry> items = new ArrayList<HelpEntry>();

	/**
	 * Example: no source and TYPE_SELLER give staticBaseUrl + "/help/help_seller.json";
	 * TYPE_NESTED with no source keeps the default help.json.
	 */
	void loadData() {

		String url = "";

		if (source.length() > 0) {
			url = source;
		} else {
			String filePath = "help.json";
			if (type == TYPE_BUYER) {
				filePath = "help.json";
			} else if (type == TYPE_SELLER) {
				filePath = "help_seller.json";
			} else if (type == TYPE_WORKER) {
				filePath = "help_worker.json";
			} else if (type == TYPE_PROMOTION) {
				filePath = "help_tuiguang.json";
			} else if (type == TYPE_NESTED) {

			}

			url = ApiClient.staticBaseUrl + "/help/" + filePath;
		}

		NetRequest requst = new NetRequest(url, false, 0);
		requst.setListener(new CallbackListener() {
			@Override
			public boolean isActive() {
				return HelpFragment.this.isActive();
			}

			@Override
			public void onCallback(Object handler, String strUrl, boolean bSuccess) {
				// The second argument is parsed as the response body. The success flag is not
				// checked here, and a body that is not valid JSON ends in the caught
				// JSONException.
				parseHelpJson(strUrl);
			}
		});
		requst.send();
	}

	/**
	 * Expects an object with "folder" and "groups", each group holding "title" and an "items"
	 * array. Each group adds a header row followed by its "txt" and "json" entries in order;
	 * entries of any other type are left out. Rows are appended to items without clearing it
	 * first.
	 */
	private void parseHelpJson(String json) {

		try {
			JSONObject jsonObj = new JSONObject(json);

			String folder = JsonUtil.getString(jsonObj, "folder");

			JSONArray groups = jsonObj.getJSONArray("groups");
			int groupCount = groups.length();
			for (int i = 0; i < groupCount; ++i) {

				JSONObject groupObj = (JSONObject)groups.get(i);
				String title = JsonUtil.getString(groupObj, "title");

				HelpEntry helpEntry = new HelpEntry();
				helpEntry.isTitle = true;
				helpEntry.title = title;
				helpEntry.group = i;
				this.items.add(helpEntry);


				JSONArray itemsArr = groupObj.getJSONArray("items");

				int itemsArrCount = itemsArr.length();

				for (int j = 0; j < itemsArrCount; ++j) {
					JSONObject entryObj = (JSONObject)itemsArr.get(j);
					String type = JsonUtil.getString(entryObj, "type");
					if (type.equals("txt") || type.equals("json")) {

						String url = JsonUtil.getString(entryObj, "url");
						String title2 = JsonUtil.getString(entryObj, "title");
						String subTitle = JsonUtil.getString(entryObj, "subtitle");

						helpEntry = new HelpEntry();
						helpEntry.group = i;
						helpEntry.isTitle = false;
						helpEntry.title = title2;
						helpEntry.subtitle = subTitle;
						helpEntry.type = type;

						if (url.length() > 0) {
							// Relative URLs resolve under the document's folder: folder "buyer"
							// and url "pay.txt" give staticBaseUrl + "/help/buyer/pay.txt".
							helpEntry.url = ApiClient.staticBaseUrl + "/help/" + folder + "/" + url;
						}

						this.items.add(helpEntry);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs after the catch as well, so rows parsed before a JSON error are still shown.
		notifyAdapter();
	}

	private void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}

	private void setItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HelpEntry helpEntry = adapter.getEntry(position);
				// Tapping a header row does nothing.
				if (helpEntry == null || helpEntry.isTitle) {
					return;
				}
				openItem(helpEntry);
			}
		});
	}

	private void openItem(final HelpEntry helpEntry) {
		// An entry without a url does nothing when tapped.
		if (helpEntry.url.length() == 0) {
			return;
		}

		if (helpEntry.type.equals("json")) {
			HelpFragment frag = new HelpFragment();
			// Passing the url as source makes the nested fragment load it directly instead of
			// picking a file by type.
			frag.setSource(TYPE_NESTED, helpEntry.url);
			frag.setTitle(helpEntry.title);
			FragmentNavigator.navigate(this, frag, 0, false);
		} else {
			showLoading(true, false);
			NetRequest requst = new NetRequest(helpEntry.url, false, 0);
			requst.setListener(new CallbackListener() {
				@Override
				public boolean isActive() {
					return HelpFragment.this.isActive();
				}

				@Override
				public void onCallback(Object handler, String strUrl, boolean bSuccess) {
					// The loading indicator is hidden whether or not the request succeeded. Only a
					// success opens the text page, with the response body passed as its content.
					HelpFragment.this.showLoading(false, false);
					if (bSuccess) {
						HelpContentFrag frag = new HelpContentFrag();
						frag.setContent(strUrl);
						FragmentNavigator.navigate(HelpFragment.this, frag, 0, false);
					}
				}
			});
			requst.send();
		}
	}

	/**
	 * Because getViewTypeCount returns 2, ListView passes getView only a recycled view of the same
	 * type. That lets createView run only when no such view is available and lets bindView assume
	 * the layout matches. Type 0 is a header and type 1 an entry.
	 */
	private class ItemAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_TITLE = 0;
		private static final int VIEW_TYPE_ITEM = 1;

		public ItemAdapter() {

		}

		public int getCount() {
			return HelpFragment.this.items.size();
		}

		public Object getItem(int i) {
			return getEntry(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public boolean isTitleItem(int position) {
			return HelpFragment.this.items.get(position).isTitle;
		}

		public int getItemViewType(int position) {
			return isTitleItem(position) ? 0 : 1;
		}

		public HelpEntry getEntry(int i) {
			return HelpFragment.this.items.get(i);
		}

		private View createView(int position) {
			View rootView = null;
			int type = getItemViewType(position);

			if (type == 1) {
				rootView = LayoutInflater.from(HelpFragment.this.getActivity()).inflate(
						R.layout.listview_common_one_item, null);
			} else {
				rootView = LayoutInflater.from(HelpFragment.this.getActivity()).inflate(
						R.layout.listview_title_item, null);
				// The split view of the title layout is shown on every header.
				View contentView = rootView.findViewById(R.id.split);
				contentView.setVisibility(View.VISIBLE);

			}

			return rootView;
		}

		/**
		 * Entry rows show only their title. Header rows use the title layout and hide sub_text
		 * when the subtitle is empty, which is always the case for headers built by parseHelpJson.
		 */
		public void bindView(View rootView, int position) {
			final HelpEntry entry = getEntry(position);

			int type = getItemViewType(position);
			if (type == 1) {
				TextView textView = (TextView)rootView.findViewById(R.id.lv_item_title);
				textView.setText(entry.title);
			} else {

				TextView textView = (TextView)rootView.findViewById(R.id.text);
				textView.setText(entry.title);
				TextView subView = (TextView)rootView.findViewById(R.id.sub_text);
				if (entry.subtitle.length() == 0) {
					subView.setVisibility(View.GONE);
				} else {
					subView.setText(entry.subtitle);
					subView.setVisibility(View.VISIBLE);
				}
			}

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = createView(position);
			}

			bindView(convertView, position);

			return convertView;
		}
	}

}
