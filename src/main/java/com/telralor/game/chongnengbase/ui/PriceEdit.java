/*
 * EditText for money amounts that checks every edit against the whole text the edit would produce.
 */
package com.telralor.game.chongnengbase.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 金额输入框：只能输入数字和小数点，最多两位小数
 */
public class PriceEdit extends EditText {

    public PriceEdit(Context context) {
        this(context, null);
    }

    public PriceEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // setFilters replaces any filters set from the layout, including maxLength.
        setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rebuilds the text as it would be after the edit: "12.3" plus "4" gives "12.34",
                // which is accepted by returning null, while adding "5" to "12.34" gives "12.345",
                // which is rejected by returning "" so nothing is inserted.
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                // 空、整数、或最多两位小数的金额
                return result.matches("\\d*(\\.\\d{0,2})?") ? null : "";
            }
        } });
    }
}
