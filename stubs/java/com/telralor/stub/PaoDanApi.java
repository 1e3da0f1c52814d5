// Part of the stand-in for the app's backend (which can't be had here): the boosting order board
// (抛单/接单). A user publishes a board order (Paojiedan/add, edit, order2add) and pays its price
// (pay/get_pay_no type 5); a worker takes an open one by paying its deposits (type 6, or
// Paojiedan/jie_dan from the goods deposit); cancelling the take gives the deposit back.
package com.telralor.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class PaoDanApi {

    public static final int STATE_UNPAID = 0;
    public static final int STATE_OPEN = 1;     // paid, on the board
    public static final int STATE_TAKEN = 2;    // taken, the worker's deposits not yet paid (MyAllPaoDanGoodsView)
    public static final int STATE_DEPOSIT_PAID = 3;   // taken and the worker's deposits are held
    public static final int STATE_REMOVED = 100;

    public static class PaoDan {
        public String pjno;
        public String ownerUuid;
        public String orderNo = "";     // the store order it came from (order2add)
        public int sourceType;          // 1: from an order (订单转抛单)
        public int state = STATE_UNPAID;
        public JsonObject data = new JsonObject();  // PaoDanOrderJson as sent
        public String ext = "";         // ext_jsondata as sent
        public long price;              // fen
        public long depositComplete;    // fen
        public long depositDdsafe;      // fen
        public String createDate = "";
        public String workerUuid = "";
        public long heldDeposit;        // fen the worker paid to take it
        public String heldFrom = "";    // balancepay / depositpay
    }

    private static final List<PaoDan> dans = new ArrayList<>();

    static void register(StubServer server) {
        server.route("Paojiedan/add", req -> save(req, 0));
        server.route("Paojiedan/edit", req -> save(req, 1));
        server.route("Paojiedan/order2add", req -> save(req, 2));
        server.route("Paojiedan/dan_remove", PaoDanApi::remove);
        server.route("Paojiedan/list_all_dan", req -> list(req, false));
        server.route("Paojiedan/list_my_paodan", req -> list(req, true));
        server.route("Paojiedan/get_my_paodan_detail", PaoDanApi::detail);
        server.route("Paojiedan/jie_dan", PaoDanApi::jieDan);
        server.route("Paojiedan/jiedan_cancel", PaoDanApi::cancelTake);
        server.route("Paojiedan/change_dan_state", PaoDanApi::changeState);
    }

    public static synchronized List<PaoDan> dans() {
        return new ArrayList<>(dans);
    }

    public static synchronized PaoDan dan(String pjno) {
        for (PaoDan p : dans) {
            if (p.pjno.equals(pjno)) {
                return p;
            }
        }
        return null;
    }

    /**
     * PaoDanOrderRequest (login): jsondata PaoDanOrderJson, jsonver, ext_jsondata → pjno. add makes
     * an unpaid order; edit changes one of mine not yet taken (pjno in jsondata); order2add turns a
     * store order I sell or work on (orderno) into a board order.
     */
    static synchronized JsonObject save(ApiRequest req, int action) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        JsonObject d = req.requireJson("jsondata");
        PaoDan p;
        if (action == 1) {
            p = dan(GoodsApi.str(d, "pjno"));
            if (p == null || !p.ownerUuid.equals(u.uuid) || p.state == STATE_REMOVED) {
                return ApiHandler.fail("单子不存在");
            }
            if (p.state > STATE_OPEN) {
                return ApiHandler.fail("单子已被接，不能修改");
            }
        } else {
            p = new PaoDan();
        }
        String title = GoodsApi.str(d, "title").trim();
        long price = StubStore.fen(num(GoodsApi.str(d, "price")));
        if (title.isEmpty()) {
            return ApiHandler.fail("标题不能为空");
        }
        if (price <= 0) {
            return ApiHandler.fail("价格不能为0元");
        }
        if (store.game(GoodsApi.str(d, "game")) == null) {
            return ApiHandler.fail("游戏不存在");
        }
        if (action == 2) {
            StubStore.Order o = store.order(GoodsApi.str(d, "orderno"));
            if (o == null || !(u.uuid.equals(o.sellerUuid) || u.uuid.equals(o.workerUuid))) {
                return ApiHandler.fail("订单不存在");
            }
            p.orderNo = o.orderNo;
            p.sourceType = 1;
        } else if (GoodsApi.str(d, "buyer_server").isEmpty() || GoodsApi.str(d, "buyer_role").isEmpty()) {
            return ApiHandler.fail("区服和角色不能为空");
        }
        long complete = StubStore.fen(num(GoodsApi.str(d, "deposit_complete")));
        long ddsafe = StubStore.fen(num(GoodsApi.str(d, "deposit_ddsafe")));
        if (complete < 100 || ddsafe < 100) {
            return ApiHandler.fail("保证金不能小于1元");
        }
        p.data = d;
        p.ext = req.get("ext_jsondata", "");
        p.price = price;
        p.depositComplete = complete;
        p.depositDdsafe = ddsafe;
        if (action != 1) {
            p.pjno = "PJ" + store.nextId();
            p.ownerUuid = u.uuid;
            p.createDate = store.nowText();
            dans.add(p);
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("pjno", p.pjno);
        return answer;
    }

    private static String num(String s) {
        return s.isEmpty() ? "0" : s;
    }

    /** PaoDanOrderInfo.showCancelDialog (login): pjno; mine and not taken; a paid price goes back to the balance. */
    static synchronized JsonObject remove(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        PaoDan p = dan(req.require("pjno"));
        if (p == null || !p.ownerUuid.equals(u.uuid) || p.state == STATE_REMOVED) {
            return ApiHandler.fail("单子不存在");
        }
        if (p.state > STATE_OPEN) {
            return ApiHandler.fail("单子已被接，不能撤销");
        }
        if (p.state == STATE_OPEN) {
            u.balance += p.price;
        }
        p.state = STATE_REMOVED;
        return ApiHandler.ok();
    }

    /**
     * PaoDanListRequest (login; game, is_close): list_all_dan gives the board's open orders (paid,
     * not taken), or with is_close=1 the taken ones; list_my_paodan gives mine that are not removed.
     * Newest first.
     */
    static synchronized JsonObject list(ApiRequest req, boolean mine) {
        StubStore.User u = req.requireLogin().user;
        String game = req.get("game", "");
        boolean closed = "1".equals(req.get("is_close", ""));
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (int i = dans.size() - 1; i >= 0; i--) {
            PaoDan p = dans.get(i);
            if (p.state == STATE_REMOVED || (!game.isEmpty() && !game.equals(GoodsApi.str(p.data, "game")))) {
                continue;
            }
            boolean fits = mine ? p.ownerUuid.equals(u.uuid) : (closed ? p.state >= STATE_TAKEN : p.state == STATE_OPEN);
            if (fits) {
                items.add(toJson(req.store(), p));
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    private static JsonObject toJson(StubStore store, PaoDan p) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"game", "game_os", "category", "title", "buyer_role", "buyer_region",
                "buyer_server", "game_account", "game_password", "content", "require", "expire_date", "end_time",
                "is_use_jinbi"}) {
            o.addProperty(key, GoodsApi.str(p.data, key));
        }
        StubStore.User owner = store.findUser(p.ownerUuid);
        o.addProperty("pjno", p.pjno);
        o.addProperty("orderno", p.orderNo);
        o.addProperty("source_type", p.sourceType);
        o.addProperty("state", p.state);
        o.addProperty("webname", owner == null ? "" : owner.nickname);
        o.addProperty("buyer_uuid", p.ownerUuid);
        o.addProperty("price", StubStore.yuan(p.price));
        o.addProperty("finish", GoodsApi.num(GoodsApi.str(p.data, "finish"), 0));
        o.addProperty("dd_end_time", "");
        o.addProperty("deposit_complete", StubStore.yuan(p.depositComplete));
        o.addProperty("deposit_ddsafe", StubStore.yuan(p.depositDdsafe));
        o.addProperty("create_date", p.createDate);
        o.addProperty("buyer_lol_wins_point", GoodsApi.str(p.data, "wins"));
        if (!p.ext.isEmpty()) {
            try {
                o.add("ext_jsondata", JsonParser.parseString(p.ext));
            } catch (RuntimeException e) {
                o.addProperty("ext_jsondata", p.ext);
            }
        }
        return o;
    }

    /** MyPaoDanFgt (login; game, orderno or blank key = pjno): one of my board orders, fields at the top level. */
    static synchronized JsonObject detail(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String pjno = req.get("", "");
        String orderNo = req.get("orderno", "");
        for (PaoDan p : dans) {
            if (p.ownerUuid.equals(u.uuid) && p.state != STATE_REMOVED
                    && ((!pjno.isEmpty() && p.pjno.equals(pjno)) || (!orderNo.isEmpty() && p.orderNo.equals(orderNo)))) {
                JsonObject answer = toJson(req.store(), p);
                answer.addProperty("status", 1);
                return answer;
            }
        }
        return ApiHandler.fail("单子不存在");
    }

    private static PaoDan takeable(StubStore.User u, String pjno) {
        PaoDan p = dan(pjno);
        if (p == null || p.state == STATE_REMOVED || p.state == STATE_UNPAID) {
            throw new ApiRequest.Refusal("单子不存在");
        }
        if (p.state >= STATE_TAKEN) {
            throw new ApiRequest.Refusal("该单已被接");
        }
        if (p.ownerUuid.equals(u.uuid)) {
            throw new ApiRequest.Refusal("不能接自己的单子");
        }
        if (!u.worker && !u.seller) {
            throw new ApiRequest.Refusal("请先开通接单功能");
        }
        return p;
    }

    private static void take(PaoDan p, StubStore.User u, long amount, String from) {
        p.state = STATE_DEPOSIT_PAID;
        p.workerUuid = u.uuid;
        p.heldDeposit = amount;
        p.heldFrom = from;
    }

    /** PaoDanOrderInfo.requestTakeOrder (login): pjno; the deposits come out of the available goods deposit. */
    static synchronized JsonObject jieDan(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        PaoDan p = takeable(u, req.require("pjno"));
        long need = p.depositComplete + p.depositDdsafe;
        if (u.deposit < need) {
            return ApiHandler.fail("可用商品保证金不足" + StubStore.yuan(need) + "元");
        }
        u.deposit -= need;
        take(p, u, need, "depositpay");
        return ApiHandler.ok();
    }

    private static void release(StubStore store, PaoDan p) {
        StubStore.User w = store.findUser(p.workerUuid);
        if (p.heldFrom.equals("depositpay")) {
            w.deposit += p.heldDeposit;
        } else {
            w.balance += p.heldDeposit;
        }
        p.state = STATE_OPEN;
        p.workerUuid = "";
        p.heldDeposit = 0;
        p.heldFrom = "";
    }

    /** JieDanGoodsDetailFragment.cancelOrder (login): pjno; my take ends, the deposit goes back, the order is open again. */
    static synchronized JsonObject cancelTake(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        PaoDan p = dan(req.require("pjno"));
        if (p == null || p.state < STATE_TAKEN || !p.workerUuid.equals(u.uuid)) {
            return ApiHandler.fail("您没有接这个单子");
        }
        release(req.store(), p);
        return ApiHandler.ok();
    }

    /** PayGoodsFragment after a failed JieDan payment (login): blank key = pjno, state=1 — my take, if any, is undone. */
    static synchronized JsonObject changeState(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        PaoDan p = dan(req.get("", ""));
        if (p == null) {
            return ApiHandler.fail("单子不存在");
        }
        if (req.getInt("state", -1) == STATE_OPEN && p.state >= STATE_TAKEN && p.workerUuid.equals(u.uuid)) {
            release(req.store(), p);
        }
        return ApiHandler.ok();
    }

    /**
     * pay/get_pay_no type 5 (PaoDan: the owner pays the price; orderno = pjno) and 6 (JieDan: a worker
     * pays the deposits of an open order and takes it). balancepay / depositpay pay at once; other
     * channels only get a payno and nothing changes.
     */
    static synchronized JsonObject pay(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        String payment = req.require("payment");
        long amount = StubStore.fen(req.require("amount"));
        int type = req.getInt("type", 0);
        PaoDan p = dan(req.require("orderno"));
        long due;
        if (type == 5) {
            if (p == null || !p.ownerUuid.equals(u.uuid) || p.state == STATE_REMOVED) {
                return ApiHandler.fail("单子不存在");
            }
            if (p.state != STATE_UNPAID) {
                return ApiHandler.fail("单子已支付");
            }
            due = p.price;
        } else {
            p = takeable(u, req.require("orderno"));
            due = p.depositComplete + p.depositDdsafe;
        }
        if (amount != due) {
            return ApiHandler.fail("支付金额不对，应付" + StubStore.yuan(due) + "元");
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("payno", "PN" + store.nextId());
        answer.addProperty("orderno", p.pjno);
        if (!payment.equals("balancepay") && !payment.equals("depositpay")) {
            answer.addProperty("alipay_url", "");
            answer.addProperty("alipay_callback_url", "");
            return answer;
        }
        boolean fromBalance = payment.equals("balancepay");
        if ((fromBalance ? u.balance : u.deposit) < amount) {
            return ApiHandler.fail(fromBalance ? "余额不足" : "保证金不足");
        }
        if (fromBalance) {
            u.balance -= amount;
        } else {
            u.deposit -= amount;
        }
        if (type == 5) {
            p.state = STATE_OPEN;
        } else {
            take(p, u, amount, payment);
        }
        return answer;
    }
}
