// Part of the stand-in for the app's backend (which can't be had here): the in-memory data the stub
// server works on — users and sessions, SMS codes, roles, messages, feedback, notices, goods listings,
// orders, coupons, and the game catalog read from the static files in stubs/data — with the seed data listed in
// stubs/README.md.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class StubStore {

    public static class User {
        public String uuid;
        public String accid;
        public String userid;       // login name
        public String password;     // plain, as stubs/README.md gives it; null once the app set another
        public String passwordMd5;  // what login checks: ResponseUtil.encodePassword form (hex MD5)
        public String tradePasswordMd5; // 提现密码, same form; null until set
        public String nickname;
        public String phone;
        public String qq = "";
        public String weixin = "";
        public String mail = "";
        public String realName = "";    // 取现信息: can't be changed once set
        public String idcard = "";
        public String zhiboPlatform = "";
        public String zhiboNumber = "";
        public String head = "head_def";
        public String shopName = "";
        public String shopIntro = "";
        public String shopLogo = "";
        public String tgUuid = "";      // my own 推广员ID (tg_uuid), given when I open promotion
        public String referrer = "";    // the 推广员ID I registered with (tuiguang_id)
        public long balance;        // 余额, in fen (0.01 yuan)
        public long deposit;        // 可用商品保证金, in fen
        public boolean seller;
        public boolean worker;
        public boolean shopActive = true;   // 营业状态 (user/shop_active)
        public String studioUuid = "";      // studio (工作室): empty when not in one
        public String studioName = "";
        public int roleInStudio;
        public int mallVip;                 // VIP type, 0 none
        public String vipName = "";
        public String vipEndTime = "";
        public int mallRecommend;
        public boolean openTuiguang;        // 已开通推广
        public String firstSign = "";       // daily sign-in (yyyy-MM-dd), see signIn
        public String lastSign = "";
        public int persistDays;
        public int signCredit;
    }

    /** A game role of a user (player/gameroles, user/create_role). */
    public static class Role {
        public String id;
        public String ownerUuid;
        public String game = "";
        public String role = "";
        public String region = "";
        public String server = "";
        public String zhenying = "";
        public String sex = "";
        public String zhiye = "";
        public String zhuangbei = "";
        public String zhongzu = "";
        public String tianfu = "";
        public String gameOs = "";
    }

    /** A message between the two sides of an order (user/send_msg). */
    public static class Message {
        public String id;
        public String sendUuid;
        public String receiveUuid;
        public String orderNo;
        public String orderTitle;
        public String theme;
        public String content;
        public int type;
        public String sendTime;     // yyyy-MM-dd HH:mm:ss
        public boolean read;        // set once the receiver listed it (user/get_user_msg)
    }

    /** Feedback sent with user/user_suggest. */
    public static class Suggestion {
        public String userUuid;
        public String msg;
        public String phone;
        public String qq;
        public String time;
    }

    /** One row of the customer service list (common/get_feedback_list, common/get_qq). */
    public static class CustomerService {
        public String name;
        public String phone;
        public String qq;
        public String weixin;
        public String mail;
        public String comment;      // working hours
    }

    /**
     * An order: only what the account area counts (user/user_tips2) and messages refer to; the order
     * area adds the rest. state is OrderInfo.STATE_*: 0 unpaid, 1 paid, 2 to confirm, 3 done,
     * 99 refund/closed, 100 cancelled.
     */
    public static class Order {
        public String orderNo;
        public String title = "";
        public String buyerUuid;
        public String sellerUuid;
        public String workerUuid = "";  // the worker (代练) handling it, if any
        public int state;
        public boolean taken;           // state 1: taken by seller/worker (待发货) or not yet (待处理)
        // the order area (OrderApi):
        public String dbno = "";
        public int qty = 1;             // buyqty: units of the listing
        public long unitPrice;          // fen, as listed when ordered
        public long amount;             // to pay (after discount and coupons), fen
        public long sellerIncome;       // credited to the seller on receipt, fen
        public String payment = "";     // balancepay / depositpay once paid
        public String createDate = "";  // yyyy-MM-dd HH:mm:ss
        public String payDate = "";
        public String doneDate = "";
        public JsonObject data = new JsonObject();  // the create_*_order jsondata as sent
        // after payment (OrderApi, OrderCareApi):
        public int refundState = -1;    // -1 none, 0 applied, 1 handling, 2 refunded, 3 refused
        public String refundReason = "";
        public int stateBeforeRefund;   // where a refused refund puts the order back
        public int progress;            // DD progress 0..100 (status/update_status)
        public String progressNote = "";
        public int adjustType;          // 0 none, 1 add money (补差价), 2 lower the price
        public int adjustBuyerState;    // 0 pending, 1 accepted/paid, 2 rejected
        public long adjustPrice;        // fen
        public String adjustReason = "";
        public String adjustPicture = "";
        public boolean zhibo;           // the seller's live stream is on
        public JsonObject buyerAccount = new JsonObject();  // game account the buyer gave (account, game_sub_account, password)
        public JsonObject sellerAccount = new JsonObject(); // entrusted account data the seller added
        public final List<JsonObject> screenshots = new ArrayList<>();  // pic_id, title, screenshot_url
        public final List<JsonObject> exceptions = new ArrayList<>();   // order_exception rows
        public final List<String> history = new ArrayList<>();         // "time state note" per change
        // handed on (StudioOrderApi): deal_type 2 subcontracted to another user, 1 distributed to a studio member
        public int dealType;
        public String subcontractUuid = "";
        public int subcontractState;    // 1 asked, 2 accepted, 3 refused
        public String subcontractApplyTime = "";
        public long subcontractIncome;  // fen, paid to the subcontractor out of the seller's income on receipt
        public long subcontractDdsafe;  // fen, held from the subcontractor's goods deposit while it runs
        public long subcontractComplete;
        public String studioMemberUuid = "";
    }

    /**
     * A coupon: a kind anyone may claim once a day (Coupon/list_claim_cupons_today) when holderUuid is
     * null, else one a user holds (Coupon/list_my), claimed from kind kindId.
     */
    public static class Coupon {
        public String id;
        public String kindId = "";
        public String holderUuid;
        public String title;
        public int type;                // 0 满减
        public long discount;           // fen off
        public long minBuy;             // fen the goods price must reach
        public String game = "";        // "" any game
        public String sellerUuid = "";  // "" any seller
        public String startDate;        // yyyy-MM-dd
        public String endDate;
        public String claimDate = "";
        public String useDate = "";     // set when an order used it
        public String orderNo = "";
    }

    public static class Session {
        public final String accid;
        public final String sid;
        public final User user;

        Session(String accid, String sid, User user) {
            this.accid = accid;
            this.sid = sid;
            this.user = user;
        }
    }

    public static class Notice {
        public String msgId;
        public int scope;           // NoticeManager.SCOPE_*: 1 system popup, 2 broadcast ticker, ...
        public String title;
        public String message;
    }

    /** A goods listing a seller published. */
    public static class Product {
        public String dbno;
        public String sellerUuid;
        public String game;
        public String category;     // category code of the game's catalog
        public int saleType;        // SaleItem.SaleType code: 0 normal, 1 DD, 2 CD-key
        public String title;
        public long price;          // unit price in fen
        public double stock;        // what is left, counted in the goods (units × unit_qty)
        public String region = "";
        public String server = "";
        public String zhenying = "";
        public String content = "";
        public int state = 1;       // 1 on sale, 0 off
        public int soldQty;         // 已售 (sale_qty)
        public String createDate = "";
        /** What else the seller published (unit_name, zblevel, finish, discount_type, ...), as sent. */
        public JsonObject attrs = new JsonObject();
    }

    /** One game of home2.json and the categories of its catalog file. */
    public static class Game {
        public String code;
        public String title;
        public boolean mobile;
        public final Map<String, Category> categories = new LinkedHashMap<>();
    }

    public static class Category {
        public String code;
        public String title;
        public String top;          // code of the top-level category (the app's categoryId)
        public int saleType;
        public int categoryType;
        public JsonObject raw;      // the catalog entry (Param, taocan, ...)
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Product> products = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Coupon> coupons = new ArrayList<>();
    private final List<Role> roles = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Suggestion> suggestions = new ArrayList<>();
    private final List<JsonObject> appLogs = new ArrayList<>();    // applog/* reports (BrowseApi)
    private final List<CustomerService> services = new ArrayList<>();
    private final Map<String, String> vcodes = new HashMap<>();    // phone + "#" + type -> code
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final Random random = new Random();
    private Clock clock = Clock.systemDefaultZone();
    private long nextId = 1000;

    /** Days of sign-in in a row that earn a reward, and the points each sign-in adds. */
    public static final int SIGN_CLAIM_DAYS = 7;
    public static final int SIGN_CREDIT = 10;

    public StubStore(Path dataDir) {
        loadCatalog(dataDir);
        seed();
    }

    // ---- seed ----

    private void seed() {
        User buyer = addUser("buyer01", "buyer123", "买家小王", "13800000001");
        buyer.balance = 100000;
        User seller = addUser("seller01", "seller123", "金牌卖家", "13800000002");
        seller.seller = true;
        seller.balance = 20000;
        seller.deposit = 50000;
        User worker = addUser("worker01", "worker123", "代练工作室", "13800000003");
        worker.worker = true;
        worker.balance = 5000;

        addNotice(2, "新用户注册即送优惠券", "新用户注册后可在“领券中心”领取新人优惠券。");
        addNotice(2, "魔兽世界金币特惠进行中", "活动期间购买魔兽世界金币享九五折。");
        addNotice(2, "交易请认准平台担保", "请勿私下交易，所有交易请通过平台担保完成。");
        addNotice(4, "周末代练满减", "周末下单代练满100减10。");

        addProduct(seller, "wow", "1", "白银之手 联盟 金币", 1250, 500, "电信区", "白银之手", "联盟");
        addProduct(seller, "wow", "2", "无敌 坐骑 成品号直接交易", 30000, 1, "电信区", "白银之手", "联盟");
        addProduct(seller, "wow", "5", "1-60级 快速代练", 15000, 10, "电信区", "死亡之翼", "部落");
        addProduct(seller, "lol", "1", "黄金到铂金 排位代练", 20000, 5, "电信", "艾欧尼亚", "");
        addProduct(seller, "lol", "4", "英雄联盟 点券激活码 100元", 9500, 20, "", "", "");
        addProduct(seller, "dnf", "1", "跨一 游戏币 稳定供货", 800, 1000, "广东区", "1区", "");
        addProduct(seller, "dnf", "2", "+12 史诗武器", 88000, 1, "广东区", "1区", "");
        // 按显示方式分的品类: 宠物按名称汇总、草药网格、矿石按条件查找、代练按子项匹配（custom/*）
        addProduct(seller, "wow", "7", "小白虎", 5000, 2, "电信区", "白银之手", "联盟");
        addProduct(seller, "wow", "7", "小白虎", 4500, 1, "电信区", "白银之手", "联盟");
        addProduct(seller, "wow", "7", "机械松鼠", 2000, 3, "电信区", "白银之手", "联盟");
        addProduct(seller, "wow", "811", "银叶草 一组20个", 300, 50, "电信区", "白银之手", "联盟");
        Product ore = addProduct(seller, "wow", "82", "瑟银矿石 一组20个", 800, 30, "电信区", "白银之手", "联盟");
        ore.attrs.addProperty("zblevel", "3");
        ore.attrs.addProperty("zbplace", "东瘟疫之地");
        addProduct(seller, "lol", "6", "上单英雄熟练度代练", 7000, 1, "电信", "艾欧尼亚", "").attrs.add("items",
                JsonParser.parseString("[{pid:'601',pid_title:'亚索',price:'30.00',finish:'24'},"
                        + "{pid:'602',pid_title:'劫',price:'40.00',finish:'24'}]"));
        addProduct(seller, "lol", "2", "胜点代练 0-100", 5000, 1, "电信", "艾欧尼亚", "").attrs.add("items",
                JsonParser.parseString("[{pid:'201',pid_title:'0-50胜点',price:'20.00',start_qty:'0',target_qty:'50'},"
                        + "{pid:'202',pid_title:'50-100胜点',price:'30.00',start_qty:'50',target_qty:'100'}]"));

        Product oneYuan = addProduct(seller, "wow", "1", "1元专区 白银之手 金币", 100, 50, "电信区", "白银之手", "联盟");
        oneYuan.attrs.addProperty("discount_type", "1");    // DiscountTypes.TYPE_ONE_YUAN
        oneYuan.attrs.addProperty("discount_original_price", "12.50");
        giveCoupon(buyer, addCoupon("全场满100减10", 1000, 10000, "", 30), "");
        addCoupon("魔兽世界满50减5", 500, 5000, "wow", 30);

        addService("售前客服", "400-800-0001", "800001", "telralor_kf1", "kf1@telralor.example", "9:00-24:00");
        addService("售后客服", "400-800-0002", "800002", "telralor_kf2", "kf2@telralor.example", "9:00-22:00");

        // 商品详情: 满减档位、额外保证金档位、物品属性、图片、接单时间; 代练附加服务（加速）
        Product tiger = addProduct(seller, "wow", "2", "幽灵虎 坐骑兑换券", 2000, 30, "电信区", "白银之手", "联盟");
        tiger.attrs.addProperty("buy_sale_discount_items", "[{\"disc_amount\":50,\"buy_discount\":3},{\"disc_amount\":100,\"buy_discount\":10}]");
        tiger.attrs.addProperty("buy_extra_deposit_items", "[{\"buy_extra_deposit\":\"100\",\"min_buy_amount\":\"50\",\"add_extra_fee\":\"2\"}]");
        tiger.attrs.addProperty("has_deposit_nostock", "1");
        tiger.attrs.addProperty("attrib_items", "[{\"attribute_name\":\"坐骑类型\",\"attribute_value\":\"地面\"},{\"attribute_name\":\"绑定\",\"attribute_value\":\"使用后绑定\"}]");
        tiger.attrs.add("pics", JsonParser.parseString("[{pic_id:'" + tiger.dbno + "_1',pic_url:'/upload/product/" + tiger.dbno + "_1.jpg'}]"));
        tiger.attrs.addProperty("sale_starttime", "08:00:00");
        tiger.attrs.addProperty("sale_endtime", "22:00:00");
        Product raid = addProduct(seller, "wow", "6", "团队副本 代打通关", 10000, 5, "电信区", "死亡之翼", "部落");
        raid.attrs.addProperty("extra_upspeed_items", "[{\"add_extra_percent\":\"0.20\",\"fail_peichang\":\"0\",\"title\":\"加急12小时完成\",\"extra_type\":\"upspeed\",\"extra_code\":\"12h\"}]");
    }

    // ---- users and sessions ----

    public synchronized User addUser(String userid, String password, String nickname, String phone) {
        User u = new User();
        // the same uuid for the same login name on every run, so what the app builds from it is repeatable
        u.uuid = UUID.nameUUIDFromBytes(("user:" + userid).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        u.accid = StubServer.md5(userid);   // the app's accid: HashUtil.hash(userid)
        u.userid = userid;
        u.password = password;
        u.passwordMd5 = StubServer.md5(password);
        u.nickname = nickname;
        u.phone = phone;
        users.add(u);
        return u;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    /** By login name, phone or uuid; null when unknown. */
    public synchronized User findUser(String key) {
        for (User u : users) {
            if (u.userid.equals(key) || u.phone.equals(key) || u.uuid.equals(key)) {
                return u;
            }
        }
        return null;
    }

    /** A new session for a right (plain) password, null for an unknown user or a wrong password. */
    public synchronized Session login(String userid, String password) {
        return loginEncoded(userid, StubServer.md5(password));
    }

    /**
     * As the app logs in: the password in ResponseUtil.encodePassword form. The session's accid is
     * the app's HashUtil.hash(userid) of the name given (login name or phone).
     */
    public synchronized Session loginEncoded(String userid, String encodedPassword) {
        User u = findUser(userid);
        if (u == null || !checkPassword(u, encodedPassword)) {
            return null;
        }
        Session s = new Session(StubServer.md5(userid), UUID.randomUUID().toString().replace("-", ""), u);
        sessions.put(s.sid, s);
        return s;
    }

    public synchronized boolean checkPassword(User u, String encodedPassword) {
        return encodedPassword != null && encodedPassword.equalsIgnoreCase(u.passwordMd5);
    }

    /** Sets a password sent by the app (encoded); the plain one is no longer known. */
    public synchronized void setPassword(User u, String encodedPassword) {
        u.passwordMd5 = encodedPassword.toLowerCase();
        u.password = null;
    }

    /** Phone numbers with a live code sent by user/send_vcode; type 1 register, 2 find, 3 modify. */
    public synchronized String issueVcode(String phone, int type) {
        String code = String.format("%06d", random.nextInt(1000000));
        vcodes.put(phone + "#" + type, code);
        return code;
    }

    /**
     * The SMS code last sent for that phone (or the phone of that user) and type, null if none:
     * what a test reads instead of the text message.
     */
    public synchronized String lastVcode(String phoneOrUser, int type) {
        User u = findUser(phoneOrUser);
        return vcodes.get((u == null ? phoneOrUser : u.phone) + "#" + type);
    }

    /** Checks a code and uses it up on a match. */
    public synchronized boolean useVcode(String phone, int type, String code) {
        String key = phone + "#" + type;
        if (code == null || !code.equals(vcodes.get(key))) {
            return false;
        }
        vcodes.remove(key);
        return true;
    }

    public synchronized Session session(String accid, String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        return s != null && s.accid.equals(accid) ? s : null;
    }

    public synchronized void logout(String sid) {
        sessions.remove(sid);
    }

    // ---- notices ----

    public synchronized Notice addNotice(int scope, String title, String message) {
        Notice n = new Notice();
        n.msgId = String.valueOf(nextId());
        n.scope = scope;
        n.title = title;
        n.message = message;
        notices.add(n);
        return n;
    }

    public synchronized List<Notice> notices() {
        return new ArrayList<>(notices);
    }

    // ---- products ----

    public synchronized Product addProduct(User seller, String game, String category, String title,
                                           long price, double stock, String region, String server, String zhenying) {
        Category c = category(game, category);
        if (c == null) {
            throw new IllegalArgumentException("no category " + game + "/" + category);
        }
        Product p = new Product();
        p.dbno = "P" + nextId();
        p.sellerUuid = seller.uuid;
        p.game = game;
        p.category = category;
        p.saleType = c.saleType;
        p.title = title;
        p.price = price;
        p.stock = stock;
        p.region = region;
        p.server = server;
        p.zhenying = zhenying;
        p.createDate = nowText();
        products.add(p);
        return p;
    }

    public synchronized List<Product> products() {
        return new ArrayList<>(products);
    }

    /** Keeps one applog/* report: "kind" (the action) and the parameters the app sent. */
    public synchronized void addAppLog(JsonObject log) {
        appLogs.add(log);
    }

    /** The applog/* reports of one kind (log_channel_click, log_nostock), oldest first. */
    public synchronized List<JsonObject> appLogs(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject log : appLogs) {
            if (kind.equals(log.get("kind").getAsString())) {
                list.add(log);
            }
        }
        return list;
    }

    public synchronized Product product(String dbno) {
        for (Product p : products) {
            if (p.dbno.equals(dbno)) {
                return p;
            }
        }
        return null;
    }

    // ---- orders ----

    public synchronized Order addOrder(User buyer, User seller, String title, int state) {
        Order o = new Order();
        o.orderNo = "D" + nextId();
        o.buyerUuid = buyer.uuid;
        o.sellerUuid = seller.uuid;
        o.title = title;
        o.state = state;
        orders.add(o);
        return o;
    }

    /**
     * An order of a listing as OrderApi.create makes it (qty units at the listed price, the service
     * fee taken from the seller's income), already in state; stock is held. For tests and seed data.
     */
    public synchronized Order addOrder(User buyer, Product p, int qty, int state) {
        Order o = addOrder(buyer, findUser(p.sellerUuid), p.title, state);
        o.dbno = p.dbno;
        o.qty = qty;
        o.unitPrice = p.price;
        o.amount = p.price * qty;
        o.sellerIncome = o.amount - (o.amount * (p.saleType == 1 ? 10 : 5) + 9999) / 10000 * 100;
        o.createDate = nowText();
        o.payDate = state >= 1 && state <= 3 ? o.createDate : "";
        p.stock -= qty * GoodsApi.unitQty(p);
        return o;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    public synchronized Order order(String orderNo) {
        for (Order o : orders) {
            if (o.orderNo.equals(orderNo)) {
                return o;
            }
        }
        return null;
    }

    /** 我的福利: the coupons u holds, unused and not expired (prizes are not kept in the store yet). */
    public synchronized int benefitsCount(User u) {
        int n = 0;
        for (Coupon c : coupons) {
            n += u.uuid.equals(c.holderUuid) && c.useDate.isEmpty() && c.endDate.compareTo(today()) >= 0 ? 1 : 0;
        }
        return n;
    }

    /** A claimable coupon kind, valid from today for days days. */
    public synchronized Coupon addCoupon(String title, long discount, long minBuy, String game, int days) {
        Coupon c = new Coupon();
        c.id = String.valueOf(nextId());
        c.title = title;
        c.discount = discount;
        c.minBuy = minBuy;
        c.game = game;
        c.startDate = today();
        c.endDate = now().toLocalDate().plusDays(days).toString();
        coupons.add(c);
        return c;
    }

    /** A copy of kind held by u, claimed on claimDate ("" for a gift). */
    public synchronized Coupon giveCoupon(User u, Coupon kind, String claimDate) {
        Coupon c = addCoupon(kind.title, kind.discount, kind.minBuy, kind.game, 0);
        c.kindId = kind.id;
        c.holderUuid = u.uuid;
        c.type = kind.type;
        c.sellerUuid = kind.sellerUuid;
        c.startDate = kind.startDate;
        c.endDate = kind.endDate;
        c.claimDate = claimDate;
        return c;
    }

    public synchronized List<Coupon> coupons() {
        return new ArrayList<>(coupons);
    }

    // ---- roles, messages, feedback, customer service ----

    public synchronized List<Role> roles(User u) {
        List<Role> list = new ArrayList<>();
        for (Role r : roles) {
            if (r.ownerUuid.equals(u.uuid)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Adds the role (id and owner set here); null when that user has it already. */
    public synchronized Role addRole(User u, Role r) {
        if (findRole(u, r.game, r.role, r.region, r.server) != null) {
            return null;
        }
        r.id = String.valueOf(nextId());
        r.ownerUuid = u.uuid;
        roles.add(r);
        return r;
    }

    /** The role with that game, name and server (and region, when not null). */
    public synchronized Role findRole(User u, String game, String role, String region, String server) {
        for (Role r : roles(u)) {
            if (r.game.equals(game) && r.role.equals(role) && r.server.equals(server)
                    && (region == null || r.region.equals(region))) {
                return r;
            }
        }
        return null;
    }

    public synchronized boolean removeRole(Role r) {
        return roles.remove(r);
    }

    public synchronized Message addMessage(Message m) {
        m.id = String.valueOf(nextId());
        m.sendTime = nowText();
        messages.add(m);
        return m;
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized Suggestion addSuggestion(User u, String msg, String phone, String qq) {
        Suggestion s = new Suggestion();
        s.userUuid = u.uuid;
        s.msg = msg;
        s.phone = phone;
        s.qq = qq;
        s.time = nowText();
        suggestions.add(s);
        return s;
    }

    public synchronized List<Suggestion> suggestions() {
        return new ArrayList<>(suggestions);
    }

    public synchronized CustomerService addService(String name, String phone, String qq, String weixin,
                                                   String mail, String comment) {
        CustomerService c = new CustomerService();
        c.name = name;
        c.phone = phone;
        c.qq = qq;
        c.weixin = weixin;
        c.mail = mail;
        c.comment = comment;
        services.add(c);
        return c;
    }

    public synchronized List<CustomerService> services() {
        return new ArrayList<>(services);
    }

    // ---- catalog ----

    public synchronized List<Game> games() {
        return new ArrayList<>(games.values());
    }

    public synchronized Game game(String code) {
        return games.get(code);
    }

    public synchronized Category category(String game, String code) {
        Game g = games.get(game);
        return g == null ? null : g.categories.get(code);
    }

    /** Reads the games of home2.json and the category tree of each game's catalog file. */
    private void loadCatalog(Path dataDir) {
        JsonObject home = readJson(dataDir.resolve("json/home/client_games/home2.json"));
        for (JsonElement section : home.getAsJsonArray("sections")) {
            JsonObject s = section.getAsJsonObject();
            if (!"game".equals(str(s, "type")) || !s.has("gamelists")) {
                continue;
            }
            for (JsonElement e : s.getAsJsonArray("gamelists")) {
                Game g = new Game();
                g.code = str(e.getAsJsonObject(), "code");
                g.title = str(e.getAsJsonObject(), "title");
                g.mobile = "1".equals(str(e.getAsJsonObject(), "category"));
                Path file = dataDir.resolve("json/home/v103/" + (g.mobile ? "mobile_games/" : "client_games/")
                        + g.code + ".json");
                if (Files.isRegularFile(file)) {
                    addCategories(g, readJson(file).getAsJsonArray("home"), null);
                }
                games.put(g.code, g);
            }
        }
    }

    private static void addCategories(Game g, JsonArray groups, String top) {
        for (JsonElement group : groups) {
            JsonArray items = group.getAsJsonObject().getAsJsonArray("items");
            if (items == null) {
                continue;
            }
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                Category c = new Category();
                c.code = str(item, "category");
                c.title = str(item, "title");
                c.top = top == null ? c.code : top;
                c.saleType = item.has("sale_type") ? item.get("sale_type").getAsInt() : 0;
                c.categoryType = item.has("category_type") ? item.get("category_type").getAsInt() : 0;
                c.raw = item;
                g.categories.put(c.code, c);
                if (item.has("groups")) {
                    addCategories(g, item.getAsJsonArray("groups"), c.top);
                }
            }
        }
    }

    private static JsonObject readJson(Path file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- helpers ----

    public synchronized long nextId() {
        return ++nextId;
    }

    /** The store's clock (daily sign-in, message times); a test may set a fixed one. */
    public synchronized LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    /** now() as "yyyy-MM-dd HH:mm:ss". */
    public synchronized String nowText() {
        return now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    /** now() as yyyy-MM-dd. */
    public synchronized String today() {
        return now().toLocalDate().toString();
    }

    /** "12.5" / "12.50" / "12" yuan -> 1250 fen; -1 when it isn't an amount. */
    public static long fen(String yuan) {
        try {
            return new java.math.BigDecimal(yuan.trim()).movePointRight(2).setScale(0,
                    java.math.RoundingMode.HALF_UP).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** 1250 fen -> "12.50". */
    public static String yuan(long fen) {
        long a = Math.abs(fen);
        return String.format("%s%d.%02d", fen < 0 ? "-" : "", a / 100, a % 100);
    }
}
