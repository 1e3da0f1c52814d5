/*
 * Robolectric tests for three kinds of listing published from the seller's own page: CD-keys, WoW
 * levelling and the per-hero LoL levelling. A further test edits the keys of a published CD-key
 * listing. The tests reuse the package helpers of SellTest (page, texts, clickRow, type) and
 * SellManageTest (api, findText, listed), and share a static StubStore. Each test makes its own
 * seller with a fixed userid, drives the form through the UI, and then checks the stored
 * StubStore.Product and a buyer-facing endpoint.
 */
package com.telralor.game;

import static com.telralor.game.SellManageTest.findText;
import static com.telralor.game.SellManageTest.listed;
import static com.telralor.game.SellTest.clickRow;
import static com.telralor.game.SellTest.page;
import static com.telralor.game.SellTest.rowOf;
import static com.telralor.game.SellTest.texts;
import static com.telralor.game.SellTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.user.seller.ProductDatailFgt;
import com.telralor.game.ui.user.seller.ProductManagerFragment;
import com.telralor.game.ui.user.seller.sellgoods.CustomEquipProductFragment;
import com.telralor.game.ui.user.seller.sellgoods.PublishSuccessFragment;
import com.telralor.game.ui.user.seller.sellgoods.SellCDKeyProductFragment;
import com.telralor.game.ui.user.seller.sellgoods.TimeEquipProductFragment;
import com.telralor.stub.StubStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 魔兽世界的 CD-key（游戏时间）和代练（等级代练）商品、英雄联盟的按子项代练（英雄代练），由新卖家从个人页「商品发布」
 * 发布，买家的列表里有它们；已发布的 CD-key 商品从「商品管理」编辑时追加、删除 key
 */
@RunWith(RobolectricTestRunner.class)
public class SellMoreTest {

	private static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 一个还没有商品的新卖家，发布页直接打开表单 */
	private static String newSeller(String userid) {
		// Creation runs only if the userid is missing, so a second call with the same id reuses
		// the existing seller.
		if (store.findUser(userid) == null) {
			// The phone number is built from the current user count: with 5 users it is
			// "13900001005".
			StubStore.User u = store.addUser(userid, "pass123", "新卖家" + userid, "1390000" + (1000 + store.users().size()));
			u.seller = true;
			u.deposit = 50000;
		}
		return userid;
	}

