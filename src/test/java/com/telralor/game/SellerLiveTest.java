/*
 * Robolectric tests that drive the app's seller order page against the stub server and check the
 * live-stream switch on an order row. The server starts once per class, and its StubStore is
 * shared by every test. Each test seeds a new seller with live-room details, a buyer and a paid
 * order. It logs the seller in, follows an order badge to the seller order page, clicks the row's
 * live button and waits for the loading dialog to close. It then checks three things: the order's
 * zhibo flag in the store, the listing's zhibo_ing field, and the button's background colour.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.telralor.game.chongnengbase.ui.TipsTextView;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.params.ParamList;
import com.telralor.stub.StubStore;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 卖家订单列表里的直播开关（order/zhibo_start、order/zhibo_end）
 */
@RunWith(RobolectricTestRunner.class)
public class SellerLiveTest {

	static final int BLUE = 0xFF2196F3;   // drawable/color_blue：未在直播
	static final int GREEN = 0xFF4CAF50;  // drawable/color_green：正在直播

	static StubStore store;
	/**
	 * Static and never reset, so it keeps counting across tests and keeps every seeded user id and
	 * phone distinct.
	 */
	static int users = 0;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 填了直播房间号的新卖家，和一个买家已付款的订单 */
	static StubStore.Order paidOrderOfLiveSeller(String title) {
		users++;
		// The id joins the last six digits of nanoTime with the counter; for example, nanoTime
		// ending 123456 with users 3 gives "live1234563".
		String id = "live" + (System.nanoTime() % 1000000) + users;
		// The phone is a prefix plus the zero-padded counter, so users 3 gives "13971000003". The
		// buyer's different prefix keeps the two phones apart.
		StubStore.User seller = store.addUser(id, "pass123", id, "1397100" + String.format("%04d", users));
		seller.seller = true;
		seller.zhiboPlatform = "斗鱼";
		seller.zhiboNumber = "886" + users;
		StubStore.User buyer = store.addUser(id + "b", "pass123", id + "b", "1397200" + String.format("%04d", users));
		buyer.balance = 100000;
		StubStore.Product p = store.addProduct(seller, "wow", "1", title, 1250, 100, "电信区", "白银之手", "联盟");
		return store.addOrder(buyer, p, 2, 1);
	}

	/** 卖家登录，点个人页的订单角标，跟随打开的卖家订单页 */
	static Activity sellerOrders(StubStore.Order o, int badgeId) {
		// Logs in as the order's seller, looked up by uuid in the store.
		Activity main = BusinessTest.personalTab(store.findUser(o.sellerUuid).userid);
		TipsTextView tip = main.findViewById(badgeId);
		// The seller is new and has only this order, so the badge is waited on until it shows the
		// count 1.
		BusinessTest.waitFor("badge shows the order", main, () -> ViewTexts.of(tip).contains("1"));
		tip.performClick();
		// Returns the activity that the badge click started, waiting up to 10000 ms.
		return AppDriver.followNext(main, 10000);
	}

	/** 订单行里的直播按钮（行里显示着订单号） */
	static Button liveButton(Activity orders, String orderNo) {
		View row = rowWith(orders.getWindow().getDecorView(), orderNo);
		return row == null ? null : row.findViewById(R.id.order_zhibo_btn);
	}

	/**
	 * Depth-first search that skips any view not shown. It returns the first list row whose
	 * visible texts contain the given text.
	 */
	static View rowWith(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		// Requiring a ListView parent returns the row itself rather than the TextView inside it,
		// so findViewById then finds this row's button.
		if (v.getParent() instanceof ListView && ViewTexts.of(v).contains(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = rowWith(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int colour(Button b) {
		// Assumes the background is a GradientDrawable; any other drawable throws
		// ClassCastException.
		return ((GradientDrawable) b.getBackground()).getColor().getDefaultColor();
	}

	/** 等到直播按钮显示并接好点击 */
	static Button shownLiveButton(Activity orders, String orderNo) {
		BusinessTest.waitFor("live button of " + orderNo, orders, () -> {
			Button b = liveButton(orders, orderNo);
			// A button without a click listener would ignore performClick, so the wait also
			// requires a listener.
			return b != null && b.isShown() && b.hasOnClickListeners();
		});
		return liveButton(orders, orderNo);
	}

	/** 点直播按钮，等请求的加载框关掉（服务器已答复） */
	static void clickAndWait(Button b) {
		b.performClick();
		// Takes the newest dialog as the request's loading dialog; if none was shown, the
		// assertion fails.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotNull(loading);
		assertTrue(AppDriver.idleUntil(() -> !loading.isShowing(), 10000));
	}

	/** 卖家店铺的商品列表（product/list_seller_product）里这件商品的 zhibo_ing */
	static String listingLive(StubStore.Order o) throws Exception {
		ParamList params = new ParamList();
		params.addParam("seller_uuid", o.sellerUuid);
		params.addParam("game", "wow");
		// One-element array so the anonymous callback can write the answer; null means no reply
		// yet.
		String[] got = {null};
		GameApp.getApiClient(null).get2(ApiClient.httpsBaseUrl + "/mall/index.php/product/list_seller_product", null,
				params, false, new ApiClient.StringCallback() {
					@Override
					public void onSuccess(String result) {
						got[0] = result;
					}

					@Override
					public void onResult(int code, String msg) {
						// An error answer ends the wait with an empty string, which JSONObject
						// then fails to parse, failing the test.
						got[0] = "";
					}
				});
		assertTrue(AppDriver.idleUntil(() -> got[0] != null, 10000));
		// Only the first item is read, because the seeded seller has one product.
		return new JSONObject(got[0]).getJSONArray("items").getJSONObject(0).getString("zhibo_ing");
	}

	@Test
	public void sellerTurnsTheLiveSwitchOfATakenOrderOnAndOff() throws Exception {
		StubStore.Order o = paidOrderOfLiveSeller("直播上分的金币");
		// Marked taken directly in the store before the page opens, so the order is counted under
		// the wait-deliver badge.
		o.taken = true;

		Activity orders = sellerOrders(o, R.id.order_seller_wait_deliver);  // 待交付
		assertEquals(BLUE, colour(shownLiveButton(orders, o.orderNo)));

		clickAndWait(shownLiveButton(orders, o.orderNo));
		assertTrue(o.zhibo);
		assertEquals("1", listingLive(o));  // 买家在商品列表里看到“正在直播”
		// The colour is polled, since the row redraws after the reply.
		BusinessTest.waitFor("button turns green", orders, () -> colour(shownLiveButton(orders, o.orderNo)) == GREEN);

		clickAndWait(shownLiveButton(orders, o.orderNo));
		assertFalse(o.zhibo);
		assertEquals("0", listingLive(o));
		BusinessTest.waitFor("button turns blue", orders, () -> colour(shownLiveButton(orders, o.orderNo)) == BLUE);
	}

	@Test
	public void anUntakenOrderCannotGoLiveAndItsButtonStaysOff() {
		StubStore.Order o = paidOrderOfLiveSeller("未接单的金币");

		Activity orders = sellerOrders(o, R.id.order_seller_wait_process);  // 待处理
		// The request still runs and the dialog still closes, but the order's flag must stay off.
		clickAndWait(shownLiveButton(orders, o.orderNo));
		assertFalse(o.zhibo);
		assertEquals(BLUE, colour(shownLiveButton(orders, o.orderNo)));
	}
}
