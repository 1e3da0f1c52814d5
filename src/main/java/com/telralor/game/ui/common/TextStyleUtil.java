/*
 * Helper that sets a TextView's text with one substring coloured through a ForegroundColorSpan.
 */
package com.telralor.game.ui.common;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * 文字样式工具
 */
public class TextStyleUtil {

    /**
     * 显示 text，其中第一次出现的 highlight 用 color（颜色值，不是资源 id）显示
     */
    public static void setHighlightText(TextView view, String text, String highlight, int color) {
        SpannableString span = new SpannableString(text);
        // A null or empty highlight gives -1, so no span is added. For example, in text "Score 10"
        // the highlight "10" starts at 6, so indexes 6 to 8 are coloured.
        int start = (highlight == null || highlight.length() == 0) ? -1 : text.indexOf(highlight);
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(color), start, start + highlight.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
    }
}
