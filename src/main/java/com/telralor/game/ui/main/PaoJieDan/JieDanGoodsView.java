/*
 * A list page of posted orders in one of two modes, grab or taken. The mode chooses the list
 * request, the empty-list text and whether rows act on a tap. In grab mode both the row and its
 * button go through grab, which checks seller permission before opening the detail fragment with
 * this view as its BidListener. setHostAndMode must be called before a row is tapped, because
 * openDetail navigates from host.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.SellerPermissionHelper;
import com.telralor.game.util.FragmentNavigator;

public class JieDanGoodsView extends PaoJieDanGoodsViewBase {
    public static final int TAB_GRAB = 0;
    public static final int TAB_TAKEN = 1;

    /**
     * Defaults to grab when setHostAndMode has not been called.
     */
    private int mode = TAB_GRAB;

    public void setHostAndMode(FragmentRoot host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    protected void configureTitleBar(TitleBar titleBar) {
        titleBar.setTitle("接单区");
    }

    @Override
    public PaoDanListRequest createDataSource() {
        // The request is built with 1 for grab and 2 for taken; MyAllPaoDanGoodsView uses 0 for
        // the user's own posts.
        return this.mode == TAB_GRAB ? new PaoDanListRequest(1)
                : new PaoDanListRequest(2);
    }

    @Override
    public void loadHeader() {
        final TextView views = (TextView) contentView.findViewById(R.id.error_info_tv);
        // The error info view gets different text in each mode.
        if (mode == TAB_GRAB) {
            views.setText("暂时没有待接的单子");
        } else {
            views.setText("没有记录");
        }
    }

    @Override
    public void onItemBound(final View view, int position, final PaoDanOrderRequest.PaoDanOrderInfo order) {
        Button button = (Button) view.findViewById(R.id.dan_remove);
        // In grab mode the row and its button both lead to grab; in taken mode the button is
        // hidden and no click listener is set.
        if (mode == TAB_GRAB) {
            button.setText("去接单");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JieDanGoodsView.this.grab(order);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JieDanGoodsView.this.grab(order);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

        TextView sourceView = (TextView) view.findViewById(R.id.source_from);
        // Only sourceType 1 hides the source label; other values leave its visibility unchanged.
        if (order.sourceType == 1) {
            sourceView.setVisibility(View.GONE);
            sourceView.setVisibility(View.GONE);
        }
    }

    void grab(final PaoDanOrderRequest.PaoDanOrderInfo order) {
        // Without seller permission the helper is opened with empty callbacks, so the detail page
        // opens only on a later tap.
        if (SellerPermissionHelper.isSellerEnabled()) {
            this.openDetail(order);
        } else {
            // The permission flow uses ownerFragment, while openDetail navigates from host.
            SellerPermissionHelper.openWorkerOrEnable(ownerFragment, contentView, new SellerPermissionHelper.SellerPermissionListener() {
                @Override
                public void onAllowed(boolean allowed) {
                }

                @Override
                public void onWorkerOpenResult(boolean opened) {
                }
            });
        }
    }

    void openDetail(PaoDanOrderRequest.PaoDanOrderInfo order) {
        JieDanGoodsDetailFragment fgt = new JieDanGoodsDetailFragment();
        fgt.setOrderInfo(order);
        // This view is the listener, so it receives onSubPageFinished after the deposit payment
        // succeeds.
        fgt.setListener(this);
        FragmentNavigator.navigate(this.host, fgt, 0, false);
    }
}
