/*
 * Robolectric tests for the Discover tab's grid of platform activities and for daily sign-in, run
 * against a local stub server started once per class. Each test adds a fresh stub user and logs in
 * through mainAs, which builds MainActivity. It then clicks through the tabs and follows the
 * activity the app starts next. The sign-in test reads the stub user record directly to check the
 * streak and credit the server stored. It then calls RedDotManager itself, so the server's
 * same-day rule is tested apart from the page's own check.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;

import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RedDotManager;
import com.telralor.game.master.prize.PromotionManager;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.user.UserSignFgt;
import com.telralor.stub.StubStore;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 发现页（平台活动）、每日签到
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	private static StubStore store;
	private static int users;

	@BeforeClass
	public static void startServer() {
		// Store of the server started for this class; tests add users to it and read those same
		// records back after server calls.
		store = AppDriver.startServer().store();
	}

	/** 新用户登录后打开首页 */
	private static Activity mainAs(StubStore.User[] out) {
		// The counter feeds the login id, nickname and phone, so the third user gets phone
		// 13700000003. The time-based part makes ids differ even if the counter repeats.
		String id = "act" + (++users) + System.nanoTime() % 100000;
		StubStore.User u = store.addUser(id, "pw123456", "活动" + users, "137" + String.format("%08d", users));
		// out is optional: a one-slot array lets the caller get the created user back along with
		// the activity.
		if (out != null) {
			out[0] = u;
		}
		assertTrue(AppDriver.loginAs(id, "pw123456"));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 首页数据到达后再换页（首页加载完成时会显示首页）
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 10000);
		return main;
	}

	private static boolean waitShows(Activity activity, String text) {
		// This matches any view whose text merely contains the phrase, which suits texts with an
		// embedded number. mainAs instead checks contains on the text collection itself.
		return AppDriver.idleUntil(() -> ViewTexts.of(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text)), 5000);
	}

	@Test
	public void theDiscoverTabListsThePlatformActivitiesAndOpensDailySignIn() {
		Activity main = mainAs(null);
		main.findViewById(R.id.faxianPageTab).performClick();
		assertTrue(main.findViewById(R.id.faxianPageTab).isSelected());
		// The grid fills asynchronously and must reach exactly four entries; the first entry must
		// carry the daily sign-in command.
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.gridview) != null
				&& ((GridView) main.findViewById(R.id.gridview)).getAdapter() != null
				&& ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount() == 4, 5000));
		assertEquals("cmd_daysign", PromotionManager.getInstance().getItem(0).command);

		GridView grid = main.findViewById(R.id.gridview);
		// 四个活动格子排上屏幕，「请稍候」收起
		assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() == 4
				&& main.findViewById(R.id.waitting_hint).getVisibility() == View.GONE, 5000));
		// The cell is built from the adapter and clicked directly rather than taken from the
		// grid's children, so it relies on the adapter attaching the click handling.
		grid.getAdapter().getView(0, null, grid).performClick();
		Activity sign = AppDriver.followNext(main, 5000);
		assertTrue(((FragmentActivity) sign).getSupportFragmentManager().findFragmentById(R.id.content) instanceof UserSignFgt);
	}

	@Test
	public void signInOnceADayFromThePersonalTab() {
		StubStore.User[] user = new StubStore.User[1];
		Activity main = mainAs(user);
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> main.findViewById(R.id.personal_sign) != null, 5000);
		main.findViewById(R.id.personal_sign).performClick();
		Activity sign = AppDriver.followNext(main, 5000);
		// A new user starts with a streak of 0 days.
		assertTrue(waitShows(sign, "您已连续签到0天"));

		sign.findViewById(R.id.sign_today_btn).performClick();
		assertTrue(waitShows(sign, "您已连续签到1天"));
		// One sign-in sets the stored streak to 1 and awards exactly StubStore.SIGN_CREDIT.
		assertEquals(1, user[0].persistDays);
		assertEquals(StubStore.SIGN_CREDIT, user[0].signCredit);
		assertEquals("签到成功，您已持续签到1天!", ShadowToast.getTextOfLatestToast());

		// 页面拦下第二次签到；服务器也拒绝同一天的第二次
		sign.findViewById(R.id.sign_today_btn).performClick();
		assertEquals("您今天已签过到了!", ShadowToast.getTextOfLatestToast());
		// One-slot holder the callback can write into; null means no answer has arrived yet.
		Boolean[] result = {null};
		RedDotManager.getInstance().signIn(new RedDotManager.SignCallback() {
			// Returning true sends the request to the server even though the page has already
			// refused a second sign-in.
			public boolean canSign() { return true; }
			public void onSignResult(boolean succ) { result[0] = succ; }
			public void onSignInfoResult(boolean succ) { }
		});
		assertTrue(AppDriver.idleUntil(() -> result[0] != null, 5000));
		// The server answers false, and the stored streak and credit stay as they were after the
		// first sign-in.
		assertFalse(result[0]);
		assertEquals(1, user[0].persistDays);
		assertEquals(StubStore.SIGN_CREDIT, user[0].signCredit);
	}
}
