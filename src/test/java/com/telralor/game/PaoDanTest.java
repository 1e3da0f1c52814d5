/*
 * Drives the app end to end under Robolectric against a stub server and checks two flows:
 * publishing, paying for, editing, removing and taking boosting orders, and selling gold into buy
 * orders or publishing one. Each test logs a user in, opens the personal tab of MainActivity,
 * follows each started activity through AppDriver, and fills and clicks views found through the
 * content fragment. It then asserts on toasts and on the stub's shared objects: PaoDanApi orders,
 * ShouGouApi buy orders, and StubStore users and orders. Money in the store is in hundredths of a
 * yuan, so a 30 yuan price shows up as 3000.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.main.PaoJieDan.JieDanGoodsDetailFragment;
import com.telralor.game.ui.main.PaoJieDan.JieDanGoodsTabView;
import com.telralor.game.ui.main.PaoJieDan.MyAllPaoDanGoodsView;
import com.telralor.game.ui.main.PaoJieDan.MyPaoDanFgt;
import com.telralor.game.ui.main.PaoJieDan.OpenWorkerFragment;
import com.telralor.game.ui.main.PaoJieDan.PaoDanListRequest;
import com.telralor.game.ui.main.PaoJieDan.PaoDanOrderRequest;
import com.telralor.game.ui.main.PaoJieDan.PaoDanOrderRequest.PaoDanOrderInfo;
import com.telralor.game.ui.main.PaoJieDan.PaoDanTitleCreateFrag;
import com.telralor.game.ui.pay.PayGoodsActivity;
import com.telralor.game.ui.user.shoujin.PublishShouGouProductFgt;
import com.telralor.game.ui.user.shoujin.SelectDetailForShouJinFgt;
import com.telralor.game.ui.user.shoujin.SelectPublishProductFgt;
import com.telralor.game.ui.user.shoujin.SellProductToPlatformFgt;
import com.telralor.game.ui.user.shoujin.SellSuccessFgt;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.stub.PaoDanApi;
import com.telralor.stub.ShouGouApi;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 抛单/接单（个人页打手一栏 → 王者荣耀），卖给平台 / 发布收购
 */
@RunWith(RobolectricTestRunner.class)
public class PaoDanTest {

	/**
	 * Every user made here gets this password, and payWithPassword types the same value into the
	 * payment box, so one value serves both logins and payments.
	 */
	private static final String PASSWORD = "pass1234";

	/**
	 * Replaced before each test by newUsers; tests also read orders and preexisting users such as
	 * worker01 and platform from it.
	 */
	private StubStore store;
	private StubStore.User owner;
	/**
	 * The taker; both its balance and its separate deposit are asserted, which tells which pool a
	 * deposit payment came from.
	 */
	private StubStore.User worker;

	@BeforeClass
	public static void startServer() {
		// Runs once for the class, while users and amounts are rebuilt per test in newUsers.
		AppDriver.startServer();
	}

	/** 每个测试一个抛单的用户（余额 500 元）和一个还没在本次登录中开通接单的打手（余额 100 元，商品保证金 300 元） */
	@Before
	public void newUsers() {
		// nextId gives a fresh number so user ids, names and phones differ between tests that
		// share the running server.
		store = StubServer.start().store();
		long id = store.nextId();
		// The phone is a role prefix plus the id padded to eight digits, e.g. id 42 gives
		// 13700000042; owner and worker use different prefixes, so one id still yields two
		// distinct phones.
		owner = store.addUser("pdo" + id, PASSWORD, "抛单人" + id, String.format("137%08d", id));
		// 50000 is 500 yuan; after a 30 yuan order the assertions expect 47000.
		owner.balance = 50000;
		owner.qq = "10001";
		worker = store.addUser("pdw" + id, PASSWORD, "接单打手" + id, String.format("134%08d", id));
		worker.balance = 10000;
		// Kept apart from balance: taking an order pays the 40 yuan deposit (4000) from here
		// unless the balance option is ticked.
		worker.deposit = 30000;
		worker.qq = "10002";
	}

	// ---- 抛单/接单 ----

