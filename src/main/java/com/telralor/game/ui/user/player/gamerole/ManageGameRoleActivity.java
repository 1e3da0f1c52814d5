/*
 * Hosts the role-management fragment and reports the chosen role back to whichever screen started
 * it. createFragment reads the mode, game tag and default-role flag from the launching intent.
 * Both back-key paths go through finishWithResult, which copies the fragment's selected index into
 * the result.
 */
package com.telralor.game.ui.user.player.gamerole;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.telralor.game.roots.TitlebarActivityRoot;

public class ManageGameRoleActivity extends TitlebarActivityRoot{
	static public final String GAME_TAG_EXTRA = "gametag";
	static public final String ACTION_EXTRA = "action";
	static public final String SET_ROLE_DEFAULT_EXTRA = "action_setRoleDefault";
	static public final String RESULT_ROLE_INDEX_EXTRA = "ResultRoleIndex";
	static public final int ACTION_CREATE = 0;
	static public final int ACTION_EDIT = 1;
	ManageGameRoleFragment roleFragment;
	@Override
	protected Fragment createFragment() {
		Intent intent = getIntent();
		// Missing extras fall back to create mode and to setting the role as default.
		int action = intent.getIntExtra(ACTION_EXTRA, ACTION_CREATE);
		String tag = intent.getStringExtra(GAME_TAG_EXTRA);
		boolean roleDefault = intent.getBooleanExtra(SET_ROLE_DEFAULT_EXTRA, true);
		roleFragment = new ManageGameRoleFragment(action, tag);
		roleFragment.setRoleDefault(roleDefault);
		return roleFragment;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press only closes an open popup, and the key is consumed either way.
			if(roleFragment.canFinish()){
				finishWithResult();
				finish();
			}
			return true;
		}
		return false;
	}
	
	private void finishWithResult() {
		int role = -1;
		if (roleFragment != null) {
			role = roleFragment.getSelectedIndex();
		}
		
		Intent intent = getIntent();
		intent.putExtra(RESULT_ROLE_INDEX_EXTRA, role);
		// An index of -1, such as when no role was selected, gives RESULT_CANCELED; any other
		// index gives RESULT_OK, sent with the launching intent.
		setResult((role == -1) ? RESULT_CANCELED : RESULT_OK, intent);
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}
	
}
