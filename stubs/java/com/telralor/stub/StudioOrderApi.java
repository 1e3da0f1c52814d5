// Part of the stand-in for the app's backend (which can't be had here): handing a paid DD order on —
// subcontracting it (派单) to another user, who accepts or refuses it, cancelling that, and a studio
// owner distributing an order to a studio member — plus the user detail the order screens show for
// the other side, worked on StubStore's orders.
package com.telralor.stub;

import com.google.gson.JsonObject;

public class StudioOrderApi {

    static void register(StubServer server) {
        server.route("studioMage/subcontract_order2", StudioOrderApi::subcontract);
        server.route("studioMage/accept_subcontract_order", StudioOrderApi::accept);
        server.route("order/cancel_subcontract_order", StudioOrderApi::cancel);
        server.route("studioMage/distribute_order", StudioOrderApi::distribute);
        server.route("user/get_user_detail_info_by_uuid", StudioOrderApi::userDetail);
        server.route("cdkey/get_order_cdkey", StudioOrderApi::orderCdkey);
    }

    /** orderJson's hand-on fields as OrderInfo.load reads them (deal_type 1 distributed, 2 subcontracted). */
    static void addFields(StubStore store, StubStore.Order o, JsonObject j) {
        StubStore.User sub = o.subcontractUuid.isEmpty() ? null : store.findUser(o.subcontractUuid);
        j.addProperty("deal_type", o.dealType);
        j.addProperty("studio_member_uuid", o.studioMemberUuid);
        j.addProperty("subcontract_uuid", o.subcontractUuid);
        j.addProperty("subcontract_userid", sub == null ? "" : sub.phone);
        j.addProperty("subcontract_state", o.subcontractState);
        j.addProperty("subcontract_apply_time", o.subcontractApplyTime);
        j.addProperty("subcontract_income", StubStore.yuan(o.subcontractIncome));
        j.addProperty("subcontract_deposit_ddsafe", StubStore.yuan(o.subcontractDdsafe));
        j.addProperty("subcontract_deposit_complete", StubStore.yuan(o.subcontractComplete));
    }

    /** Whether u handles o for its seller: the accepted (or asked) subcontractor or the studio member. */
    static boolean handles(StubStore.Order o, StubStore.User u) {
        return (u.uuid.equals(o.subcontractUuid) && (o.subcontractState == 1 || o.subcontractState == 2))
                || u.uuid.equals(o.studioMemberUuid);
    }

    private static StubStore.Order ownOrder(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        StubStore.Order o = req.store().order(req.require("orderno"));
        if (o == null || !u.uuid.equals(o.sellerUuid)) {
            throw new ApiRequest.Refusal("订单不存在");
        }
        return o;
    }

    private static long money(ApiRequest req, String name) {
        String v = req.get(name, "").trim();
        return v.isEmpty() ? 0 : StubStore.fen(v);     // -1 when not a sum of money
    }

    /**
     * SubcontractOrderFgt (the order's seller; orderno, buyer_uuid, subcontractuserid = the other
     * user's phone or login name, subcontract_income ≤ the seller's income, subcontract_deposit_ddsafe /
     * _complete ≥ 0): a paid DD order nobody took yet goes to that user to accept (subcontract_state 1).
     */
    static JsonObject subcontract(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Order o = ownOrder(req);
        StubStore.User owner = req.session().user;
        StubStore.User sub = store.findUser(req.require("subcontractuserid").trim());
        long income = money(req, "subcontract_income");
        long ddsafe = money(req, "subcontract_deposit_ddsafe");
        long complete = money(req, "subcontract_deposit_complete");
        StubStore.Product p = store.product(o.dbno);
        if (p == null || p.saleType != 1) {
            return ApiHandler.fail("只有代练订单可以外派");
        }
        if (o.state != 1 || o.taken) {
            return ApiHandler.fail(o.state == 1 ? "订单已接单，不能外派" : "订单不是待处理状态");
        }
        if (o.subcontractState == 1 || o.subcontractState == 2) {
            return ApiHandler.fail("订单已外派");
        }
        if (sub == null) {
            return ApiHandler.fail("外派账号不存在");
        }
        if (sub == owner || sub.uuid.equals(o.buyerUuid)) {
            return ApiHandler.fail(sub == owner ? "不能外派给自己" : "不能外派给买家");
        }
        if (income <= 0 || income > o.sellerIncome) {
            return ApiHandler.fail("外派价格须大于0且不大于实际所得");
        }
        if (ddsafe < 0 || complete < 0) {
            return ApiHandler.fail("保证金不能小于0");
        }
        o.dealType = 2;
        o.subcontractUuid = sub.uuid;
        o.subcontractState = 1;
        o.subcontractApplyTime = store.nowText();
        o.subcontractIncome = income;
        o.subcontractDdsafe = ddsafe;
        o.subcontractComplete = complete;
        o.history.add(store.nowText() + " " + o.state + " 外派给 " + sub.userid);
        return ApiHandler.ok();
    }

    /**
     * SellerOrderDetailFgt.confirmAccept (the asked user; orderno, accept 2 accept / 3 refuse): on
     * accepting, the deposits asked for are held from the user's goods deposit and the order counts
     * as taken by them; a refusal lets the seller subcontract it again.
     */
    static JsonObject accept(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        StubStore.Order o = store.order(req.require("orderno"));
        if (o == null || !u.uuid.equals(o.subcontractUuid)) {
            return ApiHandler.fail("订单不存在");
        }
        if (o.subcontractState != 1 || o.state != 1) {
            return ApiHandler.fail("外派单已处理");
        }
        String answer = req.require("accept");
        if (answer.equals("3")) {
            o.subcontractState = 3;
            o.history.add(store.nowText() + " " + o.state + " 拒绝外派");
            return ApiHandler.ok();
        }
        if (!answer.equals("2")) {
            return ApiHandler.fail("参数不对: accept");
        }
        long held = o.subcontractDdsafe + o.subcontractComplete;
        if (u.deposit < held) {
            return ApiHandler.fail("可用商品保证金不足，需要" + StubStore.yuan(held) + "元");
        }
        u.deposit -= held;
        o.subcontractState = 2;
        o.taken = true;
        o.history.add(store.nowText() + " " + o.state + " 接受外派");
        return ApiHandler.ok();
    }

