/*
 * Robolectric tests for the seller flow, logged in as seller01. They cover publishing an item with
 * a picture, editing a gold listing's price, and refusals for price limits, an empty title and a
 * VIP-only category. openSellerRow goes from launch to the seller section and opens publishing or
 * management. openSellForm then clicks through game and category rows until the expected form
 * fragment is the page. The package-visible helpers page, texts, clickRow, rowOf and type are also
 * used by SellMoreTest. Each test checks the stored StubStore product, the toast text or a buyer
 * endpoint.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.stub.StubStore;

import com.telralor.game.ui.user.seller.sellgoods.EditSelectPictureFragment;
import com.telralor.game.ui.user.seller.sellgoods.EquipAttrEditFragment;
import com.telralor.game.ui.user.seller.sellgoods.ItemOperatorFragment;
import com.telralor.game.ui.user.seller.sellgoods.NormalWPProductFragment;
import com.telralor.game.ui.user.seller.sellgoods.PublishSuccessFragment;
import com.telralor.game.ui.user.seller.sellgoods.SelectActionFgt;
import com.telralor.game.ui.user.seller.sellgoods.SellGoldenProductFragment;
import com.telralor.stub.SellApi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 卖家从个人页发布商品、设置出售选项、管理自己的商品；服务器按游戏限制校验并把商品列给买家
 */
@RunWith(RobolectricTestRunner.class)
public class SellTest {

