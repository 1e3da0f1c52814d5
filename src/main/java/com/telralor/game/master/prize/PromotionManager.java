/*
 * Fetches the promotion page layout into a process-wide singleton. load posts a request, parse
 * stores a title image, the title and row heights, and the supported entries, and the callback is
 * then told to refresh. Screen width is bucketed into 480 or 1080 so the matching image and height
 * keys are read. The getters return whatever the last parse stored, and getCount and getItem treat
 * a missing list as empty.
 */
package com.telralor.game.master.prize;

import android.content.Context;
import android.view.WindowManager;

import com.telralor.game.GameApp;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionManager {
	public interface PromotionCallback {
		boolean isActive();
		void onLoaded();
	}

	private static PromotionManager instance = null;

	/**
	 * Created on the first call and reused after.
	 */
	public static PromotionManager getInstance() {
		if (instance == null) {
			instance = new PromotionManager();
		}

		return instance;
	}

	boolean loading;

	String titleImage;
	int titleHeight;
	int rowHeight;

	ArrayList<PromotionEntry> items;

	private PromotionManager() {
		this.loading = false;
	}

	public String getTitleImage() {
		return titleImage;
	}

	public int getTitleHeight() {
		return titleHeight;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	/**
	 * Once loading is set, the callback gets onLoaded at once, with no isActive check and no new
	 * request. This class never resets loading, so every later call takes this path and reads the
	 * stored data.
	 */
	public void load(final PromotionCallback callback) {
		if (this.loading) {
			callback.onLoaded();
			return;
		}

		this.loading = true;
		String url = String.format("%s/mall/index.php/Yingxiao/list_yingxiao2", ApiClient.httpsBaseUrl);
		NetRequest request = new NetRequest(url, false, 0);
		request.addParam("ver", "2");
		request.setListener(new CallbackListener() {
			// Always active, so the response is parsed and stored even if the caller has gone; the
			// caller's own isActive is checked in notifyResult.
			@Override
			public boolean isActive() {
				return true;
			}

			@Override
			public void onCallback(Object param, String result, boolean ok) {
				// A parse failure turns ok false, but notifyResult ignores that flag, so an active
				// callback gets onLoaded either way.
				if (ok) {
					ok = parse(result);
				}
				notifyResult(callback, ok);
			}
		});
		request.send();
	}

	private void notifyResult(PromotionCallback callback, boolean success) {
		if (callback != null && callback.isActive()) {
			callback.onLoaded();
		}
	}

	/**
	 * The list is replaced before parsing, so a failed parse leaves it empty or partly filled.
	 * Example: a 720-wide display counts as 1080 and reads title_1080P_image, title_1080P_height
	 * and row_1080P_height, each height defaulting to 52 when absent.
	 */
	private boolean parse(String result) {
		boolean success;

		WindowManager wm = (WindowManager)GameApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		if (width < 720) {
			width = 480;
		} else {
			width = 1080;
		}
		this.items = new ArrayList<PromotionEntry>();

		try {
			JSONObject jsonObject = new JSONObject(result);
			success = ResponseUtil.isSuccess(jsonObject, result);
			if (success) {
				if (width == 480) {
					titleImage = JsonUtil.getString(jsonObject, "title_image");
				} else {
					titleImage = JsonUtil.getString(jsonObject, "title_1080P_image");
				}
				titleImage = PromotionEntry.toAbsoluteUrl(titleImage);

				if (width == 480) {
					titleHeight = JsonUtil.getInt(jsonObject, "title_height", 52);
				} else {
					titleHeight = JsonUtil.getInt(jsonObject, "title_1080P_height", 52);
				}

				if (width == 480) {
					rowHeight = JsonUtil.getInt(jsonObject, "row_height", 52);
				} else {
					rowHeight = JsonUtil.getInt(jsonObject, "row_1080P_height", 52);
				}

				JSONArray array = jsonObject.getJSONArray("items");
				int count = array.length();
				for (int i = 0; i < count; ++i) {
					JSONObject info = (JSONObject)array.get(i);
					PromotionEntry entry = PromotionEntry.parse(info, width);
					if (entry != null) {
						// Every entry takes the page-wide row height.
						entry.rowHeight = rowHeight;
						this.items.add(entry);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	public int getCount() {
		return (this.items == null) ? 0 : this.items.size();
	}

	public PromotionEntry getItem(int position) {
		if (position >= 0 && position < getCount()) {
			return this.items.get(position);
		}
		return null;
	}
}