	@Test
	public void publishAndPayABoardOrderThenAWorkerTakesItWithTheDeposit() {
		// publishAndPay has already paid with the balance, so the order must be open with its 3000
		// price taken from the owner.
		PaoDanApi.PaoDan dan = publishAndPay("认真打，不挂机");
		assertEquals(PaoDanApi.STATE_OPEN, dan.state);
		// The title follows from pickTitle's start rank with the target defaulting to the next;
		// the server comes from fillForm.
		assertEquals("白银~黄金", dan.data.get("title").getAsString());
		assertEquals("微信1区", dan.data.get("buyer_server").getAsString());
		assertEquals(3000, dan.price);
		assertEquals(50000 - 3000, owner.balance);
		// ext doubles as the failure message, so a mismatch prints what was stored.
		assertTrue(dan.ext, dan.ext.contains("bf_type"));

		// 打手：个人页 接单 → 王者荣耀 → 抢单；本次登录还没开通接单，先开通（付 50 元）
		Activity board = openBoard(worker, R.id.worker_jiedan);
		assertTrue(content(board) instanceof JieDanGoodsTabView);
		View row = rowOf(board, "认真打，不挂机");
		// The 20 here is the deposit_ddsafe value entered in fillForm.
		assertTrue(ViewTexts.of(row).toString(), ViewTexts.of(row).contains("效率保证金：¥20"));
		// On the take board a row's dan_remove button starts taking; since this worker has not
		// opened taking in this login, the app shows OpenWorkerFragment first.
		row.findViewById(R.id.dan_remove).performClick();
		// Waits for the button to be enabled too, as a click on a disabled button does nothing.
		assertTrue(AppDriver.idleUntil(() -> content(board) instanceof OpenWorkerFragment
				&& board.findViewById(R.id.open_worker_btn).isEnabled(), 10000));
		board.findViewById(R.id.open_worker_btn).performClick();
		// The activity started from the board is the payment page for opening taking.
		Activity openPay = AppDriver.followNext(board, 10000);
		payWithPassword(openPay);
		assertTrue(AppDriver.idleUntil(openPay::isFinishing, 10000));
		// The finished payment page's result is handed to the board by hand through its shadow,
		// after which the board must show the order list again.
		shadowOf(board).receiveResult(new Intent(board, PayGoodsActivity.class), 7, null);
		assertTrue(AppDriver.idleUntil(() -> content(board) instanceof JieDanGoodsTabView, 5000));

		// 去接单 → 详情 → 接单 → 确认从商品保证金扣押金 → 支付页（保证金抵扣）
		Activity pay = take(board, "认真打，不挂机");
		payWithPassword(pay);
		assertTrue(AppDriver.idleUntil(pay::isFinishing, 10000));
		// Paying the deposit moves the order to deposit-paid and records this worker as taker.
		assertEquals(PaoDanApi.STATE_DEPOSIT_PAID, dan.state);
		assertEquals(worker.uuid, dan.workerUuid);
		// 20 + 20 yuan of deposits is 4000, so 30000 drops to 26000 and the balance is not
		// touched.
		assertEquals(30000 - 4000, worker.deposit);
		// Another hand-fed result; the state must still be deposit-paid after the board reloads.
		shadowOf(board).receiveResult(new Intent(board, PayGoodsActivity.class), 4, null);
		assertTrue(AppDriver.idleUntil(() -> content(board) instanceof JieDanGoodsTabView, 5000));
		assertEquals(PaoDanApi.STATE_DEPOSIT_PAID, dan.state);
	}

