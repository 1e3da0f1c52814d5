/*
 * Robolectric tests for the rest of the role flows: mobile-game roles with a platform, mobile and
 * PC server selection before browsing, switching the order's role on the buy form, and a donation
 * paid from balance. Before each test, newUser calls StubServer.start(), takes its store and
 * creates a user with a balance of 50000, which the pay page shows as 500元. Tests navigate with
 * AppDriver helpers, pass results back with receiveResult, and check toasts, the account manager
 * and the store. Private helpers at the end open pages from the personal tab, fill the server
 * form, wait for loading dialogs and find the visible fragment.
 */
package com.telralor.game;

import static com.telralor.game.AppDriver.clickListRow;
import static com.telralor.game.AppDriver.clickText;
import static com.telralor.game.AppDriver.content;
import static com.telralor.game.AppDriver.openCategory;
import static com.telralor.game.AppDriver.openGame;
import static com.telralor.game.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.ui.buy.BuyGoodsActivity;
import com.telralor.game.ui.main.GoodsDetailFragment;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.main.WP.NormalWPResultFragment;
import com.telralor.game.ui.pay.PayGoodsActivity;
import com.telralor.game.ui.personalshop.PersonalShopFragment;
import com.telralor.game.ui.user.player.gamerole.CreateRoleMobileGameFrag;
import com.telralor.game.ui.user.player.gamerole.GameServerSelectFgt;
import com.telralor.game.ui.user.player.gamerole.ManageGameRoleActivity;
import com.telralor.game.ui.user.player.gamerole.MobileGameServerSelectFgt;
import com.telralor.stub.StubServer;
import com.telralor.stub.StubStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 角色与帮助的其余部分：手游的角色与区服选择（和平精英）、商铺里的区服选择、下单页角色行切换角色、
 * 联系我们 → 捐助（余额支付）
 */
@RunWith(RobolectricTestRunner.class)
public class RolesMoreTest {

	/**
	 * Used for every user created here and typed into the payment password popup.
	 */
	private static final String PASSWORD = "pw123456";

	/**
	 * Reset by newUser before each test.
	 */
	private StubStore store;
	private StubStore.User user;
	/**
	 * Taken from store.nextId and built into user ids, names, phones and role names, so data from
	 * other tests does not match.
	 */
	private long id;

	@BeforeClass
	public static void startServer() {
		// The returned server is not kept here; newUser reads the store itself.
		AppDriver.startServer();
	}

	@Before
	public void newUser() {
		store = StubServer.start().store();
		id = store.nextId();
		// The phone number is "136" plus the id padded to eight digits, so id 42 gives
		// "13600000042".
		user = store.addUser("rm" + id, PASSWORD, "玩家" + id, String.format("136%08d", id));
		// 100 units are one yuan: 50000 shows as "可用余额：500元".
		user.balance = 50000;
	}

