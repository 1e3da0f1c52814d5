/*
 * Lists the orders the current user has posted, with a button to post a new one and an edit action
 * on each row. The list request is built with 0, and each row's subtitle reflects the order state.
 * Editing and posting both open MyPaoDanFgt with sourceKey as the game code. Mode 0 with a null
 * order means a new post, and mode 1 means an edit. As an IGameDataSetter it takes sourceKey from
 * the sale item's game name, and it accepts any game.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;

/**
 * 我的发布
 *
 */
public class MyAllPaoDanGoodsView extends PaoJieDanGoodsViewBase implements IGameDataSetter {
    Button paoDanButton;

    @Override
    protected void configureTitleBar(TitleBar titleBar) {
        titleBar.setTitle("我的抛单");
    }

    @Override
    public PaoDanListRequest createDataSource() {
        return new PaoDanListRequest(0);
    }

    @Override
    public void loadHeader() {
        final TextView views = (TextView) contentView.findViewById(R.id.error_info_tv);
        views.setText("尚未发布抛单!");

        this.paoDanButton = (Button) contentView.findViewById(R.id.paodan_bt);
        // The post button is hidden in the layout and shown only on this page.
        this.paoDanButton.setVisibility(View.VISIBLE);
        this.paoDanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null order with mode 0 opens the editor for a new post.
                MyAllPaoDanGoodsView.this.openEditor(null, 0);
            }
        });
    }

    @Override
    public void onItemBound(final View view, int position, final PaoDanOrderRequest.PaoDanOrderInfo order) {
        Button button = (Button) view.findViewById(R.id.dan_remove);
        button.setText("修改");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and the whole row both open the editor in mode 1 for this order.
                MyAllPaoDanGoodsView.this.openEditor(order, 1);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAllPaoDanGoodsView.this.openEditor(order, 1);
            }
        });
        // 显示抛单状态
        TextView bodyTextView = (TextView) view.findViewById(R.id.dan_sub_title);
        // Cleared first so state 1 stays blank. State 0 shows 未付款; 2 shows waiting for the
        // deposit; 3 or more shows paid; any state above 1 hides the edit button.
        bodyTextView.setText("");

        if (order.state == 0) {
            bodyTextView.setText("未付款");
        } else if (order.state > 1) {
            if (order.state == 2) {
                bodyTextView.setText("已被接单, 等待对方付押金");
            } else {
                bodyTextView.setText("已被接单, 对方已付押金");
            }
            button.setVisibility(View.GONE);
        }
    }

    void openEditor(PaoDanOrderRequest.PaoDanOrderInfo order, int mode) {
        MyPaoDanFgt fgt = new MyPaoDanFgt();
        fgt.setGameCode(this.sourceKey);
        fgt.setOrderInfo(order, mode);
        // This view is the editor's listener for its results.
        fgt.setBidListener(this);
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    @Override
    public void setData(SaleItem saleItem) {
        // sourceKey is passed on as the game code when the editor opens.
        this.sourceKey = saleItem.gameName;
    }

    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    @Override
    public Object queryInterface(String interfaceName) {
        // Only the exact name IGameDataSetter returns this view, and any other name returns null;
        // a null name throws, because equals is called on it.
        if (interfaceName.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }
}
