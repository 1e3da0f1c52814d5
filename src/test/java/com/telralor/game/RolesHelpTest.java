/*
 * Robolectric tests that drive the app from the personal tab against a stub server, covering game
 * roles (adding PC roles, choosing a default, deleting, refusing unknown servers and duplicates),
 * profession choice, help articles, contact-us service checks, feedback and seller messages. The
 * StubStore is shared by all tests in the class, so each test logs in its own fresh user through
 * personalTab. Tests click views, take the next started activity with AppDriver.followNext, and
 * wait with AppDriver.idleUntil before asserting on both the UI and the store. Where a page
 * finishes with a result, it is passed back to the opener by hand with receiveResult.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.user.player.AddZhuanYeFragment;
import com.telralor.game.ui.user.player.gamerole.CreateRoleFrag;
import com.telralor.game.ui.user.player.gamerole.ManageGameRoleActivity;
import com.telralor.stub.StubStore;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 游戏角色（建、设默认、删、选区服）；帮助、联系我们、客服、反馈、消息
 */
@RunWith(RobolectricTestRunner.class)
public class RolesHelpTest {

	/**
	 * Set once in startServer and read by every test to seed data and check what the app sent.
	 */
	private static StubStore store;
	/**
	 * Per-class counter bumped by each personalTab call, so ids, nicknames and phone numbers
	 * differ between tests.
	 */
	private static int users;

	@BeforeClass
	public static void startServer() {
		// Starts the stub server once for the whole class and keeps its store.
		store = AppDriver.startServer().store();
	}

