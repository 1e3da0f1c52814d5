/*
 * Asks the server to send an order-related SMS and remembers in SettingsStore, per type and order,
 * that it was sent. hasSmsTipSent looks up the same key that sendOrderSms writes after a
 * successful reply.
 */
package com.telralor.game.ui.user.player;

import android.content.Context;
import android.view.View;

import com.telralor.game.GameApp;
import com.telralor.game.SettingsStore;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.util.params.ParamList;

/**
 * 订单短信通知（如通知卖家发货、通知买家修改/保护游戏账号），同一订单同一类型只发一次
 */
public class OrderSmsHelper {

    public interface SmsCallback {
        void onResult(boolean ret);
    }

    private static String getSentKey(int smsType, String orderNo) {
        // For example, type 2 and order "A1" give "OrderSms_2_A1".
        return String.format("OrderSms_%d_%s", smsType, orderNo);
    }

    /**
     * 该订单是否已经发过这类短信
     */
    public static boolean hasSmsTipSent(Context context, int smsType, String orderNo) {
        // Any stored value counts as sent.
        return SettingsStore.get(getSentKey(smsType, orderNo)) != null;
    }

    /**
     * 请求服务器给订单对方发送短信，成功后记录已发送
     */
    public static void sendOrderSms(final FragmentRoot root, View rootView, final int smsType, final String orderNo, final SmsCallback callback) {
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/send_order_sms";
        ParamList params = new ParamList();
        params.addParam("orderno", orderNo);
        params.addParam("sms_type", String.valueOf(smsType));

        root.showLoading(true, false);
        GameApp.getApiClient(root.getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                root.showLoading(false, false);
                boolean success = (code == ApiClient.ResultCallback.CODE_SUCCESS);
                if (success) {
                    // Recorded before the active check, so a successful send is remembered even if
                    // the page has already closed.
                    SettingsStore.put(getSentKey(smsType, orderNo), "1");
                }

                // The toast and callback run only while the fragment is active, so callers get no
                // result after it closes.
                if (root.isActive()) {
                    ToastUtil.show(root.getActivity(), success ? "短信已发送" : (msg == null || msg.isEmpty() ? "短信发送失败" : msg));
                    callback.onResult(success);
                }
            }
        });
    }
}
