/*
 * Lazily creates one LoadingDialog for an activity and shows or hides it with a message. The
 * dialog is built on the first show and reused after that.
 */
package com.telralor.game.ui.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.telralor.game.ui.common.dialog.LoadingDialog;

/**
 * 加载对话框的辅助类
 */
public class LoadingDialogHelper 
{
	private LoadingDialog dialog = null;
	private Activity activity;
	
	public LoadingDialogHelper(Activity act) {
		activity = act;
	}
	
	private void ensureDialog(boolean isBackKeyCancelable)
	{
		// isBackKeyCancelable only matters on the call that creates the dialog; later calls reuse
		// the dialog and whatever key listener it got then.
		if (dialog == null)
		{
			dialog = new LoadingDialog(activity);
			if (!isBackKeyCancelable)
			{
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
			        @Override
			        public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) 
			        {
			        	// Reacts only on ACTION_UP so one back press is handled once. Returning
			        	// true consumes the key after the dialog is dismissed and the activity
			        	// goes back.
			        	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			        	{
			        		// 直接按下back键时，取消加载并返回上一页。
			        		dialog.dismiss();
			        		
			        		activity.onBackPressed();
			        		return true;
			        	}
			    		
			    		return false;
			        }
			   	});
			}
		}
		return;
	}
	
	public void showLoading(boolean show, boolean isBackKeyCancelable)
	{
		this.setLoading(show, isBackKeyCancelable, "请稍候...");
		return;
	}
	
	public void setLoading(boolean show, boolean isBackKeyCancelable, String text)
	{
		if (show)
		{
			this.ensureDialog(isBackKeyCancelable);
			// Null or empty text falls back to the default message.
			if (text != null && text.length() > 0)
			{
				dialog.setMessage(text);
			}
			else
			{
				dialog.setMessage("请稍候...");
			}
			
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		else if (dialog != null)
		{
			// Hiding before any show does nothing, because the dialog does not exist yet.
			dialog.dismiss();
		}
		return;
	}
}
