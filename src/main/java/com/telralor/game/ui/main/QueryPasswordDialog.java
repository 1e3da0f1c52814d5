/*
 * Asks for a password in a full-screen, focusable popup centred over an anchor view. Each show
 * call builds a new popup. Confirm passes the typed text to the listener, and the cancel button or
 * the back key while the field has focus calls onCancel. In every path the popup is dismissed
 * before the listener is called, and a null listener is skipped.
 */
package com.telralor.game.ui.main;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;

public class QueryPasswordDialog {

	public interface QueryPasswordListener {
		void onConfirm(String password);
		void onCancel();
	}

	private Context context;
	private QueryPasswordListener listener;

	public QueryPasswordDialog(Context context,
							   QueryPasswordListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void show(View anchor) {
		PopupWindow popup = createPopup();
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	private PopupWindow createPopup() {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View dlgView = inflater.inflate(R.layout.query_password_dlg, null, false);
		// The last argument makes the popup focusable, so the password field can take input focus
		// and receive key events.
		final PopupWindow popup = new PopupWindow(dlgView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
		TextView goButton = (TextView) dlgView.findViewById(R.id.query_go);
		TextView cancelButton = (TextView) dlgView.findViewById(R.id.query_cancel);

		dlgView.setFocusable(true);
		dlgView.setFocusableInTouchMode(true);

		final EditDelCtrl password = (EditDelCtrl) dlgView.findViewById(R.id.query_password);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				if (listener != null) {
					listener.onConfirm(password.getText().toString());
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});

		// Back presses reach this listener only while the password field has focus. It returns
		// true to consume the press after dismissing and cancelling; other keys return false and
		// pass through.
		password.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popup.dismiss();
					if (listener != null) {
						listener.onCancel();
					}
					result = true;
				}
				return result;
			}
		});
		// Focus is requested so that typing and the back key go to the password field when the
		// popup opens.
		password.requestFocus();
		return popup;
	}
}
