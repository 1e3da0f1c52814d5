/*
 * Hosts WelcomeNavFragment without a title bar and uses the same two-press back exit as
 * WelcomeActivity. A press more than 2000 ms after the last toast shows the toast again; a closer
 * press calls GameApp.exitApp.
 */
package com.telralor.game.ui.welcome;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.roots.NoTitlebarActivityRoot;

import org.apache.log4j.Logger;

public class WelcomeNavActivity extends NoTitlebarActivityRoot {
    private static final Logger LOG = Logger.getLogger(WelcomeNavActivity.class);

    public WelcomeNavActivity() {
        super(LOG);
    }

    @Override
    protected Fragment createFragment() {
        WelcomeNavFragment fragment = new WelcomeNavFragment();
        return fragment;
    }

    /**
     * Starts at 0, so the first back press only shows the toast.
     */
    private long lastBackPressTime = 0;
    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();
        if (curTime - lastBackPressTime > 2000) {
            Toast.makeText(this, getString(R.string.exitapp_toast), Toast.LENGTH_SHORT).show();
            lastBackPressTime = curTime;
        } else {
            GameApp.exitApp(this);
        }
    }
}
