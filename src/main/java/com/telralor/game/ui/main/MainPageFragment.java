/*
 * Builds the home page: a rotating header gallery, four entry tabs, a scrolling broadcast line,
 * game tag panels for the home data sections, and a floating ad banner. The view is inflated and
 * wired once in createView and cached in rootView. Ad data comes from the home data manager's ad
 * loader, fetched asynchronously if not yet loaded, and feeds both the header gallery and the
 * banner. Gallery rotation runs on an AutoScroller that starts when header ads are shown or
 * onRefresh is called, and stops in onPause and onDestroyView. Tabs that need a user open the
 * login screen first and continue to their target after a successful login.
 */
package com.telralor.game.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.chongnengbase.ui.TipsTextView;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.catalog.HomeAdLoader;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.NoticeManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.VerticalScrollTextView;
import com.telralor.game.ui.common.gallery.GalleryView;
import com.telralor.game.ui.faxian.CouponClaimFragment;
import com.telralor.game.ui.faxian.LuckyDrawManageFrag;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.product_discount.DiscountProductsFragment;
import com.telralor.game.ui.user.UserSignFgt;
import com.telralor.game.util.AutoScroller;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

public class MainPageFragment extends FragmentRoot {

    /**
     * Inflated once and kept across view re-creation; createView returns the same instance on
     * later calls, so each init step runs once per fragment instance.
     */
    View rootView;
    GalleryView conductGallery;

    /**
     * Non-null only while rotation is running; stopRotation clears it so the next startRotation
     * builds a fresh one.
     */
    AutoScroller rotationTimer;

    TipsTextView discountTab, userSignTab, luckyDrawTab, couponTab;

    VerticalScrollTextView broadcastView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initConductGallery must run before initGameTags, since binding the game
        // tags can show header ads at once through showConductGallery, which uses conductGallery.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mainpage_fragment, null);
            refreshData();

            initConductGallery();   // 轮播广告

            initTabs();

            initBroadcast();    // 广播

