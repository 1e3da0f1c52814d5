/*
 * Serves a fixed list of ready-made Views as ViewPager pages, using each View itself as its page
 * key.
 */
package com.telralor.game.ui.welcome.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 以现成的 View 列表作为页面的 ViewPager 适配器
 */
public class SelfViewPagerAdapter extends PagerAdapter {

	private final List<View> pages;

	public SelfViewPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		container.addView(page);
		// Returning the View lets isViewFromObject match pages by identity.
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The View stays in the list, so it can be added again later.
		container.removeView((View) object);
	}
}
