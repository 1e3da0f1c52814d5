/*
 * Robolectric UI tests for the money screens, run against an in-process stub server whose
 * StubStore the tests both seed and inspect afterwards. The store is fetched once before any test,
 * so users, orders and ledgers persist across the whole class and each test creates its own users
 * by distinct ids. The helpers chain into flows: saver funds a user, openWithdraw or openVault
 * walks from the personal tab to the vault, and addCard and submitWithdraw drive the withdraw
 * form. Screens show yuan while the store keeps fen, so 100 typed on a form moves 10000 in the
 * store. Scanning is replayed by feeding a QR picture through the album result of CaptureActivity
 * and handing its result back by hand.
 */
package com.telralor.game;

import static com.telralor.game.BusinessTest.page;
import static com.telralor.game.BusinessTest.shows;
import static com.telralor.game.BusinessTest.toast;
import static com.telralor.game.BusinessTest.type;
import static com.telralor.game.BusinessTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PromotionManager;
import com.telralor.game.qrcode.CaptureActivity;
import com.telralor.game.ui.login.RegisterActivity;
import com.telralor.game.ui.main.CategoryItemDetailActivity;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.pay.PayGoodsActivity;
import com.telralor.game.ui.user.balance.BalanceActivity;
import com.telralor.game.ui.promotioner.PromotionQRCodeCreatorFrag;
import com.telralor.game.util.ResponseUtil;
import com.telralor.stub.Ledger;
import com.telralor.stub.StubStore;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * 绑银行卡提现并在账单里看到；充值走到支付页为止；在途资金、已用保证金、商城押金的明细；推广收入转入余额；
 * 推广员生成购买/注册二维码，扫码（从相册）进入该商品的购买或注册；提现超过余额、取现密码错误、银行卡号不对、不认识的二维码被拒
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoneyTest {

	/**
	 * Held by the stub server for the life of the class, so every test sees earlier tests' data;
	 * that is why each test uses its own user id and phone number.
	 */
	static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 一个已填好取现信息、设好取现密码 123456 的用户，余额 500 元（站外充值） */
	static StubStore.User saver(String userid, String phone) {
		StubStore.User u = store.addUser(userid, "pass123", userid, phone);
		// Balances are in fen: 50000 is the ¥500 that openWithdraw waits for on the vault page.
		u.balance = 50000;
		u.realName = "李四";
		u.idcard = "110101199001011234";
		// Stored through the app's own encodePassword, so a withdraw with "123456" matches and any
		// other password, as in withdrawalRefusals, is refused.
		u.tradePasswordMd5 = ResponseUtil.encodePassword("123456");
		return u;
	}

	/** 个人页 → 资产 → 我的金库 → 取现 */
	static Activity openWithdraw(String userid) {
		Activity main = BusinessTest.personalTab(userid);
		main.findViewById(R.id.personal_asset).performClick();
		// followNext picks up the activity the click started, waiting up to 10 seconds for it.
		Activity vault = AppDriver.followNext(main, 10000);
		// Waiting for the balance first means the vault has loaded the user before its withdraw
		// tab is clicked.
		waitFor("balance shown", vault, () -> shows(vault, "¥500"));
		AppDriver.clickText(vault, "取现");
		// Both conditions are needed: the button proves the withdraw page is in front, and the
		// visible add-bank row proves its card area is laid out.
		waitFor("withdraw page", vault, () -> page(vault).findViewById(R.id.withdraw_moneny_btn) != null
				&& page(vault).findViewById(R.id.add_bank_ll).getVisibility() == View.VISIBLE);
		return vault;
	}

	static void addCard(Activity vault, String cardNo) {
		// 银行卡列表加载完后“添加银行卡”才有点击处理
		waitFor("add card ready", vault, () -> page(vault).findViewById(R.id.add_bank_ll).hasOnClickListeners());
		AppDriver.clickText(vault, "添加银行");
		waitFor("bank list loaded", vault, () -> shows(vault, "中国工商银行"));
		type(page(vault), R.id.withdraw_bank_accid, cardNo);
		page(vault).findViewById(R.id.add_btn).performClick();
		// idleUntil with a condition that never holds runs the looper for the full second, letting
		// the add-card answer and its toast arrive before the caller reads toast().
		AppDriver.idleUntil(() -> false, 1000);
	}

	static void submitWithdraw(Activity vault, String amount, String password) {
		// The amount is typed in yuan; the store change is in fen.
		type(page(vault), R.id.withdraw_moneny, amount);
		type(page(vault), R.id.withdraw_password, password);
		page(vault).findViewById(R.id.withdraw_moneny_btn).performClick();
		// The same one-second idle as addCard, so the toast and balance reflect the server's
		// answer.
		AppDriver.idleUntil(() -> false, 1000);
	}

	@Test
	public void addABankCardWithdrawPartOfTheBalanceAndSeeItInTheBills() {
		StubStore.User u = saver("bizmoney01", "13900000201");
		Activity vault = openWithdraw("bizmoney01");
		addCard(vault, "6222020200112233445");
		assertEquals("添加成功", toast());
		// The selected card is shown masked: first six and last four digits, stars between.
		waitFor("card selected", vault, () -> shows(vault, "622202*********3445"));

		submitWithdraw(vault, "100", "123456");
		// 50000 - 10000 = 40000: the toast reports a fee of 1, but the balance drops by exactly
		// the amount withdrawn.
		assertEquals("取现成功, 手续费1", toast());
		assertEquals(40000, u.balance);
		assertEquals(1, Ledger.of(store).bills(u, "withdraw").size());

		waitFor("balance page again", vault, () -> shows(vault, "¥400"));
		AppDriver.clickText(vault, "明细");
		((ViewPager) page(vault).findViewById(R.id.pager_order)).setCurrentItem(1);
		// The row is matched by the store's current date text together with the amount.
		waitFor("withdrawal listed", vault, () -> shows(vault, store.today()) && shows(vault, "100"));
	}

	@Test
	public void deleteABankCardFromTheCardList() {
		StubStore.User u = saver("bizmoney13", "13900000213");
		Activity vault = openWithdraw("bizmoney13");
		addCard(vault, "6222020200112233447");
		waitFor("card selected", vault, () -> shows(vault, "622202*********3447"));
		// Opening the card picker loads the list; the wait requires exactly the one card just
		// added.
		page(vault).findViewById(R.id.select_bank_ll).performClick();
		waitFor("card list", vault, () -> page(vault).findViewById(R.id.bank_list) != null
				&& ((ListView) page(vault).findViewById(R.id.bank_list)).getCount() == 1);
		// Waits until no shown dialog is still showing, so the list has finished loading before it
		// is long-pressed.
		assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 5000));
		// 长按卡片 → 删除
		ListView list = page(vault).findViewById(R.id.bank_list);
		// Calls the long-click listener directly with the adapter's first row view, position 0 and
		// id 0, as a real long press would.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		// The delete choice sits in the most recent popup window the application showed, so it is
		// fetched from the shadow application.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bank_delete).performClick();
		// Success is judged in the store: the user's card list must be empty within 10 seconds.
		assertTrue(AppDriver.idleUntil(() -> Ledger.of(store).cards(u).isEmpty(), 10000));
	}

	/** 账单明细开着时界面重建（如旋转屏幕）：系统把明细页重新建出来 */
	@Test
	public void theBillsPageIsRebuiltWhenTheScreenIsRecreated() {
		saver("bizmoney14", "13900000214");
		Activity main = BusinessTest.personalTab("bizmoney14");
		main.findViewById(R.id.personal_asset).performClick();
		// Built with an ActivityController around the intent the click started, rather than
		// through followNext, because only the controller can recreate the activity.
		ActivityController<BalanceActivity> c = Robolectric.buildActivity(BalanceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		waitFor("balance shown", c.get(), () -> shows(c.get(), "¥500"));
		AppDriver.clickText(c.get(), "明细");
		waitFor("bills page", c.get(), () -> page(c.get()).findViewById(R.id.pager_order) != null);
		// recreate tears down and rebuilds the activity from its saved state; the next wait checks
		// the bills pager is back.
		c.recreate();
		waitFor("bills page again", c.get(), () -> page(c.get()).findViewById(R.id.pager_order) != null);
	}

	/** 账单的一页因网络不通没取到：再选这一页时重新去取 */
	@Test
	public void aBillsTabThatFailedToLoadIsLoadedWhenSelectedAgain() {
		StubStore.User u = saver("bizmoney15", "13900000215");
		// One withdraw bill of 12345 fen, which the list must show as ¥123.45.
		Ledger.of(store).addBill(store, u, "withdraw", 0, 12345, "");
		Activity vault = openVault("bizmoney15", "¥500");
		AppDriver.clickText(vault, "明细");
		waitFor("bills page", vault, () -> page(vault).findViewById(R.id.pager_order) != null);
		ViewPager pager = page(vault).findViewById(R.id.pager_order);
		String base = ApiClient.httpsBaseUrl;
		// Port 1 on the loopback address refuses connections, so the request for the second tab
		// fails.
		ApiClient.httpsBaseUrl = "http://127.0.0.1:1";
		try {
			pager.setCurrentItem(1);
			// Waits until no loading dialog is showing, meaning the failed request has been
			// answered.
			assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000));
		} finally {
			// Restored in finally so a failed wait cannot leave later tests pointed at the dead
			// address.
			ApiClient.httpsBaseUrl = base;
		}
		// Leaving the second tab and selecting it again is what must start a fresh fetch, now to
		// the live stub server.
		pager.setCurrentItem(0);
		pager.setCurrentItem(1);
		waitFor("withdrawal listed", vault, () -> shows(vault, "¥123.45"));
	}

	@Test
	public void withdrawalRefusals() {
		StubStore.User u = saver("bizmoney02", "13900000202");
		Activity vault = openWithdraw("bizmoney02");
		// A four-digit number is too short; addCard's idle lets the refusal toast appear.
		addCard(vault, "6222");
		assertEquals("银行卡号不正确!", toast());
		// A bank name typed freely rather than picked from the list is refused with the
		// select-bank toast even though the number is valid.
		type(page(vault), R.id.bank_name, "工行");
		type(page(vault), R.id.withdraw_bank_accid, "6222020200112233446");
		page(vault).findViewById(R.id.add_btn).performClick();
		assertEquals("请选择银行!", toast());
		type(page(vault), R.id.bank_name, "中国工商银行");
		// A number containing letters is refused with a different message, without the exclamation
		// mark.
		type(page(vault), R.id.withdraw_bank_accid, "62220202001122ab");
		page(vault).findViewById(R.id.add_btn).performClick();
		AppDriver.idleUntil(() -> false, 1000);
		assertEquals("银行卡号不正确", toast());
		type(page(vault), R.id.withdraw_bank_accid, "6222020200112233446");
		page(vault).findViewById(R.id.add_btn).performClick();
		waitFor("card selected", vault, () -> shows(vault, "622202*********3446"));

		// 600 yuan exceeds the 500 balance; only the unchanged balance is checked for this
		// attempt.
		submitWithdraw(vault, "600", "123456");
		assertEquals(50000, u.balance);
		// Wrong password: balance stays 50000 and no withdraw bill is written.
		submitWithdraw(vault, "100", "654321");
		assertEquals("取现密码错误", toast());
		assertEquals(50000, u.balance);
		assertTrue(Ledger.of(store).bills(u, "withdraw").isEmpty());
	}

	@Test
	public void movingMoneyBetweenBalanceAndDeposit() {
		StubStore.User u = saver("bizmoney03", "13900000203");
		Activity main = BusinessTest.personalTab("bizmoney03");
		main.findViewById(R.id.personal_asset).performClick();
		Activity vault = AppDriver.followNext(main, 10000);
		waitFor("balance shown", vault, () -> shows(vault, "¥500"));
		// The deposit row gets its click handler only after loading, so the click waits for it.
		waitFor("deposit row ready", vault, () -> vault.findViewById(R.id.personal_available_deposit_ll).hasOnClickListeners());
		AppDriver.clickText(vault, "可用商品保证金");
		type(page(vault), R.id.transfer_amount, "200");
		page(vault).findViewById(R.id.btn_ok).performClick();
		// 200 yuan moves 20000 fen from balance to deposit: deposit 20000, balance 50000 - 20000 =
		// 30000.
		assertTrue(AppDriver.idleUntil(() -> u.deposit == 20000, 10000));
		assertEquals(30000, u.balance);
		// 应用收到回答后才清空金额，之后再输入下一笔
		waitFor("first transfer answered", vault, () -> ((android.widget.EditText) page(vault).findViewById(R.id.transfer_amount)).length() == 0);
		com.telralor.game.ui.main.SuperAutoComplete mode = page(vault).findViewById(R.id.transfer_mode);
		// Setting the mode text chooses the reverse direction, from deposit back to withdrawable
		// balance.
		mode.setText("商品保证金转到可提现余额");
		type(page(vault), R.id.transfer_amount, "50");
		page(vault).findViewById(R.id.btn_ok).performClick();
		// 50 yuan back: deposit 20000 - 5000 = 15000, balance 30000 + 5000 = 35000.
		assertTrue(AppDriver.idleUntil(() -> u.deposit == 15000, 10000));
		assertEquals(35000, u.balance);
	}

	/** 个人页 → 资产 → 我的金库，等余额显示 shown */
	static Activity openVault(String userid, String shown) {
		Activity main = BusinessTest.personalTab(userid);
		main.findViewById(R.id.personal_asset).performClick();
		Activity vault = AppDriver.followNext(main, 10000);
		// shown is whatever text proves this user's vault has loaded; it differs per test.
		waitFor("balance shown", vault, () -> shows(vault, shown));
		return vault;
	}

	@Test
	public void rechargeGoesToThePayPageAndStopsThereLeavingTheBalance() {
		StubStore.User u = saver("bizmoney04", "13900000204");
		Activity vault = openVault("bizmoney04", "¥500");
		AppDriver.clickText(vault, "充值");
		waitFor("recharge page", vault, () -> page(vault).findViewById(R.id.recharge_moneny_btn) != null);
		// 少于 10 元不去支付
		type(page(vault), R.id.recharge_moneny_number, "9");
		page(vault).findViewById(R.id.recharge_moneny_btn).performClick();
		// No activity is started for 9 yuan, so the pay page is never reached.
		assertNull(shadowOf(vault).getNextStartedActivity());

		type(page(vault), R.id.recharge_moneny_number, "100");
		page(vault).findViewById(R.id.recharge_moneny_btn).performClick();
		Activity pay = AppDriver.followNext(vault, 10000);
		assertTrue(pay instanceof PayGoodsActivity);
		// The pay page has loaded once the deposit line appears; the 100 typed on the recharge
		// page carries over as the pay amount.
		waitFor("pay page loaded", pay, () -> shows(pay, "可用商品保证金：0元"));
		assertEquals("100", ((android.widget.TextView) pay.findViewById(R.id.pay_amount)).getText().toString());
		// 默认银联；确认登录密码后，支付方式名在源码里是空的，应用在要支付单号前就停下
		pay.findViewById(R.id.pay_btn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditDelCtrl) popup.getContentView().findViewById(R.id.password_tv)).setText("pass123");
		popup.getContentView().findViewById(R.id.confirm_ok).performClick();
		AppDriver.idleUntil(() -> false, 1000);
		assertEquals("支付类型为空!", toast());
		// No further activity starts, the balance stays 50000 and no recharge bill is written.
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertEquals(50000, u.balance);
		assertTrue(Ledger.of(store).bills(u, "recharge").isEmpty());
	}

	@Test
	public void theBalancePageDetailsListTransitMoneyUsedDepositAndMallDeposit() {
		StubStore.User u = saver("bizmoney05", "13900000205");
		// 1000 fen shows as ¥10.
		u.balance = 1000;
		StubStore.User other = store.addUser("bizmoney06", "pass123", "bizmoney06", "13900000206");
		StubStore.User buyer = store.addUser("bizmoney07", "pass123", "bizmoney07", "13900000207");
		StubStore.Order sale = store.addOrder(buyer, u, "金币 1000", 1);
		// sellerIncome 9500 on this sale is counted as money in transit, ¥95.
		sale.sellerIncome = 9500;
		StubStore.Order sub = store.addOrder(buyer, other, "团队副本 代打通关", 1);
		// dealType 2 with subcontractUuid pointing at u makes u the taker; the two deposits 3000 +
		// 2000 = 5000 fen give the ¥50 used deposit.
		sub.dealType = 2;
		sub.subcontractUuid = u.uuid;
		sub.subcontractState = 2;
		sub.subcontractDdsafe = 3000;
		sub.subcontractComplete = 2000;
		u.vipName = "黄金VIP";
		// A 20000 fen VIP deposit appears as the ¥200 mall deposit, labelled by vipName.
		Ledger.of(store).vipDeposits.put(u.uuid, 20000L);

		// Waits for the ¥95 transit amount as the sign that the vault has loaded everything.
		Activity vault = openVault("bizmoney05", "¥95");
		assertTrue(shows(vault, "¥10") && shows(vault, "¥50") && shows(vault, "¥200"));
		String[] rows = {"在途资金", "已使用商品保证金", "商城押金"};
		// Each detail page must show its own identifying text and amount: the sale's order number
		// with ¥95, the subcontract order number with 50, the VIP label with 200.
		String[][] texts = {{sale.orderNo, "¥95"}, {sub.orderNo, "50"}, {"黄金VIP押金", "200"}};
		for (int i = 0; i < rows.length; i++) {
			AppDriver.clickText(vault, rows[i]);
			String[] row = texts[i];
			waitFor("detail " + row[0], vault, () -> ViewTexts.of(page(vault)).containsAll(java.util.List.of(row))
					&& !vault.findViewById(R.id.personal_goods_transit_ll).isShown());
			// Back returns to the vault; the next wait makes sure the rows are shown before the
			// next iteration clicks one.
			vault.onBackPressed();
			waitFor("balance page again", vault, () -> vault.findViewById(R.id.personal_goods_transit_ll) != null
					&& vault.findViewById(R.id.personal_goods_transit_ll).isShown());
		}
	}

	@Test
	public void promoterMovesIncomeToTheBalance() {
		StubStore.User seller = store.findUser("seller01");
		// The store is shared across tests, so only the change from this starting balance is
		// asserted.
		long before = seller.balance;
		// Starts the app with no extra arguments and waits up to 20 seconds.
		Activity main = AppDriver.startApp(new java.util.ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("seller01", "seller123"));
		main.findViewById(R.id.userPageTab).performClick();
		// A half-second idle lets the user page lay out before its promoter row is clicked.
		AppDriver.idleUntil(() -> false, 500);
		main.findViewById(R.id.promotioner_linarlayout).performClick();
		Activity tg = AppDriver.followNext(main, 10000);
		waitFor("income shown", tg, () -> shows(tg, "20.80元"));

		tg.findViewById(R.id.promotion_income_ll).performClick();
		AppDriver.idleUntil(() -> false, 300);
		type(page(tg), R.id.transfer_amount, "20");
		page(tg).findViewById(R.id.btn_ok).performClick();
		// Moving 20 yuan adds 2000 fen; 2080 - 2000 leaves 80 fen of income, shown as 0.80.
		assertTrue(AppDriver.idleUntil(() -> seller.balance == before + 2000, 10000));
		assertEquals(80, Ledger.of(store).tgIncome(store, seller));
		waitFor("rest shown", tg, () -> shows(tg, "0.80"));
	}

	/** 扫一扫：CaptureActivity 从相册读 file 里的二维码，结果交回 QRCodeScan */
	static Activity scan(Activity main, File picture) {
		// Camera permission is granted up front so the scan button goes straight on to the capture
		// page.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.findViewById(R.id.scan_qrcode_btn).performClick();
		Activity scanPage = AppDriver.followNext(main, 10000);
		// The scan page starts CaptureActivity itself; Robolectric only records that intent, so it
		// is built by hand.
		Intent captureIntent = shadowOf(scanPage).getNextStartedActivity();
		assertNotNull(captureIntent);
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, captureIntent).setup().get();
		capture.findViewById(R.id.btn_album).performClick();
		Intent album = shadowOf(capture).getNextStartedActivity();
		// The album picker's result is delivered with the picture file's Uri, as if the user had
		// chosen it.
		shadowOf(capture).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The capture page decodes the picture and finishes; waiting on isFinishing marks that
		// point.
		AppDriver.idleUntil(capture::isFinishing, 10000);
		// Its result code and intent are handed to the scan page the way the system would.
		shadowOf(scanPage).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		AppDriver.idleUntil(() -> false, 300);
		return scanPage;
	}

	/** 推广员的购买二维码：买家从相册扫它，进那个品类买下 1元专区的金币；订单完成后推广员页上有这笔收入 */
	@Test
	public void aBuyQrCodeMadeByThePromoterLeadsABuyerToBuyAndPaysThePromoter() {
		StubStore.User promoter = saver("bizmoney11", "13900000211");
		Activity main = AppDriver.startApp(new java.util.ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(promoter.userid, "pass123"));
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 500);
		main.findViewById(R.id.promotioner_linarlayout).performClick();
		Activity tg = AppDriver.followNext(main, 10000);
		AppDriver.clickText(tg, "购买二维码");
		waitFor("categories loaded", tg, () -> page(tg).findViewById(R.id.qrcode_create_btn) != null
				&& page(tg).findViewById(R.id.qrcode_create_btn).isEnabled() && shows(tg, "金币"));
		page(tg).findViewById(R.id.qrcode_create_btn).performClick();
		AppDriver.idleUntil(() -> false, 500);
		// The created code is written to a fixed file path keyed "qr_buy", which the buyer scans
		// below.
		File qr = new File(PromotionQRCodeCreatorFrag.getQrFilePath("qr_buy"));
		assertTrue(qr.exists());

		StubStore.User buyer = saver("bizmoney12", "13900000212");
		// The buyer gets a game role, and after logging in the role list is reloaded so the app
		// knows it.
		AppDriver.addWowRole(buyer, "扫码买家");
		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		AppDriver.loadRoles();
		// Scanning runs from the same main activity, now logged in as the buyer.
		Activity scanPage = scan(main, qr);
		waitFor("buy hint", scanPage, () -> shows(scanPage, "现在去购买物品吧 : 魔兽世界/"));
		// The scan stored a promotion record whose code is the promoter's user id and whose name
		// is the game key "wow".
		PromotionManager.PromotionInfo promo = GameApp.getPromotionManager(null).loadPromotion();
		assertEquals(promoter.userid, promo.code);
		assertEquals("wow", promo.name);
		scanPage.findViewById(R.id.confirm_btn).performClick();
		Activity detail = AppDriver.followNext(scanPage, 10000);
		assertTrue(detail instanceof CategoryItemDetailActivity);
		waitFor("goods list", detail, () -> AppDriver.content(detail) != null && AppDriver.content(detail).getView() != null);
		AppDriver.clickListRow(((PullToRefreshListView) AppDriver.content(detail).getView().findViewById(R.id.equpitems_lv))
				.getRefreshableView(), "1元专区 白银之手 金币");
		waitFor("detail", detail, () -> detail.findViewById(R.id.pay_btn) != null && detail.findViewById(R.id.pay_btn).isEnabled());
		detail.findViewById(R.id.pay_btn).performClick();
		Activity buy = AppDriver.followNext(detail, 10000);
		AppDriver.idleUntil(() -> false, 500);
		buy.findViewById(R.id.pay_btn).performClick();
		// Reaching PayGoodsActivity means the order now exists in the store.
		assertTrue(AppDriver.followNext(buy, 10000) instanceof PayGoodsActivity);    // 订单建好，到支付页

		// 订单完成（发货、收货各有自己的测试）后，推广员页显示 1% 的收入
		StubStore.Order order = store.orders().stream().filter(o -> buyer.uuid.equals(o.buyerUuid)).findFirst().get();
		// The first order of this buyer gets state 3 and a done date, marking it finished without
		// running delivery and receipt.
		order.state = 3;
		order.doneDate = store.nowText();
		assertTrue(AppDriver.loginAs(promoter.userid, "pass123"));
		main.findViewById(R.id.promotioner_linarlayout).performClick();
		Activity tg2 = AppDriver.followNext(main, 10000);
		// The promoter's income is amount / 100 fen, 1% of the order, formatted by yuan with the 元
		// suffix.
		waitFor("income shown", tg2, () -> shows(tg2, StubStore.yuan(order.amount / 100) + "元"));
	}

	/** 购买二维码换成还在下载目录的英雄联盟：魔兽世界的品类不再留着，下载完列出英雄联盟的 */
	@Test
	public void switchingTheBuyQrCodesGameDropsTheOldGamesCategory() {
		saver("bizmoney13", "13900000213");
		Activity main = BusinessTest.personalTab("bizmoney13");
		main.findViewById(R.id.promotioner_linarlayout).performClick();
		Activity tg = AppDriver.followNext(main, 10000);
		AppDriver.clickText(tg, "购买二维码");
		waitFor("categories loaded", tg, () -> page(tg).findViewById(R.id.qrcode_create_btn).isEnabled() && shows(tg, "金币"));
		SuperAutoComplete games = page(tg).findViewById(R.id.game);
		SuperAutoComplete categories = page(tg).findViewById(R.id.category);
		// Walks PC game indices from 0 until the title matches, giving the list position to
		// choose.
		int lol = 0;
		while (!"英雄联盟".equals(GameApp.getLiveRoomManager(null).findGameByIndex(LiveRoomManager.GameType.EnGameType_Pc, lol).title)) {
			lol++;
		}
		// Calls the game field's item listener directly with that index as both position and id.
		games.getOnItemClickListener().onItemClick(null, null, lol, lol);
		// Choosing another game clears the category text at once.
		assertEquals("", categories.getText().toString());
		page(tg).findViewById(R.id.qrcode_create_btn).performClick();
		// Creating before the new game's categories arrive is refused with the no-channel toast.
		assertEquals("没有选择频道", toast());
		// Then the new categories load and the first one is filled in.
		waitFor("lol categories", tg, () -> categories.getText().toString().equals("排位代练"));
	}

	@Test
	public void aRegisterQrCodeMadeByThePromoterOpensRegistrationCarryingThePromotionId() {
		StubStore.User promoter = saver("bizmoney08", "13900000208");
		// tgUuid is the promotion id that the register code must carry.
		promoter.tgUuid = "TG900208";
		Activity main = BusinessTest.personalTab("bizmoney08");
		main.findViewById(R.id.promotioner_linarlayout).performClick();
		Activity tg = AppDriver.followNext(main, 10000);
		File qr = new File(PromotionQRCodeCreatorFrag.getQrFilePath("qr_register"));
		// The old file is deleted so that exists() below proves a new one was written.
		qr.delete();
		AppDriver.clickText(tg, "注册二维码");
		assertTrue(AppDriver.idleUntil(qr::exists, 5000));

		Activity scanPage = scan(main, qr);
		Intent intent = shadowOf(scanPage).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		// The register page is opened with register type 1 and the promoter's id as extras.
		assertEquals(1, intent.getIntExtra("regtype_key", 0));
		assertEquals("TG900208", intent.getStringExtra("register_promotionid"));

		// 注册时推广员ID随注册一起提交
		Activity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(register.getWindow().getDecorView(), R.id.register_phone, "13900000209");
		register.findViewById(R.id.register_get_vcode_btn).performClick();
		// lastVcode with type 1 returns the code the stub recorded for this phone once the request
		// reaches it.
		assertTrue(AppDriver.idleUntil(() -> store.lastVcode("13900000209", 1) != null, 10000));
		type(register.getWindow().getDecorView(), R.id.register_vcode, store.lastVcode("13900000209", 1));
		type(register.getWindow().getDecorView(), R.id.register_password, "secret209");
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> store.findUser("13900000209") != null, 10000));
		// referrer on the new user proves the promotion id was sent with the registration.
		assertEquals("TG900208", store.findUser("13900000209").referrer);
	}

	@Test
	public void aQrCodeOfUnknownContentIsOnlyShownForCopying() throws Exception {
		Activity main = AppDriver.startApp(new java.util.ArrayList<>(), 20000);
		File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.jpg");
		// Encodes plain text into a 240 by 240 image in the app's files directory.
		assertTrue(com.telralor.game.qrcode.image.QrCodeEncoder.encodeToFile("hello 你好", 240, 240, null, other.getPath()));
		Activity scanPage = scan(main, other);
		waitFor("text shown", scanPage, () -> shows(scanPage, "hello 你好"));
		assertEquals(View.VISIBLE, scanPage.findViewById(R.id.other_qrcode_ll).getVisibility());
		assertEquals(View.VISIBLE, scanPage.findViewById(R.id.copy_btn).getVisibility());
		// Plain text gets the copy button but not the visit button.
		assertEquals(View.GONE, scanPage.findViewById(R.id.visit_btn).getVisibility());
	}
}
