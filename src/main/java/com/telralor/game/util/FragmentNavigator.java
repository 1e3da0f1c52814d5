/*
 * Opens fragments in the activity's content area, either replacing the content or hiding the
 * current page and adding the new one over it. The four-argument navigate fills NavigationOptions
 * and defers to the options overload.
 */
package com.telralor.game.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telralor.game.cn.R;

/**
 * 在当前 Activity 的内容区 R.id.content 中切换页面
 */
public class FragmentNavigator {

	public static class NavigationOptions {
		public int animType = 0;
		public boolean addToBackStack = true;
		public boolean clearStack = false;
		/**
		 * Defaults: a back-stack entry, no clearing, and hide-and-add rather than replace.
		 */
		public boolean replace = false;

		public static NavigationOptions create() {
			return new NavigationOptions();
		}
	}

	/**
	 * 在 Activity 的容器中显示首个页面，不入返回栈
	 */
	public static void show(FragmentActivity activity, Fragment fragment, int containerId) {
		activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	/**
	 * 从 from 所在页面打开 to，按返回键回到 from；clearStack 时先清空返回栈
	 */
	public static void navigate(Fragment from, Fragment to, int animType, boolean clearStack) {
		NavigationOptions options = NavigationOptions.create();
		options.animType = animType;
		options.clearStack = clearStack;
		navigate(from, to, options);
	}

	public static void navigate(Fragment from, Fragment to, NavigationOptions options) {
		FragmentActivity activity = from.getActivity();
		if (activity == null) {
			// A detached source fragment makes navigation a silent no-op.
			return;
		}
		FragmentManager manager = activity.getSupportFragmentManager();
		if (options.clearStack) {
			// Pops every entry at once before the new transaction, so the new page lands on an
			// empty stack.
			manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction transaction = manager.beginTransaction();
		if (options.animType != 0) {
			// Any nonzero animType gives the same standard open transition.
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		if (options.replace) {
			transaction.replace(R.id.content, to);
		} else {
			// The hidden page keeps its view and state and shows again when back pops this entry.
			transaction.hide(from);
			transaction.add(R.id.content, to);
		}
		if (options.addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
}
