/*
 * Controls the title bar views in the activity layout, or in a given root view, by looking each
 * view up by id on every call. The only state it keeps is activity, rootView and contentView. Both
 * constructors call reset, which shows the splitter and spacer, picks the shape background and
 * makes the title black. Every instance on the same activity edits the same views, so the last
 * call wins.
 */
package com.telralor.game.ui.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.util.MoneyUtil;

public class TitleBar {

	/** 默认标题颜色 (黑色) */
	public static final int DEFAULT_COLOR = 0xff000000;
	
	Activity activity;
	/**
	 * Optional; the title text and right icon are searched here first, then in the activity.
	 */
	View rootView;
	public View contentView;
	
	public TitleBar(Activity act) {
		activity = act;
		// If the activity layout lacks titlebar_content_ll, contentView is null and reset throws.
		contentView = activity.findViewById(R.id.titlebar_content_ll);
		
		reset();
	}

	public TitleBar(Activity act, View rootView) {
		activity = act;
		this.rootView = rootView;
		// Falls back to the activity's title bar when rootView does not contain one.
		this.contentView = this.rootView.findViewById(R.id.titlebar_content_ll);
		if (this.contentView == null) {
			this.contentView = activity.findViewById(R.id.titlebar_content_ll);
		}
		
		reset();
	}
	

	public void reset() {
		
		setSplitterVisible(true);

		// 恢复可见
		setSpacerHidden(false);
		showShapeBackground();
		
		// Same value as DEFAULT_COLOR.
		setTitleColor(0xff000000);
		
		setSplitterVisible(true);
		
	}

	/**
	 * 设置标题颜色.
	 */
	public void setTitleColor(int color) {
		getTitleView().setTextColor(color);
	}

