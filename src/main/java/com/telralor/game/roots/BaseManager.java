/*
 * Manager base whose onReset calls reset, so a subclass that overrides reset clears its cached
 * data whenever the service is released or closed.
 */
package com.telralor.game.roots;

import android.content.Context;

/**
 * 各 Manager 的基类：释放服务时 reset 清除缓存的数据
 */
public class BaseManager extends ContextHolder {

	public BaseManager(Context context) {
		super(context);
	}

	@Override
	public void onReset() {
		reset();
	}

	public void reset() {
	}
}
