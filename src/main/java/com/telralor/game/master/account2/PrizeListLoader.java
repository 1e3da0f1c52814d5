/*
 * Supplies BaseListLoader with what it needs to load the current user's prizes: the URL, an
 * optional state parameter, request type 1 and a login requirement. parseResponse turns each
 * response's items into PrizeInfo objects appended to prizes. clear empties that list, and getItem
 * and getPrize read from it.
 */
package com.telralor.game.master.account2;

import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeListLoader extends BaseListLoader {
	public static final int STATE_ALL = -1;
	public static final int STATE_PENDING = 0;
	public static final int STATE_DONE = 1;

	/**
	 * Null until setState is called, so buildParams returns null when no state filter has been
	 * set; once created, it is kept for later requests.
	 */
	ParamList params;
	private ArrayList<PrizeInfo> prizes = new ArrayList<PrizeInfo>();

	@Override
	public Object getItem(int index) {
		return this.getPrize(index);
	}

	@Override
	protected void clear() {
		prizes.clear();
	}

	@Override
	public boolean parseResponse(JSONObject jsonObj, String connectErrorMsg) {
		// A null jsonObj makes the error text itself be parsed as JSON, so a server error body
		// still goes through ResponseUtil.isSuccess; unparsable text returns false. Entries
		// without user_prize_id are skipped, and new prizes are appended to the existing list.
		try {
			if (jsonObj == null) {
				jsonObj = new JSONObject(connectErrorMsg);
			}

			// 校验返回状态
			if (ResponseUtil.isSuccess(jsonObj, connectErrorMsg) == false)
				return false;

			JSONArray jsonAccounts = jsonObj.getJSONArray("items");
			for (int i = 0; i < jsonAccounts.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonAccounts.get(i);

				PrizeInfo prize = PrizeInfo.parse(jsonObject);
				if (prize != null) {
					prizes.add(prize);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void putParam(String key, String val) {
		if (params == null) {
			params = new ParamList();
		}

		params.addParam(key, val);
	}

	public void setState(int state) {
		// The state is sent as text, for example STATE_ALL becomes "-1".
		this.putParam("state", "" + state);
	}

	public void setSearch(String keyword) {
	}

	@Override
	protected String buildUrl() {
		return String.format("%s/mall/index.php/Prize/list_my", ApiClient.httpsBaseUrl);
	}

	@Override
	protected ParamList buildParams() {
		return params;
	}

	@Override
	protected int getRequestType() {
		return 1;
	}

	@Override
	protected boolean needLogin() {
		return true;
	}

	@Override
	public int getCount() {
		return this.prizes == null ? 0 : this.prizes.size();
	}

	public PrizeInfo getPrize(int index) {
		// Out-of-range indexes return null instead of throwing.
		return index >= 0 && index < this.getCount() ? this.prizes.get(index) : null;
	}
}
