/*
 * Hosts WelcomeFragment without a title bar and turns the back key into a two-press exit.
 */
package com.telralor.game.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.roots.NoTitlebarActivityRoot;

import org.apache.log4j.Logger;

public class WelcomeActivity extends NoTitlebarActivityRoot {
    private static final Logger LOG =  Logger.getLogger(WelcomeActivity.class);

    public WelcomeActivity() {
        super(LOG);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Fragment createFragment() {
        WelcomeFragment fragment = new WelcomeFragment();
        return fragment;
    }

    /**
     * Time of the last back press that showed the toast. Its start value of 0 means the first
     * press always shows the warning.
     */
    private long lastBackPressTime = 0;
    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();
        // A second press within 2000 ms exits. Presses at 10000 and 11500 ms exit; presses at
        // 10000 and 12500 ms just show the toast again and restart the window.
        if (curTime - lastBackPressTime > 2000) {
            Toast.makeText(this, getString(R.string.exitapp_toast), Toast.LENGTH_SHORT).show();
            lastBackPressTime = curTime;
        } else {
            GameApp.exitApp(this);
        }
    }
}
