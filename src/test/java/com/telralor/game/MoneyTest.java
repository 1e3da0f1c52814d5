package com.telralor.game;

import static com.telralor.game.BusinessTest.page;
import static com.telralor.game.BusinessTest.shows;
import static com.telralor.game.BusinessTest.toast;
import static com.telralor.game.BusinessTest.type;
import static com.telralor.game.BusinessTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telralor.game.cn.R;
import com.telralor.game.master.order.PromotionManager;
import com.telralor.game.qrcode.CaptureActivity;
import com.telralor.game.ui.main.CategoryItemDetailActivity;
import com.telralor.game.ui.promotioner.PromotionQRCodeCreatorFrag;
import com.telralor.game.util.ResponseUtil;
import com.telralor.stub.Ledger;
import com.telralor.stub.StubStore;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * J18、J28、J29：绑银行卡提现并在账单里看到；推广收入转入余额；推广员生成购买二维码，扫码（从相册）进入该商品的购买；
 * 提现超过余额、取现密码错误、银行卡号不对、不认识的二维码被拒
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoneyTest {

	static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 一个已填好取现信息、设好取现密码 123456 的用户，余额 500 元（站外充值） */
	static StubStore.User saver(String userid, String phone) {
		StubStore.User u = store.addUser(userid, "pass123", userid, phone);
		u.balance = 50000;
		u.realName = "李四";
		u.idcard = "110101199001011234";
		u.tradePasswordMd5 = ResponseUtil.encodePassword("123456");
		return u;
	}

	/** 个人页 → 资产 → 我的金库 → 取现 */
	static Activity openWithdraw(String userid) {
		Activity main = BusinessTest.personalTab(userid);
		main.findViewById(R.id.personal_asset).performClick();
		Activity vault = AppDriver.followNext(main, 10000);
		waitFor("balance shown", vault, () -> shows(vault, "¥500"));
		vault.findViewById(R.id.btn_left).performClick();
		waitFor("withdraw page", vault, () -> page(vault).findViewById(R.id.withdraw_moneny_btn) != null
				&& page(vault).findViewById(R.id.add_bank_ll).getVisibility() == View.VISIBLE);
		return vault;
	}

	static void addCard(Activity vault, String cardNo) {
		// 银行卡列表加载完后“添加银行卡”才有点击处理
		waitFor("add card ready", vault, () -> page(vault).findViewById(R.id.add_bank_ll).hasOnClickListeners());
		page(vault).findViewById(R.id.add_bank_ll).performClick();
		waitFor("bank list loaded", vault, () -> shows(vault, "中国工商银行"));
		type(page(vault), R.id.withdraw_bank_accid, cardNo);
		page(vault).findViewById(R.id.add_btn).performClick();
		AppDriver.idleUntil(() -> false, 1000);
	}

	static void submitWithdraw(Activity vault, String amount, String password) {
		type(page(vault), R.id.withdraw_moneny, amount);
		type(page(vault), R.id.withdraw_password, password);
		page(vault).findViewById(R.id.withdraw_moneny_btn).performClick();
		AppDriver.idleUntil(() -> false, 1000);
	}

	@Test
	public void addABankCardWithdrawPartOfTheBalanceAndSeeItInTheBills() {
		StubStore.User u = saver("bizmoney01", "13900000201");
		Activity vault = openWithdraw("bizmoney01");
		addCard(vault, "6222020200112233445");
		assertEquals("添加成功", toast());
		waitFor("card selected", vault, () -> shows(vault, "622202*********3445"));

		submitWithdraw(vault, "100", "123456");
		assertEquals("取现成功, 手续费1", toast());
		assertEquals(40000, u.balance);
		assertEquals(1, Ledger.of(store).bills(u, "withdraw").size());

		waitFor("balance page again", vault, () -> shows(vault, "¥400"));
		vault.findViewById(R.id.look_moneny_detail_ll).performClick();
		AppDriver.idleUntil(() -> false, 300);
		((ViewPager) page(vault).findViewById(R.id.pager_order)).setCurrentItem(1);
		waitFor("withdrawal listed", vault, () -> shows(vault, store.today()) && shows(vault, "100"));
	}

	@Test
	public void withdrawalRefusals() {
		StubStore.User u = saver("bizmoney02", "13900000202");
		Activity vault = openWithdraw("bizmoney02");
		addCard(vault, "6222");
		assertEquals("银行卡号不正确!", toast());
		type(page(vault), R.id.withdraw_bank_accid, "62220202001122ab");
		page(vault).findViewById(R.id.add_btn).performClick();
		AppDriver.idleUntil(() -> false, 1000);
		assertEquals("银行卡号不正确", toast());
		type(page(vault), R.id.withdraw_bank_accid, "6222020200112233446");
		page(vault).findViewById(R.id.add_btn).performClick();
		waitFor("card selected", vault, () -> shows(vault, "622202*********3446"));

		submitWithdraw(vault, "600", "123456");
		assertEquals(50000, u.balance);
		submitWithdraw(vault, "100", "654321");
		assertEquals("取现密码错误", toast());
		assertEquals(50000, u.balance);
		assertTrue(Ledger.of(store).bills(u, "withdraw").isEmpty());
	}

	@Test
	public void movingMoneyBetweenBalanceAndDeposit() {
		StubStore.User u = saver("bizmoney03", "13900000203");
		Activity main = BusinessTest.personalTab("bizmoney03");
		main.findViewById(R.id.personal_asset).performClick();
		Activity vault = AppDriver.followNext(main, 10000);
		waitFor("balance shown", vault, () -> shows(vault, "¥500"));
		waitFor("deposit row ready", vault, () -> vault.findViewById(R.id.personal_available_deposit_ll).hasOnClickListeners());
		vault.findViewById(R.id.personal_available_deposit_ll).performClick();
		AppDriver.idleUntil(() -> false, 300);
		type(page(vault), R.id.transfer_amount, "200");
		page(vault).findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> u.deposit == 20000, 10000));
		assertEquals(30000, u.balance);
		com.telralor.game.ui.main.SuperAutoComplete mode = page(vault).findViewById(R.id.transfer_mode);
		mode.setText("商品保证金转到可提现余额");
		type(page(vault), R.id.transfer_amount, "50");
		page(vault).findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> u.deposit == 15000, 10000));
		assertEquals(35000, u.balance);
	}

	@Test
	public void promoterMovesIncomeToTheBalance() {
		StubStore.User seller = store.findUser("seller01");
		long before = seller.balance;
		Activity main = AppDriver.startApp(new java.util.ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("seller01", "seller123"));
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 500);
		main.findViewById(R.id.promotioner_linarlayout).performClick();
		Activity tg = AppDriver.followNext(main, 10000);
		waitFor("income shown", tg, () -> shows(tg, "20.80元"));

		tg.findViewById(R.id.promotion_income_ll).performClick();
		AppDriver.idleUntil(() -> false, 300);
		type(page(tg), R.id.transfer_amount, "20");
		page(tg).findViewById(R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> seller.balance == before + 2000, 10000));
		assertEquals(80, Ledger.of(store).tgIncome(store, seller));
		waitFor("rest shown", tg, () -> shows(tg, "0.80"));
	}

	/** 扫一扫：CaptureActivity 从相册读 file 里的二维码，结果交回 QRCodeScan */
	static Activity scan(Activity main, File picture) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.findViewById(R.id.scan_qrcode_btn).performClick();
		Activity scanPage = AppDriver.followNext(main, 10000);
		Intent captureIntent = shadowOf(scanPage).getNextStartedActivity();
		assertNotNull(captureIntent);
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, captureIntent).setup().get();
		capture.findViewById(R.id.btn_album).performClick();
		Intent album = shadowOf(capture).getNextStartedActivity();
		shadowOf(capture).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppDriver.idleUntil(capture::isFinishing, 10000);
		shadowOf(scanPage).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		AppDriver.idleUntil(() -> false, 300);
		return scanPage;
	}

	@Test
	public void aBuyQrCodeMadeByThePromoterScannedFromTheAlbumOpensThatItemsBuyFlow() {
		Activity main = AppDriver.startApp(new java.util.ArrayList<>(), 20000);
		assertTrue(AppDriver.loginAs("seller01", "seller123"));
		main.findViewById(R.id.userPageTab).performClick();
		AppDriver.idleUntil(() -> false, 500);
		main.findViewById(R.id.promotioner_linarlayout).performClick();
		Activity tg = AppDriver.followNext(main, 10000);
		tg.findViewById(R.id.qrcode_buy_ll).performClick();
		waitFor("categories loaded", tg, () -> page(tg).findViewById(R.id.qrcode_create_btn) != null
				&& page(tg).findViewById(R.id.qrcode_create_btn).isEnabled() && shows(tg, "金币"));
		page(tg).findViewById(R.id.qrcode_create_btn).performClick();
		AppDriver.idleUntil(() -> false, 500);
		File qr = new File(PromotionQRCodeCreatorFrag.getQrFilePath("qr_buy"));
		assertTrue(qr.exists());

		Activity scanPage = scan(main, qr);
		waitFor("buy hint", scanPage, () -> shows(scanPage, "现在去购买物品吧 : 魔兽世界/"));
		PromotionManager.PromotionInfo promo = GameApp.getPromotionManager(null).loadPromotion();
		assertEquals("seller01", promo.code);
		assertEquals("wow", promo.name);
		scanPage.findViewById(R.id.confirm_btn).performClick();
		Intent detail = shadowOf(scanPage).getNextStartedActivity();
		assertEquals(CategoryItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("wow", detail.getStringExtra("auction_GameTag"));
	}

	@Test
	public void aQrCodeOfUnknownContentIsOnlyShownForCopying() throws Exception {
		Activity main = AppDriver.startApp(new java.util.ArrayList<>(), 20000);
		File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.jpg");
		assertTrue(com.telralor.game.qrcode.image.QrCodeEncoder.encodeToFile("hello 你好", 240, 240, null, other.getPath()));
		Activity scanPage = scan(main, other);
		waitFor("text shown", scanPage, () -> shows(scanPage, "hello 你好"));
		assertEquals(View.VISIBLE, scanPage.findViewById(R.id.other_qrcode_ll).getVisibility());
		assertEquals(View.VISIBLE, scanPage.findViewById(R.id.copy_btn).getVisibility());
		assertEquals(View.GONE, scanPage.findViewById(R.id.visit_btn).getVisibility());
	}
}
