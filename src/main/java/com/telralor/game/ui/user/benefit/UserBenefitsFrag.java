/*
 * A menu page with two entries that open the discount card pages and the prizes list, each pushed
 * over this page; its title bar is rebuilt on refresh.
 */
package com.telralor.game.ui.user.benefit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.MyDiscountCardsViewPageFgt;
import com.telralor.game.ui.user.MyPrizesView;
import com.telralor.game.util.FragmentNavigator;

/**
 * 我的福利：进入我的卡券、我的奖品（MyPrizesViewPageFgt 的分页没有页面，createPageView 返回 null，奖品用 MyPrizesView 列表）
 */
public class UserBenefitsFrag extends FragmentRoot {

    View rootView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching, so its layout params come from the
        // parent.
        rootView = inflater.inflate(R.layout.user_benefits_frag, container, false);

        setupTitleBar();

        rootView.findViewById(R.id.benefit_cards_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animation type 0 and no stack clearing: FragmentNavigator hides this page, adds
                // the new one to the content area and records a back-stack entry, so back returns
                // here.
                FragmentNavigator.navigate(UserBenefitsFrag.this, new MyDiscountCardsViewPageFgt(), 0, false);
            }
        });

        rootView.findViewById(R.id.benefit_prizes_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.navigate(UserBenefitsFrag.this, new MyPrizesView(), 0, false);
            }
        });

        return rootView;
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("我的福利");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int type) {
        setupTitleBar();
    }
}
