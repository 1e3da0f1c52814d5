/*
 * Order form for buying a service on a buyer's game account. It collects the encrypted account and
 * password, an optional sub-account, rank and tianfu, contact phone and QQ, and coupons, then
 * posts the order. createView inflates the layout and runs the setup steps in order;
 * initOrderSubmitter must come before initCouponHelper because it assigns payButton, which
 * initCouponHelper wires. A tap on pay runs calculatePrice and, when that returns true,
 * submitOrder, which uses getSubmitUrl and buildOrderParams; onSubmitResult hands the returned pay
 * info to openPayment. payAmount starts at orderInfo.total, is lowered by coupons, and feeds both
 * the "amount" parameter and the PayOrder.
 */
package com.telralor.game.ui.buy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.HashUtil;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo.RoleDetail;
import com.telralor.game.master.live.ClassData;
import com.telralor.game.master.live.ClassData.ClassInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.mallitems.ExtraFeeMap.ExtraFee;
import com.telralor.game.master.mallitems.GoodsInfo.GoodsType;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PromotionManager.OrderDetail;
import com.telralor.game.master.order.OrderParams;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.user.order.OrderDataCopy;
import com.telralor.game.ui.user.order.OrderInfo.OrderIdentity;
import com.telralor.game.ui.user.player.RoleInfoBinder;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

public class BuyDDFragment extends BuyGoodsBaseFragment {

	TextView sellPriceView;

	EditText accountInput;
	EditText subAccountInput;
	EditText passwordInput;

	ExpandablePanel goldSetting;

	TextView payPricesView;
	SuperAutoComplete tianfuInput;
	Button payButton;

	/**
	 * Current amount to pay; change it only through setPayAmount so the displayed price stays in
	 * step.
	 */
	float payAmount = 0;

	@Override
	public String getSubmitUrl() {
		// The same goods type also decides below whether quantities are sent as a "pids" list or
		// as a single "buyqty".
		if (orderInfo.order.goodsType == GoodsType.CustomEquip_Time) {
			return ApiClient.httpsBaseUrl + "/mall/index.php/order/create_ddsearch_order";

		} else {
			return ApiClient.httpsBaseUrl + "/mall/index.php/order/create_dd_order";
		}
	}

