/*
 * Robolectric tests for publishing a bid, quoting on it as a seller, and picking and paying for
 * the quote. They also cover the deposit a quote needs and the loading dialogs on the join-bid
 * pages. Each test adds a fresh buyer and seller to the stub store and switches between them
 * through mainAs. mainAs logs in, loads roles and builds MainActivity. Results are read from the
 * stub's records, where money is in cents: BidApi bids and quotes, orders and user balances. The
 * static helpers newBuyer, newSeller, mainAs, content and findText are shared with BidsMoreTest.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.main.bid.BidQuoteFragment;
import com.telralor.game.ui.main.bid.BidTaskFragment;
import com.telralor.game.ui.main.bid.OtherBidsFrag;
import com.telralor.stub.BidApi;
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
 * 竞价（悬赏）、抛接单、卖给平台
 */
@RunWith(RobolectricTestRunner.class)
public class BidsTest {

	/**
	 * newBuyer, newSeller and mainAs all use this, so users made for BidsMoreTest log in with it
	 * too.
	 */
	private static final String PASSWORD = "pass1234";

	private StubStore store;
	private StubStore.User buyer;
	private StubStore.User seller;

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	/** 每个测试一个新买家（余额 1000 元，魔兽世界 白银之手 的角色）和一个新卖家（保证金 500 元） */
	@Before
	public void newUsers() {
		store = StubServer.start().store();
		// One id per test keeps login names, nicknames and phone numbers unique.
		long id = store.nextId();
		buyer = newBuyer(store, "bidb", "136", id);
		seller = newSeller(store, "bids", "135", id);
	}

	/** 新买家：余额 1000 元，有魔兽世界 白银之手 的角色；登录名 prefix+id，手机号 phonePrefix 加 8 位 id */
	static StubStore.User newBuyer(StubStore store, String prefix, String phonePrefix, long id) {
		// phonePrefix becomes part of the format pattern and the id is padded to eight digits:
		// prefix 136 and id 42 give 13600000042.
		StubStore.User buyer = store.addUser(prefix + id, PASSWORD, "悬赏买家" + id, String.format(phonePrefix + "%08d", id));
		// 100000 cents, shown in the app as 1000 yuan.
		buyer.balance = 100000;
		AppDriver.addWowRole(buyer, "角色" + id);
		return buyer;
	}

	/** 新卖家：已开通接单，保证金 500 元 */
	static StubStore.User newSeller(StubStore store, String prefix, String phonePrefix, long id) {
		StubStore.User seller = store.addUser(prefix + id, PASSWORD, "报价卖家" + id, String.format(phonePrefix + "%08d", id));
		seller.seller = true;
		seller.worker = true;
		// 50000 cents is 500 yuan; quote holds are taken from it.
		seller.deposit = 50000;
		return seller;
	}

