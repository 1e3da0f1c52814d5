/*
 * Coupon list screen with two tabs: a ViewPager bound to a TabPageIndicator shows an unused tab
 * and a used tab. Each tab is backed by a DiscountCardPage built for the matching status type. The
 * adapter builds each page when the pager instantiates it and clears its slot when the page is
 * destroyed, so tabFragments can hold null. Selecting a tab records it in currentTab and asks that
 * page to load once, and the title bar's refresh icon reloads the current tab.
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

public class MyDiscountCardsViewPageFgt extends FragmentRoot {

    View rootView;

    // 状态类型, 0 未使用, 1 已使用
    public final static int[] tabTypes = new int[]{0, 1};

    private final static String[] tabTitles = new String[]{"未使用", "已使用"};
    DiscountCardPage[] tabFragments = new DiscountCardPage[tabTitles.length];
    /**
     * Stays -1 until a page is first instantiated; instantiateItem checks for that value to select
     * the first page it builds.
     */
    int currentTab = -1;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_viewpage, container, false);

        this.setupTitleBar();

        this.setupPager();

        return rootView;
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("我的卡券");
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager may have destroyed the current page and left its slot null, and in
                // that case the refresh is skipped.
                if (MyDiscountCardsViewPageFgt.this.tabFragments[currentTab] != null) {
                    MyDiscountCardsViewPageFgt.this.tabFragments[currentTab].refresh();
                }
            }
        });
    }

    @Override
    public void onRefresh(int retryFlag) {
        setupTitleBar();
    }

    private void setupPager() {
        PagerAdapter pagerAdapter = new TitlePagerAdapter();
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);

        pager.setAdapter(pagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) rootView
                .findViewById(R.id.indicator);
        // The page-change listener is set on the indicator, which is bound to the pager afterwards
        // by setViewPager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pageIndex) {
                selectTab(pageIndex);
            }
        });
        indicator.setViewPager(pager);
    }


    /**
     * Skips loading when the page for that position has not been built or has been destroyed.
     */
    private void selectTab(int pageIndex) {
        this.currentTab = pageIndex;
        if (tabFragments[currentTab] != null) {
            tabFragments[currentTab].loadOnce();
        }
    }


    /**
     * Builds the page and runs its createView with no container or saved state, then hands its
     * rootView to the pager. The page object is kept in tabFragments so that selection and refresh
     * can reach it.
     */
    private View createTabView(int index) {
        tabFragments[index] = new DiscountCardPage(this, tabTypes[index]);
        tabFragments[index].createView(LayoutInflater.from(this.getActivity()), null, null);
        return tabFragments[index].rootView;
    }

    private class TitlePagerAdapter extends PagerAdapter {

        public int getCount() {
            return tabTitles.length;
        }

        public boolean isViewFromObject(View view, Object obj) {
            return view == ((View) obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createTabView(position);
            container.addView(view);

            // The page-change listener reports only changes of page, so the first page built is
            // selected here instead.
            if (currentTab == -1) {
                selectTab(position);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Clearing the slot is why each use of tabFragments checks for null.
            tabFragments[position] = null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
