/*
 * Adds one abstract check, isActive, on top of ContextHolder's Context and the service lifecycle.
 */
package com.telralor.game.roots;

import android.content.Context;

/**
 * 数据管理器基类，isActive 为 false 时不再回调
 */
public abstract class BaseRoomManager extends ContextHolder {

	public BaseRoomManager(Context context) {
		super(context);
	}

	public abstract boolean isActive();
}
