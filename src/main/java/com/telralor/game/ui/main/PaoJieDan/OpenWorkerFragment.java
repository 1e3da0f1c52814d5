/*
 * Shows a screen where the user pays a deposit to switch on order taking. createView builds the
 * title bar, wires the button (disabled at first) and asks the server for the deposit amount and
 * detail text; a non-empty amount enables the button and is stored in workerDeposit. A click while
 * the account flag is off registers an activity-result listener and starts a payment for that
 * amount. Request code 260 with RESULT_OPEN_WORKER turns the flag on locally, reports success to
 * openCallback and closes the screen, while any other result for 260 reports failure.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pay.PayGoodsFragment;
import com.telralor.game.ui.user.seller.SellerPermissionHelper;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenWorkerFragment extends FragmentRoot {
	View rootView = null;
	/**
	 * Set only by the deposit request; the button is enabled in that same branch, so a payment can
	 * only start after this holds the loaded amount.
	 */
	float workerDeposit;
	Button openWorkerButton;
	
	/**
	 * Optional listener, null-checked before each use: told true on a successful open and false on
	 * any other result for request 260.
	 */
	SellerPermissionHelper.SellerPermissionListener openCallback = null;

	@ Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.open_work_fgt, null);
		showTitleBar();
		// Must run before loadDepositMoney, because the request callback enables openWorkerButton,
		// which bindButton looks up.
		bindButton();
		loadDepositMoney();
		return rootView;
	}

	private void loadDepositMoney() {
		String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/get_open_worker_money";
		NetRequest net = new NetRequest(url, false, 0);
		net.setListener(new CallbackListener() {
			public boolean isActive() {
				return OpenWorkerFragment.this.isActive();
			}

			public void onCallback(Object context, String contentText, boolean success) {
				// A failed request or a JSON parse error leaves the button disabled and
				// workerDeposit at 0.
				if (success) {
					try {
						JSONObject jsonroot = new JSONObject(contentText);
						
						String amount = JsonUtil.getString(jsonroot, "amount");
						String detail_info = JsonUtil.getString(jsonroot, "detail_info");
						// The detail text and the amount are handled separately, so either may be
						// absent without blocking the other.
						if (detail_info.length() > 0) {
							TextView tvInfo = (TextView) rootView.findViewById(R.id.deposit_detail_info);
							tvInfo.setText(detail_info);
						}

						if (amount.length() > 0) {
							openWorkerButton.setEnabled(true);
							workerDeposit = MoneyUtil.toFloat(amount);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
        net.send();
	}

	@Override
    public void onRefresh(int index) {
    	showTitleBar();
    	// Tab index 0 re-checks the flag, so after a successful open the button is hidden and the
    	// hint switches.
    	if (index == 0) {
			refreshOpenStatus();
    	}
	}

	private void refreshOpenStatus() {
        AppSession session = GameApp.getAccountManager(null);
		TextView tvHint = (TextView)rootView.findViewById(R.id.hint_text);
        if (session.getUserInfo().isFlagOn()) {
        	// The button is hidden, not just disabled, once the flag is on.
        	openWorkerButton.setVisibility(View.INVISIBLE);
        	tvHint.setText("您已开通接单功能!");
        }
        else {
        	tvHint.setText("您还未开通接单功能!");
        }
	}

	private void bindButton() {
		openWorkerButton = (Button) rootView.findViewById(R.id.open_worker_btn);
		openWorkerButton.setEnabled(false);
		refreshOpenStatus();
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSession session = GameApp.getAccountManager(null);
				
		        // Re-reads the flag at click time, so a flag turned on after the screen was built
		        // does not start a second payment.
		        if (!session.getUserInfo().isFlagOn()) {
					startOpenPayment();
		        }
			}
		};
		openWorkerButton.setOnClickListener(listener);
	}

    void showTitleBar() {
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle("开能接单功能");
		titleBar.showBackButton();
	}

    public void setCallback(SellerPermissionHelper.SellerPermissionListener listener) {
    	openCallback = listener;
    }

	private void startOpenPayment() {
		// Registered before the payment starts, so the result for request 260 reaches this
		// listener.
		FragmentRoot.ActivityResultListener receiver = new FragmentRoot.ActivityResultListener() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				// Any other result code for 260 reports failure.
				if (requestCode == 260) {
					// On success the order is: notify the callback, set the local flag, toast, set
					// RESULT_OK on the activity, then go back.
					if (resultCode == PayGoodsFragment.RESULT_OPEN_WORKER) {
						if (openCallback != null) {
							openCallback.onWorkerOpenResult(true);
						}

						// 更新本地开能/接单状态
						GameApp.getAccountManager(null).getUserInfo().setFlagOn();
						ToastUtil.show(OpenWorkerFragment.this.getActivity(), "开通成功");
						OpenWorkerFragment.this.getActivity().setResult(Activity.RESULT_OK);
						OpenWorkerFragment.this.getActivity().onBackPressed();
					} else {	
						if (openCallback != null) {
							openCallback.onWorkerOpenResult(false);
						}
					}
				}
				
				return false;
			}
		};
		OpenWorkerFragment.this.setActivityResultListener(receiver);
		
		// 显示支付界面
		PayOrder order = new PayOrder();
		order.payMode = PayOrder.PayMode.ENPayMode_OpenWorker;
		order.amount = workerDeposit;
		order.orderNo = "开能接单功能";

		ResponseUtil.startPayment(getActivity(), this, order);
	}
}
