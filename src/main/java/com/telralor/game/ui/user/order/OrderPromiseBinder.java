/*
 * Shows an order's or a catalog product's promise and requirement texts in two optional rows of a
 * detail view, revealing a row only when its text is non-empty. Both overloads look up the same
 * view IDs under rootView and differ only in the source type and in the requirement field's name.
 */
package com.telralor.game.ui.user.order;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.ProductInfo;

public class OrderPromiseBinder {

    /**
     * A row is only ever made visible here, never hidden, so with empty text it keeps whatever
     * visibility the layout or an earlier call left it. Both fields must be non-null, because
     * length() is called on them.
     */
    public static void bindPromiseRequire(View rootView, OrderInfo order) {
        if (order.promise.length() > 0) {
            LinearLayout promise_ll = (LinearLayout) rootView.findViewById(R.id.order_promise_ll);
            promise_ll.setVisibility(View.VISIBLE);

            // The text view is searched inside its row rather than the whole root, so its ID only
            // needs to be unique within that row.
            TextView promise_tv = (TextView) promise_ll.findViewById(R.id.order_promise_tv);
            promise_tv.setText(order.promise);
        }

        if (order.require.length() > 0) {
            LinearLayout require_ll = (LinearLayout) rootView.findViewById(R.id.order_require_ll);
            require_ll.setVisibility(View.VISIBLE);

            TextView require_tv = (TextView) require_ll.findViewById(R.id.order_require_tv);
            require_tv.setText(order.require);
        }
    }

    /**
     * Same flow for a product, reading requirement where the order version reads require.
     */
    public static void bindPromiseRequire(View rootView, ProductInfo order) {
        if (order.promise.length() > 0) {
            LinearLayout promise_ll = (LinearLayout) rootView.findViewById(R.id.order_promise_ll);
            promise_ll.setVisibility(View.VISIBLE);

            TextView promise_tv = (TextView) promise_ll.findViewById(R.id.order_promise_tv);
            promise_tv.setText(order.promise);
        }

        if (order.requirement.length() > 0) {
            LinearLayout require_ll = (LinearLayout) rootView.findViewById(R.id.order_require_ll);
            require_ll.setVisibility(View.VISIBLE);

            TextView require_tv = (TextView) require_ll.findViewById(R.id.order_require_tv);
            require_tv.setText(order.requirement);
        }
    }

}
