/*
 * Shows the sell form for one ShouGouItem and submits the sale to the platform. initViews fills
 * the role fields from the item and shows the goods-per-yuan rate. It also recomputes the expected
 * income as the user types a quantity, and opens the entrust panel expanded. submitSell checks the
 * quantity, reads the income back from its text view and adds trade parameters from the panel,
 * then posts the request. A success code moves on to SellSuccessFgt, and any other code shows the
 * server's message.
 */
package com.telralor.game.ui.user.shoujin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.AccountInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.sellgoods.EntrustTradePanel;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class SellProductToPlatformFgt extends FragmentRoot {
	private static final Logger LOGGER = Logger.getLogger(SellProductToPlatformFgt.class);

	View view;
	/**
	 * Its expanded state decides trade_type and whether account fields are sent.
	 */
	EntrustTradePanel panel;
	/**
	 * The chosen offer; it supplies region, server, faction, rate and unit, and the identifiers
	 * sent on submit.
	 */
	ShouGouItem product;

	public SellProductToPlatformFgt(ShouGouItem item) {
		super(LOGGER);
		product = item;
	}

	@Override
	public View createView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sell_product_to_platform_fgt, container, false);
		setupTitleBar();
		initViews();
		return view;
	}

	@Override
	public void onRefresh(int specific) {
		setupTitleBar();
	}

	private void setupTitleBar() {

		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle(String.format("出售 - %s", product.title));
		titleBar.setLeftIcon(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back goes through the activity's onBackPressed rather than a fragment-level pop.
				getActivity().onBackPressed();
			}
		});
		titleBar.setRightVisible(false);
	}

	private void initViews() {

		// 角色信息
		loadGameLogo();
		SuperAutoComplete region = (SuperAutoComplete) view.findViewById(R.id.role_game_region);
		region.setText(product.region);
		SuperAutoComplete server = (SuperAutoComplete) view.findViewById(R.id.role_game_server);
		server.setText(product.server);

		LinearLayout zhenying_container = (LinearLayout)view.findViewById(R.id.zhengying_container);
		// The faction row is hidden when the item has none and shown prefilled otherwise.
		if(product.zhenying.isEmpty()) {
			zhenying_container.setVisibility(View.GONE);
		} else {
			zhenying_container.setVisibility(View.VISIBLE);
			SuperAutoComplete zhenying = (SuperAutoComplete) view.findViewById(R.id.role_game_zhenying);
			zhenying.setText(product.zhenying);
		}

		TextView tv = (TextView) view.findViewById(R.id.per_mount_des);
		tv.setText(String.format("出售数量(%s)：", product.unitName));

		tv = (TextView) view.findViewById(R.id.sell_ratio_tv);

		// The same rate as in the list, goods per yuan, e.g. 2000/15 = 133.33. Income is then the
		// quantity divided by this rate.
		final float ratio = product.unitQty / product.unitPrice;
		tv.setText("1="+ MoneyUtil.formatMoney(ratio, false)+product.unitName);

		final TextView incomeText = (TextView) view.findViewById(R.id.sell_income_tv);
		EditText countText = (EditText)view.findViewById(R.id.sell_count_et);
		// Example: with the rate 133.33 from above, typing 400 shows the formatted value of
		// 400/133.33, about 3, followed by 元.
		countText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Input that Integer.valueOf cannot parse (digits that overflow an int, or non-digit
				// input if the field allows it) clears the income. Clearing the field leaves the last
				// income shown.
				if (s.length() > 0) {
					try {
						int c = Integer.valueOf(s.toString());
						// Income is quantity divided by the rate, which equals quantity times
						// unitPrice over unitQty.
						incomeText.setText(MoneyUtil.formatMoney(c/ratio, false) + " 元");
					} catch (NumberFormatException e) {
						incomeText.setText("");
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 委托区
		panel = new EntrustTradePanel(view, product.game);
		// Opened expanded with its checkbox shown, so a submit without collapsing it takes the
		// entrusted path.
		panel.setPanelVisible(true);
		panel.setCheckBoxVisible(true);
		panel.setExpanded(true);

		final Button btn = (Button) view.findViewById(R.id.sell_product_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			submitSell();
			}
		});
	}

	/**
	 * The game config is looked up by product.game only when the layout has a game_logo view.
	 */
	protected void loadGameLogo() {
		String logoUrl = null;

		ImageView img = (ImageView) view.findViewById(R.id.game_logo);
		if (img != null) {
            GameConfig config = GameApp.getLiveRoomManager(null).findGame(product.game);
			logoUrl = config.logoUrl;
			ImageLoader2.display(logoUrl, img, true);
		}
	}

	/**
	 * Returns false when a local check fails and true once the request is sent; the server's
	 * answer arrives later in the callback.
	 */
	protected boolean submitSell() {

		EditText c = (EditText)view.findViewById(R.id.sell_count_et);
		String countStr = c.getText().toString();
		if(countStr.isEmpty()) {
			ToastUtil.show(getActivity(), "请输入出售数量!");
			return false;
		}

		// A value below 10 is rejected, for example "9".
		if (MoneyUtil.toInt(countStr)<10) {
			ToastUtil.show(getActivity(), "出售数量不能小于10!");
			return false;
		}

    	String url = ApiClient.httpsBaseUrl + "/mall/index.php/shougou/sell_to_platform/";

		ParamList params = new ParamList();
		params.addParam("sgno", product.sgno);
		params.addParam("buyer_uuid", product.shougouUuid);
		params.addParam("qty", countStr);

		final TextView incomeText = (TextView) view.findViewById(R.id.sell_income_tv);
		// getUserInfo is dereferenced directly, so a signed-in user is required here.
		params.addParam("seller", GameApp.getAccountManager(getActivity()).getUserInfo().getUserId());
		// The income is sent as displayed, including the " 元" suffix, or empty when the typed
		// quantity could not be parsed; it is not recomputed here.
		params.addParam("seller_income", incomeText.getText().toString());

		// When the trade parameters fail their check, the request is not sent and no loading
		// indicator appears.
		boolean canSubmit = addTradeParams(params);
		if (canSubmit == false) {
			return canSubmit;
		}

		showLoading(true, false);

		GameApp.getApiClient(getActivity()).post2(url, params, true,
				new ApiClient.ResultCallback() {
					@Override
					public void onResult(int resultCode, String errMsg)
					{
						if (hideLoading()) {
							// Any failure code shows the server's message.
							if(resultCode != ApiClient.ResultCallback.CODE_SUCCESS) {
								ToastUtil.show(getActivity(), errMsg);
							} else {
								SellSuccessFgt frg = new SellSuccessFgt();
								FragmentNavigator.navigate(SellProductToPlatformFgt.this, frg, 0, false);
							}
						}
					}
				}
		);

		return true;
	}

	/**
	 * With the panel collapsed, trade_type is 0 and no account data is sent. Expanded, trade_type
	 * is 1, and account, password and seller role must be non-empty; the sub account is not
	 * checked. The AccountInfo returned by encrypt() supplies the four values sent, not the raw
	 * panel input.
	 */
	private boolean addTradeParams(ParamList params) {
		if (panel.isExpanded() == false) {
			params.addParam("trade_type", "0");
		} else {
			params.addParam("trade_type", "1");
			AccountInfo accountInfo = panel.getAccount();
			

			if (accountInfo.gameAccount.isEmpty() || accountInfo.gamePassword.isEmpty() || accountInfo.sellerRole.isEmpty()) {
				ToastUtil.show(getActivity(), "委托信息有误！");
				return false;
			}

			AccountInfo encryptInfo = accountInfo.encrypt();
			params.addParam("game_account", encryptInfo.gameAccount);
			params.addParam("game_sub_account", encryptInfo.gameSubAccount);
			params.addParam("game_password", encryptInfo.gamePassword);
			params.addParam("seller_role", encryptInfo.sellerRole);
		}

		return true;
	}
}
