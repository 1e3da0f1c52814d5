package com.telralor.game.ui.user.balance;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telralor.game.roots.TitlebarActivityRoot;

import org.apache.log4j.Logger;

/**
 * 资产界面, 首个页面由 "startfgt" 指定 (目前只有 "balancefgt": 余额)
 */
public class BalanceActivity extends TitlebarActivityRoot {
    private static final Logger LOG = Logger.getLogger(BalanceActivity.class);

    public static final String START_FGT_KEY = "startfgt";
    public static final String START_BALANCE = "balancefgt";

    /**
     * The class logger is passed to the base activity.
     */
    public BalanceActivity() {
        super(LOG);
    }

    /**
     * The balance overview is the only start page; a missing or unknown "startfgt" also opens it.
     */
    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        String startFgt = intent == null ? null : intent.getStringExtra(START_FGT_KEY);
        // Only an unknown non-null value is logged. A missing extra opens the balance page without
        // a warning.
        if (startFgt != null && !startFgt.equals(START_BALANCE)) {
            LOG.warn("unknown start page: " + startFgt);
        }
        return new BalanceFragment();
    }
}
