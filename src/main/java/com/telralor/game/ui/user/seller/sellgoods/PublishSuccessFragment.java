/*
 * Shows the result screen after a product is published, with buttons to recharge the deposit, open
 * the main page, open product management, leave, or start another listing. The caller sets the
 * product, result text and deposit visibility before the view is built, because createView reads
 * them once. While the view exists the fragment registers a back interceptor with the hosting
 * CreateSellerProductActivity, and onDestroyView removes it. A back press on the visible page is
 * handled like the leave button, so the activity finishes.
 */
package com.telralor.game.ui.user.seller.sellgoods;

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
import com.telralor.game.ui.user.balance.RechargeMonenyFgt;
import com.telralor.game.ui.user.seller.ProductManagerActivity;
import com.telralor.game.ui.user.seller.ProductManagerFragment;
import com.telralor.game.util.FragmentNavigator;

import org.apache.log4j.Logger;

public class PublishSuccessFragment extends FragmentRoot {

    private static final Logger logger = Logger.getLogger(PublishSuccessFragment.class);

    View rootView;

    SaleItem product;
    /**
     * An empty string keeps the text that the publish_success layout already holds.
     */
    String resultText = "";
    /**
     * Defaults to hidden; the deposit button shows only if setHideDeposit(false) is called before
     * the view is created.
     */
    boolean hideDeposit = true;

    TextView depositButton;
    TextView mainPageView;
    TextView sellHomeView;
    TextView sellProductView;
    TextView productManageView;

    /**
     * Returns false while the fragment is hidden, so the activity handles back itself. Otherwise
     * it acts as a tap on sellHomeView, which finishes the activity, and returns true.
     */
    CreateSellerProductActivity.BackPressInterceptor backListener = new CreateSellerProductActivity.BackPressInterceptor() {
        @Override
        public boolean canGoBack() {
            boolean isHandle = true;
            if (PublishSuccessFragment.this.isHidden()) {
                isHandle = false;
            } else {
                onButtonClick(sellHomeView);
            }
            return isHandle;
        }
    };

    // 构造函数
    public PublishSuccessFragment() {
        super(logger);
    }

    /**
     * Must be set before productManageView is tapped, since onButtonClick dereferences it there to
     * pick the management tab.
     */
    public void setProduct(SaleItem product) {
        this.product = product;
    }

    public void setResultText(String text) {
        this.resultText = text;
    }

    public void setHideDeposit(boolean bHide) {
        hideDeposit = bHide;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied.
        rootView = inflater.inflate(R.layout.publish_success, null);
        initTitleBar();
        initViews();
        bindListeners();
        return rootView;
    }

    @Override
    public void onRefresh(int flag) {
        initTitleBar();
    }

    /**
     * Removes the interceptor that bindListeners registered, so the activity stops routing back
     * presses to a fragment without views.
     */
    @Override
    public void onDestroyView() {
        ((CreateSellerProductActivity) getActivity()).clearBackInterceptor(backListener);
        super.onDestroyView();
    }

    /**
     * Builds a fresh TitleBar on the activity each time, which is why onRefresh can simply call
     * this again. The left icon is hidden, so the page offers no back arrow.
     */
    void initTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("发布商品");
        titleBar.hideLeftIcon();
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        depositButton = (TextView) rootView.findViewById(R.id.toRechargeDeposit);
        mainPageView = (TextView) rootView.findViewById(R.id.toMainPage);
        productManageView = (TextView) rootView.findViewById(R.id.toProductManagePage);

        sellHomeView = (TextView) rootView.findViewById(R.id.toSellHomePage);
        sellProductView = (TextView) rootView.findViewById(R.id.toSellProductPage);

        if (!resultText.equals("")) {
            ((TextView) rootView.findViewById(R.id.publish_result_text)).setText(resultText);
        }

        if (!hideDeposit) {
            depositButton.setVisibility(View.VISIBLE);
        } else {
            depositButton.setVisibility(View.GONE);
        }
    }

    /**
     * Besides wiring clicks, this registers the back interceptor; the cast requires the host to be
     * CreateSellerProductActivity.
     */
    private void bindListeners() {
        depositButton.setOnClickListener(clickListener);
        mainPageView.setOnClickListener(clickListener);
        productManageView.setOnClickListener(clickListener);
        sellHomeView.setOnClickListener(clickListener);
        sellProductView.setOnClickListener(clickListener);
        ((CreateSellerProductActivity) getActivity()).setBackInterceptor(backListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClick(view);
        }
    };

    /**
     * Buttons are told apart by identity against the stored views, so the back interceptor can
     * reuse this by passing sellHomeView.
     */
    private void onButtonClick(View view) {
        if (view == depositButton) {
            RechargeMonenyFgt fgt = new RechargeMonenyFgt();
            fgt.setTarget(PayOrder.RechargeTarget.ENRechargeTarget_CommodityDeposit);
            // The recharge page is told its target is the commodity deposit.
            FragmentNavigator.navigate(this, fgt, 0, false);
        } else if (view == mainPageView) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("pageID", 1); // 1:主页
            getActivity().startActivity(intent);
        } else if (view == productManageView) {
            Intent intent = new Intent(getActivity(), ProductManagerActivity.class);

            // Charge products open the Golden tab and dd sales open the dd tab; anything else
            // opens Goods. Charge is tested first, so it wins if both flags are set. The enum
            // ordinal is sent as "pagetype".
            ProductManagerFragment.ProductType pageType = ProductManagerFragment.ProductType.Product_Type_Goods;
            if (this.product.isTypeCharge()) {
                pageType = ProductManagerFragment.ProductType.Product_Type_Golden;
            } else if (this.product.isDdSale()) {
                pageType = ProductManagerFragment.ProductType.Product_Type_dd;
            }
            intent.putExtra("pagetype", pageType.ordinal());
            getActivity().startActivity(intent);
            // The publish flow is closed after opening the manager, so back from there does not
            // return here.
            getActivity().finish();
        } else if (view == sellHomeView) {
            getActivity().finish();
        } else if (view == sellProductView) {
            // Opened as the personal tab does: the success page shows only inside CreateSellerProductActivity.
            getActivity().startActivity(new Intent(getActivity(), CreateSellerProductActivity.class));
        }
    }
}
