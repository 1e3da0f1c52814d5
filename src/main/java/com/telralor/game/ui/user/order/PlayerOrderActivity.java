/*
 * Hosts the player's order list fragment and opens it on the tab given by the "pagetype" intent
 * extra, which defaults to 0. A new intent switches the existing fragment to that intent's tab.
 * Closing the screen always returns to MainActivity with pageID 3.
 */
package com.telralor.game.ui.user.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telralor.game.roots.TitlebarActivityRoot;
import com.telralor.game.ui.main.MainActivity;

import org.apache.log4j.Logger;

public class PlayerOrderActivity extends TitlebarActivityRoot {
	private static final Logger logger = Logger.getLogger(PlayerOrderActivity.class);

    PlayerOrderListFgt listFragment;

	public PlayerOrderActivity() {
		super(logger);
	}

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
        Intent intent = getIntent();
        int currentTab = 0;
        if (intent != null) {
            currentTab = intent.getIntExtra("pagetype", 0);

        }
        // The fragment is kept in a field so that onNewIntent can refresh it later.
        listFragment = new PlayerOrderListFgt();
        listFragment.setCurrentTab(currentTab);
        return listFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
        // Any call to finish first starts MainActivity and passes pageID 3 to it.
        Intent intent = new Intent(this, MainActivity.class);//父亲页面名称
        intent.putExtra("pageID", 3);
        startActivity(intent);
		super.finish();//关闭当前页面
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras. If listFragment is still null,
        // createFragment reads the new pagetype when it runs.
        setIntent(intent);

        if (listFragment != null) {
            int pageType = intent.getIntExtra("pagetype", 0);
            listFragment.refresh(pageType);
        }
    }
}
