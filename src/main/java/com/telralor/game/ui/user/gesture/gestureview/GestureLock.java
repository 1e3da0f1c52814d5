/*
 * A plain View subclass with only the context constructor, adding no drawing or touch handling.
 */
package com.telralor.game.ui.user.gesture.gestureview;

import android.content.Context;
import android.view.View;

/**
 * 手势锁视图，由 AppSession 持有一个实例
 */
public class GestureLock extends View {

	public GestureLock(Context context) {
		super(context);
	}
}
