// Part of the stand-in for the app's backend (which can't be had here): the account and user
// endpoints — login, SMS codes, register, passwords, logout, profile, avatar, badges, shop switch,
// messages, daily sign-in, feedback, customer service and game roles — worked on StubStore.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountApi {

    /** The salt of AccountRegistrar.requestVcode's "sign" (blanked in the source, kept as given). */
    static final String VCODE_SALT = "SIGN_SALT_PLACEHOLDER";

    static void register(StubServer server) {
        server.route("user/login", AccountApi::login);
        server.route("user/send_vcode", AccountApi::sendVcode);
        server.route("user/regist", AccountApi::regist);
        server.route("user/find_login_password", AccountApi::findLoginPassword);
        server.route("user/modify_login_password", AccountApi::modifyLoginPassword);
        server.route("user/modify_tradepassword", AccountApi::modifyTradePassword);
        server.route("user/logout", AccountApi::logout);
        server.route("user/view_user_info", AccountApi::viewUserInfo);
        server.route("user/update_user_info", AccountApi::updateUserInfo);
        server.route("user/update_user_key_info", AccountApi::updateUserKeyInfo);
        server.route("user/update_user_head", AccountApi::updateUserHead);
        server.route("user/user_tips2", AccountApi::userTips2);
        server.route("user/shop_active", AccountApi::shopActive);
        server.route("user/get_user_msg", AccountApi::getUserMsg);
        server.route("user/send_msg", AccountApi::sendMsg);
        server.route("user/get_user_order_msg", AccountApi::getUserOrderMsg);
        server.route("user/user_sign", AccountApi::userSign);
        server.route("user/get_user_sign_info", AccountApi::getUserSignInfo);
        server.route("user/user_suggest", AccountApi::userSuggest);
        server.route("common/get_feedback_list", AccountApi::getFeedbackList);
        server.route("common/get_qq", AccountApi::getQq);
        server.route("player/gameroles/my_roles", AccountApi::myRoles);
        server.route("player/gameroles/remove", AccountApi::removeRole);
        server.route("user/create_role", AccountApi::createRole);
    }

    // ---- login, codes, register, passwords, logout ----

    /**
     * CouponHelper.login: userid (login name or phone), accid = hash(userid), password (encoded) →
     * sid, accid, uuid, seller_uuid, phone, nickname, tg_uuid, real_name and the UserInfo.parseStudio flags.
     */
    static JsonObject login(ApiRequest req) {
        String userid = req.require("userid");
        checkAccid(req, userid);
        StubStore.Session s = req.store().loginEncoded(userid, req.require("password"));
        if (s == null) {
            return ApiHandler.fail("账号或密码错误");
        }
        StubStore.User u = s.user;
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("sid", s.sid);
        answer.addProperty("accid", s.accid);
        answer.addProperty("uuid", u.uuid);
        answer.addProperty("seller_uuid", u.seller ? u.uuid : "");
        answer.addProperty("phone", u.phone);
        answer.addProperty("nickname", u.nickname);
        answer.addProperty("tg_uuid", u.tgUuid);
        answer.addProperty("real_name", u.realName);    // 取现信息 added (UserInfo.withdrawInfoState)
        addStudio(answer, u);
        return answer;
    }

    /**
     * AccountRegistrar.requestVcode: phone, type (1 register, 2 find password, 3 modify), sign =
     * hash(phone + type + salt). The code is kept in the store (StubStore.lastVcode), not texted.
     */
    static JsonObject sendVcode(ApiRequest req) {
        String phone = req.require("phone");
        String type = req.require("type");
        if (!req.require("sign").equalsIgnoreCase(StubServer.md5(phone + type + VCODE_SALT))) {
            return ApiHandler.fail("签名错误");
        }
        int t = req.getInt("type", 0);
        if (t < 1 || t > 3) {
            return ApiHandler.fail("参数错误: type");
        }
        StubStore.User u = req.store().findUser(phone);
        if (t == 1) {
            checkPhone(phone);
            if (u != null) {
                return ApiHandler.fail("该手机号已注册");
            }
            req.store().issueVcode(phone, t);
        } else {
            if (u == null) {
                return ApiHandler.fail("该手机号未注册");
            }
            req.store().issueVcode(u.phone, t);
        }
        return ApiHandler.ok();
    }

    /** AccountRegistrar.register: userid = phone, accid, phone, tuiguang_id, vcode (type 1), password. */
    static JsonObject regist(ApiRequest req) {
        String phone = req.require("userid");
        checkAccid(req, phone);
        checkPhone(phone);
        String password = req.require("password");
        String vcode = req.require("vcode");
        StubStore store = req.store();
        if (store.findUser(phone) != null) {
            return ApiHandler.fail("该手机号已注册");
        }
        if (!store.useVcode(phone, 1, vcode)) {
            return ApiHandler.fail("验证码错误");
        }
        StubStore.User u = store.addUser(phone, "", "用户" + phone.substring(phone.length() - 4), phone);
        store.setPassword(u, password);
        u.referrer = req.get("tuiguang_id", "");
        return ApiHandler.ok();
    }

    /** AccountRegistrar.findPassword: userid, accid, phone, tuiguang_id, vcode (type 2), password. */
    static JsonObject findLoginPassword(ApiRequest req) {
        String userid = req.require("userid");
        checkAccid(req, userid);
        String password = req.require("password");
        String vcode = req.require("vcode");
        StubStore.User u = req.store().findUser(userid);
        if (u == null) {
            return ApiHandler.fail("该手机号未注册");
        }
        if (!req.store().useVcode(u.phone, 2, vcode)) {
            return ApiHandler.fail("验证码错误");
        }
        req.store().setPassword(u, password);
        return ApiHandler.ok();
    }

    /** AccountRegistrar.modifyPassword (login): userid, accid, phone, new_password, old_password. */
    static JsonObject modifyLoginPassword(ApiRequest req) {
        StubStore.Session s = req.requireLogin();
        if (req.store().findUser(req.require("userid")) != s.user) {
            return ApiHandler.fail("账号不符");
        }
        String newPassword = req.require("new_password");
        if (!req.store().checkPassword(s.user, req.require("old_password"))) {
            return ApiHandler.fail("原密码错误");
        }
        req.store().setPassword(s.user, newPassword);
        return ApiHandler.ok();
    }

    /** ModifyPayPswdFragment (login): vcode (type 3, sent to the user's phone), new_tradepassword (encoded). */
    static JsonObject modifyTradePassword(ApiRequest req) {
        StubStore.Session s = req.requireLogin();
        String vcode = req.require("vcode");
        String password = req.require("new_tradepassword");
        if (!req.store().useVcode(s.user.phone, 3, vcode)) {
            return ApiHandler.fail("验证码错误");
        }
        s.user.tradePasswordMd5 = password.toLowerCase();
        return ApiHandler.ok();
    }

    /** PersonalInfoManageFgt / PersonalSetFgt (login): ends the session. */
    static JsonObject logout(ApiRequest req) {
        req.store().logout(req.requireLogin().sid);
        return ApiHandler.ok();
    }

    // ---- profile ----

    /**
     * UserInfoManager.fetchUserInfo / AppSession.refreshUserInfo (login): the profile keys read with
     * getValue (mail, qq, weixin, idcard encrypted, as UserInfoManager decrypts them) and the studio
     * flags.
     */
    static JsonObject viewUserInfo(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("nickname", u.nickname);
        answer.addProperty("phone", u.phone);
        answer.addProperty("qq", encrypt(u.qq));
        answer.addProperty("weixin", encrypt(u.weixin));
        answer.addProperty("mail", encrypt(u.mail));
        answer.addProperty("real_name", u.realName);
        answer.addProperty("idcard", encrypt(u.idcard));
        answer.addProperty("zhibo_platform", u.zhiboPlatform);
        answer.addProperty("zhibo_number", u.zhiboNumber);
        addStudio(answer, u);
        return answer;
    }

    /** PersonalBasicsInfoEditFgt (login): json_user with nickname, qq, weixin, mail, zhibo_platform, zhibo_number. */
    static JsonObject updateUserInfo(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        Map<String, String> values = jsonValues(req, "json_user",
                "nickname", "qq", "weixin", "mail", "zhibo_platform", "zhibo_number");
        String nickname = values.get("nickname");
        if (nickname != null && (nickname.trim().isEmpty() || nickname.contains("工作室"))) {
            return ApiHandler.fail("昵称有误");
        }
        u.nickname = values.getOrDefault("nickname", u.nickname);
        u.qq = values.getOrDefault("qq", u.qq);
        u.weixin = values.getOrDefault("weixin", u.weixin);
        u.mail = values.getOrDefault("mail", u.mail);
        u.zhiboPlatform = values.getOrDefault("zhibo_platform", u.zhiboPlatform);
        u.zhiboNumber = values.getOrDefault("zhibo_number", u.zhiboNumber);
        return ApiHandler.ok();
    }

    /**
     * PersonalWithdrawInfoEditFgt (login): json_user with real_name, idcard (encrypted), and when
     * applying for a shop shop_name, shop_intro, shop_logo; trade_password (encrypted) is allowed too.
     * 取现信息 can't be changed once set.
     */
    static JsonObject updateUserKeyInfo(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        Map<String, String> values = jsonValues(req, "json_user",
                "real_name", "idcard", "trade_password", "shop_name", "shop_intro", "shop_logo");
        String realName = values.get("real_name");
        String idcard = values.containsKey("idcard") ? decrypt(values.get("idcard")) : null;
        if ((realName != null && !u.realName.isEmpty() && !u.realName.equals(realName))
                || (idcard != null && !u.idcard.isEmpty() && !u.idcard.equals(idcard))) {
            return ApiHandler.fail("取现信息已添加，不能修改");
        }
        if (realName != null && realName.trim().isEmpty()) {
            return ApiHandler.fail("真实姓名不能为空");
        }
        if (idcard != null && idcard.length() != 15 && idcard.length() != 18) {
            return ApiHandler.fail("身份证号码不正确");
        }
        u.realName = realName != null ? realName : u.realName;
        u.idcard = idcard != null ? idcard : u.idcard;
        if (values.containsKey("trade_password")) {
            String p = decrypt(values.get("trade_password"));
            u.tradePasswordMd5 = p.matches("[0-9a-fA-F]{32}") ? p.toLowerCase() : StubServer.md5(p);
        }
        u.shopName = values.getOrDefault("shop_name", u.shopName);
        u.shopIntro = values.getOrDefault("shop_intro", u.shopIntro);
        u.shopLogo = values.getOrDefault("shop_logo", u.shopLogo);
        BizApi.checkSeller(req.store(), u);    // the shop application (shop_* with the 取现信息)
        return ApiHandler.ok();
    }

    /** PersonalHeadSetFgt (login): headname = head_0 … head_32. */
    static JsonObject updateUserHead(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String head = req.require("headname");
        if (!head.matches("head_([0-9]|[12][0-9]|3[0-2])")) {
            return ApiHandler.fail("头像不存在");
        }
        u.head = head;
        return ApiHandler.ok();
    }

    // ---- personal page ----

    /**
     * PersonalPageFragment.loadOrderTips (GET, login): benefits_count, and ordertips {buyer_tip_*,
     * seller_tip_*, worker_tip_*, msg_count} counted from the store's orders and messages.
     */
    static JsonObject userTips2(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        int[] buyer = new int[4];
        int[] seller = new int[4];
        int[] worker = new int[4];
        for (StubStore.Order o : req.store().orders()) {
            if (u.uuid.equals(o.buyerUuid)) {
                // 待付款 / 待收货 (paid, waiting for delivery) / 待确认 / 退款售后
                int i = o.state == 0 ? 0 : o.state == 1 ? 1 : o.state == 2 ? 2 : o.state == 99 ? 3 : -1;
                if (i >= 0) {
                    buyer[i]++;
                }
            }
            countSide(u.uuid.equals(o.sellerUuid) ? seller : null, o);
            countSide(u.uuid.equals(o.workerUuid) ? worker : null, o);
        }
        JsonObject tips = new JsonObject();
        String[] buyerKeys = {"buyer_tip_pay", "buyer_tip_deliver", "buyer_tip_receive", "buyer_tip_refund"};
        String[] sideKeys = {"tip_wait_accept", "tip_wait_deliver", "tip_confirm", "tip_refund"};
        for (int i = 0; i < 4; i++) {
            tips.addProperty(buyerKeys[i], buyer[i]);
            tips.addProperty("seller_" + sideKeys[i], seller[i]);
            tips.addProperty("worker_" + sideKeys[i], worker[i]);
        }
        int unread = 0;
        for (StubStore.Message m : req.store().messages()) {
            if (u.uuid.equals(m.receiveUuid) && !m.read) {
                unread++;
            }
        }
        tips.addProperty("msg_count", unread);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("benefits_count", req.store().benefitsCount(u));
        answer.add("ordertips", tips);
        return answer;
    }

    /** Seller/worker side: 待处理 (not taken), 待发货 (taken), 待确认, 退款. */
    private static void countSide(int[] counts, StubStore.Order o) {
        if (counts == null) {
            return;
        }
        int i = o.state == 1 ? (o.taken ? 1 : 0) : o.state == 2 ? 2 : o.state == 99 ? 3 : -1;
        if (i >= 0) {
            counts[i]++;
        }
    }

    /** PersonalPageFragment.toggleOnSale (login): active 1/0, the seller's shop open or closed. */
    static JsonObject shopActive(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String active = req.require("active");
        if (!u.seller) {
            return ApiHandler.fail("您还不是卖家");
        }
        if (!active.equals("0") && !active.equals("1")) {
            return ApiHandler.fail("参数错误: active");
        }
        u.shopActive = active.equals("1");
        return ApiHandler.ok();
    }

    // ---- messages ----

    /** PersonalMsgFgt (login): the messages sent to me, newest first; they count as read from now. */
    static JsonObject getUserMsg(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        List<StubStore.Message> list = new ArrayList<>();
        for (StubStore.Message m : req.store().messages()) {
            if (u.uuid.equals(m.receiveUuid)) {
                list.add(m);
                m.read = true;
            }
        }
        Collections.reverse(list);
        return messageItems(list);
    }

    /**
     * SendMsgFgt (login): msg_content, msg_type, msg_theme, receive_uuid, send_uuid, orderno,
     * order_title. The sender is me, and sender and receiver are the two sides of that order.
     */
    static JsonObject sendMsg(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String content = req.require("msg_content");
        StubStore.Order o = requireMyOrder(req, u);
        String to = req.require("receive_uuid");
        if (!u.uuid.equals(req.get("send_uuid"))) {
            return ApiHandler.fail("发送人不符");
        }
        if (to.equals(u.uuid) || !isParty(o, to)) {
            return ApiHandler.fail("收信人不符");
        }
        StubStore.Message m = new StubStore.Message();
        m.sendUuid = u.uuid;
        m.receiveUuid = to;
        m.orderNo = o.orderNo;
        m.orderTitle = req.get("order_title", o.title);
        m.theme = req.get("msg_theme", "");
        m.content = content;
        m.type = req.getInt("msg_type", 1);
        req.store().addMessage(m);
        return ApiHandler.ok();
    }

    /** SendMsgFgt (login): orderno → the messages of that order, oldest first. */
    static JsonObject getUserOrderMsg(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        StubStore.Order o = requireMyOrder(req, u);
        List<StubStore.Message> list = new ArrayList<>();
        for (StubStore.Message m : req.store().messages()) {
            if (m.orderNo.equals(o.orderNo)) {
                list.add(m);
                if (u.uuid.equals(m.receiveUuid)) {
                    m.read = true;
                }
            }
        }
        return messageItems(list);
    }

    private static StubStore.Order requireMyOrder(ApiRequest req, StubStore.User u) {
        StubStore.Order o = req.store().order(req.require("orderno"));
        if (o == null || !isParty(o, u.uuid)) {
            throw new ApiRequest.Refusal("订单不存在");
        }
        return o;
    }

    private static boolean isParty(StubStore.Order o, String uuid) {
        return uuid.equals(o.buyerUuid) || uuid.equals(o.sellerUuid) || uuid.equals(o.workerUuid);
    }

    /** items[] {msg_content, msg_theme, send_uuid, orderno, order_title, send_time}. */
    private static JsonObject messageItems(List<StubStore.Message> list) {
        JsonArray items = new JsonArray();
        for (StubStore.Message m : list) {
            JsonObject o = new JsonObject();
            o.addProperty("msg_content", m.content);
            o.addProperty("msg_theme", m.theme);
            o.addProperty("send_uuid", m.sendUuid);
            o.addProperty("orderno", m.orderNo);
            o.addProperty("order_title", m.orderTitle);
            o.addProperty("send_time", m.sendTime);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    // ---- daily sign-in ----

    /** RedDotManager.signIn (login): once a day; a day in a row adds to persist_days, else it restarts at 1. */
    static JsonObject userSign(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        LocalDate today = req.store().now().toLocalDate();
        if (u.lastSign.equals(today.toString())) {
            return ApiHandler.fail("您今天已签过到了");
        }
        u.persistDays = u.lastSign.equals(today.minusDays(1).toString()) ? u.persistDays + 1 : 1;
        u.signCredit += StubStore.SIGN_CREDIT;
        if (u.firstSign.isEmpty()) {
            u.firstSign = today.toString();
        }
        u.lastSign = today.toString();
        return signInfo(u, today);
    }

    /** RedDotManager.getSignInfo (login). */
    static JsonObject getUserSignInfo(ApiRequest req) {
        return signInfo(req.requireLogin().user, req.store().now().toLocalDate());
    }

    /** today_sign, first_sign, last_sign, persist_days (0 once a day was missed), claim_need_days, sign_credit. */
    private static JsonObject signInfo(StubStore.User u, LocalDate today) {
        boolean signedToday = u.lastSign.equals(today.toString());
        boolean streak = signedToday || u.lastSign.equals(today.minusDays(1).toString());
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("today_sign", signedToday ? 1 : 0);
        answer.addProperty("first_sign", u.firstSign);
        answer.addProperty("last_sign", u.lastSign);
        answer.addProperty("persist_days", streak ? u.persistDays : 0);
        answer.addProperty("claim_need_days", StubStore.SIGN_CLAIM_DAYS);
        answer.addProperty("sign_credit", String.valueOf(u.signCredit));
        return answer;
    }

    // ---- feedback and customer service ----

    /** FeedbackFgt (login): msg, phone, qq. */
    static JsonObject userSuggest(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String msg = req.get("msg", "");
        if (msg.trim().isEmpty()) {
            return ApiHandler.fail("请填写反馈内容");
        }
        req.store().addSuggestion(u, msg, req.get("phone", ""), req.get("qq", ""));
        return ApiHandler.ok();
    }

    /** CustomerServiceFgt (GET): items[] {cservice, phone, qq, weixin, mail, comment}. */
    static JsonObject getFeedbackList(ApiRequest req) {
        JsonArray items = new JsonArray();
        for (StubStore.CustomerService c : req.store().services()) {
            JsonObject o = new JsonObject();
            o.addProperty("cservice", c.name);
            o.addProperty("phone", c.phone);
            o.addProperty("qq", c.qq);
            o.addProperty("weixin", c.weixin);
            o.addProperty("mail", c.mail);
            o.addProperty("comment", c.comment);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** ConfirmWaiterFgt (GET, login): qq = a contact account; status 1 when it is one of the staff's. */
    static JsonObject getQq(ApiRequest req) {
        req.requireLogin();
        String account = req.require("qq").trim();
        for (StubStore.CustomerService c : req.store().services()) {
            if (account.equals(c.qq) || account.equals(c.weixin) || account.equals(c.phone)) {
                return ApiHandler.ok();
            }
        }
        return ApiHandler.fail("不是平台客服");
    }

    // ---- game roles ----

    /** AppSession.fetchRoles (GET, login): roles[] {id, game, role, region, zhenying, sex, zhiye, server, zhuangbei, zhongzu, tianfu, game_os}. */
    static JsonObject myRoles(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonArray roles = new JsonArray();
        for (StubStore.Role r : req.store().roles(u)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("game", r.game);
            o.addProperty("role", r.role);
            o.addProperty("region", r.region);
            o.addProperty("zhenying", r.zhenying);
            o.addProperty("sex", r.sex);
            o.addProperty("zhiye", r.zhiye);
            o.addProperty("server", r.server);
            o.addProperty("zhuangbei", r.zhuangbei);
            o.addProperty("zhongzu", r.zhongzu);
            o.addProperty("tianfu", r.tianfu);
            o.addProperty("game_os", r.gameOs);
            roles.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("roles", roles);
        return answer;
    }

    /** CreateRoleBaseFrag (login): json_role = RoleInfo.RoleInfoJson; game, role and server are required. */
    static JsonObject createRole(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonObject j = req.requireJson("json_role");
        StubStore.Role r = new StubStore.Role();
        r.game = str(j, "game");
        r.role = str(j, "role").trim();
        r.region = str(j, "region");
        r.server = str(j, "server");
        r.zhenying = str(j, "zhenying");
        r.sex = str(j, "sex");
        r.zhiye = str(j, "zhiye");
        r.zhuangbei = str(j, "zhuangbei");
        r.zhongzu = str(j, "zhongzu");
        r.tianfu = str(j, "tianfu");
        r.gameOs = str(j, "game_os");
        if (req.store().game(r.game) == null) {
            return ApiHandler.fail("游戏不存在");
        }
        if (r.role.isEmpty() || r.server.isEmpty()) {
            return ApiHandler.fail(r.role.isEmpty() ? "角色不能为空" : "游戏服务器不能为空");
        }
        if (!StaticData.hasServer(req.store().game(r.game), r.region, r.server)) {
            return ApiHandler.fail("服务器不存在: " + r.region + " " + r.server);
        }
        if (req.store().addRole(u, r) == null) {
            return ApiHandler.fail("角色已经存在");
        }
        return ApiHandler.ok();
    }

    /** AppSession.removeRole (login): game, role, server. */
    static JsonObject removeRole(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        StubStore.Role r = req.store().findRole(u, req.require("game"), req.require("role"), null,
                req.get("server", ""));
        if (r == null || !req.store().removeRole(r)) {
            return ApiHandler.fail("角色不存在");
        }
        return ApiHandler.ok();
    }

    // ---- helpers ----

    /** The UserInfo.parseStudio fields (studio, VIP, shop, promotion). */
    private static void addStudio(JsonObject o, StubStore.User u) {
        o.addProperty("isstudio", u.studioUuid.isEmpty() ? 0 : 1);
        o.addProperty("studio_uuid", u.studioUuid);
        o.addProperty("studio_name", u.studioName);
        o.addProperty("role_in_studio", u.roleInStudio);
        o.addProperty("mallvip", u.mallVip);
        o.addProperty("vip_name", u.vipName);
        o.addProperty("mall_yearfee_endtime", u.vipEndTime);
        o.addProperty("is_mall_my_seller", 0);     // one's own account is nobody's 专属卖家 to oneself
        o.addProperty("mall_recommend", u.mallRecommend);
        o.addProperty("shop_active", u.shopActive ? 1 : 0);
        o.addProperty("is_open_tuiguang", u.openTuiguang ? 1 : 0);
    }

    /** The app sends accid = HashUtil.hash(userid) beside userid; a mismatch is refused. */
    private static void checkAccid(ApiRequest req, String userid) {
        if (!StubServer.md5(userid).equalsIgnoreCase(req.get("accid", ""))) {
            throw new ApiRequest.Refusal("参数错误: accid");
        }
    }

    private static void checkPhone(String phone) {
        if (!phone.matches("1\\d{10}")) {
            throw new ApiRequest.Refusal("手机号格式不正确");
        }
    }

    /** The string values of a JSON parameter, refusing keys the endpoint doesn't take. */
    private static Map<String, String> jsonValues(ApiRequest req, String name, String... allowed) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : req.requireJson(name).entrySet()) {
            if (!Arrays.asList(allowed).contains(e.getKey())) {
                throw new ApiRequest.Refusal("不支持的字段: " + e.getKey());
            }
            if (!e.getValue().isJsonNull() && !e.getValue().isJsonPrimitive()) {
                throw new ApiRequest.Refusal("参数格式错误: " + name);
            }
            values.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
        return values;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** CryptoUtil.encrypt: Base64 of UTF-8, as the app expects sensitive profile fields. */
    private static String encrypt(String text) {
        return text.isEmpty() ? "" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** CryptoUtil.decrypt: text that isn't valid Base64 is kept as it is. */
    private static String decrypt(String text) {
        if (!text.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
            return text;
        }
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