            initGameTags();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Rotation stops when the view is torn down or the fragment pauses; it restarts through
        // onRefresh or when header ads are shown again.
        stopRotation();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        stopRotation();
        super.onPause();
    }
    private void initBroadcast() {
        broadcastView = (VerticalScrollTextView) rootView.findViewById(R.id.broadcast_tv);
        refreshBroadcast();
    }

    /**
     * Does nothing if a timer already exists, so repeated calls from onRefresh and
     * showConductGallery do not stack timers. The timer is started with type 1 and two 10,000 ms
     * values, and each tick advances the gallery by one image; stopRotation stops the same type 1.
     */
    private void startRotation() {
        if (rotationTimer == null) {
            rotationTimer = new AutoScroller(new AutoScroller.TickListener() {

                @Override
                public void onTick(int type) {
                    conductGallery.showNext();
                }
            });
            rotationTimer.start(1, 10 * 1000, 10 * 1000);
        }
    }

    private void stopRotation() {
        if (rotationTimer != null) {
            rotationTimer.stop(1);
        }
        rotationTimer = null;
    }

    @Override
    public void onRefresh(int nDelayMilliseconds) {
        // The delay argument is not used; a refresh restarts rotation if onPause had stopped it.
        refreshData();
        startRotation();
    }

    void refreshData() {
    }
    private void initTabs() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                onTabClick((TipsTextView)vv);
            }
        };

        discountTab = (TipsTextView) rootView.findViewById(R.id.discount1);
        userSignTab = (TipsTextView) rootView.findViewById(R.id.user_sign);
        luckyDrawTab = (TipsTextView) rootView.findViewById(R.id.lucky_draw);
        couponTab = (TipsTextView) rootView.findViewById(R.id.coupon);

        discountTab.setOnClickListener(clickListener);
        userSignTab.setOnClickListener(clickListener);
        luckyDrawTab.setOnClickListener(clickListener);
        couponTab.setOnClickListener(clickListener);

    }

    private void onTabClick(TipsTextView tab) {
        // Discount opens directly; sign-in, lucky draw and coupon need a logged-in user and
        // otherwise go through requestLoginThen.
        if (tab == luckyDrawTab || tab == couponTab || tab == userSignTab) {
            if (GameApp.getLoginManager(null).isLoggedIn() == false) {
                requestLoginThen(tab);
                return;
            }
        }
        openTabTarget(tab);
    }

    private void requestLoginThen(final TipsTextView tab) {
        // The listener keeps the clicked tab and opens its target only for a result from the login
        // request that reports a successful login; any other result leaves the user on the home
        // page. It returns false in every case.
        this.setActivityResultListener(new FragmentRoot.ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // 登录请求返回且登录成功
                if (requestCode == LoginActivity.REQUEST_CODE_LOGIN && resultCode == LoginActivity.RESULT_LOGIN) {
                    openTabTarget(tab);
                }

                return false;
            }
        });
        LoginActivity.startLogin(this.getActivity(), this);

    }

    private void openTabTarget(TipsTextView tab) {
        if (tab == userSignTab) {
            CommonFragmentActivity.startFragment(this.getActivity(), UserSignFgt.class.getName());
        } else if (tab == couponTab) {
            CommonFragmentActivity.startFragment(this.getActivity(), CouponClaimFragment.class.getName());
        } else if (tab == luckyDrawTab) {
            CommonFragmentActivity.startFragment(this.getActivity(), LuckyDrawManageFrag.class.getName());
        } else if (tab == discountTab) {
            // The discount page uses a prepared intent rather than startFragment so the discount
            // type extra, 1, can be added.
            Intent intent = CommonFragmentActivity.createIntent(this.getActivity(),
                    DiscountProductsFragment.class.getName());

            intent.putExtra(DiscountProductsFragment.discountTypeKey, 1);
            startActivity(intent);
        }
    }

    private void initGameTags() {
        bindGameTags();

    }

    /**
     * Binds the section titled as hot games to the dedicated hot panel, then fills up to three
     * other panels with the remaining sections in order, and finally binds the ads.
     */
    private void bindGameTags() {
        final HomeDataManager homeDataMgr = GameApp.getLiveRoomManager(null).getDataManager();

        // 热门游戏
        int hotSection = homeDataMgr.indexOfSection("热门游戏");
        // -1 means no section has that title, and the hot panel is left unbound.
        if (hotSection != -1) {
            GameTagPanel tagInfo = new GameTagPanel();
            tagInfo.setRoot(this);
            tagInfo.setTagType(GameTagPanel.GameTagType.GamesTagType_Hot);
            tagInfo.bindView(this.rootView, R.id.game_tag_hot, hotSection);
        }

        int sectionCnt = homeDataMgr.getSectionCount();
        if (sectionCnt == 0) {
            // With no sections the loop still runs once, binding section 0 to the first slot.
            sectionCnt = 1;
            }
        int[] gameTagIDs = {R.id.game_tag_1, R.id.game_tag_2, R.id.game_tag_3};
        // Example: five sections with the hot one at index 1 bind sections 0, 2 and 3 to
        // game_tag_1, game_tag_2 and game_tag_3; at section 4 tagPos is 3, so the loop breaks.
        for (int i=0, tagPos=0; i < sectionCnt; ++i) {
            if (hotSection != -1 && i == hotSection) {
                continue;
            }
            if (tagPos >= gameTagIDs.length) {
                break;
            }

            GameTagPanel tagInfo = new GameTagPanel();
            tagInfo.setRoot(this);
            tagInfo.setTagType(GameTagPanel.GameTagType.GamesTagType_Other);
            tagInfo.bindView(this.rootView, gameTagIDs[tagPos], i);
            ++tagPos;
        }

        final HomeAdLoader adData = homeDataMgr.getAdLoader();
        // Ads that are not yet loaded are fetched first and bound in the callback; a null loader
        // or already loaded ads are bound at once, and both show methods treat a null loader as
        // nothing to show.
        if (adData != null && !adData.isLoaded()) {
            loadAdSection(adData);
        } else {
            bindAdAndConduct(adData);
        }
    }

    private void loadAdSection(final HomeAdLoader adLoader) {
        if (adLoader == null) {
            return;
        }
        // The callback binds regardless of the error text or the empty flag; isActive reports this
        // fragment's state to the loader.
        adLoader.loadAds(new CallbackListener() {
            @Override
            public boolean isActive() {
                return MainPageFragment.this.isActive();
            }

            @Override
            public void onCallback(Object obj, String strErrorInfo, boolean isEmpty) {
                bindAdAndConduct(adLoader);
            }
        });
    }

    private void bindAdAndConduct(HomeAdLoader adLoader) {
        showConductGallery(adLoader);

        showAdBanner(adLoader);
    }

    private void showAdBanner(HomeAdLoader adLoader) {
        View adLayout = this.rootView.findViewById(R.id.mainpage_ad_ll);
        ImageView imageCtrl = (ImageView) adLayout.findViewById(R.id.ad_img);

        // getFloatAds(false) supplies the banner section; without one the whole banner layout is
        // hidden.
        HomeAdLoader.AdSection section = adLoader == null ? null : adLoader.getFloatAds(false);
        if (section == null) {
            adLayout.setVisibility(View.GONE);
            return;
        }

        // The first ad's image URL is preferred, with the section's own imageUrl as fallback; if
        // both are empty the banner is hidden.
        String url = section.getAdImageUrl(0);
        if (url.length() == 0) {
            url = section.imageUrl;
        }
        if (url.length() == 0) {
            adLayout.setVisibility(View.GONE);
            return;
        }

        adLayout.setVisibility(View.VISIBLE);

        ((TextView) adLayout.findViewById(R.id.ad_title)).setText(section.title);

        imageCtrl.setVisibility(View.VISIBLE);
        ImageLoader2.display(url, imageCtrl, true);
        String cmd = section.getAdField(0, "cmd");
        String param = "";
        // The click target comes from the first ad's cmd and param fields when its cmd is cmd_url,
        // otherwise from the section's command and param; a click listener is attached only when
        // the result is non-empty.
        if (cmd.length() > 0 && cmd.equals("cmd_url")) {
            param = section.getAdField(0, "param");
        } else if (section.command.equals("cmd_url") && section.param.length() > 0) {
            param = section.param;
        }
        if (param.length() > 0) {
            final String url2 = param;
            imageCtrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    ResponseUtil.openUrl(MainPageFragment.this.getActivity(),
                            MainPageFragment.this, url2);
                }
            });
        }
    }

    /**
     * The gallery starts with the single entry conduct_4; showConductGallery replaces the list
     * once a header section with at least one ad is available. Rotation is not started here.
     */
    private void initConductGallery() {
        this.conductGallery = (GalleryView) rootView.findViewById(R.id.conduct_gallery);

        ArrayList<String> imgList = new ArrayList<String>();
        imgList.add("conduct_4");
        this.conductGallery.setImages(imgList, null);
        this.conductGallery.show();

    }

    /**
     * Returns without changes when there is no header section or it has no ads, leaving the
     * initial entry in place. Otherwise each ad's image URL becomes one gallery page, in ad order,
     * and rotation starts.
     */
    private void showConductGallery(HomeAdLoader adData) {
        HomeAdLoader.AdSection section = adData == null ? null : adData.getHeaderAds(false);
        if (section == null) {
            return;
        }
        int count = section.getAdCount();
        if (count <= 0) {
            return;
        }

        this.conductGallery.setVisibility(View.VISIBLE);

        ArrayList<String> imgList = new ArrayList<String>();
        for (int index=0; index<count; ++index) {
            imgList.add(section.getAdImageUrl(index));
        }
        this.conductGallery.setImages(imgList, null);
        this.conductGallery.show();
        startRotation();
    }

    // 显示广播
    public void refreshBroadcast() {
        // Also called from MainActivity's live room listener, so it returns early when the
        // fragment is not active.
        if (isActive() == false) {
            return;
        }

        NoticeManager inst = NoticeManager.getInstance();
        NoticeManager.NoticeGroup noticeGroup = inst.getNoticeGroup(2);     // 广播公告

        // Notice group 2 supplies the titles; when that group is absent a single fallback line is
        // shown instead, and scrolling restarts with whichever list results.
        ArrayList<String> noticeList = null;
        if (noticeGroup != null) {
            noticeList = noticeGroup.getTitles();

        } else {
            noticeList = new ArrayList<String>();
            noticeList.add("暂时没有公告!");
        }

        View broadcastLayout = rootView.findViewById(R.id.broadcast_ll);
        broadcastLayout.setVisibility(View.VISIBLE);
        broadcastView.setList(noticeList);
        broadcastView.startScroll();
    }

}
