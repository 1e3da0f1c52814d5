// Part of the stand-in for the app's backend (which can't be had here): the money ledger beyond the
// balance overview — withdrawing to a bank card (money/check_time_can_take_money,
// user_take_money_ex), bank cards (bank/*), the bills (money/get_*_list), what the balance page's
// detail pages list, and promoter income (tuiguang/*, money/tg_income_to_balance) — worked on
// StubStore and its Ledger.
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LedgerApi {

    static void register(StubServer server) {
        server.route("money/check_time_can_take_money", LedgerApi::checkWithdrawTime);
        server.route("money/user_take_money_ex", LedgerApi::withdraw);
        server.route("money/get_recharge_list", req -> bills(req, "recharge"));
        server.route("money/get_withdraw_list", req -> bills(req, "withdraw"));
        server.route("money/get_buy_list", LedgerApi::buyList);
        server.route("money/get_sell_list", LedgerApi::sellList);
        server.route("money/get_refund_list", LedgerApi::refundList);
        server.route("money/get_transit_orders", LedgerApi::transitOrders);
        server.route("money/get_used_deposit_orders", LedgerApi::usedDepositOrders);
        server.route("money/get_mall_deposit_detail", LedgerApi::mallDepositDetail);
        server.route("money/tg_income_to_balance", LedgerApi::tgIncomeToBalance);
        server.route("bank/get_bank_list", LedgerApi::bankList);
        server.route("bank/get_user_bank_list", LedgerApi::userBankList);
        server.route("bank/add_user_bank", LedgerApi::addUserBank);
        server.route("bank/del_user_bank", LedgerApi::delUserBank);
        server.route("tuiguang/list_tg_income_month", LedgerApi::incomeByMonth);
        server.route("tuiguang/list_tg_income_day", LedgerApi::incomeOfMonth);
    }

    /** Withdrawal fee: 1% of the amount, at least 1 yuan (fen). */
    static long withdrawFee(long amount) {
        return Math.max(100, (amount + 99) / 100);
    }

    // ---- withdrawal ----

    /** WithdrawMoneyFgt (no login sent) → is_valid_time (always 1 here), fail_reason, detail. */
    static JsonObject checkWithdrawTime(ApiRequest req) {
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("is_valid_time", 1);
        answer.addProperty("fail_reason", "");
        answer.addProperty("detail", "提现1~3个工作日到账，手续费为提现金额的1%（最低1元）。");
        return answer;
    }

    /**
     * WithdrawMoneyFgt.submitWithdraw (login; user_bank_id of mine, tradepassword in the app's
     * encoded form, amount): the amount leaves the balance (the fee is taken from it) and a
     * withdrawal bill (state 0, processing) is kept → amount, fees.
     */
    static JsonObject withdraw(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        Ledger ledger = Ledger.of(store);
        Ledger.Card card = null;
        for (Ledger.Card c : ledger.cards(u)) {
            card = String.valueOf(c.id).equals(req.require("user_bank_id")) ? c : card;
        }
        if (card == null) {
            return ApiHandler.fail("银行卡不存在");
        }
        if (u.tradePasswordMd5 == null) {
            return ApiHandler.fail("请先设置取现密码");
        }
        if (!u.tradePasswordMd5.equalsIgnoreCase(req.require("tradepassword"))) {
            return ApiHandler.fail("取现密码错误");
        }
        long amount = StubStore.fen(req.require("amount"));
        if (amount <= 0) {
            return ApiHandler.fail("请输入正确的金额");
        }
        long fee = withdrawFee(amount);
        if (amount <= fee) {
            return ApiHandler.fail("提现金额须大于手续费" + StubStore.yuan(fee) + "元");
        }
        if (amount > u.balance) {
            return ApiHandler.fail("余额不足");
        }
        u.balance -= amount;
        Ledger.Bill b = ledger.addBill(store, u, "withdraw", 0, amount,
                card.bank.name + " " + card.cardNo.substring(card.cardNo.length() - 4));
        b.fees = fee;
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("amount", StubStore.yuan(amount));
        answer.addProperty("fees", StubStore.yuan(fee));
        return answer;
    }

    // ---- bills ----

    static JsonObject billJson(Ledger.Bill b) {
        JsonObject o = new JsonObject();
        o.addProperty("state", b.state);
        o.addProperty("type", b.type);
        o.addProperty("amount", StubStore.yuan(b.amount));
        o.addProperty("fees", StubStore.yuan(b.fees));
        o.addProperty("time", b.time);
        o.addProperty("orderno", b.orderNo);
        o.addProperty("title", b.title);
        return o;
    }

    static JsonObject listAnswer(List<JsonObject> rows) {
        JsonArray items = new JsonArray();
        long total = 0;
        for (JsonObject o : rows) {
            items.add(o);
            total += StubStore.fen(GoodsApi.str(o, "amount"));
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        answer.addProperty("total", StubStore.yuan(total));
        return answer;
    }

    /** BillDetailFgt recharge / withdraw tabs (login) → items[] {state, type, amount, fees, time, orderno, title}, total; newest first. */
    static JsonObject bills(ApiRequest req, String kind) {
        StubStore.User u = req.requireLogin().user;
        List<JsonObject> rows = new ArrayList<>();
        for (Ledger.Bill b : Ledger.of(req.store()).bills(u, kind)) {
            rows.add(billJson(b));
        }
        Collections.reverse(rows);
        return listAnswer(rows);
    }

    /**
     * BillDetailFgt buy tab (login): my paid orders (type 1, orderno) and the fees I paid from the
     * balance (type = the pay mode: 3 VIP, 4 sales guarantee, 9 open worker); newest first.
     */
    static JsonObject buyList(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        List<Object[]> rows = new ArrayList<>();
        for (StubStore.Order o : req.store().orders()) {
            if (u.uuid.equals(o.buyerUuid) && !o.payDate.isEmpty()) {
                JsonObject j = new JsonObject();
                j.addProperty("state", o.state);
                j.addProperty("type", 1);
                j.addProperty("amount", StubStore.yuan(o.amount));
                j.addProperty("time", o.payDate);
                j.addProperty("orderno", o.orderNo);
                j.addProperty("title", o.title);
                rows.add(new Object[]{o.payDate, j});
            }
        }
        for (Ledger.Bill b : Ledger.of(req.store()).bills(u, "pay")) {
            rows.add(new Object[]{b.time, billJson(b)});
        }
        return sortedAnswer(rows);
    }

    /** BillDetailFgt income tab (login): my finished sales, what they brought (seller_income). */
    static JsonObject sellList(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        List<Object[]> rows = new ArrayList<>();
        for (StubStore.Order o : req.store().orders()) {
            if (u.uuid.equals(o.sellerUuid) && o.state == 3) {
                JsonObject j = new JsonObject();
                j.addProperty("state", o.state);
                j.addProperty("type", 1);
                j.addProperty("amount", StubStore.yuan(o.sellerIncome));
                j.addProperty("time", o.doneDate);
                j.addProperty("orderno", o.orderNo);
                j.addProperty("title", o.title);
                rows.add(new Object[]{o.doneDate, j});
            }
        }
        return sortedAnswer(rows);
    }

    /** BillDetailFgt refund tab (login): my refunded orders, as buyer or seller (order_role). */
    static JsonObject refundList(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        List<Object[]> rows = new ArrayList<>();
        for (StubStore.Order o : req.store().orders()) {
            boolean buyer = u.uuid.equals(o.buyerUuid);
            if (o.state == 99 && (buyer || u.uuid.equals(o.sellerUuid))) {
                JsonObject j = new JsonObject();
                j.addProperty("state", o.state);
                j.addProperty("type", 1);
                j.addProperty("amount", StubStore.yuan(o.amount));
                j.addProperty("time", o.doneDate.isEmpty() ? o.payDate : o.doneDate);
                j.addProperty("orderno", o.orderNo);
                j.addProperty("order_role", buyer ? "buyer" : "seller");
                j.addProperty("title", o.title);
                j.addProperty("real_refund_money_to_buyer", StubStore.yuan(o.amount));
                j.addProperty("real_refund_money_to_seller", "0.00");
                j.addProperty("indemnity_money", 0);
                rows.add(new Object[]{GoodsApi.str(j, "time"), j});
            }
        }
        return sortedAnswer(rows);
    }

    private static JsonObject sortedAnswer(List<Object[]> rows) {
        rows.sort((a, b) -> ((String) b[0]).compareTo((String) a[0]));
        List<JsonObject> list = new ArrayList<>();
        for (Object[] r : rows) {
            list.add((JsonObject) r[1]);
        }
        return listAnswer(list);
    }

    /** TransitDetailFgt (login) → items[] {orderno, title, transit}: my paid, unfinished sales. */
    static JsonObject transitOrders(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonArray items = new JsonArray();
        for (StubStore.Order o : req.store().orders()) {
            if (u.uuid.equals(o.sellerUuid) && (o.state == 1 || o.state == 2)) {
                JsonObject j = new JsonObject();
                j.addProperty("orderno", o.orderNo);
                j.addProperty("title", o.title);
                j.addProperty("transit", StubStore.yuan(o.sellerIncome));
                items.add(j);
            }
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * UsedDepositDetailFgt (login) → items[] {orderno, title, seller_used_deposit,
     * subcontract_used_deposit}: the subcontracts whose deposits my goods deposit holds (Ledger).
     */
    static JsonObject usedDepositOrders(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonArray items = new JsonArray();
        for (StubStore.Order o : Ledger.of(req.store()).depositOrders(req.store(), u)) {
            JsonObject j = new JsonObject();
            j.addProperty("orderno", o.orderNo);
            j.addProperty("title", o.title);
            j.addProperty("seller_used_deposit", "0.00");
            j.addProperty("subcontract_used_deposit", StubStore.yuan(o.subcontractDdsafe + o.subcontractComplete));
            items.add(j);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** MallDepositDetailFgt (login) → items[] {title, deposit}: the VIP deposit paid. */
    static JsonObject mallDepositDetail(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonArray items = new JsonArray();
        long vipDeposit = Ledger.of(req.store()).vipDeposits.getOrDefault(u.uuid, 0L);
        if (vipDeposit > 0) {
            JsonObject j = new JsonObject();
            j.addProperty("title", u.vipName + "押金");
            j.addProperty("deposit", StubStore.yuan(vipDeposit));
            items.add(j);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    // ---- bank cards ----

    static Ledger.Bank bank(String id) {
        for (Ledger.Bank b : Ledger.BANKS) {
            if (String.valueOf(b.id).equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** AddBankFgt (GET) → items[] {bank_id, bank_code, bank_name, bank_img}. */
    static JsonObject bankList(ApiRequest req) {
        JsonArray items = new JsonArray();
        for (Ledger.Bank b : Ledger.BANKS) {
            JsonObject o = new JsonObject();
            o.addProperty("bank_id", b.id);
            o.addProperty("bank_code", b.code);
            o.addProperty("bank_name", b.name);
            o.addProperty("bank_img", "/json/image/bank/" + b.code.toLowerCase() + ".png");
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /** BankCardManager (GET, login) → items[] {user_bank_id, bank_id, card_no, bank_name, bank_img, real_name}. */
    static JsonObject userBankList(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonArray items = new JsonArray();
        for (Ledger.Card c : Ledger.of(req.store()).cards(u)) {
            JsonObject o = new JsonObject();
            o.addProperty("user_bank_id", c.id);
            o.addProperty("bank_id", c.bank.id);
            o.addProperty("card_no", c.cardNo);
            o.addProperty("bank_name", c.bank.name);
            o.addProperty("bank_img", "/json/image/bank/" + c.bank.code.toLowerCase() + ".png");
            o.addProperty("real_name", c.realName);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * AddBankFgt.submitBank (login; bank_id, real_name, card_no, address): a card of 14 to 19 digits
     * in the name of the user's 取现信息, not added before.
     */
    static JsonObject addUserBank(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        Ledger ledger = Ledger.of(req.store());
        Ledger.Bank bank = bank(req.require("bank_id"));
        if (bank == null) {
            return ApiHandler.fail("不支持该银行");
        }
        String cardNo = req.require("card_no").trim();
        if (!cardNo.matches("\\d{14,19}")) {
            return ApiHandler.fail("银行卡号不正确");
        }
        if (u.realName.isEmpty()) {
            return ApiHandler.fail("请先完善取现信息");
        }
        if (!u.realName.equals(req.get("real_name", "").trim())) {
            return ApiHandler.fail("持卡人须与取现信息的真实姓名一致");
        }
        for (Ledger.Card c : ledger.cards(u)) {
            if (c.cardNo.equals(cardNo)) {
                return ApiHandler.fail("该银行卡已添加");
            }
        }
        Ledger.Card c = new Ledger.Card();
        c.id = (int) req.store().nextId();
        c.userUuid = u.uuid;
        c.bank = bank;
        c.cardNo = cardNo;
        c.realName = u.realName;
        c.address = req.get("address", "");
        synchronized (ledger) {
            ledger.cards.add(c);
        }
        return ApiHandler.ok();
    }

    /**
     * SelectBankFgt (login; user_bank_id, bank_id of that card, card_no): removes one of my cards.
     * A name sent twice counts with its last value, as a PHP form reads it.
     */
    static JsonObject delUserBank(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        Ledger ledger = Ledger.of(req.store());
        String bankId = null;
        for (String[] p : req.params()) {
            if (p[0].equals("bank_id")) {
                bankId = p[1];
            }
        }
        for (Ledger.Card c : ledger.cards(u)) {
            if (String.valueOf(c.id).equals(req.require("user_bank_id")) && String.valueOf(c.bank.id).equals(bankId)) {
                synchronized (ledger) {
                    ledger.cards.remove(c);
                }
                return ApiHandler.ok();
            }
        }
        return ApiHandler.fail("银行卡不存在");
    }

    // ---- promoter income ----

    /**
     * PromotionIncomeTransferFgt (login; amount, whole yuan): received promoter income to the
     * balance → the get_money2 fields after the move.
     */
    static JsonObject tgIncomeToBalance(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        Ledger ledger = Ledger.of(store);
        long amount = StubStore.fen(req.require("amount"));
        if (amount <= 0) {
            return ApiHandler.fail("请输入正确的金额");
        }
        if (amount > ledger.tgIncome(store, u)) {
            return ApiHandler.fail("可转推广收入不足");
        }
        synchronized (ledger) {
            ledger.tgTransferred.merge(u.uuid, amount, Long::sum);
        }
        u.balance += amount;
        ledger.addBill(store, u, "recharge", 3, amount, "推广收入转入");
        return MoneyApi.getMoney2(req);
    }

    /**
     * PromotionIncomeDetailFgt (login) → items_year[] {year, pre_income, transit_income,
     * real_income}, items_month[] {year, month, ...}: my promoter income summed by its create date.
     */
    static JsonObject incomeByMonth(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        Map<String, long[]> years = new TreeMap<>(Collections.reverseOrder());
        Map<String, long[]> months = new TreeMap<>(Collections.reverseOrder());
        for (Ledger.Income i : Ledger.of(store).incomes(store, u)) {
            if (i.state < 0) {
                continue;
            }
            years.computeIfAbsent(i.createTime.substring(0, 4), k -> new long[3])[i.state] += i.income;
            months.computeIfAbsent(i.createTime.substring(0, 7), k -> new long[3])[i.state] += i.income;
        }
        JsonArray itemsYear = new JsonArray();
        years.forEach((y, v) -> itemsYear.add(incomeJson(y, null, v)));
        JsonArray itemsMonth = new JsonArray();
        months.forEach((m, v) -> itemsMonth.add(incomeJson(m.substring(0, 4), m.substring(5), v)));
        JsonObject answer = ApiHandler.ok();
        answer.add("items_year", itemsYear);
        answer.add("items_month", itemsMonth);
        return answer;
    }

    private static JsonObject incomeJson(String year, String month, long[] v) {
        JsonObject o = new JsonObject();
        o.addProperty("year", Integer.parseInt(year));
        if (month != null) {
            o.addProperty("month", Integer.parseInt(month));
        }
        o.addProperty("pre_income", StubStore.yuan(v[0]));
        o.addProperty("transit_income", StubStore.yuan(v[1]));
        o.addProperty("real_income", StubStore.yuan(v[2]));
        return o;
    }

    /**
     * MonthIncomeDetailFgt (login; year, month) → items[] {orderno, state (-1 closed, 0 expected,
     * 1 in transit, 2 received), pre_income / transit_income / real_income, create_time,
     * complete_time, close_time}.
     */
    static JsonObject incomeOfMonth(ApiRequest req) {
        StubStore store = req.store();
        StubStore.User u = req.requireLogin().user;
        String prefix = String.format("%04d-%02d", req.getInt("year", 0), req.getInt("month", 0));
        JsonArray items = new JsonArray();
        for (Ledger.Income i : Ledger.of(store).incomes(store, u)) {
            if (!i.createTime.startsWith(prefix)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("orderno", i.orderNo);
            o.addProperty("state", i.state);
            String[] fields = {"pre_income", "transit_income", "real_income"};
            for (int k = 0; k < 3; k++) {
                o.addProperty(fields[k], StubStore.yuan(i.state == k ? i.income : 0));
            }
            o.addProperty("create_time", i.createTime);
            o.addProperty("complete_time", i.completeTime);
            o.addProperty("close_time", i.closeTime);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }
}
