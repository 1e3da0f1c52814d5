/*
 * Runs the payment screen: createFragment reads a PayOrder from the launching Intent under
 * PAY_DATA_KEY and hands it to a new PayGoodsFragment. The activity holds at most one
 * ActivityResultListener and one BackPressListener, which the hosted fragment registers and
 * clears. onActivityResult and onBackPressed offer each event to the registered listener, and a
 * back press reaches the default handling only when no listener is set or the listener returns
 * false.
 */
package com.telralor.game.ui.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telralor.game.master.order.PayOrder;
import com.telralor.game.roots.TitlebarActivityRoot;

import org.apache.log4j.Logger;

/**
 * 支付界面，通过PAY_DATA_KEY传入支付参数
 */
public class PayGoodsActivity extends TitlebarActivityRoot {
    public final static String PAY_DATA_KEY = "PAYDATAKEY";
    private static final Logger LOGGER = Logger.getLogger(PayGoodsActivity.class);

    /**
     * Lets the hosted fragment receive results of activities launched from here; returning true
     * marks the result as handled.
     */
    public interface ActivityResultListener {
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }


    /**
     * Returning true from consumeBackPress stops the activity's default back handling.
     */
    public interface BackPressListener {
        boolean consumeBackPress();
    }


    private ActivityResultListener resultListener;
    private BackPressListener backPressListener;

    public PayGoodsActivity() {
        super(LOGGER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        // The extra must hold a serialized PayOrder; if it is absent, the fragment receives a null
        // order.
        PayOrder paymentParam = (PayOrder) getIntent().getSerializableExtra(PAY_DATA_KEY);
        PayGoodsFragment defaultFragment = new PayGoodsFragment();
        defaultFragment.setPayInfo(paymentParam);
        return defaultFragment;
    }


    public void setActivityResultListener(ActivityResultListener listener) {
        resultListener = listener;
    }

    public void clearActivityResultListener(ActivityResultListener listener) {
        resultListener = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result before the registered listener is asked.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) {
            if (resultListener.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }

    public void setBackPressListener(BackPressListener listener) {
        backPressListener = listener;
    }

    public void clearBackPressListener(BackPressListener listener) {
        backPressListener = null;
    }

    @Override
    public void onBackPressed() {
        // A listener that returns true swallows the press, so the activity stays open.
        if (backPressListener != null) {
            if (backPressListener.consumeBackPress()) {
                return;
            }
        }

        super.onBackPressed();
    }
}
