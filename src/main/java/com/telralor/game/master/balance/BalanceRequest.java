/*
 * Asks the server for the account balance by POST and, on success, parses the JSON reply into a
 * key-value BalanceInfo before the listener is told. parseOrNull applies the same parsing to a
 * response string obtained elsewhere.
 */
package com.telralor.game.master.balance;

import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取余额请求
 */
public class BalanceRequest extends NetRequest {
	
	public static final String BALANCE_KEY = "balance";
	public static final String AVAILABLE_DEPOSIT_KEY = "available_deposit";
	private BalanceInfo balanceInfo;

	@Override
	protected void notifyResult(boolean result, String responseString) {
		// A transport success becomes a failure when the body is not valid JSON or ResponseUtil
		// rejects it; the raw response goes to the listener either way.
		if (result) {
			result = parseBalance(responseString);
		}
		
		super.notifyResult(result, responseString);
	}
	
	/**
	 * Replaces balanceInfo only on success; on failure the previous value is left in place and
	 * false is returned.
	 */
	protected boolean parseBalance(String response) {
		boolean ok = false;
		try {
			JSONObject json = new JSONObject(response);
			if (ResponseUtil.isSuccess(json, response)) {
				balanceInfo = new BalanceInfo();
				balanceInfo.putAllFromJson(json);
				ok = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ok;
	}
	
	/**
	 * A null brq gets a fresh instance. Returns null when parsing fails, otherwise the same
	 * instance with its balanceInfo filled.
	 */
	public static BalanceRequest parseOrNull(BalanceRequest brq, String response) {
		if (brq == null) {
			brq = new BalanceRequest();
		}
		
		return !brq.parseBalance(response) ? null : brq;
	}
	
	public class BalanceInfo extends KeyValueStore {
	}
	
	public BalanceInfo getBalanceInfo() {
		return balanceInfo;
	}

	@Override
	public void send() {
		// The URL and method are set on every send, overriding anything set earlier through the
		// constructor or setters.
		String url = String.format("%s/mall/index.php/money/get_money2", ApiClient.httpsBaseUrl);
		setUrl(url);
		setRequestType(TYPE_POST);
		super.send();
	}		
}
