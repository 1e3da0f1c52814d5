/*
 * Boots the app under Robolectric against the server AppDriver starts once for the class, and
 * checks startup. The tests cover the activity chain on first and second start, the home games and
 * notices, the no-network error panel and its refresh, fetching notices from an answer without
 * items, and the refusal of a badly signed request. AppDriver starts the app, records the
 * activities it passes through and polls the looper until a condition holds or a timeout runs out.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.NoticeManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.welcome.LaunchActivity;
import com.telralor.game.ui.welcome.WelcomeActivity;
import com.telralor.game.ui.welcome.WelcomeNavActivity;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 应用启动到首页；第二次启动不再显示引导页；没有网络时显示错误面板，刷新重试；签名错误的请求被拒
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	@Test
	public void firstStartShowsTheGuideThenTheHomeTabWithTheServersGamesAndNotices() {
		List<Class<?>> reached = new ArrayList<>();
		// reached collects, in order, each activity class the app passes through until the home
		// screen.
		Activity main = AppDriver.startApp(reached, 20000);
		assertEquals(Arrays.asList(LaunchActivity.class, WelcomeActivity.class, WelcomeNavActivity.class, MainActivity.class), reached);

		boolean shown = AppDriver.idleUntil(() -> {
			List<String> texts = ViewTexts.of(main.getWindow().getDecorView());
			return texts.contains("魔兽世界") && texts.contains("英雄联盟") && texts.contains("地下城与勇士");
		}, 20000);
		assertTrue("home tab texts: " + ViewTexts.of(main.getWindow().getDecorView()), shown);
		// Waits until notice group 2 has loaded and contains the platform notice title.
		assertTrue(AppDriver.idleUntil(() -> NoticeManager.getInstance().getNoticeGroup(2) != null
				&& NoticeManager.getInstance().getNoticeGroup(2).getTitles().contains("交易请认准平台担保"), 10000));
		// 公告栏和首页一样宽，放得下整条公告
		TextView ticker = main.findViewById(R.id.broadcast_tv);
		// The ticker passes once its width is at least the measured width of the whole notice in
		// its own paint.
		assertTrue(AppDriver.idleUntil(() -> ticker.getWidth() >= ticker.getPaint().measureText("交易请认准平台担保"), 5000));
	}

	@Test
	public void secondStartSkipsTheGuidePages() {
		AppDriver.startApp(new ArrayList<>(), 20000);
		// 重新启动进程：服务重新创建，保存的设置保留
		((GameApp) RuntimeEnvironment.getApplication()).onCreate();
		List<Class<?>> second = new ArrayList<>();
		AppDriver.startApp(second, 20000);
		// After the simulated restart the chain still ends at MainActivity, but the guide is not
		// shown again.
		assertEquals(MainActivity.class, second.get(second.size() - 1));
		assertFalse(second.contains(WelcomeNavActivity.class));
	}

	@Test
	public void withoutNetworkTheHomeShowsTheErrorPanelAndRefreshRetries() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline part.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// MainActivity is built directly, skipping the launch chain, so it starts with no network.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.data_error_info_ll).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.content).getVisibility());

		// With the network back, pressing refresh must show the content and hide the error panel.
		shadowOf(cm).setActiveNetworkInfo(connected);
		main.findViewById(R.id.refresh).performClick();
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.content).getVisibility() == View.VISIBLE
				&& ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 20000));
		assertEquals(View.GONE, main.findViewById(R.id.data_error_info_ll).getVisibility());
	}

	/** 取公告的回答成功但不带 items（没有公告）：取公告照样告诉调用者结束了 */
	@Test
	public void noticesAnswerWithoutItemsStillFinishes() throws Exception {
		// A one-element array, so the listener can set it from inside the anonymous class.
		boolean[] finished = {false};
		// During the block every request gets a success answer with no items; the wait runs
		// inside, while that answer is still in force.
		AppDriver.withEveryRequestAnswered("{\"status\":1}", () -> {
			NoticeManager.getInstance().fetchNotices(new NoticeManager.NoticeListener() {
				@Override
				public void onNoticeReady(String title, String message) {
				}

				@Override
				public void onFinished() {
					finished[0] = true;
				}
			});
			assertTrue(AppDriver.idleUntil(() -> finished[0], 10000));
		});
	}

	@Test
	public void wronglySignedRequestIsRefused() {
		ParamList params = new ParamList();
		// 预先放入一个错误的签名，服务器按签名规则校验失败
		params.addParam("data_sign", "0123456789abcdef0123456789abcdef");
		// Holders the callback fills in; a code still at 0 means it has not run yet.
		int[] code = {0};
		String[] msg = {null};
		GameApp.getApiClient(null).post2(ApiClient.httpsBaseUrl + "/mall/index.php/mall/mall_message2", params, false,
				(resultCode, resultMsg) -> {
					code[0] = resultCode;
					msg[0] = resultMsg;
				});
		assertTrue(AppDriver.idleUntil(() -> code[0] != 0, 10000));
		assertEquals(ApiClient.ResultCallback.CODE_FAILURE, code[0]);
		assertEquals("签名错误", msg[0]);
	}
}
