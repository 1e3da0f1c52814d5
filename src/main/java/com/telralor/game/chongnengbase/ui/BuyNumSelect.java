/*
 * Compound view laid out as a minus button, a number label and a plus button. Clicks and outside
 * calls both go through setValue, which clamps to [min, max] and then calls refresh to update the
 * buttons and the label. The listener hears only changes marked notify, and setData resets range,
 * step, unit and value together.
 */
package com.telralor.game.chongnengbase.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 购买数量选择：[-] 数量 [+]，数量限制在 [min, max] 内，每次增减 step。
 */
public class BuyNumSelect extends LinearLayout {

    public interface OnNumChangeListener {
        void onNumChanged(int num);
    }

    private final Button minusButton;
    private final Button plusButton;
    private final TextView numText;

    /**
     * Until setData is called, the range starts at 1 with no practical upper limit and a step of
     * 1.
     */
    private int min = 1;
    private int max = Integer.MAX_VALUE;
    private int step = 1;
    private String unit = "";
    private int value = 1;
    /**
     * When false, refresh leaves the label alone and setText is the only thing that changes it.
     */
    private boolean autoUpdateText = true;
    private OnNumChangeListener listener;

    public BuyNumSelect(Context context) {
        this(context, null);
    }

    public BuyNumSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        minusButton = new Button(context);
        minusButton.setText("-");
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through setValue, so a step past min is clamped, not skipped; notify is
                // true, so the listener hears user clicks.
                setValue(value - step, true);
            }
        });
        addView(minusButton);

        numText = new TextView(context);
        numText.setGravity(Gravity.CENTER);
        // 8dp of horizontal padding, converted to pixels by the screen density.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        numText.setPadding(padding, 0, padding, 0);
        addView(numText);

        plusButton = new Button(context);
        plusButton.setText("+");
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(value + step, true);
            }
        });
        addView(plusButton);

        // Runs last because it touches both buttons and the label.
        refresh();
    }

    /**
     * 为 false 时数量变化后不自动显示 "数量+单位"，由监听者 setText 显示
     */
    public void setAutoUpdateText(boolean auto) {
        this.autoUpdateText = auto;
    }

    /**
     * 设置范围 [min, max]、步长和单位，当前数量置为 min（不通知监听）
     */
    public void setData(int min, int max, int step, String unit) {
        this.min = min;
        // A max below min is raised to min; setData(5, 3, 1, "") gives the fixed range [5, 5] with
        // both buttons disabled.
        this.max = Math.max(min, max);
        // A zero or negative step falls back to 1.
        this.step = step <= 0 ? 1 : step;
        this.unit = unit == null ? "" : unit;
        this.value = min;
        refresh();
    }

    public void setListener(OnNumChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 设置数量（限制在范围内），notify 为 true 时通知监听
     */
    public void setValue(int num, boolean notify) {
        // Example: range [1, 5], step 2, value 4; plus gives 6, clamped to 5, and the plus button
        // becomes disabled.
        value = Math.min(Math.max(num, min), max);
        refresh();
        if (notify && listener != null) {
            listener.onNumChanged(value);
        }
    }

    public void setText(String text) {
        // With autoUpdateText on, the next refresh overwrites this text.
        numText.setText(text);
    }

    private void refresh() {
        // Each button is enabled only while the value can still move in its direction.
        minusButton.setEnabled(value > min);
        plusButton.setEnabled(value < max);
        if (autoUpdateText) {
            numText.setText(value + unit);
        }
    }
}
