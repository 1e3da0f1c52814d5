/*
 * Drives the app under Robolectric against a stub server to check buying a listing: claiming
 * coupons, creating an order, and paying by balance or by the alipay type, plus the refused cases.
 * Each test gets a fresh buyer and listing from newBuyerAndListing, then walks the screens through
 * the private path helpers: openListing feeds openBuyPage, which feeds submitOrder, and
 * payWithPassword finishes. Assertions cover both the shown text and the StubStore records the
 * server changes. Money in the store is in fen, so 30000 shows as 300 on screen, and held, kind
 * and lastOrder search that store.
 */
package com.telralor.game;

import static com.telralor.game.AppDriver.clickText;
import static com.telralor.game.AppDriver.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.ui.buy.BuyGoodsActivity;
import com.telralor.game.ui.main.CategoryViewIds;
import com.telralor.game.ui.pay.PayGoodsActivity;
import com.telralor.game.ui.user.order.PlayerOrderActivity;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 购买（商品详情 → 下单页，角色，优惠券，创建订单）、支付（余额支付、支付宝、密码确认、支付成功页）、
 * 卡券（首页领券、我的卡券），以及余额不足、密码错误、优惠券不满足最低金额、购买自己的商品的拒绝
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

	/**
	 * Login password of every buyer made in setup; payWithPassword is also given a different value
	 * to reach the wrong-password path.
	 */
	private static final String PASSWORD = "pass1234";

	/**
	 * Store behind the stub server, taken again in every setup so assertions read the same records
	 * the server changes.
	 */
	private StubStore store;
	private StubStore.User buyer;
	/**
	 * A 300-yuan listing with stock 3, owned by seller01, so the buyer is never its seller.
	 */
	private StubStore.Product goods;

	@BeforeClass
	public static void startServer() {
		// Started once for the whole class, before any setup runs.
		AppDriver.startServer();
	}

	/** 每个测试一个新买家（余额 1000 元，魔兽世界 白银之手/联盟 的角色）和一件 300 元的坐骑 */
	@Before
	public void newBuyerAndListing() {
		store = StubServer.start().store();
		long id = store.nextId();
		// The phone number is 139 plus the id padded to eight digits, e.g. id 7 gives 13900000007.
		buyer = store.addUser("buyer" + id, PASSWORD, "买家" + id, String.format("139%08d", id));
		// 100000 fen is the 1000 yuan that the pay page is expected to show as available balance.
		buyer.balance = 100000;
		AppDriver.addWowRole(buyer, "角色" + id);
		// Price 30000 with stock 3; the first test expects stock 2 after one order is created.
		goods = store.addProduct(store.findUser("seller01"), "wow", "2", "坐骑" + id + " 成品号", 30000, 3,
				"电信区", "白银之手", "联盟");
	}

	@Test
	public void newUserClaimsACouponBuysWithItAndPaysFromTheBalance() {
		Activity main = startAndLogin(buyer.userid);
		Activity claim = openCouponTab(main);
		clickText(claim, "魔兽世界满50减5");
		clickPopup(R.id.confirm_ok);
		// Waits for the server to attach the claimed coupon to the buyer; the buy page check below
		// fails if it never arrives.
		AppDriver.idleUntil(() -> !held(buyer).isEmpty(), 10000);

		Activity buy = openBuyPage(main, goods.title, "300");
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(buy.getWindow().getDecorView()).contains("优惠券(1张可用)"), 10000));
		assertTrue(ViewTexts.of(buy.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(store.roles(buyer).get(0).role, "切换")));
		clickText(buy, "优惠券(1张可用)");
		AppDriver.idleUntil(() -> findText(buy.getWindow().getDecorView(), "魔兽世界满50减5") != null, 10000);
		buy.findViewById(R.id.select_coupon_ll).performClick();
		buy.findViewById(R.id.use_my_coupon_btn).performClick();
		// Fixed pause: the condition never holds, so queued UI work for the discount gets the full
		// 300 ms.
		AppDriver.idleUntil(() -> false, 300);
		// 30000 fen minus the 500 off gives 29500, shown as 295.
		assertEquals("295", ((TextView) buy.findViewById(R.id.pay_prices_tv)).getText().toString());
		assertTrue(ViewTexts.of(buy.getWindow().getDecorView()).contains("已抵用¥5"));

		Activity pay = submitOrder(buy);
		StubStore.Order order = lastOrder(buyer);
		assertEquals(29500, order.amount);
		// Creating the order already takes one from the stock of 3, before any payment.
		assertEquals(2, store.product(goods.dbno).stock, 0);
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).contains("可用余额：1000元"), 10000));
		payWithPassword(pay, PASSWORD);
		assertTrue(AppDriver.idleUntil(() -> findText(pay.getWindow().getDecorView(), "支付信息") != null, 10000));

		// State 1 is the paid outcome here, while the unpaid cases below expect 0.
		assertEquals(1, order.state);
		assertEquals("balancepay", order.payment);
		// 100000 - 29500 leaves 70500 fen: only the discounted amount is taken.
		assertEquals(100000 - 29500, buyer.balance);
		// The coupon stays with the buyer but now carries the number of the order it was used on.
		assertEquals(order.orderNo, held(buyer).get(0).orderNo);
		pay.findViewById(R.id.toOrderPage).performClick();
		// Robolectric records the next activity instead of launching it, so its class is read from
		// the recorded intent.
		assertEquals(PlayerOrderActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void claimedCouponShowsUnderMyCouponsAndIsClaimedOnce() {
		Activity main = startAndLogin(buyer.userid);
		Activity claim = openCouponTab(main);
		clickText(claim, "全场满100减10");
		clickPopup(R.id.confirm_ok);
		// Exactly one coupon after the first claim.
		assertTrue(AppDriver.idleUntil(() -> held(buyer).size() == 1, 10000));
		// 已领取的卡券不再打开领取框
		ShadowToast.reset();
		clickText(claim, "全场满100减10");
		AppDriver.idleUntil(() -> false, 300);
		// Still one: the second click on an already claimed coupon added nothing.
		assertEquals(1, held(buyer).size());

		claim.findViewById(R.id.view_my_coupon).performClick();
		Activity mine = AppDriver.followNext(claim, 10000);
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(mine.getWindow().getDecorView()).contains("全场满100减10"), 10000));
		// The claimed coupon is listed as unused.
		assertTrue(ViewTexts.of(mine.getWindow().getDecorView()).contains("未使用"));
	}

	@Test
	public void alipayWithTheStandInUnpaidLeavesTheOrderUnpaid() {
		// Makes PayTask report an unpaid result for the alipay path.
		PayTask.setTestPaid(false);
		Activity main = startAndLogin(buyer.userid);
		Activity pay = submitOrder(openBuyPage(main, goods.title, "300"));
		AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).contains("可用余额：1000元"), 10000);
		// 不用余额抵扣，改选支付宝
		pay.findViewById(R.id.pay_subtype_balance_ll).performClick();
		pay.findViewById(R.id.pay_type_alipay_ll).performClick();
		payWithPassword(pay, PASSWORD);

		// Order stays at state 0, the balance is untouched, and the success page's order button is
		// missing or hidden.
		assertEquals(0, lastOrder(buyer).state);
		assertEquals(100000, buyer.balance);
		assertTrue(pay.findViewById(R.id.toOrderPage) == null || !pay.findViewById(R.id.toOrderPage).isShown());
	}

	@Test
	public void aWrongPasswordOrAShortBalanceLeavesTheOrderUnpaid() {
		Activity main = startAndLogin(buyer.userid);
		Activity pay = submitOrder(openBuyPage(main, goods.title, "300"));
		AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).contains("可用余额：1000元"), 10000);

		payWithPassword(pay, "wrong999");
		// The server's refusal is read from error_text in the latest popup, which counts down the
		// remaining tries.
		TextView error = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.error_text);
		assertEquals("密码错误，您还可以尝试4次", error.getText().toString());
		assertEquals(0, lastOrder(buyer).state);

		// 支付页打开后余额被用掉：服务器拒绝
		buyer.balance = 10000;
		ShadowToast.reset();
		payWithPassword(pay, PASSWORD);
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lastOrder(buyer).state);
		// The refused payment left the lowered balance as it was.
		assertEquals(10000, buyer.balance);
	}

	@Test
	public void aCouponBelowItsMinimumIsNotOffered() {
		// 5000 fen is 50 yuan, below the 100 minimum named in the coupon's title.
		StubStore.Product cheap = store.addProduct(store.findUser("seller01"), "wow", "2", "便宜坐骑" + store.nextId(),
				5000, 3, "电信区", "白银之手", "联盟");
		// Hands the unclaimed template found by kind straight to the buyer in the store, skipping
		// the claim screens.
		store.giveCoupon(buyer, kind("全场满100减10"), "");
		Activity main = startAndLogin(buyer.userid);
		Activity buy = openBuyPage(main, cheap.title, "50");
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(buy.getWindow().getDecorView()).contains("优惠券"), 10000));

		clickText(buy, "优惠券");
		AppDriver.idleUntil(() -> false, 500);
		// An error panel is shown and the coupon does not appear in the page text.
		assertTrue(buy.findViewById(R.id.error_info_ll).isShown());
		assertFalse(ViewTexts.of(buy.getWindow().getDecorView()).contains("全场满100减10"));
	}

	@Test
	public void theSellerCannotBuyOwnGoods() {
		StubStore.User seller = store.findUser("seller01");
		// A role is added only when seller01 has none, so it keeps at most this one added role.
		if (store.roles(seller).isEmpty()) {
			AppDriver.addWowRole(seller, "卖家角色");
		}
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		// Logs in with the seller's own password, which is why startAndLogin and its shared
		// PASSWORD aren't used.
		assertTrue(AppDriver.loginAs("seller01", "seller123"));
		AppDriver.loadRoles();
		Activity list = openListing(main, goods.title);
		clickText(list, goods.title);
		AppDriver.idleUntil(() -> false, 1000);
		View payButton = list.findViewById(R.id.pay_btn);
		// The pay button is disabled for the owner of the listing.
		assertFalse(payButton.isEnabled());
		payButton.performClick();
		AppDriver.idleUntil(() -> false, 300);
		// Clicking the disabled button started no activity.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	// ---- 应用里的路径 ----

	private Activity startAndLogin(String userid) {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		// Roles are loaded after login; the buy page shows the buyer's role from them.
		assertTrue(AppDriver.loginAs(userid, PASSWORD));
		AppDriver.loadRoles();
		return main;
	}

	/** 首页的领券入口 → CouponClaimFragment */
	private static Activity openCouponTab(Activity main) {
		main.findViewById(R.id.coupon).performClick();
		Activity claim = AppDriver.followNext(main, 10000);
		// Waits for a known coupon title so the claim list has loaded before callers click in it.
		assertTrue(AppDriver.idleUntil(() -> findText(claim.getWindow().getDecorView(), "魔兽世界满50减5") != null, 10000));
		return claim;
	}

	/** 首页魔兽世界 → 坐骑列表，等到 title 出现 */
	private static Activity openListing(Activity main, String title) {
		// Waits until the main page lists the game before using its grid.
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 20000);
		GridView games = main.findViewById(R.id.game_tag_hot).findViewById(R.id.gridview);
		// The item view is built from the adapter, since the grid may not have laid out its
		// children yet; position 0 is the first hot game.
		games.performItemClick(games.getAdapter().getView(0, null, games), 0, 0);
		Activity game = AppDriver.followNext(main, 10000);
		GridView categories = CategoryViewIds.findGridView(game.getWindow().getDecorView(), 1);
		// The first entry of the category grid leads to the listing page.
		categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
		Activity list = AppDriver.followNext(game, 10000);
		assertTrue(AppDriver.idleUntil(() -> findText(list.getWindow().getDecorView(), title) != null, 10000));
		return list;
	}

	/** 列表 → 商品详情（等到显示应付金额 price）→ 立即购买 → BuyGoodsActivity */
	private static Activity openBuyPage(Activity main, String title, String price) {
		Activity list = openListing(main, title);
		clickText(list, title);
		// Waits until the detail's payable price equals price, e.g. "300" for 30000 fen, showing
		// the detail has loaded before buying.
		assertTrue(AppDriver.idleUntil(() -> price.equals(((TextView) list.findViewById(R.id.pay_prices_tv)).getText().toString()), 10000));
		list.findViewById(R.id.pay_btn).performClick();
		Activity buy = AppDriver.followNext(list, 10000);
		assertTrue(buy instanceof BuyGoodsActivity);
		return buy;
	}

	/** 下单页的支付按钮 → 创建订单 → PayGoodsActivity */
	private static Activity submitOrder(Activity buy) {
		// Fixed 500 ms pause so the buy page finishes loading before the order is submitted.
		AppDriver.idleUntil(() -> false, 500);
		buy.findViewById(R.id.pay_btn).performClick();
		Activity pay = AppDriver.followNext(buy, 10000);
		// The latest toast goes into the failure message to show why no pay page opened.
		assertNotNull("no pay page; toast: " + ShadowToast.getTextOfLatestToast(), pay);
		assertTrue(pay instanceof PayGoodsActivity);
		return pay;
	}

	/** 确认支付 → 登录密码框 → 确定 */
	private static void payWithPassword(Activity pay, String password) {
		pay.findViewById(R.id.pay_btn).performClick();
		// Taken as the latest popup right after the click, so this relies on the pay button having
		// opened the password popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditDelCtrl) popup.getContentView().findViewById(R.id.password_tv)).getEdit().setText(password);
		popup.getContentView().findViewById(R.id.confirm_ok).performClick();
		// Fixed 1500 ms pause for the server's answer; callers then assert on the result.
		AppDriver.idleUntil(() -> false, 1500);
	}

	private static void clickPopup(int id) {
		// Clicks a button in whichever popup opened last.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/**
	 * Filters every store coupon by holder; equals is called on the user's uuid, so templates with
	 * a null holder are just skipped.
	 */
	private java.util.List<StubStore.Coupon> held(StubStore.User u) {
		java.util.List<StubStore.Coupon> list = new ArrayList<>();
		for (StubStore.Coupon c : store.coupons()) {
			if (u.uuid.equals(c.holderUuid)) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * Unclaimed templates have no holder; the first one with the title is returned, and none found
	 * fails the test with the title as message.
	 */
	private StubStore.Coupon kind(String title) {
		for (StubStore.Coupon c : store.coupons()) {
			if (c.holderUuid == null && c.title.equals(title)) {
				return c;
			}
		}
		throw new AssertionError(title);
	}

	/**
	 * Keeps the last match in the store's order list, so with several orders the latest in that
	 * order wins; fails if the buyer has none.
	 */
	private StubStore.Order lastOrder(StubStore.User u) {
		StubStore.Order last = null;
		for (StubStore.Order o : store.orders()) {
			if (u.uuid.equals(o.buyerUuid)) {
				last = o;
			}
		}
		assertNotNull("no order", last);
		return last;
	}

}
