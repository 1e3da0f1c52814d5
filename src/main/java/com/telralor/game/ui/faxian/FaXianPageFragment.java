/*
 * Hosts two pages in a ViewPager and builds each page object lazily, the first time the pager asks
 * for it, then keeps it in a field for reuse. The root view and pager are set up once and reused
 * on later createView calls. Selecting a tab starts the matching page's load. currentPage records
 * the selection so that onRefresh can resume the second page when it is showing.
 */
package com.telralor.game.ui.faxian;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.MainPageFragment;
import com.telralor.game.ui.pageindicator.TabPageIndicator;

import org.apache.log4j.Logger;

/**
 * Discover tab host with a ViewPager and tab indicator: platform activities and share-happy posts.
 */
public class FaXianPageFragment extends FragmentRoot {
    public static final int TAB_FIRST = 0;

    public static final int TAB_SECOND = 1;

    public static final int TAB_THIRD = 2;

    private static final Logger LOGGER = Logger.getLogger(MainPageFragment.class);

    private static final int[] TAB_TITLES = new int[] {R.string.platform_action, R.string.share_happy};

    private View rootView;

    /**
     * Index of the selected page; only onPageSelected writes it, and it starts at TAB_FIRST.
     */
    int currentPage = 0;

    PlatformActPage firstPage = null;

    ShareHappyFragment secondPage = null;

    public FaXianPageFragment() {
        super(LOGGER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root and its pager survive repeated createView calls, so the pages are not
        // rebuilt when the fragment view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.common_viewpage, null);
            setupPager();
        }

        refreshPage();
        return rootView;
    }

    @Override
    public void onRefresh(int nNoticeType) {
        refreshPage();

        // Resumes the share page only when it is the current tab and has already been created.
        if (currentPage == TAB_SECOND && secondPage != null) {
            secondPage.onResume();
        }
    }

    void refreshPage() {
    }

    private void setupPager() {
        FaXianPagerAdapter pagerAdapter = new FaXianPagerAdapter();

        ViewPager vPager = (ViewPager) rootView.findViewById(R.id.pager);
        vPager.setVisibility(View.VISIBLE);
        vPager.setAdapter(pagerAdapter);

        TabPageIndicator indicaor = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        indicaor.setViewPager(vPager);

        ViewPager.OnPageChangeListener PagerChange = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                currentPage = page;

                // Any page other than the first counts as the second; the first page reloads with
                // load, while the share page uses lazyLoad.
                if (page == TAB_FIRST) {
                    firstPage.load();
                }
                else {
                    secondPage.lazyLoad();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        // The listener is registered on the indicator, which is bound to the pager just above.
        indicaor.setOnPageChangeListener(PagerChange);
    }
    private class FaXianPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Two titles make two pages, so the pager only asks for positions 0 and 1, and the
            // default branch below is not reached.
            return TAB_TITLES.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is its own view, because instantiateItem returns the view it added.
            return arg0 == (View) arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = null;

            switch (position) {
                case TAB_FIRST:
                    obj = getFirstPageView();
                    container.addView((View) obj);
                    break;
                case TAB_SECOND:
                    obj = getSecondPageView();
                    container.addView((View) obj);
                    break;
                default:
                    obj = super.instantiateItem(container, position);
                    break;
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view leaves the container; the page objects stay in their fields and are
            // reused when the pager instantiates that position again.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These strings label the indicator's tabs, in the same order as the pages.
            return getResources().getString(TAB_TITLES[position]);
        }
    }

    private View getSecondPageView() {
        // Created once, with this fragment as its host; later calls only return its root view.
        if (secondPage == null) {
            secondPage = new ShareHappyFragment();
            secondPage.setFragment(this);
        }

        return secondPage.getRootView();
    }

    private View getFirstPageView() {
        // On first use the page gets its root, its view is built and its data load starts; later
        // calls only return the view from createView.
        if (firstPage == null) {
            firstPage = new PlatformActPage();
            firstPage.setRoot(this);
            firstPage.createView();
            firstPage.load();
        }

        return firstPage.createView();
    }
}
