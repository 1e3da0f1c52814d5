/*
 * Rank ranges for the "glory" game: the base constructor loads that game's ranks by this name, and
 * findRange always queries the low-range table.
 */
package com.telralor.game.ui.main.PaoJieDan;

public class GloryPaoDan extends PaoDanRangeBase {

    public GloryPaoDan() {
    }

    @Override
    protected String getGameName() {
        return "glory";
    }

    @Override
    public PaoDanThreshold findRange(int queryType, String startScore, String endScore) {
        queryType = 0;

        return super.findRange(queryType, startScore, endScore);
    }
}
