/*
 * Robolectric tests for the lucky draw, the prize list and claiming a prize, plus a check that the
 * gold-group category opens its page. All tests share one static StubStore, set up once by
 * AppDriver.startServer(). Each test resets the PrizeDataManager singleton before it runs. A test
 * fixes the draw outcome by swapping PrizeApi.random for a Random that always returns a chosen
 * index, and the real Random is put back after the test. Tests then drive the app through the
 * chained helpers newUser → mainAs → openManage → openDraw and check both the screens and the
 * stub's records.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.prize.LuckyPrizeLoader;
import com.telralor.game.master.prize.PrizeDataManager;
import com.telralor.game.ui.faxian.LuckyDrawFragment;
import com.telralor.game.ui.faxian.LuckyDrawManageFrag;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.main.JinTuan.JinTuanFgt;
import com.telralor.game.ui.main.JinTuan.KaiTuanFgt;
import com.telralor.game.ui.user.ClaimPrizeFragment;
import com.telralor.game.ui.user.MyPrizesView;
import com.telralor.stub.PrizeApi;
import com.telralor.stub.StubStore;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 抽奖与我的奖品；金团
 */
@RunWith(RobolectricTestRunner.class)
public class PrizesTest {

	private static final String PASSWORD = "pw123456";

	private static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 每个测试是一个新的应用进程：抽奖配置重新下载到这次的文件目录 */
	@Before
	public void freshDrawData() throws Exception {
		// getDeclaredField plus setAccessible allows the write whatever the field's access level.
		// Passing null as the target in set(null, null) clears the static field, so the next
		// lookup builds a new manager.
		Field instance = PrizeDataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void chanceBack() {
		// PrizeApi.random is static and shared by every test, so a fixed pick left in place would
		// decide the draws of later tests.
		PrizeApi.random = new Random();
	}

	@Test
	public void drawAPrizeThenSeeItInMyPrizesAndClaimIt() {
		// The user starts with exactly one draw's worth of credit, so after one draw signCredit is
		// 0 and the page reads "0 draws left".
		StubStore.User user = newUser(PrizeApi.DRAW_CREDIT);
		StubStore.Role role = store.roles(user).get(0);
		PrizeApi.random = landOn(0);    // 魔兽世界金币
		Activity act = openDraw(mainAs(user));

		// The draw is started by clicking the first child of start_btn_ll, the cell that openDraw
		// waits to exist.
		View cell = ((ViewGroup) act.findViewById(R.id.start_btn_ll)).getChildAt(0);
		cell.performClick();
		assertTrue(AppDriver.idleUntil(() -> popupShows("魔兽世界金币 1000万"), 10000));
		// A goods prize lands in PrizeApi's won list for this user, not among the coupons.
		assertEquals(1, PrizeApi.won(user).size());
		assertEquals("魔兽世界金币 1000万", PrizeApi.won(user).get(0).prize.title);
		assertEquals(0, user.signCredit);
		assertEquals("您还可以抽奖0次", ((TextView) act.findViewById(R.id.remain_count_info)).getText().toString());
		// The result popup must be dismissed before the title-bar icon can be used.
		popup().getContentView().findViewById(R.id.confirm_ok).performClick();

		// 标题栏的奖品图标 → 我的奖品 → 兑奖
		act.findViewById(R.id.title_right_icon).performClick();
		Activity mine = AppDriver.followNext(act, 5000);
		assertTrue(content(mine) instanceof MyPrizesView);
		assertTrue(AppDriver.idleUntil(() -> shows(mine, "魔兽世界金币 1000万") && shows(mine, "兑奖"), 10000));
		assertTrue(shows(mine, "积分抽奖"));
		mine.findViewById(R.id.btn_claim).performClick();
		// The claim form is expected to prefill the role added by newUser, so the claim can go
		// ahead without choosing a role.
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof ClaimPrizeFragment && shows(mine, "收货角色: " + role.role), 10000));
		((TextView) mine.findViewById(R.id.buyer_qq)).setText("123456");
		mine.findViewById(R.id.btn_ok).performClick();

		PrizeApi.UserPrize prize = PrizeApi.won(user).get(0);
		// A non-empty claimDate shows that the stub has recorded the claim. The buyer fields are
		// only checked after that point.
		assertTrue(AppDriver.idleUntil(() -> !prize.claimDate.isEmpty(), 10000));
		assertEquals("123456", prize.buyerQq);
		assertEquals(role.role, prize.buyerRole);
		assertEquals(role.server, prize.buyerServer);
		// 回到我的奖品：已兑奖的等待处理
		assertTrue(AppDriver.idleUntil(() -> content(mine) instanceof MyPrizesView && shows(mine, "等待处理"), 10000));

