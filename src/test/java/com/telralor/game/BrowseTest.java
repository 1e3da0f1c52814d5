/*
 * Robolectric tests that run the app against the stub server and check the home screen, a game's
 * category catalog, the page each category opens, and the goods lists. The stub store is shared by
 * every test in the class. startServer fills it once, tests read it to build expected rows, and
 * some tests add users or products, so those changes stay visible to later tests unless undone.
 * Before each test the app is walked from launch to MainActivity, then the wait continues until
 * the home grid shows a game title. The private helpers open a category page, fill in the server
 * selection when asked, read list rows as lists of texts, and send pull gestures to the
 * refreshable list.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.ui.adapter.AuctionGridAdapter;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.CDKey.CDKeyFragment;
import com.telralor.game.ui.main.CategoryItemDetailActivity;
import com.telralor.game.ui.main.CategoryViewIds;
import com.telralor.game.ui.main.DDTaocan.DDCustomTaocanListFragment;
import com.telralor.game.ui.main.DDTaocan.DDTaocanListFragment;
import com.telralor.game.ui.main.GameAuctionActivity;
import com.telralor.game.ui.main.ItemCategoryAdvancedListFragment;
import com.telralor.game.ui.main.ItemCategoryGridFragment;
import com.telralor.game.ui.main.ItemCategoryListFragment;
import com.telralor.game.ui.main.ItemCategoryTableFragment;
import com.telralor.game.ui.main.ItemSubCategoryListFragment;
import com.telralor.game.ui.main.UserWinPointSettingFrag;
import com.telralor.game.ui.main.WP.ConditionWPMatchResultFragment;
import com.telralor.game.ui.main.WP.CustomWPMatchResultFragment;
import com.telralor.game.ui.main.WP.GoodsSortViewFragment;
import com.telralor.game.ui.main.WP.NormalWPResultFragment;
import com.telralor.game.ui.main.WP.TimeEquipResultFragment;
import com.telralor.game.ui.main.golden.GoldenFragment;
import com.telralor.game.ui.product_discount.DiscountProductsFragment;
import com.telralor.game.ui.user.player.gamerole.GameServerSelectFgt;
import com.telralor.game.ui.user.UserSignFgt;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 首页（游戏网格、功能入口）、一个游戏的目录与各显示方式的品类页、商品列表（排序、下拉刷新、空列表）
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Filled once per class. Every test sees the same data, including changes that earlier tests
	 * made.
	 */
	private static StubStore store;
	private Activity main;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	@Before
	public void startApp() {
		// Fails unless a stub game title is on the home screen within 20 s, so every test starts
		// with the game grid loaded.
		main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 20000));
	}

	// ---- 首页 ----

	@Test
	public void homeTabListsTheStubsGamesAndATileOpensThatGame() {
		assertTrue(AppDriver.loginAs("buyer01", "buyer123"));
		List<String> texts = ViewTexts.of(main.getWindow().getDecorView());
		// Each game in the stub store must appear as an exact text somewhere on the home screen.
		for (StubStore.Game g : store.games()) {
			assertTrue(g.title + " in " + texts, texts.contains(g.title));
		}
		assertTrue(texts.contains("热门游戏"));

		Activity game = openGame("英雄联盟");
		assertTrue(game instanceof GameAuctionActivity);
		List<String> catalog = ViewTexts.of(game.getWindow().getDecorView());
		assertTrue(catalog.toString(), catalog.contains("英雄联盟") && catalog.contains("代练") && catalog.contains("点券CDKEY"));
		// findCategory returns the catalog item behind the grid cell, so this checks the cell's
		// data and not only its label.
		assertEquals("胜点代练", findCategory(game, "胜点代练").title);
		// 品类格子在屏幕上：标题栏只占它自己的高度
		assertTrue(AppDriver.idleUntil(() -> game.findViewById(CategoryViewIds.gridViewIds[0]).getGlobalVisibleRect(new Rect()), 3000));
		// 游戏点击按应用的规则上报（每次安装一次，类别 100）
		assertTrue(AppDriver.idleUntil(() -> store.appLogs("log_channel_click").stream()
				.anyMatch(l -> l.get("game").getAsString().equals("lol") && l.get("category").getAsString().equals("100")), 5000));
	}

	/** 魔兽世界有两张提示图：页面开着时每 10 秒翻一张，离开页面后不再翻 */
	@Test
	public void theTipGalleryStopsTurningOnceTheGamePageIsLeft() {
		Activity wow = openGame("魔兽世界");
		// A second, separately controlled instance of the game page is built from the same intent,
		// so the test can pause, stop and destroy it.
		ActivityController<GameAuctionActivity> page = Robolectric.buildActivity(GameAuctionActivity.class, wow.getIntent()).setup();
		ViewPager tips = page.get().findViewById(R.id.game_tip_gallery);
		// 11 s of simulated time covers one 10 s turn, so the gallery moves from the first tip to
		// index 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, tips.getCurrentItem());
		page.pause().stop().destroy();
		// Another 11 s after destroy would contain another turn if the timer were still running;
		// the index must still be 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, tips.getCurrentItem());
	}

	/** 游戏数据还在下载时又被请求一次：只下载一次，两个请求者都拿到数据 */
	@Test
	public void gameDataAskedAgainWhileDownloadingIsDownloadedOnce() {
		String path = "/json/home/v103/client_games/dnf.json";
		// The request count for the data file is read before the test, since earlier tests may
		// already have fetched it.
		int before = StubServer.start().fileRequests(path);
		int[] loaded = {0};
		// Both listeners are registered before any main-looper work runs, so the second request
		// arrives while the first download is still pending.
		for (int i = 0; i < 2; i++) {
			GameApp.getLiveRoomManager(null).putTradeInfo("dnf", new HomeDataManager.DataListener() {
				@Override
				public boolean isActive() {
					return true;
				}

				@Override
				public void onResult(String whatData, boolean ret) {
					// Only successful results are counted.
					loaded[0] += ret ? 1 : 0;
				}
			});
		}
		assertTrue(AppDriver.idleUntil(() -> loaded[0] == 2, 10000));
		// An extra second gives a duplicate download, if one was started, time to reach the server
		// before the count is compared.
		AppDriver.idleUntil(() -> false, 1000);
		// Exactly one more request than before shows that the two requests shared one download.
		assertEquals(before + 1, StubServer.start().fileRequests(path));
	}

	@Test
	public void featureTabsOpenTheirScreensAndTheLoginOnesAskForLoginFirst() {
		main.findViewById(R.id.discount1).performClick();
		assertEquals(DiscountProductsFragment.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra("fragment_class"));

		main.findViewById(R.id.user_sign).performClick();
		// Without a login, the sign entry starts LoginActivity for a result.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Robolectric records a for-result start in both queues. This consumes the plain copy and
		// checks it is the same intent, and the null check shows nothing else was started.
		assertEquals(login.intent, shadowOf(main).getNextStartedActivity());
		assertNull(shadowOf(main).getNextStartedActivity());
		// 登录成功后打开签到页
		assertTrue(AppDriver.loginAs("buyer01", "buyer123"));
		// After a real login, delivering result code 1 for the login request makes the home screen
		// start the sign page.
		shadowOf(main).receiveResult(login.intent, 1, null);
		assertEquals(UserSignFgt.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra("fragment_class"));

		main.findViewById(R.id.coupon).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("fragment_class").endsWith("CouponClaimFragment"));
		main.findViewById(R.id.lucky_draw).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("fragment_class").endsWith("LuckyDrawManageFrag"));
	}

	// ---- 目录与品类页 ----

	@Test
	public void eachCategoryOpensThePageItsSettingsChoose() {
		// Categories given a region need a server first; the rest open directly. Each line checks
		// which content fragment the category's settings choose.
		Activity wow = openGame("魔兽世界");
		assertTrue(content(openCategory(wow, "金币", "电信区", "白银之手")) instanceof GoldenFragment);
		assertTrue(content(openCategory(wow, "坐骑", null, null)) instanceof NormalWPResultFragment);
		assertTrue(content(openCategory(wow, "装备", null, null)) instanceof ItemCategoryListFragment);
		assertTrue(content(openCategory(wow, "宠物", null, null)) instanceof ItemSubCategoryListFragment);
		assertTrue(content(openCategory(wow, "游戏时间", null, null)) instanceof CDKeyFragment);
		assertTrue(content(openCategory(wow, "等级代练", null, null)) instanceof TimeEquipResultFragment);
		assertTrue(content(openCategory(wow, "副本代练", null, null)) instanceof DDTaocanListFragment);

		Activity lol = openGame("英雄联盟");
		assertTrue(content(openCategory(lol, "胜点代练", "电信", "艾欧尼亚")) instanceof UserWinPointSettingFrag);
		assertTrue(content(openCategory(lol, "英雄代练", null, null)) instanceof ItemCategoryAdvancedListFragment);
		// This category first shows a package list. Choosing the custom-package row replaces the
		// content fragment in the same activity.
		Activity custom = openCategory(lol, "定制代练", null, null);
		clickRow(custom, listOf(content(custom), R.id.product_game_lv), "自选套餐");
		assertTrue(content(custom) instanceof DDCustomTaocanListFragment);
	}

	@Test
	public void aCategoryNeedingAServerAsksForItFirstAndClosesWithoutOne() {
		Activity wow = openGame("魔兽世界");
		// 点卡不需要区服：直接打开
		assertTrue(content(openCategory(wow, "游戏时间", null, null)) instanceof CDKeyFragment);

		// The selection is driven by hand here, not through openCategory, so the page can be
		// inspected before a server is chosen.
		AppDriver.clickCategory(wow, "金币");
		Activity detail = AppDriver.followNext(wow, 5000);
		ShadowActivity.IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(GameServerSelectFgt.class.getName(), ask.intent.getStringExtra("fragment_class"));
		// Drains the plain copy of the same start so later followNext calls do not pick it up.
		shadowOf(detail).getNextStartedActivity();
		// No content fragment is attached while the server is unknown.
		assertNull(content(detail));
		// 不选区服返回：页面关闭
		shadowOf(detail).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(detail.isFinishing());

		// 选择时区服不能为空
		AppDriver.clickCategory(wow, "金币");
		// A second page. This time followNext builds the selection screen itself.
		detail = AppDriver.followNext(wow, 5000);
		Activity select = AppDriver.followNext(detail, 5000);
		assertTrue(select.getIntent().getStringExtra("fragment_class").endsWith("GameServerSelectFgt"));
		// An empty region and server are refused with a toast, and the selection screen stays
		// open.
		chooseServer(select, "", "");
		assertEquals("错误:游戏大区不能为空!", ShadowToast.getTextOfLatestToast());
		assertTrue(!select.isFinishing());
	}

	@Test
	public void listAndGridPagesLeadToTheirResultPages() {
		Activity wow = openGame("魔兽世界");
		Activity pets = openCategory(wow, "宠物", "电信区", "白银之手");
		// 按名称汇总在售宠物：件数与最低价
		assertTrue(AppDriver.idleUntil(() -> listOf(content(pets), R.id.equip_sanjian_lv).getAdapter().getCount() == 2, 5000));
		// Rows give one entry per pet name with its lowest price and listing count, so two
		// listings of one pet with a lowest price of 45 show as 最低¥45(2).
		List<List<String>> rows = rowTexts(listOf(content(pets), R.id.equip_sanjian_lv));
		assertTrue(rows.toString(), rows.contains(List.of("小白虎", "最低¥45(2)")) && rows.contains(List.of("机械松鼠", "最低¥20(1)")));
		// Clicking a summary row swaps in the list of that pet's listings inside the same page.
		clickRow(pets, listOf(content(pets), R.id.equip_sanjian_lv), "小白虎");
		assertTrue(content(pets) instanceof NormalWPResultFragment);
		assertEquals(List.of("小白虎", "小白虎"), titles(content(pets)));

		Activity materials = openCategory(wow, "材料", null, null);
		clickRow(materials, listOf(content(materials), R.id.product_game_lv), "草药");
		assertTrue(content(materials) instanceof ItemCategoryGridFragment);
		// The grid fragment uses the first CategoryViewIds grid id for its cells.
		GridView grid = content(materials).getView().findViewById(CategoryViewIds.gridViewIds[0]);
		clickGrid(grid, "银叶草");
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(content(materials) instanceof NormalWPResultFragment);
		assertEquals(List.of("银叶草 一组20个"), titles(content(materials)));

		// 条件查找：矿石的品质等级
		materials.onBackPressed();
		materials.onBackPressed();
		AppDriver.idleUntil(() -> false, 300);
		clickRow(materials, listOf(content(materials), R.id.product_game_lv), "矿石");
		Fragment table = content(materials);
		assertTrue(table instanceof ItemCategoryTableFragment);
		// Searching with no condition filled in is refused with a toast.
		table.getView().findViewById(R.id.find_btn).performClick();
		assertEquals("请至少填写一个查找条件", ShadowToast.getTextOfLatestToast());
		((TextView) table.getView().findViewById(R.id.condition1_container).findViewById(R.id.condition)).setText("3");
		// With quality level 3 in the first condition, the search shows one matching listing.
		table.getView().findViewById(R.id.find_btn).performClick();
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(content(materials) instanceof ConditionWPMatchResultFragment);
		assertEquals(List.of("瑟银矿石 一组20个"), titles(content(materials)));
	}

	@Test
	public void ddSearchAndWinPointsFindTheListingsHoldingTheChosenItems() {
		Activity lol = openGame("英雄联盟");
		Activity heroes = openCategory(lol, "英雄代练", "电信", "艾欧尼亚");
		ListView lv = listOf(content(heroes), R.id.equip_sanjian_lv);
		// Waits for the five hero rows of the chosen server.
		assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 5, 5000));
		content(heroes).getView().findViewById(R.id.search_product_btn).performClick();
		assertEquals("没有选择任何类别!", ShadowToast.getTextOfLatestToast());
		// Each row click selects a hero. The search then needs a listing that holds both.
		clickRow(heroes, lv, "亚索");
		clickRow(heroes, lv, "劫");
		content(heroes).getView().findViewById(R.id.search_product_btn).performClick();
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(content(heroes) instanceof CustomWPMatchResultFragment);
		List<List<String>> found = goodsRows(content(heroes));
		assertEquals(1, found.size());
		// The row must show the listing's title and that it holds two of the chosen items.
		assertTrue(found.toString(), found.get(0).contains("上单英雄熟练度代练") && found.get(0).contains("2项"));

		// 胜点 30 → 80：跨两个区间，价格按所占部分计
		Activity points = openCategory(lol, "胜点代练", null, null);
		View form = content(points).getView();
		((TextView) form.findViewById(R.id.user_win_point)).setText("80");
		((TextView) form.findViewById(R.id.target_win_point)).setText("30");
		// Current points 80 with a target of 30 are refused with a toast, because the target is
		// below the current value.
		form.findViewById(R.id.btn_ok).performClick();
		assertEquals("请填写正确的胜点", ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.user_win_point)).setText("30");
		((TextView) form.findViewById(R.id.target_win_point)).setText("80");
		form.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> content(points) instanceof CustomWPMatchResultFragment, 5000));
		found = goodsRows(content(points));
		assertEquals(1, found.size());
		// The one match is the listing covering 0 to 100, and its row text must contain 26, the
		// price for the part from 30 to 80.
		assertTrue(found.toString(), found.get(0).contains("胜点代练 0-100") && found.get(0).toString().contains("26"));
	}

	@Test
	public void theServerBarSwitchesTheServerAndTheListFollows() {
		Activity wow = openGame("魔兽世界");
		// This server has no mounts in the stub data, so the list is empty and the empty-state
		// panel shows.
		Activity mounts = openCategory(wow, "坐骑", "电信区", "死亡之翼");
		assertTrue(titles(content(mounts)).isEmpty());
		assertEquals(View.VISIBLE, content(mounts).getView().findViewById(R.id.goods_error_info_ll).getVisibility());

		// The server bar replaces the page's content with the selection fragment, so chooseServer
		// can run on the same activity.
		content(mounts).getView().findViewById(R.id.role_server_info).performClick();
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(content(mounts) instanceof GameServerSelectFgt);
		chooseServer(mounts, "电信区", "白银之手");
		assertTrue(AppDriver.idleUntil(() -> content(mounts) instanceof NormalWPResultFragment
				&& titles(content(mounts)).contains("无敌 坐骑 成品号直接交易"), 5000));
		assertTrue(ViewTexts.of(mounts.getWindow().getDecorView()).contains("区服: 白银之手/电信区/魔兽世界"));
	}

	// ---- 商品列表 ----

	@Test
	public void goldListShowsTheStubsGoodsSortedAsAskedAndRefreshes() {
		Activity wow = openGame("魔兽世界");
		Activity gold = openCategory(wow, "金币", "电信区", "白银之手");
		GoodsSortViewFragment list = (GoodsSortViewFragment) content(gold);
		List<StubStore.Product> onSale = new ArrayList<>();
		// Mirrors the stub's filter for gold on sale on this server: game wow, category 1, state
		// 1, stock above 0, and a matching server and region. Inserting each match at the front
		// reverses the store order.
		for (StubStore.Product p : store.products()) {
			if (p.game.equals("wow") && p.category.equals("1") && p.state == 1 && p.stock > 0
					&& p.server.equals("白银之手") && p.region.equals("电信区")) {
				onSale.add(0, p);     // 综合：最新的在前
			}
		}
		assertEquals(titlesOf(onSale), titles(list));
		// 均价按目录的单位：魔兽世界 1元一万金，地下城与勇士 8元一百万
		assertTrue(goodsRows(list).stream().anyMatch(r -> r.containsAll(List.of("1元专区 白银之手 金币", "均价1元/10000金"))));
		Activity dnf = openCategory(openGame("地下城与勇士"), "游戏币", "广东区", "1区");
		List<List<String>> dnfRows = goodsRows(content(dnf));
		assertTrue(dnfRows.toString(), dnfRows.stream().anyMatch(r -> r.contains("均价8元/100万")));

		// 第二个排序：单价从低到高
		list.getView().findViewById(R.id.sort_2).performClick();
		// getItemCount takes the sort tab index. The wait ends once tab 2 holds every listing.
		assertTrue(AppDriver.idleUntil(() -> list.getItemCount(2) == onSale.size(), 5000));
		// List.sort is stable, so listings with equal prices keep the newest-first order built
		// above.
		onSale.sort(Comparator.comparingLong(p -> p.price));
		assertEquals(titlesOf(onSale), titles(list));
		assertEquals("1元专区 白银之手 金币", titles(list).get(0));

		// 卖家新上架后下拉刷新
		StubStore.User seller = store.findUser("seller01");
		// Added after the list has loaded, so only a refresh can show it. After the refresh it
		// must be the first row.
		store.addProduct(seller, "wow", "1", "刷新后可见 金币", 50, 10, "电信区", "白银之手", "联盟");
		pullDown(list.getView().findViewById(R.id.equpitems_lv));
		assertTrue(AppDriver.idleUntil(() -> titles(list).size() == onSale.size() + 1, 5000));
		assertEquals("刷新后可见 金币", titles(list).get(0));
	}

	@Test
	public void aDdListLongerThanOnePageShowsTheNextPageAfterPullingUp() {
		// 代练列表每页 50 件：新卖家上架 51 件，第一页只有最新的 50 件
		long n = System.nanoTime() % 10000000;
		StubStore.User seller = store.addUser("pager" + n, "pass123", "分页卖家", String.format("1381%07d", n));
		seller.seller = true;
		List<StubStore.Product> mine = new ArrayList<>();
		try {
			for (int i = 1; i <= 51; i++) {
				// 51 listings in category 5, priced 10001 to 10051 and titled 01 to 51, so the
				// newest is 51.
				mine.add(store.addProduct(seller, "wow", "5", String.format("分页代练 %02d", i), 10000 + i, 10, "电信区", "白银之手", "联盟"));
			}
			Activity wow = openGame("魔兽世界");
			GoodsSortViewFragment list = (GoodsSortViewFragment) content(openCategory(wow, "等级代练", "电信区", "白银之手"));
			// A page holds 50, so the newest 50 (51 down to 02) arrive first.
			assertTrue(AppDriver.idleUntil(() -> list.getItemCount(0) == 50, 5000));
			assertEquals("分页代练 51", titles(list).get(0));
			assertFalse(titles(list).contains("分页代练 01"));

			// 滚到底部上拉：加载下一页，接在后面
			ListView lv = ((PullToRefreshListView) list.getView().findViewById(R.id.equpitems_lv)).getRefreshableView();
			// Scrolls one list height at a time until the list cannot scroll further down, capped
			// at 1000 steps.
			for (int i = 0; i < 1000 && lv.canScrollList(1); i++) {
				lv.scrollListBy(lv.getHeight());
			}
			pullUp(list.getView().findViewById(R.id.equpitems_lv));
			assertTrue(AppDriver.idleUntil(() -> list.getItemCount(0) > 50, 5000));
			List<String> shown = titles(list);
			assertEquals("分页代练 51", shown.get(0));
			// Index 50 is the 51st row, the first row of the second page.
			assertEquals("分页代练 01", shown.get(50));
		} finally {
			for (StubStore.Product p : mine) {
				// State 0 takes the listings off sale even when an assertion fails, so later tests
				// sharing the store do not list them.
				p.state = 0;	// 下架，别的测试的列表不受影响
			}
		}
	}

	@Test
	public void anEmptyCategoryShowsItsEmptyState() {
		// 地下城与勇士的点券分类没有人上架
		Activity dnf = openGame("地下城与勇士");
		Fragment keys = content(openCategory(dnf, "点券", null, null));
		// Tab 0 has no items, the empty-state panel is shown, and the list itself is GONE.
		assertEquals(0, ((GoodsSortViewFragment) keys).getItemCount(0));
		assertEquals(View.VISIBLE, keys.getView().findViewById(R.id.goods_error_info_ll).getVisibility());
		assertEquals(View.GONE, keys.getView().findViewById(R.id.equpitems_lv).getVisibility());
		assertTrue(ViewTexts.of(keys.getView()).contains("暂无相关商品"));
	}

	@Test
	public void aGoodsListClosesItsLoadingDialogOnceLoaded() {
		Fragment keys = content(openCategory(openGame("地下城与勇士"), "点券", null, null));
		assertTrue(keys instanceof GoodsSortViewFragment);
		// Passes once no dialog that Robolectric recorded as shown is still showing.
		assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 5000));
	}

	// ---- helpers ----

	private Activity openGame(String title) {
		return AppDriver.openGame(main, title);
	}

	/**
	 * Same search as AppDriver.clickCategory, but it returns the cell's tag as the catalog item
	 * instead of clicking.
	 */
	private static com.telralor.game.master.catalog.SaleItem findCategory(Activity game, String title) {
		for (int id : CategoryViewIds.gridViewIds) {
			GridView grid = game.findViewById(id);
			AuctionGridAdapter adapter = grid == null ? null : (AuctionGridAdapter) grid.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (adapter.getItemAt(i) != null && title.equals(adapter.getItemAt(i).title)) {
					return (com.telralor.game.master.catalog.SaleItem) adapter.getItemAt(i).getTag();
				}
			}
		}
		throw new AssertionError("no category " + title);
	}

	/**
	 * 点目录中的品类，打开品类页；先要选区服时（region 不为空）在选择页填入区服并确认
	 */
	private static Activity openCategory(Activity game, String title, String region, String server) {
		AppDriver.clickCategory(game, title);
		Activity detail = AppDriver.followNext(game, 5000);
		assertTrue(detail instanceof CategoryItemDetailActivity);
		if (region != null) {
			// The page asks for a server with a for-result start. If there is none, the assertion
			// message names the category.
			ShadowActivity.IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
			assertNotNull("server select for " + title, ask);
			// Drains the plain copy of the same start so later followNext calls on this page do
			// not see it.
			shadowOf(detail).getNextStartedActivity();
			// The selection screen is built as a CommonFragmentActivity from the requested intent.
			Activity select = Robolectric.buildActivity(CommonFragmentActivity.class, ask.intent).setup().get();
			chooseServer(select, region, server);
			// A valid choice closes the selection screen.
			assertTrue(select.isFinishing());
			// The page then receives RESULT_OK with no data, as if the selection screen had
			// returned.
			shadowOf(detail).receiveResult(ask.intent, Activity.RESULT_OK, null);
		}
		assertTrue(title, AppDriver.idleUntil(() -> content(detail) != null && content(detail).getView() != null, 5000));
		// For goods lists, this also waits up to 3 s for the empty-state panel or a first item;
		// other fragments pass at once. A timeout here is not treated as an error.
		AppDriver.idleUntil(() -> !(content(detail) instanceof GoodsSortViewFragment)
				|| content(detail).getView().findViewById(R.id.goods_error_info_ll).getVisibility() == View.VISIBLE
				|| ((GoodsSortViewFragment) content(detail)).getItemCount(0) > 0, 3000);
		return detail;
	}

	/** 在区服选择页（内容区的 GameServerSelectFgt）填入区服并确认 */
	private static void chooseServer(Activity select, String region, String server) {
		// A short pause so the selection fragment's view exists before its fields are filled.
		AppDriver.idleUntil(() -> false, 300);
		View page = content(select).getView();
		((TextView) page.findViewById(R.id.role_game_region)).setText(region);
		((TextView) page.findViewById(R.id.role_game_server)).setText(server);
		page.findViewById(R.id.role_create_btn).performClick();
	}

	private static Fragment content(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static ListView listOf(Fragment page, int id) {
		return page.getView().findViewById(id);
	}

	private static List<List<String>> rowTexts(ListView lv) {
		List<List<String>> rows = new ArrayList<>();
		ListAdapter adapter = lv.getAdapter();
		// Every row is built fresh by the adapter with no recycled view, so all rows are read, not
		// only those on screen.
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(ViewTexts.of(adapter.getView(i, null, lv)));
		}
		return rows;
	}

	/** 点列表中含有 text 的一行：行自己的点击，或列表的 item 点击 */
	private static void clickRow(Activity activity, ListView lv, String text) {
		ListAdapter adapter = lv.getAdapter();
		// Unlike AppDriver.clickListRow, this does not wait for the row. The first row with an
		// exactly equal text is clicked, directly if it has its own listener and through the list
		// otherwise.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			if (ViewTexts.of(row).contains(text)) {
				if (row.hasOnClickListeners()) {
					row.performClick();
				} else {
					lv.performItemClick(row, i, i);
				}
				AppDriver.idleUntil(() -> false, 300);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rowTexts(lv));
	}

	private static void clickGrid(GridView grid, String title) {
		AuctionGridAdapter adapter = (AuctionGridAdapter) grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemAt(i) != null && title.equals(adapter.getItemAt(i).title)) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no grid cell " + title);
	}

	/** 商品列表当前排序页的行 */
	private static List<List<String>> goodsRows(Fragment list) {
		AppDriver.idleUntil(() -> list.getView().findViewById(R.id.goods_error_info_ll).getVisibility() == View.VISIBLE
				|| ((GoodsSortViewFragment) list).getItemCount(0) > 0, 5000);
		PullToRefreshListView pull = list.getView().findViewById(R.id.equpitems_lv);
		return rowTexts(pull.getRefreshableView());
	}

	private static List<String> titles(Fragment list) {
		List<String> titles = new ArrayList<>();
		for (List<String> row : goodsRows(list)) {
			// The first text of each row is taken as its title.
			titles.add(row.get(0));
		}
		return titles;
	}

	private static List<String> titlesOf(List<StubStore.Product> products) {
		List<String> titles = new ArrayList<>();
		for (StubStore.Product p : products) {
			titles.add(p.title);
		}
		return titles;
	}

	/** 上拉加载更多的手势：在列表底部按下、向上拉过提示条高度、松开 */
	private static void pullUp(View pull) {
		// Presses at y 1000, drags to y 0 in two moves 50 ms apart, then lifts: an upward pull of
		// 1000 px.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1000, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 700, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 0, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 0, 0));
	}

	/** 下拉刷新的手势：按下、向下拉过提示条高度、松开 */
	private static void pullDown(View pull) {
		long t = SystemClock.uptimeMillis();
		// Presses at y 0, drags down to y 1000 in two moves, then lifts.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 1000, 0));
	}
}
