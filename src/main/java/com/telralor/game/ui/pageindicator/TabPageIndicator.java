/*
 * Builds one equal-width text tab per page of a ViewPager's adapter and keeps the highlighted tab
 * in step with the pager. It registers itself as the pager's page-change listener, so selection
 * flows from the pager to selectTab. Each page event is also passed on to one optional outside
 * listener. A tab tap only changes the pager's page, and the highlight then follows through
 * onPageSelected. selectedIndex is kept across rebuilds, so the current page stays highlighted
 * after setViewPager.
 */
package com.telralor.game.ui.pageindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 与 ViewPager 绑定的标签条：每页一个标签（标题取自 PagerAdapter.getPageTitle），
 * 点击标签切换页面，翻页时高亮当前标签。
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final int COLOR_SELECTED = 0xffff6600;
    private static final int COLOR_NORMAL = 0xff333333;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int selectedIndex = 0;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * 绑定 ViewPager 并按它的 adapter 建立标签；pager 必须已经设置了 adapter
     */
    public void setViewPager(ViewPager pager) {
        // Binding the same pager again does nothing, so the tabs are not rebuilt after an adapter
        // change on that pager.
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            // The old pager stops sending events here, so it can no longer move this highlight.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        selectedIndex = pager.getCurrentItem();
        buildTabs();
    }

    /**
     * 页面变化由指示器转发给这个监听
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * setViewPager must have been called first. The tab is highlighted right away, not only
     * through onPageSelected.
     */
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        selectTab(item);
    }

    private void buildTabs() {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Gives 10dp of vertical padding, for example 20px at density 2.
            int padding = (int) (10 * getResources().getDisplayMetrics().density);
            tab.setPadding(0, padding, 0, padding);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 splits the width evenly, so three tabs each take a third.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(selectedIndex);
    }

    private void selectTab(int index) {
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is cast to TextView, so only tabs built here may be children.
            TextView tab = (TextView) getChildAt(i);
            // An index outside the tab range leaves every tab unselected.
            boolean selected = (i == index);
            tab.setSelected(selected);
            tab.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
