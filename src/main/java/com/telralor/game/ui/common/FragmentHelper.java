/*
 * Base for helpers tied to an owning FragmentRoot; getView2 returns null and onSelected does
 * nothing unless overridden.
 */
package com.telralor.game.ui.common;

import android.view.View;

import com.telralor.game.roots.FragmentRoot;

public class FragmentHelper {

    protected FragmentRoot fragment;
	protected boolean initialized = false; 
	
	public FragmentHelper(FragmentRoot frag)
	{
		fragment = frag;
	}

    protected View view;
    public View getView2() {
        return null;
    }
	
	public void onSelected()
	{
	}	
}
