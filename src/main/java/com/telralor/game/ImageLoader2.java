/*
 * Shows an image in an ImageView through Universal-Image-Loader and initializes the shared loader
 * on first use with the view's application context. Two option sets are built once and reused: one
 * that caches in memory and on disk, and one with the library defaults.
 */
package com.telralor.game;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片显示：Universal-Image-Loader 的简单封装，第一次使用时按默认配置初始化。
 * uri 可以是 http(s)://、file:// 或 drawable:// 形式。
 */
public class ImageLoader2 {

	/**
	 * Built lazily by getOptions and reused for every later call with the same cache flag.
	 */
	private static DisplayImageOptions cachedOptions = null;
	private static DisplayImageOptions plainOptions = null;

	public static void display(String uri, ImageView view) {
		display(uri, view, false);
	}

	/**
	 * @param cache 为 true 时图片缓存在内存和磁盘中（用于网络图片）
	 */
	public static void display(String uri, ImageView view, boolean cache) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// Uses the application context, so the loader's configuration does not keep the view's
			// Activity.
			loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
		}
		loader.displayImage(uri, view, getOptions(cache));
	}

	private static DisplayImageOptions getOptions(boolean cache) {
		if (cache) {
			if (cachedOptions == null) {
				cachedOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
			}
			return cachedOptions;
		}
		if (plainOptions == null) {
			plainOptions = new DisplayImageOptions.Builder().build();
		}
		return plainOptions;
	}
}
