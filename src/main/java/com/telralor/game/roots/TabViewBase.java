/*
 * Builds a vertical layout with a tab indicator above a ViewPager whose pages are TabPage
 * fragments, created on first use through createPage. The pages and loaded arrays, sized by
 * getTabCount, record which pages exist and which have loaded. Every selection reported by the
 * indicator goes through showPage, and onRefresh on this fragment resets the title bar and
 * forwards the call to the current page.
 */
package com.telralor.game.roots;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telralor.game.ui.pageindicator.TabPageIndicator;

/**
 * 多标签页面：上面是标签条，下面是可翻页的标签页。子类给出标签数、标题、每页的 TabPage 和标题栏。
 * 标签页第一次显示时 reload 加载数据，之后再显示时收到 onPageChanged(0)。
 */
public abstract class TabViewBase extends FragmentRoot {

    /**
     * 标签页：由 TabViewBase 创建，视图放进翻页容器（不作为 Fragment 单独加到 Activity 上）。
     * 也可以单独作为页面打开，此时 ownerFragment 为 null。
     */
    public static abstract class TabPage extends FragmentRoot {
        /** 所在的 TabViewBase */
        protected TabViewBase ownerFragment;

        /** createView 创建的视图 */
        public abstract View getContentView();

        /** 标签页第一次显示时加载数据 */
        public abstract void reload();

        /** 清除已加载的状态，下次显示时重新加载 */
        public abstract void onReset();

        /** 放在 TabViewBase 里的标签页不单独加到 Activity 上：是否有效看所在的 TabViewBase */
        @Override
        public boolean isActive() {
            return ownerFragment != null ? ownerFragment.isActive() : super.isActive();
        }
    }

    /**
     * TabPager reads this on every touch event, so a change takes effect immediately.
     */
    private boolean scrollable = true;
    /**
     * Indexed by tab position; an entry stays null until that page is first requested through
     * getPage.
     */
    private TabPage[] pages;
    /**
     * Set to true once reload has run for that tab; later displays call onRefresh instead.
     */
    private boolean[] loaded;
    private ViewPager pager;

    public abstract int getTabCount();

    public abstract String getTabTitle(int index);

    public abstract TabPage createPage(int index);

    public abstract void setupTitleBar();

    /**
     * 是否可以左右滑动翻页（不能时只能点标签切换）
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public TabPage getCurrentPage() {
        if (pager == null || pages == null || pages.length == 0) {
            return null;
        }
        // The current item always lies inside pages, because the adapter count equals
        // pages.length.
        return pages[pager.getCurrentItem()];
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int count = getTabCount();
        pages = new TabPage[count];
        loaded = new boolean[count];

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new TabPager(context);
        // Gives the pager an id that is unique in the view hierarchy, so ids do not collide with
        // layout ids or with another TabViewBase.
        pager.setId(View.generateViewId());
        // Keeps every tab attached; for example, 4 tabs give a limit of 3. The max with 1 avoids
        // passing 0 or -1 when there is one tab or none.
        pager.setOffscreenPageLimit(Math.max(1, count - 1));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getTabTitle(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = getPage(position).getContentView();
                // A page view can still belong to an earlier container, and addView throws for a
                // child that already has a parent, so the view is detached first.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        TabPageIndicator indicator = new TabPageIndicator(context);
        indicator.setViewPager(pager);
        // Routes each tab selection through showPage so that a page loads on its first display and
        // refreshes afterwards.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // With a single tab the strip is hidden, and the pager still shows that one page.
        indicator.setVisibility(count > 1 ? View.VISIBLE : View.GONE);

        root.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // A height of 0 with a weight of 1 makes the pager fill the space left below the
        // indicator.
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setupTitleBar();
        // The first page is shown here because ViewPager does not report onPageSelected for its
        // initial item.
        if (count > 0) {
            showPage(0);
        }
        return root;
    }

    /**
     * Creates the page on first use, links it to this fragment, builds its view with the pager as
     * parent, and caches it in pages.
     */
    private TabPage getPage(int index) {
        if (pages[index] == null) {
            TabPage page = createPage(index);
            page.ownerFragment = this;
            // The page is never added through a fragment transaction here; only its createView
            // runs, with no saved state.
            page.createView(LayoutInflater.from(getActivity()), pager, null);
            pages[index] = page;
        }
        return pages[index];
    }

    /**
     * For example, selecting tab 2 the first time sets loaded[2] and calls reload; selecting it
     * again later calls onRefresh(0).
     */
    private void showPage(int index) {
        TabPage page = getPage(index);
        if (!loaded[index]) {
            loaded[index] = true;
            page.reload();
        } else {
            page.onRefresh(0);
        }
    }

    /**
     * 回到这个页面时重设标题栏，并通知当前标签页
     */
    @Override
    public void onRefresh(int index) {
        // The title bar is set again on return because other pages may have changed it while this
        // page was hidden.
        setupTitleBar();
        TabPage page = getCurrentPage();
        if (page != null) {
            page.onRefresh(index);
        }
    }

    /**
     * setScrollable(false) 时不响应滑动
     */
    private class TabPager extends ViewPager {
        TabPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false while scrolling is disabled blocks both drag interception and the
            // pager's own swipe handling. Taps on the separate tab indicator still switch pages.
            return scrollable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return scrollable && super.onTouchEvent(ev);
        }
    }
}
