/*
 * Binds the game-screenshot entry row of an order view. The row is hidden when the order needs no
 * screenshots; otherwise it is shown and a click opens GameSnapItemsFrag for that order from the
 * host fragment, both of which were captured in the constructor.
 */
package com.telralor.game.ui.user.order.gamesnap;

import android.view.View;
import android.widget.LinearLayout;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.FragmentNavigator;

public class GameSnapEntryBinder {
    FragmentRoot host;
    View rootView;
    OrderInfo order;

    public GameSnapEntryBinder(FragmentRoot host, View outerView, OrderInfo order) {
        this.host = host;
        rootView = outerView;
        this.order = order;
    }

    /**
     * readOnly is final so the click listener can capture it; the list fragment still forces
     * read-only for order states other than 1 and 2.
     */
    public void bindEntry(final boolean readOnly) {

        LinearLayout info = (LinearLayout) rootView.findViewById(R.id.game_snap_info);
        if (!order.needGameScreenshot) {
            info.setVisibility(View.GONE);
        } else {
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameSnapItemsFrag frag = new GameSnapItemsFrag();
                    frag.setOrder(order);
                    frag.setReadOnly(readOnly);
                    FragmentNavigator.navigate(host, frag, 0, false);
                }
            });
        }
    }
}
