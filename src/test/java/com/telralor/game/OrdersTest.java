/*
 * Robolectric tests that drive the buyer and seller order screens through the real UI against an
 * in-process stub server, then check both the screen text and the stub's order, message and
 * balance records. Each test creates a fresh buyer and seller with their own orders, so each badge
 * count and list holds only that test's data. The static helpers poll with AppDriver.idleUntil so
 * the main looper keeps running while views, fragments and popups appear. One test skips the UI
 * and posts straight to the order endpoints to check the server's state rules, and two private
 * methods are reached by reflection.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telralor.game.chongnengbase.ui.TipsTextView;
import com.telralor.game.cn.R;
import com.telralor.game.ui.user.order.PlayerOrderActivity;
import com.telralor.game.ui.user.order.PlayerOrderDetailFgt;
import com.telralor.game.ui.user.seller.SellerDDActivity;
import com.telralor.game.ui.user.seller.SellerOrderActivity;
import com.telralor.game.ui.user.player.SendMsgFgt;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 买家订单、退款与异常、卖家订单与代练交付、订单截图
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	private static StubStore store;
	/**
	 * Static counter that makes each new user's id, nickname and phone distinct within one run of
	 * the class.
	 */
	private static int users = 0;

	@BeforeClass
	public static void startServer() {
		// Must run before any test because every test seeds orders through this store.
		store = AppDriver.startServer().store();
	}

	/** 新用户：各自的订单列表里只有本测试的订单 */
	static StubStore.User newUser(String prefix, boolean seller) {
		users++;
		// The nanoTime part keeps ids apart across runs and the counter keeps them apart within
		// one, so a user never inherits another test's orders.
		String id = prefix + (System.nanoTime() % 1000000) + users;
		// The phone is "1390000" plus the counter padded to four digits, so user 7 gets
		// 13900000007; the refund test later expects this number prefilled in the refund form.
		StubStore.User u = StubServer.start().store().addUser(id, "pass123", prefix + users, "1390000" + String.format("%04d", users));
		u.seller = seller;
		// Gives each user a large starting balance; the payout test compares the seller's balance
		// before and after rather than an absolute value.
		u.balance = 100000;
		return u;
	}

	/** 卖家的一件商品（game/category 取自目录） */
	static StubStore.Product product(StubStore.User seller, String game, String category, String title) {
		// The tests treat 1250 as a unit price in cents: two units must show ¥25, four units pay
		// the seller 4700, and a 12.50 discount on one unit equals the order amount.
		return StubServer.start().store().addProduct(seller, game, category, title, 1250, 100, "电信区", "白银之手", "联盟");
	}

	static List<String> texts(Activity a) {
		// Reads every text under the window's decor view, so the result covers dialogs and
		// fragments added to that window.
		return ViewTexts.of(a.getWindow().getDecorView());
	}

	static boolean shows(Activity a, String text) {
		// Needs an exact match of a whole text; showsPart below accepts a substring.
		return AppDriver.idleUntil(() -> texts(a).contains(text), 10000);
	}

	private static boolean showsPart(Activity a, String part) {
		return AppDriver.idleUntil(() -> texts(a).stream().anyMatch(t -> t.contains(part)), 10000);
	}

	/** 从启动页到首页，登录后点“我的”标签 */
	static Activity personalTab(StubStore.User u) {
		// Starts the app from its launcher screen with no extras and allows twenty seconds to
		// reach the home screen.
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(u.userid, "pass123"));
		// Login happens before the tab is opened so the personal page loads that user's order
		// counts.
		main.findViewById(R.id.userPageTab).performClick();
		return main;
	}

	/** 点个人中心的订单角标（等到它显示 count），跟随打开的订单页 */
	private static Activity openFromBadge(Activity main, int badgeId, String count) {
		// Waits only until the badge view exists; its count is checked on the next line.
		TipsTextView tip = waitFor(() -> main.findViewById(badgeId));
		// A null count skips the wait, for badges whose number the test does not pin down.
		assertTrue(count == null || AppDriver.idleUntil(() -> ViewTexts.of(tip).contains(count), 10000));
		tip.performClick();
		// Returns the activity the badge click starts, not the personal page.
		return AppDriver.followNext(main, 10000);
	}

	private static Fragment top(Activity a) {
		// Gives null while the content container holds no fragment; otherwise gives the last
		// visible fragment, which is not always the one in the container.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content) == null ? null
				: lastShown((FragmentActivity) a);
	}

	private static Fragment lastShown(FragmentActivity a) {
		List<Fragment> all = a.getSupportFragmentManager().getFragments();
		// Walks from the end because fragments added later come later in the manager's list; null
		// entries and hidden fragments are skipped.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i) != null && all.get(i).isVisible()) {
				return all.get(i);
			}
		}
		return null;
	}

	/** 等到 id 的视图显示出来 */
	private static View shown(Activity a, int id) {
		View v = waitFor(() -> {
			View found = a.findViewById(id);
			// A view that exists but is not shown counts as absent, so the poll goes on until it
			// is displayed.
			return found != null && found.isShown() ? found : null;
		});
		// The failure message names the id's resource entry and dumps the screen texts for
		// diagnosis.
		assertNotNull(a.getResources().getResourceEntryName(id) + " not shown: " + texts(a), v);
		return v;
	}

	static <T> T waitFor(Supplier<T> s) {
		// A one-element array lets the lambda hand its last non-null result out of idleUntil.
		Object[] got = {null};
		// The timeout result is ignored, so on timeout this returns null and callers must assert
		// on it.
		AppDriver.idleUntil(() -> (got[0] = s.get()) != null, 10000);
		@SuppressWarnings("unchecked")
		T t = (T) got[0];
		return t;
	}

	/** 列表中文字为 text 的可见视图，点它所在的行 */
	static View viewWithText(View root, String text) {
		// Skips the whole subtree of any view that is not VISIBLE, so text inside INVISIBLE or
		// GONE parents is never matched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Requires the exact full text; search is depth-first in child order and returns the first
		// match.
		if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = viewWithText(g.getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	private static void click(Activity a, String text) {
		// Clicks the matching text view itself, not its enclosing row.
		View v = waitFor(() -> viewWithText(a.getWindow().getDecorView(), text));
		assertNotNull(text + " not in " + texts(a), v);
		v.performClick();
	}

	/** 列表行：文字所在的行视图（ListView 的直接子项） */
	static void clickRow(Activity a, String text) {
		View v = waitFor(() -> viewWithText(a.getWindow().getDecorView(), text));
		assertNotNull(text + " not in " + texts(a), v);
		// Climbs parents until the next one up is a ListView, so the click lands on the list item
		// the adapter produced; the text must sit inside a ListView.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** 当前弹出的确认框里点“确定”按钮 (confirm_ok) */
	static void confirmPopup() {
		PopupWindow w = waitFor(() -> {
			// Takes the most recently created popup window from Robolectric's shadow application
			// and accepts it only once it is showing.
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing() ? p : null;
		});
		assertNotNull("no popup", w);
		// The popup's content must contain a view with id confirm_ok.
		w.getContentView().findViewById(R.id.confirm_ok).performClick();
	}

	@Test
	public void buyerSeesPaidOrderUnderToReceiveOpensItAndMessagesTheSeller() {
		// A fresh buyer and seller keep the to-receive badge at exactly one order.
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		StubStore.Order paid = store.addOrder(buyer, product(seller, "wow", "1", "白银之手 金币 待收货"), 2, 1);

		Activity main = personalTab(buyer);
		Activity orders = openFromBadge(main, R.id.player_order_wait_receive, "1");
		assertTrue(orders instanceof PlayerOrderActivity);
		// Waits for the order number itself, since the list loads asynchronously from the stub.
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, paid.orderNo), 10000));
		assertTrue(texts(orders).contains("白银之手 金币 待收货"));
		assertTrue(texts(orders).contains("¥25"));

		clickRow(orders, "白银之手 金币 待收货");
		// Waits until the row click has put the detail fragment on top; it becomes the parent
		// fragment for the message page below.
		PlayerOrderDetailFgt detail = waitFor(() -> top(orders) instanceof PlayerOrderDetailFgt ? (PlayerOrderDetailFgt) top(orders) : null);
		assertNotNull(detail);
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, seller.nickname), 10000));

		// 菜单“给卖家留言”打开的留言页
		// (菜单项的比较文字在源码中为空串，点菜单不会进入，这里做菜单处理的同一调用)
		FragmentNavigator.navigate(detail, new SendMsgFgt(1, field(detail, "orderInfo")), 0, false);
		EditText content = waitFor(() -> orders.findViewById(R.id.msg_content_et));
		content.setText("请尽快发货，今晚在线");
		orders.findViewById(R.id.send_msg_btn).performClick();
		// Checks the stub's message log by order number, text, receiver and sender, so a message
		// sent in the wrong direction fails.
		assertTrue(AppDriver.idleUntil(() -> store.messages().stream().anyMatch(m -> paid.orderNo.equals(m.orderNo)
				&& m.content.equals("请尽快发货，今晚在线") && m.receiveUuid.equals(seller.uuid) && m.sendUuid.equals(buyer.uuid)), 10000));
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, "请尽快发货，今晚在线"), 10000));
	}

	@Test
	public void buyerCancelsAnUnpaidOrderAndAsksARefundOfThePaidOne() {
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		// The last argument sets the order's payment state, so the unpaid order counts under the
		// to-pay badge and the paid one under to-receive.
		StubStore.Order unpaid = store.addOrder(buyer, product(seller, "wow", "1", "未付款的金币"), 1, 0);
		StubStore.Order paid = store.addOrder(buyer, product(seller, "wow", "1", "已付款的金币"), 1, 1);

		Activity main = personalTab(buyer);
		Activity orders = openFromBadge(main, R.id.player_order_wait_pay, "1");
		clickRow(orders, "未付款的金币");
		PlayerOrderDetailFgt detail = waitFor(() -> top(orders) instanceof PlayerOrderDetailFgt ? (PlayerOrderDetailFgt) top(orders) : null);
		assertTrue(AppDriver.idleUntil(() -> shows(orders, unpaid.orderNo), 10000));
		// 菜单“删除订单”的处理（菜单项比较文字为空串）
		call(detail, "cancelOrder");
		// The cancel call only opens a confirmation; the stub order changes only after the OK
		// button is pressed.
		confirmPopup();
		// Waits on the stub's own order record, not on the screen.
		assertTrue(AppDriver.idleUntil(() -> unpaid.state == 100, 10000));
		// Closes the first order screen so the next badge click starts from the personal page
		// again.
		orders.finish();

		// 待收货角标进入，对已付款的订单申请退款
		Activity receive = openFromBadge(main, R.id.player_order_wait_receive, "1");
		clickRow(receive, "已付款的金币");
		// Also requires a fragment other than the first detail, so the earlier fragment reference
		// is not picked up.
		PlayerOrderDetailFgt paidDetail = waitFor(() -> top(receive) instanceof PlayerOrderDetailFgt && top(receive) != detail ? (PlayerOrderDetailFgt) top(receive) : null);
		assertNotNull(paidDetail);
		assertTrue(AppDriver.idleUntil(() -> shows(receive, paid.orderNo), 10000));
		shown(receive, R.id.player_order_btn2).performClick();  // 申请退款
		confirmPopup();
		EditText reason = waitFor(() -> receive.findViewById(R.id.refund_reason_info));
		reason.setText("卖家一直不发货");
		// The refund form is expected to prefill the buyer's phone from the account.
		assertEquals(buyer.phone, ((EditText) receive.findViewById(R.id.phone)).getText().toString());
		receive.findViewById(R.id.refund_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> paid.state == 99, 10000));
		assertEquals("卖家一直不发货", paid.refundReason);
	}

	@Test
	public void sellerTakesAndDeliversAPaidOrderTheBuyerReceivesItAndTheSellerIsPaid() {
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		// Captured before the flow so the payout can be checked as a difference.
		long before = seller.balance;
		StubStore.Order paid = store.addOrder(buyer, product(seller, "wow", "1", "卖家处理的金币"), 4, 1);

		Activity main = personalTab(seller);
		Activity orders = openFromBadge(main, R.id.order_seller_wait_process, "1");
		assertTrue(orders instanceof SellerOrderActivity);
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, "卖家处理的金币"), 10000));
		clickRow(orders, "卖家处理的金币");
		assertTrue(AppDriver.idleUntil(() -> shows(orders, paid.orderNo), 10000));
		// Accepting the order must come first: the state-rules test shows the server refuses
		// delivery with "请先接单" before it.
		shown(orders, R.id.seller_agree_btn).performClick();  // 接单
		assertTrue(AppDriver.idleUntil(() -> paid.taken, 10000));
		// The deliver button's text is awaited because it appears only after the screen reloads
		// the taken order.
		assertTrue(AppDriver.idleUntil(() -> shows(orders, "确认发货"), 10000));
		shown(orders, R.id.seller_confirm_send).performClick();  // 确认发货
		confirmPopup();
		assertTrue(AppDriver.idleUntil(() -> paid.state == 2, 10000));

		// 买家确认收货
		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		Activity mine = openFromBadge(main, R.id.player_order_confirm, null);
		clickRow(mine, "卖家处理的金币");
		assertTrue(AppDriver.idleUntil(() -> shows(mine, paid.orderNo), 10000));
		shown(mine, R.id.player_order_btn2).performClick();  // 确认收货
		confirmPopup();
		// The result of this wait is not asserted; the three assertions below report which value
		// was wrong.
		AppDriver.idleUntil(() -> paid.state == 3 && seller.balance == before + 4700, 10000);
		assertEquals(3, paid.state);
		assertEquals(before + paid.sellerIncome, seller.balance);
		// Four units at 1250 make 5000 cents; taking off the 5% fee and dropping the remaining 50
		// cents gives 4700.
		assertEquals(4700, paid.sellerIncome);  // 50 元减 5% 服务费（取整到元）
	}

	/** 卖家订单详情：服务器的费用是金额文字（寄售费 "0.00"），照常显示实收金额，没有寄售费那一行 */
	@Test
	public void sellerOrderDetailReadsTheEntrustFeeAsMoneyText() {
		// The same four-unit order as the payout test, so the detail should show an income of
		// 47.00.
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		StubStore.Order paid = store.addOrder(buyer, product(seller, "wow", "1", "看费用的金币"), 4, 1);

		Activity main = personalTab(seller);
		Activity orders = openFromBadge(main, R.id.order_seller_wait_process, "1");
		clickRow(orders, "看费用的金币");
		assertTrue(texts(orders).toString(), shows(orders, paid.orderNo));
		assertTrue(texts(orders).toString(), shows(orders, "47.00"));
		// The fee row must be hidden, not just empty.
		assertEquals(View.GONE, orders.findViewById(R.id.delegate_fee_ll).getVisibility());
	}

	/** 卖家订单列表：点刷新后、重新加载回来之前滚动列表，不崩溃，回来后再列出订单 */
	@Test
	public void sellerOrderListScrollsWhileARefreshLoads() {
		// Seller variant, opened from the to-process badge.
		scrollWhileARefreshLoads(false, R.id.order_seller_wait_process, "刷新中的金币");
	}

	/** 买家订单列表：同上 */
	@Test
	public void buyerOrderListScrollsWhileARefreshLoads() {
		// Buyer variant, opened from the to-receive badge.
		scrollWhileARefreshLoads(true, R.id.player_order_wait_receive, "刷新中的买家金币");
	}

	private void scrollWhileARefreshLoads(boolean asBuyer, int badgeId, String name) {
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		// Six paid orders with numbered titles, so the badge reads 6 and every title starts with
		// the given name.
		for (int i = 0; i < 6; i++) {
			store.addOrder(buyer, product(seller, "wow", "1", name + i), 1, 1);
		}

		Activity main = personalTab(asBuyer ? buyer : seller);
		Activity orders = openFromBadge(main, badgeId, "6");
		assertTrue(texts(orders).toString(), showsPart(orders, name));
		// Safe to call get here because showsPart has already confirmed some text starts with the
		// name.
		String title = texts(orders).stream().filter(t -> t.startsWith(name)).findFirst().get();
		View v = viewWithText(orders.getWindow().getDecorView(), title);
		// Climbs from a row's text up to the ListView holding it.
		while (!(v instanceof ListView)) {
			v = (View) v.getParent();
		}
		ListView list = (ListView) v;
		// Requires that not all six rows are visible, so the later scroll really moves the list.
		assertTrue(list.getLastVisiblePosition() < 5);
		orders.findViewById(R.id.title_right_icon).performClick();  // 刷新
		// Scrolls by a full page right after the refresh click, before the reload can finish on
		// the looper.
		list.scrollListBy(list.getHeight());
		// After the reload the adapter must again report six orders and the list must have child
		// views.
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> list.getCount() == 6 && list.getChildCount() > 0, 10000));
	}

	@Test
	public void sellerReportsDdProgressAndTheBuyerSeesItOnTheDdDetail() {
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		// Category "5" puts the order under the seller's DD list; marking it taken lets progress
		// be reported without accepting it in the UI.
		StubStore.Order dd = store.addOrder(buyer, product(seller, "wow", "5", "1-60级 代练进度"), 1, 1);
		dd.taken = true;

		Activity main = personalTab(seller);
		// The DD entry sits inside a section that must be expanded first.
		shown(main, R.id.seller_manage_linarlayout).performClick();  // 展开“商家主页”
		shown(main, R.id.seller_dd_ll).performClick();
		Activity ddList = AppDriver.followNext(main, 10000);
		assertTrue(ddList instanceof SellerDDActivity);
		clickRow(ddList, "1-60级 代练进度");
		assertTrue(AppDriver.idleUntil(() -> shows(ddList, dd.orderNo), 10000));
		// Finds the checkbox whose label is the product title and that is actually shown on
		// screen.
		android.widget.CheckBox done = waitFor(() -> visibleCheckBox(ddList.getWindow().getDecorView(), "1-60级 代练进度"));
		assertNotNull(texts(ddList).toString(), done);
		done.performClick();
		shown(ddList, R.id.seller_dd_update_process).performClick();
		assertTrue(AppDriver.idleUntil(() -> dd.progress == 90, 10000));  // 20 + 70 × 完成比例
		assertEquals(2, dd.state);  // 全部完成：待买家确认

		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		Activity mine = openFromBadge(main, R.id.player_order_confirm, null);
		clickRow(mine, "1-60级 代练进度");
		assertTrue(AppDriver.idleUntil(() -> shows(mine, dd.orderNo), 10000));
		// Clicks the text itself, as it is not a list row.
		click(mine, "查看代练进度");
		assertTrue(texts(mine).toString(), AppDriver.idleUntil(() -> shows(mine, "已完成"), 10000));
	}

	/**
	 * 买了 2 份的代练（多数量子项）：勾上更新一次后，再点更新不重发它，提示没有更新项；
	 * 列表把这一行的视图拿去给标题行时，标题行不留它的数量勾选框
	 */
	@Test
	public void aDdRowAlreadySentIsNotSentAgain() {
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		// Two units make the DD entry a multi-quantity item, which is what the reuse check at the
		// end needs.
		StubStore.Order dd = store.addOrder(buyer, product(seller, "wow", "5", "两份 代练进度"), 2, 1);
		dd.taken = true;

		Activity main = personalTab(seller);
		shown(main, R.id.seller_manage_linarlayout).performClick();
		shown(main, R.id.seller_dd_ll).performClick();
		Activity ddList = AppDriver.followNext(main, 10000);
		clickRow(ddList, "两份 代练进度");
		assertTrue(AppDriver.idleUntil(() -> shows(ddList, dd.orderNo), 10000));
		android.widget.CheckBox row = waitFor(() -> visibleCheckBox(ddList.getWindow().getDecorView(), "两份 代练进度"));
		assertNotNull(texts(ddList).toString(), row);
		row.performClick();
		shown(ddList, R.id.seller_dd_update_process).performClick();
		assertTrue(AppDriver.idleUntil(() -> dd.progress == 20, 10000));  // 2 份里完成 0 份
		assertTrue(AppDriver.idleUntil(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// Resetting progress to 0 means any second report would show as a change in the stub.
		dd.progress = 0;
		shown(ddList, R.id.seller_dd_update_process).performClick();
		// Waits only five seconds, as the message comes from the app without a server round trip.
		assertTrue(AppDriver.idleUntil(() -> "没有填写更新项！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, dd.progress);

		ListView list = ddList.findViewById(R.id.dddetail_state_list);
		// Builds row 1 first and passes its view as the convert view for row 0, the same reuse a
		// scrolling list does.
		View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		// The title row built from that reused view must hide the quantity checkbox area it
		// inherited.
		assertEquals(View.GONE, reused.findViewById(R.id.ddstate_multi_update_ll).getVisibility());
	}

	private static android.widget.CheckBox visibleCheckBox(View root, String text) {
		// Uses isShown, which also checks every ancestor, unlike viewWithText's single visibility
		// check.
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof android.widget.CheckBox && ((android.widget.CheckBox) root).getText().toString().equals(text)) {
			return (android.widget.CheckBox) root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.widget.CheckBox c = visibleCheckBox(((android.view.ViewGroup) root).getChildAt(i), text);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** 应用的请求方式（登录后 post2）调用接口，返回 {code, msg} */
	static Object[] post(String action, String... params) {
		// Params come as name, value pairs; an odd count throws on the last index.
		com.telralor.game.util.params.ParamList list = new com.telralor.game.util.params.ParamList();
		for (int i = 0; i < params.length; i += 2) {
			list.addParam(params[i], params[i + 1]);
		}
		Object[] got = {null, null};
		// Goes through the app's own client and its logged-in post2, so the request carries the
		// session from the last loginAs.
		GameApp.getApiClient(null).post2(com.telralor.game.master.network.ApiClient.httpsBaseUrl + "/mall/index.php/" + action,
				list, true, (code, msg) -> { got[0] = code; got[1] = msg; });
		// On timeout both entries stay null and the caller's assertions fail.
		AppDriver.idleUntil(() -> got[0] != null, 10000);
		return got;
	}

	/**
	 * Both users' actions are checked by posting directly, with no screens opened after start-up.
	 */
	@Test
	public void orderStateRulesRefuseWhatTheStateDoesNotAllow() {
		StubStore.User buyer = newUser("ob", false);
		StubStore.User seller = newUser("os", true);
		StubStore.Order paid = store.addOrder(buyer, product(seller, "wow", "1", "规则"), 1, 1);
		// The app is started only so its API client and login flow exist.
		AppDriver.startApp(new ArrayList<>(), 20000);

		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		Object[] cancel = post("order/cancel_order", "orderno", paid.orderNo);
		assertEquals(com.telralor.game.master.network.ApiClient.ResultCallback.CODE_FAILURE, cancel[0]);
		assertEquals("订单已付款，不能取消，请申请退款", cancel[1]);
		Object[] receive = post("order/receive", "orderno", paid.orderNo);
		assertEquals("卖家还未发货", receive[1]);
		assertEquals(1, paid.state);

		assertTrue(AppDriver.loginAs(seller.userid, "pass123"));
		assertEquals("请先接单", post("order/deliver", "orderno", paid.orderNo)[1]);
		// Both adjustments are refused: -5.00 is not above zero and 12.50 equals the one-unit
		// order amount of 1250 cents, so neither is strictly inside the allowed range.
		assertEquals("优惠金额须大于0且小于订单金额", post("Order/adjust_price", "orderno", paid.orderNo, "adjust_type", "2", "adjust_price", "-5.00")[1]);
		assertEquals("优惠金额须大于0且小于订单金额", post("Order/adjust_price", "orderno", paid.orderNo, "adjust_type", "2", "adjust_price", "12.50")[1]);
		// Checks that the refused calls left the order's state and adjustment type unchanged.
		assertEquals(1, paid.state);
		assertEquals(0, paid.adjustType);
	}

	/**
	 * Looks up a no-argument method declared on the object's runtime class only, so inherited
	 * methods are not found; any reflective failure, including an exception thrown by the method,
	 * is rethrown wrapped in IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	static void call(Object o, String method) {
		try {
			java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a field declared on the runtime class itself and casts it unchecked to the caller's
	 * type, so a mismatch surfaces only where the value is used.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
