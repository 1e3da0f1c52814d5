/*
 * Shows one block of help text under a title bar with a back button. The caller must call
 * setContent before the view is created, because bindContent copies the text into the TextView
 * only once, during createView, and a later setContent does not update it. onRefresh rebuilds just
 * the title bar and leaves the text as it was.
 */
package com.telralor.game.ui.main.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

public class HelpContentFrag extends FragmentRoot  {

	View rootView;
	String content;

	public void setContent(String content) {
		this.content = content;
	}


	@Override
	public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.help_content, container, false);

		setupTitleBar();
		bindContent();

		return rootView;
	}

	@Override
	public void onRefresh(int status) {
		setupTitleBar();
	}

	private void setupTitleBar() {
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle("帮助");
		titleBar.showBackButton();
		titleBar.setRightVisible(false);
	}

	private void bindContent() {
		TextView tv = (TextView)rootView.findViewById(R.id.help_content_tv);
		tv.setText(content);
	}

}
