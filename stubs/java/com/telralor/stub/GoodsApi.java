// Part of the stand-in for the app's backend (which can't be had here): the goods endpoints — the
// listing lists (product/*, shop/list_recommend_seller), goods detail, the role-fit check, publishing
// (seller/add/*) and the seller's own listings — worked on StubStore's products.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class GoodsApi {

    /** Published fields never shown to buyers (the entrusted game account, PublishForm.addTradeParams). */
    private static final List<String> SECRET = Arrays.asList("game_account", "game_sub_account", "game_password",
            "items", "cdkeys");

    /** Product.state of a deleted listing (product/del_product); 0 off shelf, 1 on sale. */
    static final int STATE_DELETED = -1;

    static void register(StubServer server) {
        for (String list : new String[]{"product/jb_list", "product/jb_wp_list", "product/cdkey_list", "product/dd_list"}) {
            server.route(list, req -> {
                req.require("game");        // category codes repeat across games
                req.require("category");
                return goodsList(req);
            });
        }
        server.route("product/taocan_list", GoodsApi::taocanList);
        server.route("product/list_discount_product2", GoodsApi::goodsList);
        server.route("product/list_seller_product", GoodsApi::goodsList);
        server.route("shop/list_recommend_seller", GoodsApi::recommendSellers);
        server.route("product/get_product_param", GoodsApi::productParam);
        server.route("product/extra_dd_list", GoodsApi::extraDdList);
        server.route("product/get_wp_attribute", GoodsApi::wpAttributes);
        server.route("common/get_current_time", GoodsApi::currentTime);
        server.route("product/is_product_fit_for_me", GoodsApi::fitForMe);
        server.route("seller/add/add_jb", req -> publish(req, 0, true));
        server.route("seller/add/add_jb_wp", req -> publish(req, 0, false));
        server.route("seller/add/add_dd", req -> publish(req, 1, null));
        server.route("seller/add/add_dd_search", SellApi::publishDdSearch);
        server.route("seller/add/add_cdkey", req -> publish(req, 2, null));
        server.route("product/my_list", GoodsApi::myList);
        server.route("product/off_product", req -> changeState(req, 1, 0));
        server.route("product/re_online_product", req -> changeState(req, 0, 1));
        server.route("product/del_product", req -> changeState(req, -2, STATE_DELETED));
    }

    // ---- lists ----

    /**
     * The listing lists (ItemList, JbProductList, ProductCdkeyList, TradeListRequest, MallItemLoader,
     * DiscountList, SellerProductList; no login needed to browse): the listings on sale, filtered by
     * what the request names — game, category (or its top category; both required by the four
     * category lists, "" is all games for the discount and shop lists), seller_server/region/zhenying/
     * game_os (a listing without one fits any), zbtype, zhiye, item (in the title), taocan_id,
     * unit_price_min/max, seller_uuid, discount_type — sorted by sorttype (default newest first,
     * price, credit, finish) and paged by start/number when sent → items[] of productJson.
     */
    static JsonObject goodsList(ApiRequest req) {
        StubStore store = req.store();
        List<StubStore.Product> list = new ArrayList<>();
        for (StubStore.Product p : store.products()) {
            if (p.state == 1 && p.stock > 0 && fits(req, store, p)) {
                list.add(p);
            }
        }
        Collections.reverse(list);
        String sort = req.get("sorttype", "default");
        if (sort.equals("price")) {
            list.sort(Comparator.comparingLong(p -> p.price));
        } else if (sort.equals("credit")) {
            list.sort(Comparator.comparingInt((StubStore.Product p) -> credit(store, p.sellerUuid)).reversed());
        } else if (sort.equals("finish")) {
            list.sort(Comparator.comparingInt(p -> num(str(p.attrs, "finish"), Integer.MAX_VALUE)));
        }
        JsonArray items = new JsonArray();
        for (StubStore.Product p : page(req, list)) {
            items.add(productJson(store, p));
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    static boolean fits(ApiRequest req, StubStore store, StubStore.Product p) {
        StubStore.Category c = store.category(p.game, p.category);
        String category = req.get("category", "");
        long min = StubStore.fen(req.get("unit_price_min", "x"));
        long max = StubStore.fen(req.get("unit_price_max", "x"));
        String discount = req.get("discount_type");
        return same(req.get("game"), p.game) && same(req.get("seller_uuid"), p.sellerUuid)
                && (category.isEmpty() || category.equals(p.category) || (c != null && category.equals(c.top)))
                && same(req.get("seller_server"), p.server) && same(req.get("seller_region"), p.region)
                && same(req.get("seller_zhenying"), p.zhenying)
                && same(req.get("seller_game_os"), str(p.attrs, "seller_game_os"))
                && same(req.get("zbtype"), str(p.attrs, "zbtype")) && same(req.get("zhiye"), str(p.attrs, "zhiye"))
                && same(req.get("taocan_id"), str(p.attrs, "taocan_id"), false)
                && p.title.contains(req.get("item", ""))
                && (min < 0 || p.price >= min) && (max < 0 || p.price <= max)
                && (discount == null || (num(discount, 0) == 0 ? num(str(p.attrs, "discount_type"), 0) > 0
                        : discount.equals(str(p.attrs, "discount_type"))))
                && customFits(req, c, p);
    }

    /**
     * ConditionWPMatchResultFragment (customfilter=1): each condition of the category's InputUI
     * ("1_zblevel" → zblevel) the buyer filled in must equal the field the listing was published with.
     */
    private static boolean customFits(ApiRequest req, StubStore.Category c, StubStore.Product p) {
        if (!"1".equals(req.get("customfilter")) || c == null || c.raw == null || !c.raw.has("InputUI")
                || !c.raw.get("InputUI").isJsonObject()) {
            return true;
        }
        for (String label : c.raw.getAsJsonObject("InputUI").keySet()) {
            String name = label.substring(label.indexOf('_') + 1);
            String wanted = req.get(name, "");
            if (!wanted.isEmpty() && !wanted.equals(str(p.attrs, name))) {
                return false;
            }
        }
        return true;
    }

    /** Whether a filter value fits: no filter (empty, 全部) fits; a listing without the field fits. */
    private static boolean same(String wanted, String value) {
        return same(wanted, value, true);
    }

    private static boolean same(String wanted, String value, boolean emptyFits) {
        return wanted == null || wanted.isEmpty() || wanted.equals("全部") || wanted.equals(value)
                || (emptyFits && value.isEmpty());
    }

    /** The start/number page of list (BaseListLoader), or all of it. */
    static <T> List<T> page(ApiRequest req, List<T> list) {
        int start = Math.max(0, req.getInt("start", 0));
        int number = req.getInt("number", 0);
        int end = number > 0 ? Math.min(list.size(), start + number) : list.size();
        return start >= end ? new ArrayList<>() : list.subList(start, end);
    }

    /**
     * One listing as MallItemParser and the list loaders read it: dbno (also under "", ProductInfo's
     * remark), game, category, sale_type, category_type, title, unit_price, unit_qty, unit_name(2),
     * measure_qty, equiv_price, stock, minqty, sale_qty, state (2 = sold out), deposit_*, has_*, seller
     * fields, and whatever else the seller published (zb*, content, require, finish, taocan_*, ...).
     */
    static JsonObject productJson(StubStore store, StubStore.Product p) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : p.attrs.entrySet()) {
            if (!SECRET.contains(e.getKey())) {
                o.add(e.getKey(), e.getValue());
            }
        }
        StubStore.Category c = store.category(p.game, p.category);
        JsonObject param = c != null && c.raw != null && c.raw.has("Param") ? c.raw.getAsJsonObject("Param")
                : new JsonObject();
        boolean gold = c != null && c.categoryType == 1;
        o.addProperty("dbno", p.dbno);
        o.addProperty("", p.dbno);
        o.addProperty("game", p.game);
        o.addProperty("category", p.category);
        o.addProperty("sale_type", p.saleType);
        o.addProperty("category_type", c == null ? 0 : c.categoryType);
        o.addProperty("title", p.title);
        o.addProperty("content", p.content);
        o.addProperty("unit_price", StubStore.yuan(p.price));
        o.addProperty("stock", qty(p.stock));
        o.addProperty("sale_qty", String.valueOf(p.soldQty));
        o.addProperty("state", p.state == 1 && p.stock <= 0 ? 2 : p.state);
        o.addProperty("createdate", p.createDate);
        fill(o, "unit_qty", "1");
        fill(o, "unit_name", str(param, "unit_name"));
        fill(o, "minqty", "1");
        if (gold) {
            fill(o, "unit_name2", str(param, "unit_name2"));
            fill(o, "measure_qty", str(param, "measure_qty"));
            // 均价: yuan per unit_name (= measure_qty unit_name2), whatever ratio the seller sent
            o.addProperty("equiv_price", StubStore.yuan(Math.round(p.price / unitQty(p))));
        }
        if (p.saleType == 1) {
            fill(o, "finish_unit_name", str(param, "finish_unit_name"));
            fill(o, "finish_measure_qty", str(param, "finish_measure_qty"));
        }
        o.addProperty("deposit_nostock", StubStore.yuan(deposit(p, "has_deposit_nostock", 10)));
        o.addProperty("deposit_complete", StubStore.yuan(deposit(p, "has_deposit_complete", 20)));
        o.addProperty("deposit_ddsafe", StubStore.yuan(deposit(p, "has_deposit_ddsafe", 10)));
        o.addProperty("has_sale_discount", items(p.attrs, "buy_sale_discount_items").size() > 0 ? 1 : 0);
        o.addProperty("has_extra_deposit", items(p.attrs, "buy_extra_deposit_items").size() > 0 ? 1 : 0);
        o.addProperty("has_extra_dd", extraItems(p).size() > 0 ? 1 : 0);
        o.addProperty("seller_region", p.region);
        o.addProperty("seller_server", p.server);
        o.addProperty("seller_zhenying", p.zhenying);
        StubStore.User s = store.findUser(p.sellerUuid);
        o.addProperty("seller_uuid", p.sellerUuid);
        o.addProperty("seller", s == null ? "" : webName(s));
        o.addProperty("credit", String.valueOf(credit(store, p.sellerUuid)));
        o.addProperty("shop_active", s == null || s.shopActive ? 1 : 0);
        o.addProperty("seller_zhibo_platform", s == null ? "" : s.zhiboPlatform);
        o.addProperty("seller_zhibo_number", s == null ? "" : s.zhiboNumber);
        o.addProperty("zhibo_ing", OrderCareApi.sellerLive(store, p.sellerUuid));
        return o;
    }

    /** The deposit a flag of the listing promises: percent of the unit price, rounded up to whole yuan. */
    static long deposit(StubStore.Product p, String flag, int percent) {
        return "1".equals(str(p.attrs, flag)) ? (p.price * percent + 9999) / 10000 * 100 : 0;
    }

    /** A published list field (sent as JSON text, e.g. buy_sale_discount_items), [] when absent. */
    static JsonArray items(JsonObject attrs, String key) {
        JsonElement e = attrs.get(key);
        try {
            e = e != null && e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()) : e;
        } catch (RuntimeException x) {
            e = null;
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonArray extraItems(StubStore.Product p) {
        JsonArray a = items(p.attrs, "extra_upspeed_items");
        a.addAll(items(p.attrs, "extra_upwins_items"));
        return a;
    }

    /** A seller's credit: the orders it completed. */
    static int credit(StubStore store, String sellerUuid) {
        int n = 0;
        for (StubStore.Order o : store.orders()) {
            n += sellerUuid.equals(o.sellerUuid) && o.state == 3 ? 1 : 0;
        }
        return n;
    }

    static String webName(StubStore.User u) {
        return u.shopName.isEmpty() ? u.nickname : u.shopName;
    }

    /**
     * DDCustomTaocanListFragment / TaocanList (category, game): the packages of that category — the
     * catalog's taocan entries and those sellers' DD listings name → items[] {tcid, game, category,
     * content, detail}.
     */
    static JsonObject taocanList(ApiRequest req) {
        StubStore store = req.store();
        String game = req.require("game");
        String category = req.require("category");
        Map<String, String> packs = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();   // sellers' packages keep their detail
        StubStore.Category c = store.category(game, category);
        if (c != null && c.raw != null && c.raw.has("taocan")) {
            for (JsonElement e : c.raw.getAsJsonArray("taocan")) {
                packs.put(str(e.getAsJsonObject(), "taocan_id"), str(e.getAsJsonObject(), "taocan_title"));
            }
        }
        for (String[] t : SellApi.taocans(game, category)) {
            packs.put(t[0], t[1]);
            details.put(t[0], t[2]);
        }
        for (StubStore.Product p : store.products()) {
            if (p.game.equals(game) && p.category.equals(category) && !str(p.attrs, "taocan_id").isEmpty()) {
                packs.putIfAbsent(str(p.attrs, "taocan_id"), str(p.attrs, "taocan_title"));
            }
        }
        JsonArray items = new JsonArray();
        for (Map.Entry<String, String> e : packs.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("tcid", e.getKey());
            o.addProperty("game", game);
            o.addProperty("category", category);
            o.addProperty("content", e.getValue());
            o.addProperty("detail", details.getOrDefault(e.getKey(), ""));
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * RecommendedSellers (GET; game, type 1 DD / 0 other goods): the sellers with such listings on
     * sale in that game, most credit first → items[] {seller_uuid, webname, credit, order_success,
     * order_cancel}.
     */
    static JsonObject recommendSellers(ApiRequest req) {
        StubStore store = req.store();
        String game = req.get("game", "");
        boolean dd = "1".equals(req.get("type"));
        List<StubStore.User> sellers = new ArrayList<>();
        for (StubStore.Product p : store.products()) {
            StubStore.User s = store.findUser(p.sellerUuid);
            if (p.state == 1 && p.stock > 0 && same(game, p.game, false) && (p.saleType == 1) == dd
                    && s != null && !sellers.contains(s)) {
                sellers.add(s);
            }
        }
        sellers.sort(Comparator.comparingInt((StubStore.User s) -> credit(store, s.uuid)).reversed());
        JsonArray items = new JsonArray();
        for (StubStore.User s : sellers) {
            int cancelled = 0;
            for (StubStore.Order o : store.orders()) {
                cancelled += s.uuid.equals(o.sellerUuid) && o.state == 100 ? 1 : 0;
            }
            JsonObject o = new JsonObject();
            o.addProperty("seller_uuid", s.uuid);
            o.addProperty("webname", webName(s));
            o.addProperty("credit", String.valueOf(credit(store, s.uuid)));
            o.addProperty("order_success", String.valueOf(credit(store, s.uuid)));
            o.addProperty("order_cancel", String.valueOf(cancelled));
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    // ---- detail and buy checks ----

    /** A listing by the blank-key parameter (GoodsDetailFragment) or dbno; refused when gone. */
    static StubStore.Product requireProduct(ApiRequest req) {
        String dbno = req.get("", req.get("dbno", ""));
        StubStore.Product p = dbno.isEmpty() ? null : req.store().product(dbno);
        if (p == null || p.state == STATE_DELETED) {
            throw new ApiRequest.Refusal(dbno.isEmpty() ? "缺少参数: dbno" : "商品不存在");
        }
        return p;
    }

    /** GoodsDetailFragment / SellProductBaseFragment (blank key = dbno) → items_discount[], items_deposit[]. */
    static JsonObject productParam(ApiRequest req) {
        StubStore.Product p = requireProduct(req);
        JsonObject answer = ApiHandler.ok();
        answer.add("items_discount", items(p.attrs, "buy_sale_discount_items"));
        answer.add("items_deposit", items(p.attrs, "buy_extra_deposit_items"));
        return answer;
    }

    /** GoodsDetailFragment (login; blank key = dbno) → items[] {extra_type, extra_code, title, add_extra_percent, fail_peichang}. */
    static JsonObject extraDdList(ApiRequest req) {
        req.requireLogin();
        StubStore.Product p = requireProduct(req);
        JsonObject answer = ApiHandler.ok();
        answer.add("items", extraItems(p));
        return answer;
    }

    /** WpAttributeLoader (GET, login; dbno) → items[] {attribute_name, attribute_value}: the attrib_items the seller published. */
    static JsonObject wpAttributes(ApiRequest req) {
        req.requireLogin();
        StubStore.Product p = requireProduct(req);
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items(p.attrs, "attrib_items"));
        return answer;
    }

    /** GoodsDetailFragment.requestCurrentTime (GET) → cur_time "yyyy-MM-dd HH:mm:ss" of the store's clock. */
    static JsonObject currentTime(ApiRequest req) {
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("cur_time", req.store().nowText());
        return answer;
    }

    /**
     * BuyGoodsBaseFragment.checkProductFit (GET, login; dbno, game, seller_server (normal goods),
     * seller_zhenying, seller_game_os: the buyer's role) → status 1, or 0 with msg and error (1 no
     * role, 2 role doesn't fit) as onCheckError reads them.
     */
    static JsonObject fitForMe(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        StubStore.Product p = requireProduct(req);
        if (p.state != 1 || p.stock <= 0) {
            return ApiHandler.fail("商品已下架或已售完");
        }
        if (p.sellerUuid.equals(u.uuid)) {
            return ApiHandler.fail("不能购买自己的商品");
        }
        String game = req.get("game", "");
        int error = game.isEmpty() ? 1 : !game.equals(p.game) || !same(req.get("seller_server"), p.server)
                || !same(req.get("seller_zhenying"), p.zhenying)
                || !same(req.get("seller_game_os"), str(p.attrs, "seller_game_os")) ? 2 : 0;
        if (error != 0) {
            JsonObject f = ApiHandler.fail(error == 1 ? "请先创建角色信息" : "角色与商品的区服不符");
            f.addProperty("error", String.valueOf(error));
            return f;
        }
        return ApiHandler.ok();
    }

    // ---- publish and manage ----

    /**
     * PublishForm.sendRequest / CdKeyManager (login, sellers only): jsondata (buildPostData: title,
     * category, game, unit_price, stock, seller_server/region/zhenying, dbno when editing, and the
     * subclass fields, all kept) → dbno, is_enough_commodity_deposit, need_deposit. The category
     * must be one of the game's catalog with the sale type of the endpoint (add_jb: a game-currency
     * category, add_jb_wp: another normal one); a CD-key listing's stock
     * is the number of its keys (items).
     */
    static JsonObject publish(ApiRequest req, int saleType, Boolean gold) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        JsonObject d = req.requireJson("jsondata");
        if (!u.seller) {
            return ApiHandler.fail("您还没有开通卖家功能");
        }
        String game = str(d, "game");
        StubStore.Category c = store.category(game, str(d, "category"));
        if (c == null || c.saleType != saleType || (gold != null && gold != (c.categoryType == 1))) {
            return ApiHandler.fail("商品类别不存在");
        }
        String title = str(d, "title").trim();
        long price = StubStore.fen(str(d, "unit_price"));
        if (title.isEmpty()) {
            return ApiHandler.fail("请填写商品标题");
        }
        if (price <= 0) {
            return ApiHandler.fail("请填写正确的单价");
        }
        StubStore.Product p = null;
        if (!str(d, "dbno").isEmpty()) {
            p = store.product(str(d, "dbno"));
            if (p == null || !p.sellerUuid.equals(u.uuid) || p.state == STATE_DELETED) {
                return ApiHandler.fail("商品不存在");
            }
        }
        JsonArray keys = p == null ? new JsonArray() : items(p.attrs, "cdkeys");
        keys.addAll(items(d, "items"));
        double stock = saleType == 2 ? keys.size() : dbl(str(d, "stock"), saleType == 1 ? 1 : 0);
        if (stock <= 0) {
            return ApiHandler.fail(saleType == 2 ? "请添加CDKey" : "请填写库存");
        }
        String outOfLimits = SellApi.checkLimits(store, u, game, c.code, price, stock);
        if (outOfLimits != null) {
            return ApiHandler.fail(outOfLimits);
        }
        if (p == null) {
            p = store.addProduct(u, game, c.code, title, price, stock, "", "", "");
        }
        for (Map.Entry<String, JsonElement> e : d.entrySet()) {
            p.attrs.add(e.getKey(), e.getValue());
        }
        if (saleType == 2) {
            p.attrs.add("cdkeys", keys);
        }
        p.title = title;
        p.price = price;
        p.stock = stock;
        p.region = str(d, "seller_region");
        p.server = str(d, "seller_server");
        p.zhenying = str(d, "seller_zhenying");
        p.content = str(d, "content");
        long need = deposit(p, "has_deposit_nostock", 10) + deposit(p, "has_deposit_complete", 20)
                + deposit(p, "has_deposit_ddsafe", 10);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("dbno", p.dbno);
        answer.addProperty("is_enough_commodity_deposit", u.deposit >= need ? 1 : 0);
        answer.addProperty("need_deposit", StubStore.yuan(need));
        return answer;
    }

    /**
     * ProductList / ProductManagerFragment (login; game, "" for all; category, taocan_id when sent):
     * my listings, on sale, off shelf (state 0) and sold out (2) → items[] of productJson.
     */
    static JsonObject myList(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        Predicate<StubStore.Product> mine = p -> p.sellerUuid.equals(u.uuid) && p.state != STATE_DELETED
                && same(req.get("game"), p.game, false) && same(req.get("category"), p.category, false)
                && same(req.get("taocan_id"), str(p.attrs, "taocan_id"), false);
        JsonArray items = new JsonArray();
        for (StubStore.Product p : store.products()) {
            if (mine.test(p)) {
                items.add(productJson(store, p));
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * ProductDatailFgt (login; dbno): off_product 1 → 0, re_online_product 0 → 1 (with stock left),
     * del_product any → deleted, unless an order of it is still open.
     */
    static JsonObject changeState(ApiRequest req, int from, int to) {
        StubStore.User u = req.requireLogin().user;
        StubStore.Product p = requireProduct(req);
        if (!p.sellerUuid.equals(u.uuid)) {
            return ApiHandler.fail("商品不存在");
        }
        if (from >= 0 && p.state != from) {
            return ApiHandler.fail(from == 1 ? "商品不在出售中" : "商品不是下架状态");
        }
        if (to == 1 && p.stock <= 0) {
            return ApiHandler.fail("库存不足，请先编辑商品库存");
        }
        if (to == STATE_DELETED) {
            for (StubStore.Order o : req.store().orders()) {
                if (o.dbno.equals(p.dbno) && o.state >= 0 && o.state <= 2) {
                    return ApiHandler.fail("商品还有未完成的订单，不能删除");
                }
            }
        }
        p.state = to;
        return ApiHandler.ok();
    }

    // ---- helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static void fill(JsonObject o, String key, String value) {
        if (str(o, key).isEmpty()) {
            o.addProperty(key, value);
        }
    }

    /** How much of the goods one unit holds (the listing's unit_qty, else 1): stock counts in it. */
    static double unitQty(StubStore.Product p) {
        double q = dbl(str(p.attrs, "unit_qty"), 1);
        return q > 0 ? q : 1;
    }

    /** A quantity as the app shows it: 500, 0.5. */
    static String qty(double q) {
        return java.math.BigDecimal.valueOf(q).stripTrailingZeros().toPlainString();
    }

    static int num(String s, int def) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double dbl(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
