/*
 * Tests the goods detail page, the discount area and the shop pages by driving the app under
 * Robolectric against a stub server and comparing the screen with the StubStore. Most tests use
 * openDetail to log in, open World of Warcraft, choose a category and a listing, and then act on
 * the GoodsDetailFragment. The top, listView, rowWith, clickRow and clickText helpers locate views
 * inside whichever fragment is shown. setClock pins the store's clock to a chosen hour so the
 * seller-hours check is predictable, and resetClock undoes it after each test. Expected shop
 * listings are rebuilt from the store by titlesOnSale and compared in display order.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.chongnengbase.ui.BuyNumSelect;
import com.telralor.game.master.order.PromotionManager;
import com.telralor.game.ui.adapter.GameGridAdapter;
import com.telralor.game.ui.buy.BuyGoodsActivity;
import com.telralor.game.ui.main.BuyGoodsExtraDDServiceFrag;
import com.telralor.game.ui.main.BuyGoodsExtraDepositFrag;
import com.telralor.game.ui.main.GoodsDetailFragment;
import com.telralor.game.ui.pay.PayGoodsActivity;
import com.telralor.game.ui.personalshop.PersonalShopFragment;
import com.telralor.game.ui.personalshop.RecommendShopFragment;
import com.telralor.game.ui.product_discount.DiscountProductsFragment;
import com.telralor.stub.StubStore;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * 商品详情（档位价、额外保证金、代练附加服务、图片、属性、接单时间、自己的商品），特惠专区，推荐商铺与卖家商铺
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	private static final String TIGER = "幽灵虎 坐骑兑换券";
	/**
	 * This store is shared by all tests in the class. Tests that add products use store.nextId()
	 * in their titles and names so each run's items stay distinct.
	 */
	private static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
		// Creates the role-holding buyer only once per store, because the store lives across
		// tests.
		if (store.findUser("shopper01") == null) {
			// 有魔兽世界角色（电信区/白银之手）的买家
			AppDriver.addWowRole(store.addUser("shopper01", "shop123", "逛店的人", "13800000009"), "小虎");
		}
	}

	@After
	public void resetClock() {
		// Restores the real clock after every test, so a time fixed by one test never leaks into
		// the next.
		store.setClock(Clock.systemDefaultZone());
	}

	// ---- 商品详情 ----

	@Test
	public void detailFromAListShowsTheListingAndItsTierPriceAndHandsTheOrderToBuy() {
		// Noon is assumed to fall inside the seller's hours. The outside-hours test uses 3 a.m.
		setClock(12);
		Activity page = openTigerDetail("buyer01", "buyer123");
		List<String> texts = texts(page);
		assertTrue(texts.toString(), texts.contains(TIGER) && texts.contains("金牌卖家"));
		// 卖家发布的属性（登录后可见）和图片
		assertTrue(texts.toString(), texts.contains("坐骑类型") && texts.contains("地面") && texts.contains("使用后绑定"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pic_container).getVisibility());
		// The quantity starts at 1, which shows the unit price of 20.
		assertEquals("20", text(page, R.id.pay_prices_tv));

		// 数量 3：60 元满 50 减 3；数量 5：100 元满 100 减 10
		BuyNumSelect num = page.findViewById(R.id.buy_num_select);
		// Child 2 of BuyNumSelect is the increase control. Two clicks take the quantity from 1 to
		// 3: 3 × 20 = 60, minus the 3-yuan discount above 50, gives 57.
		num.getChildAt(2).performClick();
		num.getChildAt(2).performClick();
		assertEquals("57", text(page, R.id.pay_prices_tv));
		// Two more clicks make the quantity 5: 5 × 20 = 100, minus the 10-yuan discount above 100,
		// gives 90.
		num.getChildAt(2).performClick();
		num.getChildAt(2).performClick();
		assertEquals("90", text(page, R.id.pay_prices_tv));

		// 立即购买：确认无货赔付提示，取服务器时间，在接单时间内交给下单页
		drainStarted(page);
		page.findViewById(R.id.pay_btn).performClick();
		confirmPopup();
		assertTrue(AppDriver.idleUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null, 5000));
		ShadowActivity.IntentForResult buy = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(BuyGoodsActivity.class.getName(), buy.intent.getComponent().getClassName());
		PromotionManager.BuyOrderInfo order = GameApp.getPromotionManager(page).getPromotionInfo();
		assertEquals(TIGER, order.order.getTitle());
		assertEquals(5, order.details[0].count);
		// The order handed to the buy page carries the full price of 100 and the discount of 10
		// separately, not the net 90.
		assertEquals(100f, order.price, 0.001);
		assertEquals(10f, order.discount, 0.001);
	}

	/** 没有角色的买家先选区服；金币买 3 件：下单页显示买到的 3万金，返回仍是详情，下单后库存少 3 件的金币 */
	@Test
	public void aServerPickedGoldListingIsBoughtInUnitsAndBackKeepsTheDetail() {
		setClock(12);
		long id = store.nextId();
		StubStore.User buyer = store.addUser("goldbuyer" + id, "gold123", "买金人" + id, String.format("137%08d", id));
		// 1250 is the unit price and 5 the starting stock. The product is placed on 电信区/白银之手 so it
		// matches the region picked in openDetail.
		StubStore.Product gold = store.addProduct(store.findUser("seller01"), "wow", "1", "金币 " + id + "号",
				1250, 5, "电信区", "白银之手", "联盟");
		// This buyer has no role, so openDetail goes through the region picker first.
		Activity page = openDetail(buyer.userid, "gold123", "金币", gold.title);
		BuyNumSelect num = page.findViewById(R.id.buy_num_select);
		// Two increments make the quantity 3.
		num.getChildAt(2).performClick();
		num.getChildAt(2).performClick();

		drainStarted(page);
		page.findViewById(R.id.pay_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null, 5000));
		ShadowActivity.IntentForResult buy = shadowOf(page).getNextStartedActivityForResult();
		// The same launch is also recorded as a plain started activity and is discarded here so
		// that it does not show up later.
		shadowOf(page).getNextStartedActivity();    // 同一个下单页
		// 买家这时建了角色（应用自己的取角色请求拿到它），再进下单页
		AppDriver.addWowRole(buyer, "买金角色" + id);
		// The role is created only now, after the detail has been opened. The buy page then picks
		// it up when it fetches roles.
		AppDriver.loadRoles();
		Activity buyPage = Robolectric.buildActivity(BuyGoodsActivity.class, buy.intent).setup().get();
		assertEquals("3万金", ((TextView) buyPage.findViewById(R.id.buy_qty_tv)).getText().toString());
		// Cancelling the buy page must return to the same detail fragment, not reset the
		// navigation.
		shadowOf(page).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		AppDriver.idleUntil(() -> false, 500);
		assertTrue(top(page) instanceof GoodsDetailFragment && texts(page).contains(gold.title));

		AppDriver.idleUntil(() -> false, 500);
		buyPage.findViewById(R.id.pay_btn).performClick();
		assertTrue(AppDriver.followNext(buyPage, 10000) instanceof PayGoodsActivity);    // 订单建好，到支付页
		// Placing the order for 3 units takes the stock from 5 to 2.
		assertEquals(2, gold.stock, 0);
	}

	@Test
	public void extraDepositIsAddedToThePrice() {
		// A null user opens the detail without logging in.
		Activity page = openTigerDetail(null, null);
		BuyNumSelect num = page.findViewById(R.id.buy_num_select);
		for (int i = 0; i < 4; i++) {
			num.getChildAt(2).performClick();
		}
		// Quantity 5 gives 90, as traced in the first test.
		assertEquals("90", text(page, R.id.pay_prices_tv));
		// The extra-deposit entry shows "0" as its clickable label, and clickText climbs to the
		// view that handles the click.
		clickText(page.getWindow().getDecorView(), "0");
		BuyGoodsExtraDepositFrag deposit = (BuyGoodsExtraDepositFrag) top(page);
		ListView tiers = deposit.getView().findViewById(R.id.deposit_lv);
		View tier = tiers.getAdapter().getView(0, null, tiers);
		assertTrue(ViewTexts.of(tier).toString(), ViewTexts.of(tier).contains("+100保障金, 售价¥2"));
		tier.performClick();
		deposit.getView().findViewById(R.id.btn_ok).performClick();
		AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment, 3000);
		// The first tier's price of 2 is added on top of 90, giving 92.
		assertEquals("92", text(page, R.id.pay_prices_tv));
	}

	@Test
	public void speedUpServiceOfADdListingIsAddedToThePrice() {
		Activity page = openTigerDetail("shopper01", "shop123");
		clickText(page.getWindow().getDecorView(), "金牌卖家");
		ListView shop = listView(page, R.id.golditems_lv);
		assertTrue(AppDriver.idleUntil(() -> shop.getAdapter().getCount() > 0, 5000));
		// The seller's shop lists a DD listing whose detail offers a speed-up service.
		clickRow(shop, "团队副本 代打通关");
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment
				&& texts(page).contains("团队副本 代打通关") && texts(page).contains("立即购买"), 10000));
		// The listing shows 100 with no service selected.
		assertEquals("100", text(page, R.id.pay_prices_tv));

		clickText(page.getWindow().getDecorView(), "0");
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof BuyGoodsExtraDDServiceFrag, 3000));
		clickRow(listView(page, R.id.deposit_lv), "加急12小时完成, 售价20元");
		top(page).getView().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment, 3000));
		// The 20-yuan speed-up service raises 100 to 120.
		assertEquals("120", text(page, R.id.pay_prices_tv));
	}

	/** 列出时有加急服务的代练商品，卖家随后取消了加急：详情照常显示价格 */
	@Test
	public void ddListingWhoseSpeedUpServiceIsGoneShowsItsPrice() {
		// 8000 is the price in the store's units. The detail shows it as 80.
		StubStore.Product raid = store.addProduct(store.findUser("seller01"), "wow", "6", "团队副本 代打" + store.nextId() + "号团",
				8000, 5, "电信区", "死亡之翼", "部落");
		// The speed-up item is stored as a JSON string attribute, which is how the shop list
		// receives it.
		raid.attrs.addProperty("extra_upspeed_items", "[{\"add_extra_percent\":\"0.20\",\"fail_peichang\":\"0\",\"title\":\"加急12小时完成\",\"extra_type\":\"upspeed\",\"extra_code\":\"12h\"}]");
		Activity page = openTigerDetail("shopper01", "shop123");
		clickText(page.getWindow().getDecorView(), "金牌卖家");
		ListView shop = listView(page, R.id.golditems_lv);
		assertTrue(AppDriver.idleUntil(() -> shop.getAdapter() != null && !rowWith(shop, raid.title).isEmpty(), 5000));
		// The attribute is removed after the shop list has shown the product, so the detail is
		// loaded without any service.
		raid.attrs.remove("extra_upspeed_items");
		clickRow(shop, raid.title);
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment
				&& texts(page).contains(raid.title) && texts(page).contains("立即购买"), 10000));
		assertEquals("80", text(page, R.id.pay_prices_tv));
	}

	@Test
	public void ownGoodsCannotBeBought() {
		Activity page = openTigerDetail("seller01", "seller123");
		assertFalse(page.findViewById(R.id.pay_btn).isEnabled());
		// A seller's own goods both disable the button and leave it without a click listener, so
		// no code path can start a purchase.
		assertFalse(page.findViewById(R.id.pay_btn).hasOnClickListeners());
	}

	@Test
	public void outsideTheSellersHoursTheBuyerIsAskedFirst() {
		// Fixing the clock at 3:00 puts the server time outside the seller's hours.
		setClock(3);
		Activity page = openTigerDetail("buyer01", "buyer123");
		drainStarted(page);
		page.findViewById(R.id.pay_btn).performClick();
		confirmPopup();
		assertTrue(AppDriver.idleUntil(() -> popupText().contains("当前时间不在卖家接单时间内"), 5000));
		// After the extra question, no buy page may have started yet.
		assertNull(shadowOf(page).peekNextStartedActivityForResult());
		popupButton(R.id.confirm_cancel).performClick();
		// Cancelling the question must not start the buy page either.
		assertNull(shadowOf(page).peekNextStartedActivityForResult());
	}

	// ---- 特惠专区 ----

	@Test
	public void discountTabListsSpecialPriceGoodsAndOpensTheirDetail() {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		main.findViewById(R.id.discount1).performClick();
		Activity page = AppDriver.followNext(main, 5000);
		assertTrue(top(page) instanceof DiscountProductsFragment);
		ListView list = listView(page, R.id.golditems_lv);
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() > 0, 5000));
		List<String> row = rowWith(list, "1元专区 白银之手 金币");
		assertTrue(row.toString(), row.contains("¥12.50"));
		// Counts on-sale products with stock whose discount_type is "1". A product without the
		// attribute counts as not discounted.
		long special = store.products().stream().filter(p -> p.state == 1 && p.stock > 0
				&& "1".equals(p.attrs.has("discount_type") ? p.attrs.get("discount_type").getAsString() : "")).count();
		// countRows counts only rows of view type 1, so header or other rows do not inflate the
		// number compared.
		assertEquals(special, countRows(list));

		clickRow(list, "1元专区 白银之手 金币");
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment
				&& texts(page).contains("1元专区 白银之手 金币"), 10000));
	}

	// ---- 推荐商铺与卖家商铺 ----

	@Test
	public void sellerRowOpensTheShopWithTheSellersGoodsOfThatGame() {
		Activity page = openTigerDetail("shopper01", "shop123");
		clickText(page.getWindow().getDecorView(), "金牌卖家");
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof PersonalShopFragment, 3000));
		ListView list = listView(page, R.id.golditems_lv);
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() > 0, 5000));
		// Without a server filter, the shop must list every seller01 listing of the game in the
		// order that titlesOnSale builds.
		assertEquals(titlesOnSale("wow", null), shownTitles(list));

		// 只看我的区服（选品类时选的 电信区/白银之手）
		AppDriver.clickText(page, "使用我的角色");
		// With "使用我的角色", only listings for 白银之手 or with no server remain.
		assertTrue(AppDriver.idleUntil(() -> shownTitles(list).equals(titlesOnSale("wow", "白银之手")), 5000));
		assertFalse(shownTitles(list).contains("1-60级 快速代练"));

		clickRow(list, "无敌 坐骑 成品号直接交易");
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment
				&& texts(page).contains("无敌 坐骑 成品号直接交易"), 10000));
	}

	@Test
	public void recommendedShopsOfAGameOpenTheSellersShop() {
		Activity game = openGame("魔兽世界");
		clickText(game.getWindow().getDecorView(), "推荐商铺");
		Activity page = AppDriver.followNext(game, 5000);
		assertTrue(top(page) instanceof RecommendShopFragment);
		GridView grid = page.findViewById(R.id.gridview);
		assertTrue(AppDriver.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5000));
		// 其他测试建的卖家也可能被推荐：按名字找 seller01 的店铺
		GameGridAdapter adapter = (GameGridAdapter) grid.getAdapter();
		int index = -1;
		// The loop keeps scanning to the end, so if the shop title appears more than once, the
		// last occurrence is clicked.
		for (int i = 0; i < adapter.getCount(); i++) {
			if ("金牌卖家".equals(adapter.getItemAt(i).title)) {
				index = i;
			}
		}
		assertTrue(index >= 0);
		grid.performItemClick(adapter.getView(index, null, grid), index, index);

		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof PersonalShopFragment, 3000));
		ListView list = listView(page, R.id.golditems_lv);
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() > 0, 5000));
		assertEquals(titlesOnSale("wow", null), shownTitles(list));
	}

	// ---- helpers ----

	/** 忘掉此前记下的已启动页面（Robolectric 为整个应用记录） */
	private static void drainStarted(Activity page) {
		// Both loops drain their queue until null, because Robolectric keeps these launch records
		// for the whole application.
		while (shadowOf(page).getNextStartedActivity() != null) {
			// 已跟随过的页面
		}
		while (shadowOf(page).getNextStartedActivityForResult() != null) {
			// 已跟随过的页面
		}
	}

	private static void setClock(int hour) {
		ZoneId zone = ZoneId.systemDefault();
		// Keeps today's date and the zone and moves the time to hour:00. For example, setClock(12)
		// pins the store to today at 12:00.
		store.setClock(Clock.fixed(LocalDateTime.now().withHour(hour).withMinute(0).atZone(zone).toInstant(), zone));
	}

	private static Activity openTigerDetail(String user, String password) {
		return openDetail(user, password, "坐骑", TIGER);
	}

	/**
	 * 启动应用（user 不为 null 时先登录），进魔兽世界 → category（选 电信区/白银之手），点列表中的 title，等详情加载完
	 */
	private static Activity openDetail(String user, String password, String category, String title) {
		if (user != null) {
			assertTrue(AppDriver.loginAs(user, password));
		}
		Activity game = openGame("魔兽世界");
		AppDriver.clickCategory(game, category);
		Activity page = AppDriver.followNext(game, 5000);
		ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
		// A request code of -1 means a plain start rather than a request for a result. In that
		// case no region picker is shown and nothing is filled in.
		if (ask != null && ask.requestCode != -1) {
			// 没有角色时先选区服
			Activity select = Robolectric.buildActivity(CommonFragmentActivity.class, ask.intent).setup().get();
			AppDriver.idleUntil(() -> false, 300);
			((TextView) select.findViewById(R.id.role_game_region)).setText("电信区");
			((TextView) select.findViewById(R.id.role_game_server)).setText("白银之手");
			select.findViewById(R.id.role_create_btn).performClick();
			// Sends RESULT_OK back to the listing page as if the picker had finished, so the
			// listing continues with the chosen server.
			shadowOf(page).receiveResult(ask.intent, Activity.RESULT_OK, null);
		}
		// The listing loads asynchronously, so each step is null-checked before it is searched for
		// the title.
		assertTrue(AppDriver.idleUntil(() -> top(page) != null && top(page).getView() != null
				&& top(page).getView().findViewById(R.id.equpitems_lv) != null
				&& listView(page, R.id.equpitems_lv).getAdapter() != null
				&& !rowWith(listView(page, R.id.equpitems_lv), title).isEmpty(), 10000));
		clickRow(listView(page, R.id.equpitems_lv), title);
		// The wait is over once the detail fragment is on top and its quantity control exists.
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment
				&& page.findViewById(R.id.buy_num_select) != null, 10000));
		return page;
	}

	private static Activity openGame(String title) {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		// Waits for the home screen to list the game before AppDriver.openGame looks for it.
		AppDriver.idleUntil(() -> texts(main).contains(title), 20000);
		return AppDriver.openGame(main, title);
	}

	/** 当前显示的页面（R.id.content 中最后加入的未隐藏的 Fragment） */
	private static Fragment top(Activity activity) {
		Fragment shown = null;
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			// Later fragments overwrite earlier ones, so the last visible fragment in R.id.content
			// wins. Returns null if none is shown.
			if (f != null && !f.isHidden() && f.getId() == R.id.content) {
				shown = f;
			}
		}
		return shown;
	}

	private static List<String> texts(Activity activity) {
		return ViewTexts.of(activity.getWindow().getDecorView());
	}

	private static String text(Activity activity, int id) {
		// Reads from the top fragment's view, not the activity, so the lookup stays inside the
		// current page.
		return ((TextView) top(activity).getView().findViewById(id)).getText().toString();
	}

	private static ListView listView(Activity activity, int id) {
		View v = top(activity).getView().findViewById(id);
		// Some pages wrap their list in a PullToRefreshListView, and the inner ListView is
		// unwrapped there.
		return v instanceof ListView ? (ListView) v
				: ((com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView) v).getRefreshableView();
	}

	private static List<String> rowWith(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			List<String> row = ViewTexts.of(adapter.getView(i, null, list));
			// This is an exact element match against the row's texts, unlike the substring search
			// in BusinessTest. It returns the whole row so callers can check the other cells.
			if (row.contains(text)) {
				return row;
			}
		}
		return new ArrayList<>();
	}

	private static int countRows(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			n += list.getAdapter().getItemViewType(i) == 1 ? 1 : 0;
		}
		return n;
	}

	private static void clickRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (ViewTexts.of(row).contains(text)) {
				// Rows with their own listener are clicked directly. Otherwise the list's item
				// click is fired with the same index as position and id.
				if (row.hasOnClickListeners()) {
					row.performClick();
				} else {
					list.performItemClick(row, i, i);
				}
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** 点显示 text 的视图所在、装了点击监听的那一层 */
	private static void clickText(View root, String text) {
		View v = find(root, text);
		assertNotNull("no view " + text, v);
		// Walks up the parents until it reaches the view that actually handles clicks, for example
		// a layout around a plain label.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppDriver.idleUntil(() -> false, 300);
	}

	private static View find(View view, String text) {
		// Skips hidden subtrees, so text in pages hidden behind the current one is never matched.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A matching view with its own listener is taken at once. A matching view without one is
		// accepted only after its children have been searched, so that a clickable match deeper
		// down is preferred.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text) && view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
			return view;
		}
		return null;
	}

	/** 店铺列表中的商品标题，按显示顺序 */
	private static List<String> shownTitles(ListView list) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// View type 1 marks product rows, and the first text of each such row is taken as its
			// title.
			if (adapter.getItemViewType(i) == 1) {
				titles.add(ViewTexts.of(adapter.getView(i, null, list)).get(0));
			}
		}
		return titles;
	}

	/** 商店里应有的 seller01 在售商品：先普通物品后代练，各自最新的在前；server 不为 null 时只要该服（或不分服）的 */
	private static List<String> titlesOnSale(String game, String server) {
		List<String> normal = new ArrayList<>();
		List<String> dd = new ArrayList<>();
		for (StubStore.Product p : store.products()) {
			// A product with an empty server counts as matching any server filter.
			if (p.game.equals(game) && p.state == 1 && p.stock > 0 && p.sellerUuid.equals(store.findUser("seller01").uuid)
					&& (server == null || p.server.isEmpty() || p.server.equals(server))) {
				(p.saleType == 1 ? dd : normal).add(0, p.title);
			}
		}
		// The DD listings are appended after the normal ones, which matches the order in which the
		// shop shows the two groups.
		normal.addAll(dd);
		return normal;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String popupText() {
		PopupWindow w = popup();
		// Returns an empty string while no popup is showing, so the wait loops simply keep polling
		// instead of failing.
		return w == null || !w.isShowing() ? "" : ViewTexts.of(w.getContentView()).toString();
	}

	private static View popupButton(int id) {
		return popup().getContentView().findViewById(id);
	}

	private static void confirmPopup() {
		// Waits for a popup to be showing, then presses its confirm_ok button. The first test uses
		// this for the out-of-stock compensation notice.
		assertTrue(AppDriver.idleUntil(() -> popup() != null && popup().isShowing(), 3000));
		popupButton(R.id.confirm_ok).performClick();
	}
}
