/*
 * Popup with an optional title, a body text, one confirm button and a close button. The setters
 * only store values in fields that createView reads when it builds the view, so they must be
 * called before that happens. Confirm dismisses and then calls the listener; close only dismisses.
 * showNotice builds and shows one with default button text and no listener.
 */
package com.telralor.game.ui.faxian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.common.BasePopupWnd;

public class NoticeDialog extends BasePopupWnd {
    private String title;
    private String tip;
    private String buttonText;
    /**
     * The button stays enabled unless setButtonEnabled(false) is called before the view is built.
     */
    private boolean buttonEnabled = true;

    private Button confirmButton;
    private View.OnClickListener clickListener;

    public NoticeDialog(Context context, String title, String body) {
        super(context);

        this.title = title;
        this.tip = body;
    }

    public void setButtonText(String text) {
        this.buttonText = text;
    }

    public void setButtonEnabled(boolean enabled) {
        this.buttonEnabled = enabled;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public static void showNotice(Context context, View parentView, String title, String body) {
        NoticeDialog dlg = new NoticeDialog(context, title, body);
        dlg.show(parentView);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.platform_noticewnd, null, false);

        TextView titleview = (TextView) root.findViewById(R.id.confirm_title);
        // A null or empty title hides the title view, leaving the body as the only text.
        if (title == null || title.length() == 0) {
            titleview.setVisibility(View.GONE);
        } else {
            titleview.setText(title);
        }

        TextView body = (TextView) root.findViewById(R.id.confirm_tip);
        body.setText(tip);

        this.confirmButton = (Button) root.findViewById(R.id.confirm_ok);
        // Only null gets the default label "领取"; an empty string set by the caller is kept.
        if (buttonText == null) {
            buttonText = "领取";
        }
        confirmButton.setText(buttonText);
        confirmButton.setEnabled(buttonEnabled);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first, so the listener runs after it has started closing.
                NoticeDialog.this.dismiss();
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });

        root.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeDialog.this.dismiss();
            }
        });

        return root;
    }
}
