/*
 * Same as NoTitlebarActivityRoot but uses the layout with a title bar; the constructors only
 * forward the optional logger.
 */
package com.telralor.game.roots;

import com.telralor.game.cn.R;

import org.apache.log4j.Logger;

/**
 * 带标题栏的 Activity 基类：标题栏由页面通过 TitleBar 设置
 */
public abstract class TitlebarActivityRoot extends NoTitlebarActivityRoot {

	public TitlebarActivityRoot() {
		super();
	}

	public TitlebarActivityRoot(Logger logger) {
		super(logger);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.activity_titlebar_root;
	}
}