	@Test
	public void aTakenOrderIsNotTakenAgainAndLeavingTheFailedPaymentKeepsTheOtherTake() {
		PaoDanApi.PaoDan dan = publishAndPay("第二单");
		Activity board = openBoard(worker, R.id.worker_jiedan);
		GameApp.getAccountManager(null).getUserInfo().setFlagOn();   // 本次登录已开通接单（开通见上一个测试）
		Activity pay = take(board, "第二单");

		// 详情打开之后，这单被 worker01 接走了
		StubStore.User worker01 = store.findUser("worker01");
		// Writing these fields on the shared order object simulates worker01 taking the order
		// while this worker waits on the payment page.
		dan.state = PaoDanApi.STATE_DEPOSIT_PAID;
		dan.workerUuid = worker01.uuid;
		dan.heldDeposit = 4000;
		dan.heldFrom = "depositpay";
		payWithPassword(pay);
		// The payment is refused with the already-taken toast, and the deposit below proves
		// nothing was taken from this worker.
		assertTrue(AppDriver.idleUntil(() -> "该单已被接".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(30000, worker.deposit);

		// 放弃支付回到详情：应用撤销自己的接单（jiedan_cancel），服务器不动别人的接单
		shadowOf(board).receiveResult(new Intent(board, PayGoodsActivity.class), Activity.RESULT_CANCELED, null);
		// idleUntil with a condition that never holds serves as a fixed wait, giving the cancel
		// request time to reach the stub.
		AppDriver.idleUntil(() -> false, 1000);
		// The cancel must leave worker01's take as set above.
		assertEquals(PaoDanApi.STATE_DEPOSIT_PAID, dan.state);
		assertEquals(worker01.uuid, dan.workerUuid);

		// 抢单列表里不再有它
		Activity again = openBoard(worker, R.id.worker_jiedan);
		AppDriver.idleUntil(() -> false, 1000);
		// findText only searches visible views, so null means no visible TextView reads exactly
		// the content.
		assertEquals(null, findText(again.getWindow().getDecorView(), "第二单", true));
	}

	/** 支付页在保证金抵扣之外再勾上“使用余额”：押金从余额付清，单子接到 */
	@Test
	public void aWorkerWhoAlsoTicksTheBalanceTakesTheOrderPayingFromTheBalance() {
		PaoDanApi.PaoDan dan = publishAndPay("两项抵扣");
		worker.worker = true;   // 已开通接单（开通见第一个测试）
		Activity board = openBoard(worker, R.id.worker_jiedan);
		GameApp.getAccountManager(null).getUserInfo().setFlagOn();
		Activity pay = take(board, "两项抵扣");
		// Waits for the balance line so the balance option exists before it is clicked.
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("可用余额")), 10000));
		// Ticks balance on top of the deposit offset; payWithPassword then finds the same text
		// already shown.
		pay.findViewById(R.id.pay_subtype_balance_ll).performClick();
		payWithPassword(pay);
		assertTrue(AppDriver.idleUntil(pay::isFinishing, 10000));
		assertEquals(PaoDanApi.STATE_DEPOSIT_PAID, dan.state);
		// The 4000 deposit now comes from the balance, 10000 down to 6000, while the product
		// deposit stays whole.
		assertEquals(10000 - 4000, worker.balance);
		assertEquals(30000, worker.deposit);
	}

	@Test
	public void theOwnerEditsThenRemovesAnOpenOrderAndGetsThePriceBackButCannotEditATakenOne() {
		PaoDanApi.PaoDan dan = publishAndPay("要改的单");
		Activity mine = openBoard(owner, R.id.worker_paodan);
		rowOf(mine, "要改的单").findViewById(R.id.dan_remove).performClick();    // 修改
		// A visible delete button marks the edit page of an existing order rather than the blank
		// new-order form.
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof MyPaoDanFgt
				&& inPage(mine, R.id.del_dan_btn).getVisibility() == View.VISIBLE, 10000));
		assertEquals("白银~黄金", ((TextView) inPage(mine, R.id.dan_title)).getText().toString());
		assertTrue(!inPage(mine, R.id.dailian_price).isEnabled());    // 已付款的单子不改价格
		((EditDelCtrl) inPage(mine, R.id.dan_content)).setText("要撤的单");
		inPage(mine, R.id.publish_dan_btn).performClick();
		// The new content reaching the stub proves the edit was sent; state and price must not
		// change.
		assertTrue(AppDriver.idleUntil(() -> "要撤的单".equals(dan.data.get("content").getAsString()), 10000));
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof MyAllPaoDanGoodsView, 5000));
		assertEquals(PaoDanApi.STATE_OPEN, dan.state);
		assertEquals(3000, dan.price);

		View row = rowOf(mine, "要撤的单");
		row.findViewById(R.id.dan_remove).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof MyPaoDanFgt
				&& inPage(mine, R.id.del_dan_btn).getVisibility() == View.VISIBLE, 10000));
		// Removal asks for confirmation; the latest popup window is taken to be that dialog.
		inPage(mine, R.id.del_dan_btn).performClick();
		PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		confirm.getContentView().findViewById(R.id.confirm_ok).performClick();
		// Removing an open order refunds its 3000 price, bringing the balance back to the 50000
		// set in newUsers.
		assertTrue(AppDriver.idleUntil(() -> dan.state == PaoDanApi.STATE_REMOVED, 10000));
		assertTrue(AppDriver.idleUntil(() -> "撤单成功，支付款，已转入可提现余额".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(50000, owner.balance);

		// 被接走的单子：修改页的按钮不可用，也没有撤单
		PaoDanApi.PaoDan taken = publishAndPay("被接的单");
		// Marked taken directly in the stub, so no second worker flow is needed.
		taken.state = PaoDanApi.STATE_DEPOSIT_PAID;
		taken.workerUuid = store.findUser("worker01").uuid;
		Activity mine2 = openBoard(owner, R.id.worker_paodan);
		View row2 = rowOf(mine2, "被接的单");
		assertTrue(ViewTexts.of(row2).contains("已被接单, 对方已付押金"));
		// Here the whole row is clicked instead of dan_remove; the edit page must open with
		// publishing disabled and no delete button.
		row2.performClick();
		assertTrue(AppDriver.idleUntil(() -> content(mine2) instanceof MyPaoDanFgt
				&& !inPage(mine2, R.id.publish_dan_btn).isEnabled(), 10000));
		assertEquals(View.GONE, inPage(mine2, R.id.del_dan_btn).getVisibility());
	}

	@Test
	public void theFormRefusesAMissingTitleAndAPriceUnderTheRankMinimum() {
		Activity mine = openBoard(owner, R.id.worker_paodan);
		openEditor(mine);
		// Price and content are set but no title yet, so the title check must answer first.
		fillForm(mine, "9", "内容");
		inPage(mine, R.id.publish_dan_btn).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());

		pickTitle(mine, "白银");    // 白银~黄金：价格至少 20 元
		((EditText) inPage(mine, R.id.dailian_price)).setText("9");
		inPage(mine, R.id.publish_dan_btn).performClick();
		// With the title now set, the price check is the one that answers.
		assertEquals("抛单价格不能低于20", ShadowToast.getTextOfLatestToast());
		AppDriver.idleUntil(() -> false, 500);
		// After a short wait the owner still has no order in the stub, so neither refused click
		// created one.
		assertTrue(PaoDanApi.dans().stream().noneMatch(d -> d.ownerUuid.equals(owner.uuid)));
	}

	/** 新单子到了支付页又退回来：表单重读成这张未付款单子的修改页，再点就修改并去支付 */
	@Test
	public void leavingThePaymentOfANewOrderReloadsItForEditingAndPublishingAgainPaysIt() {
		Activity mine = openBoard(owner, R.id.worker_paodan);
		openEditor(mine);
		pickTitle(mine, "白银");
		fillForm(mine, "30", "先不付的单");
		inPage(mine, R.id.publish_dan_btn).performClick();
		assertNotNull(AppDriver.followNext(mine, 10000));
		// Read only after the pay page opened, when the new order is the last one listed.
		PaoDanApi.PaoDan dan = PaoDanApi.dans().get(PaoDanApi.dans().size() - 1);
		// Cancelling the payment must reload this unpaid order for editing, shown by the delete
		// button and the button label.
		shadowOf(mine).receiveResult(new Intent(mine, PayGoodsActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue(AppDriver.idleUntil(() -> inPage(mine, R.id.del_dan_btn).getVisibility() == View.VISIBLE, 10000));
		assertEquals("修改单子并支付", ((TextView) inPage(mine, R.id.publish_dan_btn)).getText().toString());

		inPage(mine, R.id.publish_dan_btn).performClick();
		Activity pay = AppDriver.followNext(mine, 10000);
		assertNotNull("toast: " + ShadowToast.getTextOfLatestToast(), pay);
		payWithPassword(pay);
		assertTrue(AppDriver.idleUntil(() -> dan.state == PaoDanApi.STATE_OPEN, 10000));
		// Exactly one order for this owner proves publishing again edited the unpaid order instead
		// of adding a second.
		assertEquals(1, PaoDanApi.dans().stream().filter(d -> d.ownerUuid.equals(owner.uuid)).count());
		// Only one payment of 3000 left the balance.
		assertEquals(50000 - 3000, owner.balance);
	}

	/** 列表里一张单子没有价格、保证金为空：整页照常读出，缺的金额算 0 */
	@Test
	public void aListedOrderWithoutPriceOrDepositDoesNotBreakTheList() {
		// Parses a hand-written response directly, with no request sent.
		PaoDanListRequest list = new PaoDanListRequest(PaoDanListRequest.TYPE_ALL);
		// P1 has no price and an empty deposit_complete; P2 gives its price as text with two
		// decimals.
		assertTrue(list.parseResponse(null, "{\"status\":1,\"items\":["
				+ "{\"pjno\":\"P1\",\"deposit_complete\":\"\",\"deposit_ddsafe\":\"20.00\"},"
				+ "{\"pjno\":\"P2\",\"price\":\"30.50\",\"deposit_complete\":\"20.00\",\"deposit_ddsafe\":\"20.00\"}]}"));
		assertEquals(2, list.getCount());
		// The missing price reads as 0, and P1 is still parsed along with P2.
		assertEquals(0f, ((PaoDanOrderInfo) list.getItem(0)).price, 0f);
		assertEquals(20f, ((PaoDanOrderInfo) list.getItem(0)).depositDdsafe, 0f);
		// "30.50" becomes 30.5f; the delta 0 demands an exact float.
		assertEquals(30.5f, ((PaoDanOrderInfo) list.getItem(1)).price, 0f);
	}

	/** 用 setData 设成手游（和平精英）的抛单页：显示手游的区服栏，不显示端游的 */
	@Test
	public void anEditorGivenAMobileGameBySetDataShowsTheMobileServerFields() {
		Activity mine = openBoard(owner, R.id.worker_paodan);
		SaleItem item = new SaleItem();
		item.gameName = "hpjy";
		// Only gameName and categoryName are set; setData must choose the form's server fields
		// from these.
		item.categoryName = "1";
		MyPaoDanFgt fgt = new MyPaoDanFgt();
		fgt.setData(item);
		// Placed in the content container of the owner's page, so content and inPage find it.
		FragmentNavigator.navigate(content(mine), fgt, 0, false);
		assertTrue(AppDriver.idleUntil(() -> content(mine) == fgt && inPage(mine, R.id.publish_dan_btn) != null, 5000));
		assertEquals(View.VISIBLE, inPage(mine, R.id.mobile_server_region_ll).getVisibility());
		assertEquals(View.GONE, inPage(mine, R.id.server_region_ll).getVisibility());
	}

	/** 抛单提交的应答不是 JSON（如服务器出错时的网页）：告诉调用者失败 */
	@Test
	public void aSubmissionAnsweredWithAPageThatIsNotJsonIsReportedAsFailed() throws Exception {
		// Logs in outside the block below, so only the order request meets the HTML answer.
		assertTrue(AppDriver.loginAs(owner.userid, PASSWORD));
		// One-slot holder the anonymous listener can write to; null means no result has arrived
		// yet.
		Boolean[] success = {null};
		AppDriver.withEveryRequestAnswered("<html>Internal Server Error</html>", () -> {
			PaoDanOrderRequest request = new PaoDanOrderRequest(RuntimeEnvironment.getApplication());
			request.setOrder(new PaoDanOrderInfo());
			request.setListener(new PaoDanOrderRequest.OrderActionListener() {
				@Override
				public void onResult(int action, boolean ok, String message) {
					success[0] = ok;
				}

				@Override
				public boolean isActive() {
					// Returns true throughout, so the request sees its listener as still wanted.
					return true;
				}
			});
			request.submit(PaoDanOrderRequest.ACTION_ADD);
			// Waits inside the block so the answer arrives while every request still gets the
			// HTML.
			assertTrue(AppDriver.idleUntil(() -> success[0] != null, 10000));
		});
		// A non-JSON answer must reach the listener as ok false.
		assertFalse(success[0]);
	}

	// ---- 卖给平台 / 发布收购 ----

	@Test
	public void sellGoldToAPlatformBuyOrderThenTheWantedQuantityGoesDown() {
		StubStore.User seller = sellerUser();
		ShouGouApi.ShouGou wanted = platformOrder("wow");
		// Recorded so the sale below can be checked as an exact decrease.
		long before = wanted.totalQty;
		Activity sell = openSell(seller, "魔兽世界", wanted.title);
		assertTrue(content(sell) instanceof SellProductToPlatformFgt);
		// The platform order's rate: 1 yuan buys 0.10 of the quantity unit, so 10 units fetch 100
		// yuan.
		assertEquals("1=0.10万金", ((TextView) sell.findViewById(R.id.sell_ratio_tv)).getText().toString());
		((EditText) sell.findViewById(R.id.sell_count_et)).setText("10");
		// Income is recomputed on the page as the count is typed: 10 / 0.10 = 100 yuan.
		assertEquals("100 元", ((TextView) sell.findViewById(R.id.sell_income_tv)).getText().toString());
		entrust(sell);
		sell.findViewById(R.id.sell_product_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(sell) instanceof SellSuccessFgt, 10000));
		// The sold 10 come off the wanted quantity.
		assertEquals(before - 10, wanted.totalQty);
		StubStore.Order order = lastOrderOf(seller);
		assertEquals(10, order.qty);
		// 100 yuan is stored as 10000.
		assertEquals(10000, order.amount);
		assertEquals("1", order.data.get("trade_type").getAsString());
	}

	@Test
	public void sellingMoreThanWantedOrTooLittleIsRefused() {
		StubStore.User seller = sellerUser();
		ShouGouApi.ShouGou wanted = platformOrder("wow");
		Activity sell = openSell(seller, "魔兽世界", wanted.title);
		((EditText) sell.findViewById(R.id.sell_count_et)).setText("5");
		// 5 is below the minimum of 10; the toast is asserted at once, with no waiting.
		sell.findViewById(R.id.sell_product_btn).performClick();
		assertEquals("出售数量不能小于10!", ShadowToast.getTextOfLatestToast());

		long before = wanted.totalQty;
		((EditText) sell.findViewById(R.id.sell_count_et)).setText(String.valueOf(before + 1));
		entrust(sell);
		sell.findViewById(R.id.sell_product_btn).performClick();
		// One more than wanted passes the page check but is refused after a wait behind a loading
		// dialog, which must be closed again.
		assertTrue(AppDriver.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("出售数量超过收购数量"), 10000));
		assertFalse("loading dialog still up", ShadowDialog.getLatestDialog().isShowing());
		assertTrue(content(sell) instanceof SellProductToPlatformFgt);
		assertEquals(before, wanted.totalQty);
		// Nothing sold: quantity unchanged and no order for this seller.
		assertEquals(null, lastOrderOf(seller));

		// 超出 int 的数量：不崩溃，服务器拒绝
		ShadowToast.reset();
		((EditText) sell.findViewById(R.id.sell_count_et)).setText("99999999999");
		// 99999999999 is above int's maximum of 2147483647; the page must not crash on it and the
		// refusal must still arrive, and toasts were reset first so the earlier refusal cannot
		// satisfy the wait.
		sell.findViewById(R.id.sell_product_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("出售数量超过收购数量"), 10000));
		assertEquals(before, wanted.totalQty);
	}

	/** 发布收购单：每份 10万金 150元，显示 1元=666.67金；别人卖进 10万金，收入 150 元 */
	@Test
	public void publishABuyOrderFromThePersonalTabThenSellIntoItAtItsRate() {
		StubStore.User seller = sellerUser();
		Activity main = personalTab(seller);
		main.findViewById(R.id.seller_shougou_ll).performClick();
		Activity pick = AppDriver.followNext(main, 5000);
		assertNotNull(pick);
		clickRow(pick, R.id.product_game_lv, "魔兽世界");
		assertTrue(AppDriver.idleUntil(() -> content(pick) instanceof SelectPublishProductFgt, 10000));
		clickRow(pick, R.id.product_game_lv, "金币");
		assertTrue(AppDriver.idleUntil(() -> content(pick) instanceof PublishShouGouProductFgt, 10000));
		// Fixed wait so the form finishes loading before fields are overwritten.
		AppDriver.idleUntil(() -> false, 1000);
		((TextView) pick.findViewById(R.id.role_game_region)).setText("电信区");
		((TextView) pick.findViewById(R.id.role_game_server)).setText("白银之手");
		((EditText) pick.findViewById(R.id.unit_qty)).setText("10");
		((EditText) pick.findViewById(R.id.unit_price)).setText("150");
		((EditText) pick.findViewById(R.id.count_of_unit)).setText("3");
		// Lots of 10 (ten thousand gold each) for 150 yuan: 100000 / 150 = 666.666…, shown with
		// two decimals as 666.67.
		assertEquals("1元=666.67金", ((TextView) pick.findViewById(R.id.hintInfo_price)).getText().toString());
		((EditText) pick.findViewById(R.id.shougou_role_tv)).setText("收金人");
		pick.findViewById(R.id.publish_shougou_btn).performClick();
		assertTrue("toast: " + ShadowToast.getTextOfLatestToast(),
				AppDriver.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse("loading dialog still up", ShadowDialog.getLatestDialog().isShowing());
		ShouGouApi.ShouGou mine = null;
		for (ShouGouApi.ShouGou s : ShouGouApi.items(store)) {
			// Keeps the last buy order whose buyer is this seller.
			if (s.buyerUuid.equals(seller.uuid)) {
				mine = s;
			}
		}
		assertNotNull(mine);
		assertEquals("wow", mine.game);
		assertEquals("白银之手", mine.server);
		// 3 lots of 10 give a total of 30.
		assertEquals(30, mine.totalQty);
		assertEquals("收金人", mine.role);

		StubStore.User other = sellerUser();
		// The new order's row label: 10 / 150 = 0.0667 per yuan, shown rounded as 0.07.
		Activity sell = openSell(other, "魔兽世界", "1=0.07万金");
		assertFalse("list loading dialog still up", ShadowDialog.getLatestDialog().isShowing());
		((EditText) sell.findViewById(R.id.sell_count_et)).setText("10");
		// Selling 10 at 150 yuan per 10 gives 150 yuan.
		assertEquals("150 元", ((TextView) sell.findViewById(R.id.sell_income_tv)).getText().toString());
		entrust(sell);
		sell.findViewById(R.id.sell_product_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(sell) instanceof SellSuccessFgt, 10000));
		assertEquals(15000, lastOrderOf(other).amount);
		// 30 wanted minus 10 sold leaves 20.
		assertEquals(20, mine.totalQty);
	}

	// ---- helpers: 抛单/接单 ----

	/** 抛单人：个人页 抛单 → 王者荣耀 → 发布 → 标题 白银~黄金，填表 30 元 → 发布并用余额支付 */
	private PaoDanApi.PaoDan publishAndPay(String content) {
		Activity mine = openBoard(owner, R.id.worker_paodan);
		assertTrue(content(mine) instanceof MyAllPaoDanGoodsView);
		openEditor(mine);
		pickTitle(mine, "白银");
		fillForm(mine, "30", content);
		// Counted before the click so the new order shows up as growth of the list.
		int count = PaoDanApi.dans().size();
		inPage(mine, R.id.publish_dan_btn).performClick();
		Activity pay = AppDriver.followNext(mine, 10000);
		assertNotNull("no pay page; toast: " + ShadowToast.getTextOfLatestToast(), pay);
		assertTrue(PaoDanApi.dans().size() > count);
		PaoDanApi.PaoDan dan = PaoDanApi.dans().get(PaoDanApi.dans().size() - 1);
		assertEquals(owner.uuid, dan.ownerUuid);
		// The order exists but stays unpaid until the payment below.
		assertEquals(PaoDanApi.STATE_UNPAID, dan.state);
		payWithPassword(pay);
		assertTrue(AppDriver.idleUntil(pay::isFinishing, 10000));
		// Hands the list page the finished pay page's result by hand, after which it must show the
		// list again.
		shadowOf(mine).receiveResult(new Intent(mine, PayGoodsActivity.class), 3, null);
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof MyAllPaoDanGoodsView, 5000));
		return dan;
	}

	private void openEditor(Activity mine) {
		// The publish button may exist before it is shown, so both are awaited.
		assertTrue(AppDriver.idleUntil(() -> inPage(mine, R.id.paodan_bt) != null
				&& inPage(mine, R.id.paodan_bt).getVisibility() == View.VISIBLE, 10000));
		inPage(mine, R.id.paodan_bt).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof MyPaoDanFgt
				&& inPage(mine, R.id.publish_dan_btn) != null, 10000));
		// Fixed wait so the editor finishes loading before pickTitle or fillForm writes to it.
		AppDriver.idleUntil(() -> false, 500);
	}

	/** 点标题 → 设置标题页：起始段位 start（目标默认下一段），确定 */
	private void pickTitle(Activity mine, String start) {
		inPage(mine, R.id.dan_title_ll).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof PaoDanTitleCreateFrag, 5000));
		((TextView) inPage(mine, R.id.start_duanwei)).setText(start);
		// OK must be enabled once a start rank is set.
		assertTrue(inPage(mine, R.id.btn_ok).isEnabled());
		inPage(mine, R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof MyPaoDanFgt, 5000));
		AppDriver.idleUntil(() -> false, 300);
	}

	/**
	 * Fills every field of the order form straight on the views; the two deposits of 20 make the
	 * 40 yuan deposit that take checks.
	 */
	private void fillForm(Activity mine, String price, String content) {
		((TextView) inPage(mine, R.id.role_game_region)).setText("微信区");
		((TextView) inPage(mine, R.id.role_game_server)).setText("微信1区");
		((TextView) inPage(mine, R.id.role_game_role)).setText("亚瑟");
		((TextView) inPage(mine, R.id.dailian_price)).setText(price);
		((TextView) inPage(mine, R.id.dailian_need_time_et)).setText("6");
		((TextView) inPage(mine, R.id.buy_user_game_acc)).setText("qq123456");
		((TextView) inPage(mine, R.id.buy_user_game_password)).setText("gamepw");
		((TextView) inPage(mine, R.id.deposit_complete_et)).setText("20");
		((TextView) inPage(mine, R.id.deposit_ddsafe_et)).setText("20");
		((EditDelCtrl) inPage(mine, R.id.dan_content)).setText(content);
		((EditDelCtrl) inPage(mine, R.id.dan_require)).setText("不能用外挂");
	}

	/** 登录 → 个人页 → 展开打手一栏（SellerPermissionHelper 放行）→ 点 rowId → 选王者荣耀；返回所在的 Activity */
	private Activity openBoard(StubStore.User user, int rowId) {
		Activity main = personalTab(user);
		// Expands the worker section; its rows are clickable only once the detail block is
		// visible.
		main.findViewById(R.id.worker_manage_linarlayout).performClick();
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.worker_detail_info_ll).getVisibility() == View.VISIBLE, 10000));
		main.findViewById(rowId).performClick();
		Activity select = AppDriver.followNext(main, 5000);
		assertNotNull(select);
		clickRow(select, R.id.product_game_lv, "王者荣耀");
		// The game row leads to the take board for worker_jiedan and to the owner's list for
		// worker_paodan; either one ends the wait.
		assertTrue(AppDriver.idleUntil(() -> content(select) instanceof JieDanGoodsTabView
				|| content(select) instanceof MyAllPaoDanGoodsView, 10000));
		AppDriver.idleUntil(() -> false, 500);
		return select;
	}

	/** 抢单列表里内容为 text 的单子 → 去接单 → 详情 → 接单 → 确认扣押金 → 支付页 */
	private Activity take(Activity board, String text) {
		rowOf(board, text).findViewById(R.id.dan_remove).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(board) instanceof JieDanGoodsDetailFragment, 5000));
		AppDriver.idleUntil(() -> false, 300);
		assertEquals("40", ((TextView) inPage(board, R.id.pay_prices_tv)).getText().toString());   // 押金 = 两项保证金
		board.findViewById(R.id.pay_btn).performClick();
		// Waits for a showing popup that mentions taking the deposit, so an older popup does not
		// count.
		assertTrue(AppDriver.idleUntil(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing() && ViewTexts.of(p.getContentView()).stream().anyMatch(t -> t.contains("做为押金"));
		}, 10000));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.confirm_ok).performClick();
		// Confirming opens the payment page, which the caller pays.
		Activity pay = AppDriver.followNext(board, 10000);
		assertNotNull(pay);
		return pay;
	}

	private View rowOf(Activity activity, String text) {
		// The failure message lists every text on screen to help when the row is missing.
		assertTrue(text + " in " + ViewTexts.of(activity.getWindow().getDecorView()), AppDriver.idleUntil(() -> findText(activity.getWindow().getDecorView(), text, true) != null, 10000));
		View row = findText(activity.getWindow().getDecorView(), text, true);
		// Climbs from the matched TextView to the nearest ancestor that holds a dan_remove button,
		// which is the row; the text must sit inside such a row.
		while (row.findViewById(R.id.dan_remove) == null) {
			row = (View) row.getParent();
		}
		return row;
	}

	// ---- helpers: 卖给平台 / 发布收购 ----

	private StubStore.User sellerUser() {
		long id = store.nextId();
		StubStore.User u = store.addUser("sgs" + id, PASSWORD, "卖金人" + id, String.format("133%08d", id));
		// Marked seller, with phone prefix 133 kept apart from owner and worker.
		u.seller = true;
		return u;
	}

	private ShouGouApi.ShouGou platformOrder(String game) {
		for (ShouGouApi.ShouGou s : ShouGouApi.items(store)) {
			// Returns the first buy order for the game whose buyer is the store's platform user.
			if (s.game.equals(game) && s.buyerUuid.equals(store.findUser("platform").uuid)) {
				return s;
			}
		}
		// Reached only when no such order exists.
		throw new AssertionError("no platform buy order for " + game);
	}

	/** 个人页 卖给平台 → 游戏 → 含 row 的收购单 → 出售页 */
	private Activity openSell(StubStore.User seller, String game, String row) {
		Activity main = personalTab(seller);
		main.findViewById(R.id.seller_shoujin_ll).performClick();
		Activity pick = AppDriver.followNext(main, 5000);
		assertNotNull(pick);
		clickRow(pick, R.id.product_game_lv, game);
		// Waits for the buy-order list with its adapter set, since clickRow cannot find rows
		// without one.
		assertTrue(AppDriver.idleUntil(() -> content(pick) instanceof SelectDetailForShouJinFgt
				&& pick.findViewById(R.id.shougou_product_lv) != null
				&& ((ListView) pick.findViewById(R.id.shougou_product_lv)).getAdapter() != null, 10000));
		clickRow(pick, R.id.shougou_product_lv, row);
		assertTrue(AppDriver.idleUntil(() -> content(pick) instanceof SellProductToPlatformFgt, 5000));
		return pick;
	}

	/** 出售页的委托交易：游戏账号、密码、角色 */
	private static void entrust(Activity sell) {
		((EditText) sell.findViewById(R.id.game_delegate_accid)).setText("wowacc");
		((EditText) sell.findViewById(R.id.game_delegate_password)).setText("wowpwd");
		((EditText) sell.findViewById(R.id.game_delegate_role)).setText("卖金人");
	}

	/**
	 * Returns the last matching order in the store's order, or null when the seller has none.
	 */
	private StubStore.Order lastOrderOf(StubStore.User seller) {
		StubStore.Order last = null;
		for (StubStore.Order o : store.orders()) {
			// Compares from seller.uuid, so an order without sellerUuid just doesn't match.
			if (seller.uuid.equals(o.sellerUuid)) {
				last = o;
			}
		}
		return last;
	}

	// ---- helpers: shared ----

	private static Activity personalTab(StubStore.User user) {
		assertTrue(AppDriver.loginAs(user.userid, PASSWORD));
		// Builds MainActivity and runs it through Robolectric's setup lifecycle.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppDriver.idleUntil(() -> false, 500);
		main.findViewById(R.id.userPageTab).performClick();
		// The worker section's view appears only once the user page has loaded.
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.worker_manage_linarlayout) != null, 5000));
		AppDriver.idleUntil(() -> false, 500);
		return main;
	}

	/** 列表 listId 中（先在当前页面里找）含 text 的一行，点它 */
	private static void clickRow(Activity activity, int listId, String text) {
		// Retries until the list has an adapter and a row with the text; the list is looked up
		// again each round because the page may change.
		assertTrue(text, AppDriver.idleUntil(() -> indexOf(inPage(activity, listId), text) >= 0, 10000));
		ListView list = (ListView) inPage(activity, listId);
		int i = indexOf(list, text);
		// Clicks through the list with a freshly built row view; position and id are both i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static View inPage(Activity activity, int id) {
		Fragment page = content(activity);
		// Prefers a view inside the content fragment, which avoids picking up same-id views
		// elsewhere in the activity.
		View v = page == null || page.getView() == null ? null : page.getView().findViewById(id);
		// Falls back to the whole activity when the fragment has no view yet or lacks the id.
		return v != null ? v : activity.findViewById(id);
	}

	private static int indexOf(View view, String text) {
		// Returning -1 here lets waiting callers retry while the list or its adapter is not ready.
		if (!(view instanceof ListView) || ((ListView) view).getAdapter() == null) {
			return -1;
		}
		ListView list = (ListView) view;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row view afresh with getView and checks its texts, so rows off screen
			// are found too.
			if (ViewTexts.of(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** 确认支付 → 登录密码框 → 确定 */
	private static void payWithPassword(Activity pay) {
		// The balance line is taken as the sign that the pay page has loaded its amounts.
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("可用余额")), 10000));
		pay.findViewById(R.id.pay_btn).performClick();
		// The latest popup window after the click is taken to be the password box.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditDelCtrl) popup.getContentView().findViewById(R.id.password_tv)).getEdit().setText(PASSWORD);
		popup.getContentView().findViewById(R.id.confirm_ok).performClick();
		// Fixed wait so the payment request runs before callers check the outcome.
		AppDriver.idleUntil(() -> false, 1000);
	}

	private static Fragment content(Activity activity) {
		// Requires a FragmentActivity; returns whatever fragment currently fills R.id.content, or
		// null.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** 可见的、文字为 text 的 TextView（visibleOnly 为 false 时不管可见性） */
	private static View findText(View v, String text, boolean visibleOnly) {
		// An invisible view cuts off its whole subtree, so text under a hidden parent is never
		// found.
		if (visibleOnly && v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Text must match exactly, not as a substring.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Depth-first in child order; the first match wins.
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text, visibleOnly);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
