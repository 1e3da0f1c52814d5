/*
 * Runs a subclass's doWork on an AsyncTask background thread, optionally after a fixed two-second
 * pause. Completion goes through an overridable deliverResult hook on the UI thread. Callers
 * construct it, may call setDelayEnabled, then call start.
 */
package com.telralor.game.master;

import android.content.Context;
import android.os.AsyncTask;

import com.telralor.game.util.DeviceUtil;

/**
 * 带延时的AsyncTask
 * 可以设置任务执行前延时
 */
public abstract class DelayedAsyncTask extends AsyncTask<Void, Void, Void> {
    protected Context context;
    private boolean delayEnabled = false;

    public DelayedAsyncTask(Context context) {
        this.context = context;
    }

    public void setDelayEnabled(boolean enabled) {
        delayEnabled = enabled;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The 2000 ms sleep happens on the background thread; if it is interrupted, doWork is
            // skipped and the task still completes normally.
            if(delayEnabled) {
                Thread.sleep(2000);
            }
            doWork();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected void deliverResult(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    public void start() {
        // From API 11 the shared thread pool lets several tasks run at once instead of queuing on
        // the default serial executor.
        if(DeviceUtil.isHoneycombOrLater()) {
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }


    protected abstract void doWork();
}