	/**
	 * 设置标题后面的分隔线.
	 */
	public void setSplitterVisible(boolean visible) {
		contentView.findViewById(R.id.title_splitter).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 获取标题.
	 */
	public CharSequence getTitle() {
		return getTitleView().getText();
	}

	/**
	 * 设置标题，自动裁剪最大长度为8字符.
	 */
	public void setTitle(CharSequence title) {
		// Cut to 8 by MoneyUtil.truncate; use setRawTitle to keep the full text. A null title
		// throws.
		String s = MoneyUtil.truncate(title.toString(), 8);
		getTitleView().setText(s);
	}
	
	/**
	 * 设置标题，不做任何处理.
	 */
	public void setRawTitle(CharSequence title) {
		getTitleView().setText(title);
	}
	/**
	 * 设置标题.
	 */
	public void setTitleRes(int strId) {
		getTitleView().setText(strId);
	}

	/**
	 * 显示返回按钮.
	 */
	public ImageView showBackButton() {
		ImageView button = getLeftIcon();
		
    	button.setVisibility(View.VISIBLE);
    	button.setImageResource(R.drawable.common_title_back_normal);
    	// The back button goes back through activity.onBackPressed.
    	button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
        
        return button;
	}
	
	/**
	 * 设置左侧图标. 如果设置leftIconRes为0则使用默认返回图标
	 */
	public ImageView setLeftIcon(int leftIconRes, View.OnClickListener clickListener) {
		ImageView button = getLeftIcon();
		button.setVisibility(View.VISIBLE);
        // A leftIconRes of 0 falls back to the back icon; the listener is set even when null.
        if (leftIconRes != 0) {
			button.setImageResource(leftIconRes);
		} else {
			button.setImageResource(R.drawable.common_title_back_normal);
		}
        button.setOnClickListener(clickListener);
        
        return button;
	}
	
	public void setLeftIconVisible(boolean vis) {
		// INVISIBLE keeps the icon's space, while hideLeftIcon uses GONE and gives the space up.
		getLeftIcon().setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}
	
	public  ImageView getLeftIcon() {
		// Always found through contentView, unlike the title and right icon, which check rootView
		// first.
		return (ImageView) contentView.findViewById(R.id.title_left_icon);
	}
	
	public void hideLeftIcon() {
		getLeftIcon().setVisibility(View.GONE);
	}
	
	public ImageView setRightIcon(int rightIconRes, View.OnClickListener clickListener) {
		ImageView button = getRightIcon();
		button.setVisibility(View.VISIBLE);
        // A resource of 0 keeps the current image, and a null listener keeps the previous one.
        if (rightIconRes != 0) {
			button.setImageResource(rightIconRes);
		}
        if (clickListener != null) {
        	button.setOnClickListener(clickListener);
        }
        
        return button;
	}

	/**
	 * 设置右按钮.
	 */
	public TextView setRightButton(String label, View.OnClickListener clickListener) {
		// Hides the right icon first so only the text button shows.
		setRightVisible(false);
		TextView button = (TextView) contentView.findViewById(R.id.title_right_btn);
		button.setVisibility(View.VISIBLE);
		button.setText(label);
		button.setOnClickListener(clickListener);
		
		return button;
	}
	
	/**
	 * 右侧图标和按钮显示与隐藏.
	 */
	public void setRightVisible(boolean vis) {
		int iconVis = vis ? View.VISIBLE : View.GONE; 
    	getRightIcon().setVisibility(iconVis);
    	int btnVis = vis ? View.VISIBLE : View.GONE; 
		contentView.findViewById(R.id.title_right_btn).setVisibility(btnVis);
	}
	
	// 优先从rootView查找右侧图标，找不到再从Activity查找
    private ImageView getRightIcon() {
        ImageView ivRightMore = null;
        if (rootView != null) {
            ivRightMore = (ImageView) rootView.findViewById(R.id.title_right_icon);
        }
        if (ivRightMore == null) {
        	ivRightMore = (ImageView) activity.findViewById(R.id.title_right_icon);
        }
                
        return ivRightMore;
    }
    
    private TextView getTitleView() {
    	TextView tv = null;
    	if (rootView != null) {
    		tv = (TextView)rootView.findViewById(R.id.title_text);
    	}
    	if (tv == null) {
			tv = (TextView)activity.findViewById(R.id.title_text);
		}
    	
    	return tv;
    }
    
    /**
     * 使用纯色背景风格
     */
    public void setUseColor(int color) {
    	// The color and shape backgrounds are mutually exclusive; showShapeBackground switches
    	// back.
    	View colorContainer = contentView.findViewById(R.id.title_use_color);
    	colorContainer.setBackgroundColor(color);
    	colorContainer.setVisibility(View.VISIBLE);
    	contentView.findViewById(R.id.title_use_shape).setVisibility(View.GONE);
    }
    
    public void showShapeBackground() {
    	contentView.findViewById(R.id.title_use_color).setVisibility(View.GONE);
    	contentView.findViewById(R.id.title_use_shape).setVisibility(View.VISIBLE);
    }
    
    /**
     * 隐藏标题栏.
     */
    public void hideBar() {
    	contentView.findViewById(R.id.title_use_color).setVisibility(View.GONE);
    	contentView.findViewById(R.id.title_use_shape).setVisibility(View.GONE);
    	
    	// INVISIBLE keeps the splitter's height.
    	contentView.findViewById(R.id.title_splitter).setVisibility(View.INVISIBLE);
    	setSpacerHidden(true);
    }

    private void setSpacerHidden(boolean hide) {
    	// 占位用的空bar
    	ViewGroup view = (ViewGroup) contentView.getParent();
    	
    	if (view != null) {
    		View spacerView = view.findViewById(R.id.titlebar_height_ll);
    		
    		if (spacerView!= null) {
    			if (hide) {
    				spacerView.setVisibility(View.GONE);
    			} else {
    				spacerView.setVisibility(View.VISIBLE);
    			}
			}
		}
    }
}
