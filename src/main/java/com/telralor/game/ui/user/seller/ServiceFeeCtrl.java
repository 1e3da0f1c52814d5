/*
 * Manages the service-fee section of a sell form: a deposit fee line, a safe-insurance fee line
 * shown only for DD sales, two switches and an expandable deposit panel. bindView must be called
 * first. It finds the views, keeps the fee texts as format templates, wires the switches and runs
 * refreshFees once with an empty price. Each refreshFees formats both lines from the templates and
 * labels, then reapplies the expand state and both switch flags, so the flags survive every
 * refresh. Most other methods dereference views set by bindView.
 */
package com.telralor.game.ui.user.seller;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.SwitchView;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.mallitems.PriceCalculator;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.MoneyUtil;

public class ServiceFeeCtrl {
	
	ExpandablePanel sellGoodsCtrl;
	SwitchView depositSwitch;
	SwitchView safeSwitch;
	
	private View serviceFeeView = null;
	private TextView depositFeeText = null;
	private TextView safeFeeText = null;
	
	/**
	 * Captured once, from the text the layout gives the fee views at first bind; later binds reuse
	 * these even though the views then show formatted text.
	 */
	String depositFeeTemplate = "";
	String safeFeeTemplate = "";

	/**
	 * Passed with saleType to every PriceCalculator call.
	 */
	boolean ddFlag = false;
	/**
	 * Switch choices kept here so refreshFees can put them back on the switches; both start on.
	 */
	boolean depositEnabled = true;
	boolean ddSafeEnabled = true;
	
	int depositFee = 0;
	int safeFee = 0;
	
	private boolean feeRefreshFlag = false;

	private SaleItem.SaleType saleType = SaleItem.SaleType.SaleType_Normal;
	private float amount = 0.0f;

	public void bindView(View rootview, SaleItem.SaleType saleType, boolean ddFlag) {
		this.saleType = saleType;
		this.ddFlag = ddFlag;

		// Accepts either the fee container itself or any ancestor of it.
		if (rootview.getId() == R.id.service_fee_content) {
			this.serviceFeeView = rootview;
		} else {
			this.serviceFeeView = rootview.findViewById(R.id.service_fee_content);
		}

		// 自定义存入保证金控件初始化
		sellGoodsCtrl = new ExpandablePanel();
		LinearLayout llDepositFeeContain = (LinearLayout) this.serviceFeeView
				.findViewById(R.id.sell_deposit_fee_ctrl_ll);
		LinearLayout llDepositFeeInfoContain = (LinearLayout) this.serviceFeeView
				.findViewById(R.id.sell_deposit_fee_info_ll);
		sellGoodsCtrl.setup(null, llDepositFeeContain, llDepositFeeInfoContain);

		depositFeeText = (TextView) this.serviceFeeView.findViewById(R.id.sell_deposit_fee);
		safeFeeText = (TextView) this.serviceFeeView.findViewById(R.id.sell_safe_insurance_fee);
		
		depositSwitch = (SwitchView) this.serviceFeeView.findViewById(R.id.deposit_switch);
		safeSwitch = (SwitchView) this.serviceFeeView.findViewById(R.id.ddsafe_switch);

		if (depositFeeTemplate.length() == 0) {
			depositFeeTemplate = this.depositFeeText.getText().toString();
		}
		if (safeFeeTemplate.length() == 0) {
			safeFeeTemplate = this.safeFeeText.getText().toString();
		}

		// Only DD sales show the safe-insurance row; every other type hides it.
		if (this.saleType != SaleItem.SaleType.SaleType_DD) {
			View sellContainer = this.serviceFeeView.findViewById(R.id.sell_ddsafe_container);
			sellContainer.setVisibility(View.GONE);
		} else {
			View sellContainer = this.serviceFeeView.findViewById(R.id.sell_ddsafe_container);
			sellContainer.setVisibility(View.VISIBLE);
		}
		
		bindSwitchListeners();

		// Initial refresh with empty price text and the deposit panel expanded.
		refreshFees("", true);
	}
	
