/*
 * Robolectric tests for buying through the boosting, chosen-hero and CD-key order forms. Another
 * test covers a logged-out buyer who must pick a server and log in before the order form shows.
 * Each test adds a buyer with 1000 yuan and gives them a role. Most also add a product for the
 * seeded seller01. The test then opens a game category, picks the product and submits the order
 * form. Afterwards the order is found in the stub as this buyer's last one and checked for
 * product, amount in cents, stock and the form data sent.
 */
package com.telralor.game;

import static com.telralor.game.AppDriver.clickListRow;
import static com.telralor.game.AppDriver.clickText;
import static com.telralor.game.AppDriver.content;
import static com.telralor.game.AppDriver.openCategory;
import static com.telralor.game.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.buy.BuyDDFragment;
import com.telralor.game.ui.buy.BuyGoodsActivity;
import com.telralor.game.ui.buy.Buy_WP_CDKey_Fragment;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.pay.PayGoodsActivity;
import com.telralor.game.util.CryptoUtil;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 购买的其他售卖方式：代练（套餐列表 → create_dd_order，自选代练 → create_ddsearch_order）、
 * CD-key（create_cdkey_order），以及未登录的买家先登录再回到下单页
 */
@RunWith(RobolectricTestRunner.class)
public class BuyMoreTest {

	private static final String PASSWORD = "pass1234";

	private StubStore store;
	private StubStore.User buyer;
	private long id;

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	/** 每个测试一个新买家，余额 1000 元 */
	@Before
	public void newBuyer() {
		store = StubServer.start().store();
		// One id per test keeps login names, phone numbers, product titles and the role name
		// unique.
		id = store.nextId();
		buyer = store.addUser("bm" + id, PASSWORD, "买家" + id, String.format("137%08d", id));
		buyer.balance = 100000;
	}

