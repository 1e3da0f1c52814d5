/*
 * Fills the trade-place and trade-time sections of an order detail view. bindTradePlace checks the
 * order's sale type, state, trade type and role, then fills city, region and address from the
 * game's trade address map keyed by the buyer's faction. It always ends by calling bindTradeTime,
 * which shows either a payment countdown or the trade time depending on state. Both methods look
 * up views under the same root, so a caller of bindTradePlace gets both sections bound.
 */
package com.telralor.game.ui.user.order;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.KeyValueStore;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.util.ResponseUtil;

public class OrderTradeBinder {

    static public void bindTradePlace(OrderInfo.OrderRole role, View rootView, OrderInfo order) {
        boolean bShow = false;
        LinearLayout trade_place = (LinearLayout) rootView.findViewById(R.id.order_trade_place_ll);
        // The do/while(false) gives one exit point: any failed check breaks out with bShow still
        // false, and the block is then hidden after the loop.
        do {
            // Only normal-sale orders in state 1 show a place; for example, state 0, or state 1
            // with another sale type, goes straight to hiding it.
            if (order.saleType != SaleItem.SaleType.SaleType_Normal || order.state != 1) {
                break;
            }

            // A seller sees no place when tradeType is 1; a buyer, or any other trade type,
            // continues.
            if (role == OrderInfo.OrderRole.EnOrderRole_Seller && order.tradeType == 1) {
                break;
            }

            // Both lookups use the buyer's game and faction, so the address comes from the buyer's
            // side whatever the viewer's role.
            GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(order.buyer.game);
            if (gameConfig == null) {
                break;
            }
            GameConfig.TradeAddressMap addressMapConfig = gameConfig.getTradeAddress();
            if (addressMapConfig == null) {
                break;
            }
            KeyValueStore info = addressMapConfig.get(order.buyer.faction);
            if (info == null) {
                break;
            }
            TextView tx = (TextView) trade_place.findViewById(R.id.trade_place_zhucheng);
            tx.setText(info.getOrDefault("city", ""));

            String region = info.getOrDefault("region", "");
            TextView regionTV = (TextView) trade_place.findViewById(R.id.trade_place_region);
            // An empty region hides its whole row instead of showing a blank value; this method
            // never sets that row back to visible.
            if (region.equals("")) {
                LinearLayout regionLL = (LinearLayout) rootView.findViewById(R.id.trade_place_region_ll);
                regionLL.setVisibility(View.GONE);
            } else {
                regionTV.setText(info.getOrDefault("region", ""));
            }

            tx = (TextView) trade_place.findViewById(R.id.trade_place_detailed);
            tx.setText(info.getOrDefault("address", ""));

            bShow = true;
        } while (false);
        // Visibility is set on every path, so a view that showed a place before is hidden again
        // when a check now fails.
        trade_place.setVisibility(bShow ? View.VISIBLE : View.GONE);

        // Time is bound whatever the place outcome, including after an early break.
        bindTradeTime(role, rootView, order);
    }


    /**
     * Only state 0, and state 1 with a normal sale, touch the time row; any other case leaves the
     * row as the layout or an earlier bind set it.
     */
    static void bindTradeTime(OrderInfo.OrderRole role, View rootView, OrderInfo order) {
        if (order.state == 0) {
            LinearLayout timeLL = (LinearLayout) rootView.findViewById(R.id.orderdetail_time_ll);
            timeLL.setVisibility(View.VISIBLE);

            TextView tip = (TextView) rootView.findViewById(R.id.orderdetail_time_tip_tv);
            tip.setText("剩余支付时间");

            TextView time = (TextView) rootView.findViewById(R.id.orderdetail_time_tv);
            // A positive payEnd goes to the remaining-time formatter; zero or a negative value
            // shows the payment-expired label instead.
            if (order.payEnd > 0) {
                time.setText(ResponseUtil.formatRemaining(order.payEnd));
            } else {
                time.setText("超过支付时间");
            }
        } else if (order.state == 1 && order.saleType == SaleItem.SaleType.SaleType_Normal) {
            LinearLayout timeLL = (LinearLayout) rootView.findViewById(R.id.orderdetail_time_ll);
            timeLL.setVisibility(View.VISIBLE);

            TextView tip = (TextView) rootView.findViewById(R.id.orderdetail_time_tip_tv);
            tip.setText("交易时间");

            TextView time = (TextView) rootView.findViewById(R.id.orderdetail_time_tv);
            // Trade-time text shorter than 20 characters is right-aligned with 20 px of end
            // padding; longer text keeps the layout's gravity and padding.
            if (order.tradeTime.length() < 20) {
                time.setPadding(0, 0, 20, 0);
                time.setGravity(Gravity.END);
            }
            time.setText(order.tradeTime);
        }
    }
}
