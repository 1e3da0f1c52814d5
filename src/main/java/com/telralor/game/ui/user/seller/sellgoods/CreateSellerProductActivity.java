/*
 * Hosts the seller's create-product flow in a title-bar activity that opens on
 * SelectGameForProductFgt, and lets one registered fragment decide whether the back key is
 * consumed.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.support.v4.app.Fragment;

import com.telralor.game.roots.TitlebarActivityRoot;

import org.apache.log4j.Logger;

/**
 * 商家出售商品Activity
 */
public class CreateSellerProductActivity extends TitlebarActivityRoot {
    private static final Logger logger = Logger.getLogger(CreateSellerProductActivity.class);
    private BackPressInterceptor backInterceptor;

    public CreateSellerProductActivity() {
        super(logger);
    }

    @Override
    protected Fragment createFragment() {
        return new SelectGameForProductFgt();
    }

    public interface BackPressInterceptor {
        boolean canGoBack();
    }

    /**
     * Holds a single interceptor; setting a new one replaces any earlier one.
     */
    public void setBackInterceptor(BackPressInterceptor backInterceptor) {
        this.backInterceptor = backInterceptor;
    }

    public void clearBackInterceptor(BackPressInterceptor backInterceptor) {
        this.backInterceptor = null;
    }

    /**
     * If an interceptor is registered and its canGoBack returns true, the back press is consumed;
     * with none registered, or when it returns false, normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if(backInterceptor == null || !backInterceptor.canGoBack()) {
            super.onBackPressed();
        }
    }
}
