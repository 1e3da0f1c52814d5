/*
 * Frame holding a vertical column of an icon and an optional caption, with a red badge pinned over
 * the top end corner. The constructor reads android:src and android:text from the layout once.
 * After that only the badge text changes, through setTipsText, and the icon is reached through
 * getImageView.
 */
package com.telralor.game.chongnengbase.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 带角标的图标：图标（android:src）下面可有文字（android:text），右上角红色角标显示 setTipsText 的内容
 * （数字、"New" 等），内容为空时不显示角标。
 */
public class TipsTextView extends FrameLayout {

    /**
     * Sorted ascending because obtainStyledAttributes requires it; binarySearch then gives each
     * id's index in the TypedArray.
     */
    private static final int[] ATTRS = sorted(new int[] { android.R.attr.src, android.R.attr.text });

    private final ImageView imageView;
    private final TextView tipsView;

    public TipsTextView(Context context) {
        this(context, null);
    }

    public TipsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        // Zero height with weight 1 lets the icon take the column height left after the caption.
        content.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            // With no android:src, getDrawable returns null and the icon stays empty.
            imageView.setImageDrawable(a.getDrawable(Arrays.binarySearch(ATTRS, android.R.attr.src)));
            CharSequence text = a.getText(Arrays.binarySearch(ATTRS, android.R.attr.text));
            // Recycled once both values are read; the caption text has already been taken out.
            a.recycle();
            // The caption is added only when the layout gives non-empty text, so otherwise the
            // icon fills the whole column.
            if (text != null && text.length() > 0) {
                TextView label = new TextView(context);
                label.setText(text);
                label.setGravity(Gravity.CENTER);
                content.addView(label);
            }
        }

        tipsView = new TextView(context);
        tipsView.setTextColor(Color.WHITE);
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tipsView.setGravity(Gravity.CENTER);
        // A 16dp minimum in both directions makes a one-character badge a circle.
        int minSize = (int) (16 * density);
        tipsView.setMinWidth(minSize);
        tipsView.setMinHeight(minSize);
        tipsView.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(Color.RED);
        // The corner radius is half the minimum size, so short text gives a circle and longer text
        // such as "New" stretches it into a pill with 4dp side padding.
        badge.setCornerRadius(minSize / 2f);
        tipsView.setBackground(badge);
        tipsView.setVisibility(GONE);
        // Added last, so it draws over the content in the top end corner.
        addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
    }

    private static int[] sorted(int[] attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * 角标内容，null 或 "" 时隐藏角标
     */
    public void setTipsText(String text) {
        boolean show = text != null && text.length() > 0;
        tipsView.setText(show ? text : "");
        tipsView.setVisibility(show ? VISIBLE : GONE);
    }
}
