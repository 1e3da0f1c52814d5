// Part of the stand-in for the app's backend (which can't be had here): what happens to an order
// after it is paid — refunds, order exceptions (代练异常), the buyer's screenshot groups, the DD
// progress the seller reports (status/*), price changes (补差价 / 优惠), the live switch, the game
// accounts the two sides hand over and order SMS — worked on StubStore's orders.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderCareApi {

    /** The screenshot groups an order that asked for screenshots (need_game_screenshot) has. */
    static final String[] SNAP_GROUPS = {"代练前截图", "代练后截图"};

    static void register(StubServer server) {
        server.route("order/refund", OrderCareApi::refund);
        server.route("Order_exception/get_new_exception_count", OrderCareApi::exceptionCount);
        server.route("order_exception/list_order_exception", OrderCareApi::listExceptions);
        server.route("Order_exception/report", OrderCareApi::reportException);
        // type as OrderExceptionHistory reads it: "1" (password error) waits for the buyer
        server.route("Order_exception/add_password_error", req -> addException(req, "1", "账号密码错误"));
        server.route("Order_exception/add_login_safe", req -> addException(req, "2", "账号登录安全验证"));
        server.route("Order_exception/add_buyer_online", req -> addException(req, "3", "买家在线顶号"));
        server.route("Order_exception/check_exception", OrderCareApi::checkException);
        server.route("order/list_game_screenshot", OrderCareApi::listScreenshots);
        server.route("order/upload_game_screenshot", OrderCareApi::uploadScreenshot);
        server.route("status/seller_status_list", OrderCareApi::sellerStatusList);
        server.route("status/update_status", OrderCareApi::updateStatus);
        server.route("Order/adjust_price", OrderCareApi::adjustPrice);
        server.route("Order/amount_add", OrderCareApi::amountAdd);
        server.route("Order/adjust_buyer_reject", OrderCareApi::adjustReject);
        server.route("order/zhibo_start", req -> zhibo(req, true));
        server.route("order/zhibo_end", req -> zhibo(req, false));
        server.route("order/get_order_buyer_account", OrderCareApi::getBuyerAccount);
        server.route("order/update_order_buyer_account", OrderCareApi::updateBuyerAccount);
        server.route("order/get_seller_account_data", OrderCareApi::getSellerAccount);
        server.route("order/add_order_seller_account_data", OrderCareApi::addSellerAccount);
        server.route("order/send_order_sms", OrderCareApi::sendOrderSms);
    }

    /** orderJson's after-payment fields: adjust_*, need_game_screenshot, dditems (DD orders). */
    static void addCareFields(StubStore store, StubStore.Order o, JsonObject j) {
        j.addProperty("adjust_type", o.adjustType);
        j.addProperty("adjust_buyer_state", o.adjustBuyerState);
        j.addProperty("adjust_price", StubStore.yuan(o.adjustPrice));
        j.addProperty("adjust_reason", o.adjustReason);
        j.addProperty("adjust_picture", o.adjustPicture);
        j.addProperty("need_game_screenshot", needsScreenshots(o) ? 1 : 0);
        if (isDd(store, o)) {
            j.add("dditems", ddItems(o));
        }
    }

    private static void note(StubStore store, StubStore.Order o, String what) {
        o.history.add(store.nowText() + " " + o.state + " " + what);
    }

    private static boolean isDd(StubStore store, StubStore.Order o) {
        StubStore.Product p = store.product(o.dbno);
        return p != null && p.saleType == 1;
    }

    // ---- refund ----

    /**
     * ApplyRefundFgt (login; orderno, reason, buyer_* or seller_* contacts encrypted, apply_role 1
     * buyer / 2 seller, require_indemnity): a paid order (1, 2) goes to refund (99, refund_state 0
     * 申请中) and shows in both sides' refund lists. Refused: unpaid (cancel it), closed, already in
     * refund, done, no reason, no contact.
     */
    static JsonObject refund(ApiRequest req) {
        int role = req.getInt("apply_role", 1);
        StubStore.Order o = OrderApi.requireOrder(req, role == 2 ? "seller" : "buyer");
        String reason = req.require("reason").trim();
        String side = role == 2 ? "seller_" : "buyer_";
        if (req.get(side + "phone", "").isEmpty() && req.get(side + "qq", "").isEmpty()
                && req.get(side + "weixin", "").isEmpty()) {
            return ApiHandler.fail("请留下联系方式");
        }
        if (o.state == 0) {
            return ApiHandler.fail("订单未付款，请直接取消订单");
        }
        if (o.state == 99) {
            return ApiHandler.fail("订单已在退款中");
        }
        if (o.state != 1 && o.state != 2) {
            return ApiHandler.fail(o.state == 3 ? "订单已完成，不能退款" : "订单已关闭");
        }
        o.stateBeforeRefund = o.state;
        o.state = 99;
        o.refundState = 0;
        o.refundReason = reason;
        note(req.store(), o, (role == 2 ? "卖家" : "买家") + "申请退款: " + reason);
        return ApiHandler.ok();
    }

    // ---- order exceptions ----

    static JsonObject exceptionCount(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "any");
        int fresh = 0;
        for (JsonObject e : o.exceptions) {
            if (e.get("state").getAsInt() == 0) {
                fresh++;
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("total_count", o.exceptions.size());
        answer.addProperty("new_count", fresh);
        return answer;
    }

    /** OrderExceptionHistory (orderno, is_buyer) → items[] newest first. */
    static JsonObject listExceptions(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "1".equals(req.get("is_buyer")) ? "buyer" : "any");
        List<JsonObject> list = new ArrayList<>(o.exceptions);
        Collections.reverse(list);
        JsonArray items = new JsonArray();
        list.forEach(items::add);
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * The seller reports an exception of a taken DD order (add_password_error, type 1: no picture;
     * add_login_safe / add_buyer_online: a picture, FileUploader's "userfile"). One open exception
     * of a type at a time.
     */
    static JsonObject addException(ApiRequest req, String type, String text) {
        StubStore.Order o = OrderApi.requireOrder(req, "seller");
        if (o.state != 1 || !o.taken) {
            return ApiHandler.fail("订单不是代练中状态");
        }
        if (openException(o, type) != null) {
            return ApiHandler.fail("该异常已提交，请等待处理");
        }
        String pic = "";
        if (!type.equals("1")) {
            if (req.files().isEmpty()) {
                return ApiHandler.fail("请上传截图");
            }
            pic = savedFileUrl(req, "exception");
        }
        JsonObject e = new JsonObject();
        e.addProperty("exception_id", "E" + req.store().nextId());
        e.addProperty("type", type);
        e.addProperty("exception", text);
        e.addProperty("state", 0);
        e.addProperty("start_time", req.store().nowText());
        e.addProperty("solution_time", "");
        e.addProperty("adjust_dd_duration", 0);
        e.addProperty("sp_picture", pic);
        o.exceptions.add(e);
        note(req.store(), o, "异常: " + text);
        return ApiHandler.ok();
    }

    private static JsonObject openException(StubStore.Order o, String type) {
        for (JsonObject e : o.exceptions) {
            if (e.get("type").getAsString().equals(type) && e.get("state").getAsInt() == 0) {
                return e;
            }
        }
        return null;
    }

    /**
     * SellerOrderExceptionHandler (orderno, type): status 1 when an exception of that type is
     * still open (the app then disables its upload: "请不要重复提交"), else status 0.
     */
    static JsonObject checkException(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "seller");
        if (openException(o, req.get("type", "")) == null) {
            return ApiHandler.fail("没有未处理的该异常");
        }
        return ApiHandler.ok();
    }

    /** ReportInvalidException (buyer; exception_id, reason): the buyer disputes it (state 2). */
    static JsonObject reportException(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String id = req.require("exception_id");
        String reason = req.require("reason");
        for (StubStore.Order o : req.store().orders()) {
            for (JsonObject e : o.exceptions) {
                if (e.get("exception_id").getAsString().equals(id) && o.buyerUuid.equals(u.uuid)) {
                    if (e.get("state").getAsInt() != 0) {
                        return ApiHandler.fail("该异常已处理");
                    }
                    e.addProperty("state", 2);
                    e.addProperty("report_reason", reason);
                    return ApiHandler.ok();
                }
            }
        }
        return ApiHandler.fail("异常不存在");
    }

    // ---- screenshots ----

    private static boolean needsScreenshots(StubStore.Order o) {
        return "1".equals(GoodsApi.str(o.data, "need_game_screenshot"));
    }

    private static List<JsonObject> snapSlots(StubStore store, StubStore.Order o) {
        if (o.screenshots.isEmpty() && needsScreenshots(o)) {
            for (int i = 0; i < SNAP_GROUPS.length; i++) {
                JsonObject slot = new JsonObject();
                slot.addProperty("pic_id", o.orderNo + "_" + (i + 1));
                slot.addProperty("title", SNAP_GROUPS[i]);
                slot.addProperty("screenshot_url", "");
                o.screenshots.add(slot);
            }
        }
        return o.screenshots;
    }

    /** GameSnapItemsFrag (orderno) → items[] {pic_id, title, screenshot_url ("" while empty)}. */
    static JsonObject listScreenshots(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "any");
        JsonArray items = new JsonArray();
        snapSlots(req.store(), o).forEach(items::add);
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** GameSnapEditFgt via FileUploader (multipart: orderno, pic_id, userfile): fills the slot pic_id. */
    static JsonObject uploadScreenshot(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "any");
        if (o.state != 1 && o.state != 2) {
            return ApiHandler.fail("订单当前状态不能上传截图");
        }
        if (req.files().isEmpty() || req.files().get(0).data.length == 0) {
            return ApiHandler.fail("请选择图片");
        }
        String picId = req.require("pic_id");
        for (JsonObject slot : snapSlots(req.store(), o)) {
            if (slot.get("pic_id").getAsString().equals(picId)) {
                slot.addProperty("screenshot_url", savedFileUrl(req, "screenshot"));
                note(req.store(), o, "截图: " + slot.get("title").getAsString());
                return ApiHandler.ok();
            }
        }
        return ApiHandler.fail("截图分组不存在");
    }

    /** Where an uploaded picture is served (the server answers any missing image with a placeholder). */
    private static String savedFileUrl(ApiRequest req, String kind) {
        return StubServer.start().getBaseUrl() + "/upload/" + kind + "/" + req.store().nextId() + ".jpg";
    }

    // ---- DD progress ----

    /**
     * The progress rows of a DD order: a title row and the order's one service row, a multi-quantity
     * row (is_multi_qty, buy_qty) when more than one unit was bought.
     */
    private static JsonArray ddItems(StubStore.Order o) {
        JsonArray items = new JsonArray();
        JsonObject title = new JsonObject();
        title.addProperty("istitle", 1);
        title.addProperty("pid_title", o.title);
        items.add(title);
        JsonObject row = new JsonObject();
        row.addProperty("istitle", 0);
        row.addProperty("pid", o.orderNo + "-1");
        row.addProperty("pid_title", o.title);
        row.addProperty("zbplace", "");
        row.addProperty("price", StubStore.yuan(o.amount));
        row.addProperty("seller_amount", StubStore.yuan(o.sellerIncome));
        row.addProperty("is_need_result_info", 0);
        row.addProperty("is_multi_qty", o.qty > 1 ? 1 : 0);
        row.addProperty("buy_qty", o.qty);
        row.addProperty("zb_result", o.progressNote);
        row.addProperty("is_result_finish", o.progress >= 90 || o.state == 2 || o.state == 3 ? 1 : 0);
        row.addProperty("finish", o.state == 2 || o.state == 3 ? 1 : 0);
        items.add(row);
        return items;
    }

    /** SellerDDFragment (seller/worker, no params) → items[] of my taken DD orders in progress (orderJson). */
    static JsonObject sellerStatusList(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        JsonArray items = new JsonArray();
        List<StubStore.Order> list = store.orders();
        Collections.reverse(list);
        for (StubStore.Order o : list) {
            boolean mine = u.uuid.equals(o.workerUuid) || (o.workerUuid.isEmpty() && u.uuid.equals(o.sellerUuid));
            if (mine && o.state == 1 && o.taken && isDd(store, o)) {
                items.add(OrderApi.orderJson(store, o));
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * SellerDDDetailFragment (orderno, progress 0..100, is_dd_end, jsondata {items[] {pid, zb_result,
     * is_result_finish…}}): a taken DD order's progress; is_dd_end=1 delivers it (2, to confirm).
     */
    static JsonObject updateStatus(ApiRequest req) {
        StubStore store = req.store();
        StubStore.Order o = OrderApi.requireOrder(req, "seller");
        if (!isDd(store, o)) {
            return ApiHandler.fail("不是代练订单");
        }
        if (o.state != 1 || !o.taken) {
            return ApiHandler.fail(o.state == 1 ? "请先接单" : "订单不是代练中状态");
        }
        double progress;
        try {
            progress = Double.parseDouble(req.require("progress"));
        } catch (NumberFormatException e) {
            return ApiHandler.fail("进度不对");
        }
        if (!(progress >= 0 && progress <= 100)) {
            return ApiHandler.fail("进度不对");
        }
        JsonObject d = req.requireJson("jsondata");
        for (JsonElement e : GoodsApi.items(d, "items")) {
            String result = GoodsApi.str(e.getAsJsonObject(), "zb_result");
            if (!result.isEmpty()) {
                o.progressNote = result;
            }
        }
        o.progress = (int) Math.round(progress);
        if ("1".equals(req.get("is_dd_end"))) {
            o.state = 2;
        }
        note(store, o, "进度 " + o.progress);
        return ApiHandler.ok();
    }

    // ---- price changes ----

    /**
     * OrderDiscountMoneyFgt (seller; orderno, adjust_type 2, adjust_price): a discount for the buyer
     * on a paid order, more than 0 and less than the amount; it is given back to the buyer when the
     * order completes (settleAdjust).
     */
    static JsonObject adjustPrice(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "seller");
        long price = StubStore.fen(req.require("adjust_price"));
        if (req.getInt("adjust_type", 2) != 2) {
            return ApiHandler.fail("调整类型不对");
        }
        if (o.state != 1) {
            return ApiHandler.fail("订单不是待发货状态");
        }
        if (o.adjustType == 1) {
            return ApiHandler.fail("已要求补差价，不能再给优惠");
        }
        if (price <= 0 || price >= o.amount) {
            return ApiHandler.fail("优惠金额须大于0且小于订单金额");
        }
        o.adjustType = 2;
        o.adjustPrice = price;
        o.adjustBuyerState = 1;
        note(req.store(), o, "优惠 " + StubStore.yuan(price));
        return ApiHandler.ok();
    }

    /**
     * RequireOrderAddMoneyFgt (seller, multipart; orderno, adjust_type 1, adjust_price,
     * adjust_reason, adjust_picture file optional): asks the buyer for more money; the buyer pays it
     * (pay/get_pay_no type 8, payAddMoney) or rejects it (adjust_buyer_reject).
     */
    static JsonObject amountAdd(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "seller");
        long price = StubStore.fen(req.require("adjust_price"));
        String reason = req.require("adjust_reason");
        if (o.state != 1) {
            return ApiHandler.fail("订单不是待发货状态");
        }
        if (o.adjustType == 2 || (o.adjustType == 1 && o.adjustBuyerState == 0)) {
            return ApiHandler.fail(o.adjustType == 2 ? "已给买家优惠，不能补差价" : "已有补差价请求等待买家处理");
        }
        if (price <= 0) {
            return ApiHandler.fail("补差价金额须大于0");
        }
        o.adjustType = 1;
        o.adjustBuyerState = 0;
        o.adjustPrice = price;
        o.adjustReason = reason;
        o.adjustPicture = req.files().isEmpty() ? "" : savedFileUrl(req, "adjust");
        note(req.store(), o, "补差价请求 " + StubStore.yuan(price));
        return ApiHandler.ok();
    }

    /** PlayerOrderDetailFgt.rejectAdjust (buyer; orderno): rejects a pending add-money request. */
    static JsonObject adjustReject(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "buyer");
        if (o.adjustType != 1 || o.adjustBuyerState != 0) {
            return ApiHandler.fail("没有待处理的补差价请求");
        }
        o.adjustBuyerState = 2;
        note(req.store(), o, "买家拒绝补差价");
        return ApiHandler.ok();
    }

    /**
     * pay/get_pay_no type 8 (AddOrderMoney) from the balance: the buyer pays the pending add-money
     * request of orderno; the order's amount and the seller's income grow by it.
     */
    static JsonObject payAddMoney(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "buyer");
        StubStore.User u = req.requireLogin().user;
        long amount = StubStore.fen(req.require("amount"));
        if (o.adjustType != 1 || o.adjustBuyerState != 0) {
            return ApiHandler.fail("没有待支付的补差价");
        }
        if (amount != o.adjustPrice) {
            return ApiHandler.fail("支付金额与补差价不符");
        }
        if (!"balancepay".equals(req.get("payment"))) {
            JsonObject answer = ApiHandler.ok();
            answer.addProperty("payno", "PN" + req.store().nextId());
            answer.addProperty("orderno", o.orderNo);
            return answer;
        }
        if (u.balance < amount) {
            return ApiHandler.fail("余额不足");
        }
        u.balance -= amount;
        o.amount += amount;
        o.sellerIncome += amount;
        o.adjustBuyerState = 1;
        note(req.store(), o, "买家支付补差价 " + StubStore.yuan(amount));
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("payno", "PN" + req.store().nextId());
        answer.addProperty("orderno", o.orderNo);
        return answer;
    }

    /** On receipt (OrderApi.receive): a discount the seller gave goes back to the buyer, out of the seller's income. */
    static void settleAdjust(StubStore store, StubStore.Order o) {
        if (o.adjustType == 2 && o.adjustPrice > 0) {
            store.findUser(o.buyerUuid).balance += o.adjustPrice;
            store.findUser(o.sellerUuid).balance -= o.adjustPrice;
        }
    }

    // ---- live switch, accounts, sms ----

    /**
     * SellerOrderListFgt.setLiveStatus (seller; orderno): the live switch of a taken order, kept per order and
     * answered as the order's zhibo_ing (and its seller's listings' zhibo_ing, see sellerLive).
     */
    static JsonObject zhibo(ApiRequest req, boolean on) {
        StubStore.Order o = OrderApi.requireOrder(req, "seller");
        if (on && (o.state != 1 || !o.taken)) {
            return ApiHandler.fail("接单后才能开始直播");
        }
        o.zhibo = on;
        return ApiHandler.ok();
    }

    /** A listing's zhibo_ing: "1" while one of its seller's orders in progress is live. */
    static String sellerLive(StubStore store, String sellerUuid) {
        for (StubStore.Order o : store.orders()) {
            if (o.zhibo && o.state == 1 && o.sellerUuid.equals(sellerUuid)) {
                return "1";
            }
        }
        return "0";
    }

    /** GameAccidDetailFgt / OrderAccidBinder (either side; orderno) → account, game_sub_account, password. */
    static JsonObject getBuyerAccount(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "any");
        JsonObject answer = ApiHandler.ok();
        for (String k : new String[]{"account", "game_sub_account", "password"}) {
            answer.addProperty(k, GoodsApi.str(o.buyerAccount, k));
        }
        return answer;
    }

    /** GameAccidDetailFgt (buyer; orderno, game_account, game_sub_account, game_password), not once done. */
    static JsonObject updateBuyerAccount(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "buyer");
        String account = req.require("game_account");
        if (o.state != 0 && o.state != 1 && o.state != 2) {
            return ApiHandler.fail("订单已结束，不能修改账号");
        }
        o.buyerAccount.addProperty("account", account);
        o.buyerAccount.addProperty("game_sub_account", req.get("game_sub_account", ""));
        o.buyerAccount.addProperty("password", req.get("game_password", ""));
        note(req.store(), o, "买家修改游戏账号");
        return ApiHandler.ok();
    }

    /** SellerEntrustTradeFgt (either side; orderno, order_type, seller_uuid) → the entrusted account data. */
    static JsonObject getSellerAccount(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "any");
        JsonObject answer = ApiHandler.ok();
        for (String k : new String[]{"game_account", "game_sub_account", "game_password", "seller_role",
                "seller_region", "seller_server"}) {
            answer.addProperty(k, GoodsApi.str(o.sellerAccount, k));
        }
        return answer;
    }

    /** SellerEntrustTradeFgt (seller; orderno, game_account, game_password, seller_role/region/server…). */
    static JsonObject addSellerAccount(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "seller");
        req.require("game_account");
        if (o.state != 1) {
            return ApiHandler.fail("订单不是待发货状态");
        }
        for (String k : new String[]{"game_account", "game_sub_account", "game_password", "seller_role",
                "seller_region", "seller_server"}) {
            o.sellerAccount.addProperty(k, req.get(k, ""));
        }
        return ApiHandler.ok();
    }

    /** OrderSmsHelper (either side; orderno, sms_type): nothing is texted; the request is noted on the order. */
    static JsonObject sendOrderSms(ApiRequest req) {
        StubStore.Order o = OrderApi.requireOrder(req, "any");
        if (o.state == 3 || o.state == 100) {
            return ApiHandler.fail("订单已结束");
        }
        note(req.store(), o, "短信通知 " + req.get("sms_type", ""));
        return ApiHandler.ok();
    }
}
