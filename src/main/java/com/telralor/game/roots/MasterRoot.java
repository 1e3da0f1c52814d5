/*
 * Base for Master classes; it only passes the Context up to ContextHolder.
 */
package com.telralor.game.roots;

import android.content.Context;

/**
 * 各 Master 的基类
 */
public class MasterRoot extends ContextHolder {

	public MasterRoot(Context context) {
		super(context);
	}
}
