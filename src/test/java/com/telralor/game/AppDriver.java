/*
 * Test helpers that run the app under Robolectric against a local stub server. startServer must
 * run before the Application exists, because it publishes the server URL through a system
 * property. idleUntil drives every wait: it runs due main-looper work and polls a condition, and
 * the login, role, navigation and click helpers all build on it. Navigation takes the intent a
 * screen asked to start and builds that activity with a Robolectric controller, so callers chain
 * followNext from one screen to the next.
 */
package com.telralor.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import com.telralor.game.ui.main.CategoryViewIds;
import com.telralor.game.ui.adapter.PcGameGridAdapter;
import com.telralor.game.ui.adapter.AuctionGridAdapter;
import android.widget.GridView;

import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.welcome.LaunchActivity;
import com.telralor.game.ui.welcome.WelcomeNavActivity;
import com.telralor.game.util.ResponseUtil;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * 测试用：启动 stubs/ 的服务器，驱动主线程消息循环，跟随应用启动的 Activity
 */
public class AppDriver {

	/**
	 * 启动本机服务器并让应用指向它；须在 Application 创建前调用（@BeforeClass）
	 */
	public static StubServer startServer() {
		// Publishes the stub URL as a system property, which has to happen before the Application
		// is created.
		StubServer server = StubServer.start();
		System.setProperty("game.server", server.getBaseUrl());
		return server;
	}

