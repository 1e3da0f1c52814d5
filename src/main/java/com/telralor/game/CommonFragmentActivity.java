/*
 * Hosts any support Fragment named by class in the launching Intent, so a screen can open without
 * an Activity of its own. createIntent stores the class name under FRAGMENT_CLASS_KEY.
 * createFragment reads it back, builds the Fragment by reflection and passes all Intent extras,
 * including that class-name entry, as its arguments. A Fragment can take over the back key by
 * registering a BackListener.
 */
package com.telralor.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telralor.game.roots.TitlebarActivityRoot;

import org.apache.log4j.Logger;

/**
 * 通用页面容器：按类名创建 Fragment 放入内容区，Intent 的 extras 作为 Fragment 参数
 */
public class CommonFragmentActivity extends TitlebarActivityRoot {
	private static final Logger LOG = Logger.getLogger(CommonFragmentActivity.class);

	public static final String FRAGMENT_CLASS_KEY = "fragment_class";

	/**
	 * 返回键监听，返回 true 表示已处理
	 */
	public interface BackListener {
		boolean onBack();
	}

	/**
	 * Holds one listener at a time; setBackListener replaces it, and null restores plain back
	 * handling.
	 */
	private BackListener backListener = null;

	public CommonFragmentActivity() {
		super(LOG);
	}

	public static Intent createIntent(Context context, String className) {
		Intent intent = new Intent(context, CommonFragmentActivity.class);
		intent.putExtra(FRAGMENT_CLASS_KEY, className);
		return intent;
	}

	public static void startFragment(Activity activity, String className) {
		activity.startActivity(createIntent(activity, className));
	}

	/**
	 * 从 fragment 打开页面，结果回到 fragment 的 onActivityResult；extras 中的参数一并带上
	 */
	public static void startForResult(Activity activity, Fragment fragment, int requestCode, String className, Intent extras) {
		Intent intent = createIntent(activity, className);
		// Extras are copied after the class name is set, so an extras entry under
		// FRAGMENT_CLASS_KEY replaces the class to open.
		if (extras != null && extras.getExtras() != null) {
			intent.putExtras(extras.getExtras());
		}
		// Started through the Fragment, so the request code and result come back to that Fragment.
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected Fragment createFragment() {
		String className = getIntent().getStringExtra(FRAGMENT_CLASS_KEY);
		try {
			// The named class needs a public no-argument constructor and must be a support
			// Fragment; a null name, an unknown class or a wrong type all land in the catch below.
			Fragment fragment = (Fragment) Class.forName(className).newInstance();
			Bundle args = getIntent().getExtras();
			if (args != null) {
				fragment.setArguments(args);
			}
			return fragment;
		} catch (Exception e) {
			LOG.error("createFragment failed: " + className, e);
			// On any failure the page closes itself and returns null instead of a Fragment.
			finish();
			return null;
		}
	}

	public void setBackListener(BackListener listener) {
		this.backListener = listener;
	}

	@Override
	public void onBackPressed() {
		// The default back action runs only when no listener is set or the listener returns false.
		if (backListener != null && backListener.onBack()) {
			return;
		}
		super.onBackPressed();
	}
}