	@Override
	public ParamList buildOrderParams() {

		// Account and password are encrypted before going into the parameters; the sub-account is
		// sent as typed.
		String account = CryptoUtil.encrypt(accountInput.getText().toString());
		String subAccount = subAccountInput.getText().toString();
		String password = CryptoUtil.encrypt(passwordInput.getText().toString());
		String phone = ((TextView) rootView.findViewById(R.id.buy_user_phone)).getText().toString();
		String qq = ((TextView) rootView.findViewById(R.id.buy_user_qq)).getText().toString();

		phone = CryptoUtil.encrypt(phone);
		qq = CryptoUtil.encrypt(qq);

		// 买家选择的角色
		RoleDetail buyerRole = GameApp.getAccountManager(getActivity()).getSelectedRole(orderInfo.order.gameId, null);

		// ////////////////////////////////////////////////////////////////////////////////
		// 参数

		OrderParams params = new OrderParams();
		// Fills the shared order and role fields first; the keys put below add the fields of this
		// form.
		params.fillFromOrder(orderInfo.order, buyerRole);

		params.put("title", orderInfo.title);

		// 单价
		params.put("unit_price", orderInfo.order.unitPrice);

		// 总计
		params.put("buy_price", MoneyUtil.formatMoney(orderInfo.price, false));

		// 优惠
		params.put("buy_discount", MoneyUtil.formatMoney(orderInfo.discount, false));

		// 优惠券金额
		params.put("disc_amount", MoneyUtil.formatMoney(orderInfo.fee, false));

		// 最后支付金额
		params.put("amount", MoneyUtil.formatMoney(payAmount, false));

		// 优惠券及买家联系信息
		params.put("user_coupon_ids", couponHelper.join(selectedCouponIds));
		params.put("phone", phone);
		params.put("qq", qq);

		// 额外费用
		if (orderInfo.pricing != null) {
			// Extra deposit and fee are sent only when pricing data exists.
			params.put("buy_extra_deposit", "" + orderInfo.pricing.extraDeposit);
			params.put("add_extra_fee", MoneyUtil.formatMoney(orderInfo.pricing.extraFee, false));
		}

		// Extra fee details are sent only when exactly one extra fee is chosen, with its quantity
		// computed from that fee and the order price.
		if (orderInfo.items != null && orderInfo.items.size() == 1) {
			ExtraFee fee = orderInfo.items.get(0);

			params.put("extra_type", fee.type);
			params.put("extra_code", fee.code);
			params.put("add_extra_cost", "" + ExtraFeeMap.computeQty(fee, orderInfo.price));
		}

		// A range is sent only when selectedPos is above zero and selectedIndex is not negative,
		// e.g. 0 and 10 send start_qty "0" and target_qty "10", while a selectedPos of 0 sends no
		// range.
		if (orderInfo.selectedIndex >= 0 && orderInfo.selectedPos > 0) {
			params.put("need_user_range", "1");
			params.put("start_qty", "" + orderInfo.selectedIndex);
			params.put("target_qty", "" + orderInfo.selectedPos);
		}

		if (roleInfo.isNeedScreenshot()) {
			params.put("need_game_screenshot", "1");
		}

		// 留言
		params.put("message", JsonUtil.escape(((EditText) rootView.findViewById(R.id.buy_user_msg_to_seller)).getText()
				.toString()));

		// 买家天赋
		String buyerTianfu = buyerRole.talent;
		// tianfuInput is set only when loadTianfuOptions showed the tianfu row; otherwise the
		// role's stored talent is sent.
		if (tianfuInput != null) {
			buyerTianfu = tianfuInput.getText().toString();

		}
		params.put("buyer_tianfu", buyerTianfu);

		// 买家账号信息
		String encyptAccount = account;
		// The hash is taken of the already encrypted account text, not of the raw input.
		String accountMd5 = HashUtil.hash(encyptAccount);

		// 账号信息
		params.put("game_account", account);
		params.put("buyer_acc_md5", accountMd5);
		params.put("game_sub_account", subAccount);
		params.put("game_password", password);
		// The gold option follows the expand state of its panel: expanded sends "1".
		params.put("is_use_jinbi", goldSetting.isExpanded() ? "1" : "0");

		// The rank is sent only when the role config asks for it and some text was entered.
		if (roleInfo.getParam("need_select_lol_rank", "").equals("1")) {
			SuperAutoComplete lolRank = (SuperAutoComplete) rootView.findViewById(R.id.game_rank_name);
			if (lolRank.getText().length() > 0) {
				params.put("buyer_lol_rank", lolRank.getText().toString());
			}
		}

		// 购买数量
		if (orderInfo.order.goodsType == GoodsType.CustomEquip_Time) {
			addPidsJson(params);
		} else {
			addBuyQuantity(params);
		}

		// All fields travel as one JSON string under "jsondata", with the JSON format version
		// beside it.
		String jsonData = params.toJson();

		ParamList list = new ParamList();
		list.addParam("jsondata", jsonData);
		list.addParam("jsonver", String.valueOf(ResponseUtil.JSON_VERSION));
		return list;
	}

	@Override
	public void onSubmitResult(boolean success, String payInfo, String msg) {
		// An empty pay info counts as failure just like success being false, and the server
		// message is shown instead.
		if (!success || payInfo.equals("")) {
			ToastUtil.show(getActivity(), msg);
			return;
		}

		openPayment(payInfo);
	}

