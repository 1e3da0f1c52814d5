/*
 * Fills the seller name, QQ and phone views of an order detail and hooks call and SMS buttons to
 * the seller's phone through ResponseUtil.
 */
package com.telralor.game.ui.user.player;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.ResponseUtil;

/**
 * 买家订单详情中的卖家联系方式：卖家名、电话、QQ，可拨打电话或发短信
 */
public class SellerContactPanel {

    public static void bindSellerContact(final Activity activity, View view, final OrderInfo order) {
        ((TextView) view.findViewById(R.id.order_detail_seller_name)).setText(order.seller);
        ((TextView) view.findViewById(R.id.order_detail_seller_qq)).setText(order.sellerQq);
        ((TextView) view.findViewById(R.id.order_detail_seller_phone)).setText(order.sellerPhone);

        Button callBtn = (Button) view.findViewById(R.id.seller_call_btn);
        Button smsBtn = (Button) view.findViewById(R.id.seller_sms_btn);
        // 没有电话时不显示拨号和短信
        boolean hasPhone = (order.sellerPhone != null && order.sellerPhone.length() > 0);
        // Visibility is set on every call, so rebinding with a phone after none shows the buttons
        // again.
        callBtn.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        smsBtn.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        // Returning here leaves the buttons hidden and without click handlers.
        if (!hasPhone) {
            return;
        }

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // order.sellerPhone is read at click time rather than at binding, so a later
                // change to that field is what gets dialed.
                ResponseUtil.callPhone(activity, order.sellerPhone);
            }
        });
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResponseUtil.sendSms(activity, order.sellerPhone);
            }
        });
    }
}
