/*
 * Entry activity that either shuts the app down or registers itself and its intent with the launch
 * master, then shows a LaunchFragment created right after GameApp.prepareLaunch. A quit request is
 * recognised from GameApp's quitting state or from a true "Quit" boolean extra, and leads to
 * GameApp.quit followed by finish; the back key takes the same path. If GameApp reports quitting
 * when the activity is destroyed, the exit is recorded with Analytics and the process is ended.
 */
package com.telralor.game.ui.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;

import com.telralor.game.GameApp;
import com.telralor.game.analytics.Analytics;
import com.telralor.game.roots.NoTitlebarActivityRoot;
import com.telralor.game.util.ResponseUtil;

import org.apache.log4j.Logger;

public class LaunchActivity extends NoTitlebarActivityRoot {

    private static final Logger LOG = Logger.getLogger(LaunchActivity.class);
    /**
     * Name of the boolean extra; an intent with this extra set to true makes the activity quit
     * instead of launching.
     */
    public static String QUIT_EXTRA = "Quit";

    public LaunchActivity() {
        ResponseUtil.log("[dev] LaunchActivity new Instance....., pid: " + Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();

        if (this.isQuitIntent(intent)) {
            this.exitApp();
        } else {
            GameApp.getLaunchMaster(this).setLaunchActivity(this, intent);
            // For an ACTION_VIEW intent with a data URI, the data_type, access_type and url query
            // parameters are only logged here, and any missing one logs as null.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String dataType = uri.getQueryParameter("data_type");
                    String accessType = uri.getQueryParameter("access_type");
                    String urlType = uri.getQueryParameter("url");
                    LOG.info("LaunchActivity Start By Browser,data_type:" + dataType + " access_type:" + accessType + " url:" + urlType);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private boolean isQuitIntent(Intent intent) {
        return GameApp.isQuitting() || intent.getBooleanExtra(QUIT_EXTRA, false);
    }

    private void exitApp() {
        GameApp.quit();
        this.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ResponseUtil.log("[dev] LaunchActivity onNewIntent....., pid: " + Process.myPid());

        boolean b = isQuitIntent(intent);
        // Any other new intent is ignored while the app runs, so getIntent() keeps returning the
        // earlier one. A quit intent is adopted first, so a later getIntent() sees the quit
        // request.
        if (b || GameApp.isRunning() == false) {
            super.onNewIntent(intent);
            setIntent(intent);

            if (b) {
                exitApp();
            }
        }
    }

    @Override
    protected void onDestroy() {
        ResponseUtil.log("[dev] LaunchActivity onDestroy, pid = %d", Process.myPid());
        // The launch master's reference is cleared before super, so it no longer points at this
        // destroyed activity.
        GameApp.getLaunchMaster(this).setLaunchActivity(null, null);
        super.onDestroy();

        if (GameApp.isQuitting()) {
            Analytics.getInstance().onAppExit(this);

            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    @Override
    protected Fragment createFragment() {
        GameApp.prepareLaunch();

        LaunchFragment fragment = new LaunchFragment();
        return fragment;
    }

    @Override
    public void onBackPressed() {
        this.exitApp();
    }
}
