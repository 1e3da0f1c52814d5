/*
 * Full-screen, non-focusable popup that shows a loading message, built in full by either
 * constructor from a string resource or a plain string. setVisible shows it centred over the
 * parent, or dismisses it only if it is showing.
 */
package com.telralor.game.ui.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.cn.R;

/**
 * 加载提示弹出框
 */
public class LoadingPopupWnd {

    private PopupWindow popupWindow = null;
    private View contentView = null;

    public LoadingPopupWnd(Context context, int stringId) {
        String txt = context.getResources().getString(stringId);

        contentView = View.inflate(context, R.layout.loading_popupwindow, null);
        TextView text = (TextView) contentView.findViewById(R.id.loading_popwnd_overlay_text);
        text.setText(txt);

       popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.setContentView(contentView);
    }

    public LoadingPopupWnd(Context context, String txt) {
        contentView = View.inflate(context, R.layout.loading_popupwindow, null);
        TextView text = (TextView) contentView.findViewById(R.id.loading_popwnd_overlay_text);
        text.setText(txt);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.setContentView(contentView);
    }

    public void setVisible(View parent, boolean visible) {
        if (visible) {
            // Each show call centres the window over the given parent.
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            if (!popupWindow.isShowing()) {
                // Hiding when it is not shown is a no-op.
                return;
            }
            popupWindow.dismiss();
        }
    }
}
