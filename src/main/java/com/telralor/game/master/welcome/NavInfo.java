/*
 * Stores the intro-guide state: the app version that last saw the guide, and whether to show it.
 * The two key strings name its preference entries.
 */
package com.telralor.game.master.welcome;

public class NavInfo {
	// 存放引导页面信息的SP Key
	public static String VERSION_KEY = "version";
	public static String SHOW_NAV_KEY = "show_nav";

	private int version = -1;
	private boolean showNav = false;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isShowNav() {
		return showNav;
	}

	public void setShowNav(boolean showNav) {
		this.showNav = showNav;
	}
}
