/*
 * Hosts a two-tab pager: its adapter builds the reservation tab from a JokeListView and the
 * self-built tab from a MyselfTuanView, and a TabPageIndicator is tied to the same pager for the
 * tab strip. The SaleItem arrives through setData, which callers reach via
 * queryInterface("IGameDataSetter"). It is handed to each tab view when the adapter instantiates
 * that page, so only a SaleItem set before then reaches it. The inflated layout is cached in
 * contentView, so the pager is wired on the first createView only, while the title bar is rebuilt
 * on every createView and onRefresh.
 */
package com.telralor.game.ui.main.JinTuan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.MainPageFragment;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pageindicator.TabPageIndicator;

import org.apache.log4j.Logger;

/**
 * @description 金团界面
 */
public class JinTuanFgt extends FragmentRoot implements IGameDataSetter{
    /**
     * Used as pager positions in instantiateItem; their values also index TAB_TITLES.
     */
    public static final int TAB_YUDING = 0;    //预定
    public static final int TAB_MYSELF = 1;    //自建
    static final int TAB_OPEN_GROUP = 2;
    private static final Logger LOG = Logger.getLogger(MainPageFragment.class);
    /**
     * Indexed by pager position in getPageTitle, so entry order must follow TAB_YUDING and
     * TAB_MYSELF; it has two entries, matching getCount.
     */
    private static final int TAB_TITLES[] = new int[] {R.string.jinTuan_yudingTuan, R.string.jinTuan_myselfTuan};

    private View contentView = null;

    /**
     * Null until setData runs; passed on to each tab view when its page is created.
     */
    private SaleItem dataSetter;
    @Override
    public Object queryInterface(String name) {
        // Returns this fragment only for the exact name "IGameDataSetter"; any other name yields
        // null, and a null name throws NullPointerException.
        return name.equals("IGameDataSetter") ? this : null;
    }
    @Override
    public void setData(SaleItem saleItem) {
        dataSetter = saleItem;
    }
    @Override
    public boolean isSupported(String gameName) {
        // Accepts every game name.
        return true;
    }

    public JinTuanFgt() {
        super(LOG);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across calls, so a re-created view reuses the same pager and
        // adapter; the pager is wired only on this first inflation.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.jintuan_fgt, null);
            setupPager();
        }

        // Runs on every call, including when the cached view is returned.
        setupTitleBar();
        return contentView;
    }

    @Override
    public void onRefresh(int selectedTab) {
        setupTitleBar();
    }
    //设置TitleBar
    void setupTitleBar(){

        // Builds a fresh TitleBar for the host activity on each call, with the default title color
        // and a back button.
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitleColor(TitleBar.DEFAULT_COLOR);
        titleBar.showBackButton();
    }

    private void setupPager() {
        // setupPager runs once per cached contentView, so this adapter lives as long as that view.
        TuanPagerAdapter adapter = new TuanPagerAdapter();
        ViewPager vp = ((ViewPager) contentView.findViewById(R.id.pager));
        vp.setVisibility(View.VISIBLE);
        vp.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator) contentView.findViewById(R.id.indicator);
        // Ties the tab strip to the pager configured just above.
        indicator.setViewPager(vp);
    }

    /**
     * Each call builds a new JokeListView, whose createView sends its own request, so every time
     * the pager instantiates position 0 a fresh load starts.
     */
    private View createYudingView() {
        JokeListView tuanView = new JokeListView();
        tuanView.init(this, dataSetter);
        return tuanView.createView();
    }

    /**
     * Unlike the reservation tab, this view's createView sends no request.
     */
    private View createMyselfView() {
        MyselfTuanView tuanView = new MyselfTuanView();
        tuanView.init(this, dataSetter);
        return tuanView.createView();
    }

    /**
     * @brief 预订团、自建团的ViewPager
     */
    private class TuanPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two TAB_TITLES entries and the two positions
            // handled below.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = null;

            // Positions 0 and 1 build their view and attach it to the container; any other
            // position goes to the base class.
            switch (position) {
                case TAB_YUDING:
                    obj = createYudingView();
                    container.addView((View) obj);
                    break;

                case TAB_MYSELF:
                    obj = createMyselfView();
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
            // Detaches the view added in instantiateItem; the tab view object is not kept, so
            // showing the page again builds it anew.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position indexes TAB_TITLES directly, e.g. 1 gives jinTuan_myselfTuan; a position of
            // 2 or more throws ArrayIndexOutOfBoundsException.
            return getResources().getString(TAB_TITLES[position]);
        }
    }
}
