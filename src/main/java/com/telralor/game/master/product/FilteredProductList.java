/*
 * ItemList variant that replaces the equipment and profession parameters. Once setFilter has
 * received both arrays, it sends those name/value pairs plus customfilter=1 instead.
 */
package com.telralor.game.master.product;

import com.telralor.game.util.params.ParamList;

public class FilteredProductList extends ItemList {

    String[] filterNames = null;
    String[] filterValues = null;

    public FilteredProductList(String sortType) {
        super(sortType);
    }

    public void setFilter(String[] nameList, String[] valueList) {
        filterNames = nameList;
        this.filterValues = valueList;
    }

    @Override
    protected void addParams(ParamList params) {
        // Names and values pair up by index. Names past the end of the value array, and null or
        // empty values, are skipped. For example, names {a,b,c} with values {x,""} send only a=x
        // and customfilter=1.
        if (filterNames != null && filterValues != null) {
            for (int i = 0; i < filterNames.length; i++) {
                String value = "";
                if (i < filterValues.length) {
                    value = filterValues[i];
                }
                if (value == null || value.equals("")) {
                    continue;
                }
                params.addParam(filterNames[i], value);
            }
            params.addParam("customfilter", "1");
        } else {
            super.addParams(params);
        }
    }
}
