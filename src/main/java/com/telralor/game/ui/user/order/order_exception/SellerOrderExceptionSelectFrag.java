/*
 * Shows a seller a two-column grid of exception types for one order and routes each tap by the
 * icon id at the tapped position. The account icon posts a password-error notice straight to the
 * server. The lock, played, lack and maintain icons open SellerOrderExceptionHandler with that
 * icon and its label. The add-price icon opens RequireOrderAddMoneyFgt with the listener set here.
 * A link in the first group's subtitle opens the exception history for the same order, so setOrder
 * must be called before the page is used.
 */
package com.telralor.game.ui.user.order.order_exception;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.adapter.AuctionGridAdapter;
import com.telralor.game.ui.main.CategoryViewIds;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.order.sellerordermage.RequireOrderAddMoneyFgt;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 卖家异常处理-异常反馈类型选择页面
 */
public class SellerOrderExceptionSelectFrag extends FragmentRoot {

    // 图标定义
    public static final int ICON_ACCOUNT = R.drawable.order_exp_account;
    /**
     * Besides drawing the tiles, these drawable ids act as the exception type codes: onItemClick
     * compares them to pick an action and openHandler passes them on, so two equal ids would share
     * one route.
     */
    public static final int ICON_LOCK = R.drawable.order_exp_lock;
    public static final int ICON_PLAYED = R.drawable.order_exp_played;
    public static final int ICON_LACK = R.drawable.order_exp_lack;
    public static final int ICON_ADDPRICE = R.drawable.order_exp_addprice;
    public static final int ICON_MAINTAIN = R.drawable.order_exp_maintain;


    // 异常反馈类型图标定义
    int[] exceptionIcons = new int[] {ICON_ACCOUNT, ICON_LOCK, ICON_PLAYED, ICON_LACK, ICON_ADDPRICE, ICON_MAINTAIN};
    // 异常反馈类型名称定义
    String[] exceptionDescs = new String[] {"", "", "", "", "", ""};

    /**
     * Inflated group layout; setupIconGrid looks up the title, subtitle and grid of group 0 inside
     * it.
     */
    View rootView;
    /**
     * Set through setOrder; submitPasswordError reads its orderNo, and the history, handler and
     * add-money pages all receive it.
     */
    OrderInfo order;

    /**
     * Only forwarded to RequireOrderAddMoneyFgt; it stays null unless setListener is called.
     */
    BidListener listener = null;

    public SellerOrderExceptionSelectFrag() {
    }

    public void setOrder(OrderInfo order) {
        this.order = order;
    }

    public void setListener(BidListener l) {
        this.listener = l;
    }

    @Override
    protected View createView( final LayoutInflater i, @Nullable final ViewGroup c, @Nullable final Bundle savedState)
    {
        rootView = CategoryViewIds.inflateGroupView(i);

        this.initDialog();

        // Runs after rootView is assigned, because setupIconGrid searches that view tree.
        setupNothing();

        setupIconGrid();

        return rootView;
    }

    private void initDialog() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
        titleBar.setTitle("");
    }

    @Override
    public void onRefresh(int rule) {
        initDialog();
    }

    private void setupNothing() {
    }

    private void setupIconGrid() {
        CategoryViewIds.hideUnusedGroups(rootView, 1);

        TextView tv = CategoryViewIds.findTitle(rootView, 0);
        tv.setText("");

        // The subtitle is tinted light blue and made clickable to act as the link to the exception
        // history.
        tv = CategoryViewIds.findSubtitle(rootView, 0);
        tv.setText(Html.fromHtml(""));
        tv.setTextColor(getResources().getColor(R.color.lightblue));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHistory();
            }
        } );

        // One grid item per icon, paired by index with exceptionDescs, so the two arrays must stay
        // the same length and in the same order.
        ArrayList<AuctionGridAdapter.AuctionItem> gridItems = new ArrayList<AuctionGridAdapter.AuctionItem>();
        for (int i = 0; i < this.exceptionIcons.length; i++) {

            AuctionGridAdapter.AuctionItem ti = new AuctionGridAdapter.AuctionItem();
            ti.title = this.exceptionDescs[i];
            ti.imageUrl = "drawable://" + this.exceptionIcons[i];
            gridItems.add(ti);
        }
        final AuctionGridAdapter adapter = new AuctionGridAdapter(getActivity(), gridItems, ImageView.ScaleType.CENTER_INSIDE);
        GridView gridView = CategoryViewIds.findGridView(rootView, 0);
        gridView.setAdapter(adapter);

        // With two columns, the six items fill three rows.
        adapter.setColumnCount(2);
        gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // Position indexes exceptionIcons directly because items were added in array
                // order; position 4, for example, is ICON_ADDPRICE and opens the add-money page.
                if (adapter.getItemAt(position) != null) {
                    if (exceptionIcons[position] == ICON_ACCOUNT) {
                        submitPasswordError();
                    } else if (exceptionIcons[position] == ICON_LOCK 
                    		|| exceptionIcons[position] == ICON_PLAYED
                    		|| exceptionIcons[position] == ICON_LACK
                    		|| exceptionIcons[position] == ICON_MAINTAIN) {
                        openHandler(exceptionIcons[position], exceptionDescs[position]);
                    } else if (exceptionIcons[position] == ICON_ADDPRICE) {
                    	// The add-money page receives the same order and this page's listener, so
                    	// its result reaches whoever set the listener here.
                    	RequireOrderAddMoneyFgt dialog = new RequireOrderAddMoneyFgt(order);
            			dialog.setListener(listener);
            			FragmentNavigator.navigate(SellerOrderExceptionSelectFrag.this, dialog, 0, false);
                    }
                }
            }
        } );

    }

    private void openHistory() {
        OrderExceptionHistory dialog = new OrderExceptionHistory();
        dialog.setOrder(this.order);

        FragmentNavigator.navigate(this, dialog, 0, false);
    }

    /**
     * The icon id is passed as the exception code, together with the matching label, so the
     * handler page knows which type was chosen.
     */
    private void openHandler(int exception, String desc) {
        SellerOrderExceptionHandler dialog = new SellerOrderExceptionHandler();
        dialog.setOrder(this.order);
        dialog.setException(exception, desc);

        FragmentNavigator.navigate(this, dialog, 0, false);
    }

    /**
     * Posts only the order number to the password-error endpoint, with a loading indicator shown
     * until the reply arrives.
     */
    void submitPasswordError() {
        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/Order_exception/add_password_error";
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("orderno", order.orderNo);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return SellerOrderExceptionSelectFrag.this.isActive();
            }
            @Override
            public void onCallback(Object sender, String content, boolean isSuccess) {
                // The loading indicator is hidden first, so it clears on both success and failure.
                SellerOrderExceptionSelectFrag.this.showLoading(false, false);
                JSONObject jsonData = null;
                // A transport success still counts as a failure unless ResponseUtil also accepts
                // the response content.
                if (isSuccess) {
                    isSuccess = ResponseUtil.isSuccess(jsonData, content);
                }

                if (isSuccess) {
                    ToastUtil.show(SellerOrderExceptionSelectFrag.this.getActivity(), "玩家密码错误已通知玩家，请耐心等待玩家处理");
                    // After a successful notice the page closes itself by going back.
                    getActivity().onBackPressed();
                } else {
                    // On failure the server's message is shown, with an empty fallback hint.
                    String errorHint = ResponseUtil.getMessage(jsonData, content, "");
                    ToastUtil.show(SellerOrderExceptionSelectFrag.this.getActivity(), errorHint);
                }
            }
        } );
        request.send();
    }


}
