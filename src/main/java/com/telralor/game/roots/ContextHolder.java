/*
 * Service base that keeps the Context given at construction and returns either that Context or its
 * application Context.
 */
package com.telralor.game.roots;

import android.content.Context;

/**
 * 持有 Context 的服务基类
 */
public class ContextHolder extends BaseService {

	private final Context context;

	public ContextHolder(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Application 级别的 Context，不持有 Activity
	 */
	public Context getAppContext() {
		// Returns null instead of throwing when the holder was built with a null Context.
		return context == null ? null : context.getApplicationContext();
	}
}
