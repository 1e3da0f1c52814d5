/*
 * Drives the seller's product-management screens end to end under Robolectric, against a store and
 * server shared by the whole class. Each test makes a fresh seller with its own products, logs in
 * through the real app, opens a listing and acts on it. It then checks both the store's objects
 * and what an anonymous buyer request to the server now returns. Helpers find the visible fragment
 * in R.id.content, poll with AppDriver.idleUntil until the UI catches up, and click rows, popups
 * and buttons by id or by exact visible text. Tests change product fields such as state and attrs
 * directly to make changes happen outside the app.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.user.seller.ProductDatailFgt;
import com.telralor.game.ui.user.seller.ProductManagerFragment;
import com.telralor.game.ui.user.seller.sellgoods.CustomTaoCanProductFragment;
import com.telralor.game.ui.user.seller.sellgoods.DiscountSettingFrag;
import com.telralor.game.ui.user.seller.sellgoods.ExtraDDServiceSettingFrag;
import com.telralor.game.ui.user.seller.sellgoods.ExtraDepositSettingFrag;
import com.telralor.game.ui.user.seller.sellgoods.PublishSuccessFragment;
import com.telralor.game.ui.user.seller.sellgoods.SelectEditTaocanViewPageFgt;
import com.telralor.game.ui.user.seller.sellgoods.TimeEquipProductFragment;
import com.telralor.game.ui.user.seller.sellgoods.SellGoldenProductFragment;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 卖家在商品管理里打开自己的商品，下架、重新上架、删除，并从编辑页设置出售选项；买家看到的随之改变
 */
@RunWith(RobolectricTestRunner.class)
public class SellManageTest {

	/**
	 * Set once before any test runs; every test adds its own users and products to it, so tests
	 * depend only on the data they create.
	 */
	private static StubStore store;
	/**
	 * Counts sellers made in this run, so each gets a distinct userid suffix, nickname and phone
	 * number.
	 */
	private static int users;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 店里新开的卖家（各测试的商品互不相干） */
	private static StubStore.User newSeller() {
		users++;
		// The nanoTime remainder (under 1,000,000) plus the counter keeps ids apart from users
		// that other classes add to the same store.
		String id = "pm" + (System.nanoTime() % 1000000) + users;
		// The phone is "1391000" plus the counter padded to four digits, so seller 3 gets
		// "13910000003".
		StubStore.User u = store.addUser(id, "pass123", "卖家" + users, "1391000" + String.format("%04d", users));
		// The seller flag is set directly, so the seller entries on the user page work without
		// going through the shop application.
		u.seller = true;
		return u;
	}

