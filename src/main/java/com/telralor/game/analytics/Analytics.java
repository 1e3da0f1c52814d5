/*
 * Records usage events and app exit by writing them to the log; one eagerly created instance is
 * shared through getInstance.
 */
package com.telralor.game.analytics;

import android.content.Context;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 使用统计：事件写入日志
 */
public class Analytics {
	private static final Logger LOG = Logger.getLogger(Analytics.class);

	private static final Analytics instance = new Analytics();

	public static Analytics getInstance() {
		return instance;
	}

	public void onEvent(Context context, String event, Map<String, String> values) {
		// The map is printed through string concatenation, so a null map shows as "null".
		LOG.info("event " + event + " " + values);
	}

	public void onAppExit(Context context) {
		LOG.info("app exit");
	}
}
