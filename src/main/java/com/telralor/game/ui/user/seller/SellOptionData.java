/*
 * Holds the three display texts of one sell option.
 */
package com.telralor.game.ui.user.seller;

public class SellOptionData {
	public String titleText;
	public String subtitleText;
	public String detailText;
}
