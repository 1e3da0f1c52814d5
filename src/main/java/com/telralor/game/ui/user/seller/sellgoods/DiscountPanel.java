/*
 * Expandable panel for choosing a discount type and entering an original price. A read-only
 * auto-complete offers the names in TYPE_NAMES, and TYPE_CODES maps each name back to a
 * DiscountTypes code by array index. Both selectType and getType depend on the two arrays keeping
 * the same length and order. getType reports TYPE_NONE whenever the panel is collapsed.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telralor.game.cn.R;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.util.MoneyUtil;

public class DiscountPanel extends ExpandablePanel {
    /**
     * Parallel arrays: entry i of TYPE_CODES pairs with entry i of TYPE_NAMES, in both directions
     * of lookup.
     */
    static final int[] TYPE_CODES = new int[]{DiscountTypes.TYPE_ONE_YUAN, DiscountTypes.TYPE_SPECIAL};
    static final String[] TYPE_NAMES = new String[]{"1元专区", "特价商品"};

    SuperAutoComplete m_SelPct;

    public DiscountPanel(View parent) {
        View tabView = parent.findViewById(R.id.product_discount_panel);
        super.setup(tabView
                , (LinearLayout)tabView.findViewById(R.id.product_discount_ctrl_ll)
                , (LinearLayout)tabView.findViewById(R.id.product_discount_info_ll));
        initViews();
    }

    private void initViews() {
        this.m_SelPct = (SuperAutoComplete)this.m_ParentView.findViewById(R.id.product_discount_type);
        this.m_SelPct.setShowAllListAlways(true);
        // With no key listener the text cannot be typed, so it can only come from the list or from
        // setText, which keeps it matching a TYPE_NAMES entry.
        this.m_SelPct.setKeyListener(null);
        this.m_SelPct.setStringItems(TYPE_NAMES, null);

        selectType(DiscountTypes.TYPE_ONE_YUAN);
    }

    /**
     * Codes with no entry in TYPE_CODES, TYPE_NONE among them, match nothing and leave the current
     * text unchanged.
     */
    public void selectType(int type) {
        for (int i = 0; i < TYPE_CODES.length; ++i) {
            if (type != TYPE_CODES[i]) {
                continue;
            }
            this.m_SelPct.setText(TYPE_NAMES[i]);
            break;
        }
    }

    /**
     * When expanded, text equal to TYPE_NAMES[1] returns TYPE_CODES[1], which is TYPE_SPECIAL (2).
     * Empty or unmatched text falls through to TYPE_NONE.
     */
    public int getType() {
        int discountType = DiscountTypes.TYPE_NONE;
        if (isExpanded()) {
            String strType = m_SelPct.getText().toString();
            if (strType.length() == 0) {
                discountType = DiscountTypes.TYPE_NONE;
            } else {
                for (int i = 0; i < TYPE_CODES.length; ++i) {
                    if (strType.equals(TYPE_NAMES[i])) {
                        return TYPE_CODES[i];
                    }
                }
            }
        }

        return discountType;
    }

    /**
     * Returns the raw field text without parsing, so it may be empty.
     */
    public String getOriginalPrice() {
        EditText et = (EditText)this.m_ParentView.findViewById(R.id.product_ori_price);
        return et.getText().toString();
    }

    public void setValues(
            int type
            , float origPrice
    ) {
        selectType(type);
        EditText et = (EditText)this.m_ParentView.findViewById(R.id.product_ori_price);
        // Writes the price through MoneyUtil.formatMoney, so getOriginalPrice later returns that
        // formatted text rather than the float.
        et.setText(MoneyUtil.formatMoney(origPrice, false));
    }
}
