/*
 * Runs an Alipay payment for a PayGoodsFragment and reports the outcome back to it. pay2 calls the
 * SDK's PayTask on a new worker thread and posts the raw result string to the handler, but only
 * while the fragment is still active. The handler parses the string with AlipayResult and maps its
 * result status to a PayResult that it passes to fragment.onPayResult.
 */
package com.telralor.game.ui.pay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.telralor.game.chongnengbase.ToastUtil;

public class AlipayPayer {

	private static final int MSG_PAY_RESULT = 1;
	private static final int MSG_CHECK_RESULT = 2;

	PayGoodsFragment fragment;
	
	public AlipayPayer(PayGoodsFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Created during field initialisation with no Looper argument, so it is bound to the thread
	 * that constructs the payer; handleMessage therefore runs there, not on the payment thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAY_RESULT:
				AlipayResult alipayResult = new AlipayResult((String) msg.obj);

				alipayResult.parse();

				String resultStatus = alipayResult.getResultStatus();

				// Only "9000" counts as success; "8000" shows a toast and reports nothing, "6001"
				// reports cancel, and any other status, including null, reports failure.
				if (TextUtils.equals(resultStatus, "9000")) {
					fragment.onPayResult(PayGoodsFragment.PayResult.EnPayRe_OK, "");
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtil.show(fragment.getActivity(), "支付结果确认中");

					} else if (TextUtils.equals(resultStatus, "6001")) { // 用户取消
						fragment.onPayResult(PayGoodsFragment.PayResult.EnPayRe_Cancel, "");
					} else { // 支付失败
						fragment.onPayResult(PayGoodsFragment.PayResult.EnPayRe_Fail, "");
					}
				}
				break;
			case MSG_CHECK_RESULT: {
				ToastUtil.show(fragment.getActivity(), "检查结果为" + msg.obj);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 调用支付宝的sdk进行支付, 结果通过 handler 交给 fragment 处理.
	 */
	public void pay2(String name, final String orderInfo, String desc) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(fragment.getActivity());
				String result = alipay.pay(orderInfo);
				
				// If the fragment is no longer active, the result is dropped and onPayResult is
				// never called.
				if(fragment.isActive()) {
					Message msg = new Message();
					msg.what = MSG_PAY_RESULT;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}
		};
		
		Thread payThread = new Thread(payRunnable);
		payThread.start();

	}

}
