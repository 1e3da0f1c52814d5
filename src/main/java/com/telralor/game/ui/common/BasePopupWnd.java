/*
 * Base for full-screen popups. A subclass supplies the content through createView. That content is
 * built lazily on the first show or findView, then wrapped in a focusable match-parent PopupWindow
 * that show centres over the given parent. dismiss closes the window and then notifies the
 * DismissListener. enableBackDismiss only takes effect if called before the window is first built,
 * because the key listener is installed only then. The extras map lets callers attach values to an
 * instance.
 */
package com.telralor.game.ui.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.HashMap;

/**
 * 弹出窗口基类
 */
public abstract class BasePopupWnd {

    public interface DismissListener {
        public void onDismiss();
    }

    private PopupWindow popupWindow = null;
    private View contentView = null;
    private boolean dismissOnBack = false;
    /**
     * Called after every dismiss, whether from a button, the back key or a direct call.
     */
    DismissListener dismissListener = null;

    protected Context context;

    public BasePopupWnd(Context context) {
        this.context = context;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void show(View parent) {
        // The same window is reused on every show.
        PopupWindow wnd = getPopupWindow();
        View anchor = parent;
        wnd.showAtLocation(anchor, Gravity.CENTER, 0, 0);

    }

    public void dismiss() {
        // Requires the window to have been built by show or findView first, since popupWindow
        // starts as null.
        this.popupWindow.dismiss();
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }
    }

    public void enableBackDismiss() {
        this.dismissOnBack = true;
    }

    private PopupWindow getPopupWindow() {
        if (this.popupWindow != null) {
            return this.popupWindow;
        }

        contentView = createView(LayoutInflater.from(context));
        // Created focusable, so the content view can receive the back key.
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.setBackgroundDrawable(new BitmapDrawable());
        // The flag is read only here, once, when the window is first built.
        if (this.dismissOnBack) {
            contentView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release dismisses, so one back press closes the window once.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                        dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        return this.popupWindow;
    }

    public View findView(int id) {
        if (this.contentView == null) {
            // Forces the content to be built so subclasses can reach their views before show.
            getPopupWindow();
        }
        return this.contentView.findViewById(id);
    }

    /**
     * Allocated on first putExtra; getExtra returns null until then.
     */
    HashMap<String, Object> extras;

    public void putExtra(String key, Object object) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, object);
    }

    public Object getExtra(String key) {
        if (extras == null) {
            return null;
        }
        return extras.get(key);
    }

    protected abstract View createView(LayoutInflater inflater);
}