	// 订单优惠券选择变化
	@Override
	public void onCouponApplied(String[] selectedCouponIds, float totalCoupnPrice) {

		// 显示优惠券信息
		TextView useCouponInfoView = (TextView) rootView.findViewById(R.id.use_coupon_info);
		// The pay amount is recomputed from orderInfo.total each time rather than from the current
		// payAmount, so changing coupons does not stack discounts: total 100 with a 20 coupon,
		// then a 30 coupon, gives 80 and then 70.
		if (selectedCouponIds == null) {
			useCouponInfoView.setText("");
		} else {
			String text = String.format("已抵用%s", MoneyUtil.formatMoney(totalCoupnPrice, true));
			useCouponInfoView.setText(text);
		}

		// /重新计算支付金额
		setPayAmount(orderInfo.total - totalCoupnPrice);

	}

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.dd_buy_fragment, container, false);

		setupTitleBar();
		// Must run before initCouponHelper, because it assigns payButton and payPricesView, which
		// the click wiring and setPayAmount use.
		initOrderSubmitter();
		initCouponHelper();
		initPage();

		return rootView;
	}

	/* ***************************************************************************************** */
	/*
	 * 初始化页面 游戏信息、商家信息、购买总配置项配置
	 */
	/* ***************************************************************************************** */

	// 初始化页面控件
	private void initOrderSubmitter() {

		TextView tv = (TextView) rootView.findViewById(R.id.goods_title);
		tv.setText(orderInfo.title);

		// Mobile games show a reversed OS/region path; other games show a server/region path.
		boolean isMobileGame = GameConfig.isMobileGame(orderInfo.order.gameId);
		if (isMobileGame) {
			String region = ServerPathFormatter.buildReversedPath(orderInfo.order.gameId,
					orderInfo.order.sellerGameOs, orderInfo.order.sellerRegion);
			tv = (TextView) rootView.findViewById(R.id.seller_server_region_game);
			tv.setText(region);
		} else {
			String path = ServerPathFormatter.buildPath(orderInfo.order.gameId, orderInfo.order.sellerServer,
					orderInfo.order.sellerRegion);

			tv = (TextView) rootView.findViewById(R.id.seller_server_region_game);
			tv.setText(path);
		}

		sellPriceView = (TextView) rootView.findViewById(R.id.buggoods_buy_sellprice_tv);
		sellPriceView.setText(MoneyUtil.formatMoney(orderInfo.total, true));

		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.use_game_gold_setting_ll);
		goldSetting = new ExpandablePanel();
		goldSetting.setup(ll, ll, null);

		RoleDetail roleCopy = GameApp.getAccountManager(null).getSelectedRole(orderInfo.order.gameId, null);
		OrderDataCopy orderRoleCopy = null;
		// Without a selected role, bindRoleInfo gets null instead of a copy.
		if (roleCopy != null) {
			orderRoleCopy = OrderDataCopy.fromInfo(roleCopy);
		}

		RoleInfoBinder.bindRoleInfo(this, rootView, roleInfo, orderRoleCopy, false, 0,
				OrderIdentity.EnIdentity_Owner_Normal);

		this.accountInput = (EditText) rootView.findViewById(R.id.buy_user_game_acc);
		this.subAccountInput = (EditText) rootView.findViewById(R.id.buy_user_game_sub_acc);
		this.passwordInput = (EditText) rootView.findViewById(R.id.buy_user_game_password);

		// WoW shows the sub-account row; LoL shows the rank row with two fixed choices only when
		// need_select_lol_rank is "1", matching the checks in calculatePrice and buildOrderParams.
		if (roleInfo.gameName.equals("wow")) {
			View subAccountLL = rootView.findViewById(R.id.buy_user_game_sub_acc_ll);
			subAccountLL.setVisibility(View.VISIBLE);
		} else if (roleInfo.gameName.equals("lol")) {
			if (roleInfo.getParam("need_select_lol_rank", "").equals("1")) {
				View rankLL = rootView.findViewById(R.id.buy_user_game_rank_ll);
				rankLL.setVisibility(View.VISIBLE);

				SuperAutoComplete rankAutoComplete = (SuperAutoComplete) rootView.findViewById(R.id.game_rank_name);
				rankAutoComplete.setStringItems(new String[] { "单排/双排", "灵活排位" }, null);
			}
		}

		payButton = (Button) rootView.findViewById(R.id.pay_btn);
		payPricesView = (TextView) rootView.findViewById(R.id.pay_prices_tv);
		// Starts at the full total before coupons; onCouponApplied lowers it later.
		this.setPayAmount(orderInfo.total);

		String phone = GameApp.getAccountManager(getActivity()).getUserInfo().phone;
		EditText phoneInput = (EditText) rootView.findViewById(R.id.buy_user_phone);
		phoneInput.setText(phone);
	}

	void setRowText(int resId, int id, String value) {
		LinearLayout ll = (LinearLayout) rootView.findViewById(resId);
		// Hides the whole row when there is no value, so no empty label shows.
		if (value == null || value.isEmpty()) {
			ll.setVisibility(View.GONE);
		} else {
			ll.setVisibility(View.VISIBLE);

			TextView tv = (TextView) rootView.findViewById(id);
			tv.setText(value);
		}
	}

	private void loadTianfuOptions(String role) {

		// Does nothing for an empty role, when showTianfu is not "1", or when ClassData knows no
		// class for the role.
		if (role.isEmpty()) {
			return;
		}

		String showT = roleInfo.getParam("showTianfu", "0");
		if (showT.equals("1") == false) {
			return;
		}

		ClassInfo classInfo = ClassData.findClass(role);
		if (classInfo == null) {
			return;
		}

		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.buy_user_game_tianfu_ll);
		ll.setVisibility(View.VISIBLE);

		tianfuInput = (SuperAutoComplete) rootView.findViewById(R.id.buy_user_game_tianfu_tv);
		tianfuInput.refreshItems();
		tianfuInput.setShowAllListAlways(true);

		// Turns the class's skill names into the list of choices, keeping their order.
		String[] stringArray = new String[classInfo.skills.size()];
		for (int i = 0, j = classInfo.skills.size(); i < j; ++i) {

			stringArray[i] = classInfo.skills.get(i).name;
		}

		// 买家角色
		RoleDetail buyerRole = GameApp.getAccountManager(getActivity()).getSelectedRole(orderInfo.order.gameId, null);
		tianfuInput.setStringItems(stringArray, null);
		// Preselects the buyer's saved talent, or the first skill when none is saved.
		tianfuInput.setText(buyerRole.talent.isEmpty() ? stringArray[0] : buyerRole.talent);
	}

	private void setPayAmount(float amount) {
		payAmount = amount;
		payPricesView.setText(MoneyUtil.formatMoney(payAmount, false));
	}

	@Override
	public void onCouponLoaded(boolean bSuccessed, String msg) {
		// 显示可用优惠券个数
		int count = couponHelper.getCount();

		TextView tv = (TextView) rootView.findViewById(R.id.coupon_available_info);
		// e.g. 3 usable coupons shows "优惠券(3张可用)", while 0 shows only "优惠券".
		tv.setText("优惠券" + (count > 0 ? String.format("(%d张可用)", count) : ""));
	}

	private void initCouponHelper() {

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Despite its name, calculatePrice only validates input: it toasts the first
				// problem and returns false, and the order is submitted only when it returns true.
				if (calculatePrice()) {
					submitOrder();
				}
			}
		});

		// 优惠券
		rootView.findViewById(R.id.use_coupon_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCouponPicker();
			}
		});
	}

	boolean calculatePrice() {
		boolean valid = true;

		String s = this.accountInput.getText().toString();
		// Account and password are required; a phone number is optional but must be valid when
		// entered; a LoL rank is required when configured. The rank check runs only if the earlier
		// checks passed.
		if (s.length() == 0 || this.passwordInput.getText().toString().length() == 0) {
			ToastUtil.show(getActivity(), "输入代练账号...", 2000);
			valid = false;
		} else {

			String usePhone = ((TextView) rootView.findViewById(R.id.buy_user_phone)).getText().toString();
			if (usePhone.equals("") == false && !ResponseUtil.isPhoneNumber(usePhone)) {
				ToastUtil.show(getActivity(), "请输入正确的手机号!", 2000);
				valid = false;
			}

			if (valid && roleInfo.gameName.equals("lol")) {
				if (roleInfo.getParam("need_select_lol_rank", "").equals("1")) {
					SuperAutoComplete lolRank = (SuperAutoComplete) rootView.findViewById(R.id.game_rank_name);
					if (lolRank.getText().length() == 0) {
						ToastUtil.show(getActivity(), "请填写排位赛类型", 2000);
						valid = false;
					}
				}
			}
		}

		return valid;
	}
	
	/* ***************************************************************************************** */
	/*
	 * 支付结算
	 */
	/* ***************************************************************************************** */

	private void appendJsonField(StringBuilder sb, String key, String value) {
		// Writes the key and value both quoted, so numbers also end up as JSON strings.
		sb.append(String.format("\"%s\":\"%s\"", key, value));
	}

	private void addBuyQuantity(OrderParams params) {

		// Only the first detail's count is sent, and only for multi-quantity roles with at least
		// one detail.
		if (roleInfo.isMultiQty() && orderInfo.details.length > 0) {
			params.put("buyqty", "" + orderInfo.details[0].count);
		}
	}

	private void addPidsJson(OrderParams params) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');

		boolean isprobability = false;

		// Builds a JSON array by hand, putting a comma between objects but none after the last,
		// e.g. two details give [{...},{...}].
		for (int i = 0, j = orderInfo.details.length; i < j; ++i) {
			OrderDetail od = orderInfo.details[i];
			// One selected detail is enough to mark the whole order with isprobability.
			if (od.selected) {
				isprobability = true;
			}

			sb.append('{');
			appendJsonField(sb, "pid", od.note);
			sb.append(',');
			appendJsonField(sb, "buy_qty", "" + od.count);
			sb.append(',');
			appendJsonField(sb, "amount", MoneyUtil.formatMoney(od.balance, false));
			sb.append(',');
			appendJsonField(sb, "yufu_amount", MoneyUtil.formatMoney(od.amount, false));
			sb.append('}');

			if (i != (orderInfo.details.length - 1)) {
				sb.append(',');
			}
		}

		sb.append(']');

		String value = sb.toString();
		params.put("pids", value);

		if (isprobability) {
			params.put("isprobability", "1");
		}
	}

	@Override
	public void onCheckError(boolean r, int code) {
		// Only codes 1, 2 and 4 show a message; any other code is ignored.
		if (code == 1) {
			ToastUtil.show(getActivity(), "请先创建角色信息");
		} else if (code == 2) {
			ToastUtil.show(getActivity(), "角色不匹配，请切换或者重新创建!");
		} else if (code == 4) {
			ToastUtil.show(getActivity(), "您需要相应的卡券才能购买!");
		}
	}

	void openPayment(final String orderNo) {
		PayOrder order = new PayOrder();
		// The pay info returned by the server goes into remark, while orderNo holds the order
		// title.
		order.remark = orderNo;
		order.amount = payAmount;
		order.orderNo = orderInfo.title;
		order.payerName = orderInfo.order.sellerName;
		order.payerPhone = orderInfo.order.sellerUuid;
		order.payerId = "0级";

		RoleDetail role = GameApp.getAccountManager(getActivity()).getSelectedRole(orderInfo.order.gameId, null);
		order.detail.role = role.role;
		order.detail.faction = role.faction;
		order.detail.server = role.server;
		order.detail.region = role.region;
		order.detail.game = role.game;
		order.subject = orderInfo.order.category;

		ResponseUtil.startPayment(this.getActivity(), null, order);
	}

	// 当重新选择角色时调用
	@Override
	public void onRoleSelected(RoleDetail selectedRole) {
		// A role switch rebinds the role fields and then re-runs the product check while loading
		// is shown.
		OrderDataCopy orderRoleCopy = null;
		if (selectedRole != null) {
			orderRoleCopy = OrderDataCopy.fromInfo(selectedRole);
		}

		// 设置界面
		RoleInfoBinder.bindRoleInfo(this, rootView, roleInfo, orderRoleCopy, false, 0,
				OrderIdentity.EnIdentity_Owner_Normal);
		showLoading(false, true);
		checkProductFit();
	}
}
