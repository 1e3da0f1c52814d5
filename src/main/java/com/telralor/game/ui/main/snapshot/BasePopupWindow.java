/*
 * Base class for popups anchored to a view that close when the user touches outside them. Each
 * constructor chains into the last one. That constructor stores the anchor, its context and any
 * item list, and passes the extra options to setOptions. It then sets up outside-touch dismissal
 * and calls the subclass hooks in a fixed order: initViews, then initData, then initListeners.
 */
package com.telralor.game.ui.main.snapshot;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * 所有PopupWindow的基类
 */
public abstract class BasePopupWindow<T> extends PopupWindow
{
	protected View anchorView;
	protected Context context;
	protected List<T> items;

	public BasePopupWindow(View anchorView, int width, int height,
			boolean focusable)
	{
		this(anchorView, width, height, focusable, null);
	}

	public BasePopupWindow(View anchorView, int width, int height,
			boolean focusable, List<T> items)
	{
		// With an empty options array, setOptions is skipped by the length check below.
		this(anchorView, width, height, focusable, items, new Object[] {});
	}

	public BasePopupWindow(View anchorView, int width, int height,
			boolean focusable, List<T> items, Object... options)
	{
		super(anchorView, width, height, focusable);
		this.anchorView = anchorView;
		this.context = anchorView.getContext();
		if (null != items)
		{
			this.items = items;
		}
		// setOptions and the three init hooks run inside this superclass constructor, so subclass
		// field initializers have not run yet when they are called.
		if (null != options && options.length > 0)
		{
			setOptions(options);
		}
		setBackgroundDrawable(new BitmapDrawable());// 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
		setTouchable(true); // 设置PopupWindow可触摸
		setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
		setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only ACTION_OUTSIDE is consumed; returning false for every other event lets the
				// popup handle its own touches normally.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					dismiss();
					return true;
				}
				return false;
			}
		});
		initViews();
		initData();
		initListeners();
	}

	/**
	 * Looks up ids in the anchor view's hierarchy, not in the popup's content view.
	 */
	public View findViewById(int id)
	{
		return anchorView.findViewById(id);
	}

	/**
	 * 将dip或dp值转换为px值，保证尺寸大小不变
	 */
	protected static int dpToPx(Context context, int dpValue)
	{
		// Rounds half up: at density 1.5, 3dp gives 4.5 + 0.5 = 5px; at density 2.0, 10dp gives
		// 20.5, truncated to 20px.
		final float mScale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * mScale + 0.5f);
	}

	/**
	 * 初始化View
	 */
	public abstract void initViews();

	protected abstract void setOptions(Object... options);

	/**
	 * 初始化数据
	 */
	public abstract void initData();

	/**
	 * 初始化监听器
	 */
	public abstract void initListeners();
}
