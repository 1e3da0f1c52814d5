/*
 * Lets the user choose a game before creating a product listing. Tab panels are kept in tabPages
 * by tab index, but only the PC panel is added, the adapter reports one page, and the tab
 * indicator is hidden. Each selection is forwarded to that panel's onSelected, and the initial tab
 * is forwarded once by hand. A help button opens the posting guide page under
 * ApiClient.httpsBaseUrl.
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
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.FragmentHelper;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SelectGameForProductFgt extends FragmentRoot {

    private static final Logger logger = Logger.getLogger(SelectGameForProductFgt.class);

    View rootView;

    public static final int TAB_PC = 0;
    public static final int TAB_PHONE = 1;
    public static final int TAB_THIRD = 2;
    /**
     * Titles exist only for indices 0 and 1, so getPageTitle can serve at most two pages;
     * TAB_THIRD has none.
     */
    private static final int[] TAB_TITLE_RES_IDS = new int[]{R.string.select_game_pc, R.string.select_game_phone};
    int selectedTab = 0;

    /**
     * The list index equals the tab constant, so panels must be added in tab order starting at
     * TAB_PC.
     */
    ArrayList<FragmentHelper> tabPages = new ArrayList<FragmentHelper>(2);

    // 构造函数
    public SelectGameForProductFgt() {
        super(logger);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initTitleBar();
        // The title bar is built on the activity rather than on rootView, so it can be set before
        // inflation.
        rootView = inflater.inflate(R.layout.select_game_tabpage_fgt, null);
        initPager();
        return rootView;
    }

    void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("选择游戏");
        titleBar.showBackButton();
    }

    @Override
    public void onRefresh(int flag) {
        initTitleBar();
    }

    private void initPager() {
        addPcTab();

        GamePagerAdapter adapter = new GamePagerAdapter();

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(adapter);


        TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(this.selectedTab);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
                onTabSelected(selectedTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Hidden because the pager holds a single page, leaving nothing to switch between.
        indicator.setVisibility(View.GONE);

        // An explicit call, so the initial panel receives onSelected without a page change.
        onTabSelected(selectedTab);

        rootView.findViewById(R.id.publish_instrument_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format("%s/app_html/post_help.html", ApiClient.httpsBaseUrl);
                ResponseUtil.openUrl(SelectGameForProductFgt.this.getActivity(), SelectGameForProductFgt.this, url);
            }
        });
    }

    void addPcTab() {
        PcGameSelectPanel panel = new PcGameSelectPanel(this);
        // Inserted at index 0 of the list, so PcGameSelectPanel sits at TAB_PC.
        tabPages.add(TAB_PC, panel);
    }

    void onTabSelected(int position) {
        // The position must already be an index in tabPages; only TAB_PC is filled, and get on a
        // missing index throws.
        FragmentHelper fgt = this.tabPages.get(position);
        if (fgt != null) {
            fgt.onSelected();
        }
    }

    private class GamePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Only position 0 is ever instantiated, so the TAB_PHONE branch below is not reached
            // with this count.
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FragmentHelper page = null;
            switch (position) {
                case TAB_PC:
                    page = SelectGameForProductFgt.this.tabPages.get(TAB_PC);
                    // The panel's existing view is attached to the pager; the same object is
                    // returned as the page key for isViewFromObject.
                    container.addView(page.getView2());
                    break;
                case TAB_PHONE:
                    page = SelectGameForProductFgt.this.tabPages.get(TAB_PHONE);
                    container.addView(page.getView2());
                    break;
                default:
                    // Positions with no panel fall back to PagerAdapter's default instantiateItem.
                    return super.instantiateItem(container, position);
            }
            return page.getView2();
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached; the panel stays in tabPages and is attached again on the
            // next instantiate.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(TAB_TITLE_RES_IDS[position]);
        }
    }
}
