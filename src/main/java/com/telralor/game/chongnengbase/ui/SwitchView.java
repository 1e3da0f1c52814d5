/*
 * Drawn on/off switch: a pill-shaped track with a white knob at the left when off and at the right
 * when on. The opened flag is its only state; setState changes it and redraws. performClick either
 * flips it or, when a listener is set, only reports the wanted direction.
 */
package com.telralor.game.chongnengbase.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮。点击时：设置了监听则只通知监听（toggleToOn/toggleToOff），由监听决定是否调用 setState 改变开关；
 * 没有监听时直接切换。
 */
public class SwitchView extends View {

    /** setState(int) 的取值：关 */
    private static final int STATE_SWITCH_OFF = 1;
    /** setState(int) 的取值：开 */
    private static final int STATE_SWITCH_ON = 4;

    public interface OnStateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }

    private static final int COLOR_ON = 0xff4dd865;
    private static final int COLOR_OFF = 0xffe3e3e3;

    /**
     * Starts off and changes only through setState, including the click path with no listener.
     */
    private boolean opened = false;
    private OnStateChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public OnStateChangedListener getOnStateChangedListener() {
        return listener;
    }

    public void setState(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    /**
     * STATE_SWITCH_ON（4）打开，其他值关闭
     */
    public void setState(int state) {
        // Any value other than 4, including 1, turns the switch off.
        setState(state == STATE_SWITCH_ON);
    }

    @Override
    public boolean performClick() {
        // Calls super first so any OnClickListener and the accessibility click event still fire.
        super.performClick();
        if (listener != null) {
            // With a listener set, the switch does not change by itself; the listener must call
            // setState to accept the toggle.
            if (opened) {
                listener.toggleToOff(this);
            } else {
                listener.toggleToOn(this);
            }
        } else {
            setState(!opened);
        }
        // Always reports the click as handled.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50 x 30 dp by default; resolveSize honours an exact size from the parent and
        // caps at any AT_MOST limit.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when padding leaves no space.
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // A radius of half the height gives round track ends; the knob center sits one radius in
        // from the chosen end.
        float radius = h / 2;

        paint.setColor(opened ? COLOR_ON : COLOR_OFF);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Example: a 30 px content height gives radius 15 and margin 2, so the knob radius is 13
        // and a 2 px band of track shows around it.
        float margin = h / 15;
        float cx = opened ? left + w - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, radius - margin, paint);
    }
}
