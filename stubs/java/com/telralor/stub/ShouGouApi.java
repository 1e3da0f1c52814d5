// Part of the stand-in for the app's backend (which can't be had here): the platform's buy orders
// (收购/收金). The platform (and users, shougou/add_shougou_info) post what they want to buy at a
// rate; a seller sells into one (shougou/sell_to_platform), which makes an order to deliver and
// lowers the quantity still wanted.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ShouGouApi {

    public static class ShouGou {
        public String sgno;
        public String buyerUuid;    // shougou_uuid
        public String game;
        public String category;
        public String title;
        public String region = "";
        public String server = "";
        public String zhenying = "";
        public String role = "";
        public String unitPrice;    // yuan per share of unit_qty goods units (the app shows "1=<qty/price><unit>")
        public String unitQty;
        public String unitName;
        public long totalQty;       // still wanted
        public int state = 1;       // 1 buying, 2 done
        public String createDate = "";
        public String endDate = "";
    }

    private static final List<ShouGou> items = new ArrayList<>();
    private static boolean seeded;

    static void register(StubServer server) {
        server.route("shougou/get_shougou_info", ShouGouApi::list);
        server.route("shougou/sell_to_platform", ShouGouApi::sell);
        server.route("shougou/add_shougou_info", ShouGouApi::add);
    }

    /** The platform's own buying account and its seed buy orders (wow gold, dnf game coins). */
    static synchronized StubStore.User platform(StubStore store) {
        StubStore.User p = store.findUser("platform");
        if (p == null) {
            p = store.addUser("platform", "platform-" + store.nextId(), "平台收购", "13800000009");
        }
        if (!seeded) {
            seeded = true;
            add(store, p, "wow", "1", "收魔兽世界金币", "电信区", "白银之手", "联盟", "10", "1", "万金", 500);
            add(store, p, "dnf", "1", "收地下城游戏币", "", "", "", "2", "1", "百万", 20);
        }
        return p;
    }

    public static synchronized List<ShouGou> items(StubStore store) {
        platform(store);
        return new ArrayList<>(items);
    }

    private static ShouGou add(StubStore store, StubStore.User buyer, String game, String category, String title,
            String region, String server, String zhenying, String unitPrice, String unitQty, String unitName, long total) {
        ShouGou s = new ShouGou();
        s.sgno = "SG" + store.nextId();
        s.buyerUuid = buyer.uuid;
        s.game = game;
        s.category = category;
        s.title = title;
        s.region = region;
        s.server = server;
        s.zhenying = zhenying;
        s.unitPrice = unitPrice;
        s.unitQty = unitQty;
        s.unitName = unitName;
        s.totalQty = total;
        s.createDate = store.nowText();
        s.endDate = store.now().plusDays(30).toLocalDate().toString() + " 23:59:59";
        items.add(s);
        return s;
    }

    /** SelectDetailForShouJinFgt / ShouGouInfoLoader (login; game, category): buy orders still buying. */
    static synchronized JsonObject list(ApiRequest req) {
        req.requireLogin();
        platform(req.store());
        String game = req.get("game", "");
        String category = req.get("category", "");
        JsonArray list = new JsonArray();
        for (ShouGou s : items) {
            if (s.state != 1 || (!game.isEmpty() && !game.equals(s.game)) || (!category.isEmpty() && !category.equals(s.category))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("sgno", s.sgno);
            o.addProperty("shougou_uuid", s.buyerUuid);
            o.addProperty("title", s.title);
            o.addProperty("category", s.category);
            o.addProperty("state", String.valueOf(s.state));
            o.addProperty("unit_price", s.unitPrice);
            o.addProperty("unit_qty", s.unitQty);
            o.addProperty("shougou_total_qty", String.valueOf(s.totalQty));
            o.addProperty("unit_name", s.unitName);
            o.addProperty("zhenying", s.zhenying);
            o.addProperty("server", s.server);
            o.addProperty("region", s.region);
            o.addProperty("game", s.game);
            o.addProperty("createdate", s.createDate);
            o.addProperty("enddate", s.endDate);
            list.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", list);
        return answer;
    }

    /**
     * SellProductToPlatformFgt (login): sgno, buyer_uuid, qty, seller, seller_income, trade_type
     * (1 entrusted: game_account, game_sub_account, game_password, seller_role). At most the quantity
     * still wanted; the income is qty × unit_price / unit_qty yuan. An order (paid by the buyer, to
     * be delivered by the seller) is made and the wanted quantity goes down.
     */
    static synchronized JsonObject sell(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        platform(store);
        ShouGou s = null;
        for (ShouGou x : items) {
            if (x.sgno.equals(req.require("sgno"))) {
                s = x;
            }
        }
        if (s == null || s.state != 1 || !s.buyerUuid.equals(req.get("buyer_uuid", ""))) {
            return ApiHandler.fail("收购单不存在");
        }
        if (s.buyerUuid.equals(u.uuid)) {
            return ApiHandler.fail("不能卖给自己");
        }
        long qty = GoodsApi.num(req.require("qty"), 0);
        if (qty <= 0) {
            return ApiHandler.fail("请输入出售数量");
        }
        if (qty > s.totalQty) {
            return ApiHandler.fail("出售数量超过收购数量，最多还收" + s.totalQty + s.unitName);
        }
        if ("1".equals(req.get("trade_type", "0")) && (req.get("game_account", "").isEmpty()
                || req.get("game_password", "").isEmpty())) {
            return ApiHandler.fail("委托信息有误");
        }
        long income = Math.round(qty * StubStore.fen(s.unitPrice) / Double.parseDouble(s.unitQty));
        StubStore.Order o = store.addOrder(store.findUser(s.buyerUuid), u, s.title, 1);
        o.qty = (int) qty;
        o.unitPrice = income / Math.max(1, qty);
        o.amount = income;
        o.sellerIncome = income;
        o.createDate = store.nowText();
        o.payDate = o.createDate;
        o.payment = "platform";
        o.data.addProperty("sgno", s.sgno);
        o.data.addProperty("trade_type", req.get("trade_type", "0"));
        s.totalQty -= qty;
        if (s.totalQty == 0) {
            s.state = 2;
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("orderno", o.orderNo);
        return answer;
    }

    /**
     * PublishShouGouProductFgt (login): shougou_uuid, game, title, category, region, server,
     * zhenying, shougou_role, unit_price, unit_qty, unit_name, shougou_total_qty, shougou_time → sgno.
     */
    static synchronized JsonObject add(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        platform(store);
        String game = req.require("game");
        if (store.category(game, req.require("category")) == null) {
            return ApiHandler.fail("游戏或分类不存在");
        }
        String title = req.get("title", "").trim();
        long total = GoodsApi.num(req.get("shougou_total_qty", ""), 0);
        if (title.isEmpty()) {
            return ApiHandler.fail("标题不能为空");
        }
        if (StubStore.fen(req.get("unit_price", "").isEmpty() ? "0" : req.get("unit_price", "")) <= 0
                || StubStore.fen(req.get("unit_qty", "").isEmpty() ? "0" : req.get("unit_qty", "")) <= 0) {
            return ApiHandler.fail("收购比例不对");
        }
        if (total <= 0) {
            return ApiHandler.fail("收购数量不能为0");
        }
        ShouGou s = add(store, u, game, req.get("category"), title, req.get("region", ""), req.get("server", ""),
                req.get("zhenying", ""), req.get("unit_price"), req.get("unit_qty"), req.get("unit_name", ""), total);
        s.role = req.get("shougou_role", "");
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("sgno", s.sgno);
        return answer;
    }
}
