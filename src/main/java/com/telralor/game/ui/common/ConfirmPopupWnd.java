/*
 * Two-button confirmation popup built on BasePopupWnd. It shows a message, and both buttons
 * dismiss the window and then call the matching ConfirmListener method. Button labels can be set
 * before or after the view exists. Each setter stores the text and applies it if the button is
 * already built, and createView applies the stored texts.
 */
package com.telralor.game.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.cn.R;

/**
 * 确认弹出框
 */
public class ConfirmPopupWnd extends BasePopupWnd {

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    private String message;
    private String confirmText;
    private String cancelText;
    private ConfirmListener listener;

    private Button confirmButton;
    private Button cancelButton;

    public ConfirmPopupWnd(Context context, String message, ConfirmListener listener) {
        super(context);
        this.listener = listener;
        this.message = message;
    }

    public void setConfirmText(String text) {
        this.confirmText = text;
        // Before createView, confirmButton is null, so the text is only stored and applied later.
        setButtonText(this.confirmButton, this.confirmText);
    }

    public void setCancelText(String text) {
        this.cancelText = text;
        setButtonText(this.cancelButton, this.cancelText);
    }

    private void setButtonText(Button button, String text) {
        if (button == null) {
            return;
        }
        // Null or empty text keeps the label defined by the layout.
        if (text == null || text.length() == 0) {
            return;
        }
        button.setText(text);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.confirm_popwnd, null, false);
        TextView tip = (TextView) view.findViewById(R.id.confirm_tip);
        tip.setText(message);

        confirmButton = (Button) view.findViewById(R.id.confirm_ok);
        cancelButton = (Button) view.findViewById(R.id.confirm_cancel);

        // Applies labels that were set before the view was built.
        setButtonText(this.confirmButton, this.confirmText);
        setButtonText(this.cancelButton, this.cancelText);

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing first also fires any DismissListener before onConfirm runs.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same order as confirm: dismiss, then onCancel.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        return view;
    }
}
