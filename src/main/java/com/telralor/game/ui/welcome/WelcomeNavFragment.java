/*
 * Onboarding pager of full-screen images, ending in a page whose start button opens MainActivity.
 * createView builds the data, then the page views, then the click listener and the adapter, in
 * that order because each step reads fields set by the one before. The current page index is saved
 * in onSaveInstanceState and restored in onActivityCreated, which runs after createView, so the
 * pager already has its adapter.
 */
package com.telralor.game.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.welcome.adapter.SelfViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

// 欢迎导航界面
public class WelcomeNavFragment extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(WelcomeNavFragment.class);

    private static final String KEY_CURRENT_PAGE = "current_page";
    private int pageIndex = 0;

    private View rootView;
    private int[] pageImageIds;
    private List<View> pages;
    private ViewPager viewPager;
    private View lastPageView;
    private ImageView startButton;

    /**
     * Stays -1 until initView has appended the start page.
     */
    private int lastPageIndex = -1;
    private static final int PAGE_COUNT = 3;

    public WelcomeNavFragment() {
        super(LOG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_welcome_nav, container, false);

        initData();
        initView();
        setupListeners();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int currentPage = viewPager.getCurrentItem();
        outState.putInt(KEY_CURRENT_PAGE, currentPage);
        LOG.debug("=====> Welcome Nav Fragment onSaveInstanceState save current page index:" + currentPage);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without saved state the tour opens at the first page. After a rotation on the third
        // page, the saved index 2 is restored.
        setCurrentPage(savedInstanceState != null ? savedInstanceState.getInt(KEY_CURRENT_PAGE) : 0);
    }

    @Override
    public void onRefresh(int type){

    }

    private void initData() {
        LOG.debug("initData");
        pageImageIds = new int[]{
                R.drawable.welcome_nav_1,
                R.drawable.welcome_nav_2,
                R.drawable.welcome_nav_3,
                R.drawable.welcome_nav_4
        };
        pages = new ArrayList<View>();
    }

    private void initView() {
        LOG.debug("initView");
        // Creates one ImageView per drawable id, in array order as pages 0 to 3. FIT_XY stretches
        // each image to fill the page regardless of its aspect ratio.
        for (int i = 0; i < pageImageIds.length; ++i) {
            ImageView view = new ImageView(this.getActivity());
            view.setImageResource(pageImageIds[i]);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            pages.add(view);
        }

        lastPageView = View.inflate(this.getActivity(), R.layout.item_welcome_nav_last, null);
        startButton = (ImageView) lastPageView.findViewById(R.id.game_welcome_start);
        pages.add(lastPageView);
        // The start page is appended after the images, so its index equals pageImageIds.length,
        // here 4.
        lastPageIndex = pages.size() - 1;

        viewPager = (ViewPager) rootView.findViewById(R.id.game_welcome_nav);
        LOG.debug("=====> Welcome Nav Fragment initView set mPageLastIndex:" + lastPageIndex);
    }

    private void setupListeners() {
        LOG.debug("setup");
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToMain();
            }
        });

        setupAdapter();
    }

    private void setupAdapter() {
        LOG.debug("setView");
        SelfViewPagerAdapter adapter = new SelfViewPagerAdapter(pages);
        viewPager.setAdapter(adapter);
    }

    private void setCurrentPage(int page) {
        viewPager.setCurrentItem(page);
        LOG.debug("=====> Welcome Nav Fragment setPage set current page index:" + page);
    }

    private void navigateToMain() {
        // Finishing the host only marks it as finishing, so the following startActivity still goes
        // through while the tour leaves the back stack.
        this.getActivity().finish();
        startActivity(new Intent(getActivity(), MainActivity.class));
    }
}
