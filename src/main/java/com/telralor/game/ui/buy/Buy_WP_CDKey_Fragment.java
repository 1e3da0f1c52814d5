/*
 * Purchase screen for the Normal and CDKey sale types, built on the shared buy flow of
 * BuyGoodsBaseFragment. It fills the layout with the order title, quantity, server path, price and
 * the buyer's phone, lets the user pick coupons, and on pay validates the phone and starts
 * submitOrder. The order is posted with the phone and QQ encrypted inside a JSON payload; once the
 * server returns an order number, createOrder hands a PayOrder to the payment step. totalPrice
 * holds the amount after coupons, and both the request and the payment use it.
 */
package com.telralor.game.ui.buy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.OrderParams;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.ui.user.order.OrderDataCopy;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.player.RoleInfoBinder;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.InputUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

public class Buy_WP_CDKey_Fragment extends BuyGoodsBaseFragment {

    /**
     * Amount to pay after coupons; it is set only through setTotalPrice.
     */
    float totalPrice = 0.0f;

    TextView priceText;
    Button payButton;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.golden_buy_fragment, container, false);

        // Order matters: initViews assigns payButton before initListeners uses it, and initPage
        // runs last because its coupon and fit callbacks write into the inflated views.
        setupTitleBar();
        initViews();
        initListeners();
        super.initPage();

        return rootView;
    }

    @Override
    public String getSubmitUrl() {
        String jbUrl = ApiClient.httpsBaseUrl + "/mall/index.php/order/create_jb_order";
        // CDKey orders go to create_cdkey_order; every other sale type, Normal included, goes to
        // create_jb_order.
        if (orderInfo.order.saleType == SaleItem.SaleType.SaleType_CDKey) {
            return ApiClient.httpsBaseUrl + "/mall/index.php/order/create_cdkey_order";
        }

        return jbUrl;
    }

    private void initViews() {

        ((TextView) rootView.findViewById(R.id.goods_title)).setText(orderInfo.title);

        // The quantity shown is the first detail's count times parseCents(unitQty) divided by 100,
        // followed by the unit name; for example, count 3 with unitQty parsing to 150 gives 4.5
        // before formatting.
        String str;
        ((TextView) rootView.findViewById(R.id.buy_qty_tv)).setText(MoneyUtil.formatMoney(orderInfo.details[0].count*MoneyUtil.parseCents(orderInfo.order.unitQty)/100.0F, false)+orderInfo.order.unitName);

        str = ServerPathFormatter.buildPath(orderInfo.order.gameId, orderInfo.order.sellerRegion, orderInfo.order.sellerServer);
        ((TextView) rootView.findViewById(R.id.seller_server_region_game)).setText(str);
        ((TextView) rootView.findViewById(R.id.buggoods_buy_price_tv)).setText(MoneyUtil.formatMoney(orderInfo.total, true));

        // The buyer role section is bound from the currently selected role, or with no data when
        // no role is selected.
        RoleInfo.RoleDetail role = GameApp.getAccountManager(null).getSelectedRole(orderInfo.order.gameId, null);
        OrderDataCopy dataCopy = (role == null ? null : OrderDataCopy.fromInfo(role));
        RoleInfoBinder.bindRoleInfo(this, rootView, this.roleInfo, dataCopy, false, 0, OrderInfo.OrderIdentity.EnIdentity_Owner_Normal);

        // 价格
        priceText = (TextView) rootView.findViewById(R.id.pay_prices_tv);
        // Starts at the total before any coupon.
        setTotalPrice(orderInfo.total);

        payButton = (Button) rootView.findViewById(R.id.pay_btn);

        // The phone field is prefilled from the account's user info.
        String phone = GameApp.getAccountManager(this.getActivity()).getUserInfo().phone;
        EditText phoneEditTV = (EditText) rootView.findViewById(R.id.buy_user_phone);
        phoneEditTV.setText(phone);
    }

    private void setTotalPrice(float totalPrice) {
        this.totalPrice = totalPrice;

        priceText.setText(MoneyUtil.formatMoney(totalPrice, false));
    }

    private void initListeners() {
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.buggoods_info_linearlayout);
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the info area hides the soft keyboard; returning false lets the touch
                // go on to the views.
                InputUtil.setSoftInputVisible(view, false);
                return false;
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkInput()) {
                    submitOrder();
                }
            }
        });

        View couponLayout = rootView.findViewById(R.id.use_coupon_ll);
        couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCouponPicker();
            }
        });
    }

    private boolean checkInput() {

        String phone = ((TextView) rootView.findViewById(R.id.buy_user_phone)).getText().toString();
        // The phone is optional: an empty field passes, and a non-empty one must be a valid phone
        // number.
        if (!phone.equals("") && !ResponseUtil.isPhoneNumber(phone)) {
            ToastUtil.show(getActivity(), "请输入正确的手机号!");
            return false;
        }

        return true;
    }

    @Override
    public void onSubmitResult(boolean success, String orderNo, String msg) {
        // Results that arrive after the fragment is no longer active are dropped. Payment starts
        // only with a success and a non-empty order number; otherwise the server message is shown
        // as a toast.
        if (isActive()) {
            if (success && !orderNo.equals("")) {
                createOrder(orderNo);
            } else {
                ToastUtil.show(this.getActivity(), msg);
            }
        }
    }

    @Override
    public void onCouponLoaded(boolean success, String msg) {
        int count = couponHelper.getCount();
        // The label shows the available count only when it is above zero.
        String info = "优惠券" + (count > 0 ? String.format("(%d张可用)", count) : "");
        ((TextView) rootView.findViewById(R.id.coupon_available_info)).setText(info);
    }

    @Override
    public void onCouponApplied(String[] couponIds, float discount) {
        TextView tv = (TextView) rootView.findViewById(R.id.use_coupon_info);
        // A null selection clears the discount label.
        if (couponIds == null) {
            tv.setText("");
        } else {
            tv.setText(String.format("已抵用%s", MoneyUtil.formatMoney(discount, true)));
        }

        // The discount is always taken from orderInfo.total, not from the current totalPrice, so
        // choosing again replaces the old discount: a total of 50 with a discount of 5 gives 45,
        // and a later discount of 8 gives 42, not 37.
        float total =  orderInfo.total - discount;
        setTotalPrice(total);
    }

    @Override
    public ParamList buildOrderParams() {
        String phone = ((TextView) rootView.findViewById(R.id.buy_user_phone)).getText().toString();
        String qq = ((TextView) rootView.findViewById(R.id.buy_user_qq)).getText().toString();
        String msg = ((TextView) rootView.findViewById(R.id.buy_user_msg_to_seller)).getText().toString();

        JsonUtil.escape(msg);

        // Phone and QQ are encrypted with CryptoUtil before they go into the order data.
        phone = CryptoUtil.encrypt(phone);
        qq = CryptoUtil.encrypt(qq);

        // Role data here is looked up by game id and filled into the order together with the order
        // fields.
        RoleInfo.RoleDetail roleInfo = ServerPathFormatter.getServerInfo(orderInfo.order.gameId);

        OrderParams orderData = new OrderParams();
        orderData.fillFromOrder(orderInfo.order, roleInfo);
        orderData.put("unit_price", orderInfo.order.unitPrice);
        orderData.put("buyqty", "" + orderInfo.details[0].count);
        orderData.put("buy_price", MoneyUtil.formatMoney(orderInfo.price, false));
        orderData.put("buy_discount", MoneyUtil.formatMoney(orderInfo.discount, false));
        orderData.put("disc_amount", MoneyUtil.formatMoney(orderInfo.fee, false));
        // amount is the post-coupon totalPrice, while buy_price and buy_discount carry the order's
        // own price and discount.
        orderData.put("amount", MoneyUtil.formatMoney(totalPrice, false));
        orderData.put("user_coupon_ids", couponHelper.join(selectedCouponIds));
        orderData.put("buyer_rolelevel", "0");
        orderData.put("phone", phone);
        orderData.put("qq", qq);
        orderData.put("message", msg);

        // The order data is sent as one JSON string under jsondata, together with the JSON
        // version.
        String jsonData = orderData.toJson();
        ParamList data = new ParamList();
        data.addParam("jsondata", jsonData);
        data.addParam("jsonver", String.valueOf(ResponseUtil.JSON_VERSION));

        return data;
    }

    void createOrder(String orderId) {

        // The server's order number goes into remark, while orderNo holds the order title; amount
        // is the post-coupon total.
        PayOrder order = new PayOrder();
        order.saleType = orderInfo.order.saleType;
        order.remark = orderId;
        order.amount = totalPrice;
        order.orderNo = orderInfo.title;
        order.payerName = orderInfo.order.sellerName;
        order.payerPhone = orderInfo.order.sellerUuid;
        order.payerId = "0级";

        // 账号
        RoleInfo.RoleDetail role = GameApp.getAccountManager(null).getSelectedRole(orderInfo.order.gameId, null);
        // The selected role's details are copied into the payment order.
        order.detail.role = role.role;
        order.detail.faction = role.faction;
        order.detail.server = role.server;
        order.detail.region = role.region;
        order.detail.game = role.game;
        order.subject = orderInfo.order.category;
    
        ResponseUtil.startPayment(getActivity(), null, order);
    }

    @Override
    public void onCheckError(boolean success, int error) {
        // Error 1 comes from a missing role and error 2 from a client or server mismatch in
        // checkProductFit; error 4 can only come from the server check. Any other code, including
        // 0, shows nothing.
        if (error == 1) {
            ToastUtil.show(getActivity(), "请先创建角色信息");
        } else if (error == 2) {
            ToastUtil.show(getActivity(), "角色不匹配，请切换或者重新创建!");
        } else if (error == 4) {
            ToastUtil.show(getActivity(), "您需要相应的卡券才能购买!");
        }
    }

    @Override
    public void onRoleSelected(RoleInfo.RoleDetail role) {

        // The role views are rebound with the new role, and the fit check runs again for it.
        OrderDataCopy dataCopy = (role == null ? null : OrderDataCopy.fromInfo(role));
        RoleInfoBinder.bindRoleInfo(this, rootView, this.roleInfo, dataCopy, false, 0, OrderInfo.OrderIdentity.EnIdentity_Owner_Normal);

        super.showLoading(false, true);

        this.checkProductFit();
    }
}
