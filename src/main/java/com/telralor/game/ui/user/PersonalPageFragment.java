/*
 * Builds the personal page: it inflates one layout, binds its entries to a single click listener,
 * and fills in the login state, order badges and the seller on-sale switch. Clicks go through
 * handleClick, which sends a not-logged-in user to login first for most entries and replays the
 * click after a successful login. dispatchClick then opens other screens or expands one of three
 * collapsible sections (player, seller, worker). Opening any section closes the other two, and the
 * player and seller choices are saved in the account session. Loading uses a counter of two tasks,
 * user info and order badges, and hides the loading indicator once both report back.
 */
package com.telralor.game.ui.user;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.SwitchView;
import com.telralor.game.chongnengbase.ui.TipsTextView;
import com.telralor.game.cn.R;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.RedDotManager;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.component.LoadingHelper;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.PaoJieDan.SelectGameForPaojieDanFrag;
import com.telralor.game.ui.main.bid.MyJoinBidsFrag;
import com.telralor.game.ui.main.bid.SelectGameForJoinBidFrag;
import com.telralor.game.ui.main.help.SelectUserForHelpFrag;
import com.telralor.game.ui.promotioner.PromotionerPageFragment;
import com.telralor.game.ui.user.balance.BalanceActivity;
import com.telralor.game.ui.user.benefit.UserBenefitsFrag;
import com.telralor.game.ui.user.order.PlayerOrderActivity;
import com.telralor.game.ui.user.player.gamerole.ManageGameRoleActivity;
import com.telralor.game.ui.user.seller.JoinBDFragment;
import com.telralor.game.ui.user.seller.OpenSellerFragment;
import com.telralor.game.ui.user.seller.ProductManagerActivity;
import com.telralor.game.ui.user.seller.SellerDDActivity;
import com.telralor.game.ui.user.seller.SellerOrderActivity;
import com.telralor.game.ui.user.seller.SellerPermissionHelper;
import com.telralor.game.ui.user.seller.saleensure.StudioInviteHelper;
import com.telralor.game.ui.user.seller.sellgoods.CreateSellerProductActivity;
import com.telralor.game.ui.user.shoujin.SelectGameForShouJinFgt;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPageFragment extends FragmentRoot {

    /**
     * Request code passed when the settings screen is started for a result.
     */
    private final static int REQUEST_CODE_PERSONAL_SET = 0x1001;
    /**
     * Request code shared by both the avatar screen and the info-management screen, so a result
     * alone cannot tell those two apart.
     */
    private final static int REQUEST_CODE_PERSONAL_INFO = 0x1003;

    RelativeLayout loginInfoLayout; // 个人信息管理
    LinearLayout unloginInfoLayout; // 个人信息管理
    LinearLayout setLayout; // 设置
    ImageView avatarView;   //头像
    LinearLayout contactUsLayout; // 联系我们
    LoadingHelper loadingHelper;
    LinearLayout helpLayout; // 帮助
    TipsTextView openBusinessTip; // 开店
    TipsTextView assetTip; // 资产
    TipsTextView discountCardTip; // 我的优惠券
    TipsTextView prizeTip; // 我的奖品
    TipsTextView personalSignTip; // 签到 探测

    TipsTextView benefitTip; // 我的福利

    LinearLayout playerManageLayout; // 玩家主页
    TipsTextView playerWaitPayTip; // 待付款探测
    TipsTextView playerWaitReceiveTip; // 待收货探测
    TipsTextView playerConfirmTip; // 待确认探测
    TipsTextView playerRefundTip; // 退款售后探测
    LinearLayout roleManageLayout;

    LinearLayout workerManageLayout; // 打手主页
    TipsTextView workerWaitDeliverTip; // 待交付探测
    TipsTextView workerWaitConfirmTip; // 待确认探测
    TipsTextView workerWaitAcceptTip; // 待接单探测
    TipsTextView workerRefundTip; // 退款售后探测

    LinearLayout sellerManageLayout; // 商家主页
    TipsTextView sellerWaitDeliverTip; // 待交付探测
    TipsTextView sellerWaitConfirmTip; // 待确认探测
    TipsTextView sellerWaitProcessTip; // 待处理探测
    TipsTextView sellerRefundTip; // 退款售后探测

    LinearLayout sellerDdLayout; // 商家订单

    LinearLayout sellerPublishLayout; // 商品发布
    LinearLayout sellerProductManagerLayout; // 商品管理
    LinearLayout sellerJoinBdLayout; // 加入BD群
    LinearLayout sellerShouJinLayout; // 卖给平台
    LinearLayout sellerShouGouLayout; // 发布收购

    TipsTextView msgTip; // 消息通知(探测)

    private View rootView;

    /**
     * Token of the account whose login state was last drawn; refreshUserInfo redraws only when
     * this is empty or belongs to a different user.
     */
    private String cachedToken = "";
    /**
     * Stays false until the first createView has run loadData, so updateLoginState can tell the
     * very first build apart from later refreshes.
     */
    private boolean firstLoad = false;


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every bound view shares this one listener, so handleClick must tell views apart by
            // reference.
            handleClick(v);
        }
    };

    /**
     * Checks whether the tapped entry needs a login; if it does and nobody is logged in, it opens
     * login and dispatches the same view only after a successful login result.
     */
    private void handleClick(final View view) {
        // 这些入口无需登录
        View noLoginViews[] = { playerManageLayout, contactUsLayout, setLayout, helpLayout};
        // Any view not found in noLoginViews is treated as needing login, so a newly bound entry
        // is login-gated unless it is added to that array.
        boolean needLogin = true;

        for (View tmpView : noLoginViews) {
            if (view == tmpView) {
                needLogin = false;
                break;
            }
        }

        // Entries that need no login, and every tap once logged in, dispatch right away.
        if (needLogin && !GameApp.getLoginManager(getActivity()).isLoggedIn()) {
            // 需要登录的功能
            setActivityResultListener(new ActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Only the login request code together with the login-success result replays
                    // the click; a cancelled or failed login leaves the tap unhandled.
                    if (requestCode == LoginActivity.REQUEST_CODE_LOGIN && resultCode == LoginActivity.RESULT_LOGIN) {
                        dispatchClick(view);
                    }

                    return false;
                }
            });

            LoginActivity.startLogin(getActivity(), this);
        } else {
            dispatchClick(view);
        }
    }

    /**
     * Maps a tapped view to its action by comparing references against the bound fields; a view
     * that matches none of them does nothing.
     */
    private void dispatchClick(final View view) {
        int id = view.getId();

        // The three section headers toggle: a visible detail block is collapsed, a hidden one is
        // opened through the method that also closes the other sections.
        if (view == playerManageLayout) {
            LinearLayout detailInfoLayout = (LinearLayout) rootView.findViewById(R.id.player_detail_info_ll);
            if (detailInfoLayout.getVisibility() == View.VISIBLE) {
                setPlayerDetailVisible(false);
            } else {
                setPlayerDetailVisible(true);
            }
        } else if (view == sellerManageLayout) {
            LinearLayout detailInfoLayout = (LinearLayout) rootView.findViewById(R.id.seller_detail_info_ll);
            if (detailInfoLayout.getVisibility() == View.VISIBLE) {
                setSellerSection(false);
            } else {
                setSellerSection(true);
            }
        } else if (view == workerManageLayout) {
            LinearLayout detailInfoLayout = (LinearLayout) rootView.findViewById(R.id.worker_detail_info_ll);
            if (detailInfoLayout.getVisibility() == View.VISIBLE) {
                showWorkerInfo(false);
            } else {
                showWorkerInfo(true);
            }

        }else if(view == avatarView){
            //头像
            CommonFragmentActivity.startForResult(getActivity(),PersonalPageFragment.this,
                    REQUEST_CODE_PERSONAL_INFO,PersonalHeadSetFgt.class.getName(),null);

        } else if (view == loginInfoLayout) {
            // 我的信息管理
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    REQUEST_CODE_PERSONAL_INFO, PersonalInfoManageFgt.class.getName(), null);
        } else if (view == unloginInfoLayout) {
            // 未登录时点击不做处理
        } else if (view == setLayout) {
            // 我的设置
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    REQUEST_CODE_PERSONAL_SET, PersonalSetFgt.class.getName(), null);
        } else if (view == openBusinessTip) {
            // 开店特权
            CommonFragmentActivity.startFragment(getActivity(), OpenBussinessFuctionsFrag.class.getName());
        } else if (view == assetTip) {
            // 点击 资产
            Intent intent = new Intent(getActivity(), BalanceActivity.class);
            intent.putExtra("startfgt", "balancefgt");
            startActivity(intent);
        } else if (view == discountCardTip) {
            // 点击 我的优惠券
            CommonFragmentActivity.startFragment(getActivity(), MyDiscountCardsViewPageFgt.class.getName());
        } else if (view == prizeTip) {
            // 点击 我的奖品
            CommonFragmentActivity.startFragment(getActivity(), MyPrizesView.class.getName());
        } else if (view == playerWaitPayTip) {
            // 待付款
            openPlayerOrder(0);
        } else if (view == playerWaitReceiveTip) {
            // 待收货
            openPlayerOrder(1);
        } else if (view == playerConfirmTip) {
            // 待确认
            openPlayerOrder(2);
        } else if (view == playerRefundTip) {
            // 退款售后
            openPlayerOrder(3);

        }else if(view == roleManageLayout){
            //点击 角色管理
            openGameRole();

        } else if (view == sellerWaitProcessTip || view == workerWaitAcceptTip) {
            // Seller and worker badges share one order screen: the first argument is the tab (0
            // waiting or to accept, 1 deliver, 2 confirm, 3 refund) and the second is 0 for the
            // seller tip, 1 for the worker tip.
            openSellerOrder(0, (view == sellerWaitProcessTip) ? 0 : 1);
        } else if (view == sellerWaitDeliverTip || view == workerWaitDeliverTip) {
            openSellerOrder(1, (view == sellerWaitDeliverTip) ? 0 : 1);
        } else if (view == sellerWaitConfirmTip || view == workerWaitConfirmTip) {
            openSellerOrder(2, (view == sellerWaitConfirmTip) ? 0 : 1);
        } else if (view == sellerRefundTip || view == workerRefundTip) {
            openSellerOrder(3, (view == sellerRefundTip) ? 0 : 1);
        } else if (view == sellerDdLayout) {
            // 订单交付
            openSellerDD(0);
        } else if (view == sellerPublishLayout) {
            // 商品发布
            Intent intent = new Intent(getActivity(), CreateSellerProductActivity.class);
            startActivity(intent);
        } else if (view == sellerProductManagerLayout) {
            // 商品管理
            Intent intent = new Intent(getActivity(), ProductManagerActivity.class);
            startActivity(intent);
        } else if (view == sellerJoinBdLayout) {
            // 加入BD群
            CommonFragmentActivity.startForResult(getActivity(), this, 0, JoinBDFragment.class.getName(), null);
        } else if (view == sellerShouJinLayout) {
            // 卖给平台
            CommonFragmentActivity.startFragment(getActivity(), SelectGameForShouJinFgt.class.getName());
        } else if (view == sellerShouGouLayout) {
            // 发布收购
            Intent intent = new Intent();
            // The extra value 1 starts the shared game picker in its buy-request mode instead of
            // the sell-to-platform flow opened just above without this extra.
            intent.putExtra(SelectGameForShouJinFgt.EXTRA_SELLER_OR_PUBLIC, 1);
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, SelectGameForShouJinFgt.class.getName(), intent);

        } else if (view == helpLayout) {
            // 求带
            CommonFragmentActivity.startFragment(getActivity(), SelectUserForHelpFrag.class.getName());
        } else if (view == contactUsLayout) {
            // 联系我们
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, ContactUsFgt.class.getName(), null);
        } else if (view == msgTip) {
            // 消息通知
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, PersonalMsgFgt.class.getName(), null);

        } else if (view == personalSignTip) {
            // 签到
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, UserSignFgt.class.getName(), null);
        } else if (view == benefitTip) {
            // 福利
            CommonFragmentActivity.startFragment(getActivity(), UserBenefitsFrag.class.getName());
        } else if (view == promotionerLayout) {
            //推广员
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, PromotionerPageFragment.class.getName(), null);
        } else if (view == joinBidLayout) {
            //参与投标
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, SelectGameForJoinBidFrag.class.getName(), null);
        } else if (view == myJoinBidsLayout) {
            // 我的投标
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, MyJoinBidsFrag.class.getName(), null);
        } else if (view == jiedanLayout || view == paodanLayout) {
            // 接单,跑单
            Intent intent = new Intent();
            // One picker serves both entries, with Mode_Key 0 for the jiedan entry and 1 for the
            // paodan entry.
            intent.putExtra("Mode_Key", view == jiedanLayout ? 0 : 1);
            CommonFragmentActivity.startForResult(getActivity(), PersonalPageFragment.this,
                    0, SelectGameForPaojieDanFrag.class.getName(), intent);
         }
    }

    LinearLayout promotionerLayout; // 推广员主页
    LinearLayout jiedanLayout; // 接单
    LinearLayout paodanLayout; // 跑单

    LinearLayout joinBidLayout; // 参与投标
    LinearLayout myJoinBidsLayout; // 我的投标

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so binding and the first load happen only once per
        // fragment instance even if createView runs again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.personalpage_fragment, null);

            onPreInit();

            bindViews();
            loadData();
            // Set only after the first loadData, so updateLoginState sees false during the initial
            // build.
            firstLoad = true;
        }

        return rootView;
    }

    // 尚未完成的加载数, 归零时关闭加载提示
    private int pendingLoads = 0;
    private void loadData() {
        // Must be 2 before either load starts, one for refreshUserInfo and one for loadOrderTips;
        // each calls finishLoad once, and the second call takes the count to zero.
        pendingLoads = 2;
        // This finishes synchronously, so the count drops to 1 before the order request is even
        // sent.
        refreshUserInfo();
        loadOrderTips();

        //在主页检查工作室是否被邀请
        StudioInviteHelper.start(this);

        //装载头像
        int id = DeviceUtil.getResourceId(getActivity(), "drawable",     GameApp.getAccountManager(getActivity()).getUserInfo().headImage);
        avatarView.setImageResource(id);

    }

    /**
     * Lowers the outstanding-load count and hides the loading indicator at zero; the count is
     * clamped at 0 so an extra call cannot make it negative.
     */
    private void finishLoad() {
        pendingLoads--;
        if (pendingLoads <= 0) {
            pendingLoads = 0;
            if (loadingHelper != null) {
                loadingHelper.hide();
            }
        }
    }

    @Override
    public void onRefresh(int msgID) {
        // A refresh message reruns the whole load, including the account check and the order-badge
        // request.
        onPreInit();
        loadData();
    }

    /**
     * Redraws the login-dependent parts only when the account changed, then always refreshes the
     * sign-in badge and reports one finished load.
     */
    private void refreshUserInfo() {
        // 账号变化时才重新刷新登录状态
        if (cachedToken == null || cachedToken.length() == 0 || AppSession.isDifferentUser(cachedToken)) {
            GameApp.getAccountManager(null);
            // The token is stored before the redraw, so the next call with the same user skips
            // this block.
            cachedToken = AppSession.getStoredUserData();
            updateLoginState(Boolean.valueOf(GameApp.getLoginManager(getActivity()).isLoggedIn()));
        }
        refreshNewTip();
        finishLoad();
    }

    void onPreInit() {
        // 预留的初始化钩子, 目前无操作
    }

    void reload() {
        loadData();
    }

    private void bindViews() {
        // Logged-in and logged-out headers are separate layouts; updateLoginState shows exactly
        // one of them.
        loginInfoLayout = (RelativeLayout) rootView.findViewById(R.id.personal_login_info_manage);
        unloginInfoLayout = (LinearLayout) rootView.findViewById(R.id.personal_unlogin_info_manage);
        loginInfoLayout.setOnClickListener(clickListener);
        unloginInfoLayout.setOnClickListener(clickListener);
        //头像 点击跳入头像设置界面
        avatarView = (ImageView)rootView.findViewById(R.id.personal_login_avatar);
        avatarView.setOnClickListener(clickListener);
        // The avatar is drawn here and drawn again in loadData, so it also updates on later
        // reloads.
        int id = DeviceUtil.getResourceId(getActivity(), "drawable",     GameApp.getAccountManager(getActivity()).getUserInfo().headImage);
        avatarView.setImageResource(id);

        setLayout = (LinearLayout) rootView.findViewById(R.id.personal_set_ll);
        setLayout.setOnClickListener(clickListener);
        contactUsLayout = (LinearLayout) rootView.findViewById(R.id.personal_conatct_us_ll);
        contactUsLayout.setOnClickListener(clickListener);
        helpLayout = (LinearLayout) rootView.findViewById(R.id.help_linearlayout);
        helpLayout.setOnClickListener(clickListener);

        openBusinessTip = (TipsTextView) rootView.findViewById(R.id.personal_open_bussiness);
        openBusinessTip.setOnClickListener(clickListener);
        assetTip = (TipsTextView) rootView.findViewById(R.id.personal_asset);
        assetTip.setOnClickListener(clickListener);
        discountCardTip = (TipsTextView) rootView.findViewById(R.id.personal_my_discount_card);
        discountCardTip.setOnClickListener(clickListener);
        prizeTip = (TipsTextView) rootView.findViewById(R.id.personal_my_prize);
        prizeTip.setOnClickListener(clickListener);

        playerManageLayout = (LinearLayout) rootView.findViewById(R.id.player_manage_linarlayout);
        playerManageLayout.setOnClickListener(clickListener);
        playerWaitPayTip = (TipsTextView) rootView.findViewById(R.id.player_order_wait_pay);
        playerWaitReceiveTip = (TipsTextView) rootView.findViewById(R.id.player_order_wait_receive);
        playerConfirmTip = (TipsTextView) rootView.findViewById(R.id.player_order_confirm);
        playerRefundTip = (TipsTextView) rootView.findViewById(R.id.player_order_refund_btn);
        playerWaitPayTip.setOnClickListener(clickListener);
        playerWaitReceiveTip.setOnClickListener(clickListener);
        playerConfirmTip.setOnClickListener(clickListener);
        playerRefundTip.setOnClickListener(clickListener);


        sellerManageLayout = (LinearLayout) rootView.findViewById(R.id.seller_manage_linarlayout);
        sellerManageLayout.setOnClickListener(clickListener);
        roleManageLayout = (LinearLayout)rootView.findViewById(R.id.personal_role_mage_ll);
        roleManageLayout.setOnClickListener(clickListener);

        sellerWaitDeliverTip = (TipsTextView) rootView.findViewById(R.id.order_seller_wait_deliver);
        sellerWaitConfirmTip = (TipsTextView) rootView.findViewById(R.id.order_seller_wait_confirm);
        sellerWaitProcessTip = (TipsTextView) rootView.findViewById(R.id.order_seller_wait_process);
        sellerRefundTip = (TipsTextView) rootView.findViewById(R.id.order_seller_refund_btn);
        sellerWaitDeliverTip.setOnClickListener(clickListener);
        sellerWaitConfirmTip.setOnClickListener(clickListener);
        sellerWaitProcessTip.setOnClickListener(clickListener);
        sellerRefundTip.setOnClickListener(clickListener);

        workerWaitDeliverTip = (TipsTextView) rootView.findViewById(R.id.order_worker_wait_deliver);
        workerWaitConfirmTip = (TipsTextView) rootView.findViewById(R.id.order_worker_wait_confirm);
        workerWaitAcceptTip = (TipsTextView) rootView.findViewById(R.id.order_worker_wait_accept);
        workerRefundTip = (TipsTextView) rootView.findViewById(R.id.order_worker_refund_btn);
        workerWaitDeliverTip.setOnClickListener(clickListener);
        workerWaitConfirmTip.setOnClickListener(clickListener);
        workerWaitAcceptTip.setOnClickListener(clickListener);
        workerRefundTip.setOnClickListener(clickListener);


        sellerDdLayout = (LinearLayout) rootView.findViewById(R.id.seller_dd_ll);
        sellerDdLayout.setOnClickListener(clickListener);
        sellerPublishLayout = (LinearLayout) rootView.findViewById(R.id.seller_product_publish_ll);
        sellerPublishLayout.setOnClickListener(clickListener);
        sellerProductManagerLayout = (LinearLayout) rootView.findViewById(R.id.seller_product_manager_ll);
        sellerProductManagerLayout.setOnClickListener(clickListener);
        sellerJoinBdLayout = (LinearLayout) rootView.findViewById(R.id.seller_join_bd_ll);
        sellerJoinBdLayout.setOnClickListener(clickListener);
        sellerShouJinLayout = (LinearLayout) rootView.findViewById(R.id.seller_shoujin_ll);
        sellerShouJinLayout.setOnClickListener(clickListener);
        sellerShouGouLayout = (LinearLayout) rootView.findViewById(R.id.seller_shougou_ll);
        sellerShouGouLayout.setOnClickListener(clickListener);

        msgTip = (TipsTextView) rootView.findViewById(R.id.personal_msg);
        msgTip.setOnClickListener(clickListener);
        personalSignTip = (TipsTextView) rootView.findViewById((R.id.personal_sign));
        personalSignTip.setOnClickListener(clickListener);

        benefitTip = (TipsTextView) rootView.findViewById(R.id.personal_benefit);
        benefitTip.setOnClickListener(clickListener);

        workerManageLayout = (LinearLayout) rootView.findViewById(R.id.worker_manage_linarlayout);
        workerManageLayout.setOnClickListener(clickListener);
        // The worker section starts collapsed; passing false skips the permission check that
        // opening would need.
        showWorkerInfo(false);

        jiedanLayout = (LinearLayout) rootView.findViewById(R.id.worker_jiedan);
        jiedanLayout.setOnClickListener(clickListener);
        paodanLayout = (LinearLayout) rootView.findViewById(R.id.worker_paodan);
        paodanLayout.setOnClickListener(clickListener);
        joinBidLayout = (LinearLayout) rootView.findViewById(R.id.worker_join_bid);
        joinBidLayout.setOnClickListener(clickListener);
        myJoinBidsLayout = (LinearLayout) rootView.findViewById(R.id.worker_my_join_bids);
        myJoinBidsLayout.setOnClickListener(clickListener);

        promotionerLayout = (LinearLayout) rootView.findViewById(R.id.promotioner_linarlayout);
        promotionerLayout.setOnClickListener(clickListener);

    }

    /**
     * Fills the header from the stored user info: the nickname or a placeholder prompt, plus the
     * studio line and VIP label only for studio users.
     */
    private void showUserInfo() {
        TextView textView = (TextView) rootView.findViewById(R.id.personal_nickname);

        UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();

        String nickname = userInfo.getNickname();

        if (nickname.isEmpty()) {
            textView.setText("还没有昵称哦, 戳我");
        } else {
            textView.setText(nickname);
        }
        //从userInfo里判断工作室名字,认证类型，工作室级别
        TextView studioName = (TextView) rootView.findViewById(R.id.studio_name);
        TextView vipLevel = (TextView) rootView.findViewById(R.id.personal_vip_level);
        // Non-studio users get both the studio line and the VIP label hidden; for studio users,
        // role 1 adds the leader label and any other role adds the member label, and an empty
        // studio name shows "未设置".
        if(userInfo.isStudio()){
            String name = userInfo.getStudioName();
            studioName.setVisibility(View.VISIBLE);
            if(name.isEmpty()){
                name = "未设置";
            }
            if(userInfo.getRoleInStudio() == 1){
                studioName.setText(name+"(工作室会长)");
            }else{
                studioName.setText(name+"(工作室成员)");
            }

            String lev = userInfo.getVipName();
            // An empty VIP name hides the label rather than showing a blank row.
            if(!lev.isEmpty()){
                vipLevel.setVisibility(View.VISIBLE);
                vipLevel.setText(lev);
            }else{
                vipLevel.setVisibility(View.GONE);
            }
        }else{
            studioName.setVisibility(View.GONE);
            vipLevel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a "New" badge on the sign-in entry until the red-dot manager reports that today's
     * sign-in is done.
     */
    void refreshNewTip() {
        if (RedDotManager.getInstance().isSigned()) {
            personalSignTip.setTipsText("");
        } else {
            personalSignTip.setTipsText("New");
        }
    }

    /**
     * Chooses which sections open from the saved session choices, then shows the matching header
     * and the credit line.
     */
    void updateLoginState(Boolean loggedIn) {
        AppSession session = GameApp.getAccountManager(null);
        // The seller section can only reopen for a logged-in user whose saved choice was to show
        // it.
        boolean showSeller = loggedIn && session.isSellerDetailShow();
        boolean showPlayer;

        // Example: saved seller choice off and saved player choice on gives player open, seller
        // closed; with the seller choice on during the first build for a seller, both stay closed.
        if (!showSeller) {
            showPlayer = session.isPlayerDetailShow();
        } else if (!firstLoad && session.getUserInfo().isSeller()) {
            showSeller = false;
            showPlayer = false;
        } else {
            showPlayer = false;
        }

        // Player visibility is applied first; closing it here also writes false back to the saved
        // player choice.
        setPlayerDetailVisible(showPlayer);
        // Passing true for a user who is not a seller starts the open-shop screen instead of
        // expanding the section.
        setSellerSection(showSeller);

        if (loggedIn) {
            loginInfoLayout.setVisibility(View.VISIBLE);
            unloginInfoLayout.setVisibility(View.GONE);
            this.showUserInfo();

            updateCreditView(true);

        } else {
            loginInfoLayout.setVisibility(View.GONE);
            unloginInfoLayout.setVisibility(View.VISIBLE);

            updateCreditView(false);
        }

    }

    /**
     * Shows the credit score from the current user info when logged in and hides the line
     * otherwise.
     */
    private void updateCreditView(boolean show) {
        TextView credit = (TextView) rootView.findViewById(R.id.user_credit);

        if (show) {
            credit.setText("信誉积分: " + GameApp.getAccountManager(null).getUserInfo().score);
            credit.setVisibility(View.VISIBLE);
        } else {
            credit.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the buyer order list on a tab index: 0 pay, 1 receive, 2 confirm, 3 refund, matching
     * the badge taps in dispatchClick.
     */
    void openPlayerOrder(int pageType) {
        Intent intent = new Intent(getActivity(), PlayerOrderActivity.class);
        intent.putExtra("pagetype", pageType);
        startActivity(intent);
    }

    /**
     * Opening is gated by SellerPermissionHelper and happens only if its callback reports allowed.
     * onAllowed(false) leaves the section as it was. Closing is immediate.
     */
    void showWorkerInfo(boolean open) {
        if (open) {
            SellerPermissionHelper.enableSelling(this, rootView, new SellerPermissionHelper.SellerPermissionListener() {
                @Override
                public void onAllowed(boolean allowed) {
                    if (allowed) {
                        setWorkerDetailVisible(true);
                    }
                }

                // Only the allowed result drives this page; the open result is not used here.
                @Override
                public void onWorkerOpenResult(boolean opened) {
                }
            });
        } else {
            setWorkerDetailVisible(open);
        }
    }

    /**
     * Swaps the arrow on a section header, pointing up when expanded and down when collapsed.
     */
    void setTipIndicator(int id, boolean visible) {
        Drawable topDrawable = getResources().getDrawable(visible ? R.drawable.indicator_up_normal : R.drawable.indicator_down_normal);
        TextView view = (TextView) rootView.findViewById(id);
        if (view != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set from its
            // minimum size first, or the arrow would draw with empty bounds.
            topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
            view.setCompoundDrawables(null, null, topDrawable, null);
        }
    }

    /**
     * Opening the worker section closes the player and seller sections; closing it touches only
     * itself.
     */
    void setWorkerDetailVisible(boolean flag) {
        LinearLayout detailInfoLayout = (LinearLayout) rootView.findViewById(R.id.worker_detail_info_ll);
        if (flag) {
            detailInfoLayout.setVisibility(View.VISIBLE);
            setTipIndicator(R.id.worker_more_info_tip_tv, true);

            // These close calls never reopen anything, so the mutual closing cannot loop.
            setPlayerDetailVisible(false);
            setSellerSection(false);
        } else {
            detailInfoLayout.setVisibility(View.GONE);
            setTipIndicator(R.id.worker_more_info_tip_tv, false);
        }
    }

    /**
     * Saves the player choice to the session on both open and close, and opening it closes the
     * seller and worker sections.
     */
    void setPlayerDetailVisible(boolean visible) {
        LinearLayout detailInfoLayout = (LinearLayout) rootView.findViewById(R.id.player_detail_info_ll);
        if (visible) {
            detailInfoLayout.setVisibility(View.VISIBLE);
            setTipIndicator(R.id.player_more_info_tip_tv, true);
            GameApp.getAccountManager(getActivity()).setPlayerDetailShow(true);
            setSellerSection(false);
            showWorkerInfo(false);
        } else {
            detailInfoLayout.setVisibility(View.GONE);
            setTipIndicator(R.id.player_more_info_tip_tv, false);
            GameApp.getAccountManager(getActivity()).setPlayerDetailShow(false);
        }
    }

    /**
     * Only a seller gets the section expanded; a missing user info counts as not a seller, and a
     * non-seller is sent to the open-shop screen instead.
     */
    void setSellerSection(boolean visible) {
        if (visible) {
            boolean seller = false;
            UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
            if (userInfo != null) {
                seller = userInfo.isSeller();
            }

            if (seller) {
                setSellerDetailVisible(true);
            } else {
                CommonFragmentActivity.startFragment(getActivity(), OpenSellerFragment.class.getName());
            }
        } else {
            setSellerDetailVisible(visible);
        }

    }

    /**
     * Opens or closes the seller block, saves that choice to the session, and on opening refreshes
     * the on-sale switch and the BD label from the current user info.
     */
    void setSellerDetailVisible(boolean visible) {

        LinearLayout detailInfoLayout = (LinearLayout) rootView.findViewById(R.id.seller_detail_info_ll);
        if (visible) {
            detailInfoLayout.setVisibility(View.VISIBLE);
            setTipIndicator(R.id.seller_more_info_tip_tv, true);
            GameApp.getAccountManager(getActivity()).setSellerDetailShow(true);

            // Closing the other two sections keeps at most one section open at a time.
            setPlayerDetailVisible(false);
            showWorkerInfo(false);

            UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
            // Runs on every opening, so bindOnSaleSwitch guards against adding its listener twice.
            bindOnSaleSwitch(userInfo);
            updateJoinBdStatus(userInfo);
        } else {
            detailInfoLayout.setVisibility(View.GONE);
            setTipIndicator(R.id.seller_more_info_tip_tv, false);
            GameApp.getAccountManager(getActivity()).setSellerDetailShow(false);

        }
    }

    /**
     * Opens the shared order screen for a tab, with the identity extra choosing seller (0) or
     * worker (1) orders.
     */
    void openSellerOrder(int pageType, int sellerIdentify) {
        Intent intent = new Intent(getActivity(), SellerOrderActivity.class);
        intent.putExtra("pagetype", pageType);
        intent.putExtra("Seller_Identify_Key", sellerIdentify);
        startActivity(intent);
    }

    void openSellerDD(int pageType) {
        Intent intent = new Intent(getActivity(), SellerDDActivity.class);
        intent.putExtra("pagetype", pageType);
        startActivity(intent);
    }

    void openGameRole() {
        Intent intent = new Intent(getActivity(), ManageGameRoleActivity.class);
        // Action 0 is passed as the launch mode of the role management screen.
        intent.putExtra("action", 0);
        startActivity(intent);
    }

    /**
     * Logged in: requests the badge counts and calls finishLoad when the callback runs, whether or
     * not it succeeded; logged out: clears every order badge and finishes at once.
     */
    void loadOrderTips() {
        if (GameApp.getLoginManager(getActivity()).isLoggedIn()) {
            String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/user_tips2";
            NetRequest request = new NetRequest(url, true, 0);
            request.setListener(new CallbackListener() {
                @Override
                public boolean isActive() {
                    // Ties the request's liveness to this fragment's own active state.
                    return PersonalPageFragment.this.isActive();
                }

                @Override
                public void onCallback(Object flag, String content, boolean success) {
                    if (success) {
                        parseUserInfo(content);
                    }
                    // Called on failure too, so the loading indicator still hides when the request
                    // fails.
                    finishLoad();

                }
            });
            request.send();
        } else {
            applyOrderTips((OrderTips)null);

            finishLoad();
        }
    }

    /**
     * user_tips2 接口返回的订单提示数量
     */
    class OrderTips {
        int pendingPay = 0;
        int pendingDeliver = 0;
        int pendingReceive = 0;
        int pendingRefund = 0;

        int sellerWaitAccept = 0;
        int sellerWaitDeliver = 0;
        int sellerConfirm = 0;
        int sellerRefund = 0;

        int workerWaitAccept = 0;
        int workerWaitDeliver = 0;
        int workerConfirm = 0;
        int workerRefund = 0;
    }

    /**
     * Copies each count onto its badge; a null argument puts 0 everywhere, which blanks every
     * badge.
     */
    void applyOrderTips(OrderTips tips) {
        setTipCount(playerWaitPayTip, (tips != null)? tips.pendingPay : 0); // 待付款
        // The buyer deliver count drives the wait-receive badge and the receive count drives the
        // confirm badge, as set by these pairings.
        setTipCount(playerWaitReceiveTip, (tips != null)? tips.pendingDeliver : 0); // 待收货
        setTipCount(playerConfirmTip, (tips != null)? tips.pendingReceive : 0); // 待确认
        setTipCount(playerRefundTip, (tips != null)? tips.pendingRefund : 0); // 退款售后

        setTipCount(sellerWaitProcessTip, (tips != null)? tips.sellerWaitAccept : 0); // 待处理
        setTipCount(sellerWaitDeliverTip, (tips != null)? tips.sellerWaitDeliver : 0);
        setTipCount(sellerWaitConfirmTip, (tips != null)? tips.sellerConfirm : 0);
        setTipCount(sellerRefundTip, (tips != null)? tips.sellerRefund : 0);

        setTipCount(workerWaitAcceptTip, (tips != null)? tips.workerWaitAccept : 0);
        setTipCount(workerWaitDeliverTip, (tips != null)? tips.workerWaitDeliver : 0);
        setTipCount(workerWaitConfirmTip, (tips != null)? tips.workerConfirm : 0);
        setTipCount(workerRefundTip, (tips != null)? tips.workerRefund : 0);

    }

    /**
     * Turns a count into badge text: 0 gives an empty badge, below 100 the number itself, and 100
     * or more "99+". Example: 7 shows "7", 150 shows "99+".
     */
    void setTipCount(TipsTextView tipView, final int count) {
        String text;

        if (count == 0) {
            text = "";
        } else if (count < 100) {
            text = "" + count;
        } else {
            text = "99+";
        }
        tipView.setTipsText(text);
    }

    /**
     * Reads benefits_count from the top level of the response, then the order counts from its
     * nested ordertips object, and applies them to the badges.
     */
    void parseUserInfo(String content) {
        try {
            String tipKey = "";
            JSONObject jsonObject = new JSONObject(content);
            tipKey = "benefits_count";
            int benefitsCount = JsonUtil.getInt(jsonObject, tipKey);
            // The benefit badge is set before ordertips is read, so it stays updated even if a
            // later step throws.
            setTipCount(benefitTip, benefitsCount);

            tipKey = "ordertips";
            // jsonObject now points at the nested object, so every key read after this line,
            // msg_count included, comes from inside ordertips.
            jsonObject = jsonObject.getJSONObject(tipKey);
            if (jsonObject != null) {
                OrderTips orderTips = new OrderTips();
                tipKey = "buyer_tip_pay";
                orderTips.pendingPay = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "buyer_tip_deliver";
                orderTips.pendingDeliver = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "buyer_tip_receive";
                orderTips.pendingReceive = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "buyer_tip_refund";
                orderTips.pendingRefund = JsonUtil.getInt(jsonObject, tipKey);

                tipKey = "seller_tip_wait_accept";
                orderTips.sellerWaitAccept = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "seller_tip_wait_deliver";
                orderTips.sellerWaitDeliver = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "seller_tip_confirm";
                orderTips.sellerConfirm = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "seller_tip_refund";
                orderTips.sellerRefund = JsonUtil.getInt(jsonObject, tipKey);

                tipKey = "worker_tip_wait_accept";
                orderTips.workerWaitAccept = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "worker_tip_wait_deliver";
                orderTips.workerWaitDeliver = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "worker_tip_confirm";
                orderTips.workerConfirm = JsonUtil.getInt(jsonObject, tipKey);
                tipKey = "worker_tip_refund";
                orderTips.workerRefund = JsonUtil.getInt(jsonObject, tipKey);

                // Applied before the message count is read, so the order badges are already up to
                // date by then.
                applyOrderTips(orderTips);

                // 未读消息数量
                tipKey = "msg_count";
                int msgCount = JsonUtil.getInt(jsonObject, tipKey);
                setTipCount(msgTip, msgCount);
            }

        } catch (JSONException e) {
            // A malformed body or a missing ordertips key ends parsing here; badges already set
            // keep their new values and the rest keep their old ones.
            e.printStackTrace();
        }
    }

    /**
     * Sends the shop on-sale change to the server and, when the reply comes, redraws the switch
     * from the stored user state.
     */
    private void toggleOnSale(final View view, final boolean onsale) {
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/shop_active";
        NetRequest netRequest = new NetRequest(url, true, 1);

        // The server gets "1" to open the shop and "0" to pause it.
        netRequest.addParam("active", onsale?"1":"0");
        netRequest.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                // Always true, so the callback runs even after the fragment is gone and the stored
                // shop state is still updated.
                return true;
            }

            @Override
            public void onCallback(Object flag, String content, boolean success) {
                UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
                if (userInfo != null) {
                    // The stored flag changes only on a successful reply; on failure the redraw
                    // below restores the switch to the old state.
                    if (ResponseUtil.isSuccess((JSONObject) null, content)) {
                        userInfo.setShopActive(onsale ? 1 : 0);
                    }
                    // Views are touched only while the fragment is active.
                    if (PersonalPageFragment.this.isActive()) {
                        updateOnSaleState(userInfo.isShopActive());
                    }
                }
            }
        });
        TextView onsaleDesTextView = (TextView) rootView.findViewById(R.id.onsale_mode_des);
        // A pending label is shown until the reply redraws the real state through
        // updateOnSaleState.
        onsaleDesTextView.setText("营业状态[...]");
        netRequest.send();
    }

    /**
     * Draws the current on-sale state, then installs the switch listener only if none is set yet,
     * since this runs on every opening of the seller section.
     */
    void bindOnSaleSwitch(UserInfo userInfo) {
        updateOnSaleState(userInfo.isShopActive());

        final SwitchView onsaleSwitchView = (SwitchView) rootView.findViewById(R.id.onsale_mode_switch_btn);
        if (onsaleSwitchView.getOnStateChangedListener() == null) {
            onsaleSwitchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
                @Override
                public void toggleToOn(View view) {
                    // An integer state is set on the switch before sending; the final on or off
                    // state comes from updateOnSaleState once the reply arrives.
                    onsaleSwitchView.setState(4);
                    toggleOnSale(view, true);
                }

                @Override
                public void toggleToOff(View view) {
                    onsaleSwitchView.setState(1);
                    toggleOnSale(view, false);
                }
            });
        }
    }

    /**
     * Sets the switch and its label to open or paused; the paused case for a seller also shows a
     * toast, which appears on every call with false, including each opening of the seller section.
     */
    void updateOnSaleState(boolean on) {
        SwitchView onsaleSwitchView = (SwitchView) rootView.findViewById(R.id.onsale_mode_switch_btn);
        TextView onsaleDesTextView = (TextView) rootView.findViewById(R.id.onsale_mode_des);

        if (on) {
            onsaleDesTextView.setText("营业状态[营业中]");
            onsaleSwitchView.setState(true);
        } else {
            onsaleDesTextView.setText("营业状态[暂停营业]");
            onsaleSwitchView.setState(false);
            UserInfo userInfo  = GameApp.getAccountManager(null).getUserInfo();
            if (userInfo != null && userInfo.isSeller()) {
                ToastUtil.show(getActivity(), "您已暂停营业, 所售商品将不被搜索到!");
            }
        }
    }

    /**
     * Shows "已参加" when the user has joined promotion and leaves the status empty otherwise.
     */
    void updateJoinBdStatus(UserInfo userInfo) {
        TextView view = (TextView) sellerJoinBdLayout.findViewById(R.id.join_bd_status);
        view.setText(userInfo.isOpenTuiguang() ? "已参加" : "");
    }
}
