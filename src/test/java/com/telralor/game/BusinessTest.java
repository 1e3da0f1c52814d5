/*
 * Runs the real app under Robolectric against a stub server and checks the seller onboarding,
 * order-taking, promotion, VIP, sales guarantee and studio flows from end to end. The tests read
 * and change the server's StubStore directly. Each test seeds a user in the store, logs in through
 * AppDriver and clicks through the screens with the helpers below. It then checks both what the UI
 * shows or toasts and the store fields the server changed. Store amounts are in fen, so a balance
 * of 50000 shows as ¥500. Calling idleUntil with a condition that is never true simply lets the
 * app run for that many milliseconds.
 */
package com.telralor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.stub.Ledger;
import com.telralor.stub.StubStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 新用户申请开店成为卖家、开通接单；VIP 与销售额保障用余额购买，邀请工作室成员，
 * 成员在个人页接受邀请；余额不足、邀请不存在的用户、工作室成员开 VIP 被拒
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {

	/**
	 * All tests in this class share this store. Users are created with distinct ids, so one test's
	 * users do not collide with another's.
	 */
	static StubStore store;

	@BeforeClass
	public static void startServer() {
		// Runs once before any test, so every test already has the stub server and its store
		// available.
		store = AppDriver.startServer().store();
	}

	/** 一个新注册的用户；余额是站外充值进来的（支付 SDK 在这里付不了款） */
	static StubStore.User newUser(String userid, String phone, long balanceFen) {
		// Every seeded user gets the password "pass123", which personalTab, payFromBalance and the
		// loginAs calls rely on.
		StubStore.User u = store.addUser(userid, "pass123", userid, phone);
		// The balance is written straight into the store in fen. For example, 10000 is 100 yuan.
		u.balance = balanceFen;
		return u;
	}

	/** 启动应用、登录、切到个人页 */
	static Activity personalTab(String userid) {
		// The empty list and 20000 ms are handed to AppDriver.startApp as given. The login that
		// follows applies to this app instance.
		Activity main = AppDriver.startApp(new ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs(userid, "pass123"));
		main.findViewById(R.id.userPageTab).performClick();
		// Gives the personal page time to load its data before callers look up its views.
		AppDriver.idleUntil(() -> false, 500);
		return main;
	}

	/** 当前显示的页面（R.id.content 里最上面的 fragment）的视图 */
	static View page(Activity act) {
		// Throws a NullPointerException if R.id.content holds no fragment yet. Callers therefore
		// use it only after the page has been opened.
		return ((FragmentActivity) act).getSupportFragmentManager().findFragmentById(R.id.content).getView();
	}

	static boolean shows(Activity act, String text) {
		// Matches substrings, so shows(act, "可用余额") is also true for a longer label that contains
		// that text.
		return ViewTexts.of(act.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
	}

	static void waitFor(String what, Activity act, BooleanSupplier cond) {
		// On timeout the failure message lists every text on screen, which shows which page the
		// app actually reached.
		assertTrue(what + "; texts: " + ViewTexts.of(act.getWindow().getDecorView()), AppDriver.idleUntil(cond, 15000));
	}

	/** 点击业务办理菜单（ItemListViewFrag 的列表）中写着 text 的那一行 */
	static void clickRow(Activity act, String text) {
		// The view is built fresh from the adapter and is not the row on screen. Its own click
		// listener is what opens the next screen.
		android.widget.ListView list = page(act).findViewById(R.id.product_game_lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// This is an exact list-element match with two leading spaces, because the menu rows
			// render their labels with that prefix. A label without the prefix never matches.
			if (ViewTexts.of(row).contains("  " + text)) {
				row.performClick();
				AppDriver.idleUntil(() -> false, 300);
				return;
			}
		}
		// Reached only when no row carries the label, for example when the menu has not loaded the
		// entry.
		throw new AssertionError("no row " + text);
	}

	static void type(View page, int id, String text) {
		// Some input fields are the custom EditDelCtrl and others are plain EditText fields, so
		// the view is cast according to its actual type.
		View v = page.findViewById(id);
		if (v instanceof EditDelCtrl) {
			((EditDelCtrl) v).setText(text);
		} else {
			((EditText) v).setText(text);
		}
	}

	static String toast() {
		// Returns the most recent toast of the whole run. Tests therefore read it right after the
		// action that should have raised it.
		return ShadowToast.getTextOfLatestToast();
	}

	/** 支付页：等余额显示后点支付，输入登录密码确认（全额用余额抵扣） */
	static void payFromBalance(Activity pay) {
		// Clicking pay before the balance has loaded would not offer balance payment, so the test
		// waits for the "可用余额" label first.
		waitFor("pay page shows the balance", pay, () -> shows(pay, "可用余额"));
		pay.findViewById(R.id.pay_btn).performClick();
		AppDriver.idleUntil(() -> false, 300);
		// The password prompt is a PopupWindow. It is fetched from the application shadow as the
		// latest popup opened.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditDelCtrl) popup.findViewById(R.id.password_tv)).setText("pass123");
		popup.findViewById(R.id.confirm_ok).performClick();
	}

	// ---- 开店、开通接单与推广 ----

	@Test
	public void newUserAppliesForAShopAndBecomesASellerOnceTheDepositIsIn() throws Exception {
		// The user starts with 500 yuan, which is enough for the 100-yuan minimum deposit that the
		// next page announces.
		StubStore.User u = newUser("bizshop01", "13900000101", 50000);
		Activity main = personalTab("bizshop01");

		main.findViewById(R.id.personal_open_bussiness).performClick();
		Activity menu = AppDriver.followNext(main, 10000);
		clickRow(menu, "申请为卖家");
		// The button becomes enabled only after the page has loaded the deposit rule, so clicking
		// it earlier would do nothing.
		waitFor("open seller page loaded", menu, () -> menu.findViewById(R.id.open_worker_btn).isEnabled()
				&& shows(menu, "保证金不少于100.00元"));
		assertTrue(shows(menu, "您还未开通卖家功能!"));

		menu.findViewById(R.id.open_worker_btn).performClick();
		Activity shop = AppDriver.followNext(menu, 10000);
		type(page(shop), R.id.shop_name, "小王的店");
		type(page(shop), R.id.product_content, "专营魔兽世界金币，诚信经营");
		pickLogo(shop);
		// The text confirms that exactly one picture, the logo chosen by pickLogo, is attached.
		assertTrue(shows(shop, "当前共1张图片"));
		// The first OK submits the shop details and moves the flow on to the real-name step.
		page(shop).findViewById(R.id.btn_ok).performClick();
		AppDriver.idleUntil(() -> false, 1000);
		type(page(shop), R.id.withdraw_real_name, "王小明");
		type(page(shop), R.id.withdraw_idcard, "110101199001011234");
		// The second OK submits the real-name step. The shop activity then finishes, and the store
		// should hold the shop and real names.
		page(shop).findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(shop::isFinishing, 10000));
		assertEquals("申请已提交，请耐心等待审核", toast());
		assertEquals("小王的店", u.shopName);
		assertEquals("王小明", u.realName);
		// Submitting the application alone does not make the user a seller. The deposit transfer
		// below is what makes u.seller true.
		assertFalse("no deposit yet: the application waits", u.seller);

		// 保证金：在我的金库把余额转入商品保证金
		main.findViewById(R.id.personal_asset).performClick();
		Activity vault = AppDriver.followNext(main, 10000);
		waitFor("balance shown", vault, () -> shows(vault, "¥500"));
		AppDriver.clickText(vault, "可用商品保证金");
		type(page(vault), R.id.transfer_amount, "100");
		page(vault).findViewById(R.id.btn_ok).performClick();
		// Transferring 100 yuan takes 10000 fen from the balance: 50000 becomes 40000, and the
		// deposit becomes 10000.
		assertTrue(AppDriver.idleUntil(() -> u.seller, 10000));
		assertEquals(40000, u.balance);
		assertEquals(10000, u.deposit);

		// Logging in again reloads the user info from the server, so the client's cached flags
		// reflect the new seller state.
		assertTrue(AppDriver.loginAs("bizshop01", "pass123"));
		assertTrue(GameApp.getAccountManager(null).getUserInfo().isSeller());
	}

	/** 店铺 Logo：添加图片 → 选图页 → 相册返回一张图片 → 确定 */
	static void pickLogo(Activity shop) throws Exception {
		File logo = new File(shop.getFilesDir(), "logo.png");
		// Writes a small file for the picker result to point at. Its content does not matter, only
		// that the path exists.
		Files.write(logo.toPath(), new byte[]{1, 2, 3});
		page(shop).findViewById(R.id.product_addpic_btn).performClick();
		AppDriver.idleUntil(() -> false, 300);
		// view_0 is the first picture slot. Clicking its image launches the picker activity that
		// is captured next.
		page(shop).findViewById(R.id.view_0).findViewById(R.id.pic_view).performClick();
		Intent picker = shadowOf(shop).getNextStartedActivity();
		assertNotNull(picker);
		// Feeds the picker's result back to the shop page as if the gallery had returned the file
		// under the "SelectPicKey" extra.
		shadowOf(shop).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SelectPicKey", "file://" + logo));
		AppDriver.idleUntil(() -> false, 300);
		page(shop).findViewById(R.id.btn_ok).performClick();
		AppDriver.idleUntil(() -> false, 300);
	}

	@Test
	public void openingOrderTakingPaysTheFeeFromTheBalance() {
		// The balance is 100 yuan, and the fee is 50 yuan, shown on the page as "需支付50.00元".
		StubStore.User u = newUser("bizworker01", "13900000102", 10000);
		Activity main = personalTab("bizworker01");
		main.findViewById(R.id.personal_open_bussiness).performClick();
		Activity menu = AppDriver.followNext(main, 10000);
		clickRow(menu, "开通接单功能");
		waitFor("worker fee loaded", menu, () -> menu.findViewById(R.id.open_worker_btn).isEnabled());
		assertTrue(shows(menu, "需支付50.00元"));

		menu.findViewById(R.id.open_worker_btn).performClick();
		Activity pay = AppDriver.followNext(menu, 10000);
		payFromBalance(pay);
		assertTrue(AppDriver.idleUntil(pay::isFinishing, 10000));
		assertTrue(u.worker);
		// 10000 fen minus the 5000 fen fee leaves 5000.
		assertEquals(5000, u.balance);

		// Delivers a result with request code 7 and no data to the menu, as if the pay page it
		// launched had returned. This is what makes the client set its order-taking flag.
		shadowOf(menu).receiveResult(new Intent(menu, com.telralor.game.ui.pay.PayGoodsActivity.class), 7, null);
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(GameApp.getAccountManager(null).getUserInfo().isFlagOn());
	}

	@Test
	public void paidPromotionNeedsASellerAndSwitchesOnTheServer() {
		// This user has no seller status, so the menu must refuse the paid promotion with a toast.
		newUser("bizbd01", "13900000103", 0);
		Activity main = personalTab("bizbd01");
		main.findViewById(R.id.personal_open_bussiness).performClick();
		Activity menu = AppDriver.followNext(main, 10000);
		clickRow(menu, "付费推广");
		assertEquals("请先开通卖家!", toast());

		StubStore.User seller = store.findUser("seller01");
		// Switches the account to the seeded seller while staying on the same menu activity, so
		// the same row can be tried again.
		assertTrue(AppDriver.loginAs("seller01", "seller123"));
		Activity menu2 = menu;
		clickRow(menu2, "付费推广");
		AppDriver.idleUntil(() -> false, 500);
		com.telralor.game.chongnengbase.ui.SwitchView sw = page(menu2).findViewById(R.id.join_bd_switch_btn);
		sw.performClick();
		// The test waits for both the store flag and the client's cached user info, because the
		// switch must update both.
		assertTrue(AppDriver.idleUntil(() -> seller.openTuiguang && GameApp.getAccountManager(null).getUserInfo().isOpenTuiguang(), 10000));

		// 服务器拒绝关掉：开关回到开着
		seller.seller = false;
		sw.performClick();
		// The latest dialog right after the click is taken as the loading indicator. Once it has
		// closed, the server has answered.
		Dialog loading = ShadowDialog.getLatestDialog();
		boolean answered = AppDriver.idleUntil(() -> !loading.isShowing(), 10000);
		// The flag is restored before any assertion, so a failing assert cannot leave the shared
		// store with a non-seller.
		seller.seller = true;
		assertTrue(answered);
		assertTrue(seller.openTuiguang);
		// The switch's own opened field must still be true, meaning the UI reverted after the
		// refusal.
		assertTrue(OrdersTest.<Boolean>field(sw, "opened"));
		assertTrue(GameApp.getAccountManager(null).getUserInfo().isOpenTuiguang());
	}

	// ---- VIP、销售额保障与工作室成员 ----

	/** 个人页 → 商品发布 → 英雄联盟（发布受限的游戏）→ 代练一栏的“需要开通vip” → 销售保障页；返回所在的 Activity */
	static Activity openSaleEnsure(Activity main) {
		main.findViewById(R.id.seller_product_publish_ll).performClick();
		Activity pub = AppDriver.followNext(main, 10000);
		ListView games = page(pub).findViewById(R.id.product_game_lv);
		// The game is located by its visible title, and its row is clicked through
		// performItemClick because that list reacts to item clicks.
		int lol = rowOf(games, "英雄联盟");
		games.performItemClick(games.getAdapter().getView(lol, null, games), lol, lol);
		// The page can be rebuilt during the switch, so the condition first checks for a non-null
		// page before searching the new action list.
		waitFor("lol actions shown", pub, () -> page(pub) != null && rowOf(page(pub).findViewById(R.id.product_game_lv), "需要开通vip") >= 0);
		ListView actions = page(pub).findViewById(R.id.product_game_lv);
		// The click must hit sub_text inside the row, because that child opens the sales guarantee
		// page.
		actions.getAdapter().getView(rowOf(actions, "需要开通vip"), null, actions).findViewById(R.id.sub_text).performClick();
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(shows(pub, "销售保障"));
		return pub;
	}

	static void revisitPersonalTab(Activity main) {
		// Switching to the main tab and back reopens the personal page. This makes it reload,
		// which is where a pending studio invitation is shown.
		main.findViewById(R.id.mainPageTab).performClick();
		AppDriver.idleUntil(() -> false, 300);
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 300);
	}

	static int rowOf(ListView list, String text) {
		// Tolerates a missing list or adapter, so waitFor can poll while a page is still building.
		// Returns -1 when there is no match.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (ViewTexts.of(list.getAdapter().getView(i, null, list)).stream().anyMatch(t -> t.contains(text))) {
				return i;
			}
		}
		return -1;
	}

	static void clickListRow(Activity act, int listId, String text) {
		// The row may appear only after an asynchronous load, so the test waits for it and then
		// looks the list up again from the current page.
		waitFor("row " + text, act, () -> rowOf(page(act).findViewById(listId), text) >= 0);
		ListView list = page(act).findViewById(listId);
		// Relies on each adapter row having its own click listener, because performItemClick is
		// not used here.
		list.getAdapter().getView(rowOf(list, text), null, list).performClick();
		AppDriver.idleUntil(() -> false, 300);
	}

	static void back(Activity act, int times) {
		for (int i = 0; i < times; i++) {
			// Each back press pops one fragment of the pub activity. The counts used in the tests
			// match how deep each sub-page is.
			act.onBackPressed();
			AppDriver.idleUntil(() -> false, 200);
		}
	}

	@Test
	public void vipSellerPaysFromTheBalanceBuysASalesGuaranteeAndInvitesAMemberWhoAccepts() {
		// The owner starts with 2000 yuan. Owner and mate are both seeded before login, so the
		// invitation can find the mate.
		StubStore.User owner = newUser("bizvip01", "13900000104", 200000);
		owner.seller = true;
		StubStore.User mate = newUser("bizmate01", "13900000105", 0);
		Activity main = personalTab("bizvip01");
		Activity pub = openSaleEnsure(main);

		// 开通 VIP：白银VIP 100元年费 + 500元押金，余额支付
		AppDriver.clickText(pub, "开通VIP");
		clickListRow(pub, R.id.vip_item_list, "白银VIP");
		// 100 yuan fee plus 500 yuan deposit is shown as "600元".
		assertEquals("600元", ((TextView) page(pub).findViewById(R.id.total_pay)).getText().toString());
		page(pub).findViewById(R.id.open_vip_btn).performClick();
		Activity pay = AppDriver.followNext(pub, 10000);
		payFromBalance(pay);
		assertTrue(AppDriver.idleUntil(() -> owner.mallVip == 1 && GameApp.getAccountManager(null).getUserInfo().hasVip(), 10000));
		// 600 yuan is 60000 fen, and 200000 minus 60000 leaves 140000. Buying VIP also makes the
		// owner a studio boss, role 1.
		assertEquals(140000, owner.balance);
		assertEquals(1, owner.roleInStudio);

		// 销售额保障：购买 5 万销售额，余额支付，在“已购买”里列出
		back(pub, 2);
		AppDriver.clickText(pub, "销售额保障");
		clickListRow(pub, R.id.sale_ensure_item_list, "购买5万销售额");
		page(pub).findViewById(R.id.open_vip_btn).performClick();
		payFromBalance(AppDriver.followNext(pub, 10000));
		// The guarantee purchase is confirmed in the store's Ledger rather than through the
		// balance. Exactly one guarantee must exist.
		assertTrue(AppDriver.idleUntil(() -> Ledger.of(store).guarantees(owner).size() == 1, 10000));
		back(pub, 1);
		AppDriver.clickText(pub, "已购买的销售额");
		waitFor("bought guarantee listed", pub, () -> rowOf(page(pub).findViewById(R.id.buy_sale_ensure_item_list), "5万元") == 0);

		// 工作室：取名，邀请 bizmate01
		back(pub, 2);
		AppDriver.clickText(pub, "工作室");
		type(page(pub), R.id.studio_name, "小王工作室");
		page(pub).findViewById(R.id.set_studio_name_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> "小王工作室".equals(owner.studioName), 10000));
		type(page(pub), R.id.add_member_userid, "bizmate01");
		page(pub).findViewById(R.id.add_studio_member_btn).performClick();
		// A freshly invited member appears as pending until they accept.
		waitFor("invited member pending", pub, () -> rowOf(page(pub).findViewById(R.id.studio_member_list), "待确认") >= 0);
		assertEquals("邀请成功", toast());

		// bizmate01 下次打开个人页时接受邀请
		assertTrue(AppDriver.loginAs("bizmate01", "pass123"));
		// The invitation popup appears only when the personal page reloads as bizmate01, hence the
		// tab round-trip after the login.
		revisitPersonalTab(main);
		assertTrue(AppDriver.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 10000));
		View invite = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(ViewTexts.of(invite).toString(), ViewTexts.of(invite).contains("小王工作室工作室邀请您加入；加入以后所有的销售额归工作室所有"));
		invite.findViewById(R.id.confirm_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> "加入成功".equals(toast()), 10000));
		// After acceptance, the member has role 2 both in the client's user info and in the store,
		// and shares the owner's studioUuid.
		assertEquals(2, GameApp.getAccountManager(null).getUserInfo().getRoleInStudio());
		assertEquals(2, mate.roleInStudio);
		assertEquals(owner.studioUuid, mate.studioUuid);

		// 老板的成员列表里有他
		assertTrue(AppDriver.loginAs("bizvip01", "pass123"));
		back(pub, 1);
		AppDriver.clickText(pub, "工作室");
		// A kick-out button appears only for an accepted member. Checking for both the button and
		// the userid confirms that the mate joined.
		waitFor("member listed", pub, () -> page(pub).findViewById(R.id.studio_member_list) != null && rowOf(page(pub).findViewById(R.id.studio_member_list), "踢出") >= 0
				&& rowOf(page(pub).findViewById(R.id.studio_member_list), "bizmate01") >= 0);
	}

	@Test
	public void vipAndStudioRefusals() {
		// 100 yuan is below the 600-yuan VIP total, so the balance-only payment must fail.
		StubStore.User poor = newUser("bizpoor01", "13900000106", 10000);
		poor.seller = true;
		Activity main = personalTab("bizpoor01");
		Activity pub = openSaleEnsure(main);
		// 余额 100 元不够 600 元：支付页不能只用余额付，服务器也拒绝
		AppDriver.clickText(pub, "开通VIP");
		clickListRow(pub, R.id.vip_item_list, "白银VIP");
		page(pub).findViewById(R.id.open_vip_btn).performClick();
		payFromBalance(AppDriver.followNext(pub, 10000));
		AppDriver.idleUntil(() -> false, 500);
		assertEquals(0, poor.mallVip);
		assertEquals(10000, poor.balance);
		// Posts straight to the server so that the refusal is checked even though the pay page
		// never sent the request.
		assertEquals("余额不足", payDirect("600.00", "3", "vip", "1"));

		// 工作室老板邀请不存在的用户
		StubStore.User boss = newUser("bizboss01", "13900000107", 0);
		boss.seller = true;
		// These fields turn the boss into a VIP studio owner directly in the store, with the
		// studio keyed by its own uuid, without going through payment.
		boss.mallVip = 1;
		boss.vipName = "白银VIP";
		boss.studioUuid = boss.uuid;
		boss.roleInStudio = 1;
		assertTrue(AppDriver.loginAs("bizboss01", "pass123"));
		back(pub, 2);
		AppDriver.clickText(pub, "工作室");
		type(page(pub), R.id.add_member_userid, "nobody404");
		page(pub).findViewById(R.id.add_studio_member_btn).performClick();
		AppDriver.idleUntil(() -> false, 1000);
		assertEquals("用户不存在", toast());

		// 工作室成员不能开 VIP
		poor.studioUuid = boss.uuid;
		// Making the poor user a member of the boss's studio should block VIP before any payment.
		poor.roleInStudio = 2;
		assertTrue(AppDriver.loginAs("bizpoor01", "pass123"));
		back(pub, 1);
		AppDriver.clickText(pub, "开通VIP");
		assertEquals("您已是工作室成员，不能购买VIP", toast());
		// Raising the balance to 1000 yuan rules out a lack of funds as the reason, so the refusal
		// must come from studio membership.
		poor.balance = 100000;
		assertEquals("您已是工作室成员，不能购买VIP", payDirect("600.00", "3", "vip", "1"));
		assertEquals(0, poor.mallVip);
	}

	/** 以当前登录用户直接发 pay/get_pay_no（余额支付），返回服务器的 msg */
	static String payDirect(String amount, String type, String key, String value) {
		com.telralor.game.util.params.ParamList params = new com.telralor.game.util.params.ParamList();
		params.addParam("orderno", "");
		params.addParam("payment", "balancepay");
		params.addParam("amount", amount);
		params.addParam("type", type);
		params.addParam(key, value);
		// The callback writes into a one-element array because a lambda can only capture an
		// effectively final local. The value stays null if the server never answers within 10 s.
		String[] msg = {null};
		GameApp.getApiClient(null).post2(com.telralor.game.master.network.ApiClient.httpsBaseUrl + "/mall/index.php/pay/get_pay_no",
				params, true, (code, m) -> msg[0] = m);
		AppDriver.idleUntil(() -> msg[0] != null, 10000);
		return msg[0];
	}
}
