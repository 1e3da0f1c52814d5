/*
 * Compound input made of an EditText that fills the width and a small clear button on its right.
 * The constructor copies selected layout attributes onto the inner EditText. Text, focus and
 * enabled changes all call updateDelButton to decide whether the clear button shows. Most getters
 * and setters forward straight to the inner EditText, which callers can also reach through
 * getEdit.
 */
package com.telralor.game.chongnengbase.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * 带清除按钮的输入框：输入框有焦点且有内容时右边显示删除按钮，点击清空内容。
 * 布局里写的 android:text / hint / inputType / maxLength / textSize / textColor / gravity 交给输入框。
 */
public class EditDelCtrl extends LinearLayout {

    /**
     * obtainStyledAttributes needs the attribute ids in ascending order, so the list is sorted
     * once; indexOf then finds each id's position, which is also its index in the TypedArray.
     */
    private static final int[] EDIT_ATTRS = sorted(new int[] {
            android.R.attr.text, android.R.attr.hint, android.R.attr.inputType, android.R.attr.maxLength,
            android.R.attr.textSize, android.R.attr.textColor, android.R.attr.gravity });

    private final EditText edit;
    private final ImageView delButton;

    public EditDelCtrl(Context context) {
        this(context, null);
    }

    public EditDelCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Forces the outer row to center its children vertically, after super has applied the
        // layout's own attributes.
        setGravity(Gravity.CENTER_VERTICAL);

        edit = new EditText(context);
        // Removes the EditText's default background so only the outer frame's look remains.
        edit.setBackground(null);
        // Runs before the watchers below are added, so setting the layout's text here does not
        // reach updateDelButton while delButton is still null.
        applyAttrs(context, attrs);
        // Zero width with weight 1 lets the input take all the width left beside the clear button.
        addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        delButton = new ImageView(context);
        delButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Hidden at first; updateDelButton decides visibility from then on.
        delButton.setVisibility(GONE);
        delButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the text watcher, which then hides the button.
                edit.setText("");
            }
        });
        // A 24dp square, converted to pixels.
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        addView(delButton, new LayoutParams(size, size));
        // android:enabled 只作用在外框上
        edit.setEnabled(isEnabled());

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDelButton();
            }
        });
        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateDelButton();
            }
        });
    }

    private static int[] sorted(int[] attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    private static int indexOf(int attr) {
        return Arrays.binarySearch(EDIT_ATTRS, attr);
    }

    private void applyAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, EDIT_ATTRS);
        try {
            CharSequence text = a.getText(indexOf(android.R.attr.text));
            if (text != null) {
                edit.setText(text);
            }
            CharSequence hint = a.getText(indexOf(android.R.attr.hint));
            if (hint != null) {
                edit.setHint(hint);
            }
            // The hasValue checks keep the EditText's own defaults when the layout leaves an
            // attribute out.
            if (a.hasValue(indexOf(android.R.attr.inputType))) {
                edit.setInputType(a.getInt(indexOf(android.R.attr.inputType), edit.getInputType()));
            }
            if (a.hasValue(indexOf(android.R.attr.maxLength))) {
                // A maxLength replaces any filters the EditText already had with a single length
                // filter.
                edit.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(a.getInt(indexOf(android.R.attr.maxLength), 0)) });
            }
            if (a.hasValue(indexOf(android.R.attr.textSize))) {
                // getDimensionPixelSize already converts the layout's unit, so the size is applied
                // in raw pixels.
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(indexOf(android.R.attr.textSize), 0));
            }
            ColorStateList color = a.getColorStateList(indexOf(android.R.attr.textColor));
            if (color != null) {
                edit.setTextColor(color);
            }
            if (a.hasValue(indexOf(android.R.attr.gravity))) {
                edit.setGravity(a.getInt(indexOf(android.R.attr.gravity), edit.getGravity()));
            }
        } finally {
            // Returns the TypedArray to the pool even if applying a value throws.
            a.recycle();
        }
    }

    private void updateDelButton() {
        // Shown only while all three hold, enabled, focused and non-empty, so losing focus hides
        // it even when text is present.
        boolean show = isEnabled() && edit.hasFocus() && edit.getText().length() > 0;
        delButton.setVisibility(show ? VISIBLE : GONE);
    }

    public EditText getEdit() {
        return edit;
    }

    public Editable getText() {
        // Returns the EditText's live Editable, so edits to it show in the field.
        return edit.getText();
    }

    public void setText(CharSequence text) {
        edit.setText(text);
    }

    public void setTextColor(int color) {
        edit.setTextColor(color);
    }

    public void addTextWatcher(TextWatcher watcher) {
        edit.addTextChangedListener(watcher);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner EditText follows the outer enabled state, and the clear button is checked
        // again so disabling hides it.
        edit.setEnabled(enabled);
        updateDelButton();
    }

    /**
     * 按键由输入框接收，监听也设在输入框上
     */
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        // Replaces any key listener on the inner EditText; the outer layout itself gets none.
        edit.setOnKeyListener(listener);
    }
}
