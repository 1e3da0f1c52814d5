/*
 * Single-button notice popup with an optional title, a message and an optional alert line. The OK
 * button and the close button share one listener that only dismisses. The static show builds a
 * window and shows it in one call.
 */
package com.telralor.game.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.cn.R;

public class NoticePopupWnd extends BasePopupWnd {

    /**
     * Empty defaults mean that missing optional parts are hidden or left at the layout's text.
     */
    private String title = "";
    private String message = "";
    private String alertText = "";
    private String buttonText = "";

    private Button confirmButton;

    public NoticePopupWnd(Context context, String title, String message, String alertText) {
        super(context);
        this.title = title;
        this.message = message;
        this.alertText = alertText;
    }

    public void setButtonText(String text) {
        // Null is ignored, so the previous text is kept.
        if (text != null) {
            buttonText = text;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.platform_noticewnd, null, false);

        TextView textTitle = (TextView)view.findViewById(R.id.confirm_title);
        // A null or empty title hides the title view completely.
        if (this.title == null || this.title.length() == 0) {
            textTitle.setVisibility(View.GONE);
        }
        else {
            textTitle.setText(this.title);
        }

        TextView tip = (TextView) view.findViewById(R.id.confirm_tip);
        tip.setText(message);

        // alertText must not be null here; an empty value leaves the alert view at its layout
        // visibility.
        if (this.alertText.length() > 0) {
            TextView alertView = (TextView) view.findViewById(R.id.alert_tip);
            alertView.setVisibility(View.VISIBLE);
            alertView.setText(this.alertText);
        }

        // The same close listener is used for both buttons.
        View.OnClickListener closeClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        confirmButton = (Button) view.findViewById(R.id.confirm_ok);
        confirmButton.setOnClickListener(closeClick);

        // An empty buttonText keeps the layout's label.
        if (buttonText != null && buttonText.length() > 0) {
            confirmButton.setText(buttonText);
        }

        View closeBtn=view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(closeClick);

        return view;
    }

    public static void show(Context context, View anchor, String title, String message, String alertText) {
        // No reference is kept, so only its buttons can close it.
        new NoticePopupWnd(context, title, message, alertText).show(anchor);
    }
}