	@Test
	public void aBoostingPackageIsBoughtThroughTheDdOrderForm() {
		// The buyer's role supplies the server that the order data later carries.
		role("wow", "电信区", "死亡之翼", "部落");
		StubStore.Product raid = store.addProduct(seller(), "wow", "6", "团队副本全通 " + id + "号团", 12000, 4,
				"电信区", "死亡之翼", "部落");
		// Package attributes on the stub product; the package title is what gets clicked on the
		// category page below.
		raid.attrs.addProperty("taocan_id", "601");
		raid.attrs.addProperty("taocan_title", "团队副本全通");
		Activity page = openCategory(startAndLogin(), "魔兽世界", "副本代练");
		clickText(page, "团队副本全通");
		// 12000 cents is shown on the detail page as 120.
		Activity buy = buyFromList(page, raid.title, "120");
		assertTrue(content(buy) instanceof BuyDDFragment);

		// 代练账号和密码必填
		ShadowToast.reset();
		// The toast was cleared just before, so the one read next can only come from this click.
		buy.findViewById(R.id.pay_btn).performClick();
		assertEquals("输入代练账号...", ShadowToast.getTextOfLatestToast());
		// With an empty account the form stops with a toast and starts no activity.
		assertEquals(null, shadowOf(buy).getNextStartedActivity());

		type(buy, R.id.buy_user_game_acc, "raider@example.com");
		type(buy, R.id.buy_user_game_password, "secret-pw");
		type(buy, R.id.buy_user_msg_to_seller, "周末打");
		Activity pay = submit(buy);
		StubStore.Order order = lastOrder();
		assertEquals(raid.dbno, order.dbno);
		assertEquals(12000, order.amount);
		assertEquals(0, order.state);
		// Stock drops from 4 to 3 once the order is created, while the order is still in state 0.
		assertEquals(3, store.product(raid.dbno).stock, 0);
		// The account and password are sent encrypted and are decoded here with the app's
		// CryptoUtil.
		assertEquals("raider@example.com", CryptoUtil.decrypt(order.data.get("game_account").getAsString()));
		assertEquals("secret-pw", CryptoUtil.decrypt(order.data.get("game_password").getAsString()));
		assertEquals("死亡之翼", order.data.get("server").getAsString());
		assertEquals("周末打", order.data.get("message").getAsString());
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).contains("可用余额：1000元"), 10000));
	}

	/** 等级代练要游戏截图：订单带上这个要求，订单详情里有“游戏截图”，分代练前/后两组 */
	@Test
	public void aLevelBoostOrderAsksForScreenshots() {
		role("wow", "电信区", "死亡之翼", "部落");
		StubStore.Product level = store.addProduct(seller(), "wow", "5", "1-70级 " + id + "号", 15000, 2,
				"电信区", "死亡之翼", "部落");
		Activity main = startAndLogin();
		Activity buy = buyFromList(openCategory(main, "魔兽世界", "等级代练"), level.title, "150");
		type(buy, R.id.buy_user_game_acc, "leveler");
		type(buy, R.id.buy_user_game_password, "pw-wow");
		submit(buy);
		StubStore.Order order = lastOrder();
		main.findViewById(R.id.userPageTab).performClick();
		Activity orders = OrdersMoreTest.openOrder(main, R.id.player_order_wait_pay, level.title, order.orderNo);
		OrdersMoreTest.shown(orders, R.id.game_snap_info).performClick();
		// The two leading spaces are part of the label, which must match exactly.
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(orders.getWindow().getDecorView()).contains("  代练后截图"), 10000));
	}

	@Test
	public void aChosenHeroBoostIsBoughtThroughTheDdSearchOrder() {
		role("lol", "电信", "艾欧尼亚", "");
		Activity page = openCategory(startAndLogin(), "英雄联盟", "英雄代练");
		ListView heroes = content(page).getView().findViewById(R.id.equip_sanjian_lv);
		// The hero list fills asynchronously.
		assertTrue(AppDriver.idleUntil(() -> heroes.getAdapter() != null && heroes.getAdapter().getCount() > 0, 5000));
		clickListRow(heroes, "亚索");
		content(page).getView().findViewById(R.id.search_product_btn).performClick();
		// The stub's search result for the chosen hero, priced 30 yuan (3000 cents).
		Activity buy = buyFromList(page, "上单英雄熟练度代练", "30");
		assertTrue(content(buy) instanceof BuyDDFragment);

		type(buy, R.id.buy_user_game_acc, "yasuo_main");
		type(buy, R.id.buy_user_game_password, "pw-lol");
		submit(buy);
		StubStore.Order order = lastOrder();
		assertEquals("上单英雄熟练度代练", store.product(order.dbno).title);
		assertEquals(3000, order.amount);
		// 自选项目以 pids 送出
		assertTrue(order.data.get("pids").toString(), order.data.get("pids").toString().contains("601"));
	}

	@Test
	public void aCdKeyIsOrderedThroughTheCdKeyOrder() {
		role("wow", "电信区", "白银之手", "联盟");
		// A CD-key product has no region, server or faction.
		StubStore.Product card = store.addProduct(seller(), "wow", "4", "60天游戏时间 " + id, 7500, 3, "", "", "");
		Activity page = openCategory(startAndLogin(), "魔兽世界", "游戏时间");
		Activity buy = buyFromList(page, card.title, "75");
		assertTrue(content(buy) instanceof Buy_WP_CDKey_Fragment);

		submit(buy);
		StubStore.Order order = lastOrder();
		assertEquals(card.dbno, order.dbno);
		assertEquals(7500, order.amount);
		// Stock drops from 3 to 2.
		assertEquals(2, store.product(card.dbno).stock, 0);
	}

	@Test
	public void aLoggedOutBuyerLogsInFromTheBuyButtonAndComesBackToTheBuyPage() {
		role("wow", "电信区", "白银之手", "联盟");
		StubStore.Product mount = store.addProduct(seller(), "wow", "2", "坐骑" + id + " 白银之手", 20000, 2,
				"电信区", "白银之手", "联盟");
		// The app starts without a login.
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		Activity page = openCategory(main, "魔兽世界", "坐骑");
		// 未登录、没有角色：先选区服
		Activity select = AppDriver.followNext(page, 10000);
		AppDriver.idleUntil(() -> false, 300);
		type(select, R.id.role_game_region, "电信区");
		type(select, R.id.role_game_server, "白银之手");
		select.findViewById(R.id.role_create_btn).performClick();
		assertTrue(select.isFinishing());
		// The selection's result is handed to the category page by hand, since Robolectric does
		// not deliver activity results itself.
		shadowOf(page).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
		Activity buy = buyFromList(page, mount.title, "200");
		// The order page starts LoginActivity for a result at once and shows no form fragment yet.
		Intent ask = shadowOf(buy).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(ask, shadowOf(buy).getNextStartedActivity());
		assertEquals(null, content(buy));

		// 放弃登录：下单页关闭
		shadowOf(buy).receiveResult(ask, Activity.RESULT_CANCELED, null);
		// Cancelling the login closes the order page.
		assertTrue(buy.isFinishing());

		// Buying again opens a new order page, which asks for login again.
		page.findViewById(R.id.pay_btn).performClick();
		Activity again = AppDriver.followNext(page, 10000);
		Activity login = AppDriver.followNext(again, 10000);
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.login_user_id, buyer.userid);
		type(login, R.id.login_password, PASSWORD);
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(AppDriver.idleUntil(login::isFinishing, 10000));
		// The login's result is passed back by hand; the order page then loads its form with the
		// product.
		shadowOf(again).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		AppDriver.idleUntil(() -> content(again) instanceof Buy_WP_CDKey_Fragment
				&& ViewTexts.of(again.getWindow().getDecorView()).contains(mount.title), 10000);
		// On failure the message lists the fragment, the login result code and the window texts.
		assertTrue(content(again) + " " + shadowOf(login).getResultCode() + ViewTexts.of(again.getWindow().getDecorView()), content(again) instanceof Buy_WP_CDKey_Fragment
				&& ViewTexts.of(again.getWindow().getDecorView()).contains(mount.title));
		// 登录后取回的角色出现在下单页，订单可以创建
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(again.getWindow().getDecorView()).contains("角色" + id), 10000));
		// The role fetched after login, awaited just before, is shown, and the order can now be
		// created.
		submit(again);
		assertEquals(mount.dbno, lastOrder().dbno);
	}

	// ---- 应用里的路径 ----

	private StubStore.User seller() {
		// A seller account already present in the stub store.
		return store.findUser("seller01");
	}

	private void role(String game, String region, String server, String faction) {
		StubStore.Role role = new StubStore.Role();
		role.game = game;
		role.role = "角色" + id;
		role.region = region;
		role.server = server;
		// zhenying holds the faction.
		role.zhenying = faction;
		store.addRole(buyer, role);
	}

	private Activity startAndLogin() {
		// The app starts logged out; login and role loading follow before the caller opens a
		// category.
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(buyer.userid, PASSWORD));
		AppDriver.loadRoles();
		return main;
	}

	/** 列表里等到 title 出现，点开详情（等到应付 price），立即购买 → BuyGoodsActivity */
	private static Activity buyFromList(Activity page, String title, String price) {
		clickText(page, title);
		// Waits until the detail page shows exactly this price.
		assertTrue(AppDriver.idleUntil(() -> page.findViewById(R.id.pay_prices_tv) != null
				&& price.equals(((TextView) page.findViewById(R.id.pay_prices_tv)).getText().toString()), 10000));
		page.findViewById(R.id.pay_btn).performClick();
		Activity buy = AppDriver.followNext(page, 10000);
		assertTrue(buy instanceof BuyGoodsActivity);
		return buy;
	}

	/** 下单页的支付按钮 → 创建订单 → PayGoodsActivity */
	private static Activity submit(Activity buy) {
		// Short pause so the order page finishes loading before pay is pressed.
		AppDriver.idleUntil(() -> false, 500);
		buy.findViewById(R.id.pay_btn).performClick();
		Activity pay = AppDriver.followNext(buy, 10000);
		assertNotNull("no pay page; toast: " + ShadowToast.getTextOfLatestToast(), pay);
		assertTrue(pay.getClass().getName(), pay instanceof PayGoodsActivity);
		return pay;
	}

	private StubStore.Order lastOrder() {
		StubStore.Order last = null;
		// Keeps the last of this buyer's orders in the store's iteration order; the assertion
		// after the loop fails if there is none.
		for (StubStore.Order o : store.orders()) {
			if (buyer.uuid.equals(o.buyerUuid)) {
				last = o;
			}
		}
		assertNotNull("no order", last);
		return last;
	}

}
