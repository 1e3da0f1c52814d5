/*
 * TextView that draws a list of lines stacked vertically. The current line uses the highlight
 * paint, and the neighbouring lines are spaced by a line height over a background fill. A
 * background thread moves currentIndex forward every interval, wrapping at the end, and posts an
 * invalidate to the handler. Detaching interrupts the thread and marks scrolling as paused, and
 * reattaching restarts it from the first line. setList must be called before startScroll.
 */
package com.telralor.game.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telralor.game.util.ResponseUtil;

import java.util.List;

public class VerticalScrollTextView extends TextView {
    /**
     * Written by the scroll thread and read by onDraw.
     */
    public int currentIndex = 0; //当前高亮的行索引
    /**
     * -1 means not yet computed; it is computed once, on the first draw with a valid index.
     */
    int baseline = -1; //单个字体的基准线
    /**
     * -1 means one line per view height, a positive value is taken as dp, and anything else falls
     * back to 40dp.
     */
    private int lineHeight = 0;
    /**
     * Used in onDraw to fill the whole canvas behind the text.
     */
    int highlightColor = 0x0EFEFFFF;   //高亮颜色
    private int normalTextSize;          //普通字体大小
    private int highlightTextSize;       //高亮字体大小
    /**
     * Replaced by 5000 in applyDefaults during construction.
     */
    private int scrollIntervalMillis = (int) 1e3; //滚动间隔毫秒数

    /**
     * Bound to the thread that constructs the view, so invalidateTask runs there.
     */
    Handler handler = new Handler();
    private List<String> lines;
    private Paint textPaint;
    private Paint highlightPaint;
    private float viewWidth;
    private int viewHeight;
    private float centerY;
    private Thread scrollThread;
    private boolean scrollPaused;

    Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public VerticalScrollTextView(Context context) {
        super(context);
        initPaints();
    }

    public VerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VerticalScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void setNormalTextSize(int normalTextSize) {
        // Stored in pixels, after dp conversion.
        this.normalTextSize = ResponseUtil.dpToPx(getContext(), normalTextSize);
        if (textPaint != null) {
            textPaint.setTextSize(this.normalTextSize);
        }
    }

    public void setHightLightTextSize(int highlightTextSize) {
        this.highlightTextSize = ResponseUtil.dpToPx(getContext(), highlightTextSize);
        if (textPaint != null) {
            highlightPaint.setTextSize(this.highlightTextSize);
        }
    }

    public void setTextHeight(int ithHeight) {
        lineHeight = ithHeight;
    }

    public void setHightLightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setScrollTimeMills(int scrollIntervalMillis) {
        this.scrollIntervalMillis = scrollIntervalMillis;
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.SERIF);
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(Color.RED);
        highlightPaint.setTypeface(Typeface.SANS_SERIF);

        // Defaults are applied after both paints exist, so the size setters reach them.
        applyDefaults();
    }

    private void applyDefaults() {
        setNormalTextSize(13);
        setHightLightTextSize(13);
        // With -1, the spacing equals the view height, so only the current line is visible.
        setTextHeight(-1);
        setScrollTimeMills(5 * 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //没有数据
        if (lines == null) return;
        int count = lines.size();
        int lineSpacing;
        // For example, with a height of 120 and lineHeight -1, the spacing is 120, so the
        // neighbours fall at -60 and 180 and are skipped.
        if (lineHeight == -1)
            lineSpacing = viewHeight;
        else if (lineHeight > 0)
            lineSpacing = ResponseUtil.dpToPx(getContext(), lineHeight);
        else
            lineSpacing = ResponseUtil.dpToPx(getContext(), 40);


        if (baseline == -1 && currentIndex >= 0 && currentIndex < count) {
            //计算baseline
            Rect bounds = new Rect();
            textPaint.getTextBounds(lines.get(currentIndex), 0, lines.get(currentIndex).length(), bounds);
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            // Centres the text vertically: with height 100, top -30 and bottom 8, (100 - 8 - 30) /
            // 2 + 30 = 61; it is not recomputed after a resize.
            baseline = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        }

        // Paints over whatever super.onDraw drew.
        canvas.drawColor(highlightColor);

        Paint paint1 = textPaint;
        Paint paint2 = highlightPaint;
        paint1.setTextAlign(Paint.Align.LEFT);

        if (currentIndex >= 0 && currentIndex < count) {
            paint2.setTextAlign(Paint.Align.LEFT);
            // The current line sits at the computed baseline, while the neighbours are offset from
            // centerY.
            canvas.drawText(lines.get(currentIndex), 0, baseline, paint2);
            float y = centerY;
            // Earlier lines go upwards one spacing at a time until they would leave the top.
            for (int i = currentIndex - 1; i >= 0; i--) {
                y -= lineSpacing;
                if (y < 0) break;
                canvas.drawText(lines.get(i), 0, y, paint1);
            }
            y = centerY;
            // Later lines go downwards until they pass viewHeight.
            for (int i = currentIndex + 1; i < count; i++) {
                y += lineSpacing;
                if (y > viewHeight) break;
                canvas.drawText(lines.get(i), 0, y, paint1);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Set before the first draw, so the neighbour offsets use the real size.
        centerY = h * 0.5f;
    }

    //选中某个索引高亮显示
    public long selectIndex(int position) {
        // -1 leaves the current index unchanged.
        if (-1 == position) return -1;
        currentIndex = position;
        return position;
    }

    //设置要显示的内容
    public void setList(List<String> lines) {
        this.lines = lines;
    }

    //启动滚动显示
    public void startScroll() {
        // Each call starts a new thread that runs until the view is detached; setList must have
        // been called first because the runnable reads the list size on construction.
        scrollThread = new Thread(new ScrollRunnable());
        scrollThread.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only if scrolling was running at detach.
        if (scrollPaused) {
            scrollPaused = false;
            startScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrollThread != null) {
            // The interrupt wakes the sleep, and the loop then exits.
            scrollThread.interrupt();
            scrollThread = null;
            scrollPaused = true;
        }
        // Drops invalidates that are already posted, so none run after detach.
        handler.removeCallbacks(invalidateTask);
        super.onDetachedFromWindow();
    }

    /**
     * 滚动事件处理
     */
    class ScrollRunnable implements Runnable {
        /**
         * Both the interval and the line count are copied when the runnable is made, so later
         * setList or interval changes do not affect a running thread.
         */
        long interval = scrollIntervalMillis;
        int lineCount = lines.size();
        /**
         * Starts at 0, so every restart begins at the first line.
         */
        int index = 0;

        @Override
        public void run() {
            while (true) {
                selectIndex(index);
                handler.post(invalidateTask);
                // An empty list selects index 0 once and ends; onDraw then draws no text, because
                // index 0 is not below a count of 0.
                if (lineCount == 0) break;
                try {
                    Thread.sleep(interval);
                    index++;
                    // With 3 lines, the index runs 0, 1, 2, 0.
                    index %= lineCount;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                }


            }
        }

    }
}
