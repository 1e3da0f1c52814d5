// Part of the stand-in for the app's backend (which can't be had here): the lucky draw and the
// prizes (Prize/*) — the prizes each game's draw holds, draws paid with sign-in credits or the one
// register draw, the prizes a user won, and claiming a prize once. A coupon won goes to the user's
// coupons (Coupon/list_my); every other prize is listed by Prize/list_my until it is claimed.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PrizeApi {

    /** Credits (the sign-in points, User.signCredit) one credit draw costs. */
    public static final int DRAW_CREDIT = 10;

    /** A prize a game's draw holds: goods sent to a role (type 1) or a coupon kind (type 2). */
    public static class Prize {
        public String prizeId;
        public String game;
        public int type;            // 1 goods for a role, 2 coupon
        public int saleType;        // SaleItem.SaleType code: 0 normal, 1 DD (needs the game account)
        public String title;
        public String qty = "1";
        public String couponKind;   // type 2: the coupon kind (StubStore.Coupon id) given
        public int weight;          // chance against the other prizes of the game and its miss weight
        public int stock;           // how many are left to win
        public boolean register;    // held by the register draw instead of the credit draw
    }

    /** A prize a user won (Prize/list_my), claimed once with Prize/claim. */
    public static class UserPrize {
        public String userPrizeId;
        public String userUuid;
        public Prize prize;
        public String from;         // 1 register draw, 2 credit draw
        public String startDate;    // yyyy-MM-dd
        public String endDate;
        public String claimDate = "";
        public int sendState;       // 0 waiting once claimed
        public String buyerQq = "";
        public String buyerServer = "";
        public String buyerRole = "";
        public String buyerAccount = "";
        public String buyerSubAccount = "";
        public String buyerPassword = "";
    }

    /** Chance of drawing nothing, against the prizes' weights, per game. */
    private static final int MISS_WEIGHT = 4;
    private static final int VALID_DAYS = 30;

    private static final List<Prize> prizes = new ArrayList<>();
    private static final List<UserPrize> won = new ArrayList<>();
    private static final Set<String> registerDrawn = new HashSet<>();
    /** The draw's chance; a test may put one in that lands where it wants. */
    public static Random random = new Random();

    static void register(StubServer server) {
        seed(server.store());
        server.route("Prize/is_can_lucky_prize", PrizeApi::isCanLuckyPrize);
        server.route("Prize/lucky_prize", PrizeApi::luckyPrize);
        server.route("Prize/get_register_prize_info", PrizeApi::registerPrizeInfo);
        server.route("Prize/get_register_prize_game", PrizeApi::registerPrizeGame);
        server.route("Prize/get_register_prize", PrizeApi::registerPrize);
        server.route("Prize/list_my", PrizeApi::listMy);
        server.route("Prize/claim", PrizeApi::claim);
    }

    private static synchronized void seed(StubStore store) {
        addPrize("wow", 1, 0, "魔兽世界金币 1000万", "1", null, 3, 20, false);
        addPrize("wow", 2, 0, "魔兽世界满50减5", "1", couponKind(store, "魔兽世界满50减5"), 3, 100, false);
        addPrize("wow", 1, 1, "魔兽世界 等级代练1-60级", "1", null, 1, 5, false);
        addPrize("lol", 1, 0, "英雄联盟 点券100", "100", null, 2, 50, false);
        addPrize("lol", 2, 0, "全场满100减10", "1", couponKind(store, "全场满100减10"), 2, 100, false);
        addPrize("wow", 1, 0, "新手礼包 魔兽世界金币 100万", "1", null, 1, 1000, true);
    }

    private static void addPrize(String game, int type, int saleType, String title, String qty, String couponKind,
                                 int weight, int stock, boolean register) {
        Prize p = new Prize();
        p.prizeId = "P" + (prizes.size() + 1);
        p.game = game;
        p.type = type;
        p.saleType = saleType;
        p.title = title;
        p.qty = qty;
        p.couponKind = couponKind;
        p.weight = weight;
        p.stock = stock;
        p.register = register;
        prizes.add(p);
    }

    private static String couponKind(StubStore store, String title) {
        for (StubStore.Coupon c : store.coupons()) {
            if (c.holderUuid == null && c.title.equals(title)) {
                return c.id;
            }
        }
        throw new IllegalStateException("no coupon kind " + title);
    }

    public static synchronized List<Prize> prizes() {
        return new ArrayList<>(prizes);
    }

    /** The prizes u won, oldest first. */
    public static synchronized List<UserPrize> won(StubStore.User u) {
        List<UserPrize> list = new ArrayList<>();
        for (UserPrize w : won) {
            if (w.userUuid.equals(u.uuid)) {
                list.add(w);
            }
        }
        return list;
    }

    /** LuckyDrawManageFrag.startDraw (login): refused when the credits don't pay a draw. */
    static synchronized JsonObject isCanLuckyPrize(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        if (u.signCredit < DRAW_CREDIT) {
            return ApiHandler.fail("积分不足，每次抽奖需要" + DRAW_CREDIT + "积分，签到可获得积分");
        }
        return ApiHandler.ok();
    }

    /**
     * LuckyPrizeLoader mode 2 (login; game): one credit draw of the game's prizes → prize_count,
     * items[] (the prize won, none for a miss), remain_count (draws the credits still pay).
     */
    static synchronized JsonObject luckyPrize(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String game = req.require("game");
        if (pool(game, false).isEmpty()) {
            return ApiHandler.fail("该游戏暂无抽奖活动");
        }
        if (u.signCredit < DRAW_CREDIT) {
            return ApiHandler.fail("您的抽奖次数已用完");
        }
        u.signCredit -= DRAW_CREDIT;
        return drawAnswer(req.store(), u, draw(pool(game, false)), "2", u.signCredit / DRAW_CREDIT);
    }

    /** PrizeDataManager.loadRegisterPrizes (userid) → prize_count, items[]: what the register draw holds. */
    static synchronized JsonObject registerPrizeInfo(ApiRequest req) {
        user(req);
        JsonArray items = new JsonArray();
        for (Prize p : prizes) {
            if (p.register && p.stock > 0) {
                items.add(prizeJson(p));
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("prize_count", items.size());
        answer.add("items", items);
        return answer;
    }

    /** PrizeDataManager.loadRegisterGames (userid) → items[] {game}: the games of the register draw. */
    static synchronized JsonObject registerPrizeGame(ApiRequest req) {
        user(req);
        Set<String> games = new HashSet<>();
        JsonArray items = new JsonArray();
        for (Prize p : prizes) {
            if (p.register && games.add(p.game)) {
                JsonObject o = new JsonObject();
                o.addProperty("game", p.game);
                items.add(o);
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** LuckyPrizeLoader mode 1 (userid, game): the one register draw of a user. */
    static synchronized JsonObject registerPrize(ApiRequest req) {
        StubStore.User u = user(req);
        List<Prize> pool = pool(req.require("game"), true);
        if (pool.isEmpty()) {
            return ApiHandler.fail("该游戏没有注册奖品");
        }
        if (!registerDrawn.add(u.uuid)) {
            return ApiHandler.fail("注册奖品已经抽过了");
        }
        return drawAnswer(req.store(), u, draw(pool), "1", 0);
    }

    /**
     * PrizeListLoader (login; state -1 all, 0 not claimed, 1 claimed) → items[] PrizeInfo, newest
     * first.
     */
    static synchronized JsonObject listMy(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        int state = req.getInt("state", -1);
        JsonArray items = new JsonArray();
        for (int i = won.size() - 1; i >= 0; i--) {
            UserPrize w = won.get(i);
            boolean claimed = !w.claimDate.isEmpty();
            if (!w.userUuid.equals(u.uuid) || (state == 0 && claimed) || (state == 1 && !claimed)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("user_prize_id", w.userPrizeId);
            o.addProperty("prize_type", w.prize.type);
            o.addProperty("sale_type", w.prize.saleType);
            o.addProperty("qty", w.prize.qty);
            o.addProperty("prize_from", w.from);
            o.addProperty("title", w.prize.title);
            o.addProperty("subtitle", "1".equals(w.from) ? "注册奖励" : "积分抽奖奖品");
            o.addProperty("pic", "");
            o.addProperty("isexpire", w.endDate.compareTo(store.today()) < 0 ? 1 : 0);
            o.addProperty("start_date", w.startDate);
            o.addProperty("end_date", w.endDate);
            o.addProperty("game", w.prize.game);
            o.addProperty("buyer_server", w.buyerServer);
            o.addProperty("buyer_role", w.buyerRole);
            o.addProperty("buyer_account", w.buyerAccount);
            o.addProperty("buyer_sub_account", w.buyerSubAccount);
            o.addProperty("buyer_password", w.buyerPassword);
            o.addProperty("seller_uuid", "");
            o.addProperty("claim_date", w.claimDate);
            o.addProperty("send_date", "");
            o.addProperty("send_state", w.sendState);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * ClaimPrizeFragment (login; user_prize_id, buyer_qq; a role prize: buyer_server, buyer_role of
     * one of the user's roles in its game; a DD prize: buyer_account, buyer_password (encrypted),
     * buyer_sub_account): once per prize, before it expires.
     */
    static synchronized JsonObject claim(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        String id = req.require("user_prize_id");
        UserPrize w = null;
        for (UserPrize p : won) {
            if (p.userPrizeId.equals(id) && p.userUuid.equals(u.uuid)) {
                w = p;
            }
        }
        if (w == null) {
            return ApiHandler.fail("奖品不存在");
        }
        if (!w.claimDate.isEmpty()) {
            return ApiHandler.fail("该奖品已经领取过了");
        }
        if (w.endDate.compareTo(store.today()) < 0) {
            return ApiHandler.fail("奖品已过期");
        }
        String qq = req.get("buyer_qq", "").trim();
        if (qq.isEmpty()) {
            return ApiHandler.fail("请填写QQ号");
        }
        if (w.prize.type == 1) {
            String server = req.get("buyer_server", "");
            String role = req.get("buyer_role", "");
            boolean mine = false;
            for (StubStore.Role r : store.roles(u)) {
                mine |= r.game.equals(w.prize.game) && r.server.equals(server) && r.role.equals(role);
            }
            if (!mine) {
                return ApiHandler.fail("收货角色不存在");
            }
            w.buyerServer = server;
            w.buyerRole = role;
        }
        if (w.prize.saleType == 1) {
            if (req.get("buyer_account", "").isEmpty() || req.get("buyer_password", "").isEmpty()) {
                return ApiHandler.fail("请填写游戏账号和密码");
            }
            w.buyerAccount = req.get("buyer_account");
            w.buyerSubAccount = req.get("buyer_sub_account", "");
            w.buyerPassword = req.get("buyer_password");
        }
        w.buyerQq = qq;
        w.claimDate = store.nowText();
        w.sendState = 0;
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("msg", "领奖成功，奖品将在3个工作日内发放");
        return answer;
    }

    // ---- drawing ----

    private static List<Prize> pool(String game, boolean register) {
        List<Prize> list = new ArrayList<>();
        for (Prize p : prizes) {
            if (p.game.equals(game) && p.register == register) {
                list.add(p);
            }
        }
        return list;
    }

    /** A prize of the pool by weight among those left, or null for a miss (register draws always win). */
    private static Prize draw(List<Prize> pool) {
        List<Prize> left = new ArrayList<>();
        int total = 0;
        for (Prize p : pool) {
            if (p.stock > 0) {
                left.add(p);
                total += p.weight;
            }
        }
        int miss = pool.get(0).register || left.isEmpty() ? 0 : MISS_WEIGHT;
        if (total == 0) {
            return null;
        }
        int pick = random.nextInt(total + miss);
        for (Prize p : left) {
            if (pick < p.weight) {
                return p;
            }
            pick -= p.weight;
        }
        return null;
    }

    /** Records the prize drawn (a coupon goes to the user's coupons) and answers as LuckyPrizeLoader reads. */
    private static JsonObject drawAnswer(StubStore store, StubStore.User u, Prize p, String from, int remain) {
        JsonArray items = new JsonArray();
        if (p != null) {
            p.stock--;
            if (p.type == 2) {
                for (StubStore.Coupon kind : store.coupons()) {
                    if (kind.id.equals(p.couponKind)) {
                        store.giveCoupon(u, kind, store.today());
                    }
                }
            } else {
                UserPrize w = new UserPrize();
                w.userPrizeId = "UP" + store.nextId();
                w.userUuid = u.uuid;
                w.prize = p;
                w.from = from;
                w.startDate = store.today();
                w.endDate = store.now().toLocalDate().plusDays(VALID_DAYS).toString();
                won.add(w);
            }
            items.add(prizeJson(p));
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("prize_count", items.size());
        answer.add("items", items);
        answer.addProperty("remain_count", remain);
        return answer;
    }

    private static JsonObject prizeJson(Prize p) {
        JsonObject o = new JsonObject();
        if (p.type == 2) {
            o.addProperty("coupon_id", p.couponKind);
        } else {
            o.addProperty("prize_id", p.prizeId);
        }
        o.addProperty("prize_type", p.type);
        o.addProperty("title", p.title);
        o.addProperty("prize_num", 1);
        o.addProperty("game", p.game);
        o.addProperty("pic", "");
        return o;
    }

    /** The user a register request names by userid (login name or phone). */
    private static StubStore.User user(ApiRequest req) {
        StubStore.User u = req.store().findUser(req.require("userid"));
        if (u == null) {
            throw new ApiRequest.Refusal("用户不存在");
        }
        return u;
    }
}
