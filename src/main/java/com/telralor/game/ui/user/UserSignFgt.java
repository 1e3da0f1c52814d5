/*
 * Daily sign-in screen built on the RedDotManager singleton, which holds the sign state and talks
 * to the server. On create it asks the manager for the current sign info, or shows a logged-out
 * state without any request. Tapping the button signs in unless the manager already reports today
 * as signed. Both calls share one cached callback, which ends the loading view and redraws the
 * credit total, the streak and a progress bar. The bar's width is scaled from the streak against
 * the days needed for the next claim.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RedDotManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.ResponseUtil;

public class UserSignFgt extends FragmentRoot {
    View rootView;
    TextView creditText;
    TextView claimProgressText;
    TextView persistDaysText;
    Button signButton;
    View progressLayout;
    ImageView progressImage;

    RedDotManager signManager;
    RedDotManager.SignCallback signCallback;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_sign_frag, container, false);

        setupTitleBar();
        findViews();
        bindListeners();
        refreshSignState();

        return rootView;
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
        // The bar is hidden completely, so the title and right-button settings made above have no
        // visible effect.
        titleBar.hideBar();
    }

    @Override
    public void onRefresh(int pageId) {
        setupTitleBar();
    }

    void findViews() {
        creditText = (TextView) rootView.findViewById(R.id.user_credit);
        claimProgressText = (TextView) rootView.findViewById(R.id.claim_progress);
        persistDaysText = (TextView) rootView.findViewById(R.id.persist_days_info);
        signButton = (Button) rootView.findViewById(R.id.sign_today_btn);
        progressLayout = rootView.findViewById(R.id.sign_progress_ll);
        progressImage = (ImageView) rootView.findViewById(R.id.sign_progress);
    }

    private void bindListeners() {
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSign();
            }
        });

        View btnInstruction = rootView.findViewById(R.id.sign_credit_instruction);
        btnInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format("%s/app_html/sign_points.html", ApiClient.staticBaseUrl);
                ResponseUtil.openUrl(getActivity(), UserSignFgt.this, url);
            }
        });
    }

    private void refreshSignState() {
        if (signManager == null) {
            // Kept once fetched, because doSign and the callback read the same instance.
            signManager = RedDotManager.getInstance();
        }

        // When logged out, the manager is reset and no request is sent, so the progress fields
        // keep their layout defaults.
        if (!GameApp.getLoginManager(getActivity()).isLoggedIn()) {
            signManager.reset();

            creditText.setText("未登录");

            return;
        }

        showLoading(true, false);
        signManager.getSignInfo(getCallback());
    }

    private void doSign() {
        // Uses the manager's cached state, so no request is sent when it already says today is
        // signed.
        if (signManager.isSigned()) {
            ToastUtil.show(getActivity(), "您今天已签过到了!");

            return;
        }

        showLoading(true, false);
        signManager.signIn(getCallback());
    }

    RedDotManager.SignCallback getCallback() {
        // Built once and reused, so sign-info and sign-in results go through the same handler.
        if (signCallback == null) {
            signCallback = new RedDotManager.SignCallback() {
                @Override
                public boolean canSign() {
                    // Lets the manager ask whether this fragment is still active before results
                    // are delivered.
                    return UserSignFgt.this.isActive();
                }

                @Override
                public void onSignResult(boolean is_success) {
                    showLoading(false, false);

                    // The toast depends on the manager's isSigned state, not on is_success.
                    if (signManager.isSigned()) {
                        String msg = String.format("签到成功，您已持续签到%d天!", signManager.getPersistDays());
                        ToastUtil.show(getActivity(), msg);
                    }

                    updateProgress();
                }

                @Override
                public void onSignInfoResult(boolean is_success) {
                    showLoading(false, false);

                    updateProgress();
                }
            };
        }

        return signCallback;
    }

    private void updateProgress() {
        creditText.setText(signManager.getSignCredit());		// 更新总点数

        // Reads the laid-out width of the track. Before the first layout pass this is 0, and the
        // bar then gets a width of 0.
        int available_width = progressLayout.getWidth();	// 可用宽

        int target_days = signManager.getClaimNeedDays();
        int persist_days = signManager.getPersistDays();

        persistDaysText.setText(String.format("您已连续签到%d天", persist_days));

        int image_width, percent;
        // A non-positive target means there is no goal, so the bar width and percent both stay 0.
        if (target_days > 0) {
            if (persist_days == 0) {
                image_width = 0;
                percent = 0;
            } else {
                // Integer maths with a cap. With target 7, streak 3 and width 700, percent is
                // 300/7 = 42 and the width is 2100/7 = 300. A streak of 10 caps the percent at 100
                // and the width at 700.
                percent = (persist_days * 100) / target_days;
                if (percent > 100) {
                    percent = 100;
                }

                image_width = (persist_days * available_width) / target_days;
                // Any non-zero streak draws at least one pixel, even when the scaled width rounds
                // down to 0.
                if (image_width == 0) {
                    image_width = 1;
                }
                if (image_width > available_width) {
                    image_width = available_width;
                }
            }
        } else {
            image_width = 0;
            percent = 0;
        }

        // With no target the percent text is left as it was instead of showing 0%.
        if (target_days > 0) {
            claimProgressText.setText(Integer.toString(percent) + "%");
        }

        // The width is set through the existing layout params, so the bar's other layout settings
        // stay unchanged.
        ViewGroup.LayoutParams lp = progressImage.getLayoutParams();
        lp.width = image_width;
        progressImage.setLayoutParams(lp);
        progressImage.setVisibility(View.VISIBLE);
    }
}
