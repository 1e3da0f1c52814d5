// Part of the stand-in for the app's backend (which can't be had here): what the business and money
// areas (BizApi, LedgerApi) keep beside StubStore's users and orders — bank cards, bills (fees paid,
// withdrawals, recharges, transfers), promoter income, sales guarantees bought, VIP deposits,
// studio invitations and seller applications. One Ledger per StubStore.
package com.telralor.stub;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Ledger {

    /** A bank the app can add a card of (bank/get_bank_list). */
    public static class Bank {
        public final int id;
        public final String code;
        public final String name;

        Bank(int id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }
    }

    /** A card a user added (bank/add_user_bank). */
    public static class Card {
        public int id;
        public String userUuid;
        public Bank bank;
        public String cardNo;
        public String realName;
        public String address;
    }

    /**
     * One money movement of a user: kind "recharge" (money in), "withdraw" (to a card; state 0
     * processing), "pay" (a fee paid from the balance; type = PayOrder.PayMode ordinal: 3 VIP,
     * 4 sales guarantee, 9 open worker), "tg" (promoter income moved to the balance).
     */
    public static class Bill {
        public String userUuid;
        public String kind;
        public int type;
        public int state;
        public long amount;     // fen
        public long fees;       // fen
        public String title = "";
        public String orderNo = "";
        public String time;
    }

    /**
     * Promoter income of one order: state 0 expected (unpaid), 1 in transit (paid), 2 received
     * (done), -1 closed.
     */
    public static class Income {
        public String promoterUuid;
        public String orderNo;
        public int state;
        public long income;     // fen
        public String createTime;   // yyyy-MM-dd HH:mm:ss
        public String completeTime = "";
        public String closeTime = "";
    }

    /** A sales guarantee (销售额保障) bought by a VIP seller. */
    public static class Guarantee {
        public int id;
        public String userUuid;
        public int itemId;
        public long saleAmount;     // fen of sales it covers
        public long price;          // fen paid
        public long completed;      // fen of sales done under it
        public int type;            // 0 bought, 1 VIP 赠送
        public int state;           // 0 in force, 1 done, 2 refunded
        public String buyTime;
        public String endTime;
    }

    public final List<Card> cards = new ArrayList<>();
    public final List<Bill> bills = new ArrayList<>();
    public final List<Income> incomes = new ArrayList<>();
    public final List<Guarantee> guarantees = new ArrayList<>();
    /** VIP deposit (押金) paid, fen, by user uuid. */
    public final Map<String, Long> vipDeposits = new LinkedHashMap<>();
    /** Promoter income already moved to the balance, fen, by user uuid. */
    public final Map<String, Long> tgTransferred = new LinkedHashMap<>();
    /** Pending studio invitations: invited user uuid → inviting studio owner uuid. */
    public final Map<String, String> invitations = new LinkedHashMap<>();
    /** Users whose seller application is complete but waits for the goods deposit. */
    public final List<String> sellerApplications = new ArrayList<>();

    public static final List<Bank> BANKS = List.of(
            new Bank(1, "ICBC", "中国工商银行"),
            new Bank(2, "CCB", "中国建设银行"),
            new Bank(3, "ABC", "中国农业银行"),
            new Bank(4, "CMB", "招商银行"));

    private static final Map<StubStore, Ledger> LEDGERS = new IdentityHashMap<>();

    /** The ledger of that store (created with its seed: some promoter income of seller01). */
    public static synchronized Ledger of(StubStore store) {
        return LEDGERS.computeIfAbsent(store, Ledger::new);
    }

    private Ledger(StubStore store) {
        StubStore.User seller = store.findUser("seller01");
        if (seller != null) {
            String month = store.now().toLocalDate().minusMonths(1).withDayOfMonth(5).toString();
            addIncome(seller, "D900001", 2, 1250, month + " 10:00:00", month + " 18:00:00");
            addIncome(seller, "D900002", 2, 830, month + " 11:00:00", month + " 20:00:00");
            addIncome(seller, "D900003", 1, 500, store.today() + " 09:00:00", "");
        }
    }

    public synchronized Income addIncome(StubStore.User promoter, String orderNo, int state, long income,
                                         String createTime, String completeTime) {
        Income i = new Income();
        i.promoterUuid = promoter.uuid;
        i.orderNo = orderNo;
        i.state = state;
        i.income = income;
        i.createTime = createTime;
        i.completeTime = completeTime;
        incomes.add(i);
        return i;
    }

    public synchronized Bill addBill(StubStore store, StubStore.User u, String kind, int type, long amount,
                                     String title) {
        Bill b = new Bill();
        b.userUuid = u.uuid;
        b.kind = kind;
        b.type = type;
        b.amount = amount;
        b.title = title;
        b.time = store.nowText();
        bills.add(b);
        return b;
    }

    public synchronized List<Bill> bills(StubStore.User u, String kind) {
        List<Bill> list = new ArrayList<>();
        for (Bill b : bills) {
            if (b.userUuid.equals(u.uuid) && b.kind.equals(kind)) {
                list.add(b);
            }
        }
        return list;
    }

    public synchronized List<Card> cards(StubStore.User u) {
        List<Card> list = new ArrayList<>();
        for (Card c : cards) {
            if (c.userUuid.equals(u.uuid)) {
                list.add(c);
            }
        }
        return list;
    }

    public synchronized List<Guarantee> guarantees(StubStore.User u) {
        List<Guarantee> list = new ArrayList<>();
        for (Guarantee g : guarantees) {
            if (g.userUuid.equals(u.uuid)) {
                list.add(g);
            }
        }
        return list;
    }

    /** Received promoter income (state 2) not yet moved to the balance, fen. */
    public synchronized long tgIncome(StubStore store, StubStore.User u) {
        long sum = 0;
        for (Income i : incomes(store, u)) {
            sum += i.state == 2 ? i.income : 0;
        }
        return sum - tgTransferred.getOrDefault(u.uuid, 0L);
    }

    /**
     * The orders whose deposits u's goods deposit holds: subcontracts u accepted
     * (StudioOrderApi.accept) that are not yet received (receipt or a cancel gives them back).
     */
    public List<StubStore.Order> depositOrders(StubStore store, StubStore.User u) {
        List<StubStore.Order> list = new ArrayList<>();
        for (StubStore.Order o : store.orders()) {
            if (o.dealType == 2 && o.subcontractState == 2 && u.uuid.equals(o.subcontractUuid) && o.state != 3) {
                list.add(o);
            }
        }
        return list;
    }

    /** Goods deposit held by u's running subcontracts, fen (get_money2's used_deposit). */
    public long usedDeposit(StubStore store, StubStore.User u) {
        long sum = 0;
        for (StubStore.Order o : depositOrders(store, u)) {
            sum += o.subcontractDdsafe + o.subcontractComplete;
        }
        return sum;
    }

    /**
     * The promoter income of u: the kept rows, and 1% (at least 0.01) of every order bought through
     * u's promotion code (tuiguang_id = u's login name, uuid or 推广员ID) by its state: unpaid
     * expected, paid in transit, done received, cancelled or refunded closed.
     */
    public synchronized List<Income> incomes(StubStore store, StubStore.User u) {
        List<Income> list = new ArrayList<>();
        for (Income i : incomes) {
            if (i.promoterUuid.equals(u.uuid)) {
                list.add(i);
            }
        }
        for (StubStore.Order o : store.orders()) {
            String tg = GoodsApi.str(o.data, "tuiguang_id");
            if (tg.isEmpty() || !(tg.equals(u.userid) || tg.equals(u.uuid) || tg.equals(u.tgUuid))
                    || u.uuid.equals(o.buyerUuid)) {
                continue;
            }
            Income i = new Income();
            i.promoterUuid = u.uuid;
            i.orderNo = o.orderNo;
            i.state = o.state == 0 ? 0 : o.state == 1 || o.state == 2 ? 1 : o.state == 3 ? 2 : -1;
            i.income = Math.max(1, o.amount / 100);
            i.createTime = o.createDate;
            i.completeTime = o.doneDate;
            list.add(i);
        }
        return list;
    }
}
