/*
 * Robolectric UI tests drive the app's account screens against a StubServer started once for the
 * class, and read its StubStore to check what the screens sent. Robolectric does not launch
 * started activities by itself. So next() takes the activity the current one started, pauses and
 * stops the current one, and builds the new one; finishInto waits for that child to finish,
 * restarts the parent and hands it the child's result. Each screen change in a test pairs these
 * two calls. toastShown clears the latest toast after checking it so that consecutive checks see
 * new messages, and AppDriver supplies app start, login and the idleUntil polling loop.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.login.RegisterActivity;
import com.telralor.game.ui.user.PersonalPageFragment;
import com.telralor.game.util.ResponseUtil;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * 登录/注册/退出，个人中心，个人信息与设置
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Started once for the whole class; tests add their own users with distinct phone numbers
	 * rather than reuse one another's.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = AppDriver.startServer();
	}

	/** 应用启动的下一个页面（含 startActivityForResult 的请求） */
	private static class Started {
		/**
		 * Kept so finishInto can pass it to receiveResult, which matches the result to the
		 * original request.
		 */
		final Intent intent;
		final Activity activity;

		Started(Intent intent, Activity activity) {
			this.intent = intent;
			this.activity = activity;
		}
	}

	private static Started next(Activity from) {
		// A one-element array lets the polling lambda store the intent it found.
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// The wait allows up to 10 s because the start may only follow a network reply.
		AppDriver.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null, 10000);
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), next[0]);
		// Also clears the application-level queue, so later checks of started activities do not
		// see this start again.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// 新页面盖住 from：from 暂停、停止，返回时重新开始（与设备上一样）
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(from);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].intent.getComponent().getClassName());
			// setup() takes the new activity through creation to resumed and visible, as a real
			// launch would.
			return new Started(next[0].intent, Robolectric.buildActivity(cls, next[0].intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 等 child 结束，把它的结果交回 parent */
	private static void finishInto(Activity parent, Started child) {
		// Fails if the child has not called finish within 10 s.
		assertTrue(child.activity.getClass().getSimpleName() + " didn't finish", AppDriver.idleUntil(child.activity::isFinishing, 10000));
		// Restart and start come before the result, and resume comes after it, in the order the
		// platform uses; the parent's onActivityResult therefore runs while it is started but not
		// yet resumed.
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(parent);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(parent);
		shadowOf(parent).receiveResult(child.intent, shadowOf(child.activity).getResultCode(), shadowOf(child.activity).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
		// A condition that is never true just idles the main looper for 200 ms, so work posted by
		// onActivityResult and onResume can run.
		AppDriver.idleUntil(() -> false, 200);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** 等提示出现；看过的提示清掉，下次等的是新的提示 */
	private static boolean toastShown(String text) {
		// The check is on the exact text of the latest toast. The reset afterwards means that the
		// same message shown twice in a row is still detected the second time.
		boolean shown = AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
		ShadowToast.reset();
		return shown;
	}

	private static PersonalPageFragment openPersonalTab(Activity main) {
		click(main, R.id.userPageTab);
		// Idles 300 ms so the tab's fragment transaction can commit before R.id.content is looked
		// up.
		AppDriver.idleUntil(() -> false, 300);
		return (PersonalPageFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String shownIn(Activity activity, int id) {
		return shown(activity.getWindow().getDecorView(), id);
	}

	/** 用应用的 ApiClient 发请求，成功返回 ""，被拒返回消息 */
	private static String post(String url, boolean needLogin) {
		// The wait treats code 0 as no reply yet, so a callback reporting 0 would time out the
		// assertion.
		int[] code = {0};
		String[] msg = {null};
		GameApp.getApiClient(null).post2(url, null, needLogin, (resultCode, resultMsg) -> {
			code[0] = resultCode;
			msg[0] = resultMsg;
		});
		assertTrue(AppDriver.idleUntil(() -> code[0] != 0, 10000));
		// Any code other than success returns the message that came with the callback.
		return code[0] == ApiClient.ResultCallback.CODE_SUCCESS ? "" : msg[0];
	}

	private static String otherThan(String vcode) {
		// Always returns a six-digit code that differs from the real one, so a wrong-code check
		// can never hit the right value by chance.
		return vcode.equals("111111") ? "222222" : "111111";
	}

	/** TipsTextView 的角标文字（不显示时为空） */
	private static String badge(View page, int id) {
		ViewGroup tips = page.findViewById(id);
		// The badge is the last child of the TipsTextView group, and a hidden badge reads as an
		// empty string.
		View badge = tips.getChildAt(tips.getChildCount() - 1);
		return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
	}

	/** 个人中心 → 我的账户 → 退出登录 → 确认 */
	private static void logOut(Activity main) {
		click(main, R.id.personal_login_info_manage);
		Started info = next(main);
		click(info.activity, R.id.app_signout);
		// The confirmation is a PopupWindow rather than a dialog, so it is reached through the
		// application shadow's latest popup.
		PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		confirm.getContentView().findViewById(R.id.confirm_ok).performClick();
		// The account screen finishes itself after logout, and finishInto hands control back to
		// main.
		finishInto(main, info);
	}

	@Test
	public void registerWithTheSmsCodeLogOutThenLogInAgain() {
		// Starts the app and waits up to 20 s for the main activity.
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		PersonalPageFragment personal = openPersonalTab(main);
		View page = personal.getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.personal_unlogin_info_manage).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.personal_login_info_manage).getVisibility());

		// 需要登录的入口：先去登录页，再去注册
		click(main, R.id.personal_login_avatar);
		// Tapping the avatar while logged out opens the login screen first; the tap is replayed
		// after login.
		Started login = next(main);
		assertTrue(login.activity instanceof LoginActivity);
		click(login.activity, R.id.login_register);
		Started register = next(login.activity);
		assertTrue(register.activity instanceof RegisterActivity);

		String phone = "13900000077";
		type(register.activity, R.id.register_phone, phone);
		click(register.activity, R.id.register_get_vcode_btn);
		assertTrue(toastShown("验证码已发送"));
		// Type 1 is the registration code; the find-password flow below reads type 2 and the trade
		// password type 3.
		String vcode = server.store().lastVcode(phone, 1);
		type(register.activity, R.id.register_vcode, vcode);
		type(register.activity, R.id.register_password, "secret77");
		click(register.activity, R.id.register_btn);
		// Register finishes into login, then login finishes into main, unwinding the two screens
		// in reverse order.
		finishInto(login.activity, register);
		finishInto(main, login);

		StubStore.User user = server.store().findUser(phone);
		assertNotNull(user);
		// The store keeps the hash, so the check hashes the plain text through encodePassword.
		assertTrue(server.store().checkPassword(user, ResponseUtil.encodePassword("secret77")));
		assertTrue(GameApp.getLoginManager(null).isLoggedIn());
		// 登录后重放点击：打开头像设置
		Intent replay = shadowOf(main).getNextStartedActivity();
		assertNotNull(replay);
		assertEquals("com.telralor.game.ui.user.PersonalHeadSetFgt", replay.getStringExtra(CommonFragmentActivity.FRAGMENT_CLASS_KEY));
		// The default nickname of a new account ends in the phone number's last four digits, as
		// the expected value shows.
		assertTrue(AppDriver.idleUntil(() -> ("用户0077").equals(shown(page, R.id.personal_nickname)), 5000));
		assertEquals(View.VISIBLE, page.findViewById(R.id.personal_login_info_manage).getVisibility());

		// 退出登录：我的账户 → 退出 → 确认；服务器上的会话结束
		String accid = GameApp.getAccountManager(null).getUserInfo().getAccId();
		String sid = GameApp.getAccountManager(null).getUserInfo().getSid();
		logOut(main);
		// The logout request is asynchronous, so the test polls the store until the session is
		// gone.
		assertTrue(AppDriver.idleUntil(() -> server.store().session(accid, sid) == null, 5000));
		assertFalse(GameApp.getLoginManager(null).isLoggedIn());
		assertEquals(View.VISIBLE, page.findViewById(R.id.personal_unlogin_info_manage).getVisibility());

		// 密码错误被拒，提示服务器的消息；再用正确的密码登录
		click(main, R.id.personal_unlogin_info_manage);
		Started again = next(main);
		type(again.activity, R.id.login_user_id, phone);
		type(again.activity, R.id.login_password, "wrong77");
		click(again.activity, R.id.login_btn);
		assertTrue(toastShown("账号或密码错误"));
		// A rejected login keeps the login screen open for another attempt.
		assertFalse(again.activity.isFinishing());
		type(again.activity, R.id.login_password, "secret77");
		click(again.activity, R.id.login_btn);
		finishInto(main, again);
		assertTrue(GameApp.getLoginManager(null).isLoggedIn());
		assertEquals(View.VISIBLE, page.findViewById(R.id.personal_login_info_manage).getVisibility());
		assertEquals("用户0077", shown(page, R.id.personal_nickname));
	}

	@Test
	public void personalTabShowsTheNameAndTheBadgeCountsAndSwitchesTheShop() {
		StubStore store = server.store();
		StubStore.User seller = store.addUser("shop78", "shop7878", "小七商行", "13900000078");
		seller.seller = true;
		StubStore.User buyer = store.findUser("buyer01");
		// The seller gets one order waiting to be processed and one waiting for confirmation. The
		// third order has the seller as buyer, so it counts toward the player's wait-to-pay badge
		// instead.
		store.addOrder(buyer, seller, "金币 1000", 1);          // 待处理
		store.addOrder(buyer, seller, "金币 2000", 2).taken = true;    // 待确认
		store.addOrder(seller, buyer, "点卡", 0);               // 自己买的，待付款
		// A message from the buyer to the seller gives the message badge its count of 1.
		StubStore.Message msg = new StubStore.Message();
		msg.sendUuid = buyer.uuid;
		msg.receiveUuid = seller.uuid;
		msg.orderNo = "";
		msg.content = "请尽快发货";
		store.addMessage(msg);

		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("shop78", "shop7878"));
		View page = openPersonalTab(main).getView();
		assertEquals("小七商行", shown(page, R.id.personal_nickname));
		// The badges load after login; waiting on one lets the others be read directly.
		assertTrue("badges", AppDriver.idleUntil(() -> badge(page, R.id.player_order_wait_pay).equals("1"), 5000));
		assertEquals("1", badge(page, R.id.order_seller_wait_process));
		assertEquals("1", badge(page, R.id.order_seller_wait_confirm));
		// No order is in the deliver state, so that badge stays hidden and reads as empty.
		assertEquals("", badge(page, R.id.order_seller_wait_deliver));
		assertEquals("1", badge(page, R.id.personal_msg));

		// 商家主页：营业开关关掉后服务器记下暂停营业
		click(main, R.id.seller_manage_linarlayout);
		assertEquals(View.VISIBLE, page.findViewById(R.id.seller_detail_info_ll).getVisibility());
		assertEquals("营业状态[营业中]", shown(page, R.id.onsale_mode_des));
		click(main, R.id.onsale_mode_switch_btn);
		assertTrue(AppDriver.idleUntil(() -> "营业状态[暂停营业]".equals(shown(page, R.id.onsale_mode_des)), 5000));
		assertFalse(seller.shopActive);
		// The app's copy of the studio keeps shopActive as an int, and 0 means paused.
		assertTrue(GameApp.getAccountManager(null).getUserInfo().studio.shopActive == 0);
	}

	@Test
	public void changeTheNicknameAndTheLoginPasswordThenComeBackLoggedInAfterARestart() {
		StubStore.User user = server.store().addUser("13900000079", "pass7979", "老七", "13900000079");
		user.qq = "797979";
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("13900000079", "pass7979"));
		View page = openPersonalTab(main).getView();

		// 我的账户 → 完善个人信息：改昵称
		click(main, R.id.personal_login_info_manage);
		Started info = next(main);
		// The row's click listener is set only once the screen has loaded the profile, so the test
		// waits for it.
		assertTrue(AppDriver.idleUntil(() -> info.activity.findViewById(R.id.personal_basics_info_ll).hasOnClickListeners(), 5000));
		click(info.activity, R.id.personal_basics_info_ll);
		// Seeing the store's QQ value in the form shows that the edit page was filled from the
		// server.
		assertTrue(AppDriver.idleUntil(() -> info.activity.findViewById(R.id.personal_qq) != null
				&& "797979".equals(((EditText) info.activity.findViewById(R.id.personal_qq)).getText().toString()), 5000));
		type(info.activity, R.id.personal_nickname, "七哥");
		click(info.activity, R.id.btn_ok);
		assertTrue(toastShown("更新成功"));
		assertEquals("七哥", user.nickname);
		assertTrue(AppDriver.idleUntil(() -> info.activity.findViewById(R.id.personal_nickname_tv) != null
				&& "七哥".equals(((TextView) info.activity.findViewById(R.id.personal_nickname_tv)).getText().toString()), 5000));

		// 修改登录密码
		click(info.activity, R.id.personal_modify_login_password_ll);
		// The password fields are EditDelCtrl views rather than EditText, so they are set through
		// EditDelCtrl's own setText.
		AppDriver.idleUntil(() -> info.activity.findViewById(R.id.old_pswd) != null, 3000);
		((EditDelCtrl) info.activity.findViewById(R.id.old_pswd)).setText("pass7979");
		((EditDelCtrl) info.activity.findViewById(R.id.new_pswd)).setText("newpass79");
		click(info.activity, R.id.btn_ok);
		assertTrue(toastShown("修改成功"));
		assertTrue(server.store().checkPassword(user, ResponseUtil.encodePassword("newpass79")));
		// The account screen stays open after the change, so the test finishes it before
		// unwinding.
		info.activity.finish();
		finishInto(main, info);
		assertEquals("七哥", shown(page, R.id.personal_nickname));

		// 退出后用新密码登录（登录页默认记住自动登录）
		logOut(main);
		click(main, R.id.personal_unlogin_info_manage);
		Started login = next(main);
		type(login.activity, R.id.login_user_id, "13900000079");
		type(login.activity, R.id.login_password, "newpass79");
		click(login.activity, R.id.login_btn);
		finishInto(main, login);
		assertTrue(GameApp.getLoginManager(null).isLoggedIn());

		// 重新启动：欢迎页自动登录，个人中心显示已登录
		((GameApp) RuntimeEnvironment.getApplication()).onCreate();
		assertFalse(GameApp.getLoginManager(null).isLoggedIn());
		Activity second = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(GameApp.getLoginManager(null).isLoggedIn());
		View secondPage = openPersonalTab(second).getView();
		assertEquals(View.VISIBLE, secondPage.findViewById(R.id.personal_login_info_manage).getVisibility());
		assertEquals("七哥", shown(secondPage, R.id.personal_nickname));
	}

	@Test
	public void profileRowsSaveTheWithdrawInfoTheTradePasswordAndTheAvatar() {
		StubStore.User user = server.store().addUser("13900000082", "pass8282", "八二", "13900000082");
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("13900000082", "pass8282"));
		openPersonalTab(main);

		click(main, R.id.personal_login_info_manage);
		Started info = next(main);
		// The rows only get click listeners once the profile has loaded.
		assertTrue(AppDriver.idleUntil(() -> info.activity.findViewById(R.id.personal_withdraw_info_ll).hasOnClickListeners(), 5000));

		// 取现信息：身份证号不对被拒；保存后不能再改
		click(info.activity, R.id.personal_withdraw_info_ll);
		AppDriver.idleUntil(() -> info.activity.findViewById(R.id.withdraw_real_name) != null, 3000);
		type(info.activity, R.id.withdraw_real_name, "王八二");
		type(info.activity, R.id.withdraw_idcard, "1234");
		click(info.activity, R.id.btn_ok);
		// A too-short ID number is refused with this toast, and the store's idcard is only set
		// after the second attempt.
		assertTrue(toastShown("身份证号码不正确!"));
		type(info.activity, R.id.withdraw_idcard, "110101199001010082");
		click(info.activity, R.id.btn_ok);
		assertTrue(toastShown("保存成功"));
		assertEquals("王八二", user.realName);
		assertEquals("110101199001010082", user.idcard);
		assertTrue(AppDriver.idleUntil(() -> info.activity.findViewById(R.id.withdraw_info_tv) != null
				&& "取现信息已添加".equals(shownIn(info.activity, R.id.withdraw_info_tv)), 5000));

		// 提现密码：短信验证码（类型 3）+ 新密码
		click(info.activity, R.id.personal_modify_pay_password_ll);
		AppDriver.idleUntil(() -> info.activity.findViewById(R.id.get_verification_code_btn) != null, 3000);
		click(info.activity, R.id.get_verification_code_btn);
		assertTrue(AppDriver.idleUntil(() -> server.store().lastVcode("13900000082", 3) != null, 5000));
		// Type 3 is the SMS code type used for the trade password.
		type(info.activity, R.id.verification_tv, server.store().lastVcode("13900000082", 3));
		((EditDelCtrl) info.activity.findViewById(R.id.new_withdraw_pswd)).setText("trade82");
		click(info.activity, R.id.btn_ok);
		assertTrue(toastShown("修改成功"));
		// The store keeps the trade hash in lower case, so the expected value is lowered as well.
		assertEquals(ResponseUtil.encodePassword("trade82").toLowerCase(), user.tradePasswordMd5);
		info.activity.finish();
		finishInto(main, info);

		// 头像：选第 5 个
		click(main, R.id.personal_login_avatar);
		Started head = next(main);
		android.widget.GridView grid = head.activity.findViewById(R.id.head_gridview);
		// Waits until the grid holds more than five children, so that index 5 exists.
		AppDriver.idleUntil(() -> grid.getChildCount() > 5, 3000);
		// A positive height shows the cell was laid out before it is clicked.
		assertTrue(grid.getChildAt(5).findViewById(R.id.head_iv).getHeight() > 0);
		grid.getChildAt(5).findViewById(R.id.head_iv).performClick();
		click(head.activity, R.id.select_head_ok_btn);
		assertTrue(toastShown("更新头像成功!"));
		assertEquals("head_5", user.head);
		finishInto(main, head);
		assertEquals("head_5", GameApp.getAccountManager(null).getUserInfo().headImage);
		ImageView avatar = main.findViewById(R.id.personal_login_avatar);
		// The avatar's drawable must come from the head_5 resource that matches the saved name.
		assertEquals(R.drawable.head_5, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsShowTheVersionTheServicePageTheErrorLogAndTheDebugSwitchLogsOut() {
		// 内测版（debug 构建）才有线上/线下切换
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("buyer01", "buyer123"));
		openPersonalTab(main);
		// Adds an entry so that the error log screen has something to show.
		GameApp.getErrorLogger(null).append("网络超时");

		click(main, R.id.personal_set_ll);
		Started set = next(main);
		// The "(内测版)" suffix follows from the debuggable flag set above.
		assertEquals("当前版本：3.0.5(内测版)", shownIn(set.activity, R.id.app_current_version));
		click(set.activity, R.id.app_about);
		Intent page = shadowOf(set.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The about row opens the service page outside the app with ACTION_VIEW.
		assertEquals(ApiClient.staticBaseUrl + "/app_html/service.html", page.getDataString());

		click(set.activity, R.id.app_errorinfo_ll);
		assertTrue(AppDriver.idleUntil(() -> set.activity.findViewById(R.id.error_info) != null
				&& shownIn(set.activity, R.id.error_info).endsWith("网络超时\n"), 3000));
		// Back returns from the error log to the settings screen, where the mode switch lives.
		set.activity.onBackPressed();
		AppDriver.idleUntil(() -> set.activity.findViewById(R.id.online_mode_switch_btn) != null, 3000);

		assertEquals("线上模式[已开启]", shownIn(set.activity, R.id.online_mode_des));
		click(set.activity, R.id.online_mode_switch_btn);
		// Switching modes logs out and later starts the login screen, which is checked below.
		assertTrue(toastShown("已切换成线下模式, 应用3s后将自动重启生效"));
		assertTrue(GameApp.isOfflineMode());
		String accid = GameApp.getAccountManager(null).getUserInfo().getAccId();
		String sid = GameApp.getAccountManager(null).getUserInfo().getSid();
		Intent[] login = new Intent[1];
		// Polls because the login screen is started only after a delay.
		assertTrue(AppDriver.idleUntil(() -> (login[0] = shadowOf(set.activity).getNextStartedActivity()) != null, 10000));
		assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
		assertFalse(GameApp.getLoginManager(null).isLoggedIn());
		assertEquals(null, server.store().session(accid, sid));
	}

	@Test
	public void registerAndFindPasswordRefuseAMissingOrWrongSmsCode() {
		// This test starts from the login screen directly rather than from the app's main screen.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_register);
		Started register = next(login);
		type(register.activity, R.id.register_phone, "13900000080");
		click(register.activity, R.id.register_get_vcode_btn);
		assertTrue(toastShown("验证码已发送"));
		type(register.activity, R.id.register_password, "secret80");
		click(register.activity, R.id.register_btn);
		// An empty code is refused before the wrong-code case is tried.
		assertTrue(toastShown("请输入验证码"));
		type(register.activity, R.id.register_vcode, otherThan(server.store().lastVcode("13900000080", 1)));
		click(register.activity, R.id.register_btn);
		assertTrue(toastShown("验证码错误"));
		// Neither failure created an account.
		assertEquals(null, server.store().findUser("13900000080"));

		// 忘记密码：错误的验证码不改密码，正确的验证码设置新密码并登录
		StubStore.User user = server.store().addUser("13900000081", "old8181", "八一", "13900000081");
		click(login, R.id.login_find_password);
		Started find = next(login);
		type(find.activity, R.id.register_phone, "13900000081");
		click(find.activity, R.id.register_get_vcode_btn);
		assertTrue(toastShown("验证码已发送"));
		String vcode = server.store().lastVcode("13900000081", 2);
		type(find.activity, R.id.register_vcode, otherThan(vcode));
		type(find.activity, R.id.register_password, "new8181");
		click(find.activity, R.id.register_btn);
		assertTrue(toastShown("验证码错误"));
		// The wrong code left the old password in place.
		assertTrue(server.store().checkPassword(user, ResponseUtil.encodePassword("old8181")));
		type(find.activity, R.id.register_vcode, vcode);
		click(find.activity, R.id.register_btn);
		finishInto(login, find);
		// After the reset the app logs in, and the login screen closes with RESULT_LOGIN.
		assertTrue(login.isFinishing());
		assertEquals(LoginActivity.RESULT_LOGIN, shadowOf(login).getResultCode());
		assertTrue(server.store().checkPassword(user, ResponseUtil.encodePassword("new8181")));
		assertEquals("13900000081", GameApp.getAccountManager(null).getUserInfo().getUserId());
	}

	@Test
	public void aRequestThatNeedsLoginIsRefusedWithoutALiveSession() {
		String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/user_tips2";
		// 未登录时应用自己不发；不带 accid/sid 发出去，服务器拒绝
		assertEquals("未登录", post(url, true));
		assertEquals("请先登录", post(url, false));
		assertTrue(AppDriver.loginAs("buyer01", "buyer123"));
		// With a live session the request succeeds, and post returns the empty string.
		assertEquals("", post(url, true));
		// 会话在服务器上结束（如在别处退出）后，同样被拒
		server.store().logout(GameApp.getAccountManager(null).getUserInfo().getSid());
		assertEquals("请先登录", post(url, true));
	}

	@Test
	public void withoutAutoLoginTheNextStartIsLoggedOut() {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("worker01", "worker123"));
		openPersonalTab(main);
		click(main, R.id.personal_login_info_manage);
		Started info = next(main);
		assertTrue(AppDriver.idleUntil(() -> info.activity.findViewById(R.id.personal_auto_login_ll).hasOnClickListeners(), 5000));
		// Auto-login is on by default after logging in.
		assertTrue(((CheckBox) info.activity.findViewById(R.id.personal_auto_login_cb)).isChecked());
		click(info.activity, R.id.personal_auto_login_ll);
		assertFalse(((CheckBox) info.activity.findViewById(R.id.personal_auto_login_cb)).isChecked());

		((GameApp) RuntimeEnvironment.getApplication()).onCreate();
		Activity second = AppDriver.startApp(new ArrayList<>(), 20000);
		assertFalse(GameApp.getLoginManager(null).isLoggedIn());
		View page = openPersonalTab(second).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.personal_unlogin_info_manage).getVisibility());
	}

	@Test
	public void personalTabRowsOpenTheirScreens() {
		StubStore.User seller = server.store().addUser("shop83", "shop8383", "八三商行", "13900000083");
		seller.seller = true;
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("shop83", "shop8383"));
		openPersonalTab(main);
		// Clears starts queued during login, so the loop reads only the starts caused by its own
		// clicks.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Each row pairs a view id with the simple name of the fragment or activity it should
		// open.
		Object[][] rows = {
				{R.id.personal_login_avatar, "PersonalHeadSetFgt"},
				{R.id.personal_login_info_manage, "PersonalInfoManageFgt"},
				{R.id.personal_set_ll, "PersonalSetFgt"},
				{R.id.personal_asset, "BalanceActivity"},
				{R.id.personal_my_discount_card, "MyDiscountCardsViewPageFgt"},
				{R.id.personal_my_prize, "MyPrizesView"},
				{R.id.personal_open_bussiness, "OpenBussinessFuctionsFrag"},
				{R.id.personal_msg, "PersonalMsgFgt"},
				{R.id.personal_sign, "UserSignFgt"},
				{R.id.personal_benefit, "UserBenefitsFrag"},
				{R.id.player_order_wait_pay, "PlayerOrderActivity"},
				{R.id.personal_role_mage_ll, "ManageGameRoleActivity"},
				{R.id.order_seller_wait_process, "SellerOrderActivity"},
				{R.id.seller_dd_ll, "SellerDDActivity"},
				{R.id.seller_product_publish_ll, "CreateSellerProductActivity"},
				{R.id.seller_product_manager_ll, "ProductManagerActivity"},
				{R.id.seller_join_bd_ll, "JoinBDFragment"},
				{R.id.promotioner_linarlayout, "PromotionerPageFragment"},
				{R.id.worker_jiedan, "SelectGameForPaojieDanFrag"},
				{R.id.help_linearlayout, "SelectUserForHelpFrag"},
				{R.id.personal_conatct_us_ll, "ContactUsFgt"},
		};
		for (Object[] row : rows) {
			click(main, (Integer) row[0]);
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertNotNull(String.valueOf(row[1]), opened);
			// Fragment screens run inside CommonFragmentActivity and name their fragment in an
			// extra; plain activities are identified by their component class.
			String fragment = opened.getStringExtra(CommonFragmentActivity.FRAGMENT_CLASS_KEY);
			String name = fragment != null ? fragment : opened.getComponent().getClassName();
			// Only the part after the last dot is compared with the expected simple name.
			assertEquals(row[1], name.substring(name.lastIndexOf('.') + 1));
		}
	}
}
