/*
 * Robolectric tests for changing and cancelling a published bid, for changing and deleting a
 * seller's quote, and for the seller's list of joined bids. They also cover the deposit shown on
 * the join-bid page and its recharge path. Each test gets a fresh buyer and seller from BidsTest's
 * factory methods. It switches between the two users by logging in again and building a new
 * MainActivity. Results are checked on the stub's own records: the BidApi bid's state, price and
 * quotes, and the seller's deposit, all in cents. Publish and edit form fields are looked up
 * inside the content fragment's view, because list rows reuse the same ids.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.ui.main.bid.BidPublishFragment;
import com.telralor.game.ui.main.bid.BidQuoteFragment;
import com.telralor.game.ui.main.bid.OtherBidsFrag;
import com.telralor.game.ui.user.balance.RechargeMonenyFgt;
import com.telralor.stub.BidApi;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 竞价：买家修改、撤销已发布的悬赏（bid/change, bid/cancel），卖家修改、删除报价（bid/quote_change, bid/quote_delete），
 * 我的投标（bid/my_quote_list），参与投标页的商品保证金和充值
 */
@RunWith(RobolectricTestRunner.class)
public class BidsMoreTest {

	private static final String PASSWORD = "pass1234";

	private StubStore store;
	private StubStore.User buyer;
	private StubStore.User seller;
	/**
	 * One id per test from store.nextId. It goes into login names, phone numbers and bid titles so
	 * each test's data stays apart from other tests.
	 */
	private long id;

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	/** 每个测试一个新买家（魔兽世界 白银之手 的角色）和一个新卖家（保证金 500 元） */
	@Before
	public void newUsers() {
		// The store is taken from StubServer.start() for each test, after the class-level start
		// has already run.
		store = StubServer.start().store();
		id = store.nextId();
		buyer = BidsTest.newBuyer(store, "bmb", "137", id);
		seller = BidsTest.newSeller(store, "bms", "138", id);
	}

