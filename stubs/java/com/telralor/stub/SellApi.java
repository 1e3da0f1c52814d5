// Part of the stand-in for the app's backend (which can't be had here): what a seller sets on
// listings besides the publish call itself — the per-game price limits (user/game_limit), title
// tags, product pictures (attachment/*), the per-listing sale options (seller/add/*_update and
// *_empty), custom DD packages (seller/Add/taocan_add), the entrusted game account, a CD-key
// listing's keys (cdkey/*) and the DD listings priced by their items (seller/add/add_dd_search) —
// worked on StubStore's products.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SellApi {

    /**
     * The publish limits a server keeps per game and category (LimitCache.LimitEntry): unit price
     * in yuan (-1 = no bound) and stock; vip 1 rows hold for VIP sellers. A min_price above the
     * app's own ceiling for ordinary sellers (PriceCalculator, 1000 yuan) makes a category VIP-only.
     * {game, category, vip, min_price, max_price, min_qty, max_qty}; any other category has no limit.
     */
    static final String[][] LIMITS = {
            {"wow", "1", "0", "1", "100", "1", "10000000"},
            {"wow", "1", "1", "1", "1000", "1", "100000000"},
            {"wow", "3", "0", "1", "5000", "1", "99"},
            {"wow", "2", "0", "1", "5000", "1", "99"},
            {"dnf", "1", "0", "1", "100", "1", "10000000"},
            {"dnf", "2", "0", "2000", "-1", "1", "99"},
            {"dnf", "2", "1", "2000", "-1", "1", "99"},
    };

    /** Custom packages sellers added (seller/Add/taocan_add): {tcid, game, category, content, detail}. */
    private static final List<String[]> TAOCANS = new ArrayList<>();

    static void register(StubServer server) {
        server.route("user/game_limit", SellApi::gameLimit);
        server.route("seller/add/tag_list", SellApi::tagList);
        server.route("attachment/upload_product_pic", SellApi::uploadPic);
        server.route("attachment/del_pic", SellApi::deletePics);
        server.route("seller/add/sale_discount_update", req -> updateOption(req, "buy_sale_discount_items"));
        server.route("seller/add/sale_discount_empty", req -> emptyOption(req, "buy_sale_discount_items"));
        server.route("seller/add/extra_deposit_update", req -> updateOption(req, "buy_extra_deposit_items"));
        server.route("seller/add/extra_deposit_empty", req -> emptyOption(req, "buy_extra_deposit_items"));
        server.route("seller/add/extra_dd_update", req -> updateOption(req, null));
        server.route("seller/add/extra_dd_empty", req -> emptyOption(req, null));
        server.route("seller/add/taocan_add", SellApi::addTaocan);
        server.route("product/get_product_seller_account", SellApi::sellerAccount);
        server.route("product/delete_product_seller_account", SellApi::deleteSellerAccount);
        server.route("cdkey/list_cdkey", SellApi::listCdkeys);
        server.route("cdkey/append_cdkey", SellApi::appendCdkeys);
        server.route("cdkey/delete_product_cdkey", SellApi::deleteCdkey);
    }

    // ---- limits ----

    /** LimitCache.checkLimit (login) → items[] {game, category, pid, vip, min_price, max_price, min_qty, max_qty}. */
    static JsonObject gameLimit(ApiRequest req) {
        req.requireLogin();
        JsonArray items = new JsonArray();
        for (String[] l : LIMITS) {
            JsonObject o = new JsonObject();
            o.addProperty("game", l[0]);
            o.addProperty("category", l[1]);
            o.addProperty("pid", "");
            o.addProperty("vip", l[2]);
            o.addProperty("min_price", l[3]);
            o.addProperty("max_price", l[4]);
            o.addProperty("min_qty", l[5]);
            o.addProperty("max_qty", l[6]);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * The refusal a server gives a listing outside its category's limits (the category or, failing
     * that, its top category), or null when it fits: unit price (fen) and stock.
     */
    public static String checkLimits(StubStore store, StubStore.User seller, String game, String category,
                              long price, double stock) {
        StubStore.Category c = store.category(game, category);
        String vip = seller.mallVip > 0 ? "1" : "0";
        for (String code : new String[]{category, c == null ? category : c.top}) {
            for (String[] l : LIMITS) {
                if (!l[0].equals(game) || !l[1].equals(code) || !l[2].equals(vip)) {
                    continue;
                }
                long min = StubStore.fen(l[3]);
                long max = StubStore.fen(l[4]);
                if (min > 0 && price < min) {
                    return "售价不能低于" + l[3] + "元";
                }
                if (max > 0 && price > max) {
                    return "售价不能高于" + l[4] + "元";
                }
                if (stock < Long.parseLong(l[5]) || stock > Long.parseLong(l[6])) {
                    return "库存应在" + l[5] + "到" + l[6] + "之间";
                }
                return null;
            }
        }
        return null;
    }

    // ---- tags ----

    /**
     * TagList (category, game): the titles sellers gave listings of that category (or one under
     * it), each once → tags[] {tagid, title, zblevel, zbplace, zblimit, needrolelevel}.
     */
    static JsonObject tagList(ApiRequest req) {
        StubStore store = req.store();
        String game = req.require("game");
        String category = req.require("category");
        Set<String> seen = new LinkedHashSet<>();
        JsonArray tags = new JsonArray();
        for (StubStore.Product p : store.products()) {
            StubStore.Category c = store.category(p.game, p.category);
            if (!p.game.equals(game) || p.state == GoodsApi.STATE_DELETED || c == null
                    || !(c.code.equals(category) || c.top.equals(category)) || !seen.add(p.title)) {
                continue;
            }
            JsonObject t = new JsonObject();
            t.addProperty("tagid", p.dbno);
            t.addProperty("title", p.title);
            t.addProperty("zblevel", GoodsApi.str(p.attrs, "zblevel"));
            t.addProperty("zbplace", GoodsApi.str(p.attrs, "zbplace"));
            t.addProperty("zblimit", GoodsApi.str(p.attrs, "zblimit"));
            t.addProperty("needrolelevel", GoodsApi.str(p.attrs, "needrolelevel"));
            tags.add(t);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("tags", tags);
        return answer;
    }

    // ---- pictures ----

    /** My listing named by dbno (or the blank key); refused when it is another seller's or gone. */
    static StubStore.Product myProduct(ApiRequest req, String dbno) {
        StubStore.User u = req.requireLogin().user;
        StubStore.Product p = dbno == null || dbno.isEmpty() ? null : req.store().product(dbno);
        if (p == null || !p.sellerUuid.equals(u.uuid) || p.state == GoodsApi.STATE_DELETED) {
            throw new ApiRequest.Refusal(dbno == null || dbno.isEmpty() ? "缺少参数: dbno" : "商品不存在");
        }
        return p;
    }

    /**
     * PicUpload via FileUploader (login, multipart: dbno, game, category, type, userfile): adds the
     * picture to the listing's "pics" (pic_id, pic_url, size) → pic_id, pic_url. With game
     * "sharehappy" the picture goes to the share-happy post named by dbno (ActivityApi).
     */
    static JsonObject uploadPic(ApiRequest req) {
        if ("sharehappy".equals(req.get("game"))) {     // ShareHappyHelper: dbno is the post's shno
            return ActivityApi.uploadSharePic(req);
        }
        StubStore.Product p = myProduct(req, req.get("dbno"));
        if (req.files.isEmpty() || req.files.get(0).data.length == 0) {
            return ApiHandler.fail("请选择图片");
        }
        JsonArray pics = GoodsApi.items(p.attrs, "pics");
        if (pics.size() >= 9) {
            return ApiHandler.fail("图片不能超过9张");
        }
        String id = String.valueOf(req.store().nextId());
        JsonObject pic = new JsonObject();
        pic.addProperty("pic_id", id);
        pic.addProperty("pic_url", "/upload/product/" + p.dbno + "_" + id + ".jpg");   // AttachmentApi lists it
        pic.addProperty("size", req.files.get(0).data.length);
        pics.add(pic);
        p.attrs.add("pics", pics);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("pic_id", id);
        answer.addProperty("pic_url", GoodsApi.str(pic, "pic_url"));
        return answer;
    }

    /** PicUpload.createDeleteRequest (login; dbno): the listing's pictures are removed. */
    static JsonObject deletePics(ApiRequest req) {
        StubStore.Product p = myProduct(req, req.get("dbno"));
        p.attrs.remove("pics");
        return ApiHandler.ok();
    }

    // ---- sale options ----

    /**
     * DiscountSettingFrag / ExtraDepositSettingFrag / ExtraDDServiceSettingFrag in edit mode (login;
     * jsondata {items, game, category, extra_type, "": dbno}): the listing's tiers become items, as
     * the publish call would have sent them (buy_sale_discount_items, buy_extra_deposit_items,
     * extra_upspeed_items / extra_upwins_items by extra_type).
     */
    static JsonObject updateOption(ApiRequest req, String key) {
        JsonObject d = req.requireJson("jsondata");
        StubStore.Product p = myProduct(req, GoodsApi.str(d, ""));
        JsonArray items = GoodsApi.items(d, "items");
        if (items.size() == 0) {
            return ApiHandler.fail("请填写设置");
        }
        p.attrs.addProperty(key != null ? key : extraKey(GoodsApi.str(d, "extra_type")), items.toString());
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("msg", "设置成功");
        return answer;
    }

    /** The *_empty calls (login; "" = dbno, extra_type for DD services): the tiers are cleared. */
    static JsonObject emptyOption(ApiRequest req, String key) {
        StubStore.Product p = myProduct(req, req.get(""));
        p.attrs.remove(key != null ? key : extraKey(req.get("extra_type", "")));
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("msg", "已清空");
        return answer;
    }

    private static String extraKey(String extraType) {
        if (!extraType.equals("upspeed") && !extraType.equals("upwins")) {
            throw new ApiRequest.Refusal("服务类型错误");
        }
        return "extra_" + extraType + "_items";
    }

    // ---- packages ----

    /** CustomTaocanEditor (login, sellers; category, game, content, detail) → tcid; listed by Product/taocan_list. */
    static JsonObject addTaocan(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String game = req.require("game");
        String category = req.require("category");
        String content = req.get("content", "").trim();
        if (!u.seller) {
            return ApiHandler.fail("您还没有开通卖家功能");
        }
        if (req.store().category(game, category) == null) {
            return ApiHandler.fail("商品类别不存在");
        }
        if (content.isEmpty()) {
            return ApiHandler.fail("请填写套餐内容");
        }
        String tcid = "T" + req.store().nextId();
        synchronized (TAOCANS) {
            TAOCANS.add(new String[]{tcid, game, category, content, req.get("detail", "")});
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("msg", "添加成功");
        answer.addProperty("tcid", tcid);
        return answer;
    }

    /** The custom packages of a category: {tcid, content, detail}. */
    static List<String[]> taocans(String game, String category) {
        List<String[]> list = new ArrayList<>();
        synchronized (TAOCANS) {
            for (String[] t : TAOCANS) {
                if (t[1].equals(game) && t[2].equals(category)) {
                    list.add(new String[]{t[0], t[3], t[4]});
                }
            }
        }
        return list;
    }

    // ---- entrusted account ----

    /**
     * SellProductBaseFragment.loadSellerAccount (login; dbno) → the game account published with
     * trade_type 1, as the app sent it (encrypted), and the listing's region/server.
     */
    static JsonObject sellerAccount(ApiRequest req) {
        StubStore.Product p = myProduct(req, req.get("dbno"));
        if (!"1".equals(GoodsApi.str(p.attrs, "trade_type"))) {
            return ApiHandler.fail("该商品没有委托账号");
        }
        JsonObject answer = ApiHandler.ok();
        for (String k : new String[]{"game_account", "game_sub_account", "game_password", "seller_role"}) {
            answer.addProperty(k, GoodsApi.str(p.attrs, k));
        }
        answer.addProperty("seller_region", p.region);
        answer.addProperty("seller_server", p.server);
        return answer;
    }

    /** deleteSellerAccount (login; dbno): the entrusted account is dropped; the listing trades in person. */
    static JsonObject deleteSellerAccount(ApiRequest req) {
        StubStore.Product p = myProduct(req, req.get("dbno"));
        for (String k : new String[]{"game_account", "game_sub_account", "game_password", "seller_role"}) {
            p.attrs.remove(k);
        }
        p.attrs.addProperty("trade_type", "0");
        return ApiHandler.ok();
    }

    // ---- DD search listings ----

    /**
     * DdSearchPublish via CustomEquipProductFragment (login, sellers): jsondata as add_dd, with the
     * picked items [{pid, pid_title, price, finish, ...}] in place of a unit price. Each item needs
     * its pid and a price; the listing's unit price is what all its items cost together (a buyer
     * pays for the items picked, custom/get_match_list), and it is published as GoodsApi.publish
     * does a DD listing, its items kept for the match list.
     */
    static JsonObject publishDdSearch(ApiRequest req) {
        JsonObject d = req.requireJson("jsondata");
        JsonArray items = GoodsApi.items(d, "items");
        if (items.size() == 0) {
            return ApiHandler.fail("没有选中任何项");
        }
        long total = 0;
        for (JsonElement e : items) {
            JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            long price = StubStore.fen(GoodsApi.str(item, "price"));
            if (GoodsApi.str(item, "pid").isEmpty()) {
                return ApiHandler.fail("代练项目不存在");
            }
            if (price <= 0) {
                return ApiHandler.fail("\"" + GoodsApi.str(item, "pid_title") + "\"价格为0");
            }
            total += price;
        }
        d.addProperty("unit_price", StubStore.yuan(total));
        List<String[]> params = new ArrayList<>();
        for (String[] p : req.params()) {
            params.add(p[0].equals("jsondata") ? new String[]{p[0], d.toString()} : p);
        }
        return GoodsApi.publish(new ApiRequest(req.endpoint(), params, req.store()), 1, null);
    }

    // ---- CD keys ----

    /**
     * The keys of my CD-key listing (the "cdkeys" the publish call stored, each {cdkey (encrypted
     * as the app sent it), password, orderno once sold}), each given a cdkey_id the first time. The
     * array answered is the one the listing holds from then on, so changes to it are stored.
     */
    private static JsonArray cdkeys(ApiRequest req, StubStore.Product p) {
        if (p.saleType != 2) {
            throw new ApiRequest.Refusal("该商品不是CDKey商品");
        }
        JsonArray keys = GoodsApi.items(p.attrs, "cdkeys");
        for (JsonElement e : keys) {
            if (GoodsApi.str(e.getAsJsonObject(), "cdkey_id").isEmpty()) {
                e.getAsJsonObject().addProperty("cdkey_id", String.valueOf(req.store().nextId()));
            }
        }
        p.attrs.add("cdkeys", keys);
        return keys;
    }

    /** CdkeyList.load (login; dbno) → items[] {cdkey_id, cdkey, cdkey_password, orderno}. */
    static JsonObject listCdkeys(ApiRequest req) {
        StubStore.Product p = myProduct(req, req.get("dbno"));
        JsonArray items = new JsonArray();
        synchronized (p) {
            for (JsonElement e : cdkeys(req, p)) {
                JsonObject k = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("cdkey_id", GoodsApi.str(k, "cdkey_id"));
                o.addProperty("cdkey", GoodsApi.str(k, "cdkey"));
                o.addProperty("cdkey_password", GoodsApi.str(k, "password"));
                o.addProperty("orderno", GoodsApi.str(k, "orderno"));
                items.add(o);
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * CdKeyManager.appendCdKeys on a published listing (login; jsondata {dbno, items [{cdkey,
     * password}], content when sent}): the new keys join the listing and its stock grows by as
     * many, within the category's limits; a key the listing already has is refused.
     */
    static JsonObject appendCdkeys(ApiRequest req) {
        JsonObject d = req.requireJson("jsondata");
        StubStore.Product p = myProduct(req, GoodsApi.str(d, "dbno"));
        JsonArray added = GoodsApi.items(d, "items");
        synchronized (p) {
            JsonArray keys = cdkeys(req, p);
            Set<String> have = new LinkedHashSet<>();
            for (JsonElement e : keys) {
                have.add(GoodsApi.str(e.getAsJsonObject(), "cdkey"));
            }
            for (JsonElement e : added) {
                String key = e.isJsonObject() ? GoodsApi.str(e.getAsJsonObject(), "cdkey") : "";
                if (key.isEmpty()) {
                    return ApiHandler.fail("请添加CDKey");
                }
                if (!have.add(key)) {
                    return ApiHandler.fail("CDKey已存在");
                }
            }
            if (added.size() == 0) {
                return ApiHandler.fail("请添加CDKey");
            }
            String outOfLimits = checkLimits(req.store(), req.session().user, p.game, p.category, p.price,
                    p.stock + added.size());
            if (outOfLimits != null) {
                return ApiHandler.fail(outOfLimits);
            }
            for (JsonElement e : added) {
                JsonObject k = new JsonObject();
                k.addProperty("cdkey_id", String.valueOf(req.store().nextId()));
                k.addProperty("cdkey", GoodsApi.str(e.getAsJsonObject(), "cdkey"));
                k.addProperty("password", GoodsApi.str(e.getAsJsonObject(), "password"));
                keys.add(k);
            }
            p.stock += added.size();
            if (d.has("content")) {
                p.content = GoodsApi.str(d, "content");
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("dbno", p.dbno);
        return answer;
    }

    /**
     * CdKeyManager.deleteCdKey (login; cdkey_id, dbno): an unsold key leaves the listing and its
     * stock drops by one; a key already sold, or the last ones an open order holds, stay.
     */
    static JsonObject deleteCdkey(ApiRequest req) {
        StubStore.Product p = myProduct(req, req.get("dbno"));
        String id = req.require("cdkey_id");
        synchronized (p) {
            JsonArray keys = cdkeys(req, p);
            for (int i = 0; i < keys.size(); i++) {
                JsonObject k = keys.get(i).getAsJsonObject();
                if (!id.equals(GoodsApi.str(k, "cdkey_id"))) {
                    continue;
                }
                if (!GoodsApi.str(k, "orderno").isEmpty()) {
                    return ApiHandler.fail("该CDKey已售出，不能删除");
                }
                if (p.stock <= 0) {
                    return ApiHandler.fail("该CDKey已被订购，不能删除");
                }
                keys.remove(i);
                p.stock--;
                return ApiHandler.ok();
            }
        }
        return ApiHandler.fail("CDKey不存在");
    }
}