	@Test
	public void aMobileRoleIsAddedWithItsPlatformAndAnUnknownServerIsRefused() {
		// Role management opened from the personal tab.
		Activity manage = openFromPersonalTab(R.id.personal_role_mage_ll);
		assertTrue(manage instanceof ManageGameRoleActivity);
		AppDriver.idleUntil(() -> false, 300);
		// Switching the game name to 和平精英 makes the add button open the mobile-game form.
		type(manage, R.id.role_game_name, "和平精英");
		manage.findViewById(R.id.app_game_role_btn).performClick();
		Activity create = AppDriver.followNext(manage, 5000);
		assertTrue(content(create) instanceof CreateRoleMobileGameFrag);
		AppDriver.idleUntil(() -> false, 300);
		// The loading dialog closes once server data arrives.
		assertTrue(AppDriver.idleUntil(RolesMoreTest::noDialogShown, 5000));

		type(create, R.id.role_name, "吃鸡" + id);
		type(create, R.id.role_game_region, "QQ区");
		type(create, R.id.role_game_server, "3区");
		// Platform left blank is rejected at once with a toast, before any request.
		create.findViewById(R.id.role_create_btn).performClick();
		assertEquals("错误:游戏平台不能为空!", ShadowToast.getTextOfLatestToast());

		// 区服表里没有的服务器：服务器拒绝，页面留着并说明原因，没有角色
		type(create, R.id.role_game_run_os, "安卓");
		type(create, R.id.role_game_server, "9区");
		create.findViewById(R.id.role_create_btn).performClick();
		// The server's refusal names both region and server.
		assertTrue(AppDriver.idleUntil(() -> "服务器不存在: QQ区 9区".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(create.isFinishing());
		assertTrue(noDialogShown());
		assertTrue(store.roles(user).isEmpty());
		// 返回角色管理页
		shadowOf(manage).receiveResult(create.getIntent(), Activity.RESULT_CANCELED, null);

		// A fresh create page is opened for the valid attempt.
		manage.findViewById(R.id.app_game_role_btn).performClick();
		Activity again = AppDriver.followNext(manage, 5000);
		assertTrue(content(again) instanceof CreateRoleMobileGameFrag);
		AppDriver.idleUntil(() -> false, 300);
		type(again, R.id.role_name, "吃鸡" + id);
		type(again, R.id.role_game_run_os, "安卓");
		type(again, R.id.role_game_region, "QQ区");
		type(again, R.id.role_game_server, "3区");
		again.findViewById(R.id.role_create_btn).performClick();
		assertTrue(AppDriver.idleUntil(again::isFinishing, 5000));
		StubStore.Role stored = store.roles(user).get(0);
		// The mobile game is stored under the tag "hpjy", together with its platform.
		assertEquals("hpjy", stored.game);
		assertEquals("安卓", stored.gameOs);
		assertEquals("QQ区", stored.region);
		shadowOf(manage).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), null);
		AppDriver.idleUntil(() -> false, 300);
		ListView roles = manage.findViewById(R.id.mangrole_roles_lv);
		shadowOf(roles).populateItems();
		// The row shows the platform and "server/region".
		assertTrue(ViewTexts.of(roles).containsAll(List.of("安卓", "3区/QQ区")));
		// The new role becomes the selected hpjy role.
		assertEquals("3区", GameApp.getAccountManager(null).getSelectedRole("hpjy", null).server);
	}

	@Test
	public void aMobileGameCategoryAsksForPlatformAndAccountType() {
		// No loginAs here, so the category is opened logged out.
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		Activity page = openCategory(main, "和平精英", "皮肤");
		// The category page has no content yet because it opened the server page first.
		assertNull(content(page));
		Activity select = AppDriver.followNext(page, 5000);
		assertTrue(content(select) instanceof MobileGameServerSelectFgt);
		assertTrue(AppDriver.idleUntil(RolesMoreTest::noDialogShown, 5000));

		type(select, R.id.role_game_region, "微信区");
		select.findViewById(R.id.role_create_btn).performClick();
		assertEquals("错误:游戏平台不能为空!", ShadowToast.getTextOfLatestToast());
		type(select, R.id.game_os, "苹果");
		select.findViewById(R.id.select_or_use_role).performClick();   // 还没有这个游戏的角色
		select.findViewById(R.id.role_create_btn).performClick();
		// A region and platform are enough to finish the server page.
		assertTrue(select.isFinishing());
		shadowOf(page).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
		// After the result comes back, the category page shows its result fragment.
		assertTrue(AppDriver.idleUntil(() -> content(page) instanceof NormalWPResultFragment, 5000));
		// The choice is kept as an hpjy role detail in the account manager.
		assertEquals("微信区", GameApp.getAccountManager(null).getRoleDetail("hpjy", false).region);
		assertEquals("苹果", GameApp.getAccountManager(null).getRoleDetail("hpjy", false).gameOs);
	}

	@Test
	public void theSavedRoleButtonFillsTheMobileServerPageWithThatRole() {
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(user.userid, PASSWORD));
		Activity page = openCategory(main, "和平精英", "皮肤");
		Activity select = AppDriver.followNext(page, 5000);
		assertTrue(content(select) instanceof MobileGameServerSelectFgt);
		assertTrue(AppDriver.idleUntil(RolesMoreTest::noDialogShown, 5000));
		type(select, R.id.role_game_region, "微信区");