	private void bindSwitchListeners() {
		
		this.depositSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			@Override
			public void toggleToOn(View view) {
				// The flag is updated in the listener, so the next refreshFees restores the user's
				// latest choice.
				depositEnabled = true;
				depositSwitch.setState(4);
			}
			@Override
			public void toggleToOff(View view) {
				depositEnabled = false;
				depositSwitch.setState(1);
			}
		});
		
		safeSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			@Override
			public void toggleToOn(View view) {
				ddSafeEnabled = true;
				safeSwitch.setState(4);
			}
			@Override
			public void toggleToOff(View view) {
				ddSafeEnabled = false;
				safeSwitch.setState(1);
			}
		});
	}
	
	public void hideSafeSwitch() {
		safeSwitch.setVisibility(View.GONE);
	}
	
	public void hideDepositSwitch() {
		depositSwitch.setVisibility(View.GONE);
	}
	
	public boolean canDeposit() {
		return true;
	}
	
	public void setDepositOn(boolean flag) {
		depositEnabled = flag;
		// Boolean overload, separate from the int states the listeners set.
		depositSwitch.setState(flag);;
	}
	
	public boolean isSafeAvailable() {
		return true;
	}

	public void setDdSafeOn(boolean flag) {
		ddSafeEnabled = flag;
		safeSwitch.setState(flag);
	}

	public void resetDeposit() {
		sellGoodsCtrl.setCheckBoxVisible(false);
	}
	
	/**
	 * Valid means the deposit panel is expanded.
	 */
	public boolean isDepositValid() {
		return sellGoodsCtrl.isExpanded();
	}
	
	public void applyDepositFlag(boolean depositSelected) {
		sellGoodsCtrl.setExpanded(depositSelected);
	}
	
	public void refreshFees(String priceInfo, boolean depositSelected) {
		if(this.serviceFeeView != null) {
			// Price text is parsed to an int and kept in the float amount, which both fee
			// calculations use.
			amount = MoneyUtil.toInt(priceInfo);
			int depositFee = PriceCalculator.calcDepositFee(saleType, ddFlag, amount);
			if(amount > 0) {
				PriceCalculator.getDdSafeFee(saleType, ddFlag, amount);
			}
			showDepositFee(depositFee);
			// The safe fee line is refreshed only for DD sales, matching the row shown in
			// bindView.
			if(saleType == SaleItem.SaleType.SaleType_DD) {
				int ddSafeFee = PriceCalculator.getDdSafeFee(saleType, ddFlag, amount);
				showSafeFee(ddSafeFee);
			}
			updateFees();
			// The expand state comes from the caller on each refresh, while the switch flags are
			// reapplied from the fields.
			applyDepositFlag(depositSelected);
			setDepositOn(depositEnabled);
			setDdSafeOn(ddSafeEnabled);
		}		
	}
	
	public void setFeeRefreshFlag(boolean flag) {
		feeRefreshFlag = flag;
		updateFees();
	}

	private void updateFees() {
	}
	
	public void showDepositFee(int depositFee) {
		this.depositFee = depositFee;
		// DD sales use the complete-deposit label; every other type uses the no-stock label.
		String promotPrice = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_NO_STOCK);
		if(saleType == SaleItem.SaleType.SaleType_DD) {
			promotPrice = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE);
		}
		// The template gets two %s arguments: the label and a fixed note meaning "calculated from
		// the purchase amount". The fee number is kept in depositFee but is not formatted into the
		// text.
		String showFeeTemplate = String.format(depositFeeTemplate, promotPrice, "根据购买金额计算");
		depositFeeText.setText(showFeeTemplate);
	}
	
	public void showSafeFee(int safeFee) {
		this.safeFee = safeFee;
		// Same two-argument pattern as the deposit line, with the safe-insurance label; safeFee is
		// stored but not shown.
		String showTemplate = String.format(safeFeeTemplate, DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE), "根据购买金额计算");
		safeFeeText.setText(showTemplate);
	}
	
	/**
	 * Before bindView this does nothing, since the container is still null.
	 */
	public void setServiceFeeVisibility(int visibility) {
		if (this.serviceFeeView != null) {
			this.serviceFeeView.setVisibility(visibility);
		}
	}
}