	@Test
	public void publishABidQuoteItAsASellerThenPickAndBuyTheQuote() {
		Activity bids = openBidCategory(buyer);
		Fragment task = content(bids);
		assertTrue(task instanceof BidTaskFragment);
		BidApi.Bid bid = publish(bids, "求购 坐骑 幽灵虎", "300");
		assertEquals("悬赏发布成功!", ShadowToast.getTextOfLatestToast());
		// The 300 yuan typed becomes 30000 cents, and the server field comes from the buyer's
		// role.
		assertEquals(30000, bid.price);
		assertEquals("白银之手", bid.server);

		// 卖家：个人页 参与投标 → 选游戏 → 自由接单 → 去报价
		Activity quote = openQuoteAsSeller(bid.title);
		((EditText) quote.findViewById(R.id.bid_quote_price)).setText("280");
		((EditText) quote.findViewById(R.id.bid_quote_content)).setText("现货，秒发");
		quote.findViewById(R.id.quote_bid_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> bid.quotes.size() == 1 && "报价成功!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(28000, bid.quotes.get(0).price);
		// The hold is a tenth of the 28000-cent quote, so 2800 leaves 47200.
		assertEquals(50000 - 2800, seller.deposit);

		// 买家：我的悬赏 → 1个报价 → 指定中标者 → 商品详情 → 下单并用余额支付
		Activity mine = openBidCategory(buyer);
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(mine.getWindow().getDecorView()).contains("1个报价"), 10000));
		mine.findViewById(R.id.view_mybid_result_btn).performClick();
		// The list has two rows for one quote; the quote is at index 1, checked by bidder name and
		// price.
		assertTrue(AppDriver.idleUntil(() -> mine.findViewById(R.id.product_game_lv) != null
				&& ((ListView) mine.findViewById(R.id.product_game_lv)).getAdapter() != null
				&& ((ListView) mine.findViewById(R.id.product_game_lv)).getAdapter().getCount() == 2, 10000));
		ListView quotes = mine.findViewById(R.id.product_game_lv);
		// The row view is built from the adapter and its button clicked directly.
		View row = quotes.getAdapter().getView(1, null, quotes);
		assertTrue(ViewTexts.of(row).toString(), ViewTexts.of(row).contains("竞标者: " + seller.nickname));
		assertTrue(ViewTexts.of(row).contains("280.00元"));
		row.findViewById(R.id.select_bid_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(mine.getWindow().getDecorView()).contains("立即购买"), 10000));
		mine.findViewById(R.id.pay_btn).performClick();
		AppDriver.idleUntil(() -> false, 500);
		PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (confirm != null && confirm.isShowing()) {      // 先赔付说明，确认继续
			confirm.getContentView().findViewById(R.id.confirm_ok).performClick();
		}
		Activity buy = AppDriver.followNext(mine, 10000);
		// On failure the message carries the last toast and the popup's texts.
		assertNotNull("no buy page; toast: " + ShadowToast.getTextOfLatestToast() + (confirm == null ? "" : ViewTexts.of(confirm.getContentView())), buy);
		AppDriver.idleUntil(() -> false, 500);
		buy.findViewById(R.id.pay_btn).performClick();
		Activity pay = AppDriver.followNext(buy, 10000);
		assertNotNull("no pay page; toast: " + ShadowToast.getTextOfLatestToast(), pay);
		// Creating the order moves the bid to state 1 and records the chosen seller and the quoted
		// amount. It also releases the 2800 hold, so the deposit is back to 50000.
		assertEquals(1, bid.state);
		StubStore.Order order = store.order(bid.orderNo);
		assertEquals(seller.uuid, order.sellerUuid);
		assertEquals(28000, order.amount);
		assertEquals(50000, seller.deposit);
		AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).contains("可用余额：1000元"), 10000);
		payWithPassword(pay);
		// Paying moves the order to state 1 and takes 28000 from the buyer's 100000.
		assertTrue(AppDriver.idleUntil(() -> order.state == 1, 10000));
		assertEquals(100000 - 28000, buyer.balance);
	}

	@Test
	public void aQuoteNeedsTheSellersDepositAndAClosedBidTakesNoQuote() {
		// 500 cents cannot cover the 2800 hold a 280-yuan quote needs, so the server refuses the
		// quote and nothing is held.
		seller.deposit = 500;
		Activity bids = openBidCategory(buyer);
		BidApi.Bid bid = publish(bids, "求购 材料 魔纹布", "300");

		Activity quote = openQuoteAsSeller(bid.title);
		((EditText) quote.findViewById(R.id.bid_quote_price)).setText("280");
		quote.findViewById(R.id.quote_bid_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> "报价失败了".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, bid.quotes.size());
		assertEquals(500, seller.deposit);

		// 报价和悬赏差距过大时页面拦下
		((EditText) quote.findViewById(R.id.bid_quote_price)).setText("5000");
		// The page checks the gap itself, so the toast is read right after the click without
		// waiting.
		quote.findViewById(R.id.quote_bid_btn).performClick();
		assertEquals("报价和悬赏的差距过大!", ShadowToast.getTextOfLatestToast());

		// 撤销的悬赏不再出现在别人的列表里，也不能再报价
		bid.state = 2;
		// The bid has just been marked cancelled in the stub. Restoring the deposit leaves the
		// closed bid as the only reason to refuse.
		seller.deposit = 50000;
		((EditText) quote.findViewById(R.id.bid_quote_price)).setText("280");
		quote.findViewById(R.id.quote_bid_btn).performClick();
		// A fixed wait, since no toast is awaited; afterwards there is still no quote and no hold.
		AppDriver.idleUntil(() -> false, 1500);
		assertEquals(0, bid.quotes.size());
		assertEquals(50000, seller.deposit);
	}

	@Test
	public void joinBidPagesCloseTheirLoadingDialogOnceLoaded() {
		Activity main = mainAs(seller);
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> main.findViewById(R.id.worker_join_bid) != null, 5000);
		main.findViewById(R.id.worker_join_bid).performClick();
		Activity select = AppDriver.followNext(main, 5000);
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(select.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("可用商品保证金")), 5000));
		// Once the deposit line shows, none of the dialogs the app opened may still be showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		((ListView) select.findViewById(R.id.product_game_lv)).performItemClick(null, 0, 0);
		// The first game row is picked. The wait ends when the list fragment is shown and no
		// dialog is left showing.
		assertTrue(AppDriver.idleUntil(() -> content(select) instanceof OtherBidsFrag
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000));
	}

	// ---- helpers ----

	/** 登录后打开首页 → 魔兽世界 → 求购悬赏 */
	private Activity openBidCategory(StubStore.User user) {
		Activity main = mainAs(user);
		Activity game = AppDriver.openGame(main, "魔兽世界");
		AppDriver.clickCategory(game, "求购悬赏");
		Activity detail = AppDriver.followNext(game, 5000);
		assertNotNull(detail);
		assertTrue(AppDriver.idleUntil(() -> content(detail) != null && content(detail).getView() != null, 5000));
		return detail;
	}

	/** 发布悬赏页：标题、价格、内容，发布 */
	private BidApi.Bid publish(Activity bids, String title, String price) {
		bids.findViewById(R.id.publish_bid).performClick();
		// Unlike BidsMoreTest.publish, the fields are found in the whole window.
		AppDriver.idleUntil(() -> bids.findViewById(R.id.publish_bid_btn) != null, 3000);
		((TextView) bids.findViewById(R.id.bid_title)).setText(title);
		((TextView) bids.findViewById(R.id.bid_price)).setText(price);
		((EditDelCtrl) bids.findViewById(R.id.bid_content)).setText("要成品");
		bids.findViewById(R.id.publish_bid_btn).performClick();
		assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), AppDriver.idleUntil(() -> findBid(title) != null, 10000));
		AppDriver.idleUntil(() -> false, 300);
		return findBid(title);
	}

	/**
	 * Returns the first stub bid with this exact title from this test's buyer, or null.
	 */
	private BidApi.Bid findBid(String title) {
		for (BidApi.Bid b : BidApi.bids()) {
			if (b.title.equals(title) && b.buyerUuid.equals(buyer.uuid)) {
				return b;
			}
		}
		return null;
	}

	/** 卖家登录：个人页 参与投标 → 魔兽世界 → 自由接单列表 → 点标题为 title 的悬赏 → 报价页 */
	private Activity openQuoteAsSeller(String title) {
		Activity main = mainAs(seller);
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> main.findViewById(R.id.worker_join_bid) != null, 5000);
		main.findViewById(R.id.worker_join_bid).performClick();
		Activity select = AppDriver.followNext(main, 5000);
		assertNotNull(select);
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(select.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("可用商品保证金")), 5000));
		ListView games = select.findViewById(R.id.product_game_lv);
		int wow = -1;
		// Keeps the last row whose texts include the game's name; each row view is built from the
		// adapter only to read it.
		for (int i = 0; i < games.getAdapter().getCount(); i++) {
			if (ViewTexts.of(games.getAdapter().getView(i, null, games)).contains("魔兽世界")) {
				wow = i;
			}
		}
		games.performItemClick(null, wow, wow);
		assertTrue(AppDriver.idleUntil(() -> content(select) instanceof OtherBidsFrag
				&& findText(select.getWindow().getDecorView(), title) != null, 10000));
		View row = findText(select.getWindow().getDecorView(), title);
		// Climbs from the title to the ancestor holding the quote button.
		while (row.findViewById(R.id.view_mybid_result_btn) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.view_mybid_result_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(select) instanceof BidQuoteFragment, 5000));
		AppDriver.idleUntil(() -> false, 300);
		return select;
	}

	static Activity mainAs(StubStore.User user) {
		assertTrue(AppDriver.loginAs(user.userid, PASSWORD));
		// Roles are loaded before the home page is built.
		AppDriver.loadRoles();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait ends when the home page shows the game entry; its result is not asserted.
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 10000);
		return main;
	}

	/** 确认支付 → 登录密码框 → 确定 */
	private static void payWithPassword(Activity pay) {
		pay.findViewById(R.id.pay_btn).performClick();
		// The latest popup is the password box. The password goes into its EditDelCtrl's inner
		// edit field before confirming.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditDelCtrl) popup.getContentView().findViewById(R.id.password_tv)).getEdit().setText(PASSWORD);
		popup.getContentView().findViewById(R.id.confirm_ok).performClick();
		// Fixed pause for the payment request to finish.
		AppDriver.idleUntil(() -> false, 1500);
	}

	static Fragment content(Activity activity) {
		// Returns the fragment in the R.id.content container, or null if there is none; the cast
		// requires a FragmentActivity.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static View findText(View v, String text) {
		// Depth-first search for a visible TextView whose whole text equals text. A non-visible
		// view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Children are searched in order, so the first match wins.
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