		// 同一奖品再领一次：服务器拒绝
		NetRequest again = new NetRequest(ApiClient.httpsBaseUrl + "/mall/index.php/Prize/claim", true, 1);
		// The request goes straight to the claim endpoint with the same userPrizeId but a
		// different QQ, bypassing the UI to test the server's duplicate check.
		again.addParam("user_prize_id", prize.userPrizeId);
		again.addParam("buyer_qq", "654321");
		again.addParam("buyer_server", role.server);
		again.addParam("buyer_role", role.role);
		// A one-element array lets the anonymous callback pass the reply out. It stays null until
		// the callback runs, which is what the wait polls for.
		String[] answer = {null};
		again.execute(new CallbackListener() {
			public boolean isActive() { return true; }
			public void onCallback(Object sender, String content, boolean ok) { answer[0] = content; }
		});
		assertTrue(AppDriver.idleUntil(() -> answer[0] != null, 10000));
		// The full reply is used as the assertion message, so a failure shows what the server
		// actually said.
		assertTrue(answer[0], answer[0].contains("该奖品已经领取过了"));
		// The QQ still holds the first claim's value, which proves the refused second claim
		// changed nothing.
		assertEquals("123456", prize.buyerQq);
	}

	@Test
	public void aCouponWonGoesToMyCouponsAndADrawNeedsCredits() {
		StubStore.User user = newUser(PrizeApi.DRAW_CREDIT);
		// Pick index 3 lands on a coupon prize, so the result goes to the store's coupons instead
		// of PrizeApi.won.
		PrizeApi.random = landOn(3);    // 魔兽世界满50减5
		Activity act = openDraw(mainAs(user));
		((ViewGroup) act.findViewById(R.id.start_btn_ll)).getChildAt(0).performClick();
		assertTrue(AppDriver.idleUntil(() -> popupShows("魔兽世界满50减5"), 10000));
		assertEquals(1, held(user).size());
		assertEquals("魔兽世界满50减5", held(user).get(0).title);
		assertTrue(PrizeApi.won(user).isEmpty());
		popup().getContentView().findViewById(R.id.confirm_ok).performClick();

		// 积分用完：再抽一次，服务器拒绝，弹出没有中奖，什么也没有记下
		((ViewGroup) act.findViewById(R.id.start_btn_ll)).getChildAt(0).performClick();
		// With 0 credit left, the refused draw shows the popup in its error state. That state is
		// detected by the confirm text together with a visible error_info view.
		assertTrue(AppDriver.idleUntil(() -> popupShows("确定") && popup().getContentView().findViewById(R.id.error_info).isShown(), 10000));
		assertEquals(0, user.signCredit);
		assertEquals(1, held(user).size());

		// 选择抽奖类型页：积分不足，不进入抽奖
		ShadowToast.reset();
		// A new MainActivity is built and the type-selection page opened again. There, the credit
		// check happens before the draw page opens.
		Activity manage = openManage(mainAs(user));
		manage.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals("积分不足，每次抽奖需要10积分，签到可获得积分", ShadowToast.getTextOfLatestToast());
		// The content fragment is still the management page, which shows the draw page was never
		// opened.
		assertTrue(content(manage) instanceof LuckyDrawManageFrag);
	}

	@Test
	public void drawingNothingRecordsNoPrize() {
		// Two draws' worth of credit means that one losing draw leaves exactly DRAW_CREDIT and "1
		// draw left". This shows that a draw which wins nothing still costs credit.
		StubStore.User user = newUser(2 * PrizeApi.DRAW_CREDIT);
		PrizeApi.random = landOn(7);    // 谢谢参与
		Activity act = openDraw(mainAs(user));
		((ViewGroup) act.findViewById(R.id.start_btn_ll)).getChildAt(0).performClick();
		assertTrue(AppDriver.idleUntil(() -> popupShows("确定") && popup().getContentView().findViewById(R.id.error_info).isShown(), 10000));
		assertEquals("您还可以抽奖1次", ((TextView) act.findViewById(R.id.remain_count_info)).getText().toString());
		assertEquals(PrizeApi.DRAW_CREDIT, user.signCredit);
		assertTrue(PrizeApi.won(user).isEmpty());
		assertTrue(held(user).isEmpty());
	}

	/** 注册奖品（LuckyPrizeLoader 的注册模式，按 userid）：每个用户只能抽一次，必中 */
	@Test
	public void theRegisterDrawIsOncePerUser() {
		// The register draw is driven through LuckyPrizeLoader directly with zero credits, so it
		// does not depend on sign-in credit.
		StubStore.User user = newUser(0);
		LuckyPrizeLoader loader = new LuckyPrizeLoader();
		loader.setMode(1);
		loader.setUserId(user.userid);
		loader.setGameId("wow");
		Boolean[] ok = {null};
		loader.setListener(new DataLoadListener() {
			public boolean isActive() { return true; }
			public void onDataLoaded(Object sender, boolean success) { ok[0] = success; }
		});
		loader.refresh();
		assertTrue(AppDriver.idleUntil(() -> ok[0] != null, 10000));
		assertTrue(ok[0]);
		assertEquals("新手礼包 魔兽世界金币 100万", loader.getPrizeAt(0).title);
		// The recorded prize's from field is "1", the same value passed to setMode.
		assertEquals("1", PrizeApi.won(user).get(0).from);

		// ok is reset to null so that the wait below only ends on the callback from the second
		// refresh.
		ok[0] = null;
		loader.refresh();
		assertTrue(AppDriver.idleUntil(() -> ok[0] != null, 10000));
		// The second refresh for the same user reports failure, and the won list still holds a
		// single entry.
		assertFalse(ok[0]);
		assertEquals(1, PrizeApi.won(user).size());
	}

	/** 魔兽世界 → 金团：预订团列表，自建团 → 开团 */
	@Test
	public void theGoldGroupCategoryOpensTheGroupsPage() {
		Activity main = mainAs(newUser(0));
		Activity game = AppDriver.openGame(main, "魔兽世界");
		AppDriver.clickCategory(game, "金团");
		Activity groups = AppDriver.followNext(game, 5000);
		assertNotNull(groups);
		assertTrue(AppDriver.idleUntil(() -> content(groups) instanceof JinTuanFgt && shows(groups, "打金日常") && shows(groups, "代练趣事"), 10000));
		assertTrue(shows(groups, "预订团"));

		((ViewPager) groups.findViewById(R.id.pager)).setCurrentItem(1);
		// The condition never holds, so this waits the full 300 ms to let the pager settle on page
		// 1 before clicking by text.
		AppDriver.idleUntil(() -> false, 300);
		AppDriver.clickText(groups, "开团");
		assertTrue(AppDriver.idleUntil(() -> content(groups) instanceof KaiTuanFgt, 5000));
	}

	// ---- helpers ----

	/** 新用户：有 credits 积分和一个魔兽世界角色 */
	private static StubStore.User newUser(int credits) {
		// nextId gives each user a unique suffix. The phone number pads it to 8 digits, so id 42
		// gives "13600000042".
		long id = store.nextId();
		StubStore.User u = store.addUser("prize" + id, PASSWORD, "抽奖" + id, String.format("136%08d", id));
		u.signCredit = credits;
		// The WoW role added here is the one the claim form is expected to prefill.
		AppDriver.addWowRole(u, "角色" + id);
		return u;
	}

	private static Activity mainAs(StubStore.User user) {
		// Login and role loading happen before the activity is built, so MainActivity starts as
		// this user. setup() then runs the activity through create, start and resume.
		assertTrue(AppDriver.loginAs(user.userid, PASSWORD));
		AppDriver.loadRoles();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 10000);
		return main;
	}

	/** 首页 抽奖 → 选择抽奖类型（积分抽奖，默认第一个游戏）→ 确定 → 抽奖页的九宫格 */
	private static Activity openDraw(Activity main) {
		Activity act = openManage(main);
		act.findViewById(R.id.btn_ok).performClick();
		// The draw page counts as ready only when the fragment is LuckyDrawFragment, the grid has
		// at least one cell and the remaining-count line is visible.
		assertTrue(AppDriver.idleUntil(() -> content(act) instanceof LuckyDrawFragment
				&& ((ViewGroup) act.findViewById(R.id.start_btn_ll)).getChildCount() > 0
				&& act.findViewById(R.id.remain_count_info).isShown(), 10000));
		return act;
	}

	private static Activity openManage(Activity main) {
		main.findViewById(R.id.lucky_draw).performClick();
		Activity act = AppDriver.followNext(main, 5000);
		assertNotNull(act);
		assertTrue(content(act) instanceof LuckyDrawManageFrag);
		// role_game is filled in asynchronously, so the page waits for non-empty text before
		// checking that the default game is WoW.
		assertTrue(AppDriver.idleUntil(() -> ((TextView) act.findViewById(R.id.role_game)).getText().length() > 0, 10000));
		assertEquals("魔兽世界", ((TextView) act.findViewById(R.id.role_game)).getText().toString());
		return act;
	}

	/** 抽奖落在奖池（按奖品顺序）的第 pick 个权重位置 */
	private static Random landOn(int pick) {
		// Only nextInt(int) is overridden, and it ignores bound. Any draw that uses it therefore
		// gets pick, while the other Random methods still behave normally.
		return new Random() {
			@Override
			public int nextInt(int bound) {
				return pick;
			}
		};
	}

	private static java.util.List<StubStore.Coupon> held(StubStore.User user) {
		java.util.List<StubStore.Coupon> list = new java.util.ArrayList<>();
		for (StubStore.Coupon c : store.coupons()) {
			// Calling equals on user.uuid means a coupon with a null holderUuid is simply not
			// matched.
			if (user.uuid.equals(c.holderUuid)) {
				list.add(c);
			}
		}
		return list;
	}

	private static PopupWindow popup() {
		// This is the latest popup Robolectric has recorded, which may already be dismissed.
		// popupShows therefore also checks isShowing.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static boolean popupShows(String text) {
		PopupWindow p = popup();
		return p != null && p.isShowing() && ViewTexts.of(p.getContentView()).contains(text);
	}

	private static boolean shows(Activity activity, String text) {
		return ViewTexts.of(activity.getWindow().getDecorView()).contains(text);
	}

	private static Fragment content(Activity activity) {
		// The cast assumes a support FragmentActivity, and the page is whatever fragment currently
		// occupies R.id.content.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
	}
}
