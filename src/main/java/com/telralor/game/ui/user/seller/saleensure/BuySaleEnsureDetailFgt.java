/*
 * Shows one sale-ensure package chosen in the list screen and starts its payment. The item given
 * to the constructor supplies the title, the amount and price text, and every field of the
 * PayOrder built when the button is tapped. createView must run before the button exists, and each
 * method reads saleEnsure, so the argument constructor is the one that yields a working screen.
 */
package com.telralor.game.ui.user.seller.saleensure;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

/**
 * Suppresses the lint check on fragments that take constructor arguments; the item is kept in a
 * field rather than in fragment arguments.
 */
@SuppressLint("ValidFragment")
public class BuySaleEnsureDetailFgt extends FragmentRoot {

	BuySaleEnsureFgt.SaleEnsureItem saleEnsure;
	View contentView;

	public BuySaleEnsureDetailFgt() {
	}

	public BuySaleEnsureDetailFgt(BuySaleEnsureFgt.SaleEnsureItem item) {
		this.saleEnsure = item;
	}

	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.buy_sale_ensure_detail_fgt, container,
				false);

		initTitleBar();
		bindContent();
		return contentView;
	}

	void initTitleBar() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.showBackButton();
		titleBar.setTitle(saleEnsure.buildTitle());
	}

	@Override
	public void onRefresh(int msgType) {
		initTitleBar();
	}

	void bindContent() {
		TextView txView = (TextView) contentView.findViewById(R.id.sale_ensure_amount);
		// The amount is shown in ten-thousands. For example, 50000 is passed to formatMoney as 5.0
		// before the suffix is added, which matches the text buildTitle produces.
		txView.setText(MoneyUtil.formatMoney(saleEnsure.amount / 10000.f, false) + "万销售额");

		txView = (TextView) contentView.findViewById(R.id.sale_ensure_price);
		txView.setText(MoneyUtil.formatMoney(saleEnsure.price, false) + "元");

		// 提示
		Button btn = (Button) contentView.findViewById(R.id.open_vip_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPayment();
			}
		});
	}

	/**
	 * The order takes the package price as its amount, the title text as orderNo and the package
	 * id as sequence, so all three come from the item given at construction.
	 */
	void startPayment() {
		PayOrder order = new PayOrder();
		order.payMode = PayOrder.PayMode.ENPayMode_SaleEnsure;
		order.amount = saleEnsure.price;
		order.orderNo = saleEnsure.buildTitle();
		order.sequence = saleEnsure.saleEnsureId;

		ResponseUtil.startPayment(getActivity(), null, order);
	}
}