	@Test
	public void theBuyerChangesThenCancelsAPublishedBidWhichSellersNoLongerSee() {
		// Two bids are used. The kept one stays published and later proves the seller's list has
		// loaded; the dropped one is edited and then cancelled.
		String kept = "求购 坐骑 " + id;
		String dropped = "求购 材料 " + id;
		publish(openBidCategory(buyer), kept, "300");
		BidApi.Bid bid = publish(openBidCategory(buyer), dropped, "300");

		// 我的悬赏 → 点这一行 → 修改标题和价格
		Activity mine = openBidCategory(buyer);
		openMyBid(mine, dropped);
		View form = form(mine);
		// On an existing bid the button reads 修改, which shows the form opened in edit mode rather
		// than as a new bid.
		assertEquals("修改", ((TextView) form.findViewById(R.id.publish_bid_btn)).getText().toString());
		String changed = dropped + " 改";
		((TextView) form.findViewById(R.id.bid_title)).setText(changed);
		((TextView) form.findViewById(R.id.bid_price)).setText("350");
		form.findViewById(R.id.publish_bid_btn).performClick();
		// The price typed in yuan is stored in cents, so 350 becomes 35000. The bid keeps state 0
		// through the change.
		assertTrue(AppDriver.idleUntil(() -> bid.price == 35000, 10000));
		assertEquals(changed, bid.title);
		assertEquals(0, bid.state);
		assertTrue(AppDriver.idleUntil(() -> "悬赏修改成功!".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// 再打开 → 删除 → 确定
		Activity again = openBidCategory(buyer);
		openMyBid(again, changed);
		form(again).findViewById(R.id.del_bid_btn).performClick();
		confirm();
		// Confirming the delete moves the stored bid to state 2.
		assertTrue(AppDriver.idleUntil(() -> bid.state == 2, 10000));

		// 卖家的自由接单列表里只剩没撤销的那条
		Activity others = openOtherBids(kept);
		assertNull(BidsTest.findText(others.getWindow().getDecorView(), changed));
	}

	@Test
	public void aSellerChangesThenDeletesHisQuoteAndTheDepositFollows() {
		BidApi.Bid bid = publish(openBidCategory(buyer), "求购 幽灵虎 " + id, "300");

		Activity quote = openQuoteAsSeller(bid.title);
		((EditText) quote.findViewById(R.id.bid_quote_price)).setText("280");
		quote.findViewById(R.id.quote_bid_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> bid.quotes.size() == 1, 10000));
		// Quoting 280 yuan (28000 cents) holds a tenth of it from the seller's deposit: 50000 -
		// 2800.
		assertEquals(50000 - 2800, seller.deposit);

		// 再进报价页：已有报价，按钮为“修改”，改价 → quote_change，保证金按新价占用
		Activity change = openQuoteAsSeller(bid.title);
		assertEquals("修改", ((TextView) change.findViewById(R.id.quote_bid_btn)).getText().toString());
		assertEquals(View.VISIBLE, change.findViewById(R.id.del_quote_btn).getVisibility());
		((EditText) change.findViewById(R.id.bid_quote_price)).setText("250");
		change.findViewById(R.id.quote_bid_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> bid.quotes.get(0).price == 25000, 10000));
		assertTrue(AppDriver.idleUntil(() -> "修改报价成功!".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(1, bid.quotes.size());
		// The hold is recomputed from the new price rather than added. At 250 yuan it is 2500,
		// leaving 47500 rather than 44700.
		assertEquals(2500, bid.quotes.get(0).deposit);
		assertEquals(50000 - 2500, seller.deposit);

		// 删除报价 → 确定 → quote_delete，保证金退回
		Activity delete = openQuoteAsSeller(bid.title);
		delete.findViewById(R.id.del_quote_btn).performClick();
		confirm();
		assertTrue(AppDriver.idleUntil(() -> bid.quotes.isEmpty(), 10000));
		// Deleting the quote returns the whole hold, bringing the deposit back to 50000.
		assertEquals(50000, seller.deposit);
		assertTrue(AppDriver.idleUntil(() -> "删除报价成功!".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void aSellersQuoteIsListedUnderMyJoinedBids() {
		BidApi.Bid bid = publish(openBidCategory(buyer), "求购 飞毯 " + id, "300");
		Activity quote = openQuoteAsSeller(bid.title);
		((EditText) quote.findViewById(R.id.bid_quote_price)).setText("260");
		quote.findViewById(R.id.quote_bid_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> bid.quotes.size() == 1, 10000));
		// The quote is tied to the seller by uuid, which is what the joined-bids list relies on.
		assertEquals(seller.uuid, bid.quotes.get(0).quoteUuid);

		// 个人页 打手一栏 → 我的投标（bid/my_quote_list）：这条悬赏，按钮显示我的报价
		Activity main = workerSection(seller);
		main.findViewById(R.id.worker_my_join_bids).performClick();
		Activity mine = AppDriver.followNext(main, 5000);
		assertNotNull(mine);
		assertTrue(AppDriver.idleUntil(() -> BidsTest.findText(mine.getWindow().getDecorView(), bid.title) != null, 10000));
		View row = BidsTest.findText(mine.getWindow().getDecorView(), bid.title);
		// Walks up from the title TextView to the nearest ancestor that contains the row's button.
		while (row.findViewById(R.id.view_mybid_result_btn) == null) {
			row = (View) row.getParent();
		}
		Button mineBtn = row.findViewById(R.id.view_mybid_result_btn);
		// The button shows this seller's own price with two decimals.
		assertEquals("我的报价:260.00元", mineBtn.getText().toString());

		// 点它 → 报价页，已有报价：按钮为“修改”
		mineBtn.performClick();
		// The quote page opens inside the same activity in edit mode, prefilled with the earlier
		// price.
		assertTrue(AppDriver.idleUntil(() -> BidsTest.content(mine) instanceof BidQuoteFragment
				&& "修改".equals(((TextView) form(mine).findViewById(R.id.quote_bid_btn)).getText().toString()), 5000));
		assertEquals("260.00", ((EditText) form(mine).findViewById(R.id.bid_quote_price)).getText().toString());
	}

	@Test
	public void theJoinBidPageShowsTheStubsDepositAndItsRechargeButtonOpensADepositRecharge() {
		Activity main = workerSection(seller);
		main.findViewById(R.id.worker_join_bid).performClick();
		Activity select = AppDriver.followNext(main, 5000);
		assertNotNull(select);
		// The seller's 50000-cent deposit is shown as whole yuan.
		assertTrue(AppDriver.idleUntil(() -> "可用商品保证金: ¥500".equals(
				((TextView) select.findViewById(R.id.personal_available_deposit)).getText().toString()), 10000));

		// 充值 → 充值页，充到“我的商品保证金” → 支付页（付款本身见 MoneyTest）
		select.findViewById(R.id.recharge_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> BidsTest.content(select) instanceof RechargeMonenyFgt
				&& form(select) != null, 5000));
		assertEquals("我的商品保证金", ((TextView) form(select).findViewById(R.id.recharge_moneny_target)).getText().toString());
		((EditText) form(select).findViewById(R.id.recharge_moneny_number)).setText("100");
		form(select).findViewById(R.id.recharge_moneny_btn).performClick();
		Activity pay = AppDriver.followNext(select, 10000);
		assertNotNull(pay);
		// The payment page carries the recharge target and the entered amount unchanged.
		assertEquals("到商品保证金", ((TextView) pay.findViewById(R.id.pay_goods_name)).getText().toString());
		assertEquals("100", ((TextView) pay.findViewById(R.id.pay_prices_tv)).getText().toString());
	}

	// ---- helpers ----

	/** 登录后打开首页 → 魔兽世界 → 求购悬赏 */
	private Activity openBidCategory(StubStore.User user) {
		// Uses BidsTest.mainAs, which also loads the user's roles before building the home page.
		Activity main = BidsTest.mainAs(user);
		Activity game = AppDriver.openGame(main, "魔兽世界");
		AppDriver.clickCategory(game, "求购悬赏");
		Activity detail = AppDriver.followNext(game, 5000);
		assertNotNull(detail);
		// Waits until the content fragment has its view, so callers can reach the list and its
		// buttons.
		assertTrue(AppDriver.idleUntil(() -> BidsTest.content(detail) != null && BidsTest.content(detail).getView() != null, 5000));
		return detail;
	}

	/** 发布悬赏页：标题、价格、内容，发布 */
	private BidApi.Bid publish(Activity bids, String title, String price) {
		bids.findViewById(R.id.publish_bid).performClick();
		// Waits for the publish fragment and its view before filling the form.
		assertTrue(AppDriver.idleUntil(() -> BidsTest.content(bids) instanceof BidPublishFragment && form(bids) != null, 3000));
		((TextView) form(bids).findViewById(R.id.bid_title)).setText(title);
		((TextView) form(bids).findViewById(R.id.bid_price)).setText(price);
		((EditDelCtrl) form(bids).findViewById(R.id.bid_content)).setText("要成品");
		form(bids).findViewById(R.id.publish_bid_btn).performClick();
		// The new bid is looked up in the stub rather than on screen; if it never arrives, the
		// message carries the latest toast.
		assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), AppDriver.idleUntil(() -> findBid(title) != null, 10000));
		// Short pause so the app finishes handling the response before the caller moves on.
		AppDriver.idleUntil(() -> false, 300);
		return findBid(title);
	}

	/**
	 * Returns the first stub bid with exactly this title that belongs to this test's buyer, or
	 * null if there is none.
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
		Activity select = openOtherBids(title);
		View row = BidsTest.findText(select.getWindow().getDecorView(), title);
		// As in the joined-bids test, climbs to the row that holds the quote button.
		while (row.findViewById(R.id.view_mybid_result_btn) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.view_mybid_result_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> BidsTest.content(select) instanceof BidQuoteFragment, 5000));
		AppDriver.idleUntil(() -> false, 300);
		return select;
	}

	/** 卖家登录：个人页 参与投标 → 魔兽世界 → 自由接单列表，等到标题为 title 的悬赏出现 */
	private Activity openOtherBids(String title) {
		Activity main = BidsTest.mainAs(seller);
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> main.findViewById(R.id.worker_join_bid) != null, 5000);
		main.findViewById(R.id.worker_join_bid).performClick();
		Activity select = AppDriver.followNext(main, 5000);
		assertNotNull(select);
		// The deposit line appears once the join-bid page has loaded its data.
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(select.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("可用商品保证金")), 5000));
		ListView games = select.findViewById(R.id.product_game_lv);
		int wow = -1;
		// Scans every game row and keeps the last one whose texts include the game's name. Each
		// row view is built fresh from the adapter only to read its texts.
		for (int i = 0; i < games.getAdapter().getCount(); i++) {
			if (ViewTexts.of(games.getAdapter().getView(i, null, games)).contains("魔兽世界")) {
				wow = i;
			}
		}
		// Position and id are both the row index.
		games.performItemClick(null, wow, wow);
		// Returns only once the free-order list is shown and holds the requested title.
		assertTrue(AppDriver.idleUntil(() -> BidsTest.content(select) instanceof OtherBidsFrag
				&& BidsTest.findText(select.getWindow().getDecorView(), title) != null, 10000));
		return select;
	}

	/** 登录 → 个人页 → 展开打手一栏（资料有昵称和 QQ，SellerPermissionHelper 放行） */
	private static Activity workerSection(StubStore.User user) {
		// Fills the profile's qq field before login.
		user.qq = "10003";
		Activity main = BidsTest.mainAs(user);
		main.findViewById(R.id.userPageTab).performClick();
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.worker_manage_linarlayout) != null, 5000));
		main.findViewById(R.id.worker_manage_linarlayout).performClick();
		// The section counts as expanded once its detail block becomes visible.
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.worker_detail_info_ll).getVisibility() == View.VISIBLE, 10000));
		return main;
	}

	/** 最近弹出的确认框 → 确定 */
	private static void confirm() {
		// Takes the most recent popup the application showed, which is expected to be the confirm
		// box just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		popup.getContentView().findViewById(R.id.confirm_ok).performClick();
	}

	/** 我的悬赏列表里点标题为 title 的那一行（不是报价按钮）→ 我的悬赏（修改/删除）页 */
	private static void openMyBid(Activity bids, String title) {
		assertTrue(AppDriver.idleUntil(() -> BidsTest.findText(bids.getWindow().getDecorView(), title) != null, 10000));
		View row = BidsTest.findText(bids.getWindow().getDecorView(), title);
		// Climbs to the row container so the row itself is clicked, which opens the bid for
		// editing.
		while (row.getId() != R.id.bid_item_container) {
			row = (View) row.getParent();
		}
		row.performClick();
		assertTrue(AppDriver.idleUntil(() -> BidsTest.content(bids) instanceof BidPublishFragment && form(bids) != null, 5000));
		AppDriver.idleUntil(() -> false, 300);
	}

	/** 发布/我的悬赏页自己的视图（列表行里也有 bid_title，不能在整个窗口里找） */
	private static View form(Activity activity) {
		return BidsTest.content(activity).getView();
	}
}
