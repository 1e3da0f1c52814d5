/*
 * Shows one order from the seller's side and runs the seller's actions on it. createView picks a
 * layout by sale type and calls loadDetail. handleDetailResponse loads the server reply into the
 * shared OrderInfo, then calls the bind method for that sale type. Each bind method fills text and
 * fees, then ends in refreshBottomBars and updateActionBars, which choose the button bar to show.
 * Actions such as taking, delivering, accepting a subcontract or applying for a refund either post
 * a request or open a child page. On success they flag the list fragment to reload, then reload
 * this page or go back; child pages report back through onRefresh with tag 0.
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

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.BasePopupWnd;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.NoticePopupWnd;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.PaoJieDan.MyPaoDanFgt;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.snapshot.SnapshotFragment;
import com.telralor.game.ui.user.order.order_exception.SellerOrderExceptionSelectFrag;
import com.telralor.game.ui.user.order.sellerordermage.OrderDiscountMoneyFgt;
import com.telralor.game.ui.user.order.sellerordermage.RequireOrderAddMoneyFgt;
import com.telralor.game.ui.user.order.sellerordermage.SubcontractInfoBinder;
import com.telralor.game.ui.user.order.sellerordermage.SubcontractOrderFgt;
import com.telralor.game.ui.user.order.gamesnap.GameSnapEntryBinder;
import com.telralor.game.ui.user.player.ApplyRefundFgt;
import com.telralor.game.ui.user.player.DdSection;
import com.telralor.game.ui.user.player.RefundDetailPanel;
import com.telralor.game.ui.user.player.RoleInfoBinder;
import com.telralor.game.ui.user.player.SendMsgFgt;
import com.telralor.game.ui.user.seller.SellerDDDetailFragment;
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

// 卖家订单详情
public class SellerOrderDetailFgt extends FragmentRoot implements BidListener {
    /**
     * Handed to the FragmentRoot constructor in the no-argument constructor.
     */
    private static final Logger LOG = Logger.getLogger(SellerOrderDetailFgt.class);

    /**
     * List page this detail was opened from, assigned in setOrder. Success paths call
     * setLoading(true) on it so the list reloads when the user returns to it.
     */
    SellerOrderListFgt orderListFgt;

    /**
     * Viewer role, set by setOrder. It is passed to OrderInfo.getStatusText, and showAcceptButtons
     * compares it with 1 to pick the agree button's label.
     */
    int orderRole = 0;

    /**
     * Order model shared by every bind method. Each successful detail response runs load on it, so
     * fields read after a reload reflect the server's latest state.
     */
    OrderInfo orderInfo;
    View rootView;

    /**
     * May be null when the inflated layout has no pic_view. loadPictures and refreshBottomBars
     * both test for that before using it.
     */
    LoadingImageView picView;
    LinearLayout orderControlLayout;

    /**
     * Exists only for orders in refund state 99 or 100. It is built in initViews, either when the
     * page opens or later from handleDetailResponse if the order moved into refund after opening.
     */
    RefundDetailPanel refundController;

    /**
     * Set after a refund application succeeds. It makes onRefresh pop this page instead of
     * reloading it, because the order has left the normal flow.
     */
    boolean needRefreshOnBack = false;

    public SellerOrderDetailFgt() {
        super(LOG);
    }

    /**
     * Must be called before the view is created, since createView reads orderInfo.saleType and
     * initViews reads orderInfo.state straight away.
     */
    public void setOrder(SellerOrderListFgt listFgt, int role, OrderInfo info) {
        this.orderListFgt = listFgt;
        this.orderRole = role;
        this.orderInfo = info;
    }

    /**
     * Layout choice: SaleType_Normal uses the wp layout, SaleType_CDKey uses the cdkey layout, and
     * every other sale type, DD included, falls through to the dd layout. Each layout contains the
     * detail section that the matching bind method later makes visible.
     */
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (orderInfo.saleType == SaleItem.SaleType.SaleType_Normal) {
            rootView = inflater.inflate(R.layout.seller_wp_order_detail_fgt, container, false);

        } else  if (orderInfo.saleType == SaleItem.SaleType.SaleType_CDKey) {
            rootView = inflater.inflate(R.layout.seller_cdkey_order_detail_fgt, container, false);

        } else {
            rootView = inflater.inflate(R.layout.seller_dd_order_detail_fgt, container, false);
        }

        // initViews looks up views on rootView, so it must run after the inflate above.
        initViews();

        // Passing false means the first successful load also fetches the order's pictures. Later
        // reloads skip that step.
        loadDetail(false);

        return rootView;
    }

    /**
     * Caches the picture and control views and, for refund states 99 and 100, builds the refund
     * panel. Its callback flags the list for reload and leaves the page once a refund action
     * succeeds, then makes the refund section visible.
     */
    private void initViews() {
        picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);
        orderControlLayout = (LinearLayout) rootView.findViewById(R.id.order_control_ll);

        // 申请退款中, 显示退款信息UI
        if (orderInfo.state == 99 || orderInfo.state == 100) {
            refundController = new RefundDetailPanel(2, this, rootView, orderInfo,
                    new ApplyRefundFgt.RefundResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                orderListFgt.setLoading(true);
                                getActivity().onBackPressed();
                            }
                        }
                    });

            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.refund_info_ll);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a TitleBar and asks OrderMenuPopup which menu items the current user may see on this
     * order. The more icon is shown only when that list is non-empty, and tapping it opens
     * showMoreOptions with the same list. It runs again after every parsed detail and on
     * onRefresh, so the menu follows state changes.
     */
    void showMoreMenu() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("");

        final List<String> menuItems = OrderMenuPopup.buildMenuItems(GameApp.getAccountManager(null).getUserInfo().getUuid(), orderInfo);
        if (menuItems.size() > 0) {
            titleBar.setRightIcon(R.drawable.order_more, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreOptions(menuItems, v);
                }
            });

        } else {
            titleBar.setRightVisible(false);
        }
    }

    // 刷新订单之后更新信息
    void loadDetail(final boolean refesh) {
        // The refesh flag decides who clears the loading indicator. With false, success goes on to
        // loadPictures, whose callback clears it. With true, it is cleared here right after
        // binding. A failed parse clears it in either case.
        showLoading(true, false);

        // 获取交易详情
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/detail";

        ParamList params = new ParamList();
        params.addParam("orderno", orderInfo.orderNo);
        GameApp.getApiClient(getActivity()).get2(url, null, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String content) {
                // Stops the reply from touching views after the fragment is no longer active.
                if (!isActive()) {return;}

                boolean success = handleDetailResponse(content);
                if (success) {
                    if (!refesh) {
                        loadPictures();
                    } else {
                        showLoading(false, false);
                    }

                } else {
                    showLoading(false, false);
                }
            }

            // The other callback path only clears the loading indicator; nothing is bound.
            @Override
            public void onResult(int code, String content) {
                showLoading(false, false);
            }
        });
    }

    // 获取订单关联图片
    private void loadPictures() {
        // With no picture view in this layout there is nothing to fetch, so loading is cleared and
        // the method ends.
        if ((picView!= null) == false) {
            showLoading(false, false);
            return;
        }

        // Pictures are looked up by the order's dbNo rather than its order number.
        PicList.loadPics(orderInfo.dbNo, new ImageUploadQueue.UploadCallback() {

            @Override
            public boolean canContinue() {
                return isActive();
            }

            @Override
            public void onResult(PicList picList, boolean success, String text) {
                // Loading is cleared whether or not the fetch succeeded. The picture area stays as
                // it is unless a list of paths comes back.
                showLoading(false, false);

                if (picList != null) {
                    String[] picUris = picList.getPaths();
                    // When paths exist, the container is revealed, the whole array is handed to
                    // the view for browsing, and only the first path is loaded immediately.
                    if (picUris != null) {
                        rootView.findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
                        picView.setUris(picUris);
                        picView.loadImage(picUris[0], false);
                    }
                }
            }
        });
    }

    /**
     * Shows a toast built from the given message. handleDetailResponse uses it for server errors
     * and parse failures.
     */
    void showToast(String showMsg) {
        if (showMsg.length() > 0) {
            ToastUtil.show(getActivity(), "" + showMsg);
        } else {
            ToastUtil.show(getActivity(), "");
        }
    }

    /**
     * Returns true only when three checks pass: ResponseUtil accepts the reply, orderInfo.load
     * succeeds and no JSONException is thrown. The loadDetail callback relies on that result to
     * decide whether pictures are fetched. Each early return shows a toast first.
     */
    boolean handleDetailResponse(String content) {
        boolean ok = false;

        try {
            JSONObject jso = new JSONObject(content);

            if (!ResponseUtil.isSuccess(jso, content)) {
                showToast(JsonUtil.getString(jso, "msg", ""));
                return ok;
            }

            if (orderInfo.load(getActivity(), jso) == false) {
                showToast("");
                return ok;
            }

            // Only the Normal, DD and CDKey sale types are bound. Any other type skips binding,
            // yet the method still returns true and the title menu is still rebuilt.
            if (orderInfo.saleType == SaleItem.SaleType.SaleType_Normal) {
                bindNormalOrder(jso);

            } else if (orderInfo.saleType == SaleItem.SaleType.SaleType_DD) {
                bindDdOrder(jso);

            } else if (orderInfo.saleType == SaleItem.SaleType.SaleType_CDKey) {
                bindCdkeyOrder(jso);
            }

            // Handles an order that entered refund state only after the page was opened. initViews
            // builds the missing panel and reveals the refund section, then the refund detail is
            // fetched on every reload.
            if (orderInfo.state == 99 || orderInfo.state == 100) {
                // 打开后才进入退款的订单, 此时才显示退款信息UI
                if (refundController == null) {
                    initViews();
                }
                refundController.loadRefundDetail();
            }

            showMoreMenu();
            ok = true;

        } catch (JSONException e) {
            showToast("");
            ok = false;
        }

        return ok;
    }

    /**
     * Status text depends on both the viewer role and the order, through OrderInfo.getStatusText.
     */
    private void showOrderStatus() {
        TextView statusTV = (TextView) rootView.findViewById(R.id.order_status);
        statusTV.setText(OrderInfo.getStatusText(orderRole, orderInfo));
    }

    /**
     * Fills the section for the normal (goods) layout. Trade place, trade type, buyer role info,
     * fees and subcontract info are all bound into seller_order_jb_detail_ll, and the method ends
     * with refreshBottomBars.
     */
    void bindNormalOrder(JSONObject jso) {
        showOrderStatus();
        LinearLayout jbLayout = (LinearLayout) rootView.findViewById(R.id.seller_order_jb_detail_ll);
        jbLayout.setVisibility(View.VISIBLE);

        OrderTradeBinder.bindTradePlace(OrderInfo.OrderRole.EnOrderRole_Seller, jbLayout, orderInfo);

        String typeText = GoodsInfo.getTradeTypeText(orderInfo.saleType, orderInfo.tradeType, orderInfo.game);
        TextView typeTV = (TextView) jbLayout.findViewById(R.id.orderdetail_jb_tradetype);
        typeTV.setText(typeText);
        // Trade type 1 is the entrust trade shown by bindEntrustTip. It gets an extra icon in
        // front of the type text.
        if (orderInfo.tradeType == 1) {
            typeTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ji, 0, 0, 0);
        }

        // 显示寄售交易提示
        bindEntrustTip();

        TextView noTV = (TextView) jbLayout.findViewById(R.id.orderdetail_jb_no);
        noTV.setText(orderInfo.orderNo);
        TextView dateTV = (TextView) jbLayout.findViewById(R.id.orderdetail_jb_date);
        dateTV.setText(orderInfo.createDate);
        TextView titleTV = (TextView) jbLayout.findViewById(R.id.orderdetail_jb_title);
        titleTV.setText(orderInfo.title);
        TextView qtyTV = (TextView) jbLayout.findViewById(R.id.orderdetail_jb_qty);
        // Quantity is formatted by MoneyUtil and followed directly by the order's unit name.
        qtyTV.setText(MoneyUtil.formatMoney(orderInfo.quantity, false) + orderInfo.unitName);

        // Role info is always bound for the buyer, since this page is the seller's view.
        RoleInfoBinder.bindRoleInfo(this, jbLayout, null, orderInfo.buyer, true, orderInfo.state, orderInfo.identity);

        bindFees(jbLayout, jso, orderInfo);

        // 分包信息
        SubcontractInfoBinder binder = new SubcontractInfoBinder(this, jbLayout, orderInfo);
        binder.bindSubcontractInfo();

        refreshBottomBars();
    }

    /**
     * Same pattern as bindNormalOrder for the CDKey layout, without trade place, trade type,
     * entrust tip or quantity rows.
     */
    void bindCdkeyOrder(JSONObject jso) {
        showOrderStatus();
        LinearLayout cdkeyLayout = (LinearLayout) rootView.findViewById(R.id.seller_order_cdkey_detail_ll);
        cdkeyLayout.setVisibility(View.VISIBLE);

        TextView noTV = (TextView) cdkeyLayout.findViewById(R.id.orderdetail_jb_no);
        noTV.setText(orderInfo.orderNo);
        TextView dateTV = (TextView) cdkeyLayout.findViewById(R.id.orderdetail_jb_date);
        dateTV.setText(orderInfo.createDate);
        TextView titleTV = (TextView) cdkeyLayout.findViewById(R.id.orderdetail_cdkey_title);
        titleTV.setText(orderInfo.title);
        RoleInfoBinder.bindRoleInfo(this, cdkeyLayout, null, orderInfo.buyer, true, orderInfo.state, orderInfo.identity);

        bindFees(cdkeyLayout, jso, orderInfo);

        SubcontractInfoBinder binder = new SubcontractInfoBinder(this, cdkeyLayout, orderInfo);
        binder.bindSubcontractInfo();

        refreshBottomBars();
    }

    /**
     * Fills the DD layout. Besides the common fields it binds the package title, the buyer's game
     * account, the order detail views, account info, the game snapshot entry, promise requirements
     * and the DD section, then ends with refreshBottomBars.
     */
    void bindDdOrder(JSONObject jso) {
        showOrderStatus();
        LinearLayout orderLayout = (LinearLayout) rootView.findViewById(R.id.seller_order_dd_detail_ll);
        orderLayout.setVisibility(View.VISIBLE);

        // 套餐名称
        if (orderInfo.packageTitle.length() > 0) {
            View titleLayout = orderLayout.findViewById(R.id.orderdetail_taocan_title_ll);
            titleLayout.setVisibility(View.VISIBLE);
            TextView valueTV = (TextView) titleLayout.findViewById(R.id.orderdetail_dd_taocan_title);
            valueTV.setText(orderInfo.packageTitle);
        }

        TextView dateTV = (TextView) orderLayout.findViewById(R.id.orderdetail_dd_date);
        dateTV.setText(orderInfo.createDate);
        TextView noTV = (TextView) orderLayout.findViewById(R.id.orderdetail_dd_no);
        noTV.setText(orderInfo.orderNo);
        TextView titleTV = (TextView) orderLayout.findViewById(R.id.orderdetail_dd_title);
        titleTV.setText(orderInfo.title);

        TextView useGoldTv = (TextView) orderLayout.findViewById(R.id.is_allow_use_game_gold_tv);
        String allow = orderInfo.useJinbi ? "" : "";
        useGoldTv.setText(allow);

        // 职业
        if (orderInfo.buyer.gameAccount.length() > 0) {
            // Row shown only when the buyer's gameAccount is non-empty. Otherwise it keeps
            // whatever visibility the layout gives it.
            View rankLayout = orderLayout.findViewById(R.id.game_rank_name_ll);
            rankLayout.setVisibility(View.VISIBLE);
            TextView rankTV = (TextView) orderLayout.findViewById(R.id.game_rank_name);
            rankTV.setText(orderInfo.buyer.gameAccount);
        }

        // fillOrderDetail receives both rootView and the DD section, so it can reach views outside
        // the section.
        OrderDetailViews.fillOrderDetail(this, rootView, orderLayout, orderInfo);
        RoleInfoBinder.bindRoleInfo(this, orderLayout, null, orderInfo.buyer, true, orderInfo.state, orderInfo.identity);

        bindFees(orderLayout, jso, orderInfo);

        OrderAccidBinder accidBinder = new OrderAccidBinder(this, orderLayout, orderInfo);
        accidBinder.bindAccidInfo();
        GameSnapEntryBinder entryBinder = new GameSnapEntryBinder(this, orderLayout, orderInfo);
        // The true argument is passed through to GameSnapEntryBinder.bindEntry.
        entryBinder.bindEntry(true);

        OrderPromiseBinder.bindPromiseRequire(orderLayout, orderInfo);

        DdSection ddSection = new DdSection(this, orderLayout, orderInfo, true);
        ddSection.bind();

        // 分包信息
        SubcontractInfoBinder binder = new SubcontractInfoBinder(this, orderLayout, orderInfo);
        binder.bindSubcontractInfo();

        refreshBottomBars();
    }

    /// 费用信息
    public void bindFees(View body, JSONObject jsoData, OrderInfo orderInfo) {

        // For a personal subcontract deal the whole fee block is hidden and nothing else runs. For
        // all other identities, each optional row is shown only when its JSON field parses to a
        // non-zero amount; missing fields default to "0" and so hide their row. For example,
        // mall_seller_commission "3.50" shows a row reading "-3.50" and wires up the hint popup,
        // while "0" hides it.
        if (orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal) {
            LinearLayout feeLayout = (LinearLayout) body.findViewById(R.id.seller_order_fee_ll);
            feeLayout.setVisibility(View.GONE);

            return;
        }

        //订单总额
        TextView totalPriceTV = (TextView) body.findViewById(R.id.orderdetail_price);
        // The total shown is sellerAmount from OrderInfo, not a JSON field, so it reflects the
        // last orderInfo.load.
        totalPriceTV.setText(MoneyUtil.formatMoney(orderInfo.sellerAmount, true));

        //买家优惠
        String buyDiscount = JsonUtil.getString(jsoData, "buy_discount", "0");
        if (MoneyUtil.parseCents(buyDiscount) == 0) {
            body.findViewById(R.id.orderdetail_discount_ll).setVisibility(View.GONE);
        } else {
            body.findViewById(R.id.orderdetail_discount_ll).setVisibility(View.VISIBLE);
            TextView textView = (TextView) body.findViewById(R.id.orderdetail_discount);
            textView.setText("-" + buyDiscount + "");
        }

        //商城扣费
        String comm = JsonUtil.getString(jsoData, "mall_seller_commission", "0");
        if (MoneyUtil.parseCents(comm) == 0) {
            body.findViewById(R.id.orderdetail_mall_fee_ll).setVisibility(View.GONE);

        } else {
            body.findViewById(R.id.orderdetail_mall_fee_ll).setVisibility(View.VISIBLE);
            TextView mallfeeTV = (TextView) body.findViewById(R.id.orderdetail_mall_fee);
            mallfeeTV.setText("-" + comm + "");

            body.findViewById(R.id.orderdetail_mall_fee_hint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoticePopupWnd.show(getActivity(), rootView, "", "由于您参与了付费推广活动, 因此这里会扣取相关费用", "");
                }
            });
        }

        //商城额外服务费
        String extracomm = JsonUtil.getString(jsoData, "seller_extra_commission", "0");
        if (MoneyUtil.parseCents(extracomm) == 0) {
            body.findViewById(R.id.orderdetail_mall_extra_service_fee_ll).setVisibility(View.GONE);
        } else {
            body.findViewById(R.id.orderdetail_mall_extra_service_fee_ll).setVisibility(View.VISIBLE);
            TextView mallextrafeeTV = (TextView) body.findViewById(R.id.orderdetail_mall_extra_service_fee);
            mallextrafeeTV.setText("-" + extracomm + "");
        }

        // 卖家加价/退款
        View adjustLayout = body.findViewById(R.id.orderdetail_adjust_money_ll);
        // Type 1 adds to the total but counts only when adjustBuyerState is also 1. Type 2
        // subtracts regardless of buyer state. Any other combination, such as type 1 with state 0,
        // hides the row.
        if (orderInfo.adjustType == 1 && orderInfo.adjustBuyerState == 1) {        // 买家补款
            adjustLayout.setVisibility(View.VISIBLE);

            TextView desTV = (TextView) adjustLayout.findViewById(R.id.orderdetail_adjust_money_des);
            desTV.setText("");
            TextView moneyTV = (TextView) adjustLayout.findViewById(R.id.orderdetail_adjust_money);
            moneyTV.setText("+" + MoneyUtil.formatMoney(orderInfo.adjustPrice, false) + "");


        } else if (orderInfo.adjustType == 2) {     // 卖家退款
            adjustLayout.setVisibility(View.VISIBLE);

            TextView desTV = (TextView) adjustLayout.findViewById(R.id.orderdetail_adjust_money_des);
            desTV.setText("");

            TextView moneyTV = (TextView) adjustLayout.findViewById(R.id.orderdetail_adjust_money);
            moneyTV.setText("-" + MoneyUtil.formatMoney(orderInfo.adjustPrice, false) + "");

        } else {
            adjustLayout.setVisibility(View.GONE);
        }

        // 补充/返还部分
        OrderExtraFeeHelper.bindExtraFees(this, jsoData, body, orderInfo);


        //其他补偿费用
        TextView tvDes = (TextView) body.findViewById(R.id.orderdetail_compensate_des);
        TextView tvCompensate = (TextView) body.findViewById(R.id.orderdetail_compensate);
        // DD orders show the completion deposit plus the ddsafe deposit row. Every other sale type
        // shows the no-stock deposit and hides the ddsafe row. Both labels come from
        // DepositLabelConfig.
        if (orderInfo.saleType == SaleItem.SaleType.SaleType_DD) {
            tvDes.setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE));
            tvCompensate.setText(MoneyUtil.formatMoneyText(JsonUtil.getString(jsoData, "deposit_complete", "0"), true));

            body.findViewById(R.id.orderdetail_ddsafe_fee_ll).setVisibility(View.VISIBLE);

            String ddsafeDeposit = JsonUtil.getString(jsoData, "deposit_ddsafe", "0");
            TextView tvDdsafeDes = (TextView) body.findViewById(R.id.orderdetail_ddsafe_des);
            String desc = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE);
            if (MoneyUtil.parseCents(JsonUtil.getString(jsoData, "buy_extra_deposit", "")) > 0) {
                desc += "";
            }
            tvDdsafeDes.setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE));

            TextView tvDdsafeTV = (TextView) body.findViewById(R.id.orderdetail_ddsafe);
            tvDdsafeTV.setText(MoneyUtil.formatMoneyText(ddsafeDeposit, true));

        } else {
            body.findViewById(R.id.orderdetail_ddsafe_fee_ll).setVisibility(View.GONE);
            tvDes.setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_NO_STOCK));
            tvCompensate.setText(MoneyUtil.formatMoneyText(JsonUtil.getString(jsoData, "deposit_nostock", "0"), true));
        }

        // 交易服务费
        String serviceFee = JsonUtil.getString(jsoData, "service_fee", "0");
        // Only a strictly positive fee shows the row; zero or a negative parsed value hides it.
        if (MoneyUtil.parseCents(serviceFee) > 0) {
            TextView tvServiceFee = (TextView) body.findViewById(R.id.orderdetail_service_fee);
            tvServiceFee.setText("-" + MoneyUtil.formatMoneyText(serviceFee, false) + "");
        } else {
            body.findViewById(R.id.orderdetail_service_fee_ll).setVisibility(View.GONE);
        }

        // 交易三方费用 ，目前只有寄售单显示
        String delegateFee = JsonUtil.getString(jsoData, "mall_entrust", "0");
        int dFee = MoneyUtil.parseCents(delegateFee);
        // Shown only for entrust trades (tradeType 1) with a positive fee. Otherwise this method
        // leaves the row's visibility untouched.
        if (orderInfo.tradeType == 1 && dFee > 0) {
            LinearLayout delegateLayout = (LinearLayout) body.findViewById(R.id.delegate_fee_ll);
            delegateLayout.setVisibility(View.VISIBLE);

            TextView tvDelegateFee = (TextView) delegateLayout.findViewById(R.id.orderdetail_delegate_fee);
            tvDelegateFee.setText("-" + delegateFee + "");
        }

        // 卖家实收金额
        String income = JsonUtil.getString(jsoData, "seller_income", "0");
        TextView tvIncomeTV = (TextView) body.findViewById(R.id.orderdetail_income);
        tvIncomeTV.setText(income + "");
    }

    /**
     * Decides which bottom bar to show. In state 1, a personal subcontract with subcontractState 1
     * gets the accept bar, and any other personal subcontract gets the operator bar. A
     * non-subcontract order gets the operator bar if it is already taken or has orderType 3, and
     * the accept bar otherwise. Other states ask for the operator bar, but showOperatorButtons
     * returns early unless state is 1. Refund states 99 and 100 show neither bar. Example: state
     * 1, not a subcontract, isTakeOrder false, orderType 0 gives the accept bar.
     */
    void updateActionBars() {
        boolean needShowAccept = false;
        boolean needShowAction = true;

        LinearLayout orderAcceptLayout = (LinearLayout) orderControlLayout.findViewById(R.id.order_accept_bar);
        LinearLayout actionLayout = (LinearLayout) orderControlLayout.findViewById(R.id.order_operator_bar);

        if (orderInfo.state == 1) {

            if (orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal) {
                // 分包个人承接
                if (orderInfo.subcontractState == 1) {
                    needShowAccept = true;
                    needShowAction = false;
                }

            } else {
                if (orderInfo.isTakeOrder || orderInfo.orderType == 3) {
                    needShowAccept = false;

                } else {
                    needShowAccept = true;
                    needShowAction = false;
                }
            }

        }  else {
            needShowAccept = false;
        }

        // 退款中不显示按钮
        if (orderInfo.state == 99 || orderInfo.state == 100) {
            needShowAccept = false;
            needShowAction = false;
        }

        // Both bars are hidden before one is chosen, so a bar shown by an earlier reload does not
        // linger after the state changes.
        orderAcceptLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);

        if (needShowAccept) {
            showAcceptButtons();
        } else if (needShowAction) {
            showOperatorButtons();
        }

        // The refund panel refreshes its own controls after the bars are settled.
        if (refundController != null) {
            refundController.refreshControls();
        }
    }

    /**
     * Shows the agree and decline buttons. For a pending personal subcontract (subcontractState 1)
     * both buttons go to confirmAccept, with true for agree and false for decline. For an ordinary
     * order, agree calls takeOrder and decline opens showCancelDialog.
     */
    void showAcceptButtons() {
        LinearLayout layout = (LinearLayout) orderControlLayout.findViewById(R.id.order_accept_bar);
        layout.setVisibility(View.VISIBLE);

        View btn;
        // Uses the same condition updateActionBars uses for the subcontract accept case, so both
        // agree on which button handlers apply.
        boolean isSubContract = orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Subcontract_Personal_Deal && orderInfo.subcontractState == 1;

        btn = layout.findViewById(R.id.seller_agree_btn);
        btn.setVisibility(View.VISIBLE);
        if (orderRole == 1) {
            ((Button) btn).setText("");

        } else {
            ((Button) btn).setText("");
        }

        btn = layout.findViewById(R.id.seller_decline_btn);
        btn.setVisibility(View.VISIBLE);
        if (isSubContract) {
            // 同意接单
            btn = layout.findViewById(R.id.seller_agree_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAccept(true);

                }
            });

            // 拒绝包
            btn = layout.findViewById(R.id.seller_decline_btn);
            ((Button) btn).setText("");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAccept(false);
                }
            });

        } else {
            // 同意接单
            btn = layout.findViewById(R.id.seller_agree_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeOrder();
                }
            });

            // 拒绝包
            btn = layout.findViewById(R.id.seller_decline_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelDialog();
                }

            });
        }

        // 只有代练才显示拒绝按钮
        if (orderInfo.saleType != SaleItem.SaleType.SaleType_DD) {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the photo-evidence and confirm-delivery buttons, plus the problem button for DD
     * orders. It does nothing for orders not in state 1 or for entrust trades (tradeType 1), and
     * in those cases the operator bar stays hidden as updateActionBars left it.
     */
    void showOperatorButtons() {
        LinearLayout layout = (LinearLayout) orderControlLayout.findViewById(R.id.order_operator_bar);

        if (orderInfo.state != 1) {
            return;
        }

        if (orderInfo.tradeType == 1) {
            return;
        }

        layout.setVisibility(View.VISIBLE);


        Button photographBtn = (Button) rootView.findViewById(R.id.trade_photograph_evidence);
        Button confirmSendBtn = (Button) rootView.findViewById(R.id.seller_confirm_send);

        photographBtn.setVisibility(View.VISIBLE);
        photographBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo taken through this button uses REQUEST_PHOTOGRAPH, so returning from the
                // snapshot screen leaves this page open.
                openSnapshot(REQUEST_PHOTOGRAPH);
            }
        });

        confirmSendBtn.setVisibility(View.VISIBLE);
        confirmSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelivery();
            }
        });

        // 代练异常按钮
        Button ddProblemBtn = (Button) rootView.findViewById(R.id.dd_problem_btn);
        if (orderInfo.saleType == SaleItem.SaleType.SaleType_DD) {
            ddProblemBtn.setVisibility(View.VISIBLE);
            ddProblemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 打开订单异常选择界面
                    SellerOrderExceptionSelectFrag frag = new SellerOrderExceptionSelectFrag();
                    frag.setOrder(orderInfo);
                    // This page is the listener, so the exception screen can trigger onRefresh
                    // when it finishes.
                    frag.setListener(SellerOrderDetailFgt.this);
                    FragmentNavigator.navigate(SellerOrderDetailFgt.this, frag, 0, false);

                }
            });
        } else {
            ddProblemBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Runs at the end of every bind method. It attaches the picture view to this fragment and
     * shows the DD shortcut button only for DD orders with orderType 0, then calls
     * updateActionBars.
     */
    void refreshBottomBars() {

        if (picView != null) {
            picView.bindFragment(this, true);
            picView.setShowCountInfo(true);
        }

        // 去代练界面
        if (orderInfo.saleType == SaleItem.SaleType.SaleType_DD) {

            View gotoBtn = rootView.findViewById(R.id.trade_goto_dd);
            if (orderInfo.orderType == 0) {
                gotoBtn.setVisibility(View.VISIBLE);
                gotoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDdDetail();
                    }
                });
            } else {
                gotoBtn.setVisibility(View.GONE);
            }

        }

        updateActionBars();
    }

    // 接单
    void takeOrder() {
        // Sends the take-order request. A success needs both a true transport result and a
        // successful reply body from ResponseUtil. On success the list is flagged for reload and
        // the detail is reloaded with refesh true, whose callback clears the loading indicator. On
        // failure, loading is cleared here and the server message is shown.
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/take_order";
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("orderno", orderInfo.orderNo);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                // Ties the request's isActive to this fragment, as loadDetail does.
                return SellerOrderDetailFgt.this.isActive();
            }

            @Override
            public void onCallback(Object requester, String content, boolean result) {
                if (result) {
                    result = ResponseUtil.isSuccess((JSONObject) null, content);
                }
                if (result) {
                    ToastUtil.show(getActivity(), "");
                    orderListFgt.setLoading(true);
                    loadDetail(true);

                } else {
                    showLoading(false, false);
                    String tip = ResponseUtil.getMessage((JSONObject) null, content, "");
                    ToastUtil.show(getActivity(), tip);
                }
            }
        });

        request.send();
    }

    // 弹出不接单确认框
    void showCancelDialog() {
        // Shows the warning about private trading. Declining an ordinary order goes through the
        // refund flow: dismissing this notice, including with the back key enabled below, always
        // opens showApplyRefund.
        String txt = "合格商城商人/打手是不会让玩家退单再进行私下交易的。平台对于私下交易, 一经发现立即封号。\n";
        txt += "";
        NoticePopupWnd dialog = new NoticePopupWnd(this.getActivity(), "", txt, "");
        dialog.setButtonText("");

        dialog.enableBackDismiss();
        dialog.setDismissListener(new BasePopupWnd.DismissListener() {

            @Override
            public void onDismiss() {
                showApplyRefund();
            }

        });

        dialog.show(rootView);
    }

    // 申请退款
    void showApplyRefund() {
        // Opens the refund application with this order. On success it flags the list for reload
        // and sets needRefreshOnBack, so onRefresh later pops this page; nothing changes when
        // orderListFgt is null.
        ApplyRefundFgt.RefundResultListener listener = new ApplyRefundFgt.RefundResultListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    if (orderListFgt != null) {
                        orderListFgt.setLoading(true);
                        needRefreshOnBack = true;
                    }
                }
            }
        };

        ApplyRefundFgt fgt = new ApplyRefundFgt();
        // 2 is the same value passed to RefundDetailPanel in initViews.
        fgt.init(listener, orderInfo, 2);
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    // 打开代练界面
    void openDdDetail() {

        // Opens the DD detail page for the same OrderInfo instance.
        SellerDDDetailFragment fgt = new SellerDDDetailFragment(orderInfo);
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    /**
     * Child pages registered with this fragment as listener report back here with tag 0. Normally
     * the menu is rebuilt and the detail reloaded with refesh true. After a successful refund
     * application the page goes back instead. Other tags are ignored.
     */
    @Override
    public void onRefresh(int tag) {

        if (tag == 0) {
            if (needRefreshOnBack == false) {
                showMoreMenu();
                loadDetail(true);

            } else {
                getActivity().onBackPressed();
            }
        }
    }

    // 待发货
    void confirmDelivery() {
        // Asks the seller to confirm delivery, with a different prompt for DD orders. On confirm
        // it posts the deliver request. Success chains into confirmEvidence; failure shows the
        // server content for 2000 ms. Cancelling does nothing.
        String tip;

        if (orderInfo.saleType == SaleItem.SaleType.SaleType_DD) {
            tip = "您确定已完成指定代练服务？并拍照留证了";

        } else {
            tip = "确定已经发货给买家？并拍照留证了";
        }

        ConfirmPopupWnd popup = new ConfirmPopupWnd(getActivity(), tip, new ConfirmPopupWnd.ConfirmListener() {
            @Override
            public void onConfirm() {
                String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/deliver";

                ParamList params = new ParamList();
                params.addParam("orderno", orderInfo.orderNo);
                GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(int code, String content) {
                        if (code == ApiClient.ResultCallback.CODE_SUCCESS) {
                            confirmEvidence();
                        } else {
                            ToastUtil.show(getActivity(), content, 2000);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });

        popup.show(rootView);
    }

    // 需要证据截图提示
    void confirmEvidence() {
        // After a successful delivery, the seller either opens the snapshot screen for evidence,
        // which closes this page on return, or cancels. Cancelling flags the list for reload and
        // leaves the page at once.
        String txt = "把交易信息拍下来，做为纠纷处理证据。如果没有，您将承担全责！";
        ConfirmPopupWnd popup = new ConfirmPopupWnd(getActivity(), txt, new ConfirmPopupWnd.ConfirmListener() {
            @Override
            public void onConfirm() {
                openSnapshot(REQUEST_EVIDENCE);
            }

            @Override
            public void onCancel() {
                orderListFgt.setLoading(true);
                getActivity().onBackPressed();
            }
        });
        popup.setConfirmText("");

        popup.show(rootView);
    }


    /**
     * The snapshot screen is always started with REQUEST_SNAPSHOT. pendingRequestCode records
     * whether it was opened for a plain photo (REQUEST_PHOTOGRAPH) or for post-delivery evidence
     * (REQUEST_EVIDENCE).
     */
    private final int REQUEST_SNAPSHOT = 4097;
     static final int REQUEST_PHOTOGRAPH = 3231;
     static final int REQUEST_EVIDENCE = 3232;
    int pendingRequestCode = 0;

    /**
     * The order number is passed to the snapshot screen under the OrderNoKey extra. The purpose is
     * stored before starting so onActivityResult can tell the two flows apart.
     */
    private void openSnapshot(int requestCode) {
        Intent intent = CommonFragmentActivity.createIntent(getActivity(), SnapshotFragment.class.getName());
        intent.putExtra("OrderNoKey", orderInfo.orderNo);               // 传递订单号
        this.pendingRequestCode = requestCode;
        this.startActivityForResult(intent, REQUEST_SNAPSHOT);
    }

    /**
     * Only a return from an evidence snapshot flags the list and leaves the page, whatever the
     * resultCode. A return from a plain photo leaves the page as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SNAPSHOT && REQUEST_EVIDENCE == pendingRequestCode) {
            orderListFgt.setLoading(true);
            getActivity().onBackPressed();
        }
    }

    // 打开寄售交易录入界面
    void openEntrustTrade() {
        // Opens the entrust trade entry page with the current order and true. The result callback
        // passed here does nothing.
        SellerEntrustTradeFgt fgt = new SellerEntrustTradeFgt();
        fgt.setOrder(orderInfo, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int i, String s) {

            }
        });

        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    // 寄售交易提示
    void bindEntrustTip() {
        // The entrust section stays visible only when all three hold: the order is Normal sale
        // type in state 1, the identity is owner normal or owner distribute, and tradeType is 1.
        // Every other combination ends with it hidden. The click handler is attached whenever the
        // first two checks pass, even when tradeType then hides the section.
        LinearLayout entrustLayout = (LinearLayout) rootView.findViewById(R.id.entrust_trade_ll);
        if (orderInfo.saleType == SaleItem.SaleType.SaleType_Normal && orderInfo.state == 1) {
            if (orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Owner_Normal || orderInfo.identity == OrderInfo.OrderIdentity.EnIdentity_Owner_Distribute) {
                // 出售单或分包出售单
            } else {
                entrustLayout.setVisibility(View.GONE);
                return;
            }

        } else {
            entrustLayout.setVisibility(View.GONE);
            return;
        }
        
        entrustLayout.setVisibility(View.VISIBLE);
        TextView stateTV = (TextView) rootView.findViewById(R.id.entrust_trade_tip_tv);
        if (orderInfo.tradeType == 1) {
            stateTV.setText("");
            stateTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            stateTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_off, 0, 0, 0);
            entrustLayout.setVisibility(View.GONE);
        }

        LinearLayout orderLayout = (LinearLayout) rootView.findViewById(R.id.order_entrust_trade);
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEntrustTrade();
            }
        });
    }

    /**
     * Opens the popup menu and dispatches on the selected label text. Branches are tested in order
     * and the first match wins. Most choices open a child page, and several register this fragment
     * as listener so onRefresh reloads afterwards. The last branch reuses the decline flow in
     * showCancelDialog.
     */
    void showMoreOptions(List<String> menuItems, final View anchor) {
        OrderMenuPopup.showMenu(getActivity(), anchor, menuItems, new OrderMenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemSelected(String item, int position) {
                if (item.equals("")) {
                    SendMsgFgt  msgFgt = new SendMsgFgt(2, orderInfo);
                    FragmentNavigator.navigate(SellerOrderDetailFgt.this, msgFgt, 0, false);
                } else if (item.equals("") ||
                        item.equals("")) {
                    SubcontractOrderFgt fgt = new SubcontractOrderFgt(orderInfo);
                    FragmentNavigator.navigate(SellerOrderDetailFgt.this, fgt, 0, false);

                } else if (item.equals("")) {
                    RequireOrderAddMoneyFgt fgt = new RequireOrderAddMoneyFgt(orderInfo);
                    fgt.setListener(SellerOrderDetailFgt.this);
                    FragmentNavigator.navigate(SellerOrderDetailFgt.this, fgt, 0, false);

                } else if (item.equals("")) {
                    OrderDiscountMoneyFgt moneyFgt = new OrderDiscountMoneyFgt(orderInfo);
                    moneyFgt.setListener(SellerOrderDetailFgt.this);
                    FragmentNavigator.navigate(SellerOrderDetailFgt.this, moneyFgt, 0, false);

                } else if (item.equals("") ||
                        item.equals("")) {

                    MyPaoDanFgt paodanFgt = new MyPaoDanFgt();

                    // MyPaoDanFgt is set up with 2 or 1 depending on which of the two labels was
                    // chosen.
                    if (item.equals("")) {
                        paodanFgt.setOrder(orderInfo, 2);

                    } else {
                        paodanFgt.setOrder(orderInfo, 1);
                    }

                    FragmentNavigator.navigate(SellerOrderDetailFgt.this, paodanFgt, 0, false);
                } else if (item.equals("")) {
                    showCancelDialog();

                }
            }
        });


    }

    // 显示 接单 或 拒绝 选项
    void confirmAccept(final boolean isAccept) {
        // Confirms accepting or refusing a subcontracted order, then posts accept "2" for true or
        // "3" for false. On success it flags the list for reload and goes back when the activity
        // is still attached. On failure it shows the returned content. Cancelling does nothing.
        String message;
        if (!isAccept) {
            message = "确定不接此单";

        } else {
            message = "";
        }

        ConfirmPopupWnd confirm = new ConfirmPopupWnd(getActivity(), message, new ConfirmPopupWnd.ConfirmListener() {
            @Override
            public void onConfirm() {
                String url = ApiClient.httpsBaseUrl + "/mall/index.php/studioMage/accept_subcontract_order";

                ParamList params = new ParamList();
                params.addParam("orderno", orderInfo.orderNo);
                if (isAccept) {
                    params.addParam("accept", "2");
                } else {
                    params.addParam("accept", "3");
                }
                GameApp.getApiClient(getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(int code, String content) {
                        if (code != ApiClient.ResultCallback.CODE_SUCCESS) {
                            ToastUtil.show(getActivity(), content);
                        } else {
                            ToastUtil.show(getActivity(), "");
                            orderListFgt.setLoading(true);
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    }
                });

            }

            @Override
            public void onCancel() {

            }
        });

        confirm.show(rootView);

    }

    /**
     * Sets resultSet whenever a sub page reports it has finished; the class passed in is not
     * checked.
     */
    @Override
    public void onSubPageFinished(Class<?> fgtClass) {
        resultSet = true;
    }

    boolean resultSet = false;

}