		// 页面打开后才取到的角色（在别处建的）
		StubStore.Role role = new StubStore.Role();
		role.game = "hpjy";
		role.role = "吃鸡" + id;
		role.region = "QQ区";
		role.server = "3区";
		store.addRole(user, role);
		AppDriver.loadRoles();
		select.findViewById(R.id.select_or_use_role).performClick();
		// The saved-role button replaces the typed 微信区 with the role's region.
		assertEquals("QQ区", text(select, R.id.role_game_region));
		type(select, R.id.game_os, "安卓");
		select.findViewById(R.id.role_create_btn).performClick();
		assertTrue(select.isFinishing());
		assertEquals("QQ区", GameApp.getAccountManager(null).getSelectedRole("hpjy", null).region);
	}

	@Test
	public void aListingInARecommendedShopAsksForTheServerFirst() {
		Activity game = openGame(AppDriver.startApp(new ArrayList<>(), 20000), "魔兽世界");
		// 道具装备一组的“推荐商铺”
		List<View> links = new ArrayList<>();
		// Collects every view whose trimmed text is exactly "推荐商铺", in layout order; index 1 is
		// the props group.
		collect(game.getWindow().getDecorView(), "推荐商铺", links);
		links.get(1).performClick();
		Activity page = AppDriver.followNext(game, 5000);
		GridView sellers = page.findViewById(R.id.gridview);
		assertTrue(AppDriver.idleUntil(() -> sellers.getAdapter() != null && sellers.getAdapter().getCount() > 0, 5000));
		// Clicks the first seller tile that shows "金牌卖家".
		for (int i = 0; i < sellers.getAdapter().getCount(); i++) {
			View tile = sellers.getAdapter().getView(i, null, sellers);
			if (ViewTexts.of(tile).contains("金牌卖家")) {
				sellers.performItemClick(tile, i, i);
				break;
			}
		}
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof PersonalShopFragment, 5000));

		// 未登录、没有选过区服：先选区服，选好后打开商品
		View shop = top(page).getView().findViewById(R.id.golditems_lv);
		// The goods list may be a plain ListView or a pull-to-refresh wrapper; the inner ListView
		// is used either way.
		clickListRow(shop instanceof ListView ? (ListView) shop
				: ((com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView) shop).getRefreshableView(), "幽灵虎 坐骑兑换券");
		Activity select = AppDriver.followNext(page, 5000);
		assertNotNull(select);
		// The server page is opened for the wow game.
		assertEquals("wow", select.getIntent().getStringExtra(GameServerSelectFgt.EXTRA_GAME_TAG));
		// The shop stays on top until a server is chosen.
		assertTrue(top(page) instanceof PersonalShopFragment);
		chooseServer(select, "电信区", "白银之手");
		shadowOf(page).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
		assertTrue(AppDriver.idleUntil(() -> top(page) instanceof GoodsDetailFragment
				&& ViewTexts.of(top(page).getView()).contains("幽灵虎 坐骑兑换券"), 5000));
		// The chosen server is kept in the wow role detail.
		assertEquals("白银之手", GameApp.getAccountManager(null).getRoleDetail("wow", false).server);
	}

	@Test
	public void theBuyFormsRoleRowSwitchesToAnotherRoleForTheOrder() {
		AppDriver.addWowRole(user, "甲" + id);
		AppDriver.addWowRole(user, "乙" + id);
		// A price of 10000 shows as "100" on the detail page.
		StubStore.Product mount = store.addProduct(store.findUser("seller01"), "wow", "2", "坐骑" + id, 10000, 2,
				"电信区", "白银之手", "联盟");
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(user.userid, PASSWORD));
		Activity page = openCategory(main, "魔兽世界", "坐骑");
		clickText(page, mount.title);
		assertTrue(AppDriver.idleUntil(() -> "100".equals(((TextView) page.findViewById(R.id.pay_prices_tv)).getText().toString()), 10000));
		page.findViewById(R.id.pay_btn).performClick();
		Activity buy = AppDriver.followNext(page, 10000);
		assertTrue(buy instanceof BuyGoodsActivity);
		// The first role added (甲) fills the order's role row.
		assertTrue(AppDriver.idleUntil(() -> "甲".concat("" + id).equals(text(buy, R.id.order_detail_role)), 5000));

		buy.findViewById(R.id.modify_role_info_btn).performClick();
		Activity manage = AppDriver.followNext(buy, 5000);
		assertTrue(manage instanceof ManageGameRoleActivity);
		ListView roles = manage.findViewById(R.id.mangrole_roles_lv);
		shadowOf(roles).populateItems();
		assertEquals(2, roles.getChildCount());
		// Setting row 1 (乙) as default finishes the management page.
		roles.getChildAt(1).findViewById(R.id.set_default_role_ctrl).performClick();
		assertTrue(manage.isFinishing());
		// Unlike the other receiveResult calls, the result intent is passed on here; it carries
		// the role for the order.
		shadowOf(buy).receiveResult(manage.getIntent(), shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
		assertEquals("乙" + id, text(buy, R.id.order_detail_role));

		AppDriver.idleUntil(() -> false, 500);
		buy.findViewById(R.id.pay_btn).performClick();
		Activity pay = AppDriver.followNext(buy, 10000);
		assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), pay instanceof PayGoodsActivity);
		// The newest order is the last one in the store.
		StubStore.Order order = store.orders().get(store.orders().size() - 1);
		assertEquals(mount.dbno, order.dbno);
		assertEquals("乙" + id, order.data.get("buyer_role").getAsString());
	}

	@Test
	public void aDonationFromContactUsIsPaidFromTheBalance() {
		Activity contact = openFromPersonalTab(R.id.personal_conatct_us_ll);
		clickText(contact, "捐助");
		// 没有金额：不去支付
		contact.findViewById(R.id.tip_seller_btn).performClick();
		// With no amount, no activity is started.
		assertNull(shadowOf(contact).getNextStartedActivity());

		type(contact, R.id.tip_amount, "12");
		type(contact, R.id.tip_reason_info, "加油");
		// The reason limit counts down: 加油 is 2 characters, leaving 58 of 60.
		assertEquals("可以输入58个字", text(contact, R.id.input_tip));
		contact.findViewById(R.id.tip_seller_btn).performClick();
		Activity pay = AppDriver.followNext(contact, 5000);
		assertTrue(pay instanceof PayGoodsActivity);
		assertTrue(AppDriver.idleUntil(() -> ViewTexts.of(pay.getWindow().getDecorView()).contains("可用余额：500元"), 10000));
		// Treated as 0 if the platform account is not in the store yet.
		long platformBefore = store.findUser("platform") == null ? 0 : store.findUser("platform").balance;
		pay.findViewById(R.id.pay_btn).performClick();
		// Paying from balance asks for the password in a popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditDelCtrl) popup.getContentView().findViewById(R.id.password_tv)).getEdit().setText(PASSWORD);
		popup.getContentView().findViewById(R.id.confirm_ok).performClick();
		assertTrue(AppDriver.idleUntil(pay::isFinishing, 10000));
		// 12 yuan is 1200 units, so the balance goes from 50000 to 48800 and the platform gains
		// 1200.
		assertEquals(50000 - 1200, user.balance);
		assertEquals(platformBefore + 1200, store.findUser("platform").balance);

		shadowOf(contact).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
		// Passing the payment result back to the contact page shows the thanks toast.
		assertEquals("感谢您的支持", ShadowToast.getTextOfLatestToast());
	}

	// ---- 应用里的路径 ----

	/** 登录后在个人页点 id，跟随打开的页面 */
	private Activity openFromPersonalTab(int id) {
		// Logs in before MainActivity is built, then waits for the home data as in
		// RolesHelpTest.personalTab.
		assertTrue(AppDriver.loginAs(user.userid, PASSWORD));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppDriver.idleUntil(() -> ViewTexts.of(main.getWindow().getDecorView()).contains("魔兽世界"), 10000);
		main.findViewById(R.id.userPageTab).performClick();
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(id) != null, 5000));
		main.findViewById(id).performClick();
		Activity next = AppDriver.followNext(main, 5000);
		assertNotNull(next);
		return next;
	}

	/** 区服选择页（GameServerSelectFgt）：填入大区、服务器并确认 */
	private static void chooseServer(Activity select, String region, String server) {
		assertTrue(content(select) instanceof GameServerSelectFgt);
		assertTrue(AppDriver.idleUntil(RolesMoreTest::noDialogShown, 5000));
		type(select, R.id.role_game_region, region);
		type(select, R.id.role_game_server, server);
		select.findViewById(R.id.role_create_btn).performClick();
		assertTrue(select.isFinishing());
	}

	/** 区服数据到达后加载框已关 */
	private static boolean noDialogShown() {
		// True when no dialog is showing, including when none was ever shown.
		return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
	}

	/** 最上面（最后加入、显示着）的页面 */
	private static Fragment top(Activity activity) {
		// The fragment list may hold null entries; they are skipped.
		List<Fragment> all = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
		// Scans from the end, so the most recently added visible fragment wins; null if none is
		// visible.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i) != null && all.get(i).isVisible()) {
				return all.get(i);
			}
		}
		return null;
	}

	private static String text(Activity activity, int id) {
		// Text of a TextView found by id in the activity.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void collect(View v, String text, List<View> out) {
		// Walks the tree depth-first and adds TextViews whose trimmed text equals text, in layout
		// order.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), text, out);
			}
		}
	}

}