	/** 从启动页到个人页，以 userid 登录，卖家栏里点 rowId（商品发布、商品管理），返回它打开的 Activity */
	private static Activity openSellerRow(String userid, int rowId) {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(userid, "pass123"));
		main.findViewById(R.id.userPageTab).performClick();
		// The condition never holds, so this simply pauses 300 ms after switching to the user tab.
		AppDriver.idleUntil(() -> false, 300);
		// The seller section is expanded before rowId is clicked.
		main.findViewById(R.id.seller_manage_linarlayout).performClick();
		main.findViewById(rowId).performClick();
		Activity act = AppDriver.followNext(main, 5000);
		assertNotNull(act);
		return act;
	}

	/** 商品发布 → game → row，等到 form 打开 */
	private static Activity openSellForm(String userid, String game, String row, Class<?> form) {
		Activity sell = openSellerRow(userid, R.id.seller_product_publish_ll);
		clickRow(sell, game);
		clickRow(sell, row);
		// On failure, the visible texts are printed to show which page was reached instead.
		assertTrue(texts(sell).toString(), waitPage(sell, form));
		return sell;
	}

	private static Activity openSellForm(String userid, String row, Class<?> form) {
		return openSellForm(userid, "魔兽世界", row, form);
	}

	private static boolean waitPage(Activity act, Class<?> cls) {
		// This version also requires getView() to be non-null, because callers look views up
		// inside the page right after waiting.
		return AppDriver.idleUntil(() -> cls.isInstance(page(act)) && page(act).getView() != null, 5000);
	}

	/**
	 * Returns the first product whose title matches exactly, or null if there is none.
	 */
	private static StubStore.Product listing(String title) {
		for (StubStore.Product p : store.products()) {
			if (p.title.equals(title)) {
				return p;
			}
		}
		return null;
	}

	/** 买家看到的列表（不需登录） */
	private static void click(Activity act, int id) {
		// The id is looked up inside the current content fragment's view, not the whole window.
		page(act).getView().findViewById(id).performClick();
	}

	private static String buyerList(String endpoint, String game, String category, String... nameValues) throws Exception {
		// List.of gives an immutable list, so it is copied into an ArrayList before the extra
		// name/value pairs (which must alternate) are appended.
		List<String> params = new ArrayList<>(List.of("game", game, "category", category));
		params.addAll(List.of(nameValues));
		return SellManageTest.api(endpoint, params.toArray(new String[0]));
	}

	/**
	 * CD-key：添加两个 key、填标题和单价后发布；服务器存下库存 2、全天在售的商品，买家的 cdkey_list 里有它；
	 * 发布成功页的「发布商品」再发一件，又到发布成功页
	 */
	@Test
	public void publishACdkeyListingAndBuyersFindIt() throws Exception {
		Activity sell = openSellForm(newSeller("sellmore_cd"), "游戏时间", SellCDKeyProductFragment.class);
		publishCdkeys(sell, "魔兽世界 60天游戏时间", "WOW-AAAA-1111", "WOW-BBBB-2222");
		assertTrue(texts(sell).contains("恭喜发布成功"));
		StubStore.Product p = listing("魔兽世界 60天游戏时间");
		assertNotNull(p);
		// Each key becomes one unit of stock, so two keys give stock 2. The price is stored in
		// hundredths: "75.00" becomes 7500.
		assertEquals(2, p.saleType);
		assertEquals("4", p.category);
		assertEquals(7500, p.price);
		assertEquals(2, p.stock, 0);
		// The sale window is read from the product's attrs as a start and an end time.
		assertEquals("00:00:00-23:59:59", p.attrs.get("sale_starttime").getAsString() + "-" + p.attrs.get("sale_endtime").getAsString());
		assertTrue(buyerList("product/cdkey_list", "wow", "4").contains("魔兽世界 60天游戏时间"));

		// The success page's publish button starts a new publish flow in a new activity, which is
		// why followNext is needed here.
		click(sell, R.id.toSellProductPage);
		Activity again = AppDriver.followNext(sell, 5000);
		clickRow(again, "英雄联盟");
		clickRow(again, "点券激活码");
		assertTrue(waitPage(again, SellCDKeyProductFragment.class));
		publishCdkeys(again, "英雄联盟 点券 50元", "LOL-CCCC-3333");
		assertNotNull(listing("英雄联盟 点券 50元"));
	}

	/** CD-key 表单：填标题、单价 75，逐个添加 key，发布，等到发布成功页 */
	private static void publishCdkeys(Activity sell, String title, String... keys) {
		type(sell, R.id.product_title, title);
		type(sell, R.id.unit_price, "75.00");
		for (String key : keys) {
			// Each key is typed and added one at a time, because the add button takes whatever
			// CDKEY_edit currently holds.
			type(sell, R.id.CDKEY_edit, key);
			click(sell, R.id.btn_cdkey_add);
		}
		click(sell, R.id.publish_product_btn);
		assertTrue(texts(sell).toString(), waitPage(sell, PublishSuccessFragment.class));
	}

	/** 代练：填区服、标题、单价和工时后发布；服务器存下代练商品，买家的 dd_list 里有它 */
	@Test
	public void publishADdListingAndBuyersFindIt() throws Exception {
		Activity sell = openSellForm(newSeller("sellmore_dd"), "等级代练", TimeEquipProductFragment.class);
		type(sell, R.id.role_game_region, "电信区");
		type(sell, R.id.role_game_server, "白银之手");
		type(sell, R.id.product_title, "1-70级 纯手工代练");
		type(sell, R.id.unit_price, "120.00");
		type(sell, R.id.product_needtime, "48");
		type(sell, R.id.product_dd_min_buy_qty, "1");
		click(sell, R.id.publish_product_btn);
		assertTrue(texts(sell).toString(), waitPage(sell, PublishSuccessFragment.class));
		StubStore.Product p = listing("1-70级 纯手工代练");
		assertNotNull(p);
		assertEquals(1, p.saleType);
		assertEquals("5", p.category);
		// "120.00" is stored as 12000, and the server field comes from role_game_server.
		assertEquals(12000, p.price);
		assertEquals("白银之手", p.server);
		assertTrue(buyerList("product/dd_list", "wow", "5").contains("1-70级 纯手工代练"));
	}

	/** 商品管理的“游戏道具”页里点 title 的商品，详情载好后点“编辑”，等 CD-key 表单载完它的 key */
	private static void editCdkeys(Activity m, String title, int keys) {
		// The manager page loads asynchronously, so the wait covers both the fragment and its view
		// before the pager is read.
		assertTrue(AppDriver.idleUntil(() -> page(m) instanceof ProductManagerFragment && page(m).getView() != null, 5000));
		ViewPager pager = page(m).getView().findViewById(R.id.pager);
		assertTrue(AppDriver.idleUntil(() -> pager.getAdapter() != null, 5000));
		pager.setCurrentItem(1);
		assertTrue(title + " in " + texts(m), AppDriver.idleUntil(() -> findText(pager, title) != null, 5000));
		View row = findText(pager, title);
		// The loop climbs from the matched text view to the list's direct child, so the click
		// lands on the whole row.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		row.performClick();
		// A click listener on product_edit is the sign that the detail page has finished loading.
		assertTrue(AppDriver.idleUntil(() -> page(m) instanceof ProductDatailFgt && page(m).getView() != null
				&& page(m).getView().findViewById(R.id.product_edit).hasOnClickListeners(), 10000));
		click(m, R.id.product_edit);
		assertTrue(waitPage(m, SellCDKeyProductFragment.class));
		ListView list = page(m).getView().findViewById(R.id.cdkey_list);
		// Waiting for the adapter count to equal keys makes sure the listing's existing keys have
		// loaded before they are read or changed.
		assertTrue(texts(m).toString(), AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == keys, 5000));
	}

	/** 表单列出的 key（每行的 cdkey_tv） */
	private static List<String> shownKeys(Activity m) {
		ListView list = page(m).getView().findViewById(R.id.cdkey_list);
		List<String> keys = new ArrayList<>();
		// getView(i, null, list) builds a fresh row for each position, so every key is read
		// whether or not its row is on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			keys.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cdkey_tv)).getText().toString());
		}
		return keys;
	}

	/** 商品在服务器上的 key（解密后） */
	private static List<String> storedKeys(StubStore.Product p) {
		List<String> keys = new ArrayList<>();
		// The cdkeys attribute is serialised and reparsed. Each entry's cdkey is Base64-decoded as
		// UTF-8, the same encoding the test uses when seeding keys.
		for (JsonElement e : JsonParser.parseString(p.attrs.get("cdkeys").toString()).getAsJsonArray()) {
			keys.add(new String(Base64.getDecoder().decode(e.getAsJsonObject().get("cdkey").getAsString()), StandardCharsets.UTF_8));
		}
		return keys;
	}

	/**
	 * CD-key 管理：商品管理里编辑已发布的 CD-key 商品，表单列出它的 key；追加一个并更新，服务器的 key 和库存随之增加，
	 * 再编辑时列出三个；删掉一个并更新，表单和服务器都只剩两个
	 */
	@Test
	public void appendAndDeleteTheKeysOfAPublishedCdkeyListing() throws Exception {
		StubStore.User seller = store.findUser(newSeller("sellmore_keys"));
		StubStore.Product p = store.addProduct(seller, "wow", "4", "魔兽世界 30天点卡 管理", 4000, 2, "", "", "");
		// The keys are seeded in the stored form that storedKeys reads back: Base64 of the UTF-8
		// key, with an empty password.
		JsonArray keys = new JsonArray();
		for (String k : new String[]{"WOW-OLD-0001", "WOW-OLD-0002"}) {
			JsonObject o = new JsonObject();
			o.addProperty("cdkey", Base64.getEncoder().encodeToString(k.getBytes(StandardCharsets.UTF_8)));
			o.addProperty("password", "");
			keys.add(o);
		}
		p.attrs.add("cdkeys", keys);
		Activity m = openSellerRow(seller.userid, R.id.seller_product_manager_ll);

		editCdkeys(m, p.title, 2);
		assertEquals(List.of("WOW-OLD-0001", "WOW-OLD-0002"), shownKeys(m));
		assertTrue(texts(m).contains("已添加2个CDKey（最多100个）"));
		type(m, R.id.CDKEY_edit, "WOW-NEW-0003");
		click(m, R.id.btn_cdkey_add);
		click(m, R.id.publish_product_btn);
		assertTrue(AppDriver.idleUntil(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Appending one key to the two seeded ones raises the stock to 3, and the new key is
		// stored after the old ones.
		assertEquals(3, p.stock, 0);
		assertEquals(List.of("WOW-OLD-0001", "WOW-OLD-0002", "WOW-NEW-0003"), storedKeys(p));

		editCdkeys(m, p.title, 3);
		assertEquals(List.of("WOW-OLD-0001", "WOW-OLD-0002", "WOW-NEW-0003"), shownKeys(m));
		ListView list = page(m).getView().findViewById(R.id.cdkey_list);
		// Clicking the delete button of a freshly built row for position 0 removes the first key
		// from the adapter's data, as the next check confirms.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_cdkey_del).performClick();
		assertEquals(List.of("WOW-OLD-0002", "WOW-NEW-0003"), shownKeys(m));
		assertTrue(texts(m).contains("已添加2个CDKey（最多100个）"));
		click(m, R.id.publish_product_btn);
		// The latest toast still reads "更新成功" from the first update, so this waits on the stored
		// stock instead.
		assertTrue(AppDriver.idleUntil(() -> p.stock == 2, 5000));
		assertEquals(List.of("WOW-OLD-0002", "WOW-NEW-0003"), storedKeys(p));
		// The buyer endpoint, looked up by dbno, reports the reduced stock.
		assertEquals("2", listed("product/cdkey_list", "wow", "4", p.dbno).get("stock").getAsString());
	}

	/** 代练按子项（英雄代练）：VIP 卖家选两个英雄、填价格和工时后发布；服务器存下它的子项，买家按英雄查找时找到它 */
	@Test
	public void publishADdSearchListingAndBuyersFindItByItsItems() throws Exception {
		StubStore.User seller = store.findUser(newSeller("sellmore_dds"));
		// The seller gets VIP fields and a studio whose uuid is its own before the form opens.
		seller.mallVip = 1;
		seller.vipName = "白银VIP";
		seller.studioUuid = seller.uuid;
		seller.roleInStudio = 1;
		Activity sell = openSellForm(seller.userid, "英雄联盟", "英雄代练", CustomEquipProductFragment.class);
		type(sell, R.id.role_game_region, "电信");
		type(sell, R.id.role_game_server, "艾欧尼亚");
		type(sell, R.id.product_title, "亚索 劫 熟练度代练");
		type(sell, R.id.product_require, "提供账号密码，代练期间不要登录");
		type(sell, R.id.product_promise_et, "三天内完成，不用外挂");
		pickItem(sell, "亚索", "25.00", "24");
		pickItem(sell, "劫", "35.00", "30");
		click(sell, R.id.publish_product_btn);
		assertTrue(ShadowToast.getTextOfLatestToast() + texts(sell).toString(), waitPage(sell, PublishSuccessFragment.class));
		StubStore.Product p = listing("亚索 劫 熟练度代练");
		assertNotNull(p);
		assertEquals(1, p.saleType);
		assertEquals("6", p.category);
		// The stored price is the sum of the two item prices: 25.00 + 35.00 = 60.00, stored as
		// 6000.
		assertEquals(6000, p.price);      // 两项合计
		assertEquals("艾欧尼亚", p.server);
		String items = p.attrs.get("items").toString();
		assertTrue(items, items.contains("601") && items.contains("602") && items.contains("35.00"));
		// The buyer searches by item id 602 on the seller's server.
		JsonArray found = JsonParser.parseString(buyerList("custom/get_match_list", "lol", "6", "pids", "602",
				"seller_server", "艾欧尼亚")).getAsJsonObject().getAsJsonArray("items");
		JsonObject row = null;
		for (JsonElement e : found) {
			// The loop keeps the last row whose dbno matches this listing. Rows that do not match
			// leave row as it was.
			row = p.dbno.equals(e.getAsJsonObject().get("dbno").getAsString()) ? e.getAsJsonObject() : row;
		}
		assertNotNull(found.toString(), row);
		// The matched row's unit_price is 35.00, the price given to "劫", not the 60.00 total.
		assertEquals("35.00", row.get("unit_price").getAsString());     // 只算买家选的“劫”
	}

	/** 英雄代练表单里勾选子项 name（点它的行），填单价和工时 */
	private static void pickItem(Activity act, String name, String price, String time) {
		assertTrue(texts(act).toString(), AppDriver.idleUntil(() -> findText(page(act).getView(), name) != null, 5000));
		View row = findText(page(act).getView(), name);
		// The loop climbs to the nearest ancestor that handles clicks, and takes that as the
		// item's row. Price and time are then set inside that row, so every item keeps its own
		// values.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		((TextView) row.findViewById(R.id.item_price)).setText(price);
		((TextView) row.findViewById(R.id.item_time)).setText(time);
	}

}
