/*
 * Hosts a two-tab pager for editing a package: tab 0 picks an existing one and tab 1 builds a new
 * one. setup stores an id, a title and a listener, and each page receives them through setData
 * when the pager creates it. The pages array holds the live page objects, and destroyItem clears
 * an entry. currentPage follows the selected tab through the indicator callback, or through the
 * first page instantiated. The title bar's right icon refreshes only the tab 1 page.
 */
package com.telralor.game.ui.user.seller.sellgoods;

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

public class SelectEditTaocanViewPageFgt extends FragmentRoot {

    /**
     * The order fixes the meaning of each index: createPage builds ExistingTaocanPage for 0 and
     * CustomTaocanEditor for every other position.
     */
    private static final String[] TAB_TITLES = {"使用已有", "新建"};

    public interface TaocanSelectListener {
        void onSelected(String id, String title);
    }

    /**
     * The contract every tab page meets. setData runs before createView, and onPageShown runs
     * whenever its tab becomes current.
     */
    public interface TaocanPage {
        View createView(FragmentRoot fgt, LayoutInflater inflater);

        void setData(String id, String title, TaocanSelectListener listener);

        void onPageShown();

        void onRefresh();
    }

    View rootView;
    /**
     * An entry is null until the pager instantiates that position and again after destroyItem.
     */
    TaocanPage[] pages = new TaocanPage[2];
    /**
     * -1 means no page has been reported current yet.
     */
    int currentPage = -1;

    String name = "";
    String extra = "";
    TaocanSelectListener callback;

    public void setup(String id, String title, TaocanSelectListener listener) {
        name = id;
        extra = title;
        callback = listener;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_viewpage, container, false);
        initTitleBar();
        initPager();
        return rootView;
    }

    private void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("编辑套餐");
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the new-package tab reacts, and only while its page object exists.
                if (currentPage == 1 && pages[currentPage] != null) {
                    pages[currentPage].onRefresh();
                }
            }
        });
    }

    @Override
    public void onRefresh(int flag) {
        initTitleBar();
    }

    private void initPager() {
        // Reset so that the first page instantiated is reported as current.
        currentPage = -1;
        TaocanPagerAdapter adapter = new TaocanPagerAdapter();
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        indicator.setViewPager(pager);
    }

    private void onPageChanged(int position) {
        currentPage = position;
        // The selected page may not be instantiated yet, or may already be destroyed, so the null
        // check skips it.
        if (pages[position] != null) {
            pages[position].onPageShown();
        }
    }

    private View createPage(int position) {

        if (position == 0) {
            pages[0] = new ExistingTaocanPage();
        } else {
            pages[1] = new CustomTaocanEditor();
        }
        // Data is handed over before the view is built, so the page's createView can already use
        // the id, title and listener.
        pages[position].setData(name, extra, callback);
        return pages[position].createView(this, LayoutInflater.from(getActivity()));
    }

    private class TaocanPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = createPage(position);
            container.addView(page);

            // Calls onPageChanged for the first page the pager creates, so it receives onPageShown
            // and currentPage is set without any swipe.
            if (SelectEditTaocanViewPageFgt.this.currentPage == -1) {
                SelectEditTaocanViewPageFgt.this.onPageChanged(position);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Cleared so that refresh and onPageChanged skip a page whose view has left the pager.
            pages[position] = null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }
    }
}
