/*
 * Shows the app's error log text in a fragment. The text is copied once when the view is created.
 * onRefresh does nothing, so entries appended later appear only when the view is rebuilt.
 */
package com.telralor.game.master.report;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;

public class ErrorInfoViewFrag extends FragmentRoot {
	View rootView;

	@Override
	protected View createView(LayoutInflater inflater,
								@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.app_errorinfo_fragment, null);

		((TextView) rootView.findViewById(R.id.error_info)).setText(GameApp.getErrorLogger(null).getLog());
		return rootView;
	}

	@Override
	public void onRefresh(int nResultCode) {

	}
}