	/** 新用户登录后打开个人页 */
	private static Activity personalTab(StubStore.User[] out) {
		// The counter plus nanoTime mod 100000 keeps ids apart across runs; the third call gives
		// "rh3" followed by up to five digits.
		String id = "rh" + (++users) + System.nanoTime() % 100000;
		// The phone number is "139" plus the counter padded to eight digits, so users=3 gives
		// "13900000003".
		StubStore.User u = store.addUser(id, "pw123456", "玩家" + users, "139" + String.format("%08d", users));
		// Callers that need no user pass null; otherwise the user comes back through out[0],
		// because the return value is the activity.
		if (out != null) {
			out[0] = u;
		}
		// Logs in before MainActivity is built.
		assertTrue(AppDriver.loginAs(id, "pw123456"));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 首页数据到达后再换到个人页（首页加载完成时会显示首页）
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 10000);
		// Switches to the personal tab.
		main.findViewById(R.id.userPageTab).performClick();
		// Waits up to 5 s until the role-management entry is present, since later steps click it.
		AppDriver.idleUntil(() -> main.findViewById(R.id.personal_role_mage_ll) != null, 5000);
		return main;
	}

	/**
	 * Returns the fragment currently in the R.id.content container; the activity must be a
	 * FragmentActivity.
	 */
	private static android.support.v4.app.Fragment page(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Matches a whole text of a view, unlike waitShows, which matches substrings.
	 */
	private static boolean shows(Activity activity, String text) {
		return ViewTexts.of(activity.getWindow().getDecorView()).contains(text);
	}

	/** 在角色管理页点添加，填写 PC 角色并提交；返回创建页（已结束或仍在显示） */
	private static Activity addRole(Activity manage, String name, String region, String server) {
		// Opens the create-role page from the role-management page.
		manage.findViewById(R.id.app_game_role_btn).performClick();
		Activity create = AppDriver.followNext(manage, 5000);
		// The PC form is expected here; mobile games use another fragment.
		assertTrue(page(create) instanceof CreateRoleFrag);
		// The condition is never true, so this just runs the looper for 300 ms to let the form
		// settle.
		AppDriver.idleUntil(() -> false, 300);
		type(create, R.id.role_name, name);
		type(create, R.id.role_game_region, region);
		type(create, R.id.role_game_server, server);
		// Submits the form, then waits up to 3 s; a refused role leaves the page open.
		create.findViewById(R.id.role_create_btn).performClick();
		AppDriver.idleUntil(create::isFinishing, 3000);
		// Only on success is the result code passed back to the management page, so it refreshes
		// its list.
		if (create.isFinishing()) {
			shadowOf(manage).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), null);
			AppDriver.idleUntil(() -> false, 200);
		}
		// Returned so callers can check isFinishing, for example to tell a refused duplicate.
		return create;
	}

	private static Activity openRoles(StubStore.User[] user) {
		Activity main = personalTab(user);
		// Opens role management from the personal tab.
		main.findViewById(R.id.personal_role_mage_ll).performClick();
		Activity manage = AppDriver.followNext(main, 5000);
		assertTrue(manage instanceof ManageGameRoleActivity);
		return manage;
	}

	private static ListView roleList(Activity manage) {
		// populateItems lays out the rows so getChildCount and getChildAt see them.
		ListView list = manage.findViewById(R.id.mangrole_roles_lv);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void addRolesFromThePersonalTabThenMakeOneDefaultAndDeleteTheOther() {
		StubStore.User[] user = new StubStore.User[1];
		Activity manage = openRoles(user);
		addRole(manage, "剑圣", "电信区", "白银之手");
		addRole(manage, "法师", "网通区", "冰风岗");
		// The store keeps roles in creation order, so index 0 is the first one added.
		List<StubStore.Role> stored = store.roles(user[0]);
		assertEquals(2, stored.size());
		assertEquals("剑圣", stored.get(0).role);
		assertEquals("冰风岗", stored.get(1).server);

		ListView list = roleList(manage);
		assertEquals(2, list.getChildCount());
		// A row shows server and region joined by a slash, here "冰风岗/网通区".
		assertTrue(ViewTexts.of(list).contains("冰风岗/网通区"));
		// 新建的角色成为默认；改回第一个
		assertEquals("法师", GameApp.getAccountManager(null).getSelectedRole("wow", null).role);
		// Clicks the set-default control on the first row (剑圣).
		list.getChildAt(0).findViewById(R.id.set_default_role_ctrl).performClick();
		assertEquals("剑圣", GameApp.getAccountManager(null).getSelectedRole("wow", null).role);

		// The list is repopulated before taking row 1 (法师); deleting needs the confirm popup.
		roleList(manage).getChildAt(1).findViewById(R.id.del_role_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.confirm_ok).performClick();
		// Deletion reaches the store first, then the local account manager's role list.
		assertTrue(AppDriver.idleUntil(() -> store.roles(user[0]).size() == 1, 5000));
		assertEquals("剑圣", store.roles(user[0]).get(0).role);
		assertTrue(AppDriver.idleUntil(() -> GameApp.getAccountManager(null).getRoles("wow").size() == 1, 5000));

		// 重新登录后从服务器取回角色
		GameApp.getLoginManager(null).logout();
		// After logging in again, the default role comes back from the server, not from the
		// earlier local choice.
		assertTrue(AppDriver.loginAs(user[0].userid, "pw123456"));
		assertTrue(AppDriver.idleUntil(() -> GameApp.getAccountManager(null).getRoles("wow") != null, 5000));
		assertEquals("剑圣", GameApp.getAccountManager(null).getSelectedRole("wow", null).role);
	}

	@Test
	public void theFirstRoleBecomesDefaultWhileTheDefaultOneIsBelowTheScreen() {
		StubStore.User[] user = new StubStore.User[1];
		Activity main = personalTab(user);
		// Eight roles are added straight into the store, then loadRoles pulls them into the
		// account manager.
		for (int i = 1; i <= 8; i++) {
			AppDriver.addWowRole(user[0], "角色" + i);
		}
		AppDriver.loadRoles();
		List<RoleInfo.RoleDetail> roles = GameApp.getAccountManager(null).getRoles("wow");
		// 上次选的默认角色是最后一个，在列表一屏之下
		GameApp.getAccountManager(null).setDefaultRole("wow", roles.get(7).key);
		main.findViewById(R.id.personal_role_mage_ll).performClick();
		Activity manage = AppDriver.followNext(main, 5000);
		ListView list = manage.findViewById(R.id.mangrole_roles_lv);
		assertTrue(AppDriver.idleUntil(() -> list.getChildCount() > 0, 5000));
		// Confirms the default row is not laid out, so the first row is clicked while the default
		// is off screen.
		assertTrue(list.getLastVisiblePosition() < 7);
		list.getChildAt(0).findViewById(R.id.set_default_role_ctrl).performClick();
		assertEquals("角色1", GameApp.getAccountManager(null).getSelectedRole("wow", null).role);
	}

	@Test
	public void retypingTheGameNameKeepsTheRolesOfTheGame() {
		StubStore.User[] user = new StubStore.User[1];
		Activity main = personalTab(user);
		AppDriver.addWowRole(user[0], "猎人");
		AppDriver.loadRoles();
		main.findViewById(R.id.personal_role_mage_ll).performClick();
		Activity manage = AppDriver.followNext(main, 5000);
		// Typing a prefix and then the full name must not drop the wow roles.
		type(manage, R.id.role_game_name, "魔兽");
		type(manage, R.id.role_game_name, "魔兽世界");
		assertEquals(1, roleList(manage).getChildCount());
		assertEquals(1, GameApp.getAccountManager(null).getRoles("wow").size());
		// 没有角色的游戏，再改名字
		type(manage, R.id.role_game_name, "和平精英");
		type(manage, R.id.role_game_name, "和平");
		assertEquals(0, roleList(manage).getChildCount());
	}

	@Test
	public void aRoleOnAnUnknownServerOrASecondSameRoleIsRefused() {
		StubStore.User[] user = new StubStore.User[1];
		Activity manage = openRoles(user);
		// An unknown server stores nothing.
		addRole(manage, "盗贼", "电信区", "不存在的服");
		assertEquals(0, store.roles(user[0]).size());

		// The first 死亡之翼 role is stored; the identical second one is refused with a toast and its
		// page stays open.
		addRole(manage, "盗贼", "电信区", "死亡之翼");
		Activity again = addRole(manage, "盗贼", "电信区", "死亡之翼");
		assertFalse(again.isFinishing());
		assertEquals("角色已经存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.roles(user[0]).size());
	}

	@Test
	public void aChosenProfessionStaysWithItsSkillWhenTheRowIsReused() {
		// Hosts the profession fragment alone in CommonFragmentActivity.
		Activity page = Robolectric.buildActivity(CommonFragmentActivity.class, CommonFragmentActivity.createIntent(
				RuntimeEnvironment.getApplication(), AddZhuanYeFragment.class.getName())).setup().get();
		ListView list = page.findViewById(R.id.role_zhuanye_lv);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// Chooses row 0 (采矿) as the first profession.
		list.performItemClick(row, 0, 0);
		// 滚动后这一行的视图给“裁缝”再用：不显示选中；点它选为第二个专业
		row = list.getAdapter().getView(6, row, list);
		assertFalse(row.findViewById(R.id.role_zhuanye_select_image).isSelected());
		list.performItemClick(row, 6, 6);
		// Two professions end the page, returned as ZhuanYe1 and ZhuanYe2.
		assertTrue(page.isFinishing());
		assertEquals("采矿", shadowOf(page).getResultIntent().getStringExtra("ZhuanYe1"));
		assertEquals("裁缝", shadowOf(page).getResultIntent().getStringExtra("ZhuanYe2"));
	}

	/** 列表中文字含 text 的一行：点它 */
	private static void clickRow(ListView list, String text) {
		// Repopulates on each poll because rows arrive asynchronously; the text is the failure
		// message.
		assertTrue(text, AppDriver.idleUntil(() -> {
			shadowOf(list).populateItems();
			return rowOf(list, text) >= 0;
		}, 5000));
		int pos = rowOf(list, text);
		// Builds a fresh row view and clicks it, using the position as the id too.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/** 最上面一页的列表（打开的页面叠在下面的页面上） */
	private static ListView topList(Activity activity) {
		// Looks up R.id.product_game_lv in the view of whatever fragment is now in the content
		// container.
		return page(activity).getView().findViewById(R.id.product_game_lv);
	}

	private static int rowOf(ListView list, String text) {
		// Builds every row through the adapter and returns the first position whose texts include
		// text, or -1.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (ViewTexts.of(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean waitShows(Activity activity, String text) {
		// Substring match on any view text, polling for up to 5 s.
		return AppDriver.idleUntil(() -> ViewTexts.of(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text)), 5000);
	}

	@Test
	public void helpFromThePersonalTabOpensAnArticleAndANestedIndex() {
		Activity main = personalTab(null);
		main.findViewById(R.id.help_linearlayout).performClick();
		Activity help = AppDriver.followNext(main, 5000);
		clickRow(topList(help), "买家帮助");
		// Idles so the next index page replaces the current one before its list is read.
		AppDriver.idleUntil(() -> false, 300);
		clickRow(topList(help), "退款问题");
		AppDriver.idleUntil(() -> false, 300);
		clickRow(topList(help), "退款多久到账");
		assertTrue(waitShows(help, "款项在1个工作日内退回余额"));
	}

	@Test
	public void contactUsListsTheServiceAndChecksAQqNumber() {
		Activity main = personalTab(null);
		main.findViewById(R.id.personal_conatct_us_ll).performClick();
		Activity contact = AppDriver.followNext(main, 5000);
		AppDriver.clickText(contact, "客服大全");
		// The service list should include account 800002.
		assertTrue(waitShows(contact, "800002"));

		// Back returns to the contact menu before the next entry is clicked.
		contact.onBackPressed();
		AppDriver.idleUntil(() -> false, 300);
		AppDriver.clickText(contact, "验证客服");
		// 800001 is accepted as service staff; 12345 is not.
		type(contact, R.id.waiter_touch_account, "800001");
		contact.findViewById(R.id.confirm_waiter).performClick();
		assertTrue(waitShows(contact, "是我们平台可爱的客服"));
		type(contact, R.id.waiter_touch_account, "12345");
		contact.findViewById(R.id.confirm_waiter).performClick();
		assertTrue(waitShows(contact, "不是平台客服"));
	}

	@Test
	public void feedbackIsStoredAndAnEmptyOneIsNot() {
		StubStore.User[] user = new StubStore.User[1];
		Activity main = personalTab(user);
		main.findViewById(R.id.personal_conatct_us_ll).performClick();
		Activity contact = AppDriver.followNext(main, 5000);
		AppDriver.clickText(contact, "意见反馈");
		int before = store.suggestions().size();
		// An empty submission must add no suggestion and only show a toast.
		contact.findViewById(R.id.feedback_btn).performClick();
		AppDriver.idleUntil(() -> false, 1000);
		assertEquals(before, store.suggestions().size());
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());

		// Opens the feedback entry again before typing.
		AppDriver.clickText(contact, "意见反馈");
		type(contact, R.id.feeback_info, "希望增加更多手游");
		type(contact, R.id.feedback_qq, "10001");
		contact.findViewById(R.id.feedback_btn).performClick();
		// Waits for the store first, then for the success toast.
		assertTrue(AppDriver.idleUntil(() -> store.suggestions().size() == before + 1, 5000));
		assertTrue(AppDriver.idleUntil(() -> "提交成功, 感谢您的反馈!".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The new suggestion is appended, so it sits at index before.
		StubStore.Suggestion last = store.suggestions().get(before);
		assertEquals(user[0].uuid, last.userUuid);
		assertEquals("希望增加更多手游", last.msg);
		assertEquals("10001", last.qq);
	}

	@Test
	public void theMessagesTabShowsWhatASellerSent() {
		StubStore.User[] user = new StubStore.User[1];
		Activity main = personalTab(user);
		StubStore.Message m = new StubStore.Message();
		// The sender is the store's seller01 account, and the message is added after login but
		// before the messages page opens.
		m.sendUuid = store.findUser("seller01").uuid;
		m.receiveUuid = user[0].uuid;
		m.orderNo = "T1001";
		m.orderTitle = "魔兽世界金币";
		m.theme = "发货通知";
		m.content = "金币已邮寄，请查收";
		store.addMessage(m);
		main.findViewById(R.id.personal_msg).performClick();
		Activity msgs = AppDriver.followNext(main, 5000);
		assertTrue(waitShows(msgs, "金币已邮寄，请查收"));
		assertTrue(shows(msgs, "发货通知"));
	}
}
