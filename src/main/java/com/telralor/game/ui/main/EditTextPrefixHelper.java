/*
 * Shows hintText as real, editable text in an EditText and strips it on the user's first edit, so
 * only the typed characters remain. bindEditText attaches a text watcher and a focus listener that
 * share the helper's fields. applyText writes the hint, lastPrefix marks that the hint is still
 * showing, and userInput holds the text without the hint. Calling setHintText before binding only
 * stores the text; binding then applies it.
 */
package com.telralor.game.ui.main;

import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * EditText处理前缀显示的帮助类
 */

public class EditTextPrefixHelper {
	private EditText editText;
	/**
	 * Raised only while applyText writes the hint, so that programmatic change is not taken as
	 * user input.
	 */
	private boolean suppressWatcher = false;
	private String hintText = "";
	private String userInput = "";
	/**
	 * Equals hintText while the hint is on screen and becomes EMPTY after the first user edit; the
	 * watcher and isUnchanged test it to tell the two states apart.
	 */
	private String lastPrefix = "";
	private boolean clearWhenBlur = false;  // 失去焦点时，如果EditText内容是空，是否恢复默认显示文本
	
	public static final String EMPTY = "";
	
	public void setHintText(String text) {
		hintText = text;
		if (editText != null) {
			applyText(editText);
		}
	}
	
	public void setClearWhenBlur(boolean flag) {
		clearWhenBlur = flag;
	}
	
	private void applyText(EditText editText) {
		suppressWatcher = true;
		lastPrefix = hintText;
		userInput = "";
		editText.setText(hintText);
		suppressWatcher = false;
	}
	
	/**
	 * True when nothing has been typed or the hint is still showing. With hint "Name" left
	 * untouched this gives true; after typing "x" it gives false.
	 */
	public boolean isUnchanged() {
		return userInput.equals(EMPTY) || (hintText.length() > 0 && lastPrefix.equals(hintText));
	}	
	
	public void bindEditText(final EditText editText, @Nullable  final View.OnFocusChangeListener listener) {
		this.editText = editText;
		applyText(editText);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (suppressWatcher) {
					return;
				}
				
				String text = s.toString();
				userInput = text;
				// Runs only while the hint is showing. Typing "x" after hint "Name" gives "Namex",
				// which keeps "x". An edit that breaks the prefix, such as deleting a letter to
				// get "Nam", keeps the whole text "Nam".
				if (hintText.length() > 0 && lastPrefix.equals(hintText)) {
					if (text.indexOf(lastPrefix) == 0 && text.length() > lastPrefix.length()) {
						userInput = text.substring(lastPrefix.length());
					} 
					// Cleared before setText because setText fires this watcher again; with
					// lastPrefix empty, the nested call only stores the same text instead of
					// stripping it again.
					lastPrefix = EMPTY;
					editText.setText(userInput);
					editText.setSelection(userInput.length());
				}
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Restores the hint only when clearWhenBlur is set and the field was left empty;
				// the caller's listener is still told of every focus change.
				if (!hasFocus && clearWhenBlur && editText.getText().toString().equals(EMPTY)) {
					applyText(editText);
				}
				
				if (null != listener) {
					listener.onFocusChange(v, hasFocus);
				}
			}
		});
	}
}
