// Part of the stand-in for the app's backend (which can't be had here): the order endpoints —
// create an order of a listing, pay it (pay/get_pay_no: from the balance or the goods deposit), the
// buyer's and the seller's order lists and detail, and the state changes: cancel, take, deliver,
// receive — worked on StubStore's orders.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class OrderApi {

    /** How long an unpaid order can be paid (pay_end counts down from it). */
    static final Duration PAY_WINDOW = Duration.ofHours(24);

    static void register(StubServer server) {
        server.route("order/create_jb_order", req -> create(req, 0));
        server.route("order/create_cdkey_order", req -> create(req, 2));
        server.route("order/create_dd_order", req -> create(req, 1));
        server.route("order/create_ddsearch_order", req -> create(req, 1, true));
        server.route("pay/get_pay_no", OrderApi::getPayNo);
        server.route("order/list_buyer_orders", req -> list(req, (o, u) -> u.uuid.equals(o.buyerUuid)));
        server.route("order/list_seller_orders", req -> list(req, (o, u) -> (u.uuid.equals(o.sellerUuid)
                && !("1".equals(req.get("exclude_worker")) && !o.workerUuid.isEmpty())) || StudioOrderApi.handles(o, u)));
        server.route("order/list_worker_orders", req -> list(req, (o, u) -> u.uuid.equals(o.workerUuid)));
        server.route("order/detail", OrderApi::detail);
        server.route("order/cancel_order", OrderApi::cancel);
        server.route("order/take_order", OrderApi::take);
        server.route("order/deliver", OrderApi::deliver);
        server.route("order/receive", OrderApi::receive);
    }

    // ---- create and pay ----

    /**
     * Buy_WP_CDKey_Fragment / BuyDDFragment via OrderSubmitter (login): jsondata (OrderParams: dbno,
     * game/region/server/zhenying/buyer_role…, unit_price, buyqty, buy_discount, add_extra_fee,
     * add_extra_cost, user_coupon_ids, amount, phone, qq, message, DD fields) → orderno. The server
     * works the amount out itself — unit price × buyqty − the listing's discount tier + extra fees −
     * the coupons — and refuses an "amount" that differs. Stock is held and the coupons used until the
     * order is cancelled.
     */
    static JsonObject create(ApiRequest req, int saleType) {
        return create(req, saleType, false);
    }

    /** search: a DDSearch order (create_ddsearch_order), priced by the items its pids name (BrowseApi.orderedPrice). */
    static JsonObject create(ApiRequest req, int saleType, boolean search) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        JsonObject d = req.requireJson("jsondata");
        if (d.has("bbno")) {
            return BidApi.createOrder(req, d);     // a bid's picked quote (bbno + vote_uuid)
        }
        String dbno = GoodsApi.str(d, "dbno");
        StubStore.Product p = dbno.isEmpty() ? null : store.product(dbno);
        if (p == null || p.state != 1 || p.saleType != saleType) {
            return ApiHandler.fail(dbno.isEmpty() ? "缺少参数: dbno" : "商品已下架");
        }
        if (p.sellerUuid.equals(u.uuid)) {
            return ApiHandler.fail("不能购买自己的商品");
        }
        int qty = GoodsApi.num(GoodsApi.str(d, "buyqty"), 1);
        int limit = "1".equals(GoodsApi.str(p.attrs, "islimit")) ? GoodsApi.num(GoodsApi.str(p.attrs, "limit_qty"), 0) : 0;
        if (qty < Math.max(1, GoodsApi.num(GoodsApi.str(p.attrs, "minqty"), 1)) || (limit > 0 && qty > limit)) {
            return ApiHandler.fail("购买数量不对");
        }
        double per = GoodsApi.unitQty(p);
        if (qty * per > p.stock) {
            return ApiHandler.fail("库存不足");
        }
        long unit = search ? BrowseApi.orderedPrice(d, p) : p.price;
        if (unit < 0) {
            return ApiHandler.fail("没有选择任何类别");
        }
        if (StubStore.fen(GoodsApi.str(d, "unit_price")) != unit) {
            return ApiHandler.fail("商品价格已变动，请重新下单");
        }
        long goods = unit * qty;
        long discount = Math.max(0, StubStore.fen(GoodsApi.str(d, "buy_discount")));
        if (discount > tierDiscount(p, goods)) {
            return ApiHandler.fail("优惠金额不对");
        }
        List<StubStore.Coupon> coupons = new ArrayList<>();
        long off = 0;
        for (String id : GoodsApi.str(d, "user_coupon_ids").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            StubStore.Coupon c = MoneyApi.usableCoupon(store, u, id.trim(), p, goods - discount);
            if (c == null) {
                return ApiHandler.fail("优惠券不可用");
            }
            coupons.add(c);
            off += c.discount;
        }
        long amount = goods - discount + Math.max(0, StubStore.fen(GoodsApi.str(d, "add_extra_fee")))
                + Math.max(0, StubStore.fen(GoodsApi.str(d, "add_extra_cost"))) - off;
        amount = Math.max(amount, 1);
        if (d.has("amount") && StubStore.fen(GoodsApi.str(d, "amount")) != amount) {
            return ApiHandler.fail("订单金额不对，应付" + StubStore.yuan(amount) + "元");
        }
        StubStore.Order o = store.addOrder(u, store.findUser(p.sellerUuid),
                GoodsApi.str(d, "title").isEmpty() ? p.title : GoodsApi.str(d, "title"), 0);
        o.dbno = p.dbno;
        o.qty = qty;
        o.unitPrice = unit;
        o.amount = amount;
        o.sellerIncome = amount - (amount * (p.saleType == 1 ? 10 : 5) + 9999) / 10000 * 100;
        o.createDate = store.nowText();
        o.data = d;
        d.addProperty("tuiguang_id", req.get("tuiguang_id", ""));    // sent beside jsondata (BuyGoodsBaseFragment)
        p.stock -= qty * per;
        for (StubStore.Coupon c : coupons) {
            c.useDate = o.createDate;
            c.orderNo = o.orderNo;
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("orderno", o.orderNo);
        answer.addProperty("amount", StubStore.yuan(amount));
        return answer;
    }

    /** The largest buy_discount of the listing's tiers (items_discount) whose disc_amount goods reaches. */
    private static long tierDiscount(StubStore.Product p, long goods) {
        long best = 0;
        for (JsonElement e : GoodsApi.items(p.attrs, "buy_sale_discount_items")) {
            JsonObject t = e.getAsJsonObject();
            if (goods >= StubStore.fen(GoodsApi.str(t, "disc_amount"))) {
                best = Math.max(best, StubStore.fen(GoodsApi.str(t, "buy_discount")));
            }
        }
        return best;
    }

    /**
     * PayGoodsFragment.submitPayment (login): orderno, order_title, payment, amount, sub_payment,
     * type (PayMode ordinal). The channel names of the source are blanked; the two it names are the
     * in-app ones, "balancepay" (余额) and "depositpay" (商品保证金), which pay at once and answer
     * status 1. For type 1 (BuyPay) the amount must be the order's; the order becomes paid (state 1).
     * Type 2 (Recharge) with deposit=1 moves balance to the deposit; type 7 (TipSeller) gives it to
     * the order's seller. Any other channel only gets a payno (and alipay_url, alipay_callback_url):
     * its SDK stand-in can't tell the server, so the order stays unpaid.
     */
    static JsonObject getPayNo(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        String payment = req.require("payment");
        long amount = StubStore.fen(req.require("amount"));
        int type = req.getInt("type", 1);
        if (type == 8) {
            return OrderCareApi.payAddMoney(req);   // AddOrderMoney: the seller's 补差价 request
        }
        if (type == 3 || type == 4 || type == 9) {
            return BizApi.payFee(req);    // OpenVip, SaleEnsure, OpenWorker
        }
        if (type == 5 || type == 6) {
            return PaoDanApi.pay(req);    // PaoDan (publish a board order), JieDan (take one)
        }
        boolean inApp = payment.equals("balancepay") || payment.equals("depositpay");
        if (amount <= 0) {
            return ApiHandler.fail("支付金额不对");
        }
        StubStore.Order o = null;
        // type 7 without an order is a donation (DonateFgt, 捐助): it goes to the platform
        boolean donation = type == 7 && req.get("orderno", "").isEmpty();
        if ((type == 1 || type == 7) && !donation) {
            o = store.order(req.require("orderno"));
            if (o == null || !u.uuid.equals(o.buyerUuid)) {
                return ApiHandler.fail("订单不存在");
            }
        }
        if (type == 1 && o.state != 0) {
            return ApiHandler.fail(o.state == 100 ? "订单已取消" : "订单已支付");
        }
        if (type == 1 && payEnd(store, o) <= 0) {
            return ApiHandler.fail("超过支付时间, 订单无效!");
        }
        if (type == 1 && inApp && amount != o.amount) {
            return ApiHandler.fail("支付金额与订单金额不符");
        }
        if (inApp && type != 1 && !(type == 2 && "1".equals(req.get("deposit")) && payment.equals("balancepay"))
                && type != 7) {
            return ApiHandler.fail("暂时不支持该支付");
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("payno", "PN" + store.nextId());
        answer.addProperty("orderno", o == null ? req.get("orderno", "") : o.orderNo);
        if (!inApp) {
            answer.addProperty("alipay_url", "");
            answer.addProperty("alipay_callback_url", "");
            return answer;
        }
        if ((payment.equals("balancepay") ? u.balance : u.deposit) < amount) {
            return ApiHandler.fail(payment.equals("balancepay") ? "余额不足" : "保证金不足");
        }
        if (payment.equals("balancepay")) {
            u.balance -= amount;
        } else {
            u.deposit -= amount;
        }
        if (type == 1) {
            o.state = 1;
            o.payment = payment;
            o.payDate = store.nowText();
        } else if (type == 2) {
            u.deposit += amount;
        } else {
            (donation ? ShouGouApi.platform(store) : store.findUser(o.sellerUuid)).balance += amount;
        }
        return answer;
    }

    // ---- lists and detail ----

    interface Mine {
        boolean test(StubStore.Order o, StubStore.User u);
    }

    /**
     * PlayerOrderListFgt / SellerOrderListFgt (login; state 0 unpaid, 1 paid, 2 delivered, 3 done, 99
     * refund and closed, which takes cancelled (100) too; roleinstudio, exclude_worker=1 for the
     * boss) → items[] of orderJson, newest first.
     */
    static JsonObject list(ApiRequest req, Mine mine) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        int state = req.getInt("state", -1);
        Predicate<StubStore.Order> inState = o -> state < 0 || o.state == state || (state == 99 && o.state == 100);
        List<StubStore.Order> list = new ArrayList<>();
        for (StubStore.Order o : store.orders()) {
            if (mine.test(o, u) && inState.test(o)) {
                list.add(o);
            }
        }
        Collections.reverse(list);
        JsonArray items = new JsonArray();
        for (StubStore.Order o : GoodsApi.page(req, list)) {
            items.add(orderJson(store, o));
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** PlayerOrderDetailFgt / SellerOrderDetailFgt / *DDDetailFragment (GET, login; orderno) → orderJson at the top level. */
    static JsonObject detail(ApiRequest req) {
        StubStore.Order o = requireOrder(req, "any");
        JsonObject answer = orderJson(req.store(), o);
        answer.addProperty("status", 1);
        answer.addProperty("msg", "");
        return answer;
    }

    /**
     * One order as OrderInfo.load and the detail pages read it: orderno, dbno, game, title, sale_type,
     * category_type, qty (units × unit_qty), unit_name, price (goods price), buy_discount, amount (to
     * pay), state, is_take_order, seller_*, buyer_* (the role sent; buyer_phone/qq as the app sent
     * them, encrypted), buyer_msg, createdate, pay_end (seconds left to pay), trade_time, the DD
     * fields of the listing, seller_amount, seller_income, service_fee, mall_entrust (the third-party
     * fee of an entrusted trade, none here), is_allow_refund.
     */
    static JsonObject orderJson(StubStore store, StubStore.Order o) {
        StubStore.Product p = store.product(o.dbno);
        JsonObject goods = p == null ? new JsonObject() : GoodsApi.productJson(store, p);
        JsonObject d = o.data;
        StubStore.User s = store.findUser(o.sellerUuid);
        JsonObject j = new JsonObject();
        j.addProperty("orderno", o.orderNo);
        j.addProperty("dbno", o.dbno);
        for (String k : new String[]{"game", "category", "sale_type", "category_type", "unit_name", "trade_type",
                "content", "promise", "require", "finish", "finish_unit_name", "finish_measure_qty", "taocan_title",
                "deposit_nostock", "deposit_complete", "deposit_ddsafe"}) {
            j.addProperty(k, GoodsApi.str(goods, k));
        }
        j.addProperty("title", o.title);
        j.addProperty("order_type", 0);
        j.addProperty("ddtype", 0);
        j.addProperty("qty", GoodsApi.qty(p == null ? o.qty : o.qty * GoodsApi.unitQty(p)));
        j.addProperty("buyqty", o.qty);
        j.addProperty("unit_price", StubStore.yuan(o.unitPrice));
        j.addProperty("price", StubStore.yuan(o.unitPrice * o.qty));
        j.addProperty("buy_discount", GoodsApi.str(d, "buy_discount").isEmpty() ? "0.00" : GoodsApi.str(d, "buy_discount"));
        j.addProperty("buyer_fees", "0.00");
        j.addProperty("amount", StubStore.yuan(o.amount));
        j.addProperty("state", o.state);
        j.addProperty("is_take_order", o.taken ? 1 : 0);
        j.addProperty("is_allow_refund", o.state == 1 || o.state == 2 ? 1 : 0);
        j.addProperty("refund_state", o.refundState);
        j.addProperty("refund_reason", o.refundReason);
        j.addProperty("seller_uuid", o.sellerUuid);
        j.addProperty("seller", s == null ? "" : GoodsApi.webName(s));
        j.addProperty("seller_phone", s == null ? "" : s.phone);
        j.addProperty("seller_qq", s == null ? "" : s.qq);
        j.addProperty("seller_zhibo_platform", s == null ? "" : s.zhiboPlatform);
        j.addProperty("seller_zhibo_number", s == null ? "" : s.zhiboNumber);
        j.addProperty("buyer_uuid", o.buyerUuid);
        String[][] buyer = {{"buyer_game", "game"}, {"buyer_region", "region"}, {"buyer_server", "server"},
                {"buyer_zhenying", "zhenying"}, {"buyer_role", "buyer_role"}, {"buyer_zhiye", "buyer_zhiye"},
                {"buyer_game_os", "buyer_game_os"}, {"buyer_tianfu", "buyer_tianfu"},
                {"buyer_lol_rank", "buyer_lol_rank"}, {"buyer_phone", "phone"}, {"buyer_qq", "qq"},
                {"buyer_msg", "message"}, {"need_game_screenshot", "need_game_screenshot"},
                {"is_use_jinbi", "is_use_jinbi"}, {"buy_extra_deposit", "buy_extra_deposit"}};
        for (String[] b : buyer) {
            j.addProperty(b[0], GoodsApi.str(d, b[1]));
        }
        j.addProperty("progress", o.state >= 2 && o.state <= 3 ? 100 : o.progress);
        j.addProperty("createdate", o.createDate);
        j.addProperty("pay_end", o.state == 0 ? payEnd(store, o) : 0);
        j.addProperty("trade_time", o.payDate);
        j.addProperty("ddbegindate", o.payDate);
        j.addProperty("ddenddate", o.doneDate);
        j.addProperty("seller_amount", StubStore.yuan(o.amount));
        j.addProperty("seller_income", StubStore.yuan(o.sellerIncome));
        j.addProperty("service_fee", StubStore.yuan(o.amount - o.sellerIncome));
        j.addProperty("mall_entrust", StubStore.yuan(0));
        j.addProperty("mall_seller_commission", StubStore.yuan(o.amount - o.sellerIncome));
        j.addProperty("pjno", "");
        j.addProperty("zhibo_ing", o.zhibo ? 1 : 0);
        OrderCareApi.addCareFields(store, o, j);
        StudioOrderApi.addFields(store, o, j);
        return j;
    }

    /** Seconds left to pay an unpaid order (0 once PAY_WINDOW has passed). */
    static long payEnd(StubStore store, StubStore.Order o) {
        LocalDateTime created = LocalDateTime.parse(o.createDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return Math.max(0, Duration.between(store.now(), created.plus(PAY_WINDOW)).getSeconds());
    }

    /**
     * The order of orderno, refused unless the caller is its buyer ("buyer"), seller, worker or the
     * user it was handed on to (StudioOrderApi.handles) ("seller"), or either ("any").
     */
    static StubStore.Order requireOrder(ApiRequest req, String side) {
        StubStore.User u = req.requireLogin().user;
        StubStore.Order o = req.store().order(req.require("orderno"));
        boolean buyer = o != null && u.uuid.equals(o.buyerUuid);
        boolean seller = o != null && (u.uuid.equals(o.sellerUuid) || u.uuid.equals(o.workerUuid)
                || StudioOrderApi.handles(o, u));
        if (!(side.equals("buyer") ? buyer : side.equals("seller") ? seller : buyer || seller)) {
            throw new ApiRequest.Refusal("订单不存在");
        }
        return o;
    }

    // ---- state changes ----

    /** PlayerOrderDetailFgt.cancelOrder (buyer; orderno): an unpaid order → cancelled (100), stock and coupons back. */
    static JsonObject cancel(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Order o = requireOrder(req, "buyer");
        if (o.state != 0) {
            return ApiHandler.fail(o.state == 100 ? "订单已取消" : "订单已付款，不能取消，请申请退款");
        }
        o.state = 100;
        StubStore.Product p = store.product(o.dbno);
        if (p != null) {
            p.stock += o.qty * GoodsApi.unitQty(p);
        }
        for (StubStore.Coupon c : store.coupons()) {
            if (o.orderNo.equals(c.orderNo)) {
                c.useDate = "";
                c.orderNo = "";
            }
        }
        return ApiHandler.ok();
    }

    /** SellerOrderListFgt / SellerOrderDetailFgt.takeOrder (seller or worker; orderno): a paid order → taken. */
    static JsonObject take(ApiRequest req) {
        StubStore.Order o = requireOrder(req, "seller");
        if (o.state != 1 || o.taken) {
            return ApiHandler.fail(o.state == 0 ? "买家还未付款" : "订单已接单");
        }
        o.taken = true;
        return ApiHandler.ok();
    }

    /** SellerOrderDetailFgt (seller or worker; orderno): a taken order → delivered, to be confirmed (2). */
    static JsonObject deliver(ApiRequest req) {
        StubStore.Order o = requireOrder(req, "seller");
        if (o.state != 1 || !o.taken) {
            return ApiHandler.fail(o.state == 1 ? "请先接单" : "订单不是待发货状态");
        }
        o.state = 2;
        return ApiHandler.ok();
    }

    /**
     * PlayerOrderDetailFgt.confirmReceive (buyer; orderno): a delivered order → done (3); the seller
     * gets seller_income (the amount less the service fee, 5% or 10% for DD, rounded up to whole
     * yuan) in the balance and the listing counts the sale.
     */
    static JsonObject receive(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Order o = requireOrder(req, "buyer");
        if (o.state != 2) {
            return ApiHandler.fail("卖家还未发货");
        }
        o.state = 3;
        o.doneDate = store.nowText();
        store.findUser(o.sellerUuid).balance += o.sellerIncome;
        OrderCareApi.settleAdjust(store, o);
        StudioOrderApi.settle(store, o);
        StubStore.Product p = store.product(o.dbno);
        if (p != null) {
            p.soldQty += o.qty;
        }
        return ApiHandler.ok();
    }
}
