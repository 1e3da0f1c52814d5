/*
 * Robolectric tests for the less common order features, run against the stub server whose
 * StubStore the tests seed and then inspect. Most tests start at the personal tab, open an order
 * through a badge with openOrder, then find pages through top, page and shown, because these
 * screens are fragments stacked in one activity and only the front one counts. Where a feature has
 * no reachable entry, the test builds the fragment and navigates with FragmentNavigator or calls
 * the handler through OrdersTest.call; several steps call server endpoints directly with post,
 * whose result holds the code at [0] and the message at [1]. Amounts in the store are fen, and
 * buyers from newUser start with 100000 fen, as the balance asserts show. loginAs switches users
 * on the same main activity between steps.
 */
package com.telralor.game;

import static com.telralor.game.OrdersTest.call;
import static com.telralor.game.OrdersTest.clickRow;
import static com.telralor.game.OrdersTest.confirmPopup;
import static com.telralor.game.OrdersTest.field;
import static com.telralor.game.OrdersTest.newUser;
import static com.telralor.game.OrdersTest.personalTab;
import static com.telralor.game.OrdersTest.product;
import static com.telralor.game.OrdersTest.post;
import static com.telralor.game.OrdersTest.shows;
import static com.telralor.game.OrdersTest.texts;
import static com.telralor.game.OrdersTest.viewWithText;
import static com.telralor.game.OrdersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.chongnengbase.ui.TipsTextView;
import com.telralor.game.cn.R;
import com.telralor.game.ui.main.snapshot.PictureSelectFragment;
import com.telralor.game.ui.main.snapshot.SnapshotFragment;
import com.telralor.game.ui.pay.PayGoodsActivity;
import com.telralor.game.ui.user.order.PlayerOrderDetailFgt;
import com.telralor.game.ui.user.order.PlayerOrderListFgt;
import com.telralor.game.ui.user.order.SellerOrderDetailFgt;
import com.telralor.game.ui.user.order.gamesnap.GameSnapEditFgt;
import com.telralor.game.ui.user.order.order_exception.OrderExceptionHistory;
import com.telralor.game.ui.user.order.order_exception.ReportInvalidException;
import com.telralor.game.ui.user.order.order_exception.SellerOrderExceptionHandler;
import com.telralor.game.ui.user.order.order_exception.SellerOrderExceptionSelectFrag;
import com.telralor.game.ui.user.order.gamesnap.GameSnapItemsFrag;
import com.telralor.game.ui.user.order.sellerordermage.DistributeOrderToStudioMemberFgt;
import com.telralor.game.ui.user.order.sellerordermage.OrderDiscountMoneyFgt;
import com.telralor.game.ui.user.order.sellerordermage.RequireOrderAddMoneyFgt;
import com.telralor.game.ui.user.order.sellerordermage.SubcontractOrderFgt;
import com.telralor.game.ui.user.player.CDKeyDetailFgt;
import com.telralor.game.ui.user.player.GameAccidDetailFgt;
import com.telralor.game.ui.user.player.TipSellerFgt;
import com.telralor.game.ui.user.seller.sellgoods.EditSelectPictureFragment;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.stub.StubStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 订单的其余部分：订单截图与选图、代练异常、分包给工作室成员、打赏卖家与卡密订单、调价（优惠、补差价）与买家的游戏账号
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersMoreTest {

	/**
	 * Shared by every test in the class, so each test makes its own users through newUser.
	 */
	private static StubStore store;

	@BeforeClass
	public static void startServer() {
		store = AppDriver.startServer().store();
	}

	/** 点个人中心的订单角标，跟随打开的订单页 */
	private static Activity openFromBadge(Activity main, int badgeId) {
		// The badge exists only after the personal page has loaded, so it is waited for before the
		// click.
		TipsTextView tip = waitFor(() -> main.findViewById(badgeId));
		tip.performClick();
		return AppDriver.followNext(main, 10000);
	}

	/** 内容区最上面（最后加入且可见）的页面 */
	/** 个人页的角标 → 订单列表 → 点标题为 title 的订单，等到详情显示订单号 */
	static Activity openOrder(Activity main, int badgeId, String title, String orderNo) {
		Activity orders = openFromBadge(main, badgeId);
		clickRow(orders, title);
		// The detail fragment loads after the row click, so the order number appearing marks it as
		// ready.
		assertTrue(AppDriver.idleUntil(() -> shows(orders, orderNo), 10000));
		return orders;
	}

	private static Fragment top(Activity a) {
		// Fragments are listed in the order they were added; walking backwards gives the most
		// recent visible one as the page in front, or null when none is visible.
		List<Fragment> all = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i) != null && all.get(i).isVisible()) {
				return all.get(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(Activity a, Class<T> type) {
		// Polls until the front fragment is of the requested class; callers assert the result is
		// not null.
		return waitFor(() -> type.isInstance(top(a)) ? (T) top(a) : null);
	}

	static View shown(Activity a, int id) {
		// Only the front fragment's view is searched, so an id also present on a page underneath
		// is ignored; the view must also be actually shown.
		View v = waitFor(() -> {
			Fragment f = top(a);
			View found = f == null || f.getView() == null ? null : f.getView().findViewById(id);
			return found != null && found.isShown() ? found : null;
		});
		// The failure message names the resource id and lists the texts visible at that moment.
		assertNotNull(a.getResources().getResourceEntryName(id) + " not shown: " + texts(a), v);
		return v;
	}

	// ---- 订单截图 ----

	@Test
	public void buyerUploadsAScreenshotToTheOrderAndTheSellerSeesIt() throws Exception {
		StubStore.User buyer = newUser("pb", false);
		StubStore.User seller = newUser("ps", true);
		StubStore.Order dd = store.addOrder(buyer, product(seller, "wow", "5", "1-60级 带截图"), 1, 1);
		// need_game_screenshot turns on the screenshot entry in the order detail.
		dd.data.addProperty("need_game_screenshot", "1");
		// Puts one picture into a screenshots album on the device so the picker lists exactly it.
		File pic = DiscoverTest.photosOnDevice("Screenshots", "order_shot.jpg").get(0);

		// 买家：待收货 → 订单详情 → 游戏截图
		Activity main = personalTab(buyer);
		Activity orders = openOrder(main, R.id.player_order_wait_receive, "1-60级 带截图", dd.orderNo);
		AppDriver.clickText(orders, "游戏截图");
		assertNotNull(page(orders, GameSnapItemsFrag.class));
		// The two leading spaces belong to the row title; "(0)" is the picture count before
		// upload.
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, "  代练前截图"), 10000));
		assertTrue(texts(orders).contains("(0)"));
		clickRow(orders, "  代练前截图");
		assertNotNull(page(orders, GameSnapEditFgt.class));
		assertTrue(texts(orders).contains("当前没有图片"));

		// 添加 → 编辑图片 → 点空位打开相册，选中相册里的截图
		shown(orders, R.id.product_addpic_btn).performClick();
		EditSelectPictureFragment edit = page(orders, EditSelectPictureFragment.class);
		assertNotNull(edit);
		// view_0 is the first empty slot; clicking its image starts the picker activity.
		edit.getView().findViewById(R.id.view_0).findViewById(R.id.pic_view).performClick();
		Activity picker = AppDriver.followNext(orders, 10000);
		PictureSelectFragment album = page(picker, PictureSelectFragment.class);
		assertNotNull(album);
		// Waits until the grid has more than one child: the first cell is the camera cell, so
		// child 1 is the picture.
		GridView grid = waitFor(() -> {
			GridView g = (GridView) album.getView().findViewById(R.id.id_gridView);
			return g.getChildCount() > 1 ? g : null;
		});
		assertNotNull("album grid empty: " + texts(picker), grid);
		assertTrue(texts(picker).contains("2张"));   // 拍照格 + 一张图片
		grid.getChildAt(1).findViewById(R.id.id_item_image).performClick();
		album.getView().findViewById(R.id.select_ok_btn).performClick();
		assertTrue(picker.isFinishing());
		Intent picked = shadowOf(picker).getResultIntent();
		// The picker returns a file: URI of the chosen picture under SELECT_PIC_KEY.
		assertEquals("file://" + pic.getAbsolutePath(), picked.getStringExtra(PictureSelectFragment.SELECT_PIC_KEY));
		// The picker's result is delivered to the orders activity, which started it.
		shadowOf(orders).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), picked);
		edit.getView().findViewById(R.id.btn_ok).performClick();

		// 回到截图编辑：一张图片，确定上传
		GameSnapEditFgt snapEdit = page(orders, GameSnapEditFgt.class);
		assertNotNull(snapEdit);
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, "当前共1张图片"), 10000));
		snapEdit.getView().findViewById(R.id.btn_ok).performClick();
		// The upload is done when the first slot has a non-empty url; the second slot stays empty,
		// so only one slot got the picture.
		assertTrue(AppDriver.idleUntil(() -> !dd.screenshots.isEmpty()
				&& !dd.screenshots.get(0).get("screenshot_url").getAsString().isEmpty(), 10000));
		assertEquals("", dd.screenshots.get(1).get("screenshot_url").getAsString());
		assertNotNull(page(orders, GameSnapItemsFrag.class));
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, "(1)"), 10000));

		// 卖家：订单详情的游戏截图（只读）里看到这张
		assertTrue(AppDriver.loginAs(seller.userid, "pass123"));
		Activity sellerOrders = openOrder(main, R.id.order_seller_wait_process, "1-60级 带截图", dd.orderNo);
		AppDriver.clickText(sellerOrders, "游戏截图");
		assertNotNull(page(sellerOrders, GameSnapItemsFrag.class));
		assertTrue(texts(sellerOrders).toString(), AppDriver.idleUntil(() -> shows(sellerOrders, "(1)"), 10000));
		clickRow(sellerOrders, "  代练前截图");
		assertNotNull(page(sellerOrders, GameSnapEditFgt.class));
		assertTrue(AppDriver.idleUntil(() -> shows(sellerOrders, "当前共1张图片"), 10000));
		// The seller's view is read-only: the add button is gone.
		assertEquals(View.GONE, page(sellerOrders, GameSnapEditFgt.class).getView().findViewById(R.id.product_addpic_btn).getVisibility());
	}

	// ---- 代练异常 ----

	/** 列表中含文字 text 的行（ListView 的直接子项） */
	private static View row(Activity a, String text) {
		// Climbs parents until the view is a direct child of a ListView, so the text must lie
		// inside a ListView row.
		View v = waitFor(() -> viewWithText(a.getWindow().getDecorView(), text));
		assertNotNull(text + " not in " + texts(a), v);
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** 异常类型宫格的第 position 格（点宫格项） */
	private static void clickGridItem(Activity a, int position) {
		// The grid creates children only once laid out, so it is waited on until it has more than
		// position children.
		GridView grid = waitFor(() -> {
			GridView g = (GridView) shown(a, R.id.gridview1);
			return g.getChildCount() > position ? g : null;
		});
		assertNotNull("exception grid empty", grid);
		// Clicks through the grid's own item-click path with the child view, its position, and the
		// position as id.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	@Test
	public void sellerReportsDdExceptionsAndTheBuyerDisputesOneFromTheHistory() throws Exception {
		StubStore.User buyer = newUser("eb", false);
		StubStore.User seller = newUser("es", true);
		StubStore.Order dd = store.addOrder(buyer, product(seller, "wow", "5", "1-60级 异常单"), 1, 1);
		// taken puts the order under the seller's wait-deliver badge.
		dd.taken = true;

		// 卖家：待发货 → 订单详情 → 代练异常 → “账号密码错误”
		Activity main = personalTab(seller);
		Activity orders = openOrder(main, R.id.order_seller_wait_deliver, "1-60级 异常单", dd.orderNo);
		shown(orders, R.id.dd_problem_btn).performClick();
		assertNotNull(page(orders, SellerOrderExceptionSelectFrag.class));
		clickGridItem(orders, 0);
		assertTrue(AppDriver.idleUntil(() -> dd.exceptions.size() == 1, 10000));
		// The first grid cell records an exception of type "1".
		assertEquals("1", dd.exceptions.get(0).get("type").getAsString());
		assertTrue(AppDriver.idleUntil(() -> "玩家密码错误已通知玩家，请耐心等待玩家处理".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// 再进异常：“账号登录安全验证”，附一张截图上传
		shown(orders, R.id.dd_problem_btn).performClick();
		clickGridItem(orders, 1);
		SellerOrderExceptionHandler handler = page(orders, SellerOrderExceptionHandler.class);
		assertNotNull(handler);
		assertTrue(AppDriver.idleUntil(() -> shows(orders, dd.orderNo), 10000));
		AppDriver.idleUntil(() -> false, 300);   // check_exception 的回答
		assertTrue(shown(orders, R.id.btn_ok).isEnabled());
		shown(orders, R.id.pic_add).performClick();
		// pic_add starts a CommonFragmentActivity hosting PictureSelectFragment for a result; the
		// test answers with an 8 by 8 JPEG under "SelectPicKey".
		Intent pick = shadowOf(orders).getNextStartedActivityForResult().intent;
		assertEquals(PictureSelectFragment.class.getName(), pick.getStringExtra(CommonFragmentActivity.FRAGMENT_CLASS_KEY));
		File pic = File.createTempFile("locked", ".jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pic);
		shadowOf(orders).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SelectPicKey", "file://" + pic.getAbsolutePath()));
		shown(orders, R.id.pic_view);
		shown(orders, R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> dd.exceptions.size() == 2, 10000));
		// The second grid cell records type "2", and its uploaded picture url ends in .jpg.
		assertEquals("2", dd.exceptions.get(1).get("type").getAsString());
		assertTrue(dd.exceptions.get(1).get("sp_picture").getAsString().endsWith(".jpg"));

		// 卖家的异常记录：两条，密码错误等待玩家处理
		SellerOrderExceptionSelectFrag select = page(orders, SellerOrderExceptionSelectFrag.class);
		assertNotNull(select);
		select.getView().findViewById(R.id.category_subtitle1).performClick();
		assertNotNull(page(orders, OrderExceptionHistory.class));
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, "账号登录安全验证"), 10000));
		assertTrue(texts(orders).contains("账号密码错误"));
		assertTrue(texts(orders).contains("等待玩家处理"));

		// 买家：订单详情的“代练异常(2)” → 异常记录 → 举报登录安全验证那条
		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		Activity mine = openOrder(main, R.id.player_order_wait_receive, "1-60级 异常单", dd.orderNo);
		// "2)" matches the end of the exception count shown on the detail button.
		assertTrue(texts(mine).toString(), AppDriver.idleUntil(() -> shows(mine, "2)"), 10000));
		shown(mine, R.id.player_order_btn1).performClick();
		assertNotNull(page(mine, OrderExceptionHistory.class));
		row(mine, "账号登录安全验证").findViewById(R.id.report_error).performClick();
		assertNotNull(page(mine, ReportInvalidException.class));
		EditText reason = (EditText) shown(mine, R.id.feeback_info);
		reason.setText("账号没有登录保护，是卖家没上号");
		// The counter shows 45 characters left after this reason.
		assertTrue(texts(mine).contains("可以输入45个字"));
		shown(mine, R.id.feedback_btn).performClick();
		JsonObject disputed = dd.exceptions.get(1);
		// Reporting sets the disputed exception's state to 2 and leaves the first one at 0.
		assertTrue(AppDriver.idleUntil(() -> disputed.get("state").getAsInt() == 2, 10000));
		assertEquals("账号没有登录保护，是卖家没上号", disputed.get("report_reason").getAsString());
		assertEquals(0, dd.exceptions.get(0).get("state").getAsInt());
		assertNotNull(page(mine, OrderExceptionHistory.class));
	}

	// ---- 卖家订单与代练交付 ----

	@SuppressWarnings("unchecked")

	private static void type(Activity a, int id, String text) {
		((EditText) shown(a, id)).setText(text);
	}

	@Test
	public void sellerSubcontractsADdOrderAndTheOtherUserAcceptsIt() {
		StubStore.User buyer = newUser("cb", false);
		StubStore.User owner = newUser("co", true);
		StubStore.User taker = newUser("ct", true);
		// A deposit of 5000 fen covers the 500 + 300 deposits asked for below.
		taker.deposit = 5000;
		StubStore.Order dd = store.addOrder(buyer, product(owner, "wow", "5", "1-60级 外派单"), 1, 1);

		// 卖家：待处理 → 订单详情 → 菜单“外派”
		// (菜单项的比较文字在源码中为空串，点菜单进不去，这里做菜单处理的同一调用)
		Activity main = personalTab(owner);
		Activity orders = openOrder(main, R.id.order_seller_wait_process, "1-60级 外派单", dd.orderNo);
		SellerOrderDetailFgt detail = page(orders, SellerOrderDetailFgt.class);
		// Reads the detail fragment's orderInfo by reflection and opens the subcontract page with
		// it.
		FragmentNavigator.navigate(detail, new SubcontractOrderFgt(field(detail, "orderInfo")), 0, false);
		assertNotNull(page(orders, SubcontractOrderFgt.class));
		assertTrue(texts(orders).contains("10.5"));   // 实际所得：12.50 减 10% 服务费（取整到元）
		type(orders, R.id.subcontract_accid_et, taker.phone);
		type(orders, R.id.subcontract_price_et, ".");   // 只有小数点：提示价格有误
		shown(orders, R.id.subcontract_btn).performClick();
		assertEquals("外派价格有误！", ShadowToast.getTextOfLatestToast());
		// subcontractState 0 confirms nothing was sent for the bad price.
		assertEquals(0, dd.subcontractState);
		type(orders, R.id.subcontract_price_et, "8.00");
		type(orders, R.id.subcontract_ddsafe_deposit_et, "5.00");
		type(orders, R.id.subcontract_complete_deposit_et, "3.00");
		shown(orders, R.id.subcontract_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> dd.subcontractState == 1, 10000));
		assertEquals(2, dd.dealType);
		assertEquals(taker.uuid, dd.subcontractUuid);
		// Yuan become fen: 8.00 → 800, 5.00 → 500, 3.00 → 300; dealType 2 marks the order
		// subcontracted.
		assertEquals(800, dd.subcontractIncome);
		assertEquals(500, dd.subcontractDdsafe);
		assertEquals(300, dd.subcontractComplete);
		assertTrue(AppDriver.idleUntil(() -> "外派申请成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// 接单人：待处理里有这张单，详情里同意接单
		assertTrue(AppDriver.loginAs(taker.userid, "pass123"));
		Activity mine = openOrder(main, R.id.order_seller_wait_process, "1-60级 外派单", dd.orderNo);
		shown(mine, R.id.seller_agree_btn).performClick();
		// confirmPopup accepts the agree confirmation.
		confirmPopup();
		assertTrue(AppDriver.idleUntil(() -> dd.subcontractState == 2, 10000));
		assertTrue(dd.taken);
		// Accepting takes both deposits, 500 + 300 = 800, from the taker: 5000 - 800 = 4200.
		assertEquals(5000 - 800, taker.deposit);

		// 卖家：待发货里的这张单，详情显示外派给谁
		assertTrue(AppDriver.loginAs(owner.userid, "pass123"));
		Activity again = openOrder(main, R.id.order_seller_wait_deliver, "1-60级 外派单", dd.orderNo);
		assertTrue(texts(again).toString(), AppDriver.idleUntil(() -> shows(again, taker.nickname), 10000));
	}

	@Test
	public void studioOwnerDistributesAnOrderOnlyToTheMemberNamed() {
		StubStore.User buyer = newUser("db", false);
		StubStore.User owner = newUser("do", true);
		// The owner's studio uuid is the owner's own uuid with role 1; both members point at it.
		owner.studioUuid = owner.uuid;
		owner.roleInStudio = 1;
		StubStore.User first = newUser("dm", true);
		StubStore.User second = newUser("dm", true);
		first.studioUuid = owner.uuid;
		second.studioUuid = owner.uuid;
		StubStore.Order dd = store.addOrder(buyer, product(owner, "wow", "5", "1-60级 分派单"), 1, 1);

		// 卖家：待处理 → 订单详情 → 分派给工作室员工（页面没有入口，这里做同一调用）
		Activity main = personalTab(owner);
		Activity orders = openOrder(main, R.id.order_seller_wait_process, "1-60级 分派单", dd.orderNo);
		SellerOrderDetailFgt detail = page(orders, SellerOrderDetailFgt.class);
		FragmentNavigator.navigate(detail, new DistributeOrderToStudioMemberFgt(field(detail, "orderInfo")), 0, false);
		assertNotNull(page(orders, DistributeOrderToStudioMemberFgt.class));
		// The member field is prefilled as "nickname   userid" for one of the two members; either
		// one is accepted.
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> texts(orders).stream().anyMatch(t -> t.endsWith("   " + first.userid)
				|| t.endsWith("   " + second.userid)), 10000));

		// 改成没有这个员工的账号：不分派给任何人
		type(orders, R.id.studio_member_accid, "某人   nobody01");
		shown(orders, R.id.distribute_btn).performClick();
		AppDriver.idleUntil(() -> false, 500);
		// An account with no such member leaves studioMemberUuid empty.
		assertEquals("", dd.studioMemberUuid);

		type(orders, R.id.studio_member_accid, second.nickname + "   " + second.userid);
		shown(orders, R.id.distribute_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> second.uuid.equals(dd.studioMemberUuid), 10000));
		// dealType 1 marks the order handed to a studio member.
		assertEquals(1, dd.dealType);
	}

	/** 卖家开着订单详情时买家申请了退款：从子页面返回，刷新后的详情显示退款信息 */
	@Test
	public void sellerDetailShowsARefundAskedWhileItWasOpen() {
		StubStore.User buyer = newUser("kb", false);
		StubStore.User seller = newUser("ks", true);
		StubStore.Order dd = store.addOrder(buyer, product(seller, "wow", "5", "1-60级 退款中"), 1, 1);
		dd.taken = true;

		Activity main = personalTab(seller);
		Activity orders = openOrder(main, R.id.order_seller_wait_deliver, "1-60级 退款中", dd.orderNo);
		shown(orders, R.id.dd_problem_btn).performClick();
		assertNotNull(page(orders, SellerOrderExceptionSelectFrag.class));

		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		// The buyer posts the refund through the API while the seller's exception page stays open.
		assertEquals(1, post("order/refund", "orderno", dd.orderNo, "reason", "不想练了", "buyer_phone", buyer.phone)[0]);
		assertTrue(AppDriver.loginAs(seller.userid, "pass123"));
		// Back pops to the detail, which reloads and now shows the refund.
		orders.onBackPressed();
		assertNotNull(page(orders, SellerOrderDetailFgt.class));
		assertTrue(texts(orders).toString(), shows(orders, "退款申请中"));
		assertEquals(View.VISIBLE, orders.findViewById(R.id.refund_info_ll).getVisibility());
	}

	@Test
	public void sellerPhotographsATakenOrderAsEvidence() throws Exception {
		StubStore.User buyer = newUser("fb", false);
		StubStore.User seller = newUser("fs", true);
		StubStore.Order paid = store.addOrder(buyer, product(seller, "wow", "1", "拍照取证的金币"), 1, 1);
		paid.taken = true;

		// 卖家：待发货 → 订单详情 → 拍照取证
		Activity main = personalTab(seller);
		Activity orders = openOrder(main, R.id.order_seller_wait_deliver, "拍照取证的金币", paid.orderNo);
		shown(orders, R.id.trade_photograph_evidence).performClick();
		Activity snap = AppDriver.followNext(orders, 10000);
		assertNotNull(page(snap, SnapshotFragment.class));
		assertTrue(texts(snap).toString(), shows(snap, "开始截图"));

		// 相机（宿主的）把照片写到应用给的临时文件，回答 OK
		shown(snap, R.id.snap_begin).performClick();
		Intent capture = shadowOf(snap).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT carries the file the camera must write, which must equal getTempPath.
		File temp = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(SnapshotFragment.getTempPath(), temp.getAbsolutePath());
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(temp)) {
			// Writes a 64 by 48 JPEG there, as a camera would.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(snap).receiveResult(capture, Activity.RESULT_OK, new Intent());

		// 预览：加了水印的照片存进应用数据目录，文件名以订单号开头
		assertTrue(texts(snap).toString(), shows(snap, "再拍一张"));
		Bitmap preview = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) shown(snap, R.id.imgv)).getDrawable()).getBitmap();
		assertEquals(64, preview.getWidth());
		// The watermarked copy is saved under filesDir/snap/telralor with a name starting with the
		// order number; exactly one must exist and the temp file is gone.
		File[] saved = new File(snap.getFilesDir(), "snap/telralor").listFiles((d, n) -> n.startsWith(paid.orderNo + "_") && n.endsWith(".jpeg"));
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		assertTrue(!temp.exists());

		// 确定：结束并回到订单详情
		shown(snap, R.id.snap_confirm).performClick();
		assertTrue(snap.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(snap).getResultCode());
		shadowOf(orders).receiveResult(snap.getIntent(), shadowOf(snap).getResultCode(), shadowOf(snap).getResultIntent());
		assertNotNull(page(orders, SellerOrderDetailFgt.class));
		assertTrue(shows(orders, paid.orderNo));
	}

	@Test
	public void subcontractRulesRefusalsCancelAndPayOnReceipt() {
		StubStore.User buyer = newUser("rb", false);
		StubStore.User owner = newUser("ro", true);
		StubStore.User taker = newUser("rt", true);
		taker.deposit = 300;
		StubStore.Order dd = store.addOrder(buyer, product(owner, "wow", "5", "外派规则"), 1, 1);
		String no = dd.orderNo;
		AppDriver.startApp(new ArrayList<>(), 20000);

		assertTrue(AppDriver.loginAs(owner.userid, "pass123"));
		// Refusals are checked by message: unknown account, the buyer's own phone, and 10.51 above
		// the 10.50 actual income.
		assertEquals("外派账号不存在", post("studioMage/subcontract_order2", "orderno", no, "subcontractuserid", "13999999999", "subcontract_income", "5.00")[1]);
		assertEquals("不能外派给买家", post("studioMage/subcontract_order2", "orderno", no, "subcontractuserid", buyer.phone, "subcontract_income", "5.00")[1]);
		assertEquals("外派价格须大于0且不大于实际所得", post("studioMage/subcontract_order2", "orderno", no, "subcontractuserid", taker.phone, "subcontract_income", "10.51")[1]);
		// dealType is still 0 after all three refusals.
		assertEquals(0, dd.dealType);
		// An empty complete deposit is accepted.
		assertEquals(1, post("studioMage/subcontract_order2", "orderno", no, "subcontractuserid", taker.phone, "subcontract_income", "8.00",
				"subcontract_deposit_ddsafe", "5.00", "subcontract_deposit_complete", "")[0]);
		// A second subcontract is refused while the first is pending.
		assertEquals("订单已外派", post("studioMage/subcontract_order2", "orderno", no, "subcontractuserid", taker.phone, "subcontract_income", "8.00")[1]);

		// 保证金不够不能接；拒绝后卖家可再外派
		assertTrue(AppDriver.loginAs(taker.userid, "pass123"));
		// The taker has 300 fen but 5.00 yuan is required.
		assertEquals("可用商品保证金不足，需要5.00元", post("studioMage/accept_subcontract_order", "orderno", no, "accept", "2")[1]);
		// accept "3" declines: state 3, and the taker then cannot deliver the order.
		assertEquals(1, post("studioMage/accept_subcontract_order", "orderno", no, "accept", "3")[0]);
		assertEquals(3, dd.subcontractState);
		assertEquals("订单不存在", post("order/deliver", "orderno", no)[1]);
		assertTrue(AppDriver.loginAs(owner.userid, "pass123"));
		// The taker is addressed by user id this time; the 2.00 deposit fits in the 300 fen.
		assertEquals(1, post("studioMage/subcontract_order2", "orderno", no, "subcontractuserid", taker.userid, "subcontract_income", "8.00",
				"subcontract_deposit_ddsafe", "2.00")[0]);

		// 接单后取消并扣留保证金：保证金归卖家，订单回到未接单
		assertTrue(AppDriver.loginAs(taker.userid, "pass123"));
		assertEquals(1, post("studioMage/accept_subcontract_order", "orderno", no, "accept", "2")[0]);
		// 300 - 200 = 100 fen left after accepting.
		assertEquals(100, taker.deposit);
		long ownerBefore = owner.balance;
		assertTrue(AppDriver.loginAs(owner.userid, "pass123"));
		// With detain_subcontract 1 the cancel moves the detained 200 fen to the owner and returns
		// the order to untaken with dealType 0.
		assertEquals(1, post("order/cancel_subcontract_order", "orderno", no, "detain_subcontract", "1")[0]);
		assertEquals(ownerBefore + 200, owner.balance);
		assertEquals(0, dd.dealType);
		assertTrue(!dd.taken);

		// 再外派、接单、接单人发货、买家收货：接单人得外派价，保证金退回
		assertEquals(1, post("studioMage/subcontract_order2", "orderno", no, "subcontractuserid", taker.phone, "subcontract_income", "8.00",
				"subcontract_deposit_ddsafe", "1.00")[0]);
		assertTrue(AppDriver.loginAs(taker.userid, "pass123"));
		assertEquals(1, post("studioMage/accept_subcontract_order", "orderno", no, "accept", "2")[0]);
		assertEquals(1, post("order/deliver", "orderno", no)[0]);
		long takerBefore = taker.balance;
		ownerBefore = owner.balance;
		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		assertEquals(1, post("order/receive", "orderno", no)[0]);
		assertEquals(takerBefore + 800, taker.balance);
		// The owner gets sellerIncome minus the 800 paid to the taker.
		assertEquals(ownerBefore + dd.sellerIncome - 800, owner.balance);
		assertEquals(100, taker.deposit);
	}

	// ---- 打赏卖家、卡密订单 ----

	/** 弹出的密码框里输入 password 点确定 */
	private static void enterPassword(String password) {
		// Waits for the latest popup window to be the one showing.
		PopupWindow w = waitFor(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing() ? p : null;
		});
		assertNotNull("no password popup", w);
		((EditDelCtrl) w.getContentView().findViewById(R.id.password_tv)).setText(password);
		w.getContentView().findViewById(R.id.confirm_ok).performClick();
	}

	@Test
	public void buyerTipsTheSellerFromTheBalance() {
		StubStore.User buyer = newUser("tb", false);
		StubStore.User seller = newUser("ts", true);
		long sellerBefore = seller.balance;
		// The last argument 2 places the order under the buyer's to-confirm badge opened below.
		StubStore.Order done = store.addOrder(buyer, product(seller, "wow", "1", "打赏用的金币"), 1, 2);

		Activity main = personalTab(buyer);
		Activity orders = openOrder(main, R.id.player_order_confirm, "打赏用的金币", done.orderNo);
		// 这时卖家申请了退款：打赏后刷新的详情显示退款信息
		assertTrue(AppDriver.loginAs(seller.userid, "pass123"));
		// The seller applies for the refund through the API, with apply_role 2, while the buyer's
		// detail is open.
		assertEquals(1, post("order/refund", "orderno", done.orderNo, "reason", "缺货", "seller_phone", seller.phone, "apply_role", "2")[0]);
		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		// 菜单“打赏”的处理（菜单项比较文字为空串）
		call(page(orders, PlayerOrderDetailFgt.class), "tipSeller");
		assertNotNull(page(orders, TipSellerFgt.class));
		type(orders, R.id.tip_reason_info, "发货很快");
		assertTrue(texts(orders).contains("可以输入56个字"));
		type(orders, R.id.tip_amount, "6.00");
		shown(orders, R.id.tip_seller_btn).performClick();
		Activity pay = AppDriver.followNext(orders, 10000);
		assertTrue(pay instanceof PayGoodsActivity);
		// 100000 fen is the 1000 yuan shown as available.
		assertTrue(texts(pay).toString(), AppDriver.idleUntil(() -> shows(pay, "可用余额：1000元"), 10000));
		pay.findViewById(R.id.pay_btn).performClick();
		enterPassword("pass123");
		assertTrue(AppDriver.idleUntil(pay::isFinishing, 10000));
		// 6.00 yuan moves 600 fen from buyer to seller.
		assertEquals(sellerBefore + 600, seller.balance);
		assertEquals(100000 - 600, buyer.balance);

		// Handing back the pay result makes the detail reload and show the refund.
		shadowOf(orders).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(AppDriver.idleUntil(() -> "打赏成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNotNull(page(orders, PlayerOrderDetailFgt.class));
		assertTrue(texts(orders).toString(), shows(orders, "退款申请中"));
	}

	@Test
	public void buyerSeesTheCdkeyOfAPaidOrderAfterThePasswordCheck() {
		StubStore.User buyer = newUser("kb", false);
		StubStore.User seller = newUser("ks", true);
		StubStore.Product card = product(seller, "wow", "4", "60天游戏时间");
		com.google.gson.JsonArray keys = new com.google.gson.JsonArray();
		for (String k : new String[]{"WOW-0001-AAAA", "WOW-0002-BBBB"}) {
			JsonObject key = new JsonObject();
			// Keys are stored as Base64 of their UTF-8 text with an empty password; the detail
			// page must show the decoded text.
			key.addProperty("cdkey", java.util.Base64.getEncoder().encodeToString(k.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
			key.addProperty("password", "");
			keys.add(key);
		}
		card.attrs.add("cdkeys", keys);
		StubStore.Order paid = store.addOrder(buyer, card, 1, 1);

		Activity main = personalTab(buyer);
		Activity orders = openOrder(main, R.id.player_order_wait_receive, "60天游戏时间", paid.orderNo);
		AppDriver.clickText(orders, "查看CDKey");
		// A wrong password leaves the detail in front and marks no key as sold.
		enterPassword("wrong-password");
		assertTrue(top(orders) instanceof PlayerOrderDetailFgt);
		assertEquals("", GoodsApiKeys.soldTo(keys, 0));
		enterPassword("pass123");
		assertNotNull(page(orders, CDKeyDetailFgt.class));
		assertTrue(texts(orders).toString(), AppDriver.idleUntil(() -> shows(orders, "WOW-0001-AAAA"), 10000));
		// The correct password marks the first key with this order number and leaves the second
		// unsold.
		assertEquals(paid.orderNo, GoodsApiKeys.soldTo(keys, 0));
		assertEquals("", GoodsApiKeys.soldTo(keys, 1));
	}

	// ---- 调价：卖家优惠、要求补差价；买家给卖家的游戏账号 ----

	@Test
	public void sellerGivesADiscountThatGoesBackToTheBuyerOnReceipt() {
		StubStore.User buyer = newUser("ab", false);
		StubStore.User seller = newUser("as", true);
		long sellerBefore = seller.balance;
		StubStore.Order paid = store.addOrder(buyer, product(seller, "wow", "1", "优惠的金币"), 1, 1);
		paid.taken = true;

		// 卖家：待发货 → 订单详情 → 菜单“优惠”
		// (菜单项的比较文字在源码中为空串，点菜单进不去，这里做菜单处理的同一调用)
		Activity main = personalTab(seller);
		Activity orders = openOrder(main, R.id.order_seller_wait_deliver, "优惠的金币", paid.orderNo);
		SellerOrderDetailFgt detail = page(orders, SellerOrderDetailFgt.class);
		OrderDiscountMoneyFgt discount = new OrderDiscountMoneyFgt(field(detail, "orderInfo"));
		discount.setListener(detail);
		FragmentNavigator.navigate(detail, discount, 0, false);
		assertNotNull(page(orders, OrderDiscountMoneyFgt.class));
		type(orders, R.id.discount_price, "2.00");
		// 12.50 - 2.00 = 10.50 is shown before submitting.
		assertTrue(texts(orders).toString(), texts(orders).contains("优惠后订单价格 ： 10.50"));
		shown(orders, R.id.btn_ok).performClick();
		// adjustType 2 is the discount, 200 fen.
		assertTrue(AppDriver.idleUntil(() -> paid.adjustType == 2 && paid.adjustPrice == 200, 10000));
		// Delivered through the API so the buyer finds the order under to-confirm.
		assertEquals(1, post("order/deliver", "orderno", paid.orderNo)[0]);

		// 买家：待确认收货的详情里有“优惠（订单完成后返还）”，确认收货后优惠回到余额
		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		Activity mine = openOrder(main, R.id.player_order_confirm, "优惠的金币", paid.orderNo);
		assertTrue(texts(mine).toString(), shows(mine, "优惠（订单完成后返还）"));
		assertTrue(texts(mine).contains("-2"));
		shown(mine, R.id.player_order_btn2).performClick();  // 确认收货
		confirmPopup();
		// On receipt the seller gets sellerIncome - 200 and the buyer 200 back on top of 100000.
		assertTrue(AppDriver.idleUntil(() -> paid.state == 3 && seller.balance == sellerBefore + paid.sellerIncome - 200, 10000));
		assertEquals(100000 + 200, buyer.balance);
	}

	/** 订单列表第 tab 页里 id 这一块可见（空列表提示 order_error_info_ll 或列表 orderitems_lv） */
	private static boolean pageShows(PlayerOrderListFgt list, int tab, int id) {
		// pageLayouts holds one layout per tab, read by reflection; a tab not yet built is null.
		LinearLayout page = ((LinearLayout[]) field(list, "pageLayouts"))[tab];
		return page != null && page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void sellerAsksForMoreMoneyTheBuyerRejectsOneRequestAndPaysAnother() throws Exception {
		StubStore.User buyer = newUser("mb", false);
		StubStore.User seller = newUser("ms", true);
		StubStore.Order rejected = store.addOrder(buyer, product(seller, "wow", "1", "补差价被拒的金币"), 1, 1);
		rejected.taken = true;

		// 卖家：待发货 → 订单详情 → 菜单“要求补差价”，附一张凭证图片
		// (菜单项的比较文字在源码中为空串，点菜单进不去，这里做菜单处理的同一调用)
		Activity main = personalTab(seller);
		Activity orders = openOrder(main, R.id.order_seller_wait_deliver, "补差价被拒的金币", rejected.orderNo);
		SellerOrderDetailFgt detail = page(orders, SellerOrderDetailFgt.class);
		RequireOrderAddMoneyFgt addMoney = new RequireOrderAddMoneyFgt(field(detail, "orderInfo"));
		addMoney.setListener(detail);
		FragmentNavigator.navigate(detail, addMoney, 0, false);
		assertNotNull(page(orders, RequireOrderAddMoneyFgt.class));
		type(orders, R.id.add_price, "5.00");
		type(orders, R.id.reason_detail, "买家要求加急");
		shown(orders, R.id.pic_add).performClick();
		Intent pick = shadowOf(orders).getNextStartedActivityForResult().intent;
		assertEquals(PictureSelectFragment.class.getName(), pick.getStringExtra(CommonFragmentActivity.FRAGMENT_CLASS_KEY));
		File pic = File.createTempFile("receipt", ".jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pic);
		shadowOf(orders).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SelectPicKey", "file://" + pic.getAbsolutePath()));
		shown(orders, R.id.pic_view);
		// 服务器拒绝（订单这时不是待发货）：确定按钮可以再点
		rejected.state = 2;
		shown(orders, R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> "订单不是待发货状态".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(shown(orders, R.id.btn_ok).isEnabled());
		rejected.state = 1;
		shown(orders, R.id.btn_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> "请求已提交，等待玩家处理!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// adjustType 1 is the request for more, 500 fen.
		assertEquals(1, rejected.adjustType);
		assertEquals(500, rejected.adjustPrice);
		assertEquals("买家要求加急", rejected.adjustReason);
		assertTrue(rejected.adjustPicture, rejected.adjustPicture.endsWith(".jpg"));

		// 买家：详情里看到补差价请求，拒绝
		assertTrue(AppDriver.loginAs(buyer.userid, "pass123"));
		Activity mine = openOrder(main, R.id.player_order_wait_receive, "补差价被拒的金币", rejected.orderNo);
		// The amount and reason are shown run together.
		assertTrue(texts(mine).toString(), shows(mine, "商家要求补差价¥5买家要求加急"));
		shown(mine, R.id.player_decline_btn).performClick();
		confirmPopup();
		assertTrue(AppDriver.idleUntil(() -> rejected.adjustBuyerState == 2, 10000));
		// Rejecting leaves the amount at 1250.
		assertEquals(1250, rejected.amount);
		assertTrue(AppDriver.idleUntil(() -> !page(mine, PlayerOrderDetailFgt.class).getView().findViewById(R.id.order_adjust_info_bar).isShown(), 10000));

		// 拒绝后申请退款：回到订单列表，“退款中”标签页列出这张单
		shown(mine, R.id.player_order_btn2).performClick();  // 申请退款
		confirmPopup();
		type(mine, R.id.refund_reason_info, "不同意补差价");
		shown(mine, R.id.refund_btn).performClick();
		// State 99 is the refunding order.
		assertTrue(AppDriver.idleUntil(() -> rejected.state == 99, 10000));
		PlayerOrderListFgt list = page(mine, PlayerOrderListFgt.class);
		assertNotNull(list);
		// 列表回来时重新加载“待收货”（现在为空）；加载完再切标签，否则它的回答会清掉退款页
		assertTrue(AppDriver.idleUntil(() -> pageShows(list, PlayerOrderListFgt.TAB_TO_RECEIVE, R.id.order_error_info_ll), 10000));
		waitFor(() -> viewWithText(list.getView(), "退款中")).performClick();
		assertTrue(AppDriver.idleUntil(() -> pageShows(list, PlayerOrderListFgt.TAB_TO_REFUND, R.id.orderitems_lv)
				&& viewWithText(((LinearLayout[]) field(list, "pageLayouts"))[PlayerOrderListFgt.TAB_TO_REFUND], "补差价被拒的金币") != null, 10000));
		// Finishing the orders activity makes the next openOrder start fresh from main.
		mine.finish();

		// 另一单的补差价：同意，用余额支付
		StubStore.Order accepted = store.addOrder(buyer, product(seller, "wow", "1", "补差价已付的金币"), 1, 1);
		// This adjustment is put straight into the store, with no seller screen.
		accepted.adjustType = 1;
		accepted.adjustPrice = 300;
		accepted.adjustReason = "少算了运费";
		Activity again = openOrder(main, R.id.player_order_wait_receive, "补差价已付的金币", accepted.orderNo);
		assertTrue(texts(again).toString(), shows(again, "商家要求补差价¥3少算了运费"));
		shown(again, R.id.player_agree_btn).performClick();
		Activity pay = AppDriver.followNext(again, 10000);
		assertTrue(pay instanceof PayGoodsActivity);
		assertTrue(texts(pay).toString(), AppDriver.idleUntil(() -> shows(pay, "可用余额：1000元"), 10000));
		pay.findViewById(R.id.pay_btn).performClick();
		enterPassword("pass123");
		assertTrue(AppDriver.idleUntil(pay::isFinishing, 10000));
		assertEquals(1, accepted.adjustBuyerState);
		// Accepting pays 300 fen: amount 1250 + 300, balance 100000 - 300.
		assertEquals(1250 + 300, accepted.amount);
		assertEquals(100000 - 300, buyer.balance);
		shadowOf(again).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		// After the pay result the detail shows the +3 adjustment.
		assertTrue(texts(again).toString(), AppDriver.idleUntil(() -> shows(again, "+3"), 10000));
	}

	private static String accidField(Activity a, int id) {
		// Reads an EditDelCtrl's text from the front GameAccidDetailFgt.
		return ((EditDelCtrl) page(a, GameAccidDetailFgt.class).getView().findViewById(id)).getText().toString();
	}

	@Test
	public void buyerSavesTheGameAccountForTheSellerAndTheSellerSeesIt() {
		StubStore.User buyer = newUser("gb", false);
		StubStore.User seller = newUser("gs", true);
		StubStore.Order dd = store.addOrder(buyer, product(seller, "wow", "5", "1-60级 给账号"), 1, 1);

		// 买家：代练订单详情 → 查看游戏账号（先验登录密码）→ 填写并更新
		Activity main = personalTab(buyer);
		Activity orders = openOrder(main, R.id.player_order_wait_receive, "1-60级 给账号", dd.orderNo);
		AppDriver.clickText(orders, "查看游戏账号");
		enterPassword("pass123");
		assertNotNull(page(orders, GameAccidDetailFgt.class));
		View save = shown(orders, R.id.update_game_accid);   // 账号读回之后才显示
		((EditDelCtrl) orders.findViewById(R.id.buyer_game_account)).setText("wowplayer@163.com");
		((EditDelCtrl) orders.findViewById(R.id.buyer_game_sub_account)).setText("WoW1");
		((EditDelCtrl) orders.findViewById(R.id.buyer_game_password)).setText("Secret#2024");
		save.performClick();
		assertTrue(AppDriver.idleUntil(() -> "更新游戏账号成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Account and password are stored encrypted by CryptoUtil; the sub-account is stored as
		// plain text.
		assertEquals("wowplayer@163.com", CryptoUtil.decrypt(dd.buyerAccount.get("account").getAsString()));
		assertEquals("WoW1", dd.buyerAccount.get("game_sub_account").getAsString());
		assertEquals("Secret#2024", CryptoUtil.decrypt(dd.buyerAccount.get("password").getAsString()));

		// 卖家：待处理的这张单，同样进账号页，看到买家给的账号
		assertTrue(AppDriver.loginAs(seller.userid, "pass123"));
		Activity sellerOrders = openOrder(main, R.id.order_seller_wait_process, "1-60级 给账号", dd.orderNo);
		AppDriver.clickText(sellerOrders, "查看游戏账号");
		enterPassword("pass123");
		assertNotNull(page(sellerOrders, GameAccidDetailFgt.class));
		// The seller's page shows the decrypted values the buyer saved.
		assertTrue(AppDriver.idleUntil(() -> "wowplayer@163.com".equals(accidField(sellerOrders, R.id.buyer_game_account)), 10000));
		assertEquals("WoW1", accidField(sellerOrders, R.id.buyer_game_sub_account));
		assertEquals("Secret#2024", accidField(sellerOrders, R.id.buyer_game_password));
	}

	/** 卡密的售出订单号（stub 在卡密上记下 orderno） */
	private static class GoodsApiKeys {
		/**
		 * Returns the order number recorded on key i, or an empty string when the key has not been
		 * sold.
		 */
		static String soldTo(com.google.gson.JsonArray keys, int i) {
			JsonObject k = keys.get(i).getAsJsonObject();
			return k.has("orderno") ? k.get("orderno").getAsString() : "";
		}
	}
}
