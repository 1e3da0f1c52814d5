/*
 * Shared purchase flow for the buy fragments: it reads the pending order from the promotion
 * manager, works out the total, loads coupons, checks that the buyer's role fits the item and then
 * submits the order. Subclasses supply the submit URL, the order parameters and the UI reactions
 * through the abstract callbacks. A purchase runs submitOrder, then checkProductFit, which reports
 * to onOrderResult either at once or after a server check. OrderSubmitter posts the order only
 * when that result succeeds while isSubmitting is set, and its result clears the flag.
 * checkProductFit also runs after coupons load and after a role is picked, where it only reports
 * errors.
 */
package com.telralor.game.ui.buy;

import android.content.Intent;
import android.view.View;

import com.telralor.game.GameApp;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeCatalog;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.mallitems.PriceCalculator;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.CouponManager;
import com.telralor.game.master.order.OrderSubmitter;
import com.telralor.game.master.order.PromotionManager;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.InputUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BuyGoodsBaseFragment extends FragmentRoot {

    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    
    /**
     * Catalog entry for the order's category, looked up in the constructor; it stays null when the
     * game has no catalog, and then getRoleInfo returns null.
     */
    protected SaleItem roleInfo = null;
    protected PromotionManager.BuyOrderInfo orderInfo = null;
    protected OrderSubmitter orderSubmitter;
    protected CouponManager couponHelper;
    /**
     * Coupon ids last chosen in the picker; they are passed back to it as the preselection and
     * sent with the order.
     */
    protected String[] selectedCouponIds;

    protected View rootView;

    /**
     * Guards against double submission: submitOrder sets it, and it is cleared when the submit
     * result or a failed check arrives.
     */
    private boolean isSubmitting = false;

    public BuyGoodsBaseFragment() {
        orderInfo = GameApp.getPromotionManager(getActivity()).getPromotionInfo();
        
        HomeCatalog catalog = GameApp.getLiveRoomManager(null).getProductPost(orderInfo.order.gameId);
        if (catalog != null) {
            this.roleInfo = catalog.getItem(orderInfo.order.category);
        }
        // The total is computed here only when it converts to zero cents, so a total already set
        // on the order is kept.
        if (MoneyUtil.toCents(orderInfo.total) == 0) {
            calculatePrice();          
        }
    }

    private void calculatePrice() {
        // Starts from price minus discount, adds the pricing extra fee and the amount
        // ExtraFeeMap.computeQty returns for each item, then lets PriceCalculator turn the sum
        // into the pay price. Example: price 100, discount 10, extra fee 5 and two items giving 2
        // and 3 pass 100 to calcPayPrice.
        float price = orderInfo.price - orderInfo.discount;
        if (orderInfo.pricing != null) {
            price += orderInfo.pricing.extraFee;
        }
        if (orderInfo.items != null) {
            int size = orderInfo.items.size();

            for (int i = 0; i < size; ++i) {
                float qty = (float) ExtraFeeMap.computeQty(orderInfo.items.get(i), orderInfo.price);
                
                price += qty;
            }
        }

        // isForSearch is true only when the catalog entry exists and is marked as DD search; the
        // pay price calculation receives it.
        boolean isForSearch = false;
        if ((roleInfo != null) && roleInfo.isDdSearch()) {
            isForSearch = true;
        }
        orderInfo.total = PriceCalculator.calcPayPrice(price, orderInfo.order.saleType, isForSearch);
    }

    protected void initPage() {
        initOrderSubmitter();
        initCouponHelper();

        // The loading shown here is hidden through onOrderResult once the coupons load and
        // checkProductFit reports, because isSubmitting is still false at that point.
        showLoading(true, false);
        refreshCoupons();
    }

    @Override
    public void onRefresh(int index) {
        setupTitleBar();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("购买");
        titleBar.setLeftIcon(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputUtil.setSoftInputVisible(rootView, false);
                // Result code 0, which is Activity.RESULT_CANCELED, is set before the activity
                // handles back.
                getActivity().setResult(0);
                getActivity().onBackPressed();
            }
        });
    }

    public abstract String getSubmitUrl();

    private void initOrderSubmitter() {
        String url = this.getSubmitUrl();
        orderSubmitter = new OrderSubmitter(getActivity(), url);
        orderSubmitter.setListener(new OrderSubmitter.ResultListener() {
            @Override
            public void onResult(boolean success, String orderNo, String msg) {
                // The submit result ends the loading state, hands the outcome to the subclass and
                // allows a new submission.
                showLoading(false, false);
                onSubmitResult(success, orderNo, msg);
                BuyGoodsBaseFragment.this.isSubmitting = false;
            }

            @Override
            public ParamList getParams() {
                // Parameters come from the subclass; a saved promotion code is added as
                // tuiguang_id only when the promotion's name and description match this item's
                // game and category names.
                ParamList data = null;
                data = buildOrderParams();

                // 推广
                PromotionManager.PromotionInfo info = GameApp.getPromotionManager(null).loadPromotion();
                if (info != null && info.name.equals(roleInfo.gameName) && info.description.equals(roleInfo.categoryName)) {
                    data.addParam("tuiguang_id", info.code);
                }

                return data;
            }
        });
    }

    public abstract void onSubmitResult(boolean success, String orderNo, String msg);

    private void initCouponHelper() {
        couponHelper = new CouponManager();

        couponHelper.setListener(new CouponManager.CouponListener() {
            @Override
            public boolean isLoading() {
                return BuyGoodsBaseFragment.this.isActive();
            }

            @Override
            public void onResult(boolean success, String msg) {
                // After coupons load, the fit check runs too, so role errors reach onCheckError
                // before the user taps pay.
                onCouponLoaded(success, msg);
                checkProductFit();
            }
        });
    }

    public abstract void onCouponLoaded(boolean success, String msg);

    protected void showCouponPicker() {
        UseCouponFragment fragment = new UseCouponFragment();
        // The picker receives the total and the coupon manager only when at least one coupon is
        // available; the previous selection is passed either way.
        if (couponHelper.getCount() > 0) {
            fragment.setSelection(orderInfo.total, couponHelper);
        }
        fragment.setPreselected(selectedCouponIds);
        fragment.setSelectListener(new CouponSelectListener() {
            @Override
            public void onCouponsSelected(String[] couponIds, float discount) {
                // The chosen ids are kept so the picker preselects them next time and
                // buildOrderParams can send them.
                selectedCouponIds = couponIds;
                onCouponApplied(couponIds, discount);
            }
        });
        FragmentNavigator.navigate(this, fragment, 0, false);
    }

    public abstract void onCouponApplied(String[] couponIds, float discount);

    private void refreshCoupons() {
        couponHelper.setPrice(orderInfo.total);
        couponHelper.setOrder(orderInfo.order);
        couponHelper.requestCoupons();
    }

    public abstract ParamList buildOrderParams();

    void submitOrder() {
        // A tap while a submission is in progress is ignored.
        if (this.isSubmitting == false) {

            setLoading(true, false, "创建订单中...");
            this.isSubmitting = true;

            this.checkProductFit();
        }
    }

    public void onOrderResult(boolean success, String msg, int error) {
        // Loading stays visible only while a successful check leads into the actual submit.
        if ((this.isSubmitting == false) || (success == false)) {
            showLoading(false, false);
        }
        onCheckError(success, error);

        // The order is posted only when the check succeeded during a submission; a check run after
        // coupon loading or role selection just reports errors and resets the flag.
        if (success && this.isSubmitting) {
            orderSubmitter.submit();
        } else {
            this.isSubmitting = false;
        }
    }

    public abstract void onCheckError(boolean success, int error);

    public RoleInfo.RoleDetail getRoleInfo() {
        if (roleInfo == null) {
            return null;
        }
        // Role conditions are looked up by the catalog entry's game name.
        RoleInfo.RoleDetail detail = ServerPathFormatter.getServerInfo(roleInfo.gameName);
        return detail;
    }

    public boolean checkProductFit() {
        boolean canBuy = true;
        RoleInfo.RoleDetail conditions = this.getRoleInfo();
        // Error 1 means no role conditions are available for this game.
        if (conditions == null) {
            canBuy = false;
            onOrderResult(false, "", 1);
            return canBuy;
        }

        // Bid goods skip the client and server checks and pass at once.
        if (orderInfo.order.goodsType == GoodsInfo.GoodsType.Bid) { // 竞价
            onOrderResult(true, "", 0);
        } else {
            // 检测客户端
            com.telralor.game.master.mallitems.GoodsInfo.ExtraGoodsInfo extra = GoodsInfo.castTo(orderInfo.order,
                    GoodsInfo.ExtraGoodsInfo.class);
            if (extra != null) {
                if (GameConfig.isMobileGame(orderInfo.order.gameId)) {
                    // For mobile games the seller's OS must match the buyer role's OS, unless the
                    // seller gave none or 全部; for other games the same rule applies to the server.
                    // A mismatch reports error 2.
                    if (extra.sellerGameOs.length() > 0 && !extra.sellerGameOs.equals("全部")) {
                        if (!conditions.gameOs.equals(extra.sellerGameOs)) {
                            canBuy = false;
                            onOrderResult(false, "", 2);
                            return canBuy;
                        }
                    }
                } else {
                    if (extra.sellerServer.length() > 0 && !extra.sellerServer.equals("全部")) {
                        if (!conditions.server.equals(extra.sellerServer)) {
                            canBuy = false;
                            onOrderResult(false, "", 2);
                            return canBuy;
                        }
                    }
                }
            }

            // 检测条件是否满足
            showLoading(true, false);
            // The remaining check is done by the server; the seller server is sent only for the
            // Normal sale type.
            String url = String.format("%s/mall/index.php/product/is_product_fit_for_me", ApiClient.httpsBaseUrl);
            NetRequest request = new NetRequest(url, true, 0);
            request.addParam("dbno", orderInfo.order.dbNo);
            request.addParam("game", conditions.game);
            if (orderInfo.order.saleType == SaleItem.SaleType.SaleType_Normal) {
                request.addParam("seller_server", conditions.server);
            }
            request.addParam("seller_zhenying", conditions.faction);
            request.addParam("seller_game_os", conditions.gameOs);

            request.setListener(new CallbackListener() {
                @Override
                public boolean isActive() {
                    return BuyGoodsBaseFragment.this.isActive();
                }

                @Override
                public void onCallback(Object sender, String response, boolean isOk) {
                    JSONObject jsonObj = null;
                    String msg = "";
                    int error = 0;
                    if (isOk) {

                        try {
                            jsonObj = new JSONObject(response);
                            // The check passes only when status is 1, and a missing status reads
                            // as 0. A failed request, or a reply that is not valid JSON, reports
                            // failure with error 0 and an empty message.
                            int isFit = JsonUtil.getInt(jsonObj, "status", 0);
                            msg = JsonUtil.getString(jsonObj, "msg");
                            error = MoneyUtil.toInt(JsonUtil.getString(jsonObj, "error"));

                            if (isFit == 1) {
                                isOk = true;
                            } else {
                                isOk = false;
                            }
                        } catch (JSONException e) {
                            isOk = false;
                        }
                    }
                    onOrderResult(isOk, msg, error);
                }
            });
            request.send();
            canBuy = true;
        }

        return canBuy;
    }

    public abstract void onRoleSelected(RoleInfo.RoleDetail role);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 258 takes the account manager's currently selected role for the game.
		if(requestCode == 258)
		{
		    this.onRoleSelected(GameApp.getAccountManager(null).getSelectedRole(orderInfo.order.gameId, null));
		}
        else if (requestCode == 259)
        {
            // Request 259 picks the role at the returned ResultRoleIndex; without data, or with
            // result code 0, the role at index 0 is used.
            int firstIndex = 0;
            if ((data != null) && (resultCode != 0)) {
                firstIndex = data.getIntExtra("ResultRoleIndex", 0);
            }

            this.onRoleSelected(GameApp.getAccountManager(null).getRoles(orderInfo.order.gameId).get(firstIndex));
        }
    }
}
