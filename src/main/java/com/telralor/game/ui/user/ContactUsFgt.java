/*
 * Presents a contact menu of five tappable rows. bindItems looks up each row and gives it the one
 * shared listener, which compares the clicked view by identity against the stored fields. The
 * official-site row opens a URL, and the other four each navigate to a new fragment (service list,
 * service verification, feedback, donation) using the same navigator arguments.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.player.DonateFgt;

public class ContactUsFgt extends FragmentRoot {
    /**
     * 联系我们
     */

    View rootView = null;
    /**
     * bindItems fills these fields, and itemClickListener uses them as identity keys, so they must
     * refer to the same views the listener was attached to.
     */
    LinearLayout visitOfficialLayout = null; // 访问官网
    LinearLayout customerServiceLayout = null; // 客服大全
    LinearLayout confirmWaiterLayout = null;
    LinearLayout feedbackLayout = null;
    LinearLayout donateLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_us, null);
        showTitle();
        bindItems();
        return rootView;
    }

    @Override
    public void onRefresh(int flags) {
        // Only the title is re-applied on refresh; the rows keep the listeners set at creation.
        this.showTitle();
    }

    private void bindItems() {
        visitOfficialLayout = (LinearLayout) rootView.findViewById(R.id.visit_official);
        visitOfficialLayout.setOnClickListener(itemClickListener);

        customerServiceLayout = (LinearLayout) rootView.findViewById(R.id.view_customerservice);
        customerServiceLayout.setOnClickListener(itemClickListener);

        confirmWaiterLayout = (LinearLayout) rootView.findViewById(R.id.personal_confirm_waiter_qq_ll);
        confirmWaiterLayout.setOnClickListener(itemClickListener);

        feedbackLayout = (LinearLayout) rootView.findViewById(R.id.personal_feedback_linearlayout);
        feedbackLayout.setOnClickListener(itemClickListener);

        donateLayout = (LinearLayout)rootView.findViewById(R.id.personal_donate_linearlayout);
        donateLayout.setOnClickListener(itemClickListener);
    }

    /**
     * A click from a view not stored in any field matches no branch and does nothing.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == visitOfficialLayout) {
                openOfficialSite();
            } else if (view == customerServiceLayout) {
                CustomerServiceFgt fgt = new CustomerServiceFgt();
                // A fresh fragment is created on each tap and pushed with this fragment as origin,
                // 0 and false, the same arguments every branch uses.
                FragmentNavigator.navigate(ContactUsFgt.this, fgt, 0, false);
            } else if (view == confirmWaiterLayout) {
                ConfirmWaiterFgt fgt = new ConfirmWaiterFgt();
                FragmentNavigator.navigate(ContactUsFgt.this, fgt, 0, false);
            } else if (view == feedbackLayout) {
                FeedbackFgt fgt = new FeedbackFgt();
                FragmentNavigator.navigate(ContactUsFgt.this, fgt, 0, false);
            } else if (view == donateLayout) {
                DonateFgt fgt = new DonateFgt();
                FragmentNavigator.navigate(ContactUsFgt.this, fgt, 0, false);
            }
        }
    };

    void showTitle() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("联系我们");
        titleBar.showBackButton();
    }

    void openOfficialSite() {
        // The fixed site address is opened through ResponseUtil, with this fragment passed
        // alongside the activity.
        String url = String.format("http://www.official.example", ApiClient.staticBaseUrl);
        ResponseUtil.openUrl(this.getActivity(), this, url);
    }

}
