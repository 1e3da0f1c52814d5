/*
 * Hosts a SellerOrderListFgt inside the titled activity shell and sets its page and order role
 * from the launching intent's extras.
 */
package com.telralor.game.ui.user.seller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telralor.game.roots.TitlebarActivityRoot;
import com.telralor.game.ui.user.order.SellerOrderListFgt;

import org.apache.log4j.Logger;

/**
 * 卖家订单管理界面
 */
public class SellerOrderActivity extends TitlebarActivityRoot {
    static final private Logger logger = Logger.getLogger(SellerOrderActivity.class);

    public SellerOrderActivity() {
        super(logger);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        // Defaults are used when there is no intent or the extras are missing. For example, an
        // intent carrying only pagetype 2 gives page 2 with role 0.
        int pageType = 1;
        int role = 0;
        Intent oldIntent = this.getIntent();
        if( null != oldIntent) {
            pageType = oldIntent.getIntExtra ("pagetype", 1);
            role = oldIntent.getIntExtra("Seller_Identify_Key", 0);
        }
        // The page and role are set before the fragment is returned, so they are in place before
        // it is attached.
        SellerOrderListFgt powerUpFragment = new SellerOrderListFgt();
        powerUpFragment.setCurrentPage (pageType);
        powerUpFragment.setOrderRole(role);
        return powerUpFragment;

    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
