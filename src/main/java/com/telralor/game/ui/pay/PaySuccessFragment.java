/*
 * Shows the page that follows a successful payment and turns each of its three buttons into a way
 * out of the payment flow. createView inflates the layout, sets up the title bar, binds the
 * buttons and registers a back-press handler with the hosting PayGoodsActivity; onDestroyView
 * removes that handler again. Every button click and every back press handled while the page is
 * shown starts the chosen activity and then finishes the current one. payMode and saleType are set
 * by the caller through the setters: payMode must be set before the view is created, while
 * saleType is read only when the order button is pressed.
 */
package com.telralor.game.ui.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.PlayerOrderActivity;

import org.apache.log4j.Logger;

// 支付成功后显示的页面.
public class PaySuccessFragment extends FragmentRoot
{
    private static final Logger logger = Logger.getLogger(PaySuccessFragment.class);

    /**
     * Read only once, in bindViews during createView, so a later change has no effect on an
     * existing view.
     */
    PayOrder.PayMode payMode = PayOrder.PayMode.ENPayMode_unkown;
    /**
     * May stay null; the order button then opens the order page with pagetype 1.
     */
    SaleItem.SaleType saleType;

    View rootView;
    TextView mainPageButton;
    TextView buyHomePageButton;
    TextView orderPageButton;


    public void setPayMode( PayOrder.PayMode payMode) {
        this.payMode = payMode;
    }

    public void setSaleType (SaleItem.SaleType saleType) {
        this.saleType = saleType;
    }


    public PaySuccessFragment() {
        super(logger);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pay_success, null);
        setupTitleBar();
        bindViews();
        bindListeners();
        return rootView;
    }

    @Override
    public void onRefresh(int state) {

    }

    @Override
    public void onDestroyView() {
        // The cast requires the host to be a PayGoodsActivity; clearing the listener here pairs
        // with setBackPressListener in bindListeners, so back presses stop reaching this fragment
        // once its view is gone.
        PayGoodsActivity activity = (PayGoodsActivity)getActivity();
        activity.clearBackPressListener(backPressHandler);

        super.onDestroyView();
    }

    void setupTitleBar() {
        TitleBar titlebar = new TitleBar(getActivity());
        titlebar.setTitle("支付信息");
        titlebar.hideLeftIcon();
        titlebar.setRightVisible(false);
    }

    private void bindViews() {
        mainPageButton = (TextView)rootView.findViewById(R.id.toMainPage);
        orderPageButton = (TextView)rootView.findViewById(R.id.toOrderPage);
        buyHomePageButton = (TextView)rootView.findViewById(R.id.toBuyHomePage);

        TextView hint = (TextView)rootView.findViewById(R.id.pay_success_hint);

        // In recharge mode the hint and the main-page button are hidden, leaving only the order
        // and buy-home buttons.
        if (payMode == PayOrder.PayMode.ENPayMode_Recharge) {
            hint.setVisibility(View.GONE);
            mainPageButton.setVisibility(View.GONE);

        }
    }




    private void bindListeners() {
        mainPageButton.setOnClickListener(clickListener);
        orderPageButton.setOnClickListener(clickListener);
        buyHomePageButton.setOnClickListener(clickListener);

        final PayGoodsActivity activity =  (PayGoodsActivity)getActivity();
        // Registered on every createView and cleared again in onDestroyView.
        activity.setBackPressListener(backPressHandler);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };

    /**
     * While the fragment is visible, back acts like the buy-home button and returns true to mark
     * the press as consumed; while hidden it returns false, so the activity handles the press
     * itself.
     */
    PayGoodsActivity.BackPressListener backPressHandler = new PayGoodsActivity.BackPressListener() {
        @Override
        public boolean consumeBackPress() {

            boolean result = false;
            if (!isHidden()) {
                onButtonClick(buyHomePageButton);
                result = true;
            }
            return result;
        }
    };


    private void onButtonClick( View v )
    {
        if(v == mainPageButton){
            Intent intent = new Intent(getActivity(),MainActivity.class);

            getActivity().startActivity(intent);
        }

        else if(v == orderPageButton){
            Intent intent = new Intent(getActivity(),PlayerOrderActivity.class);

            // CDKey sales open the order page with pagetype 2, and every other type, null
            // included, opens it with 1.
            intent.putExtra("pagetype",saleType != null && saleType == SaleItem.SaleType.SaleType_CDKey ? 2 : 1) ;
            startActivity(intent);
        }
        else if (v == buyHomePageButton) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("pageID", 3);

            getActivity().startActivity(intent);
        }

        // Runs after every click, even when v matches none of the buttons, so the payment activity
        // always closes.
        getActivity().finish();
    }

}