	/**
	 * 处理主线程消息（含延时消息），直到条件成立；超时返回 false
	 */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// The deadline is wall-clock time, but each pass advances the main looper by 100 ms of
		// simulated time, so delayed messages run far sooner than in real time. Each pass also
		// sleeps 20 ms so background work can finish. A 300 ms wait on a condition that is never
		// true therefore makes at most 15 passes, and callers use it as a short settle pause.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The condition is only checked after messages run, so a condition already true on
			// entry still costs one 100 ms idle.
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last check after the deadline, so a condition that became true during the final
		// sleep still counts.
		return condition.getAsBoolean();
	}

	/**
	 * 用应用自己的登录流程（LoginActivity 调用的同一个 CouponHelper.login）登录，成功返回 true
	 */
	public static boolean loginAs(String userId, String password) {
		// A one-element array lets the callback lambda store the code. 0 means no callback yet, so
		// a timeout leaves 0 and the method returns false.
		int[] code = {0};
		GameApp.getLoginManager(null).login(userId, ResponseUtil.encodePassword(password), (resultCode, info, msg) -> code[0] = resultCode);
		idleUntil(() -> code[0] != 0, 10000);
		return code[0] == ApiClient.ResultCallback.CODE_SUCCESS;
	}

	/** 应用自己的取角色请求 (AppSession.fetchRoles)，等它成功 */
	public static void loadRoles() {
		int[] code = {0};
		GameApp.getAccountManager(null).fetchRoles((c, m) -> code[0] = c);
		// Waits for result code 1. Any other code keeps the wait going until the 10 s timeout, and
		// then the assertion fails the test.
		assertTrue(idleUntil(() -> code[0] == 1, 10000));
	}

	/**
	 * 在 steps 运行期间，把 httpsBaseUrl 指向一个对每个请求都回答 body 的本地服务器；之后还原
	 */
	public static void withEveryRequestAnswered(String body, Runnable steps) throws IOException {
		// Port 0 lets the system pick a free loopback port, and backlog 0 uses the default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The root context matches every path. Each exchange gets status 200, with the body's
		// UTF-8 byte length as the content length.
		http.createContext("/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		http.start();
		// The old URL is kept so the finally block can restore it even when steps throws.
		String base = ApiClient.httpsBaseUrl;
		ApiClient.httpsBaseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			steps.run();
		} finally {
			ApiClient.httpsBaseUrl = base;
			http.stop(0);
		}
	}

	/**
	 * 等待 from 启动下一个 Activity 并创建它；超时返回 null
	 */
	public static Activity followNext(Activity from, long timeoutMillis) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// activity is followed once. The lambda keeps the intent for use after the wait.
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
		if (next[0] == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next[0]).setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 从启动页开始，跟随应用启动的每个 Activity（引导页翻到最后一页点开始），直到首页 MainActivity；
	 * reached 记下经过的页面
	 */
	public static Activity startApp(List<Class<?>> reached, long timeoutMillis) {
		// Each pass records the screen and stops at MainActivity; otherwise it follows whatever
		// the screen starts. If a screen starts nothing within the timeout, current becomes null,
		// the loop ends and null is returned.
		Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		while (current != null) {
			reached.add(current.getClass());
			if (current instanceof MainActivity) {
				break;
			}
			if (current instanceof WelcomeNavActivity) {
				ViewPager pager = current.findViewById(R.id.game_welcome_nav);
				// Jumps straight to the last guide page, then lets about 300 ms of messages run
				// before the start button on that page is clicked.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				idleUntil(() -> false, 300);
				current.findViewById(R.id.game_welcome_start).performClick();
			}
			current = followNext(current, timeoutMillis);
		}
		return current;
	}

	/** 给 u 加一个魔兽世界 电信区/白银之手/联盟 的角色 */
	public static void addWowRole(StubStore.User u, String name) {
		StubStore.Role role = new StubStore.Role();
		role.game = "wow";
		role.role = name;
		role.region = "电信区";
		role.server = "白银之手";
		role.zhenying = "联盟";
		// The role goes into the store reached through StubServer.start().
		StubServer.start().store().addRole(u, role);
	}

	/**
	 * 首页游戏区里点标题为 title 的游戏，返回它打开的游戏页
	 */
	public static Activity openGame(Activity main, String title) {
		// The tag containers are searched in this order, and the first tile whose title is exactly
		// equal gets clicked. Grids whose adapter is not a PcGameGridAdapter are skipped.
		for (int tag : new int[]{R.id.game_tag_hot, R.id.game_tag_1, R.id.game_tag_2, R.id.game_tag_3}) {
			GridView grid = main.findViewById(tag).findViewById(R.id.gridview);
			PcGameGridAdapter adapter = grid.getAdapter() instanceof PcGameGridAdapter ? (PcGameGridAdapter) grid.getAdapter() : null;
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (adapter.getItemAt(i) != null && title.equals(adapter.getItemAt(i).title)) {
					grid.performItemClick(null, i, i);
					Activity game = followNext(main, 10000);
					if (game == null) {
						throw new AssertionError(title);
					}
					return game;
				}
			}
		}
		throw new AssertionError("no game tile " + title);
	}

	/**
	 * 游戏页的分类格子里点标题为 title 的分类
	 */
	public static void clickCategory(Activity game, String title) {
		// Every grid id in CategoryViewIds is tried. Ids with no view in this activity are
		// skipped, and the first exact title match is clicked.
		for (int id : CategoryViewIds.gridViewIds) {
			GridView grid = game.findViewById(id);
			AuctionGridAdapter adapter = grid == null ? null : (AuctionGridAdapter) grid.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (adapter.getItemAt(i) != null && title.equals(adapter.getItemAt(i).title)) {
					grid.performItemClick(null, i, i);
					return;
				}
			}
		}
		throw new AssertionError("no category " + title);
	}

	/**
	 * 首页的游戏 → 游戏目录的品类 → 它打开的页面（CategoryItemDetailActivity 等），等到页面的内容建好
	 */
	public static Activity openCategory(Activity main, String gameTitle, String category) {
		// Waits up to 20 s for the game title to show anywhere on the home screen before searching
		// the tiles.
		idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains(gameTitle), 20000);
		Activity game = openGame(main, gameTitle);
		clickCategory(game, category);
		Activity page = followNext(game, 10000);
		if (page == null) {
			throw new AssertionError("category " + category + " opened nothing");
		}
		// Waits up to 3 s for the content fragment and its view, but returns the page even if they
		// never appear.
		idleUntil(() -> content(page) != null && content(page).getView() != null, 3000);
		return page;
	}

	/** 页面 R.id.content 里的 Fragment */
	public static Fragment content(Activity activity) {
		// Works only for FragmentActivity pages; any other activity throws ClassCastException.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * Replaces the EditText's text directly, without key events.
	 */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** 列表（按适配器）中含 text 的一行：等它出现，点它 */
	public static void clickListRow(ListView list, String text) {
		int[] pos = {-1};
		boolean found = idleUntil(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				// Rows are built fresh from the adapter with no recycled view, so rows off screen
				// are found too. A row matches when one of its texts equals text exactly.
				if (ViewTexts.of(list.getAdapter().getView(i, null, list)).contains(text)) {
					pos[0] = i;
					return true;
				}
			}
			return false;
		}, 10000);
		if (!found) {
			throw new AssertionError("no row " + text);
		}
		// The row is rebuilt from the adapter for the click, so it is a new view that is not
		// attached to the list.
		View row = list.getAdapter().getView(pos[0], null, list);
		// A row with its own click listener is clicked directly. Otherwise the list's item click
		// is fired at that position.
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			list.performItemClick(row, pos[0], pos[0]);
		}
		idleUntil(() -> false, 300);
	}

	/** 等到显示 text 的视图出现，点它（或接收点击的最近上层视图；列表行按行点击） */
	public static void clickText(Activity activity, String text) {
		View root = activity.getWindow().getDecorView();
		// Waits up to 10 s. The failure message lists every text on screen.
		if (!idleUntil(() -> findText(root, text) != null, 10000)) {
			throw new AssertionError("no '" + text + "' in " + ViewTexts.of(root));
		}
		View v = findText(root, text);
		// Climbs from the text view toward the root until a view has a click listener. A ListView
		// parent means the view is a list row, so the list's item click is fired instead. If no
		// ancestor listens, the topmost view reached is clicked.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			if (v.getParent() instanceof ListView) {
				ListView list = (ListView) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, pos);
				idleUntil(() -> false, 300);
				return;
			}
			v = (View) v.getParent();
		}
		v.performClick();
		idleUntil(() -> false, 300);
	}

	/** 显示着文字 text 的视图（后加入的优先），没有返回 null */
	public static View findText(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree. The visibility of ancestors above
		// the starting view is not checked.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only an exact match of the whole text counts.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children are tried from last to first, so a view added later, such as an overlay on
			// top of the page, wins over an earlier view with the same text.
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
