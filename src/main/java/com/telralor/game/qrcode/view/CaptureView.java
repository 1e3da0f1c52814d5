/*
 * Draws the scanning overlay: a dimmed mask outside a centered square frame, fading dots for
 * reported result points, and a bar sweeping down the frame. onMeasure sizes the frame and bar
 * from the view width; onDraw repaints and then invalidates itself, so it redraws continuously
 * while shown. addPoint and onDraw share the point list under its own lock.
 */
package com.telralor.game.qrcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.telralor.game.cn.R;
import com.google.zxing.ResultPoint;

import java.util.LinkedList;

public class CaptureView extends View {
    /**
     * One reported point in frame-relative coordinates, with the time it was added so its dot can
     * fade.
     */
    private class ScanPoint {
        public float posX;
        public float posY;
        public long timestamp;
    }

    private static final int DOT_COLOR = 0xC0FFFF00;    // Color of the resolved point.
    private static final int MASK_COLOR = 0x80000000;   // Mask color of outside the frame.
    private static final int DOT_LIFETIME_MS = 200;     // Lifetime of the resolved point.
    private static final int SCAN_PERIOD_MS = 2000;      // Period of scanner bar moving

    /**
     * Set on the first onDraw; the bar's phase is measured from it.
     */
    private long startTime = -1l;
    private Paint paint;
    private Rect frameRect;
    /**
     * Oldest first, at most ten entries, guarded by synchronizing on the list itself.
     */
    private LinkedList<ScanPoint> points;
    private Drawable frameDrawable;
    private Drawable scannerDrawable;
    private int scannerHeight = 0;

    public CaptureView(Context context) {
        super(context);
        init(context);
    }

    public CaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        frameRect = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);
        points = new LinkedList<>();

        frameDrawable = getResources().getDrawable(R.drawable.qrcode_scan_frame);
        scannerDrawable = getResources().getDrawable(R.drawable.qrcode_scan_scaner);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int centerX = this.getMeasuredWidth();
        int centerY = this.getMeasuredHeight();

        // The frame side is 60% of the view width, used for both axes; a 1080x1920 view gives side
        // 648 and left 216, top 636, right 864, bottom 1284.
        int frameSizeH = (int) (centerX * 0.6);

        frameRect.left = centerX / 2 - frameSizeH / 2;
        frameRect.right = centerX / 2 + frameSizeH / 2;
        frameRect.top = centerY / 2 - frameSizeH / 2;
        frameRect.bottom = centerY / 2 + frameSizeH / 2;

        // The frame artwork extends 10 px beyond the frame on every side.
        frameDrawable.setBounds(frameRect.left - 10, frameRect.top - 10,
                frameRect.right + 10, frameRect.bottom + 10);

        int resWidth = scannerDrawable.getIntrinsicWidth();
        int resHeight = scannerDrawable.getIntrinsicHeight();
        // Keeps the bar's aspect ratio at frame width: a 300x20 drawable on a 648 px frame gets
        // height 20*648/300 = 43.
        scannerHeight = resHeight * frameRect.width() / resWidth;
    }

    /**
     * The live Rect is returned, and every measure rewrites it.
     */
    public Rect getFrameRect() {
        return frameRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the mask.
        paint.setColor(MASK_COLOR);
        paint.setStyle(Paint.Style.FILL);

        int cw = canvas.getWidth();
        int ch = canvas.getHeight();

        canvas.drawRect(0, 0, cw, frameRect.top, paint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint);
        canvas.drawRect(frameRect.right, frameRect.top, cw, frameRect.bottom, paint);
        canvas.drawRect(0, frameRect.bottom, cw, ch, paint);

        paint.setColor(DOT_COLOR);
        paint.setStyle(Paint.Style.FILL);

        long ct = System.currentTimeMillis();
        synchronized (points) {
        // Points are appended as they arrive, so the oldest sit at the head and the loop stops at
        // the first one still alive.
        while (points.size() > 0 && ct - points.peek().timestamp >= DOT_LIFETIME_MS) {
            points.poll();
        }

        for (int i = 0; i < points.size(); ++i) {
            ScanPoint point = points.get(i);
            // Radius shrinks linearly from 5 to 0 over the 200 ms lifetime, e.g. 5 * (200 - 100) /
            // 200 = 2 at age 100 ms.
            int radius = (int) (5L * ((long) DOT_LIFETIME_MS - ct + point.timestamp) / DOT_LIFETIME_MS);
            if (radius > 0) {
                float cx = point.posX + frameRect.left;
                float cy = point.posY + frameRect.top;
                canvas.drawCircle(cx, cy, radius, paint);
            }
        }
        }

        long currentTime = System.currentTimeMillis();
        if (startTime < 0) {
            startTime = currentTime;
        }

        // The scanner bar moves only during the first half of each period.
        int position = (int) ((currentTime - startTime) % SCAN_PERIOD_MS);
        if (position >= 0 && position <= SCAN_PERIOD_MS / 2) {
            // Maps 0..1000 ms onto 0..frame height; for a 648 px frame, 500 ms gives 2 * 648 * 500
            // / 2000 = 324.
            position = 2 * frameRect.height() * position / SCAN_PERIOD_MS;
            canvas.save();
            // Clipping hides the part of the bar that runs past the frame bottom.
            canvas.clipRect(frameRect);

            scannerDrawable.setBounds(
                    frameRect.left,
                    frameRect.top + position,
                    frameRect.right,
                    frameRect.top + position + scannerHeight);
            scannerDrawable.draw(canvas);
            canvas.restore();
        }

        frameDrawable.draw(canvas);
        // Requesting the next draw here keeps the bar moving and the dots fading without a timer.
        invalidate();
    }

    public void addPoint(ResultPoint resultPoint) {
        ScanPoint point = new ScanPoint();
        point.timestamp = System.currentTimeMillis();
        point.posX = resultPoint.getX();
        point.posY = resultPoint.getY();

        synchronized (points) {
            // Dropping the oldest point keeps the list at ten entries at most.
            if (points.size() >= 10) {
                points.poll();
            }
            points.add(point);
        }
    }
}
