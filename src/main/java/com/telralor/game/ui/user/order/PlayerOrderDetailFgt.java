/*
 * Shows one order's detail screen to its buyer and lets the buyer act on it: pay, apply for a
 * refund, confirm receipt, accept or reject a seller's price adjustment, cancel, message or tip
 * the seller. createView picks a layout by sale type, builds the title bar and views, then calls
 * loadDetail. On success, loadDetail hands the response to handleDetailResponse, which refreshes
 * orderInfo in place and fills the matching section. It then calls checkExceptionsThenRefresh,
 * which fetches exception counts only for DD orders and ends in onDetailLoaded, where pictures
 * load and the bottom action bars are rebuilt. orderInfo is the shared state that every binder and
 * bar reads, and actions that change the order call loadDetail(true) or leave the screen after
 * refreshing the list fragment.
 */
package com.telralor.game.ui.user.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.SaleItem.SaleType;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.BasePopupWnd;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.NoticePopupWnd;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pay.PayGoodsFragment;
import com.telralor.game.ui.user.order.gamesnap.GameSnapEntryBinder;
import com.telralor.game.ui.user.order.order_exception.OrderExceptionHistory;
import com.telralor.game.ui.user.player.ApplyRefundFgt;
import com.telralor.game.ui.user.player.CdKeySection;
import com.telralor.game.ui.user.player.DdSection;
import com.telralor.game.ui.user.player.OrderSmsHelper;
import com.telralor.game.ui.user.player.PlayerDDDetailFragment;
import com.telralor.game.ui.user.player.RefundDetailPanel;
import com.telralor.game.ui.user.player.RoleInfoBinder;
import com.telralor.game.ui.user.player.SellerContactPanel;
import com.telralor.game.ui.user.player.SendMsgFgt;
import com.telralor.game.ui.user.player.TipSellerFgt;
import com.telralor.game.ui.user.seller.SellerEntrustTradeFgt;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands its class logger to FragmentRoot through the constructor. State-changing actions return
 * through loadDetail(true), onRefresh or onActivityResult.
 */
public class PlayerOrderDetailFgt extends FragmentRoot {
    private static final Logger logger = Logger.getLogger(PlayerOrderDetailFgt.class);

    /**
     * Inflated in createView, and every later view lookup goes through it, so none of the fill or
     * bar methods can run before createView.
     */
    View rootView;

    /**
     * Set by setData, then overwritten field by field through orderInfo.load on each detail
     * response, so the binders always see the latest server copy.
     */
    OrderInfo orderInfo;

    /**
     * The bottom control area looked up in initViews. updateActionBars and the two show*Bar
     * methods find their adjust, accept and operator bars inside it.
     */
    LinearLayout operationLayout;
    /**
     * Becomes true only after ApplyRefundFgt reports success. onRefresh(0) then leaves this screen
     * instead of rebuilding the title bar, because the order has changed state.
     */
    boolean refundApplied = false;
    /**
     * The list screen that opened this detail. Successful cancel, receive, refund and payment
     * results call refresh(-1) on it so the list matches the new order state.
     */
    PlayerOrderListFgt orderListFgt;

    /**
     * Stays null when the inflated layout has no pic_view. loadPictures and initPicView both check
     * for that.
     */
    LoadingImageView picView;

    /**
     * Created only for orders in state 99 or 100, either while the views are first set up or later
     * when a reload first reports one of those states.
     */
    RefundDetailPanel refundController;

    /**
     * Set when the buyer taps the agree button on a seller's price adjustment, just before the
     * add-money payment starts.
     */
    boolean agreeingAdjust = false;

    /**
     * Both counts come from parseExceptionCount for DD orders and default to 0. The total becomes
     * part of the exception button's label in state 1.
     */
    int totalExceptionCount = 0;
    int newExceptionCount = 0;

    /**
     * Passes this class's logger to FragmentRoot.
     */
    public PlayerOrderDetailFgt() {
        super(logger);
    }

    /**
     * Must be called before the fragment's view is created, because createView reads
     * orderInfo.saleType and initViews reads orderInfo.state right away.
     */
    public void setData(PlayerOrderListFgt listFgt, OrderInfo orderInfo) {
        orderListFgt = listFgt;
        this.orderInfo = orderInfo;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sale type alone decides the layout: DD and CDKey each get their own, and Normal or any
        // other type falls through to the last one.
        if (orderInfo.saleType == SaleType.SaleType_DD) {
            rootView = inflater.inflate(R.layout.player_dd_order_detail_fgt, container, false);
        } else if (orderInfo.saleType == SaleType.SaleType_CDKey) {
            rootView = inflater.inflate(R.layout.player_cdkey_order_detail_fgt, container, false);
        } else {
            rootView = inflater.inflate(R.layout.player_wp_order_detail_fgt, container, false);
        }

        // The title bar depends only on orderInfo. initViews must run before initPicView, which
        // uses the picView that initViews finds. loadDetail comes last so its callbacks find all
        // views in place.
        setupTitleBar();

        initViews();

        initPicView();

        // false marks the first load, so onDetailLoaded will also fetch the order's pictures.
        loadDetail(false);

        return rootView;
    }

