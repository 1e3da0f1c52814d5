/*
 * Shows a full-screen popup that asks for a password and keeps the remaining attempts in
 * SettingsStore under a caller-given key, so the count outlives the popup. startVerification must
 * run before the user confirms: it sets the key and starting count, and stores that count only if
 * none is stored yet. Each confirm spends one try, checks the password through the listener, and
 * reports the result with the count. The popup is dismissed on success or when no tries are left.
 * A count of -1 means no limit and is never stored or decremented.
 */
package com.telralor.game.ui.user.seller;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.SettingsStore;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.util.MoneyUtil;

public class PasswordConfirmCtrl {

	public interface PasswordConfirmListener {
		boolean verifyPassword(String password);
		void onResult(boolean success, int remainingTries);
		void onCancel();
	};
	
	private String cacheKey = "";
	private int remainingTries = -1;
	
	PasswordConfirmListener listener;
	PopupWindow popup;
	View rootView;
	EditDelCtrl passwordCtrl;

	public PasswordConfirmCtrl(Context context, PasswordConfirmListener listener) {
		this.listener = listener;
		rootView = View.inflate(context, R.layout.password_confirm_popwnd, null);
		passwordCtrl = ((EditDelCtrl)rootView.findViewById(R.id.password_tv));
		// The popup is made focusable right after creation so the password field can take keyboard
		// input.
		popup = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		popup.setContentView(rootView);
		popup.setFocusable(true);
		bindButtons();
	}
	
	public void showPopup(View parent, boolean show) {
		setPopupShowing(parent, show);
	}
	
	public void setPasswordHint(String text) {
		EditDelCtrl ctrl = ((EditDelCtrl)rootView.findViewById(R.id.password_tv));
		ctrl.getEdit().setHint(text);
	}
	
	private void bindButtons() {		
		Button ok = (Button) rootView.findViewById(R.id.confirm_ok);
		Button cancel = (Button) rootView.findViewById(R.id.confirm_cancel);
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tries = getRemainingTries();
				TextView errorText = ((TextView) rootView.findViewById(R.id.error_text));
				// A stored count of 0 only dismisses; the password is not checked.
				if(tries == 0) {
					popup.dismiss();
					return;
				} else {
					// The try is spent before verifying, so a stored 3 becomes 2 even for a right
					// password; success then writes back the count given to startVerification.
					if(tries > 0) {
						tries = storeRemainingTries(tries - 1);
					}
					boolean ok = false;
					String pwd = passwordCtrl.getText().toString(); 
					// An empty password is never passed to the listener and counts as a wrong try.
					if(!pwd.isEmpty()) {
						ok = listener.verifyPassword(pwd);
					}
					if(ok) {
						storeRemainingTries(remainingTries);
					} else {
						showErrorMessage(tries);
					}
					errorText.setVisibility(ok ? View.INVISIBLE : View.VISIBLE);
					// The listener gets the count left after this try, or -1 when counting is off.
					listener.onResult(ok, tries);
					if(ok) {						
						popup.dismiss();
					}
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				listener.onCancel();
			}
		});		
	}
	
	private void showErrorMessage(int remainingTries) {
		String error = "密码错误";
		// A positive count shows the tries left, 0 says there were too many attempts and disables
		// the field, and -1 shows the plain error.
		if(remainingTries > 0) {
			error = "密码错误，您还可以尝试" + remainingTries + "次";
		} else if(remainingTries == 0) {
			error = "您密码尝试次数过多，请明天再试!";
		}
		TextView errorText = ((TextView) rootView.findViewById(R.id.error_text));
		errorText.setText(error);
		errorText.setVisibility(View.VISIBLE);
		if(remainingTries == 0) {
			passwordCtrl.setEnabled(false);
		}		
	}
	
	void setPopupShowing(View parent, boolean show) {
		if(show) {
			popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		} else {
			if(popup.isShowing()) {
				popup.dismiss();
			}
		}
	}
	
	public void startVerification(String cacheKey, int tries) {
		this.cacheKey = cacheKey;
		this.remainingTries = tries;

		// This local shadows the field: it holds the stored count, which can differ from tries if
		// an earlier session left one under the same key.
		int remainingTries = getRemainingTries();
		if(remainingTries == -1) {
			storeRemainingTries(tries);
		} else if(remainingTries == 0) {
			showErrorMessage(0);
		}
	}
	
	private int storeRemainingTries(int remainingTries) {
		// Nothing is stored without a key or for the unlimited -1; other negatives are clamped to
		// 0.
		if(cacheKey.length() == 0 || remainingTries == -1) {
			return -1;
		}
		if(remainingTries < 0) {
			remainingTries = 0;
		}
		SettingsStore.put(cacheKey, "" + remainingTries);
		return remainingTries;
	}
	
	public int getRemainingTries() {
		if(cacheKey.length() == 0) {
			return -1;
		}
		String value = SettingsStore.get(cacheKey);
		if(value != null) {
			// Stored text is parsed back through MoneyUtil.toInt.
			return MoneyUtil.toInt(value);
		}
		return -1;
	}
}