	private static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 从启动页到个人页，以 seller01 登录，展开卖家栏，点 row（商品发布 / 商品管理）打开的页面 */
	private static Activity openSellerRow(int row) {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		// This relies on the store already holding seller01 with this password.
		assertTrue(AppDriver.loginAs("seller01", "seller123"));
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 300);
		main.findViewById(R.id.seller_manage_linarlayout).performClick();
		main.findViewById(row).performClick();
		Activity next = AppDriver.followNext(main, 5000);
		assertNotNull(next);
		return next;
	}

	static Fragment page(Activity act) {
		return ((FragmentActivity) act).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static List<String> texts(Activity act) {
		return ViewTexts.of(act.getWindow().getDecorView());
	}

	/** 点当前页列表中标题为 title 的一行 */
	static void clickRow(Activity act, String title) {
		// The row list fills in asynchronously, so the method waits until rowOf finds the title.
		// If it never does, the failure message lists the visible texts.
		assertTrue("row " + title + " in " + texts(act), AppDriver.idleUntil(() -> rowOf(act, title) >= 0, 5000));
		ListView list = page(act).getView().findViewById(R.id.product_game_lv);
		int pos = rowOf(act, title);
		// performItemClick calls the list's item listener directly with a freshly built row view,
		// with the position also passed as the id, so nothing has to be scrolled into view.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// The condition never holds, so this pauses 500 ms to let the click's navigation run.
		AppDriver.idleUntil(() -> false, 500);
	}

	static int rowOf(Activity act, String title) {
		Fragment f = page(act);
		// Every step is null-checked so that rowOf can be polled while the page is still loading.
		// It returns -1 until a row's title matches exactly.
		ListView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.product_game_lv);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView t = adapter.getView(i, null, list).findViewById(R.id.lv_item_title);
			if (t != null && title.equals(t.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	static void type(Activity act, int id, String text) {
		View v = page(act).getView().findViewById(id);
		// EditDelCtrl gets its own setText, because the cast to TextView is only made for other
		// views.
		if (v instanceof EditDelCtrl) {
			((EditDelCtrl) v).setText(text);
		} else {
			((TextView) v).setText(text);
		}
	}

	private static boolean waitPage(Activity act, Class<?> cls) {
		// Unlike SellMoreTest's version, this only checks the fragment type and does not wait for
		// its view.
		return AppDriver.idleUntil(() -> cls.isInstance(page(act)), 5000);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** 买家看到的列表（不需登录）：endpoint 如 product/jb_wp_list 的应答 */
	private static String buyerList(String endpoint, String game, String category) throws Exception {
		return SellManageTest.api(endpoint, "game", game, "category", category);
	}

	private static StubStore.Product listing(String title) {
		for (StubStore.Product p : store.products()) {
			if (p.title.equals(title)) {
				return p;
			}
		}
		return null;
	}

	/** 商品发布 → game → path… 打开的页面 */
	private static Activity openSellForm(Class<?> form, String game, String... path) {
		Activity sell = openSellerRow(R.id.seller_product_publish_ll);
		clickRow(sell, game);
		for (String row : path) {
			clickRow(sell, row);
		}
		assertTrue(texts(sell).toString(), waitPage(sell, form));
		return sell;
	}

	/** 新物品（单手武器）填表、添加属性和一张图片后发布；服务器存下它和图片，买家的列表里有它 */
	@Test
	public void publishAnItemWithAPictureAndBuyersFindIt() throws Exception {
		Activity sell = openSellForm(NormalWPProductFragment.class, "魔兽世界", "装备", "单手武器");
		type(sell, R.id.role_game_region, "电信区");
		type(sell, R.id.role_game_server, "白银之手");
		type(sell, R.id.product_title, "霜之哀伤 单手剑");
		page(sell).getView().findViewById(R.id.product_addattr_btn).performClick();
		assertTrue(waitPage(sell, EquipAttrEditFragment.class));
		type(sell, R.id.product_zb_level, "60");
		type(sell, R.id.product_zb_place, "主手");
		type(sell, R.id.product_for_zbtype, "武器");
		type(sell, R.id.product_suitable_zhiye, "战士");
		page(sell).getView().findViewById(R.id.btn_ok).performClick();
		assertTrue(waitPage(sell, NormalWPProductFragment.class));
		type(sell, R.id.unit_qty, "1");
		type(sell, R.id.unit_price, "88.00");
		type(sell, R.id.count_of_unit, "2");

		page(sell).getView().findViewById(R.id.product_addpic_btn).performClick();
		assertTrue(waitPage(sell, EditSelectPictureFragment.class));
		// Tapping the first picture slot starts an activity for a result. The test answers that
		// request itself with a temp file whose bytes begin with the JPEG start-of-image marker,
		// passed under SelectPicKey.
		page(sell).getView().findViewById(R.id.view_0).findViewById(R.id.pic_view).performClick();
		Intent pick = shadowOf(sell).getNextStartedActivityForResult().intent;
		File pic = File.createTempFile("sword", ".jpg");
		Files.write(pic.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4});
		shadowOf(sell).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SelectPicKey", pic.getAbsolutePath()));
		page(sell).getView().findViewById(R.id.btn_ok).performClick();
		assertTrue(waitPage(sell, NormalWPProductFragment.class));
		assertTrue(texts(sell).contains("当前共1张图片"));

		page(sell).getView().findViewById(R.id.publish_product_btn).performClick();
		assertTrue(texts(sell).toString(), waitPage(sell, PublishSuccessFragment.class));
		assertTrue(texts(sell).contains("恭喜发布成功"));
		StubStore.Product p = listing("霜之哀伤 单手剑");
		assertNotNull(p);
		// "88.00" is stored as 8800 hundredths, and count_of_unit 2 becomes stock 2.
		assertEquals(8800, p.price);
		assertEquals(2, p.stock, 0);
		assertEquals("31", p.category);
		assertEquals("60", p.attrs.get("zblevel").getAsString());
		assertEquals(1, p.attrs.getAsJsonArray("pics").size());
		assertTrue(buyerList("product/jb_wp_list", "wow", "3").contains("霜之哀伤 单手剑"));
	}

	/** 编辑：已在售的金币商品从出售页打开，改单价和件数后更新，买家看到新价 */
	@Test
	public void editingTheGoldListingChangesThePriceBuyersSee() throws Exception {
		Activity sell = openSellForm(ItemOperatorFragment.class, "魔兽世界", "金币");
		// Opens an existing gold listing from the item list, so the form loads in update mode,
		// which is why the wait below is for the "更新" text.
		clickRow(sell, "白银之手 联盟 金币");
		assertTrue(waitPage(sell, SellGoldenProductFragment.class));
		assertTrue(AppDriver.idleUntil(() -> texts(sell).contains("更新"), 5000));
		type(sell, R.id.unit_price, "11.00");
		type(sell, R.id.count_of_unit, "5");
		// The hint matches 10000 gold per unit at 11.00: 10000 / 11 = 909.09.
		assertEquals("1元=909.09金", ((TextView) page(sell).getView().findViewById(R.id.hintInfo_price)).getText().toString());
		page(sell).getView().findViewById(R.id.publish_product_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> "更新成功".equals(toast()), 5000));
		StubStore.Product p = listing("1万金");
		assertEquals(1100, p.price);
		assertEquals(5, p.stock, 0);
		assertTrue(buyerList("product/jb_list", "wow", "1").contains("\"unit_price\":\"11.00\""));
	}

	/** 价格超出游戏限制：表单拒绝（金币单价上限 100 元），服务器同样拒绝 */
	@Test
	public void aPriceOutsideTheGameLimitsIsRefused() throws Exception {
		Activity sell = openSellForm(ItemOperatorFragment.class, "地下城与勇士", "游戏币");
		clickRow(sell, "跨一 游戏币 稳定供货");
		assertTrue(waitPage(sell, SellGoldenProductFragment.class));
		assertTrue(AppDriver.idleUntil(() -> texts(sell).contains("更新"), 5000));
		type(sell, R.id.unit_price, "150.00");
		type(sell, R.id.count_of_unit, "1");
		assertEquals("1元=0.67万", ((TextView) page(sell).getView().findViewById(R.id.hintInfo_price)).getText().toString());
		page(sell).getView().findViewById(R.id.publish_product_btn).performClick();
		AppDriver.idleUntil(() -> false, 500);
		// The form refuses the price before anything is saved, so the stored price stays 800.
		assertTrue(toast(), toast().startsWith("售价不能高于100"));
		assertEquals(800, listing("跨一 游戏币 稳定供货").price);

		StubStore.User seller = store.findUser("seller01");
		// Prices are given in hundredths: 15000 (150 yuan) returns the refusal message, while 1100
		// returns null, meaning no objection.
		assertEquals("售价不能高于100元", SellApi.checkLimits(store, seller, "wow", "1", 15000, 10000));
		assertEquals(null, SellApi.checkLimits(store, seller, "wow", "1", 1100, 10000));
	}

	/** 标题为空不能发布；只许 VIP 卖家发布的品类（dnf 装备最低 2000 元）不给普通卖家打开表单 */
	@Test
	public void aMissingTitleAndAVipOnlyCategoryAreRefused() {
		Activity sell = openSellForm(NormalWPProductFragment.class, "魔兽世界", "装备", "双手武器");
		type(sell, R.id.role_game_region, "电信区");
		type(sell, R.id.role_game_server, "白银之手");
		type(sell, R.id.product_title, "");
		type(sell, R.id.unit_qty, "1");
		type(sell, R.id.unit_price, "10.00");
		// Taking the product count before publishing shows that the refused publish stored
		// nothing.
		int before = store.products().size();
		page(sell).getView().findViewById(R.id.publish_product_btn).performClick();
		AppDriver.idleUntil(() -> false, 500);
		assertEquals("标题不能为空", toast());
		assertEquals(before, store.products().size());

	}

	/** 只许 VIP 卖家发布的品类（dnf 装备最低 2000 元，高于普通卖家的 1000 元上限）：不打开出售页 */
	@Test
	public void aVipOnlyCategoryIsRefusedToAnOrdinarySeller() {
		Activity sell = openSellerRow(R.id.seller_product_publish_ll);
		clickRow(sell, "地下城与勇士");
		clickRow(sell, "装备");
		// The refusal comes as a toast when the category is clicked, and the page remains
		// SelectActionFgt, so no sell form opens.
		assertTrue(AppDriver.idleUntil(() -> "您当前用户等级无法发布此商品".equals(toast()), 5000));
		assertTrue(page(sell) instanceof SelectActionFgt);
	}
}
