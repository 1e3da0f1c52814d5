/*
 * start stores one Runnable per id and posts it to a main-looper Handler; stop cancels the posted
 * Runnable and drops the entry.
 */
package com.telralor.game.util;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * 主线程上的定时器，用于轮播翻页、倒计时等。每个定时器用 id 区分，回调里可以停止自己。
 */
public class AutoScroller {

    public interface TickListener {
        void onTick(int id);
    }

    private final TickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> tasks = new SparseArray<Runnable>();

    public AutoScroller(TickListener listener) {
        this.listener = listener;
    }

    /**
     * 先等 delayMillis 毫秒回调一次，之后每隔 periodMillis 毫秒回调；periodMillis 不大于 0 时只回调一次。
     * 同一 id 已在运行时先停止旧的。
     */
    public void start(final int id, long delayMillis, final long periodMillis) {
        stop(id);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A stopped or replaced task that still runs finds another entry, or none, for its
                // id and does nothing.
                if (tasks.get(id) != this) {
                    return;
                }
                if (periodMillis > 0) {
                    // The next run is posted before onTick, so calling stop(id) inside the
                    // listener cancels it.
                    handler.postDelayed(this, periodMillis);
                } else {
                    // A one-shot entry is removed before onTick, so the listener may start the
                    // same id again.
                    tasks.remove(id);
                }
                listener.onTick(id);
            }
        };
        tasks.put(id, task);
        handler.postDelayed(task, delayMillis);
    }

    public void stop(int id) {
        Runnable task = tasks.get(id);
        if (task != null) {
            handler.removeCallbacks(task);
            tasks.remove(id);
        }
    }
}
