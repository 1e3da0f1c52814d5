package com.telralor.game.ui.main.PaoJieDan;

import com.telralor.game.master.mallitems.DepositList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the optional extra deposit list shared by the range parsers.
 */
public class PaoDanItemsBase {

    protected DepositList extraDepositItems;

    public PaoDanItemsBase() {
    }

    public DepositList getExtraDepositItems() {
        return this.extraDepositItems;
    }

    public void parseExtra(JSONObject jsData) {
        // Stays null when the key is absent. An explicit JSON null, returned as JSONObject.NULL,
        // is treated the same way.
        Object jsItem = jsData.opt("extra_deposit_items");
        if (jsItem != null && jsItem != JSONObject.NULL) {
            this.extraDepositItems = DepositList.parseArray((JSONArray) jsItem);
        }
    }

    /**
     * Minimum wins and price, plus min/max bounds for the two deposit kinds, for one rank span.
     */
    public static class PaoDanThreshold {
        public int minFinish;
        public float minPrice;

        public float minDepositDdsafe;
        public float maxDepositDdsafe;
        public float minDepositComplete;
        public float maxDepositComplete;

    }

}
