package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.ui.user.seller.sellgoods.PublishSuccessFragment;
import com.telralor.game.ui.user.seller.sellgoods.SellCDKeyProductFragment;
import com.telralor.game.ui.user.seller.sellgoods.TimeEquipProductFragment;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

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

/**
 * J13：魔兽世界的 CD-key（游戏时间）和代练（等级代练）商品，由新卖家从个人页「商品发布」发布，买家的列表里有它们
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
		if (store.findUser(userid) == null) {
			StubStore.User u = store.addUser(userid, "pass123", "新卖家" + userid, "1390000" + (1000 + store.users().size()));
			u.seller = true;
			u.deposit = 50000;
		}
		return userid;
	}

	/** 从启动页到个人页，以 userid 登录，商品发布 → 魔兽世界 → row，等到 form 打开 */
	private static Activity openSellForm(String userid, String row, Class<?> form) {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(userid, "pass123"));
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 300);
		main.findViewById(R.id.seller_manage_linarlayout).performClick();
		main.findViewById(R.id.seller_product_publish_ll).performClick();
		Activity sell = AppDriver.followNext(main, 5000);
		assertNotNull(sell);
		clickRow(sell, "魔兽世界");
		clickRow(sell, row);
		assertTrue(texts(sell).toString(), waitPage(sell, form));
		return sell;
	}

	private static Fragment page(Activity act) {
		return ((FragmentActivity) act).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static List<String> texts(Activity act) {
		return ViewTexts.of(act.getWindow().getDecorView());
	}

	private static boolean waitPage(Activity act, Class<?> cls) {
		return AppDriver.idleUntil(() -> cls.isInstance(page(act)) && page(act).getView() != null, 5000);
	}

	private static void clickRow(Activity act, String title) {
		assertTrue("row " + title + " in " + texts(act), AppDriver.idleUntil(() -> rowOf(act, title) >= 0, 5000));
		ListView list = page(act).getView().findViewById(R.id.product_game_lv);
		int pos = rowOf(act, title);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		AppDriver.idleUntil(() -> false, 500);
	}

	private static int rowOf(Activity act, String title) {
		Fragment f = page(act);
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

	private static void type(Activity act, int id, String text) {
		View v = page(act).getView().findViewById(id);
		if (v instanceof EditDelCtrl) {
			((EditDelCtrl) v).setText(text);
		} else {
			((TextView) v).setText(text);
		}
	}

	private static void click(Activity act, int id) {
		page(act).getView().findViewById(id).performClick();
	}

	private static StubStore.Product listing(String title) {
		for (StubStore.Product p : store.products()) {
			if (p.title.equals(title)) {
				return p;
			}
		}
		return null;
	}

	/** 买家看到的列表（不需登录） */
	private static String buyerList(String endpoint, String game, String category) throws Exception {
		List<String[]> params = new ArrayList<>();
		params.add(new String[]{"game", game});
		params.add(new String[]{"category", category});
		params.add(new String[]{"ts", "1"});
		params.add(new String[]{"data_sign", StubServer.sign(params)});
		StringBuilder body = new StringBuilder();
		for (String[] p : params) {
			body.append(body.length() == 0 ? "" : "&").append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start().getBaseUrl() + "/mall/index.php/" + endpoint).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** CD-key：添加两个 key、填标题和单价后发布；服务器存下库存 2 的商品，买家的 cdkey_list 里有它 */
	@Test
	public void publishACdkeyListingAndBuyersFindIt() throws Exception {
		Activity sell = openSellForm(newSeller("sellmore_cd"), "游戏时间", SellCDKeyProductFragment.class);
		type(sell, R.id.product_title, "魔兽世界 60天游戏时间");
		type(sell, R.id.unit_price, "75.00");
		type(sell, R.id.CDKEY_edit, "WOW-AAAA-1111");
		click(sell, R.id.btn_cdkey_add);
		type(sell, R.id.CDKEY_edit, "WOW-BBBB-2222");
		click(sell, R.id.btn_cdkey_add);
		click(sell, R.id.publish_product_btn);
		assertTrue(texts(sell).toString(), waitPage(sell, PublishSuccessFragment.class));
		assertTrue(texts(sell).contains("恭喜发布成功"));
		StubStore.Product p = listing("魔兽世界 60天游戏时间");
		assertNotNull(p);
		assertEquals(2, p.saleType);
		assertEquals("4", p.category);
		assertEquals(7500, p.price);
		assertEquals(2, p.stock);
		assertTrue(buyerList("product/cdkey_list", "wow", "4").contains("魔兽世界 60天游戏时间"));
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
		assertEquals(12000, p.price);
		assertEquals("白银之手", p.server);
		assertTrue(buyerList("product/dd_list", "wow", "5").contains("1-70级 纯手工代练"));
	}
}
