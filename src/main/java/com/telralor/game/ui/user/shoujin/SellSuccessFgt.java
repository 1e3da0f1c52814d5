/*
 * Shows the confirmation page after a sale and offers four ways out of it: the main page, the
 * seller order page, back to the selling home, or into another sale. createView inflates the
 * layout, sets up the title bar, looks up the buttons and wires one shared click listener to them,
 * plus a back-key listener on the host CommonFragmentActivity. Each button press and each back
 * press ends in handleClick, which tells the sources apart by comparing the clicked view against
 * the stored button references. The back listener is removed again in onDestroyView.
 */
package com.telralor.game.ui.user.shoujin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.cn.R;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.MainActivity;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.SellerOrderActivity;

import org.apache.log4j.Logger;

public class SellSuccessFgt extends FragmentRoot {
    private static final Logger LOG =  Logger.getLogger(SellSuccessFgt.class);

    View rootView;
    TextView toMainPageButton, toProductManageButton, toSellHomeButton, toSellProductButton;
    /**
     * The empty default keeps the layout's own result text. setResultText must be called before
     * createView, because initViews reads this value only once.
     */
    String resultText = "";

    public SellSuccessFgt() {
        super(LOG);
    }

    public void setResultText(String result){
        resultText = result;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sell_to_platform_success, null);
        setupTitleBar();
        initViews();
        bindListeners();
        return rootView;
    }

    @Override
    public void onRefresh(int type){
        // Rebuilds the title bar on refresh; setupTitleBar creates a new TitleBar on every call
        // instead of keeping one.
        setupTitleBar();
    }

    /**
     * The back listener is cleared before super, so the activity stops passing back presses to
     * this fragment once its view is gone.
     */
    @Override
    public void onDestroyView() {
        ((CommonFragmentActivity)getActivity()).setBackListener(null);
        super.onDestroyView();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("出售成功");
        titleBar.hideLeftIcon();
        titleBar.setRightVisible(false);
    }

    private void initViews() {
        toMainPageButton = (TextView) rootView.findViewById(R.id.toMainPage);
        toProductManageButton = (TextView) rootView.findViewById(R.id.toProductManagePage);
        toSellHomeButton = (TextView) rootView.findViewById(R.id.toSellHomePage);
        toSellProductButton = (TextView) rootView.findViewById(R.id.toSellProductPage);

        if(!resultText.equals("")) {
            TextView resultTextView = (TextView) rootView.findViewById(R.id.publish_result_text);
            resultTextView.setText(resultText);
        }
    }

    private void bindListeners() {
        toMainPageButton.setOnClickListener(clickListener);
        toProductManageButton.setOnClickListener(clickListener);
        toSellHomeButton.setOnClickListener(clickListener);
        toSellProductButton.setOnClickListener(clickListener);

        ((CommonFragmentActivity)getActivity()).setBackListener(backListener);
    }

    /**
     * Branches by identity against the fields set in initViews. Only the product-manage and
     * sell-home routes finish the host activity. The main-page and sell-product routes leave it on
     * the back stack beneath the new screen.
     */
    private void handleClick(View view) {
        if (view == toMainPageButton) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("pageID", 1);
            getActivity().startActivity(intent);
        }
        else if (view == toProductManageButton) {
            Intent intent = new Intent(getActivity(), SellerOrderActivity.class);
            intent.putExtra("pagetype", 1);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
        else if (view == toSellHomeButton) {
            getActivity().finish();
        }
        else if (view == toSellProductButton) {
            CommonFragmentActivity.startFragment(getActivity(), SelectGameForShouJinFgt.class.getName());
        }
    }

    // Back key acts like the "sell home" button while this page is visible
    CommonFragmentActivity.BackListener backListener = new CommonFragmentActivity.BackListener() {
        @Override
        public boolean onBack() {
            // While this fragment is hidden, returning false hands the press back to the activity.
            // Otherwise true marks the press as consumed after the host has been finished.
            if (isHidden()) {
                return false;
            }
            handleClick(toSellHomeButton);
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleClick(view);
        }
    };
}
