/*
 * Contract: report support for a game name, then accept a SaleItem.
 */
package com.telralor.game.master.live;

import com.telralor.game.master.catalog.SaleItem;

public interface IGameDataSetter {

	public static final String TAG = "IGameDataSetter";

	boolean isSupported(String gameName);

	void setData(SaleItem item);

}
