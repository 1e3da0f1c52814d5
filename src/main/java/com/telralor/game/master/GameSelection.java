package com.telralor.game.master;

import com.telralor.game.master.catalog.SaleItem;

/**
 * 当前选中的游戏与交易品（品类）
 *
 * Set when a list loader is given its sale item; the loaders read the game, the category and the
 * sale item's settings from here.
 */
public class GameSelection {
    /**
     * Empty, not null, when nothing is selected; select(null) puts both back to empty.
     */
    public static String game = "";
    public static String category = "";

    private static SaleItem saleItem = null;

    /**
     * Game and category are copied from the item here, so static readers never need a null check
     * on the sale item.
     */
    public static void select(SaleItem item) {
        saleItem = item;
        if (item != null) {
            game = item.gameName;
            category = item.categoryName;
        } else {
            game = "";
            category = "";
        }
    }

    /**
     * The selected sale item's view type (see SaleItem.getViewType); 0 when nothing is selected.
     */
    public static int getMode() {
        return saleItem == null ? 0 : saleItem.getViewType();
    }

    /**
     * A Param value of the selected sale item, or defValue.
     */
    public static String getSetting(String key, String defValue) {
        return saleItem == null ? defValue : saleItem.getParam(key, defValue);
    }
}