    private void initViews() {
        // Not every layout has the picture view, so a missing one just leaves picView null.
        View v = rootView.findViewById(R.id.pic_view);
        if (v != null)
            picView = (LoadingImageView) v;

        operationLayout = (LinearLayout) rootView.findViewById(R.id.order_control_ll);

        // Orders already in state 99 or 100 when the screen opens get the refund panel now. Orders
        // that reach those states later get it from handleDetailResponse.
        if (orderInfo.state == 99 || orderInfo.state == 100) {
            refundController = new RefundDetailPanel(1, this, rootView, orderInfo, new ApplyRefundFgt.RefundResultListener() {
                @Override
                public void onResult(boolean result) {
                    // A successful refund action from the panel refreshes the list and closes this
                    // screen, since the shown detail is stale.
                    if (result) {
                        orderListFgt.refresh(-1);
                        getActivity().onBackPressed();
                    }
                }
            });

            // The refund section is hidden in the layout and is revealed only for these refund
            // states.
            LinearLayout v1 = (LinearLayout) rootView.findViewById(R.id.refund_info_ll);
            v1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called at creation and again from onRefresh(0). Each call builds a new TitleBar from the
     * current orderInfo, and states other than 0, 1, 2, 3 and 99 leave the title unset.
     */
    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();

        if (orderInfo.state == 0) {
            titleBar.setTitle("");
        } else if (orderInfo.state == 1) {
            titleBar.setTitle("");
        } else if (orderInfo.state == 2) {
            titleBar.setTitle("");

        } else if (orderInfo.state == 3) {
            titleBar.setTitle("");
        } else if (orderInfo.state == 99) {
            titleBar.setTitle("");
        }

        // The menu entries depend on the order. An empty list hides the right button, and a
        // non-empty one opens showMoreMenu with exactly these titles.
        final List<String> itemTitles = OrderMenuPopup.buildDefaultMenuItems(orderInfo);
        if (itemTitles.size() > 0) {
            titleBar.setRightIcon(R.drawable.order_more, new View.OnClickListener() {
                        public void onClick(View view) {
                            showMoreMenu(itemTitles, view);
                        }
                    }
            );
        } else {
            titleBar.setRightVisible(false);
        }
    }

    /**
     * 下载最新的detail的数据
     */
    void loadDetail(final boolean reload) {
        // Loading stays visible until onResult, onDetailLoaded's reload branch or loadPictures
        // turns it off.
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/detail";
        ParamList params = new ParamList();
        params.addParam("orderno", orderInfo.orderNo);

        // The detail is requested by order number. Work is skipped when the fragment is no longer
        // active, so a late response never touches detached views.
        GameApp.getApiClient(getActivity()).get2(url, null, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String response) {
                if (isActive()) {
                    handleDetailResponse(response);
                    // Runs even when handleDetailResponse returned early on an error, so the bars
                    // are still rebuilt from whatever orderInfo holds.
                    checkExceptionsThenRefresh(reload);
                }
            }

            @Override
            public void onResult(int code, String data) {
                // This callback only hides the loading indicator and does not update orderInfo.
                showLoading(false, false);
            }
        });
    }

    /**
     * On the first load, loadPictures hides the loading indicator once pictures arrive. A reload
     * skips the picture fetch and hides it here. Either way the bars are rebuilt, so after
     * rejectAdjust succeeds, loadDetail(true) redraws the bars without fetching pictures again.
     */
    private void onDetailLoaded(boolean reload) {
        if (!reload) {
            loadPictures();
        } else {
            showLoading(false, false);
        }
        updateActionBars();
    }

    /**
     * 检查代练异常后再刷新详情。非代练订单直接刷新。
     */
    private void checkExceptionsThenRefresh(final boolean reload) {
        // Only DD orders have exception counts, so other sale types go straight on without a
        // second request.
        if (orderInfo.saleType != SaleType.SaleType_DD) {
            onDetailLoaded(reload);
            return;
        }
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/Order_exception/get_new_exception_count";
        ParamList params = new ParamList();
        params.addParam("orderno", orderInfo.orderNo);
        // onSuccess parses the counts before continuing. onResult also continues, so a failed
        // count request still ends in onDetailLoaded.
        GameApp.getApiClient(getActivity()).get2(url, null, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String response) {
                if (isActive()) {
                    parseExceptionCount(response);
                    onDetailLoaded(reload);
                }
            }

            @Override
            public void onResult(int code, String data) {
                onDetailLoaded(reload);
            }
        });
    }

    /**
     * Missing keys fall back to 0. A body that is not JSON is logged and leaves the previous
     * counts unchanged.
     */
    private void parseExceptionCount(String response) {
        try {
            JSONObject jsonRsp = new JSONObject(response);
            totalExceptionCount = JsonUtil.getInt(jsonRsp, "total_count", 0);
            newExceptionCount = JsonUtil.getInt(jsonRsp, "new_count", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载详情中的图片
     */
    private void loadPictures() {
        // Without a picture view there is nothing to fetch, but the first load still has to hide
        // its loading indicator here.
        if (picView == null) {
            showLoading(false, false);
        } else {
            // Pictures are fetched by the order's dbNo. canContinue lets the loader stop once this
            // fragment is no longer active.
            PicList.loadPics(orderInfo.dbNo, new ImageUploadQueue.UploadCallback() {
                @Override
                public boolean canContinue() {
                    return isActive();
                }

                @Override
                public void onResult(PicList picList, boolean result, String info) {
                    // Hidden whatever the outcome, since this is where the first load's indicator
                    // is turned off.
                    showLoading(false, false);
                    if (picList != null) {
                        String[] thumbUrlList = picList.getPaths();
                        // The picture container appears only when paths come back. The view gets
                        // the full list for browsing and starts on the first entry.
                        if (thumbUrlList != null) {
                            rootView.findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
                            picView.setUris(thumbUrlList);
                            picView.loadImage(thumbUrlList[0], false);
                        }
                    }
                }
            });
        }
    }

    /**
     * msg must not be null, since its length is read. An empty message switches to the fallback
     * text.
     */
    void showToast(String msg) {
        if (msg.length() > 0) {
            ToastUtil.show(getActivity(), "" + msg);
        } else {
            ToastUtil.show(getActivity(), "");
        }
    }

    /**
     * A server error shows the response's msg and stops. A failed orderInfo.load shows a toast and
     * stops. Otherwise the matching section is filled and refund info is loaded. Any exception is
     * only printed, so the caller's next step still runs.
     */
    void handleDetailResponse(String data) {
        try {
            JSONObject jsonRsp = new JSONObject(data);
            if (!ResponseUtil.isSuccess(jsonRsp, data)) {
                String msg = JsonUtil.getString(jsonRsp, "msg", "");
                showToast(msg);
                return;
            }

            // load refreshes orderInfo from the response and reports whether it succeeded, so
            // everything after this reads server data.
            if (!orderInfo.load(getActivity(), jsonRsp)) {
                showToast("");
                return;
            }

            // Only Normal, DD and CDKey fill a section, and any other sale type leaves all detail
            // sections hidden.
            if (orderInfo.saleType == SaleType.SaleType_Normal) {
                fillNormalDetail(jsonRsp);
            } else if (orderInfo.saleType == SaleType.SaleType_DD) {
                fillDdDetail(jsonRsp);
            } else if (orderInfo.saleType == SaleType.SaleType_CDKey) {
                fillCdkeyDetail(jsonRsp);
            }

            // 申请退款的订单详情
            if (orderInfo.state == 99 || orderInfo.state == 100) {
                // 打开后才进入退款的订单, 此时才显示退款信息
                if (refundController == null) {
                    // initViews now builds the panel because the state check there passes. It also
                    // looks up picView and operationLayout again, to the same views.
                    initViews();
                }
                // Runs on every detail response while the order is in a refund state, so refund
                // info is reloaded together with the order.
                refundController.loadRefundDetail();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the money rows of whichever section is passed in, from the response and from
     * orderInfo's adjustment fields. It also writes the total to order_prices_tv, which lives in
     * rootView's bottom bar rather than in the section.
     */
    private void fillPriceInfo(View orderDetailView, JSONObject jsonRsp) {
        // 价格
        String str_price = JsonUtil.getString(jsonRsp, "price", "0");
        ((TextView) orderDetailView.findViewById(R.id.orderdetail_buy_price)).setText(str_price + "");

        // 优惠价格
        String strDiscount = JsonUtil.getString(jsonRsp, "buy_discount", "0");
        // The discount row shows only when the parsed value is nonzero. The label shows the server
        // string as-is with a minus sign in front.
        long nDiscount = MoneyUtil.parseCents(strDiscount);
        if (nDiscount != 0) {
            orderDetailView.findViewById(R.id.orderdetail_discount_ll).setVisibility(View.VISIBLE);
            ((TextView) orderDetailView.findViewById(R.id.orderdetail_discount)).setText("-" + strDiscount + "");
        } else {
            orderDetailView.findViewById(R.id.orderdetail_discount_ll).setVisibility(View.GONE);
        }

        // 买家服务费
        String strBuyerFees = JsonUtil.getString(jsonRsp, "buyer_fees", "0");
        // Hidden when the fee parses to zero, otherwise shown with a plus sign and formatted by
        // formatMoneyText.
        if (MoneyUtil.parseCents(strBuyerFees) == 0) {
            orderDetailView.findViewById(R.id.orderdetail_service_fee_ll).setVisibility(View.GONE);
        } else {
            orderDetailView.findViewById(R.id.orderdetail_service_fee_ll).setVisibility(View.VISIBLE);
            ((TextView) orderDetailView.findViewById(R.id.orderdetail_service_fee)).setText("+" + MoneyUtil.formatMoneyText(strBuyerFees, false) + "");
        }

        // 补差价“+”,优惠“-”
        View v = orderDetailView.findViewById(R.id.orderdetail_adjust_money_ll);
        // Adjustment type 1 appears as a surcharge only after the buyer has accepted it (buyer
        // state 1). While it is still pending (state 0) it shows in fillOrderStatus and the adjust
        // bar instead. Type 2 appears as a deduction, and any other combination hides the row.
        if (orderInfo.adjustType == 1 && orderInfo.adjustBuyerState == 1) {
            v.setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.orderdetail_adjust_money_des)).setText("");
            ((TextView) v.findViewById(R.id.orderdetail_adjust_money)).setText("+" + MoneyUtil.formatMoney(orderInfo.adjustPrice, false) + "");
        } else if (orderInfo.adjustType == 2) {
            v.setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.orderdetail_adjust_money_des)).setText("优惠（订单完成后返还）");
            ((TextView) v.findViewById(R.id.orderdetail_adjust_money)).setText("-" + MoneyUtil.formatMoney(orderInfo.adjustPrice, false) + "");
        } else  {
            v.setVisibility(View.GONE);
        }

        // The same formatted amount fills both the detail row and the bottom bar's price text,
        // which the state-0 pay bar reveals.
        String strAmount = MoneyUtil.formatMoneyText(JsonUtil.getString(jsonRsp, "amount"), true);
        String strAmountText = String.format("", strAmount);
        ((TextView) orderDetailView.findViewById(R.id.orderdetail_amount)).setText(strAmountText);

        // Extra fee rows are bound by OrderExtraFeeHelper from the same response and order.
        OrderExtraFeeHelper.bindExtraFees(this, jsonRsp, orderDetailView, orderInfo);

        ((TextView) rootView.findViewById(R.id.order_prices_tv)).setText(strAmount);
    }


    /**
     * The text is cleared first, so only the two cases below show a status. An order the seller
     * has not taken shows the waiting text. A taken order with a pending type-1 adjustment shows
     * the requested amount. Any other order leaves the field empty.
     */
    void fillOrderStatus(View orderDetailView) {
        TextView statusTv = (TextView) orderDetailView.findViewById(R.id.order_status);
        statusTv.setText("");
        if (!orderInfo.isTakeOrder) {
            statusTv.setText("等待商家处理");
        } else if (orderInfo.adjustType == 1 && orderInfo.adjustBuyerState == 0) {
            statusTv.setText("商家请求补差价" + MoneyUtil.formatMoney(orderInfo.adjustPrice, true));
        }
    }

    /**
     * Normal orders fill the product section: trade place for the player role, dates, number,
     * status, type, title, quantity, prices, entrust entry, buyer role, seller contact and the
     * no-stock deposit.
     */
    void fillNormalDetail(JSONObject jsonRsp) {
        LinearLayout llDetail = (LinearLayout) rootView.findViewById(R.id.order_product_detail);
        llDetail.setVisibility(View.VISIBLE);
        // Binds the trade place as seen by the player role.
        OrderTradeBinder.bindTradePlace(OrderInfo.OrderRole.EnOrderRole_Play, llDetail, orderInfo);

        // 订单日期
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_date)).setText(orderInfo.createDate);
        // 订单号
        ((TextView) llDetail.findViewById(R.id.orderdetail_product_no)).setText(orderInfo.orderNo);

        // Has to run after orderInfo.load, since it reads isTakeOrder and the adjustment fields
        // that load just refreshed.
        fillOrderStatus(llDetail);

        // 交易类型
        String strType = GoodsInfo.getTradeTypeText(orderInfo.saleType, orderInfo.tradeType, orderInfo.game);
        ((TextView) llDetail.findViewById(R.id.orderdetail_tradetype)).setText(strType);
        // 商品名称
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_title)).setText(orderInfo.title);
        // 数量
        String strQuantity = MoneyUtil.formatMoney(orderInfo.quantity, false) + orderInfo.unitName;
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_qty)).setText(strQuantity);

        // 金额明细
        fillPriceInfo(llDetail, jsonRsp);

        // 初始化委托交易、委托信息
        initEntrustTrade(llDetail);

        // Role info is bound for orderInfo.buyer with the owner-normal identity. The null argument
        // leaves that input empty.
        RoleInfoBinder.bindRoleInfo(this, llDetail, null, orderInfo.buyer, false, orderInfo.state, OrderInfo.OrderIdentity.EnIdentity_Owner_Normal);

        SellerContactPanel.bindSellerContact(getActivity(), llDetail, orderInfo);

        // 缺货赔偿
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_deposit_nostock_des)).setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_NO_STOCK));
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_deposit_nostock)).setText(orderInfo.depositNoStock + "");
    }

    /**
     * DD orders fill their own section. The package title row and the game rank row appear only
     * when their strings are non-empty, so both fields must be non-null.
     */
    void fillDdDetail(JSONObject jsonRsp) {
        LinearLayout llDetail = (LinearLayout) rootView.findViewById(R.id.order_dd_detail);
        llDetail.setVisibility(View.VISIBLE);

        // 套餐名
        if (orderInfo.packageTitle.length() > 0) {
            View v2 = llDetail.findViewById(R.id.orderdetail_taocan_title_ll);
            v2.setVisibility(View.VISIBLE);
            ((TextView) v2.findViewById(R.id.orderdetail_dd_taocan_title)).setText(orderInfo.packageTitle);
        }

        // 订单时间
        ((TextView) llDetail.findViewById(R.id.orderdetail_dd_date)).setText(orderInfo.createDate);
        // 订单号
        ((TextView) llDetail.findViewById(R.id.orderdetail_dd_no)).setText(orderInfo.orderNo);

        fillOrderStatus(llDetail);

        // 标题
        ((TextView) llDetail.findViewById(R.id.orderdetail_dd_title)).setText(orderInfo.title);
        // 商家是否允许使用游戏币
        ((TextView) llDetail.findViewById(R.id.is_allow_use_game_gold_tv)).setText(orderInfo.useJinbi ? "" : "");
        // 游戏段位
        if (orderInfo.buyer.gameAccount.length() > 0) {
            llDetail.findViewById(R.id.game_rank_name_ll).setVisibility(View.VISIBLE);
            ((TextView) llDetail.findViewById(R.id.game_rank_name)).setText(orderInfo.buyer.gameAccount);
        }

        // 金额明细
        fillPriceInfo(llDetail, jsonRsp);

        // OrderDetailViews gets rootView as well as the section, so it can also fill views outside
        // llDetail.
        OrderDetailViews.fillOrderDetail(this, rootView, llDetail, orderInfo);

        RoleInfoBinder.bindRoleInfo(this, llDetail, null, orderInfo.buyer, false, orderInfo.state, OrderInfo.OrderIdentity.EnIdentity_Owner_Normal);
        SellerContactPanel.bindSellerContact(getActivity(), llDetail, orderInfo);

        // 承诺代练
        ((TextView) rootView.findViewById(R.id.orderdetail_dd_deposit_des)).setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE));
        ((TextView) llDetail.findViewById(R.id.orderdetail_dd_deposit_nostock)).setText(orderInfo.depositComplete + "");
        // 账号安全保证
        ((TextView) rootView.findViewById(R.id.orderdetail_dd_safe_insurance_des)).setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE));
        ((TextView) llDetail.findViewById(R.id.orderdetail_dd_safe_insurance)).setText(orderInfo.depositDdSafe + "");

        // The account info, game snapshot entry, progress link, promise requirements and DdSection
        // are all bound on the DD section from the same orderInfo. The two deposit labels above
        // are looked up in rootView while their values are looked up in llDetail.
        OrderAccidBinder accidBinder = new OrderAccidBinder(this, llDetail, orderInfo);
        accidBinder.bindAccidInfo();

        GameSnapEntryBinder gameSnapEntryBinder = new GameSnapEntryBinder(this, llDetail, orderInfo);
        // false is passed straight to bindEntry, and its meaning is defined by
        // GameSnapEntryBinder.
        gameSnapEntryBinder.bindEntry(false);

        // 查看代练进度
        llDetail.findViewById(R.id.view_dd_process).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress link opens the DD detail screen with this order.
                openDdDetail();
            }
        });

        OrderPromiseBinder.bindPromiseRequire(llDetail, orderInfo);

        // 代练信息
        DdSection ddseciont = new DdSection(this, llDetail, orderInfo, false);
        // DdSection binds the DD information block from this order. The false argument is passed
        // straight to its constructor.
        ddseciont.bind();
    }

    /**
     * CDKey orders reuse the product section container that Normal orders use, filling the CDKey
     * title, the buyer's game role, seller contact, the no-stock deposit and the key section.
     */
    void fillCdkeyDetail(JSONObject jsonRsp) {
        LinearLayout llDetail = (LinearLayout) rootView.findViewById(R.id.order_product_detail);
        llDetail.setVisibility(View.VISIBLE);

        // 订单日期
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_date)).setText(orderInfo.createDate);
        // 订单号
        ((TextView) llDetail.findViewById(R.id.orderdetail_product_no)).setText(orderInfo.orderNo);

        fillOrderStatus(llDetail);

        // 订单标题
        ((TextView) llDetail.findViewById(R.id.orderdetail_cdkey_title)).setText(orderInfo.title);

        // 金额明细
        fillPriceInfo(llDetail, jsonRsp);

        ((TextView) llDetail.findViewById(R.id.order_detail_game)).setText(orderInfo.buyer.gameRole);
        SellerContactPanel.bindSellerContact(getActivity(), llDetail, orderInfo);

        // 缺货赔偿
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_deposit_nostock_des)).setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_NO_STOCK));
        ((TextView) llDetail.findViewById(R.id.orderdetail_jb_deposit_nostock)).setText(orderInfo.depositNoStock + "");

        // CdKeySection binds the key section for this order.
        CdKeySection section = new CdKeySection(this, llDetail, orderInfo);
        section.bind();
    }

    /**
     * Only affectId 0 is handled. After a successful refund application the screen closes, and
     * otherwise the title bar and its menu are rebuilt from the current orderInfo.
     */
    @Override
    public void onRefresh(int affectId) {
        if (affectId == 0) {
            if (!refundApplied) {
                setupTitleBar();
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Chooses at most one bar. A pending type-1 adjustment (buyer state 0) shows the adjust and
     * accept bars instead of the operator bar. States 99 and 100 show neither and leave controls
     * to the refund panel. For example, adjustType 1 with buyer state 0 in order state 2 gives the
     * adjust bar, while the same order in state 99 gives none.
     */
    void updateActionBars() {
        LinearLayout llAdjustInfo = (LinearLayout) operationLayout.findViewById(R.id.order_adjust_info_bar);
        LinearLayout llAgree = (LinearLayout) operationLayout.findViewById(R.id.order_accept_bar);
        LinearLayout llOperator = (LinearLayout) operationLayout.findViewById(R.id.order_operator_bar);

        boolean showAdjust = false;
        boolean showOperator = true;

        if (orderInfo.adjustType == 1 && orderInfo.adjustBuyerState == 0) {
            showOperator = false;
            showAdjust = true;
        }

        if (orderInfo.state == 99 || orderInfo.state == 100) {
            showOperator = false;
            showAdjust = false;
        }

        // 先都隐藏，然后显示需要的
        llAdjustInfo.setVisibility(View.GONE);
        // All three bars are hidden first, so a reload never leaves a bar from the previous state
        // showing.
        llAgree.setVisibility(View.GONE);
        llOperator.setVisibility(View.GONE);

        if (showAdjust) {
            showAdjustBar();
        } else if (showOperator) {
            showOperatorBar();
        }

        if (refundController != null) {
            // The refund panel updates its own controls after the bar choice.
            refundController.refreshControls();
        }
    }

    /**
     * Shows the seller's adjustment reason and amount, with a picture preview wired to both the
     * reason and the detail link only when a picture URL is present. It then shows agree and
     * decline buttons on the accept bar.
     */
    void showAdjustBar() {
        LinearLayout llAdjustBar = (LinearLayout) operationLayout.findViewById(R.id.order_adjust_info_bar);
        llAdjustBar.setVisibility(View.VISIBLE);

        TextView tvReason = (TextView) llAdjustBar.findViewById(R.id.adjust_reason);
        tvReason.setText("商家要求补差价" + MoneyUtil.formatMoney(orderInfo.adjustPrice, true) + "" + orderInfo.adjustReason);
        if (orderInfo.adjustPicture.length() > 0) {
            TextView tvVD = (TextView) llAdjustBar.findViewById(R.id.view_adjust_detail);
            tvVD.setVisibility(View.VISIBLE);

            View.OnClickListener listener = new View.OnClickListener() {

                public void onClick(View v) {
                    String[] urls = new String[1];
                    urls[0] = orderInfo.adjustPicture;
                    LoadingImageView.showPreview(PlayerOrderDetailFgt.this, urls, 0, false);
                }
            };
            tvReason.setOnClickListener(listener);
            tvVD.setOnClickListener(listener);
        }

        LinearLayout llAgreeBar = (LinearLayout) operationLayout.findViewById(R.id.order_accept_bar);
        llAgreeBar.setVisibility(View.VISIBLE);
        // 同意
        Button btn = (Button) llAgreeBar.findViewById(R.id.player_agree_btn);
        btn.setVisibility(View.VISIBLE);
        // The button label carries the adjustment amount.
        btn.setText("" + MoneyUtil.formatMoney(orderInfo.adjustPrice, true));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                agreeingAdjust = true;
                // Agreeing starts a payment for the adjustment amount. onActivityResult reloads
                // the detail when the payment result is RESULT_ADD_ORDER_MONEY.
                startAddOrderMoneyPay();
            }
        });

        // 拒绝
        btn = (Button) llAgreeBar.findViewById(R.id.player_decline_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // true asks for confirmation first, and the request is sent only from the popup's
                // confirm.
                rejectAdjust(true);
            }
        });
    }

    /**
     * Works in two steps. With confirm true it shows a popup whose confirm calls this method again
     * with false, and only that second call sends the reject request. Cancelling does nothing.
     */
    private void rejectAdjust(boolean confirm) {
        if (confirm) {
            ConfirmPopupWnd popupWnd = new ConfirmPopupWnd(getActivity(), "确定拒绝商家的请求?", new ConfirmPopupWnd.ConfirmListener() {
                public void onConfirm() {
                    rejectAdjust(false);
                }

                public void onCancel() {
                }
            });
            popupWnd.show(rootView);
        } else {
            String url = ApiClient.httpsBaseUrl + "/mall/index.php/Order/adjust_buyer_reject";
            NetRequest request = new NetRequest(url, true, 1);

            request.addParam("orderno", orderInfo.orderNo);

            // isActive ties the request to this fragment's lifecycle, so callbacks are not
            // expected once it is gone.
            request.setListener(new CallbackListener() {
                @Override
                public boolean isActive() {
                    return PlayerOrderDetailFgt.this.isActive();
                }

                @Override
                public void onCallback(Object param, String data,
                                       boolean result) {
                    // A transport-level success still has to pass the body's own success check. On
                    // success, a reload redraws the bars from the server's updated state. On
                    // failure, the server's message is shown.
                    if (result) {
                        result = ResponseUtil.isSuccess(null, data);
                    }

                    if (result) {
                        loadDetail(true);
                    } else {
                        String msg = ResponseUtil.getMessage(null, data, "");
                        ToastUtil.show(getActivity(), msg);
                    }
                }
            });

            request.send();
        }
    }

    /**
     * Builds a PayOrder in add-order-money mode for the adjustment amount. It carries the order
     * number in remark and the buyer's region, server, role, faction and game in detail, so the
     * payment is tied to this order.
     */
    private void startAddOrderMoneyPay() {
        PayOrder po = new PayOrder();
        po.payMode = PayOrder.PayMode.ENPayMode_AddOrderMoney;
        po.saleType = orderInfo.saleType;
        po.remark = orderInfo.orderNo;
        po.amount = orderInfo.adjustPrice;
        po.orderNo = orderInfo.title;
        po.payerName = orderInfo.seller;
        po.payerPhone = orderInfo.sellerUuid;
        po.detail.region = orderInfo.buyer.region;
        po.detail.server = orderInfo.buyer.server;
        po.detail.role = orderInfo.buyer.role;
        po.detail.faction = orderInfo.buyer.faction;
        po.detail.game = orderInfo.buyer.game;
        po.detail.gameName = orderInfo.buyer.gameName;
        po.subject = "" + orderInfo.spareInt;
        ResponseUtil.startPayment(getActivity(), this, po);
    }

    // 买家订单操作
    void showOperatorBar() {
        // The visible buttons depend on state. State 0 shows pay and the price strip. State 1
        // shows a DD exception button or a Normal SMS button, plus refund. State 2 shows refund
        // (not for CDKey) and confirm receipt. State 3 shows refund only when allowRefund is 1.
        // Any other state leaves the bar hidden.
        LinearLayout llOperatorBar = (LinearLayout) operationLayout.findViewById(R.id.order_operator_bar);
        if (orderInfo.state == 0) {
            llOperatorBar.setVisibility(View.VISIBLE);
            llOperatorBar.findViewById(R.id.order_prices_ll).setVisibility(View.VISIBLE);

            // 支付
            Button paybtn1 = (Button) llOperatorBar.findViewById(R.id.player_order_btn2);
            // player_order_btn2 plays a different role per state, so its listener and text are
            // reset each time a state is shown.
            paybtn1.setVisibility(View.VISIBLE);
            paybtn1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    payOrder(view);
                }
            });
        } else if (orderInfo.state == 1) {
            llOperatorBar.setVisibility(View.VISIBLE);

            // final so the SMS callback below can hide this button once the message is sent.
            final Button btn = (Button) rootView.findViewById(R.id.player_order_btn1);

            if (orderInfo.saleType == SaleType.SaleType_DD) {
                btn.setVisibility(View.VISIBLE);
                // With exceptions the label includes the total count, for example 2 exceptions
                // gives a label ending in "2)". With none it falls back to the plain text.
                btn.setText(totalExceptionCount > 0 ? "" + totalExceptionCount + ")" : "查看代练异常");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openExceptionHistory();
                    }
                });
            } else if (orderInfo.saleType == SaleType.SaleType_Normal &&
                    !OrderSmsHelper.hasSmsTipSent(getActivity(), 3, orderInfo.orderNo)) {
                btn.setVisibility(View.VISIBLE);
                btn.setText("短信通知卖家发货");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrderSmsHelper.sendOrderSms(
                                PlayerOrderDetailFgt.this, rootView, 3, orderInfo.orderNo, new OrderSmsHelper.SmsCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    btn.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }

            // In state 1 the second button becomes the refund entry, which first shows the warning
            // notice.
            Button refundBtn = (Button) llOperatorBar.findViewById(R.id.player_order_btn2);
            refundBtn.setText("");
            refundBtn.setVisibility(View.VISIBLE);
            refundBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    confirmApplyRefund();
                }
            });
        } else if (orderInfo.state == 2) {
            llOperatorBar.setVisibility(View.VISIBLE);

            // 申请退款
            Button btn = (Button) rootView.findViewById(R.id.player_order_btn1);

            // 点卡订单, 不显示
            if (orderInfo.saleType == SaleType.SaleType_CDKey) {
                // CDKey orders get no refund button in state 2.
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                btn.setText("");
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        confirmApplyRefund();
                    }
                });
            }

            // 确认收货
            btn = (Button) rootView.findViewById(R.id.player_order_btn2);
            btn.setVisibility(View.VISIBLE);
            btn.setText("");
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Confirms through the shared static dialog. Only CODE_SUCCESS shows a toast,
                    // refreshes the list and closes the screen, and other results do nothing here.
                    confirmReceive(rootView, orderInfo, new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(int result, String data) {
                            String msg = "";
                            if (result == ApiClient.ResultCallback.CODE_SUCCESS) {
                                msg = "确认交易成功";
                                ToastUtil.show(getActivity(), msg);

                                // 返回
                                orderListFgt.refresh(-1);
                                // The activity may already be gone when the response arrives, so
                                // it is checked before going back.
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            }
                        }
                    });
                }
            });
        } else if (orderInfo.state == 3 && orderInfo.allowRefund == 1) {
            // Completed orders offer a refund only when the server set allowRefund to 1.
            llOperatorBar.setVisibility(View.VISIBLE);

            // 申请退款
            Button btn = (Button) rootView.findViewById(R.id.player_order_btn1);
            btn.setVisibility(View.VISIBLE);
            btn.setText("");
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    confirmApplyRefund();
                }
            });
        }
    }

    /**
     * Binds the picture view to this fragment and turns on its count display, only when the layout
     * has one.
     */
    private void initPicView() {
        if (picView != null) {
            picView.bindFragment(this, true);
            picView.setShowCountInfo(true);
        }
    }

    /**
     * An order whose payEnd is zero or less is treated as past its payment time and cannot be
     * paid.
     */
    void payOrder(View view) {
        if (orderInfo.payEnd <= 0) {
            ToastUtil.show(getActivity(), "超过支付时间, 订单无效!");
            return;
        }

        // The pay button is disabled to block repeat taps. onActivityResult with request code 260
        // enables player_order_btn2 again.
        view.setEnabled(false);
        PayOrder po = new PayOrder();
        po.saleType = orderInfo.saleType;
        po.remark = orderInfo.orderNo;
        // Pays the full order amount in the default pay mode. The adjustment payment sets its own
        // mode instead.
        po.amount = orderInfo.amount;
        po.orderNo = orderInfo.title;
        po.payerName = orderInfo.seller;
        po.payerPhone = orderInfo.sellerUuid;
        po.subject = "" + orderInfo.spareInt;
        ResponseUtil.startPayment(getActivity(), this, po);
    }

    /**
     * Opens the DD progress screen for this order through FragmentNavigator.
     */
    void openDdDetail() {
        PlayerDDDetailFragment ddDetailFgt = new PlayerDDDetailFragment();
        ddDetailFgt.setOrder(orderInfo);
        FragmentNavigator.navigate(this, ddDetailFgt, 0, false);
    }

    /**
     * Opens the tip screen, and a successful tip reloads the detail without refetching pictures.
     */
    void tipSeller() {
        final TipSellerFgt fgt = new TipSellerFgt();
        fgt.init(orderInfo, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int afterResult, String data) {
                if (afterResult == ApiClient.ResultCallback.CODE_SUCCESS) {
                    loadDetail(true);
                }
            }
        });
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    /**
     * For request code 260, the pay button is enabled again. RESULT_ADD_ORDER_MONEY reloads the
     * detail to show the accepted adjustment. Any other non-negative result closes the screen and
     * refreshes the list. A negative result keeps the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 260) {
            rootView.findViewById(R.id.player_order_btn2).setEnabled(true);
            if (resultCode == PayGoodsFragment.RESULT_ADD_ORDER_MONEY) {
                loadDetail(true);
            } else if (resultCode >= 0) {
                // 返回订单列表并刷新
                getActivity().onBackPressed();

                if (orderListFgt != null) {
                    orderListFgt.refresh(-1);
                }
            }
        }
    }

    /**
     * Asks for confirmation, then posts the cancel request. Success shows a toast, refreshes the
     * list and goes back, and failure only shows a toast.
     */
    void cancelOrder() {
        ConfirmPopupWnd popupWnd = new ConfirmPopupWnd(getActivity(), "", new ConfirmPopupWnd.ConfirmListener() {
            public void onConfirm() {
                String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/cancel_order";
                ParamList params = new ParamList();
                params.addParam("orderno", orderInfo.orderNo);

                GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(int afterResult, String data) {

                        if (afterResult != ApiClient.ResultCallback.CODE_SUCCESS) {
                            ToastUtil.show(getActivity(), "");
                        } else {
                            ToastUtil.show(getActivity(), "删除订单成功");

                            // 返回
                            orderListFgt.refresh(-1);
                            // Guards against a detached fragment before going back.
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    }
                });

            }

            public void onCancel() {
            }
        });

        popupWnd.show(rootView);
    }

    /**
     * Static so other screens can reuse it with their own root view and callback. Normal orders
     * get the item-received warning, and every other sale type gets the service-completed one. The
     * callback receives post2's result directly, and cancelling sends nothing.
     */
    public static void confirmReceive(final View rootView, final OrderInfo orderInfo, final ApiClient.ResultCallback callback) {
        String tip = "";
        if (orderInfo.saleType == SaleType.SaleType_Normal) {
            tip = "您确定在游戏中收到该物品了？\r\n如果私下交易,在未收到物品就确认收货，我们将无法保证您的权益!";
        } else {
            tip = "您确定指定代练服务已完成？\r\n如果私下交易，在未完成代练就确认完成，我们将无法保证您的权益!";
        }
        ConfirmPopupWnd popupWnd = new ConfirmPopupWnd(rootView.getContext(), tip, new ConfirmPopupWnd.ConfirmListener() {
            public void onConfirm() {
                String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/receive";
                ParamList params = new ParamList();
                params.addParam("orderno", orderInfo.orderNo);

                GameApp.getApiClient(rootView.getContext()).post2(url, params, true, callback);
            }

            public void onCancel() {
            }
        });

        popupWnd.show(rootView);
    }

    /**
     * Shows the warning about private trades first. applyRefund runs from the dismiss listener, so
     * closing the notice by back press also proceeds to the refund form.
     */
    void confirmApplyRefund() {
        String text = "合格商城商人/打手是不会让您退单再进行私下交易的。而让您进行退单并私下交易，都带有不可告人的目的。\n"
                + "私下交易得不到任何官方的保护!";

        NoticePopupWnd noticePopup = new NoticePopupWnd(getActivity(),
                "", text, "");
        noticePopup.setButtonText("");
        noticePopup.enableBackDismiss();
        noticePopup.setDismissListener(new BasePopupWnd.DismissListener() {

            @Override
            public void onDismiss() {
                applyRefund();
            }
        });

        noticePopup.show(rootView);
    }

    /**
     * Opens the refund form. The listener refreshes the list and sets refundApplied only when the
     * result is true and the list fragment is present, so the next onRefresh(0) closes this
     * screen.
     */
    void applyRefund() {
        ApplyRefundFgt.RefundResultListener listener = new ApplyRefundFgt.RefundResultListener() {

            @Override
            public void onResult(boolean result) {
                // 刷新买家订单列表。
                if (result && orderListFgt != null) {
                    orderListFgt.refresh(-1);
                    refundApplied = true;
                }
            }
        };

        ApplyRefundFgt fgt = new ApplyRefundFgt();
        fgt.init(listener, orderInfo, 1);
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    /**
     * Dispatches on the selected item's title text to cancel, message or tip, and any title that
     * matches none of the branches does nothing.
     */
    void showMoreMenu(List<String> items, View top) {
        OrderMenuPopup.showMenu(getActivity(), top, items, new OrderMenuPopup.OnMenuItemClickListener() {

            @Override
            public void onMenuItemSelected(String title, int pos) {
                if (title.equals("")) {
                    cancelOrder();
                } else if (title.equals("")) {
                    SendMsgFgt chatFgt = new SendMsgFgt(1, orderInfo);
                    FragmentNavigator.navigate(PlayerOrderDetailFgt.this, chatFgt, 0, false);
                } else if (title.equals("")) {
                    tipSeller();
                }
            }
        });
    }

    /**
     * The entrust entry is shown only for a Normal order in state 1 with orderType 2 and tradeType
     * 1, viewed with the owner-normal or owner-distribute identity. Any other order hides it.
     */
    void initEntrustTrade(View orderDetailView) {
        // 查看委托交易,委托信息
        LinearLayout llEntrustTrade = (LinearLayout) orderDetailView.findViewById(R.id.look_entrust_trade_ll);
        if (orderInfo.saleType == SaleType.SaleType_Normal &&
                orderInfo.state == 1 &&
                orderInfo.orderType == 2 &&
                orderInfo.tradeType == 1 &&
                (orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Owner_Normal || orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Owner_Distribute)) {
            llEntrustTrade.setVisibility(View.VISIBLE);
            LinearLayout bt = (LinearLayout) orderDetailView.findViewById(R.id.order_entrust_trade);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openEntrustTrade();
                }
            });
        } else {
            llEntrustTrade.setVisibility(View.GONE);
        }
    }

    // 打开买家界面委托交易
    void openEntrustTrade() {
        SellerEntrustTradeFgt fgt = new SellerEntrustTradeFgt();
        fgt.setOrder(orderInfo, false, new ApiClient.ResultCallback() {

            @Override
            public void onResult(int result, String jsonInfo) {

            }
        });
        FragmentNavigator.navigate(PlayerOrderDetailFgt.this, fgt, 0, false);
    }

    /**
     * Opens the exception history for this order in buyer mode.
     */
    private void openExceptionHistory() {
        OrderExceptionHistory fgt = new OrderExceptionHistory();
        fgt.setOrder(orderInfo);
        fgt.setBuyerMode(true);
        FragmentNavigator.navigate(PlayerOrderDetailFgt.this, fgt, 0, false);
    }
}
