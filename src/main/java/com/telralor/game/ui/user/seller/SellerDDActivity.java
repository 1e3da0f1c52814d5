package com.telralor.game.ui.user.seller;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telralor.game.roots.TitlebarActivityRoot;

import org.apache.log4j.Logger;

/**
 * 卖家代练订单界面, 起始分页由 "pagetype" 指定
 */
public class SellerDDActivity extends TitlebarActivityRoot {
    private static final Logger LOG = Logger.getLogger(SellerDDActivity.class);

    public SellerDDActivity() {
        super(LOG);
    }

    /**
     * The start tab comes from the "pagetype" extra; without an intent or extra the first tab is
     * shown.
     */
    @Override
    protected Fragment createFragment() {
        int pageType = SellerDDFragment.TAB_EQUIPMENT;
        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra returns the default when the extra is missing, so both paths open
            // TAB_EQUIPMENT. Other values are passed on unchecked.
            pageType = intent.getIntExtra(SellerDDFragment.PAGE_TYPE_KEY, SellerDDFragment.TAB_EQUIPMENT);
        }
        return new SellerDDFragment(pageType);
    }
}
