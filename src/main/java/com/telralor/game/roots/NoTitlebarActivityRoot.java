/*
 * Activity base that sets a content layout and, on a fresh start, adds the page returned by
 * createFragment into R.id.content. A subclass can change the layout through getContentLayout, or
 * override onCreateContent to build its own content.
 */
package com.telralor.game.roots;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telralor.game.cn.R;

import org.apache.log4j.Logger;

/**
 * 没有标题栏的 Activity 基类：内容区 R.id.content 中放 createFragment 返回的页面
 */
public abstract class NoTitlebarActivityRoot extends FragmentActivity {

	private final Logger logger;

	public NoTitlebarActivityRoot() {
		this(null);
	}

	public NoTitlebarActivityRoot(Logger logger) {
		this.logger = logger != null ? logger : Logger.getLogger(getClass());
	}

	public Logger getLogger() {
		return logger;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContent(savedInstanceState);
	}

	protected int getContentLayout() {
		return R.layout.activity_root;
	}

	/**
	 * 创建内容；子类可自建内容而不使用 createFragment
	 */
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(getContentLayout());
		// Skipped when the activity is restored from saved state, because the FragmentManager
		// re-adds the saved page and adding it again would create a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = createFragment();
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
			}
		}
	}

	/**
	 * 返回放入内容区的页面，返回 null 时不放
	 */
	protected abstract Fragment createFragment();
}
