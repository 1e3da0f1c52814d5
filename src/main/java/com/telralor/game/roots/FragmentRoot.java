/*
 * Base Fragment for pages that tracks whether the page is destroyed and whether it has started
 * before, and schedules onRefresh when the page is shown again. onCreateView clears the destroyed
 * flag and delegates to createView; onDestroy sets the flag and dismisses the loading dialog. The
 * loading dialog helper is created on the first show, and an optional listener can consume
 * activity results before the default handling.
 */
package com.telralor.game.roots;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.ui.main.LoadingDialogHelper;

import org.apache.log4j.Logger;

/**
 * 所有页面 Fragment 的基类：子类在 createView 中创建自己的视图
 */
public class FragmentRoot extends Fragment {

	/**
	 * 页面内拦截 onActivityResult，返回 true 表示已处理
	 */
	public interface ActivityResultListener {
		boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private final Logger logger;
	private boolean destroyed = false;
	private boolean started = false;
	private LoadingDialogHelper loadingHelper = null;
	private ActivityResultListener activityResultListener = null;

	public FragmentRoot() {
		this(null);
	}

	public FragmentRoot(Logger logger) {
		// Falls back to a logger named after the runtime subclass, so subclasses get their own
		// logger without passing one in.
		this.logger = logger != null ? logger : Logger.getLogger(getClass());
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * 创建页面视图，返回 null 表示没有视图
	 */
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Cleared on each view creation so that isActive reflects the page's current view.
		destroyed = false;
		return createView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// Dismisses any loading dialog so that it does not stay on screen after the page is gone.
		showLoading(false, false);
		super.onDestroy();
	}

	/**
	 * 页面仍挂在 Activity 上且未销毁
	 */
	public boolean isActive() {
		return !destroyed && isAdded() && getActivity() != null && !getActivity().isFinishing();
	}

	/**
	 * 页面再次显示时调用（由隐藏变为显示，或从子页面返回）
	 */
	public void onRefresh(int type) {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			postRefresh();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The first onStart is skipped; only later starts, such as coming back from another
		// activity, trigger a refresh.
		if (started) {
			postRefresh();
		}
		started = true;
	}

	/**
	 * onRefresh 在当前的 Fragment 事务结束后调用：页面在 onRefresh 里可以再返回（onBackPressed）
	 */
	private void postRefresh() {
		// Posting to the main looper runs onRefresh after the current call returns. The isAdded
		// check drops the call if the page was removed in the meantime.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					onRefresh(0);
				}
			}
		});
	}

	/**
	 * 按名字查询页面实现的接口，没有时返回 null
	 */
	public Object queryInterface(String name) {
		return null;
	}

	public void showLoading(boolean show, boolean cancelable) {
		setLoading(show, cancelable, null);
	}

	/**
	 * 显示或关闭加载对话框，text 为空时显示默认提示
	 */
	public void setLoading(boolean show, boolean cancelable, String text) {
		if (show) {
			// A show request is ignored while there is no Activity to attach the dialog to.
			if (getActivity() == null) {
				return;
			}
			if (loadingHelper == null) {
				loadingHelper = new LoadingDialogHelper(getActivity());
			}
			loadingHelper.setLoading(true, cancelable, text);
		} else if (loadingHelper != null) {
			// A hide request before any show does nothing, because no helper exists yet.
			loadingHelper.setLoading(false, cancelable, text);
		}
	}

	/**
	 * 关闭加载提示，返回页面是否仍然有效
	 */
	public boolean hideLoading() {
		showLoading(false, false);
		return isActive();
	}

	public void setActivityResultListener(ActivityResultListener listener) {
		this.activityResultListener = listener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultListener listener = this.activityResultListener;
		// A listener that returns true consumes the result, and the default Fragment handling is
		// skipped.
		if (listener != null && listener.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
