// Part of the stand-in for the app's backend (which can't be had here): bids (竞价/悬赏) — a buyer
// publishes what he wants, sellers quote on it with their goods deposit behind the quote, and the
// buyer buys the quote he picks (order/create_*_order with bbno + vote_uuid), which closes the bid.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BidApi {

    /** A quote holds this share of its price (at least 1 yuan) of the quoter's goods deposit. */
    static final int QUOTE_DEPOSIT_PERCENT = 10;

    public static class Quote {
        public String quoteUuid;    // the quoter (his studio's uuid when in one)
        public String userUuid;     // whose deposit is held
        public String seller;       // name shown
        public long price;          // fen
        public int saleType;        // SaleType ordinal: 0 goods, 1 DD
        public String finish = "0";
        public String content = "";
        public String quoteDate = "";
        public long deposit;        // fen held from the quoter's goods deposit
    }

    public static class Bid {
        public String bbno;
        public String buyerUuid;
        public String game;
        public String category;
        public String title;
        public long price;          // fen (悬赏价)
        public String region = "";
        public String server = "";
        public String role = "";
        public String zhenying = "";
        public String content = "";
        public String beginDate;
        public String endDate;
        public int state;           // 0 open, 1 closed by the buyer's pick, 2 cancelled
        public String chosenUuid = "";
        public String orderNo = "";
        public final List<Quote> quotes = new ArrayList<>();
    }

    private static final List<Bid> bids = new ArrayList<>();

    static void register(StubServer server) {
        server.route("bid/add", BidApi::add);
        server.route("bid/change", BidApi::change);
        server.route("bid/cancel", BidApi::cancel);
        server.route("bid/my", req -> list(req, 0));
        server.route("bid/my_quote_list", req -> list(req, 1));
        server.route("bid/list_other", req -> list(req, 2));
        server.route("bid/quote", req -> quote(req, false));
        server.route("bid/quote_change", req -> quote(req, true));
        server.route("bid/quote_delete", BidApi::quoteDelete);
        server.route("bid/list_quote", BidApi::listQuote);
    }

    public static synchronized List<Bid> bids() {
        return new ArrayList<>(bids);
    }

    public static synchronized Bid bid(String bbno) {
        for (Bid b : bids) {
            if (b.bbno.equals(bbno)) {
                return b;
            }
        }
        return null;
    }

    private static String quoterUuid(StubStore.User u) {
        return u.studioUuid.isEmpty() ? u.uuid : u.studioUuid;
    }

    /** BidEditor (login): jsondata BidData {title, unit_price, game, category, buyer_*, content} → bbno. */
    static synchronized JsonObject add(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        Bid b = new Bid();
        String error = fill(req, b, req.requireJson("jsondata"));
        if (error != null) {
            return ApiHandler.fail(error);
        }
        b.bbno = "BB" + req.store().nextId();
        b.buyerUuid = u.uuid;
        b.beginDate = req.store().nowText();
        b.endDate = req.store().now().plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        bids.add(b);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("bbno", b.bbno);
        return answer;
    }

    private static String fill(ApiRequest req, Bid b, JsonObject d) {
        String title = GoodsApi.str(d, "title").trim();
        long price = StubStore.fen(GoodsApi.str(d, "unit_price").isEmpty() ? "0" : GoodsApi.str(d, "unit_price"));
        if (title.isEmpty()) {
            return "标题不能为空";
        }
        if (price < 100) {
            return "悬赏价格不能小于1元";
        }
        if (req.store().category(GoodsApi.str(d, "game"), GoodsApi.str(d, "category")) == null) {
            return "游戏或分类不存在";
        }
        if (GoodsApi.str(d, "buyer_server").isEmpty() || GoodsApi.str(d, "buyer_role").isEmpty()) {
            return "请先添加游戏收货角色";
        }
        b.title = title;
        b.price = price;
        b.game = GoodsApi.str(d, "game");
        b.category = GoodsApi.str(d, "category");
        b.region = GoodsApi.str(d, "buyer_region");
        b.server = GoodsApi.str(d, "buyer_server");
        b.role = GoodsApi.str(d, "buyer_role");
        b.zhenying = GoodsApi.str(d, "buyer_zhenying");
        b.content = GoodsApi.str(d, "content");
        return null;
    }

    private static Bid mine(ApiRequest req, StubStore.User u) {
        Bid b = bid(req.require("bbno"));
        if (b == null || !b.buyerUuid.equals(u.uuid) || b.state == 2) {
            throw new ApiRequest.Refusal("悬赏不存在");
        }
        if (b.state != 0) {
            throw new ApiRequest.Refusal("悬赏已结束");
        }
        return b;
    }

    /** BidEditor (login): bbno + jsondata; only the owner, while the bid is open. */
    static synchronized JsonObject change(ApiRequest req) {
        Bid b = mine(req, req.requireLogin().user);
        Bid copy = new Bid();
        String error = fill(req, copy, req.requireJson("jsondata"));
        if (error != null) {
            return ApiHandler.fail(error);
        }
        fill(req, b, req.requireJson("jsondata"));
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("bbno", b.bbno);
        return answer;
    }

    /** BidEditor (login): bbno; the bid is withdrawn and every quote's deposit goes back. */
    static synchronized JsonObject cancel(ApiRequest req) {
        StubStore store = req.store();
        Bid b = mine(req, req.requireLogin().user);
        b.state = 2;
        for (Quote q : b.quotes) {
            store.findUser(q.userUuid).deposit += q.deposit;
            q.deposit = 0;
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("bbno", b.bbno);
        return answer;
    }

    /**
     * BidListPage (login; game, category): mode 0 my bids (bid/my), 1 bids I quoted on
     * (bid/my_quote_list), 2 other users' open bids (bid/list_other), newest first, paged by start/number.
     * An empty category means all.
     */
    static synchronized JsonObject list(ApiRequest req, int mode) {
        StubStore.User u = req.requireLogin().user;
        String game = req.get("game", "");
        String category = req.get("category", "");
        List<Bid> found = new ArrayList<>();
        for (int i = bids.size() - 1; i >= 0; i--) {
            Bid b = bids.get(i);
            if (b.state == 2 || (!game.isEmpty() && !game.equals(b.game))
                    || (!category.isEmpty() && !category.equals(b.category)
                    && !category.equals(req.store().category(b.game, b.category).top))) {
                continue;
            }
            boolean quoted = findQuote(b, quoterUuid(u)) != null;
            if ((mode == 0 && b.buyerUuid.equals(u.uuid)) || (mode == 1 && quoted)
                    || (mode == 2 && b.state == 0 && !b.buyerUuid.equals(u.uuid))) {
                found.add(b);
            }
        }
        JsonArray items = new JsonArray();
        for (Bid b : GoodsApi.page(req, found)) {
            items.add(toJson(req.store(), b));
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    private static JsonObject toJson(StubStore store, Bid b) {
        StubStore.User buyer = store.findUser(b.buyerUuid);
        JsonObject o = new JsonObject();
        o.addProperty("game", b.game);
        o.addProperty("category", b.category);
        o.addProperty("sale_type", "0");
        o.addProperty("dbno", b.bbno);
        o.addProperty("bbno", b.bbno);
        o.addProperty("title", b.title);
        o.addProperty("unit_price", StubStore.yuan(b.price));
        o.addProperty("state", b.state);
        o.addProperty("content", b.content);
        o.addProperty("begindate", b.beginDate);
        o.addProperty("enddate", b.endDate);
        o.addProperty("buyer_name", buyer == null ? "" : buyer.nickname);
        o.addProperty("buyer_region", b.region);
        o.addProperty("buyer_server", b.server);
        o.addProperty("buyer_zhenying", b.zhenying);
        o.addProperty("buyer_role", b.role);
        o.add("quotelists", quotes(store, b));
        return o;
    }

    private static JsonArray quotes(StubStore store, Bid b) {
        JsonArray list = new JsonArray();
        for (Quote q : b.quotes) {
            int done = 0;
            int cancelled = 0;
            for (StubStore.Order o : store.orders()) {
                done += q.userUuid.equals(o.sellerUuid) && o.state == 3 ? 1 : 0;
                cancelled += q.userUuid.equals(o.sellerUuid) && o.state == 100 ? 1 : 0;
            }
            JsonObject o = new JsonObject();
            o.addProperty("quote_uuid", q.quoteUuid);
            o.addProperty("seller", q.seller);
            o.addProperty("quote_price", StubStore.yuan(q.price));
            o.addProperty("quote_sale_type", q.saleType);
            o.addProperty("quote_finish", q.finish);
            o.addProperty("quote_content", q.content);
            o.addProperty("quote_date", q.quoteDate);
            o.addProperty("credit", done);
            o.addProperty("order_success", done);
            o.addProperty("order_cancel", cancelled);
            o.addProperty("deposit_nostock", StubStore.yuan(q.deposit));
            o.addProperty("deposit_complete", StubStore.yuan(q.deposit));
            o.addProperty("deposit_ddsafe", "0");
            list.add(o);
        }
        return list;
    }

    private static Quote findQuote(Bid b, String quoteUuid) {
        for (Quote q : b.quotes) {
            if (q.quoteUuid.equals(quoteUuid)) {
                return q;
            }
        }
        return null;
    }

    /**
     * QuoteEditor (login, sellers): jsondata QuoteData {bbno, sale_type, price, finish, seller,
     * content, category, game}. A quote holds QUOTE_DEPOSIT_PERCENT of its price (at least 1 yuan)
     * of the quoter's available goods deposit; without enough the quote is refused. One quote per
     * user and bid (quote_change edits it, moving the held deposit to the new price).
     */
    static synchronized JsonObject quote(ApiRequest req, boolean change) {
        StubStore.User u = req.requireLogin().user;
        JsonObject d = req.requireJson("jsondata");
        Bid b = bid(GoodsApi.str(d, "bbno"));
        if (b == null || b.state == 2) {
            return ApiHandler.fail("悬赏不存在");
        }
        if (b.state != 0) {
            return ApiHandler.fail("悬赏已结束");
        }
        if (!u.seller) {
            return ApiHandler.fail("请先开通卖家");
        }
        if (b.buyerUuid.equals(u.uuid)) {
            return ApiHandler.fail("不能给自己的悬赏报价");
        }
        long price = StubStore.fen(GoodsApi.str(d, "price").isEmpty() ? "0" : GoodsApi.str(d, "price"));
        if (price < 100) {
            return ApiHandler.fail("报价不能小于1元");
        }
        Quote q = findQuote(b, quoterUuid(u));
        if (change ? q == null : q != null) {
            return ApiHandler.fail(change ? "您还没有报价" : "您已报过价，请修改报价");
        }
        long need = Math.max(100, price * QUOTE_DEPOSIT_PERCENT / 100);
        long held = q == null ? 0 : q.deposit;
        if (u.deposit + held < need) {
            return ApiHandler.fail("可用商品保证金不足" + StubStore.yuan(need) + "元，请先充值保证金");
        }
        if (q == null) {
            q = new Quote();
            q.quoteUuid = quoterUuid(u);
            q.userUuid = u.uuid;
            b.quotes.add(q);
        }
        u.deposit += held - need;
        q.deposit = need;
        q.seller = GoodsApi.str(d, "seller").isEmpty() ? u.nickname : GoodsApi.str(d, "seller");
        q.price = price;
        q.saleType = GoodsApi.num(GoodsApi.str(d, "sale_type"), 0);
        q.finish = GoodsApi.str(d, "finish");
        q.content = GoodsApi.str(d, "content");
        q.quoteDate = req.store().nowText();
        return ApiHandler.ok();
    }

    /** QuoteEditor (login): bbno; my quote is withdrawn and its deposit goes back. */
    static synchronized JsonObject quoteDelete(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        Bid b = bid(req.require("bbno"));
        Quote q = b == null ? null : findQuote(b, quoterUuid(u));
        if (q == null) {
            return ApiHandler.fail("您还没有报价");
        }
        if (b.state != 0) {
            return ApiHandler.fail("悬赏已结束");
        }
        b.quotes.remove(q);
        u.deposit += q.deposit;
        return ApiHandler.ok();
    }

    /** QuoteListPage (login; game, category, bbno): the bid's quotes, for its owner only. */
    static synchronized JsonObject listQuote(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        Bid b = bid(req.require("bbno"));
        if (b == null || !b.buyerUuid.equals(u.uuid)) {
            return ApiHandler.fail("悬赏不存在");
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("quotelists", quotes(req.store(), b));
        return answer;
    }

    /**
     * order/create_jb_order or create_dd_order with bbno + vote_uuid in jsondata (OrderParams for a
     * Bid good): the bid's owner buys the picked quote at its price. The order goes to the quoter;
     * the bid closes and every quote's held deposit goes back.
     */
    static synchronized JsonObject createOrder(ApiRequest req, JsonObject d) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        Bid b = bid(GoodsApi.str(d, "bbno"));
        if (b == null || !b.buyerUuid.equals(u.uuid) || b.state == 2) {
            return ApiHandler.fail("悬赏不存在");
        }
        if (b.state != 0) {
            return ApiHandler.fail("悬赏已结束");
        }
        Quote q = findQuote(b, GoodsApi.str(d, "vote_uuid"));
        if (q == null) {
            return ApiHandler.fail("报价不存在");
        }
        if (d.has("amount") && StubStore.fen(GoodsApi.str(d, "amount")) != q.price) {
            return ApiHandler.fail("订单金额不对，应付" + StubStore.yuan(q.price) + "元");
        }
        StubStore.Order o = store.addOrder(u, store.findUser(q.userUuid), b.title, 0);
        o.qty = 1;
        o.unitPrice = q.price;
        o.amount = q.price;
        o.sellerIncome = q.price - (q.price * (q.saleType == 1 ? 10 : 5) + 9999) / 10000 * 100;
        o.createDate = store.nowText();
        o.data = d;
        b.state = 1;
        b.chosenUuid = q.quoteUuid;
        b.orderNo = o.orderNo;
        for (Quote other : b.quotes) {
            store.findUser(other.userUuid).deposit += other.deposit;
            other.deposit = 0;
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("orderno", o.orderNo);
        answer.addProperty("amount", StubStore.yuan(o.amount));
        return answer;
    }
}
