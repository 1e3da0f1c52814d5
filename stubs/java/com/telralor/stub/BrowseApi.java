// Part of the stand-in for the app's backend (which can't be had here): the custom DD search over
// the sub-items (pid) of StubStore's DD listings — custom/get_match_list, get_match_detail,
// get_items_by_dbno — and the app's click and no-stock reports (applog/*), kept in the store.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrowseApi {

    static void register(StubServer server) {
        server.route("custom/get_match_list", BrowseApi::matchList);
        server.route("custom/get_match_detail", BrowseApi::matchDetail);
        server.route("custom/get_items_by_dbno", BrowseApi::itemsByDbno);
        server.route("applog/log_channel_click", req -> appLog(req, req.session(), "log_channel_click", "game", "category", "title"));
        server.route("applog/log_nostock", req -> appLog(req, req.requireLogin(), "log_nostock", "game", "game_string", "category",
                "title", "product", "server", "zhenying"));
    }

    /**
     * MatchList (CustomWPMatchResultFragment; game, category, pids "601,602", sorttype, seller_*,
     * seller_uuid, need_user_range + start_qty/target_qty): the DD listings on sale whose published
     * items hold any of the pids → items[] of GoodsApi.productJson plus dditems (the matching items),
     * match_count, and unit_price = what those items cost (a ranged item, e.g. 0-50 胜点, counts only
     * the part of the buyer's range it covers).
     */
    static JsonObject matchList(ApiRequest req) {
        StubStore store = req.store();
        req.require("game");
        req.require("category");
        List<String> pids = pids(req);
        List<StubStore.Product> found = new ArrayList<>();
        List<JsonObject> rows = new ArrayList<>();
        for (StubStore.Product p : store.products()) {
            if (p.state != 1 || p.stock <= 0 || p.saleType != 1 || !GoodsApi.fits(req, store, p)) {
                continue;
            }
            JsonArray matched = matched(req, p, pids);
            if (matched.size() > 0) {
                JsonObject o = GoodsApi.productJson(store, p);
                o.add("dditems", matched);
                o.addProperty("match_count", matched.size());
                o.addProperty("unit_price", StubStore.yuan(total(matched, "price")));
                found.add(p);
                rows.add(o);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            order.add(i);     // newest first
        }
        String sort = req.get("sorttype", "default");
        if (sort.equals("price")) {
            order.sort(Comparator.comparingLong(i -> StubStore.fen(GoodsApi.str(rows.get(i), "unit_price"))));
        } else if (sort.equals("finish")) {
            order.sort(Comparator.comparingLong(i -> total(rows.get(i).getAsJsonArray("dditems"), "finish")));
        } else if (sort.equals("credit")) {
            order.sort(Comparator.comparingInt((Integer i) -> GoodsApi.credit(store, found.get(i).sellerUuid)).reversed());
        }
        JsonArray items = new JsonArray();
        for (int i : GoodsApi.page(req, order)) {
            items.add(rows.get(i));
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * MatchList.loadDetail (dbno, pids, need_user_range..., seller_server) → title, order_success,
     * order_cancel, seller_qq / seller_weixin (encrypted as CryptoUtil reads them), dditems.
     */
    static JsonObject matchDetail(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Product p = GoodsApi.requireProduct(req);
        StubStore.User seller = store.findUser(p.sellerUuid);
        int cancelled = 0;
        for (StubStore.Order o : store.orders()) {
            cancelled += p.sellerUuid.equals(o.sellerUuid) && o.state == 100 ? 1 : 0;
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("title", p.title);
        answer.addProperty("order_success", String.valueOf(GoodsApi.credit(store, p.sellerUuid)));
        answer.addProperty("order_cancel", String.valueOf(cancelled));
        answer.addProperty("seller_qq", encrypt(seller == null ? "" : seller.qq));
        answer.addProperty("seller_weixin", encrypt(seller == null ? "" : seller.weixin));
        answer.add("dditems", matched(req, p, pids(req)));
        return answer;
    }

    /**
     * CustomItemList.loadGroups (login; blank key = dbno): the items one DD listing was published
     * with → title, description, ditems[] {name, "" (the pid), group, content, icon}.
     */
    static JsonObject itemsByDbno(ApiRequest req) {
        req.requireLogin();
        StubStore.Product p = GoodsApi.requireProduct(req);
        JsonArray ditems = new JsonArray();
        for (JsonElement e : GoodsApi.items(p.attrs, "items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject d = new JsonObject();
            d.addProperty("name", GoodsApi.str(item, "pid_title"));
            d.addProperty("", GoodsApi.str(item, "pid"));
            d.addProperty("group", "");
            d.addProperty("content", GoodsApi.str(item, "finish"));
            d.addProperty("icon", "");
            ditems.add(d);
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("title", p.title);
        answer.addProperty("description", p.content);
        answer.add("ditems", ditems);
        return answer;
    }

    /** ReportTracker: keeps the report with the sender's uuid ("" for a guest's channel click) → status 1. */
    static JsonObject appLog(ApiRequest req, StubStore.Session s, String kind, String... fields) {
        JsonObject log = new JsonObject();
        log.addProperty("kind", kind);
        log.addProperty("uuid", s == null ? "" : s.user.uuid);
        for (String f : fields) {
            log.addProperty(f, req.get(f, ""));
        }
        req.store().addAppLog(log);
        return ApiHandler.ok();
    }

    // ---- helpers ----

    private static List<String> pids(ApiRequest req) {
        List<String> pids = new ArrayList<>(Arrays.asList(req.require("pids").split(",")));
        pids.removeAll(Collections.singleton(""));
        if (pids.isEmpty()) {
            throw new ApiRequest.Refusal("没有选择任何类别");
        }
        return pids;
    }

    /**
     * The listing's items with one of the pids, each priced for the buyer: with need_user_range=1
     * an item covering start_qty..target_qty costs its price × (overlap with the buyer's range) /
     * (its range), buy_qty = the overlap; an item outside the buyer's range doesn't match.
     */
    private static JsonArray matched(ApiRequest req, StubStore.Product p, List<String> pids) {
        return matched(p, pids, "1".equals(req.get("need_user_range")), req.getInt("start_qty", 0),
                req.getInt("target_qty", 0));
    }

    private static JsonArray matched(StubStore.Product p, List<String> pids, boolean ranged, int from, int to) {
        JsonArray matched = new JsonArray();
        for (JsonElement e : GoodsApi.items(p.attrs, "items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (!pids.contains(GoodsApi.str(item, "pid"))) {
                continue;
            }
            int start = GoodsApi.num(GoodsApi.str(item, "start_qty"), -1);
            int target = GoodsApi.num(GoodsApi.str(item, "target_qty"), -1);
            if (ranged && start >= 0 && target > start) {
                int overlap = Math.min(to, target) - Math.max(from, start);
                if (overlap <= 0) {
                    continue;
                }
                long price = StubStore.fen(GoodsApi.str(item, "price")) * overlap / (target - start);
                item.addProperty("price", StubStore.yuan(price));
                item.addProperty("buy_qty", String.valueOf(overlap));
            }
            matched.add(item);
        }
        return matched;
    }

    /**
     * order/create_ddsearch_order: what the items a DDSearch order names cost — jsondata's pids
     * ([{pid, buy_qty, amount, yufu_amount}] as BuyDDFragment sends them) priced as matchList prices
     * them, with the buyer's range when need_user_range=1; -1 when none of them is the listing's.
     */
    static long orderedPrice(JsonObject d, StubStore.Product p) {
        JsonElement sent = d.get("pids");
        JsonArray list = sent == null ? new JsonArray() : sent.isJsonArray() ? sent.getAsJsonArray()
                : JsonParser.parseString(sent.getAsString()).getAsJsonArray();
        List<String> pids = new ArrayList<>();
        for (JsonElement e : list) {
            pids.add(GoodsApi.str(e.getAsJsonObject(), "pid"));
        }
        JsonArray matched = matched(p, pids, "1".equals(GoodsApi.str(d, "need_user_range")),
                GoodsApi.num(GoodsApi.str(d, "start_qty"), 0), GoodsApi.num(GoodsApi.str(d, "target_qty"), 0));
        return matched.size() == 0 ? -1 : total(matched, "price");
    }

    /** The sum of a money field (price, in fen) or a number field (finish) over the items. */
    private static long total(JsonArray items, String field) {
        long sum = 0;
        for (JsonElement e : items) {
            String v = GoodsApi.str(e.getAsJsonObject(), field);
            sum += field.equals("price") ? Math.max(0, StubStore.fen(v)) : GoodsApi.num(v, 0);
        }
        return sum;
    }

    /** CryptoUtil.encrypt: Base64 of UTF-8. */
    private static String encrypt(String text) {
        return text.isEmpty() ? "" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
