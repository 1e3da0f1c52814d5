/*
 * Base for network clients; it only passes the Context up to ContextHolder.
 */
package com.telralor.game.roots;

import android.content.Context;

/**
 * 网络客户端基类
 */
public class BaseClient extends ContextHolder {

	public BaseClient(Context context) {
		super(context);
	}
}
