/*
 * Shows the refund state in an order detail and, for pending refunds, a button that opens
 * ApplyRefundFgt for this order. loadRefundDetail sets the state text and then calls
 * refreshControls, which can also be called alone after the order changes.
 */
package com.telralor.game.ui.user.player;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.FragmentNavigator;

/**
 * 订单详情中的退款信息（退款中/已取消的订单）：显示退款状态，退款处理中时可以申诉
 */
public class RefundDetailPanel {

    private final int role;     // 1 买家, 2 卖家
    private final FragmentRoot host;
    private final View rootView;
    private final OrderInfo order;
    private final ApplyRefundFgt.RefundResultListener listener;

    public RefundDetailPanel(int role, FragmentRoot host, View rootView, OrderInfo order,
                             ApplyRefundFgt.RefundResultListener listener) {
        this.role = role;
        this.host = host;
        this.rootView = rootView;
        this.order = order;
        this.listener = listener;
    }

    /**
     * 退款状态: 0 申请中, 1 处理中, 2 已退款, 3 已拒绝
     */
    public static String getRefundStateText(int refundState) {
        switch (refundState) {
            case 0:
                return "退款申请中";
            case 1:
                return "退款处理中";
            case 2:
                return "已退款";
            case 3:
                return "退款被拒绝";
            default:
                // Any other value, e.g. 4, gives empty text.
                return "";
        }
    }

    /**
     * 订单详情加载后显示退款信息
     */
    public void loadRefundDetail() {
        TextView stateView = (TextView) rootView.findViewById(R.id.refund_state_tv);
        stateView.setText(getRefundStateText(order.refundState));

        refreshControls();
    }

    /**
     * 退款申请中或处理中的订单可以申诉
     */
    public void refreshControls() {
        Button btn = (Button) rootView.findViewById(R.id.refund_apply_btn);
        // Pending means order state 99 with refund state 0 or 1; e.g. state 99 with refund state 2
        // hides the button.
        boolean pending = (order.state == 99 && (order.refundState == 0 || order.refundState == 1));
        if (!pending) {
            btn.setVisibility(View.GONE);
            return;
        }

        btn.setVisibility(View.VISIBLE);
        btn.setText("申诉");
        // Set on every refresh, replacing any earlier listener.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new page is built on each click with the panel's listener, order and role,
                // then pushed over the host with a back-stack entry.
                ApplyRefundFgt fgt = new ApplyRefundFgt();
                fgt.init(listener, order, role);
                FragmentNavigator.navigate(host, fgt, 0, false);
            }
        });
    }
}
