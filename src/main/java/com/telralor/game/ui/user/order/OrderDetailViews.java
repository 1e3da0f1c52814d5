/*
 * Fills a detail list item with an order's quantity, completion time and DD start and end dates.
 * The quantity row is made visible only for a non-zero quantity. The completion time is formatted
 * through ResponseUtil.formatTime, while the two DD dates are shown as the strings the order
 * already holds.
 */
package com.telralor.game.ui.user.order;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.util.ResponseUtil;

public class OrderDetailViews
{
    public static void fillOrderDetail(final FragmentRoot ownerGroup, final View header,
            final View listItem, final OrderInfo orderData)
    {
        // Zero means no quantity to show, so the row stays in whatever visibility the layout gave
        // it; any other value, including a negative one, is shown as plain digits.
        if (orderData.quantity != 0) {
            LinearLayout dd_qty_ll = (LinearLayout) listItem.findViewById(R.id.order_dd_qty_ll);
            dd_qty_ll.setVisibility(View.VISIBLE);
            ((TextView) dd_qty_ll.findViewById(R.id.orderdetail_dd_qty)).setText(orderData
                    .quantity + "");
        }
        String finishTime = ResponseUtil.formatTime(orderData.finish);
        ((TextView) listItem.findViewById(R.id.orderdetail_dd_completetime))
                .setText(finishTime);

        ((TextView) listItem.findViewById(R.id.orderdetail_dd_starttime))
                .setText(orderData.ddBeginDate);
        ((TextView) listItem.findViewById(R.id.orderdetail_dd_endtime))
                .setText(orderData.ddEndDate);
    }
}
