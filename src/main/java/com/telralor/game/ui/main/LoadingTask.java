/*
 * Wraps AsyncTask so that a progress dialog can show on the UI thread before the work and close
 * after it. Between these, subclass doWork runs on a background thread, optionally after a
 * 2-second delay. start picks the thread pool executor when DeviceUtil reports Honeycomb or later,
 * and plain execute otherwise.
 */
package com.telralor.game.ui.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telralor.game.cn.R;
import com.telralor.game.util.DeviceUtil;

/**
 * 显示进度条并在后台线程中执行工作的辅助类.
 */
public abstract class LoadingTask extends AsyncTask<Void, Void, Void> {
	protected Context context;
	
	private boolean showProgress = true;
	private boolean delayBeforeRun = false;
	private ProgressDialog progressDialog;
	private String message;
	
	public LoadingTask(Context ctx) {
		context = ctx;
	}
	
	/**
	 * 设置不显示或显示进度条.
	 */
	public void setShowProgress(boolean show) {
		showProgress = show;
	}
	
	/**
	 * 设置进度条提示文字.
	 */
	public void setMessage(CharSequence msg) {
		// Calls toString on msg, so null throws.
		message = msg.toString();
	}
	
	/**
	 * 设置延时2秒后再执行工作.
	 */
	public void setDelayBeforeRun(boolean val) {
		delayBeforeRun = val;
	}
	
	private String getMessage() {
		// Uses the explicit message first, then R.string.wait, then the literal text, and caches
		// the result in message.
		if (message == null && context != null) {
			message = context.getResources().getString(R.string.wait);
		}
		if (message == null) {
			message = "请稍候...";
		}
		return message;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (showProgress) {
			// ProgressDialog.show needs a context that can show a window, such as an Activity.
			progressDialog = ProgressDialog.show(context, null, getMessage());
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return runInBackground(params);
	}

	protected Void runInBackground(Void... arg0) {
		try {
			// An interrupt during the delay skips doWork entirely, but onPostExecute still runs
			// and dismisses the dialog.
			if (delayBeforeRun) {
				Thread.sleep(2000);
			}
			
			doWork();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return  null;
	}

	@Override
    protected void onPostExecute(Void v) {
		finishTask(v);
    }
	
	protected void finishTask(Void v) {
		super.onPostExecute(v);
		
		// The null check covers showProgress being turned on after onPreExecute, when no dialog
		// was created.
		if (showProgress && progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	protected abstract void doWork();
		
	/**
	 * 调用此函数在后台线程执行任务.
	 */
	public void start() {
		// executeOnExecutor with THREAD_POOL_EXECUTOR lets several of these tasks run at once
		// instead of queueing on the default serial executor.
		if (DeviceUtil.isHoneycombOrLater()) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {	
			execute(new Void[0]);
		}
	}
}
