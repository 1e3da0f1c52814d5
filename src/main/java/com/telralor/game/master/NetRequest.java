/*
 * Holds one HTTP call's URL, parameters, method and cache flag, and sends it through the app's
 * ApiClient. send wraps ApiClient's callbacks so that outcomes reach the listener through
 * notifyResult. Subclasses override notifyResult to parse the body, and override send to set their
 * URL before delegating. A listener must be set, via setListener or execute, before send for any
 * result to be delivered.
 */
package com.telralor.game.master;

import com.telralor.game.GameApp;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.params.ParamList;

/**
 * 这个类是所有网络请求信息类的父类 包含一些网络请求共有的数据和基本方法
 */
public class NetRequest {
	public final static int TYPE_GET = 0;
	public final static int TYPE_POST = 1;

	/**
	 * Requests default to POST; only TYPE_GET selects the GET call in send, and any other value
	 * posts.
	 */
	private int requestType = TYPE_POST;
	private String url = "";
	/**
	 * Stays null until the first addParam, and is handed to ApiClient as is when no parameter was
	 * added.
	 */
	private ParamList params = null;
	private boolean useCache = true;

	private CallbackListener listener = null;

	public NetRequest() {
	}

	public NetRequest(String url, boolean useCache, int type) {
		this.setUrl(url);
		this.setUseCache(useCache);
		this.setRequestType(type);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addParam(String key, String value) {
		if (params == null) {
			params = new ParamList();
		}
		// Null values are sent as empty strings.
		if (value == null) {
			value = "";
		}
		params.addParam(key, value);
	}

	public void setRequestType(int type) {
		requestType = type;
	}
	
	public void setUseCache(boolean bUseCache) {
		useCache = bUseCache;
	}

	public void setListener(CallbackListener listener) {
		this.listener = listener;
	}

	/**
	 * Delivers nothing without an active listener. The request itself is passed as the first
	 * callback argument, so a listener can read subclass state such as parsed data.
	 */
	protected void notifyResult(boolean result, String desc) {
		if (listener != null && listener.isActive()) {
			listener.onCallback(this, desc, result);
		}
	}

	/**
	 * 设置监听器 并执行请求
	 * 
	 * @param listener
	 */
	public void execute(CallbackListener listener) {
		setListener(listener);
		send();
	}

	/**
	 * 按请求类型以 GET 或 POST 发送请求，子类可重写以设置请求地址
	 */
	public void send() {

		// The URL is read when send runs, so setUrl calls made any time before send take effect.
		String myUrl = this.url;
		ApiClient.StringCallback getCallback = new ApiClient.StringCallback() {
			@Override
			public void onResult(int nResult, String errMsg) {
				// Only failure codes are reported here. Success is reported once, through onSuccess,
				// so the listener is not called twice.
				if (nResult != ApiClient.ResultCallback.CODE_SUCCESS) {
					notifyResult(false, errMsg);
				}
			}

			@Override
			public void onSuccess(String responseData) {
				notifyResult(true, responseData);
			}
		};

		if (requestType == TYPE_GET) {
			ApiClient client = GameApp.getApiClient(GameApp.getInstance());
			client.get2(myUrl, null, params, useCache, getCallback);
		} else {
			ApiClient client = GameApp.getApiClient(GameApp.getInstance());
			client.post3(myUrl, params, useCache, getCallback);
		}
	}
}
