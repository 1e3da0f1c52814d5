/*
 * Holds per-step requirements (minimum finish count, minimum price and deposit bounds) keyed by
 * starting rank, and combines them over a span of ranks. The constructor loads the ordered rank
 * names of the game named by getGameName, which subclasses override. parseRanges fills two maps:
 * "items" goes into lowRanges and "bf_items" into highRanges. findRange locates the start and
 * target ranks in the name order. It returns either the single step's threshold or the sum over
 * consecutive steps.
 */
package com.telralor.game.ui.main.PaoJieDan;

import com.telralor.game.GameApp;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.util.JsonUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaoDanRangeBase extends PaoDanItemsBase {

    public static class PaoDanRange {
        String gameName;
        String startDuanwei;
        String targetDuanwei;
        PaoDanThreshold threshold;

    }

    /**
     * Each entry describes one step out of its start rank; the entry's targetDuanwei is never
     * checked.
     */
    HashMap<String, PaoDanRange> lowRanges = new HashMap<String, PaoDanRange>();
    HashMap<String, PaoDanRange> highRanges = new HashMap<String, PaoDanRange>();

    protected String[] duanweiNames;

    /**
     * Calls the overridable getGameName during construction, so GloryPaoDan loads the "glory"
     * ranks instead of "lol".
     */
    public PaoDanRangeBase() {
        String gameName = getGameName();
        this.loadDuanwei(gameName);
    }

    protected String getGameName() {
        return "lol";
    }

    /**
     * The order of duanweiNames follows the game's rank list and decides which steps findRange
     * adds together.
     */
    protected void loadDuanwei(String gameName) {
        GameConfig game = GameApp.getLiveRoomManager(null).findGame(gameName);
        GameConfig.RankList rankList = game.getDuanWei();
        this.duanweiNames = new String[rankList.count()];
        rankList.getNames().toArray(this.duanweiNames);
    }

    public PaoDanThreshold findRange(int queryType, String startDuanwei, String targetDuanwei) {
        HashMap<String, PaoDanRange> targetRange = null;
        // Zero selects the low table; any other value selects the high table.
        if (queryType == 0) {
            targetRange = this.lowRanges;
        }
        else {
            targetRange = this.highRanges;
        }

        if(targetRange == null) {
            return null;
        }

        int i = 0;
        // The scan stops at the last name, so a start rank that is missing and a start rank that
        // is the top rank both end at length - 1 and return null.
        while(i < this.duanweiNames.length - 1 && startDuanwei.equals(this.duanweiNames[i]) == false) {
            i += 1;

        }
        if (i == this.duanweiNames.length - 1) {
            return null;
        }

        int startIndex = i;

        i = 0;
        // Unlike the start, the target may be the last rank.
        while(i < this.duanweiNames.length  && targetDuanwei.equals(this.duanweiNames[i]) == false) {
            i += 1;

        }

        if(i == this.duanweiNames.length) {
            return null;
        }

        // A target below the start gives null.
        if(i < startIndex) {
            return null;
        }
        else if(i - startIndex == 1) {
            PaoDanRange r = targetRange.get(startDuanwei);
            return r == null ? null : r.threshold;
        }
        else {
            // Sum finish counts and prices over each step; deposits come from the last step
            PaoDanThreshold dep = new PaoDanThreshold();
            // Example with ranks [A, B, C, D], start B and target D: the steps for B and C are
            // looked up, minFinish and minPrice are their sums, and the deposits are C's. When
            // start equals target, no step runs and an all-zero threshold is returned; any missing
            // step gives null.
            int d = startIndex;
            while (d < i) {
                PaoDanRange r = targetRange.get(this.duanweiNames[d]);
                if (r == null) {
                    return null;
                }

                dep.minFinish += r.threshold.minFinish;
                dep.minPrice += r.threshold.minPrice;

                if(d == i - 1) {
                    dep.minDepositDdsafe = r.threshold.minDepositDdsafe;
                    dep.maxDepositDdsafe = r.threshold.maxDepositDdsafe;
                    dep.minDepositComplete = r.threshold.minDepositComplete;
                    dep.maxDepositComplete = r.threshold.maxDepositComplete;
                }

                d += 1;
            }

            return dep;
        }

    }

    /**
     * Reads the extra deposit items first, then both optional arrays. Entries are added to the
     * existing maps without clearing them, and a later entry with the same start rank replaces an
     * earlier one.
     */
    public static void parseRanges(PaoDanRangeBase target, JSONObject jsData) {
        target.parseExtra(jsData);

        Object jsItems = jsData.opt("items");
        if (jsItems != null && jsItems != JSONObject.NULL) {
            JSONArray jsonArray = (JSONArray) jsItems;
            PaoDanRangeBase.parseRangeArray(target, jsonArray, 0);
        }

        jsItems = jsData.opt("bf_items");
        if (jsItems != null && jsItems != JSONObject.NULL) {
            JSONArray jsonArray = (JSONArray) jsItems;
            PaoDanRangeBase.parseRangeArray(target, jsonArray, 1);
        }
    }


    /**
     * A JSON error stops the loop, and the entries already stored are kept.
     */
    private static void parseRangeArray(PaoDanRangeBase target, JSONArray jsItems, int type) {
        try {
            int length = jsItems.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = (JSONObject) jsItems.get(i);

                PaoDanRange r = new PaoDanRangeBase.PaoDanRange();
                r.startDuanwei = JsonUtil.getString(item, "start_duanwei");
                r.targetDuanwei = JsonUtil.getString(item, "target_duanwei");

                r.threshold = new PaoDanThreshold();
                r.threshold.minFinish = JsonUtil.getInt(item, "min_finish");
                r.threshold.minPrice = JsonUtil.getFloat(item, "min_price");
                r.threshold.minDepositDdsafe = JsonUtil.getFloat(item, "min_deposit_ddsafe");
                r.threshold.maxDepositDdsafe = JsonUtil.getFloat(item, "max_deposit_ddsafe");
                r.threshold.minDepositComplete = JsonUtil.getFloat(item, "min_deposit_complete");
                r.threshold.maxDepositComplete = JsonUtil.getFloat(item, "max_deposit_complete");

                if(type == 1) {
                    target.highRanges.put(r.startDuanwei, r);
                }
                else {
                    target.lowRanges.put(r.startDuanwei, r);
                }

            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
