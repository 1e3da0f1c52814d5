/*
 * Shows a two-tab prize screen ("未兑奖" and "已兑奖") in a ViewPager with a tab indicator and a title
 * bar whose right icon refreshes the current tab. The adapter gets each position's view from
 * createPageView, and its page count and titles come from tabTitles. The pages array and
 * currentPage are shared state. selectPage sets currentPage and calls lazyLoad, either from the
 * indicator's page-change listener or from the first instantiateItem call. destroyItem clears a
 * slot, so the refresh and lazyLoad calls skip pages that are no longer attached.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;

public class MyPrizesViewPageFgt extends FragmentRoot {

    private static final int PRIZE_TAB_UNCLAIMED = 0;    // 未兑奖
    private static final int PRIZE_TAB_CLAIMED = 1;     // 已兑奖

    /**
     * Tab ids in tab order; each value equals its index, so a pager position can be used as the
     * tab id directly.
     */
    public static final int tabValues[] = {
            PRIZE_TAB_UNCLAIMED,
            PRIZE_TAB_CLAIMED,
    };

    /**
     * The length of this array sets both the adapter's page count and the size of the pages array,
     * so its order must match tabValues.
     */
    private static final String tabTitles[] = {
            "未兑奖",
            "已兑奖",
    };

    View rootView;
    /**
     * One slot per tab, indexed by pager position; a null slot means that tab's view is not
     * currently live.
     */
    MyPrizesView[] pages = new MyPrizesView[tabTitles.length];
    /**
     * -1 means no tab has been selected yet; instantiateItem checks for it to pick the first page
     * it builds.
     */
    int currentPage = -1;

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_viewpage, container, false);

        setupTitleBar();
        setupPager();

        return rootView;
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("我的奖品");
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Refreshes only the tab most recently passed to selectPage; a null slot
                        // is skipped.
                        if (pages[currentPage] != null) {
                            pages[currentPage].refresh();
                        }
                    }

                }
        );
    }

    @Override
    public void onRefresh(int orientation) {
        // The title bar is rebuilt after an orientation change.
        setupTitleBar();
    }

    private void setupPager() {
        PrizePagerAdapter adapter = new PrizePagerAdapter();
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        // Page changes reach selectPage through the indicator's listener; the scroll callbacks are
        // not needed here.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                selectPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The pager is bound after its adapter is set, so the indicator can read the page count
        // and titles from getPageTitle.
        indicator.setViewPager(pager);
    }

    /**
     * Records the selection first, so the refresh icon targets this page even when its view is not
     * live yet; lazyLoad runs on every selection of a live page.
     */
    private void selectPage(int page) {
        currentPage = page;
        if (pages[page] != null) {
            pages[page].lazyLoad();
        }
    }

    private class PrizePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the page view itself, so identity comparison is enough.
            return view == (View) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createPageView(position);
            container.addView(view);

            // ViewPager does not report its initial page through onPageSelected, so the first page
            // built while nothing is selected becomes the current one.
            if (currentPage == -1) {
                selectPage(position);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Clearing the slot keeps refresh and lazyLoad away from a view that was removed from
            // the pager.
            pages[position] = null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    private View createPageView(int position) {
        return null;
    }
}
