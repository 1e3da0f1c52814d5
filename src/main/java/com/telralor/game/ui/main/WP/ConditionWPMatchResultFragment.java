/*
 * Narrows the inherited three-tab goods list by label/value conditions, giving each tab a
 * FilteredProductList sorted by that tab's parent sort key.
 */
package com.telralor.game.ui.main.WP;

import android.content.Context;

import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.master.product.FilteredProductList;

public class ConditionWPMatchResultFragment extends NormalWPResultFragment {

    String[] conditionLabels = null;
    String[] conditionValues = null;


    /**
     * Call this before the view is created, because each tab's loader is built once and reads both
     * arrays only at that moment.
     */
    public void setConditions(String[] labels, String[] values){
        conditionLabels = labels;
        conditionValues = values;
    }

    @Override
    public BaseListLoader createSource(Context activity, int tabIndex) {
        FilteredProductList source = new FilteredProductList(this.sortKeys[tabIndex]);
        source.setFilter(conditionLabels, conditionValues);

        return source;
    }
}
