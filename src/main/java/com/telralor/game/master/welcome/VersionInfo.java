/*
 * Gson mapping of the update-check response, with each field bound to its JSON key. WelcomeMaster
 * compares versionCode against the installed build.
 */
package com.telralor.game.master.welcome;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
	@SerializedName("version")
	public String version;

	@SerializedName("versionCode")
	public int versionCode;

	@SerializedName("updateType")
	public int updateType;

	@SerializedName("updateUrl")
	public String updateUrl;

	@SerializedName("updateDescription")
	public String updateDescription;
}
