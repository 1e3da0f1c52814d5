/*
 * Fills the extra-fee rows of an order detail view from the order JSON, and only for orders whose
 * sale type is SaleType_DD. Each row is made visible only when its amount string parses to more
 * than zero cents. The service-cost row also opens OrderExtraDDServiceDetailFrag for the order
 * when it is tapped.
 */
package com.telralor.game.ui.user.order;

import android.view.View;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;

import org.json.JSONObject;

public class OrderExtraFeeHelper {

    public static void bindExtraFees(final FragmentRoot fragment, JSONObject json, View parentView,
            final OrderInfo order) {
        // Other sale types return before the view is touched, so the rows keep whatever visibility
        // the layout gives them.
        if (order.saleType != SaleItem.SaleType.SaleType_DD) {
            return;
        }

        String buyExtraDeposit = JsonUtil.getString(json, "add_extra_fee", "");
        // The row stays as laid out unless the amount parses to a positive number of cents.
        if (MoneyUtil.parseCents(buyExtraDeposit) > 0) {
            View item = parentView.findViewById(R.id.buy_extra_deposit_info);
            item.setVisibility(View.VISIBLE);
            TextView tv = (TextView) item.findViewById(R.id.orderdetail_buy_extra_deposit);
            String txt = MoneyUtil.formatMoneyText(buyExtraDeposit, false);
            MoneyUtil.formatMoneyText(JsonUtil.getString(json, "buy_extra_deposit", ""), false);
            tv.setText(String.format("%s元", txt));
        }

        String buyExtraddServiceCost = JsonUtil.getString(json, "add_extra_cost", "");
        if (MoneyUtil.parseCents(buyExtraddServiceCost) > 0) {
            View item = parentView.findViewById(R.id.buy_extra_ddservice_info);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The listener captures the order and fragment at bind time, so the detail
                    // page gets this order's number and unit price.
                    OrderExtraDDServiceDetailFrag frag = new OrderExtraDDServiceDetailFrag();
                    frag.setOrderInfo(order.orderNo, order.price);
                    FragmentNavigator.navigate(fragment, frag, 0, false);
                }
            });
            TextView tv = (TextView) item.findViewById(R.id.orderdetail_buy_extra_ddservice);
            tv.setText(String.format("%s元",
                    MoneyUtil.formatMoneyText(buyExtraddServiceCost, false)));
        }
    }
}
