/*
 * Shows a push message's title and content in a dialog whose single confirm button just dismisses
 * it.
 */
package com.telralor.game.Service;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 点击推送通知进入应用后，显示推送的内容
 */
public class PushClickHandle {

	public static void handleClick(Activity activity, String title, String content) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton("确定", null)
				.show();
	}
}