	/** 从启动页到个人页，以 seller 登录，卖家栏的“商品管理”打开的 ProductManagerActivity */
	private static Activity openManager(StubStore.User seller) {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(seller.userid, "pass123"));
		main.findViewById(R.id.userPageTab).performClick();
		// A condition that is never true just runs the looper for 300 ms, so the user page can lay
		// out before its seller rows are clicked.
		AppDriver.idleUntil(() -> false, 300);
		main.findViewById(R.id.seller_manage_linarlayout).performClick();
		main.findViewById(R.id.seller_product_manager_ll).performClick();
		Activity m = AppDriver.followNext(main, 5000);
		assertNotNull(m);
		// The manager activity counts as ready only once ProductManagerFragment is the visible
		// page in content.
		assertTrue(AppDriver.idleUntil(() -> page(m) instanceof ProductManagerFragment, 5000));
		return m;
	}

	/** R.id.content 中显示着的页面 */
	private static Fragment page(Activity act) {
		Fragment shown = null;
		// Goes through every fragment and keeps the last one that sits in content and is not
		// hidden. When pages are stacked, the visible one wins. The result is null if there is
		// none.
		for (Fragment f : ((FragmentActivity) act).getSupportFragmentManager().getFragments()) {
			if (f.getId() == R.id.content && !f.isHidden()) {
				shown = f;
			}
		}
		return shown;
	}

	private static <T> T waitPage(Activity act, Class<T> cls) {
		// If the wait times out, the failure message is the page actually shown, which tells where
		// navigation stopped.
		assertTrue(String.valueOf(page(act)), AppDriver.idleUntil(() -> cls.isInstance(page(act)), 5000));
		return cls.cast(page(act));
	}

	private static List<String> texts(Activity act) {
		// The texts ViewTexts gathers under the window's decor view, used both for containment
		// checks and as failure messages.
		return ViewTexts.of(act.getWindow().getDecorView());
	}

	static View findText(View v, String text) {
		// Only shown TextViews whose whole text is equal count, so hidden pager pages and partial
		// matches are skipped.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		// Depth-first search that returns the first match in child order; views that are not
		// groups skip the loop.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = findText(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** 商品管理的第 tab 页中点标题为 title 的商品，打开 ProductDatailFgt */
	private static ProductDatailFgt openListing(Activity m, int tab, String title) {
		ViewPager pager = waitPage(m, ProductManagerFragment.class).getView().findViewById(R.id.pager);
		// The pager's adapter is set only after the manager fragment has loaded, so switching tabs
		// before that would do nothing.
		assertTrue(AppDriver.idleUntil(() -> pager.getAdapter() != null, 5000));
		// In these tests tab 0 holds gold listings on sale, tab 2 power-leveling listings, and tab
		// 4 listings taken off the shelf.
		pager.setCurrentItem(tab);
		assertTrue(title + " in " + texts(m), AppDriver.idleUntil(() -> findText(pager, title) != null, 5000));
		View row = findText(pager, title);
		// Climbs from the matched text to the list's direct child, so the click lands on the row
		// that owns the item click.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		row.performClick();
		ProductDatailFgt detail = waitPage(m, ProductDatailFgt.class);
		// 游戏数据下载完后详情才填好，按钮才有点击处理
		assertTrue(AppDriver.idleUntil(() -> detail.getView() != null
				&& detail.getView().findViewById(R.id.product_control).hasOnClickListeners(), 10000));
		return detail;
	}

	private static void click(Activity act, int id) {
		// The id is looked up in the page shown now, not in the whole activity, so ids repeated in
		// stacked fragments resolve to the visible one.
		page(act).getView().findViewById(id).performClick();
	}

	private static void type(Activity act, int id, String text) {
		((TextView) page(act).getView().findViewById(id)).setText(text);
	}

	/** 当前弹出的确认框里点“确定” */
	private static void confirm() {
		// Waits until the latest popup window that Robolectric tracks for the application is open,
		// then presses its confirm_ok button.
		assertTrue(AppDriver.idleUntil(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing();
		}, 3000));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.confirm_ok).performClick();
	}

	private static boolean toasted(String text) {
		// The latest toast must equal the text exactly; a toast that only contains it does not
		// count.
		return AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	/** 不登录的买家请求 endpoint（name, value, …）的应答 */
	static String api(String endpoint, String... nameValues) throws Exception {
		List<String[]> params = new ArrayList<>();
		// Arguments come in name/value pairs, so their number must be even or the index i + 1
		// overruns the array.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new String[]{nameValues[i], nameValues[i + 1]});
		}
		// ts is fixed at "1". The signature covers every pair added so far, including ts but not
		// data_sign itself.
		params.add(new String[]{"ts", "1"});
		params.add(new String[]{"data_sign", StubServer.sign(params)});
		StringBuilder body = new StringBuilder();
		for (String[] p : params) {
			// Builds a form body with values URL-encoded as UTF-8 and names left raw. For example,
			// ("game","wow","category","1") gives game=wow&category=1&ts=1&data_sign=….
			body.append(body.length() == 0 ? "" : "&").append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start().getBaseUrl() + "/mall/index.php/" + endpoint).openConnection();
		// setDoOutput makes HttpURLConnection send a POST. The response body is read whole without
		// checking the status code.
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** 金币商品的详情显示出来；下架后买家列表里没有它，它进了“已下架”页；重新上架后买家又看得到 */
	@Test
	public void takeAListingOffTheShelfAndRelistIt() throws Exception {
		StubStore.User seller = newSeller();
		StubStore.Product p = store.addProduct(seller, "wow", "1", "下架测试 联盟 金币", 1250, 500, "电信区", "白银之手", "联盟");
		Activity m = openManager(seller);

		openListing(m, 0, p.title);
		// The product's price of 1250 is in hundredths of a yuan, so the detail shows "12.5元"; the
		// quantity of 500 shows as "500.0万金".
		assertTrue(texts(m).toString(), AppDriver.idleUntil(() -> texts(m).contains("12.5元"), 5000));
		assertTrue(texts(m).containsAll(List.of("商品详情", p.dbno, "500.0万金", "白银之手", "电信区", "魔兽世界", "编辑", "下架")));
		click(m, R.id.product_control);
		confirm();
		assertTrue(toasted("下架成功!"));
		// In the store, state 0 means off the shelf, 1 means on sale and -1 means deleted, as
		// these tests assert.
		assertEquals(0, p.state);
		assertFalse(api("product/jb_list", "game", "wow", "category", "1").contains(p.title));
		waitPage(m, ProductManagerFragment.class);
		// Back on the manager, the list reloads and the title no longer appears on the shown page.
		assertTrue(AppDriver.idleUntil(() -> findText(m.findViewById(R.id.pager), p.title) == null, 5000));   // 列表重新载入

		openListing(m, 4, p.title);
		assertTrue(AppDriver.idleUntil(() -> texts(m).contains("重新上架"), 5000));
		// For an off-shelf listing the same control button relists it, and no confirm popup comes
		// first.
		click(m, R.id.product_control);
		assertTrue(toasted("重新上架成功!"));
		assertEquals(1, p.state);
		assertTrue(api("product/jb_list", "game", "wow", "category", "1").contains(p.title));
		waitPage(m, ProductManagerFragment.class);
	}

	/** 道具页打开时还没有商品；别处发布了道具后点标题栏的刷新，道具页列出它 */
	@Test
	public void aTabEmptyWhenShownListsItsItemsAfterARefresh() throws Exception {
		StubStore.User seller = newSeller();
		store.addProduct(seller, "wow", "1", "刷新测试 金币", 1250, 500, "电信区", "白银之手", "联盟");
		Activity m = openManager(seller);
		ViewPager pager = waitPage(m, ProductManagerFragment.class).getView().findViewById(R.id.pager);
		assertTrue(AppDriver.idleUntil(() -> pager.getAdapter() != null, 5000));
		// Tab 1 is the item page. It is shown while the seller has no category "2" product, so it
		// starts empty.
		pager.setCurrentItem(1);
		AppDriver.idleUntil(() -> false, 300);

		// The mount is added to the store behind the app's back, so only a reload can make it
		// appear.
		StubStore.Product mount = store.addProduct(seller, "wow", "2", "刷新测试 坐骑", 10000, 2, "电信区", "白银之手", "联盟");
		m.findViewById(R.id.title_right_icon).performClick();
		assertTrue(texts(m).toString(), AppDriver.idleUntil(() -> findText(pager, mount.title) != null, 5000));
	}

	/**
	 * 删除：下架的商品从标题栏删除后不再列出；有未完成订单的不能删；已被删掉的商品不能重新上架（应用提示失败）
	 */
	@Test
	public void deleteAListingAndTheRefusals() throws Exception {
		StubStore.User seller = newSeller();
		StubStore.Product gone = store.addProduct(seller, "wow", "1", "删除测试 金币", 1250, 500, "电信区", "白银之手", "联盟");
		StubStore.Product ordered = store.addProduct(seller, "wow", "1", "有订单 金币", 1250, 500, "电信区", "白银之手", "联盟");
		StubStore.Product stale = store.addProduct(seller, "wow", "1", "另处已删 金币", 1250, 500, "电信区", "白银之手", "联盟");
		// All three are put off the shelf directly, so they appear on tab 4, where deleting is
		// offered.
		gone.state = 0;
		ordered.state = 0;
		stale.state = 0;
		// An order by the existing user buyer01 on this product is what makes the server refuse to
		// delete it.
		store.addOrder(store.findUser("buyer01"), ordered, 1, 1);
		Activity m = openManager(seller);

		openListing(m, 4, gone.title);
		// On the detail page the title bar's right icon deletes the listing and asks for
		// confirmation first.
		m.findViewById(R.id.title_right_icon).performClick();
		confirm();
		assertTrue(toasted("删除成功"));
		assertEquals(-1, gone.state);
		waitPage(m, ProductManagerFragment.class);
		assertTrue(AppDriver.idleUntil(() -> !texts(m).contains(gone.title), 5000));

		openListing(m, 4, ordered.title);
		m.findViewById(R.id.title_right_icon).performClick();
		confirm();
		assertTrue(toasted("删除失败！"));
		assertEquals(0, ordered.state);
		// The failed delete leaves the detail open, so going back returns to the manager list for
		// the next listing.
		m.onBackPressed();

		openListing(m, 4, stale.title);
		// The state changes after the detail has loaded, so the app still offers relisting; the
		// server refuses it and the state stays -1.
		stale.state = -1;       // 同时在别处删掉了
		click(m, R.id.product_control);
		assertTrue(toasted("重新上架失败!"));
		assertEquals(-1, stale.state);
	}

	/** 从详情的“编辑”打开出售页（SellLauncher 按品类选的表单），等它载完商品参数 */
	private static <T extends Fragment> T editListing(Activity m, int tab, String title, Class<T> form) {
		openListing(m, tab, title);
		// The edit button gets its click listener only after the detail has finished loading.
		assertTrue(AppDriver.idleUntil(() -> page(m).getView().findViewById(R.id.product_edit).hasOnClickListeners(), 5000));
		click(m, R.id.product_edit);
		T f = waitPage(m, form);
		// The extra 500 ms lets the form load the product's stored parameters before the test
		// reads or changes them.
		AppDriver.idleUntil(() -> false, 500);
		return f;
	}

	/** 订单优惠：编辑页里设两档优惠（低于 50 元的门槛被拒），服务器存下，买家的详情参数里有 */
	@Test
	public void discountTiersSetFromTheEditPage() throws Exception {
		StubStore.User seller = newSeller();
		StubStore.Product p = store.addProduct(seller, "wow", "1", "优惠测试 金币", 1250, 500, "电信区", "白银之手", "联盟");
		Activity m = openManager(seller);
		editListing(m, 0, p.title, SellGoldenProductFragment.class);
		assertTrue(texts(m).contains("订单优惠"));

		click(m, R.id.sell_discount_ctrl);
		waitPage(m, DiscountSettingFrag.class);
		// A threshold of 40 is below the minimum of 50, so the form refuses it with a toast and
		// saves nothing.
		type(m, R.id.consume_level1, "40");
		type(m, R.id.discount_level1, "5");
		click(m, R.id.btn_ok);
		assertTrue(toasted("最低消费不能低于50元"));

		// Two tiers are set: 100 with discount 10, and 300 with discount 40. The form then sums
		// them up as "2项设置".
		type(m, R.id.consume_level1, "100");
		type(m, R.id.discount_level1, "10");
		type(m, R.id.consume_level2, "300");
		type(m, R.id.discount_level2, "40");
		click(m, R.id.btn_ok);
		assertTrue(toasted("设置成功"));
		waitPage(m, SellGoldenProductFragment.class);
		assertTrue(texts(m).toString(), AppDriver.idleUntil(() -> texts(m).contains("2项设置"), 3000));
		String stored = p.attrs.get("buy_sale_discount_items").getAsString();
		// The stored tier list may hold the amount as a JSON string or as a number, so both forms
		// are accepted.
		assertTrue(stored, stored.contains("\"disc_amount\":\"300\"") || stored.contains("\"disc_amount\":300"));
		// The product number is sent under an empty parameter name, as the detail endpoint is
		// queried here.
		String detail = api("product/get_product_param", "", p.dbno);
		assertTrue(detail, detail.contains("\"items_discount\":[{"));
		assertTrue(detail, detail.contains("\"buy_discount\""));
	}

	/** 买家列表 endpoint 中编号为 dbno 的商品 */
	static JsonObject listed(String endpoint, String game, String category, String dbno) throws Exception {
		// Asks the list endpoint anonymously and scans its items array. The result is null when no
		// item has this dbno.
		for (JsonElement e : JsonParser.parseString(api(endpoint, "game", game, "category", category))
				.getAsJsonObject().getAsJsonArray("items")) {
			if (dbno.equals(e.getAsJsonObject().get("dbno").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** 额外账号保障：代练商品的编辑页里设一档（保障 100 元的售价高于一半被拒），服务器存下，买家的详情参数里有 */
	@Test
	public void extraDepositSetFromTheEditPage() throws Exception {
		StubStore.User seller = newSeller();
		StubStore.Product p = store.addProduct(seller, "wow", "5", "保障测试 等级代练", 15000, 10, "电信区", "死亡之翼", "部落");
		Activity m = openManager(seller);
		editListing(m, 2, p.title, TimeEquipProductFragment.class);

		click(m, R.id.sell_extra_deposit_ctrl);
		waitPage(m, ExtraDepositSettingFrag.class);
		// A single tier in the level 2 fields: 100 guaranteed for a fee of 60. The fee is more
		// than half of 100, so it is refused.
		type(m, R.id.consume_level2, "100");
		type(m, R.id.price_level2, "60");
		click(m, R.id.btn_ok);
		assertTrue(toasted("100"));
		// After the refusal nothing is stored on the product.
		assertFalse(p.attrs.has("buy_extra_deposit_items"));

		// A fee of 20 is within half of 100, so the same tier is accepted.
		type(m, R.id.price_level2, "20");
		click(m, R.id.btn_ok);
		assertTrue(toasted("设置成功"));
		waitPage(m, TimeEquipProductFragment.class);
		assertTrue(AppDriver.idleUntil(() -> texts(m).contains("1项设置"), 3000));
		JsonObject tier = JsonParser.parseString(api("product/get_product_param", "", p.dbno)).getAsJsonObject()
				.getAsJsonArray("items_deposit").get(0).getAsJsonObject();
		assertEquals(100, tier.get("buy_extra_deposit").getAsInt());
		assertEquals(100, tier.get("min_buy_amount").getAsInt());
		// The buyer list for category 5 flags the product with has_extra_deposit once a tier
		// exists.
		assertEquals(1, listed("product/dd_list", "wow", "5", p.dbno).get("has_extra_deposit").getAsInt());
	}

	/** 已存的额外账号保障售价带小数（2.5 元）：编辑页打开设置时照原价显示；再设一档 0.5 元保存，两档的小数都存下 */
	@Test
	public void aFractionalExtraDepositFeeIsShownAndSavedAsTyped() throws Exception {
		StubStore.User seller = newSeller();
		StubStore.Product p = store.addProduct(seller, "wow", "5", "保障小数 等级代练", 15000, 10, "电信区", "死亡之翼", "部落");
		// A tier with a fractional fee is stored before the app opens, so the form must read it
		// from the product's parameters.
		p.attrs.addProperty("buy_extra_deposit_items", "[{\"buy_extra_deposit\":\"100\",\"min_buy_amount\":\"100\",\"add_extra_fee\":\"2.5\"}]");
		Activity m = openManager(seller);
		editListing(m, 2, p.title, TimeEquipProductFragment.class);
		assertTrue(AppDriver.idleUntil(() -> texts(m).contains("1项设置"), 3000));
		click(m, R.id.sell_extra_deposit_ctrl);
		waitPage(m, ExtraDepositSettingFrag.class);
		// The stored fee of 2.5 is shown with two decimals.
		assertEquals("2.50", ((TextView) page(m).getView().findViewById(R.id.price_level2)).getText().toString());

		// The new level 1 tier (50 for 0.5) is saved in front of the existing one, so the checks
		// below read index 0 as 0.5 and index 1 as 2.5.
		type(m, R.id.consume_level1, "50");
		type(m, R.id.price_level1, "0.5");
		click(m, R.id.btn_ok);
		assertTrue(toasted("设置成功"));
		JsonArray tiers = JsonParser.parseString(api("product/get_product_param", "", p.dbno)).getAsJsonObject()
				.getAsJsonArray("items_deposit");
		assertEquals(0.5, tiers.get(0).getAsJsonObject().get("add_extra_fee").getAsDouble(), 0.001);
		assertEquals(2.5, tiers.get(1).getAsJsonObject().get("add_extra_fee").getAsDouble(), 0.001);
	}

	/** 极速代练：编辑页里开一项收费服务，服务器存下，买家（登录后）详情的附加服务里有，列表标出 has_extra_dd */
	@Test
	public void extraDdServiceSetFromTheEditPage() throws Exception {
		StubStore.User seller = newSeller();
		StubStore.Product p = store.addProduct(seller, "wow", "5", "极速测试 等级代练", 15000, 10, "电信区", "死亡之翼", "部落");
		Activity m = openManager(seller);
		editListing(m, 2, p.title, TimeEquipProductFragment.class);
		assertTrue(texts(m).contains("附加高端服务: 极速代练"));

		click(m, R.id.sell_extra_dd_upspeed_ctrl);
		waitPage(m, ExtraDDServiceSettingFrag.class);
		// Switches on the first paid service, speed leveling, before its price is typed.
		click(m, R.id.item1_ctrl);
		type(m, R.id.price_level1, "20");
		click(m, R.id.btn_ok);
		assertTrue(toasted("设置成功"));
		waitPage(m, TimeEquipProductFragment.class);
		assertTrue(AppDriver.idleUntil(() -> texts(m).contains("1项设置"), 3000));
		assertTrue(p.attrs.has("extra_upspeed_items"));

		// The buyer logs in through the store, not the app, only to get the accid and sid that
		// extra_dd_list needs.
		StubStore.Session buyer = store.login("buyer01", "buyer123");
		JsonObject service = JsonParser.parseString(api("product/extra_dd_list", "", p.dbno, "accid", buyer.accid,
				"sid", buyer.sid)).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals("upspeed", service.get("extra_type").getAsString());
		// The typed price of 20 comes back as a fraction, 0.2.
		assertEquals(0.2, service.get("add_extra_percent").getAsDouble(), 0.001);
		assertEquals(1, listed("product/dd_list", "wow", "5", p.dbno).get("has_extra_dd").getAsInt());
	}

	/** 自定义套餐：套餐代练的编辑页“新建”一个套餐（空标题、只有空格的标题被拒），选中后更新商品；买家的套餐列表和按套餐筛的列表里有它 */
	@Test
	public void customPackageCreatedFromTheEditPage() throws Exception {
		StubStore.User seller = newSeller();
		StubStore.Product p = store.addProduct(seller, "lol", "31", "自选套餐 测试", 5000, 5, "电信", "艾欧尼亚", "");
		Activity m = openManager(seller);
		editListing(m, 2, p.title, CustomTaoCanProductFragment.class);

		click(m, R.id.edit_taocan);
		waitPage(m, SelectEditTaocanViewPageFgt.class);
		ViewPager pager = page(m).getView().findViewById(R.id.pager);
		// Page 1 of the package picker is the editor for new packages; the 300 ms wait lets the
		// pager create it.
		pager.setCurrentItem(1);
		AppDriver.idleUntil(() -> false, 300);
		// The pager's second child view is taken as the editor page.
		View editor = pager.getChildAt(1);
		editor.findViewById(R.id.create_taocan_title_btn).performClick();
		// With an empty title the app refuses before anything is sent.
		assertTrue(toasted("请填写套餐标题!"));
		((TextView) editor.findViewById(R.id.taocan_title)).setText("  ");
		((TextView) editor.findViewById(R.id.taocan_detail)).setText("排位十连胜，不限段位");
		editor.findViewById(R.id.create_taocan_title_btn).performClick();
		assertTrue(toasted("请填写套餐内容"));  // 服务器拒了空白标题：不当作已新建
		assertTrue(page(m) instanceof SelectEditTaocanViewPageFgt);
		((TextView) editor.findViewById(R.id.taocan_title)).setText("十连胜 套餐");
		((TextView) editor.findViewById(R.id.taocan_detail)).setText("排位十连胜，不限段位");
		editor.findViewById(R.id.create_taocan_title_btn).performClick();
		// A successful create returns to the product form with the new package already filled in.
		waitPage(m, CustomTaoCanProductFragment.class);
		assertEquals("十连胜 套餐", ((TextView) page(m).getView().findViewById(R.id.taocan_title)).getText().toString());
		String packages = api("product/taocan_list", "game", "lol", "category", "31");
		assertTrue(packages, packages.contains("排位十连胜，不限段位"));

		// Publishing saves the chosen package on the product; the wait ends once its title is
		// stored in attrs.
		click(m, R.id.publish_product_btn);
		assertTrue(texts(m).toString(), AppDriver.idleUntil(() -> "十连胜 套餐".equals(p.attrs.has("taocan_title")
				? p.attrs.get("taocan_title").getAsString() : null), 5000));
		String tcid = p.attrs.get("taocan_id").getAsString();
		assertTrue(packages, packages.contains(tcid));
		// The buyer list for category 3, filtered by the new taocan_id, includes the product.
		assertTrue(api("product/dd_list", "game", "lol", "category", "3", "taocan_id", tcid).contains(p.dbno));
	}

	/** 当前页列表（product_game_lv）中标题为 title 的一行 */
	private static void clickRow(Activity act, String title) {
		assertTrue(title + " in " + texts(act), AppDriver.idleUntil(() -> {
			// Tolerates a missing page or view while the next screen is still being attached, and
			// keeps polling.
			View v = page(act) == null || page(act).getView() == null ? null : page(act).getView().findViewById(R.id.product_game_lv);
			return v != null && findText(v, title) != null;
		}, 5000));
		ListView list = page(act).getView().findViewById(R.id.product_game_lv);
		View row = findText(list, title);
		// Climbs to the list's direct child, because getPositionForView needs a view that belongs
		// to the list.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int pos = list.getPositionForView(row);
		// performItemClick passes the position and id, so the list's item click listener runs just
		// as it would for a tap.
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		// Gives the next screen 500 ms to load before the caller looks for its rows.
		AppDriver.idleUntil(() -> false, 500);
	}

	/** 新金币商品：在魔兽世界还没有金币商品的卖家从“商品发布”发布一件，服务器存下，买家的金币列表里有它 */
	@Test
	public void aSellerWithoutGoldPublishesANewGoldListing() throws Exception {
		StubStore.User seller = newSeller();
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(seller.userid, "pass123"));
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 300);
		main.findViewById(R.id.seller_manage_linarlayout).performClick();
		main.findViewById(R.id.seller_product_publish_ll).performClick();
		Activity sell = AppDriver.followNext(main, 5000);
		clickRow(sell, "魔兽世界");
		clickRow(sell, "金币");
		waitPage(sell, SellGoldenProductFragment.class);      // 没有已在售的金币：直接打开出售页
		type(sell, R.id.role_game_region, "电信区");
		type(sell, R.id.role_game_server, "白银之手");
		type(sell, R.id.role_game_zhenying, "部落");
		// The form reads a unit size of 0.5 and a unit price of 9.00 for 30 units.
		type(sell, R.id.unit_qty, "0.5");
		type(sell, R.id.unit_price, "9.00");
		type(sell, R.id.count_of_unit, "30");
		click(sell, R.id.publish_product_btn);
		waitPage(sell, PublishSuccessFragment.class);

		StubStore.Product p = null;
		// The seller is new, so the last product in the store that this seller owns is the one
		// just published.
		for (StubStore.Product q : store.products()) {
			p = q.sellerUuid.equals(seller.uuid) ? q : p;
		}
		assertNotNull(p);
		assertEquals("1", p.category);
		// A price of 9.00 yuan is stored in hundredths, as 900.
		assertEquals(900, p.price);
		assertEquals(15, p.stock, 0);      // 30 份 × 0.5万金
		assertEquals("部落", p.zhenying);
		assertNotNull(listed("product/jb_list", "wow", "1", p.dbno));
	}
}
