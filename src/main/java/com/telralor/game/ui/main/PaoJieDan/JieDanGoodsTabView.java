/*
 * Tab host for the order-taking area with two fixed tabs, grab and taken. Each tab gets a new
 * JieDanGoodsView that is given the stored source key and a mode picked from the tab index.
 * setSourceKey must be called before pages are created, because createPage copies the value at
 * that moment. The title bar's refresh icon reloads the current page.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.view.View;

import com.telralor.game.cn.R;
import com.telralor.game.roots.TabViewBase;
import com.telralor.game.ui.main.TitleBar;

/**
 * 接单区标签页
 */
public class JieDanGoodsTabView extends TabViewBase {

    /**
     * The index of each title is the tab index that createPage maps to a mode; getTabCount is its
     * length.
     */
    private static final String[] TAB_TITLES = new String[] { "抢单", "已被接单" };

    String sourceKey;

    public JieDanGoodsTabView() {
        this.setScrollable(false);
    }

    @Override
    public int getTabCount() {
        return TAB_TITLES.length;
    }

    @Override
    public String getTabTitle(int numTab) {
        // No bounds check is done; valid indexes are 0 and 1.
        return TAB_TITLES[numTab];
    }

    @Override
    public TabPage createPage(int numTab) {
        JieDanGoodsView pageView = new JieDanGoodsView();
        pageView.setSourceKey(this.sourceKey);
        // Tab 0 becomes TAB_GRAB, and any other index becomes TAB_TAKEN.
        pageView.setHostAndMode(this, numTab == 0 ? JieDanGoodsView.TAB_GRAB : JieDanGoodsView.TAB_TAKEN);
        return pageView;
    }

    @Override
    public void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("接单区");
        titleBar.setRightIcon(R.drawable.default_ptr_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TabPage page = JieDanGoodsTabView.this.getCurrentPage();
                // The cast holds because createPage only ever makes JieDanGoodsView pages;
                // requestData(true) reloads the list.
                if (page != null) {
                    ((JieDanGoodsView) page).requestData(true);
                }
            }
        });
    }

    public void setSourceKey(String key) {
        this.sourceKey = key;
    }
}
