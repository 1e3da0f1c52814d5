/*
 * Moves whole amounts between the account balance and the commodity deposit, using the "balance"
 * and "available_deposit" values of a BalanceRequest supplied through setUserInfo. createView
 * fills the mode picker, shows both values and binds the OK button. A click checks the amount
 * against the source value and posts it to the endpoint for the chosen direction. On a parsed
 * success reply, the new BalanceRequest replaces userInfo and both values are redrawn. setUserInfo
 * must run before the view is created, because refreshBalance reads userInfo during createView.
 */
package com.telralor.game.ui.user.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.master.network.ApiClient;

import org.json.JSONObject;

public class DepositBalanceTransferFgt extends FragmentRoot {

	BalanceRequest userInfo;
	View rootView;

	private static final int MODE_AVAILABLE_TO_DEPOSIT = 0;
	private static final int MODE_DEPOSIT_TO_AVAILABLE = 1;
	/**
	 * The display text and the mode value share an index. getSelectedMode maps the picker's
	 * current text back to a mode through this pairing.
	 */
	static final String[] transferModes = {"可提现余额转到商品保证金", "商品保证金转到可提现余额"};
	static final int[] transferModeValues = {MODE_AVAILABLE_TO_DEPOSIT, MODE_DEPOSIT_TO_AVAILABLE};

	public DepositBalanceTransferFgt() {
		super();
	}

	public void setUserInfo(BalanceRequest ufr) {
		userInfo = ufr;
	}

	@Override
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.deposit_balance_transfer, null);
		setupTitleBar();

		setupTransferMode();
		this.bindSubmit();
		return rootView;
	}
	private void bindSubmit() {

		final EditText amountEdit = (EditText)rootView.findViewById(R.id.transfer_amount); 

		Button okButton = (Button)this.rootView.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The amount is parsed as an integer and must be at least 1 and at most the source
				// value truncated to an int. For example, a balance of 12.8 allows 12 but rejects
				// 13. An unmatched mode returns -1, which never passes validation.
				int mode = getSelectedMode();
				int amount = MoneyUtil.toInt(amountEdit.getText().toString());
				boolean valid = false;
				if (mode == MODE_DEPOSIT_TO_AVAILABLE) {
					if (amount >= 1 && amount <= (int)getAvailableDeposit()) {
						valid = true;
					}
				}
				else if (mode == MODE_AVAILABLE_TO_DEPOSIT) {
					if (amount >= 1 && amount <= (int)getBalance()) {
						valid = true;
					}
				}
				if (valid) {
					submitTransfer(mode, amount);
				}
				else {
					ToastUtil.show(DepositBalanceTransferFgt.this.getActivity(), "");
				}
			}

		});
		
	}

	@Override
	public void onRefresh(int view_id) {
		setupTitleBar();
	}

	private void setupTitleBar(){
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle("");
		titleBar.showBackButton();
		titleBar.setRightVisible(false);
	}

	void setupTransferMode() {
		SuperAutoComplete transferModeEdit = (SuperAutoComplete)rootView.findViewById(R.id.transfer_mode);
		transferModeEdit.setStringItems(transferModes, null);
		transferModeEdit.clearKeyListener();
		// Preselects index 0, which is MODE_AVAILABLE_TO_DEPOSIT, so a mode is chosen before the
		// user picks one.
		transferModeEdit.selectItem(0);

		this.refreshBalance();
	}

	private void refreshBalance() {
		TextView depositMoney = (TextView)rootView.findViewById(R.id.available_deposit_money);
		depositMoney.setText(MoneyUtil.formatMoney(getAvailableDeposit(), true));

		TextView balanceMoney = (TextView)rootView.findViewById(R.id.balance_money);
		balanceMoney.setText(MoneyUtil.formatMoney(getBalance(), true));
	}

	private void submitTransfer(int mode, int amount) {
		final Button okButton = (Button)this.rootView.findViewById(R.id.btn_ok);
		// Disabled while the request is pending to block a second submit. The callback enables it
		// again on every outcome.
		okButton.setEnabled(false);

		String url = ApiClient.httpsBaseUrl;
		if (mode == MODE_DEPOSIT_TO_AVAILABLE) {
			url += "/mall/index.php/money/commodity_deposit_to_balance";
		}
		else if (mode == MODE_AVAILABLE_TO_DEPOSIT) {
			url = ApiClient.httpsBaseUrl;
			url += "/mall/index.php/money/balance_to_commodity_deposit";
		}

		NetRequest req = new NetRequest(url, true, 1);
		req.addParam("amount", "" + amount);
		req.setListener(new CallbackListener() {
				@Override
				public boolean isActive() {
					// Ties delivery of the callback to this fragment's own isActive state.
					return DepositBalanceTransferFgt.this.isActive();
				}
				@Override
				public void onCallback(Object fromObject, String content, boolean isOK) {
					okButton.setEnabled(true);
					String errorMsg = ResponseUtil.getMessage((JSONObject) null, content, "");
					if (isOK) {
						// If the reply reports success but does not parse into a BalanceRequest,
						// the server message is shown and the old balances stay.
						BalanceRequest ufrNew = BalanceRequest.parseOrNull(null, content);
				
						if (ufrNew != null) {
							userInfo = ufrNew;
							EditText amountEdit = (EditText) rootView.findViewById(R.id.transfer_amount);
							// Clearing the field and redrawing from the new userInfo keeps the
							// displayed limits in step with the next validation.
							amountEdit.setText("");
							refreshBalance();
							ToastUtil.show(getActivity(), "");
						}
						else {
                    		ToastUtil.show(getActivity(), errorMsg);
						}
					}
					else {
						ToastUtil.show(getActivity(), errorMsg);
					}
				}
			});
		req.send();
	}

	private float getBalance() {
		// A missing key reads as "0", so every amount for that direction fails validation.
		return MoneyUtil.toFloat(userInfo.getBalanceInfo().getOrDefault("balance", "0"));
	}

	private float getAvailableDeposit() {
		return MoneyUtil.toFloat(userInfo.getBalanceInfo().getOrDefault("available_deposit", "0"));
	}

	int getSelectedMode() {
		SuperAutoComplete transferModeEdit = (SuperAutoComplete)rootView.findViewById(R.id.transfer_mode);
		String txt = transferModeEdit.getText().toString();
		for (int i = 0; i < transferModes.length; i++) {
			// Needs an exact text match with one of the modes; any other text yields -1.
			if (txt.equals(transferModes[i])) {
				return transferModeValues[i];
			}
		}
		return -1;
	}
}
