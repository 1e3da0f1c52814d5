// Part of the stand-in for the app's backend (which can't be had here): the business functions —
// becoming a seller (user/get_open_seller_money and the shop application sent with
// user/update_user_key_info), opening order taking (user/get_open_worker_money), paid promotion
// (user/open_tuiguang), seller VIP, sales guarantees and studios (mallvip/*), and the fees of these
// paid from the balance through pay/get_pay_no — worked on StubStore and its Ledger.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BizApi {

    /** Goods deposit (fen) a seller must hold; the shop application waits for it. */
    public static final long OPEN_SELLER_DEPOSIT = 10000;
    /** Fee (fen) to open order taking (接单). */
    public static final long OPEN_WORKER_FEE = 5000;

    /** VIP levels: level, name, annual fee (yuan), deposit (yuan), credit added, DD price cap, guarantee given. */
    static final Object[][] VIPS = {
            {1, "白银VIP", 100, 500, 10, 2000, 10000},
            {2, "黄金VIP", 300, 1000, 30, 5000, 30000},
            {3, "钻石VIP", 800, 3000, 80, 20000, 100000},
    };

    /** Sales guarantee packages: id, sales covered (yuan), price (yuan), VIP level needed. */
    static final int[][] GUARANTEES = {
            {1, 50000, 100, 1},
            {2, 100000, 180, 2},
            {3, 500000, 800, 3},
    };

    static void register(StubServer server) {
        server.route("user/get_open_seller_money", BizApi::openSellerMoney);
        server.route("user/get_open_worker_money", BizApi::openWorkerMoney);
        server.route("user/open_tuiguang", BizApi::openTuiguang);
        server.route("mallvip/vip_des_list", BizApi::vipList);
        server.route("mallvip/get_vip_fee", BizApi::vipFee);
        server.route("mallvip/sale_ensure_list", BizApi::guaranteeList);
        server.route("mallvip/sum_sale_ensure", BizApi::sumGuarantees);
        server.route("mallvip/user_sale_ensure_list", BizApi::userGuarantees);
        server.route("mallvip/studio_member_list", BizApi::studioMembers);
        server.route("mallvip/join_studio", BizApi::invite);
        server.route("mallvip/shot_off_studio_member", BizApi::kick);
        server.route("mallvip/quit_studio", BizApi::quit);
        server.route("mallvip/update_studio_name", BizApi::renameStudio);
        server.route("mallvip/is_invited", BizApi::isInvited);
        server.route("mallvip/accept_invitation", req -> answerInvitation(req, true));
        server.route("mallvip/refuse_invitation", req -> answerInvitation(req, false));
    }

    // ---- seller, worker, promotion ----

    /**
     * The shop application is complete once shop name, intro, logo, real name and ID card are in;
     * a complete one makes the user a seller when the goods deposit holds OPEN_SELLER_DEPOSIT, else
     * it waits (request_state 1) until it does. Called where these can change.
     */
    public static void checkSeller(StubStore store, StubStore.User u) {
        Ledger ledger = Ledger.of(store);
        boolean complete = !u.shopName.isEmpty() && !u.shopIntro.isEmpty() && !u.shopLogo.isEmpty()
                && !u.realName.isEmpty() && !u.idcard.isEmpty();
        synchronized (ledger) {
            if (u.seller || !complete) {
                ledger.sellerApplications.remove(u.uuid);
            } else if (u.deposit >= OPEN_SELLER_DEPOSIT) {
                u.seller = true;
                ledger.sellerApplications.remove(u.uuid);
            } else if (!ledger.sellerApplications.contains(u.uuid)) {
                ledger.sellerApplications.add(u.uuid);
            }
        }
    }

    /** OpenSellerFragment (login) → amount (deposit needed), detail_info, request_state (1 = waiting). */
    static JsonObject openSellerMoney(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        checkSeller(req.store(), u);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("amount", StubStore.yuan(OPEN_SELLER_DEPOSIT));
        answer.addProperty("detail_info", "开通卖家需要可用商品保证金不少于" + StubStore.yuan(OPEN_SELLER_DEPOSIT)
                + "元（在“我的金库”由余额转入），并提交店铺资料和取现信息。");
        answer.addProperty("request_state", Ledger.of(req.store()).sellerApplications.contains(u.uuid) ? 1 : 0);
        return answer;
    }

    /** OpenWorkerFragment (no login sent) → amount (fee), detail_info. */
    static JsonObject openWorkerMoney(ApiRequest req) {
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("amount", StubStore.yuan(OPEN_WORKER_FEE));
        answer.addProperty("detail_info", "开通接单功能需支付" + StubStore.yuan(OPEN_WORKER_FEE) + "元，开通后可接代练订单。");
        return answer;
    }

    /** JoinBDFragment (login, sellers; is_open_tuiguang 1/0) → is_open_tuiguang. */
    static JsonObject openTuiguang(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        if (!u.seller) {
            return ApiHandler.fail("请先开通卖家!");
        }
        String v = req.require("is_open_tuiguang");
        if (!v.equals("0") && !v.equals("1")) {
            return ApiHandler.fail("参数错误: is_open_tuiguang");
        }
        u.openTuiguang = v.equals("1");
        if (u.openTuiguang && u.tgUuid.isEmpty()) {
            u.tgUuid = "TG" + u.uuid;
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("is_open_tuiguang", u.openTuiguang ? 1 : 0);
        return answer;
    }

    // ---- VIP ----

    static Object[] vip(int level) {
        for (Object[] v : VIPS) {
            if ((int) v[0] == level) {
                return v;
            }
        }
        return null;
    }

    /** OpenVipFgt (GET) → items[] {vip_level, vip_name, annual_fee, vip_deposit, credit_add, sale_dd_max_price, vip_sale_ensure, jb_commission, dd_commission}. */
    static JsonObject vipList(ApiRequest req) {
        JsonArray items = new JsonArray();
        for (Object[] v : VIPS) {
            JsonObject o = new JsonObject();
            o.addProperty("vip_level", (int) v[0]);
            o.addProperty("vip_name", (String) v[1]);
            o.addProperty("annual_fee", (int) v[2]);
            o.addProperty("vip_deposit", (int) v[3]);
            o.addProperty("credit_add", (int) v[4]);
            o.addProperty("sale_dd_max_price", (int) v[5]);
            o.addProperty("vip_sale_ensure", (int) v[6]);
            o.addProperty("jb_commission", "4%");
            o.addProperty("dd_commission", "8%");
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * What opening VIP level costs u now (fen): the level's annual fee plus its deposit less the
     * deposit u already paid; refused for a level below the one held and for studio members.
     */
    static long vipFeeOf(ApiRequest req, StubStore.User u, int level) {
        Object[] v = vip(level);
        if (v == null) {
            throw new ApiRequest.Refusal("VIP等级不存在");
        }
        if (!u.seller) {
            throw new ApiRequest.Refusal("请先开通卖家!");
        }
        if (u.roleInStudio == 2) {
            throw new ApiRequest.Refusal("您已是工作室成员，不能购买VIP");
        }
        if (u.mallVip > level) {
            throw new ApiRequest.Refusal("不能购买低级VIP");
        }
        long paid = Ledger.of(req.store()).vipDeposits.getOrDefault(u.uuid, 0L);
        return (int) v[2] * 100L + Math.max(0, (int) v[3] * 100L - paid);
    }

    /** VipItemDetailFgt (GET, login; vip) → annual_fee, vip_deposit (still to pay), fee (total). */
    static JsonObject vipFee(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        int level = req.getInt("vip", 0);
        long fee = vipFeeOf(req, u, level);
        Object[] v = vip(level);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("annual_fee", StubStore.yuan((int) v[2] * 100L));
        answer.addProperty("vip_deposit", StubStore.yuan(fee - (int) v[2] * 100L));
        answer.addProperty("fee", StubStore.yuan(fee));
        return answer;
    }

    // ---- sales guarantees ----

    static int[] guarantee(int id) {
        for (int[] g : GUARANTEES) {
            if (g[0] == id) {
                return g;
            }
        }
        return null;
    }

    /** BuySaleEnsureFgt (GET) → items[] {sale_ensure_id, sale_ensure_amount, percent_fees, price, vip_level, vip_name}. */
    static JsonObject guaranteeList(ApiRequest req) {
        JsonArray items = new JsonArray();
        for (int[] g : GUARANTEES) {
            JsonObject o = new JsonObject();
            o.addProperty("sale_ensure_id", g[0]);
            o.addProperty("sale_ensure_amount", g[1]);
            o.addProperty("percent_fees", String.format("%.2f", g[2] * 100.0 / g[1]));
            o.addProperty("price", g[2]);
            o.addProperty("vip_level", g[3]);
            o.addProperty("vip_name", (String) vip(g[3])[1]);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** BuySaleEnsureFgt (GET, login) → sale_ensure_amount (covered by my guarantees in force), complete_sale_ensure (done of it). */
    static JsonObject sumGuarantees(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        long sum = 0;
        long done = 0;
        for (Ledger.Guarantee g : Ledger.of(req.store()).guarantees(u)) {
            if (g.state == 0) {
                sum += g.saleAmount;
                done += g.completed;
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("sale_ensure_amount", StubStore.yuan(sum));
        answer.addProperty("complete_sale_ensure", StubStore.yuan(done));
        return answer;
    }

    /** UserHaveBuySaleEnsureFgt (GET, login; uuid = mine) → items[] of my guarantees, newest first. */
    static JsonObject userGuarantees(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        if (!u.uuid.equals(req.require("uuid"))) {
            return ApiHandler.fail("只能查看自己的销售额保障");
        }
        List<Ledger.Guarantee> list = new ArrayList<>(Ledger.of(req.store()).guarantees(u));
        java.util.Collections.reverse(list);
        JsonArray items = new JsonArray();
        for (Ledger.Guarantee g : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("buy_time", g.buyTime);
            o.addProperty("end_time", g.endTime);
            o.addProperty("sale_ensure_amount", StubStore.yuan(g.saleAmount));
            o.addProperty("price", StubStore.yuan(g.price));
            o.addProperty("complete_sale_ensure", g.completed / 100);
            o.addProperty("sale_ensure_type", g.type);
            o.addProperty("sale_ensure_state", g.state);
            o.addProperty("refund", "0.00");
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    // ---- fees paid from the balance (pay/get_pay_no) ----

    /**
     * pay/get_pay_no for type 3 (OpenVip; vip = level), 4 (SaleEnsure; sale_ensure_id) and 9
     * (OpenWorker): the amount must be what the server asks; "balancepay" takes it from the balance
     * at once, and the VIP, guarantee or worker function is opened. Other channels only get a payno.
     */
    public static JsonObject payFee(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        String payment = req.require("payment");
        long amount = StubStore.fen(req.require("amount"));
        int type = req.getInt("type", 0);
        long due;
        String title;
        int[] g = null;
        if (type == 3) {
            int level = req.getInt("vip", 0);
            due = vipFeeOf(req, u, level);
            title = "开通" + vip(level)[1];
        } else if (type == 4) {
            g = guarantee(req.getInt("sale_ensure_id", 0));
            if (g == null) {
                return ApiHandler.fail("销售额套餐不存在");
            }
            if (u.mallVip < g[3]) {
                return ApiHandler.fail("VIP等级不够，请先升级VIP等级");
            }
            due = g[2] * 100L;
            title = "购买" + (g[1] / 10000) + "万销售额";
        } else {
            if (u.worker) {
                return ApiHandler.fail("您已开通接单功能");
            }
            due = OPEN_WORKER_FEE;
            title = "开通接单功能";
        }
        if (amount != due) {
            return ApiHandler.fail("支付金额不对，应付" + StubStore.yuan(due) + "元");
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("payno", "PN" + store.nextId());
        answer.addProperty("orderno", req.get("orderno", ""));
        if (!payment.equals("balancepay")) {
            if (payment.equals("depositpay")) {
                return ApiHandler.fail("暂时不支持该支付");
            }
            answer.addProperty("alipay_url", "");
            answer.addProperty("alipay_callback_url", "");
            return answer;
        }
        if (u.balance < amount) {
            return ApiHandler.fail("余额不足");
        }
        Ledger ledger = Ledger.of(store);
        u.balance -= amount;
        ledger.addBill(store, u, "pay", type, amount, title);
        if (type == 3) {
            int level = req.getInt("vip", 0);
            Object[] v = vip(level);
            ledger.vipDeposits.put(u.uuid, Math.max(ledger.vipDeposits.getOrDefault(u.uuid, 0L), (int) v[3] * 100L));
            u.mallVip = level;
            u.vipName = (String) v[1];
            u.vipEndTime = store.now().toLocalDate().plusYears(1).toString();
            if (u.studioUuid.isEmpty()) {
                u.studioUuid = u.uuid;
                u.roleInStudio = 1;
            }
        } else if (type == 4) {
            Ledger.Guarantee bought = new Ledger.Guarantee();
            bought.id = (int) store.nextId();
            bought.userUuid = u.uuid;
            bought.itemId = g[0];
            bought.saleAmount = g[1] * 100L;
            bought.price = due;
            bought.buyTime = store.nowText();
            bought.endTime = store.now().toLocalDate().plusYears(1).toString();
            synchronized (ledger) {
                ledger.guarantees.add(bought);
            }
        } else {
            u.worker = true;
        }
        return answer;
    }

    // ---- studio ----

    /** The caller as a studio owner (VIP, role 1), else refused. */
    static StubStore.User requireOwner(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        if (u.mallVip == 0 || u.roleInStudio != 1 || u.studioUuid.isEmpty()) {
            throw new ApiRequest.Refusal("请先开通VIP");
        }
        return u;
    }

    static JsonObject memberJson(StubStore.User owner, StubStore.User m, int state) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", m.uuid);
        o.addProperty("userid", m.userid);
        o.addProperty("studio_uuid", owner.studioUuid);
        o.addProperty("nickname", m.nickname);
        o.addProperty("studio_name", owner.studioName);
        o.addProperty("webname", GoodsApi.webName(m));
        o.addProperty("state", state);
        return o;
    }

    /** StudioMageFgt / DistributeOrderToStudioMemberFgt (GET, login) → items[]: my studio's members (state 2) and invited users (state 1). */
    static JsonObject studioMembers(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        if (u.studioUuid.isEmpty()) {
            return ApiHandler.fail("您还没有工作室");
        }
        StubStore.User owner = store.findUser(u.studioUuid);
        JsonArray items = new JsonArray();
        for (StubStore.User m : store.users()) {
            if (m != owner && u.studioUuid.equals(m.studioUuid)) {
                items.add(memberJson(owner, m, 2));
            }
        }
        for (Map.Entry<String, String> e : Ledger.of(store).invitations.entrySet()) {
            if (e.getValue().equals(owner.uuid)) {
                items.add(memberJson(owner, store.findUser(e.getKey()), 1));
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** StudioMageFgt.joinStudio (login, owner; userid = login name or phone): invites the user. */
    static JsonObject invite(ApiRequest req) {
        StubStore.User owner = requireOwner(req);
        StubStore.User m = req.store().findUser(req.require("userid"));
        Ledger ledger = Ledger.of(req.store());
        if (m == null) {
            return ApiHandler.fail("用户不存在");
        }
        if (m == owner) {
            return ApiHandler.fail("不能邀请自己");
        }
        if (!m.studioUuid.isEmpty()) {
            return ApiHandler.fail("该用户已加入工作室");
        }
        if (ledger.invitations.containsKey(m.uuid)) {
            return ApiHandler.fail("该用户已被邀请");
        }
        ledger.invitations.put(m.uuid, owner.uuid);
        return ApiHandler.ok();
    }

    /** StudioMageFgt (login, owner; uuid, studio_uuid): a member leaves, or an invitation is withdrawn. */
    static JsonObject kick(ApiRequest req) {
        StubStore.User owner = requireOwner(req);
        StubStore.User m = req.store().findUser(req.require("uuid"));
        Ledger ledger = Ledger.of(req.store());
        if (m != null && owner.uuid.equals(ledger.invitations.get(m.uuid))) {
            ledger.invitations.remove(m.uuid);
            return ApiHandler.ok();
        }
        if (m == null || m == owner || !owner.studioUuid.equals(m.studioUuid)
                || !owner.studioUuid.equals(req.require("studio_uuid"))) {
            return ApiHandler.fail("该用户不是工作室成员");
        }
        leave(m);
        return ApiHandler.ok();
    }

    /** StudioMemberFgt (login, member; studio_uuid, uuid = mine): leaves the studio. */
    static JsonObject quit(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        if (u.roleInStudio != 2 || !u.studioUuid.equals(req.require("studio_uuid"))
                || !u.uuid.equals(req.require("uuid"))) {
            return ApiHandler.fail("您不是该工作室成员");
        }
        leave(u);
        return ApiHandler.ok();
    }

    private static void leave(StubStore.User m) {
        m.studioUuid = "";
        m.studioName = "";
        m.roleInStudio = 0;
    }

    /** StudioMageFgt / StudioInfoEditFge (login, owner; studio_name): names the studio, members too. */
    static JsonObject renameStudio(ApiRequest req) {
        StubStore.User owner = requireOwner(req);
        String name = req.require("studio_name").trim();
        if (name.isEmpty() || name.length() > 20) {
            return ApiHandler.fail("请输入正确的工作室名称");
        }
        for (StubStore.User x : req.store().users()) {
            if (name.equals(x.studioName) && !owner.studioUuid.equals(x.studioUuid)) {
                return ApiHandler.fail("工作室名称已被使用");
            }
        }
        for (StubStore.User x : req.store().users()) {
            if (owner.studioUuid.equals(x.studioUuid)) {
                x.studioName = name;
            }
        }
        return ApiHandler.ok();
    }

    /** StudioInviteHelper (GET, login) → studio_name of a pending invitation; status 0 when none. */
    static JsonObject isInvited(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String ownerUuid = Ledger.of(req.store()).invitations.get(u.uuid);
        if (ownerUuid == null) {
            return ApiHandler.fail("没有工作室邀请");
        }
        StubStore.User owner = req.store().findUser(ownerUuid);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("studio_name", owner.studioName.isEmpty() ? GoodsApi.webName(owner) : owner.studioName);
        return answer;
    }

    /** StudioInviteHelper (login): accepting joins the inviting studio as a member (role 2); either way the invitation ends. */
    static JsonObject answerInvitation(ApiRequest req, boolean accept) {
        StubStore.User u = req.requireLogin().user;
        Ledger ledger = Ledger.of(req.store());
        String ownerUuid = ledger.invitations.remove(u.uuid);
        if (ownerUuid == null) {
            return ApiHandler.fail("没有工作室邀请");
        }
        StubStore.User owner = req.store().findUser(ownerUuid);
        if (accept) {
            if (owner.mallVip == 0 || !u.studioUuid.isEmpty()) {
                return ApiHandler.fail("邀请已失效");
            }
            u.studioUuid = owner.studioUuid;
            u.studioName = owner.studioName;
            u.roleInStudio = 2;
        }
        return ApiHandler.ok();
    }
}
