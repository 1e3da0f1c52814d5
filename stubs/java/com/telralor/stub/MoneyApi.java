// Part of the stand-in for the app's backend (which can't be had here): the money endpoints — the
// balance overview (money/get_money2), moving money between balance and goods deposit, and the
// coupons (Coupon/*: claim today's, my coupons, the ones an order can use) — worked on StubStore.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

public class MoneyApi {

    static void register(StubServer server) {
        server.route("money/get_money2", MoneyApi::getMoney2);
        server.route("money/commodity_deposit_to_balance", req -> transfer(req, false));
        server.route("money/balance_to_commodity_deposit", req -> transfer(req, true));
        server.route("Coupon/list_claim_cupons_today", MoneyApi::listClaimToday);
        server.route("Coupon/claim", MoneyApi::claim);
        server.route("Coupon/list_my", MoneyApi::listMy);
        server.route("Coupon/get_available_CouponsInfo", MoneyApi::availableCoupons);
    }

    // ---- balance ----

    /**
     * BalanceRequest (login) → balance, transit (what my paid, unfinished sales will bring),
     * available_deposit, used_deposit (held by accepted subcontracts, Ledger), mall_deposit (VIP
     * deposit), tg_income (promoter income not yet moved to the balance, Ledger),
     * available_credit_deposit (yuan).
     */
    static JsonObject getMoney2(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        long transit = 0;
        for (StubStore.Order o : req.store().orders()) {
            transit += u.uuid.equals(o.sellerUuid) && (o.state == 1 || o.state == 2) ? o.sellerIncome : 0;
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("balance", StubStore.yuan(u.balance));
        answer.addProperty("transit", StubStore.yuan(transit));
        answer.addProperty("available_deposit", StubStore.yuan(u.deposit));
        answer.addProperty("used_deposit", StubStore.yuan(Ledger.of(req.store()).usedDeposit(req.store(), u)));
        answer.addProperty("mall_deposit", StubStore.yuan(Ledger.of(req.store()).vipDeposits.getOrDefault(u.uuid, 0L)));
        answer.addProperty("tg_income", StubStore.yuan(Ledger.of(req.store()).tgIncome(req.store(), u)));
        answer.addProperty("available_credit_deposit", "0.00");
        return answer;
    }

    /** DepositBalanceTransferFgt (login; amount) → balance, available_deposit after the move. */
    static JsonObject transfer(ApiRequest req, boolean toDeposit) {
        StubStore.User u = req.requireLogin().user;
        long amount = StubStore.fen(req.require("amount"));
        if (amount <= 0) {
            return ApiHandler.fail("请输入正确的金额");
        }
        if ((toDeposit ? u.balance : u.deposit) < amount) {
            return ApiHandler.fail(toDeposit ? "余额不足" : "可用保证金不足");
        }
        u.balance += toDeposit ? -amount : amount;
        u.deposit += toDeposit ? amount : -amount;
        BizApi.checkSeller(req.store(), u);    // a waiting shop application may now have its deposit
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("balance", StubStore.yuan(u.balance));
        answer.addProperty("available_deposit", StubStore.yuan(u.deposit));
        return answer;
    }

    // ---- coupons ----

    /**
     * CouponList (login) → items[] {coupon_id, title, start_date, end_date, type, discount,
     * min_buy_amount, game, seller_uuid, claim_today (claimed by me today), isuse (my copy of it
     * is used), use_condition}: the coupon kinds not expired.
     */
    static JsonObject listClaimToday(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        JsonArray items = new JsonArray();
        for (StubStore.Coupon k : store.coupons()) {
            if (k.holderUuid != null || k.endDate.compareTo(store.today()) < 0) {
                continue;
            }
            boolean today = false;
            boolean used = false;
            for (StubStore.Coupon c : store.coupons()) {
                if (k.id.equals(c.kindId) && u.uuid.equals(c.holderUuid)) {
                    today |= c.claimDate.equals(store.today());
                    used |= !c.useDate.isEmpty();
                }
            }
            JsonObject o = couponJson(store, k);
            o.addProperty("coupon_id", k.id);
            o.addProperty("claim_today", today ? 1 : 0);
            o.addProperty("isuse", used ? 1 : 0);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** CouponClaimFragment.claimCoupon (login; coupon_id): one copy of a kind a day. */
    static JsonObject claim(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        String id = req.require("coupon_id");
        StubStore.Coupon kind = null;
        for (StubStore.Coupon c : store.coupons()) {
            if (c.id.equals(id) && c.holderUuid == null && c.endDate.compareTo(store.today()) >= 0) {
                kind = c;
            } else if (id.equals(c.kindId) && u.uuid.equals(c.holderUuid) && c.claimDate.equals(store.today())) {
                return ApiHandler.fail("今天已经领取过了");
            }
        }
        if (kind == null) {
            return ApiHandler.fail("优惠券不存在或已过期");
        }
        store.giveCoupon(u, kind, store.today());
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("msg", "领取成功");
        return answer;
    }

    /**
     * CouponListLoader (login; state: bits 1 unused, 2 used, 4 used or expired (DiscountCardPage's
     * "已使用" tab sends 4); user_coupon_ids when
     * UseCouponFragment asks for given ones; start/number) → items[] {user_coupon_id, title,
     * isexpire, start_date, end_date, type, discount, min_buy_amount, game, seller_uuid, claim,
     * use_date, use_condition}.
     */
    static JsonObject listMy(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        int state = req.getInt("state", 1 | 2 | 4);
        List<String> ids = req.get("user_coupon_ids") == null ? null : Arrays.asList(req.get("user_coupon_ids").split(","));
        JsonArray all = new JsonArray();
        for (StubStore.Coupon c : store.coupons()) {
            boolean expired = c.useDate.isEmpty() && c.endDate.compareTo(store.today()) < 0;
            int bit = !c.useDate.isEmpty() ? 2 | 4 : expired ? 4 : 1;  // 4: the "已使用" tab, used or expired
            if (u.uuid.equals(c.holderUuid) && (ids != null ? ids.contains(c.id) : (state & bit) != 0)) {
                JsonObject o = couponJson(store, c);
                o.addProperty("user_coupon_id", c.id);
                o.addProperty("isexpire", expired ? 1 : 0);
                o.addProperty("claim", 1);
                o.addProperty("use_date", c.useDate);
                all.add(o);
            }
        }
        JsonArray items = new JsonArray();
        GoodsApi.page(req, all.asList()).forEach(items::add);
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * CouponManager.requestCoupons (login; buyprice, game, category, dbno) → items[] {user_coupon_id,
     * discount_price, title, use_condition}: my coupons that this listing and price can use.
     */
    static JsonObject availableCoupons(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        StubStore.Product p = store.product(req.get("dbno", ""));
        if (p == null) {
            return ApiHandler.fail("商品不存在");
        }
        long price = StubStore.fen(req.require("buyprice"));
        JsonArray items = new JsonArray();
        for (StubStore.Coupon c : store.coupons()) {
            if (usableCoupon(store, u, c.id, p, price) != null) {
                JsonObject o = couponJson(store, c);
                o.addProperty("user_coupon_id", c.id);
                o.addProperty("discount_price", StubStore.yuan(c.discount));
                items.add(o);
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** u's coupon id if an order of p at price (fen) can use it: unused, not expired, game, seller and minimum fit. */
    static StubStore.Coupon usableCoupon(StubStore store, StubStore.User u, String id, StubStore.Product p, long price) {
        for (StubStore.Coupon c : store.coupons()) {
            if (c.id.equals(id) && u.uuid.equals(c.holderUuid) && c.useDate.isEmpty()
                    && c.endDate.compareTo(store.today()) >= 0 && (c.game.isEmpty() || c.game.equals(p.game))
                    && (c.sellerUuid.isEmpty() || c.sellerUuid.equals(p.sellerUuid)) && price >= c.minBuy) {
                return c;
            }
        }
        return null;
    }

    private static JsonObject couponJson(StubStore store, StubStore.Coupon c) {
        StubStore.Game g = c.game.isEmpty() ? null : store.game(c.game);
        JsonObject o = new JsonObject();
        o.addProperty("title", c.title);
        o.addProperty("start_date", c.startDate);
        o.addProperty("end_date", c.endDate);
        o.addProperty("type", c.type);
        o.addProperty("discount", StubStore.yuan(c.discount));
        o.addProperty("min_buy_amount", StubStore.yuan(c.minBuy));
        o.addProperty("game", c.game);
        o.addProperty("seller_uuid", c.sellerUuid);
        o.addProperty("use_condition", (c.minBuy > 0 ? "满" + StubStore.yuan(c.minBuy) + "元可用" : "无门槛")
                + (g == null ? "，全场通用" : "，限" + g.title));
        return o;
    }
}