    /**
     * SubcontractOrderFgt.cancelSubcontract (the seller; orderno, detain_subcontract 1/0): the order
     * comes back to the seller untaken; held deposits go back to the subcontractor, or with
     * detain_subcontract=1 (an accepted one) to the seller's balance.
     */
    static JsonObject cancel(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Order o = ownOrder(req);
        if (o.subcontractState != 1 && o.subcontractState != 2) {
            return ApiHandler.fail("订单没有外派");
        }
        if (o.state != 1) {
            return ApiHandler.fail("订单不是进行中状态");
        }
        StubStore.User sub = store.findUser(o.subcontractUuid);
        if (o.subcontractState == 2) {
            long held = o.subcontractDdsafe + o.subcontractComplete;
            if ("1".equals(req.get("detain_subcontract"))) {
                store.findUser(o.sellerUuid).balance += held;
            } else {
                sub.deposit += held;
            }
            o.taken = false;
        }
        o.dealType = 0;
        o.subcontractUuid = "";
        o.subcontractState = 0;
        o.subcontractIncome = 0;
        o.subcontractDdsafe = 0;
        o.subcontractComplete = 0;
        o.history.add(store.nowText() + " " + o.state + " 取消外派");
        return ApiHandler.ok();
    }

    /** On receipt (OrderApi.receive): an accepted subcontractor gets its income out of the seller's, and its deposits back. */
    static void settle(StubStore store, StubStore.Order o) {
        if (o.dealType == 2 && o.subcontractState == 2) {
            StubStore.User sub = store.findUser(o.subcontractUuid);
            store.findUser(o.sellerUuid).balance -= o.subcontractIncome;
            sub.balance += o.subcontractIncome;
            sub.deposit += o.subcontractDdsafe + o.subcontractComplete;
        }
    }

    /**
     * DistributeOrderToStudioMemberFgt (a studio owner's order; orderno, memberuuid of a member of the
     * owner's studio): the member handles the paid order (deal_type 1).
     */
    static JsonObject distribute(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Order o = ownOrder(req);
        StubStore.User owner = req.session().user;
        StubStore.User member = store.findUser(req.require("memberuuid"));
        if (member == null || member == owner || !owner.uuid.equals(member.studioUuid)) {
            return ApiHandler.fail("不是您工作室的成员");
        }
        if (o.state != 1) {
            return ApiHandler.fail("订单不是待处理状态");
        }
        if (o.subcontractState == 1 || o.subcontractState == 2) {
            return ApiHandler.fail("订单已外派");
        }
        o.dealType = 1;
        o.studioMemberUuid = member.uuid;
        o.history.add(store.nowText() + " " + o.state + " 分配给 " + member.userid);
        return ApiHandler.ok();
    }

    /** UserDetailLoader (login; uuid) → nickname, userid, phone. */
    static JsonObject userDetail(ApiRequest req) {
        req.requireLogin();
        StubStore.User u = req.store().findUser(req.require("uuid"));
        if (u == null) {
            return ApiHandler.fail("用户不存在");
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("nickname", u.nickname);
        answer.addProperty("userid", u.userid);
        answer.addProperty("phone", u.phone);
        return answer;
    }

    /**
     * CDKeyDetailFgt via OrderCdkeyLoader (either side; orderno) → cdkey: the keys of a paid CD-key
     * order, encrypted as the seller published them (CryptoUtil), one line each. A paid order is
     * given the listing's first qty unsold keys the first time; a key keeps the orderno it went to.
     */
    static JsonObject orderCdkey(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Order o = OrderApi.requireOrder(req, "any");
        StubStore.Product p = store.product(o.dbno);
        if (p == null || p.saleType != 2) {
            return ApiHandler.fail("不是CDKey订单");
        }
        if (o.state == 0 || o.state == 100) {
            return ApiHandler.fail(o.state == 0 ? "订单未付款" : "订单已取消");
        }
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement e : GoodsApi.items(p.attrs, "cdkeys")) {
            if (o.orderNo.equals(GoodsApi.str(e.getAsJsonObject(), "orderno"))) {
                keys.add(GoodsApi.str(e.getAsJsonObject(), "cdkey"));
            }
        }
        for (com.google.gson.JsonElement e : GoodsApi.items(p.attrs, "cdkeys")) {
            if (keys.size() < o.qty && GoodsApi.str(e.getAsJsonObject(), "orderno").isEmpty()) {
                e.getAsJsonObject().addProperty("orderno", o.orderNo);
                keys.add(GoodsApi.str(e.getAsJsonObject(), "cdkey"));
            }
        }
        if (keys.isEmpty()) {
            return ApiHandler.fail("CDKey已发完，请联系卖家");
        }
        java.util.Base64.Decoder dec = java.util.Base64.getDecoder();
        StringBuilder text = new StringBuilder();
        for (String k : keys) {
            text.append(text.length() == 0 ? "" : "\n").append(new String(dec.decode(k), java.nio.charset.StandardCharsets.UTF_8));
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("cdkey", java.util.Base64.getEncoder().encodeToString(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return answer;
    }
}
