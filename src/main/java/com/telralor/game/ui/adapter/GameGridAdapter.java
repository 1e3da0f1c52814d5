/*
 * Supplies grid cells for game items whose icon comes from a bundled drawable named by imagePath,
 * an http(s) URL, or a local file resolved under basePath. Each cell holds two TipsTextView icons:
 * "icon" keeps its own size, while "fix_size_icon" can be forced to a fixed size. bindIcon chooses
 * which view is visible and where the image goes. measureIconSize records the fixed size once from
 * a drawable's intrinsic size, and setIconVisible applies it, so iconWidth and iconHeight are
 * shared by all cells. Positions past the list are padded to fill the last row, as getCount and
 * getView show.
 */
package com.telralor.game.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ui.TipsTextView;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.util.DeviceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class GameGridAdapter extends BaseAdapter {

	// 游戏列表中的每一项数据
	public static class GameItem {
		public String title;
		public String imagePath;
		public String basePath = "";
		public String tipsText = "";
		private Object tag;

		public void setTag(Object value) {
			this.tag = value;
		}

		public Object getTag() {
			return this.tag;
		}
	}

	private Context context;
	private DisplayImageOptions imageOptions;
	private ArrayList<GameItem> items;
	/**
	 * When true, external images go to the fixed-size view; bundled drawables still show in the
	 * free-sized view.
	 */
	private boolean useFixedSizeIcon = true;
	/**
	 * -1 means not measured yet; measureIconSize sets both sizes together once, and nothing resets
	 * them.
	 */
	private int iconWidth = -1;
	private int iconHeight = -1;
	private int columnCount = 0;

	public GameGridAdapter(Context context, ArrayList<GameItem> items) {
		this.context = context;
		this.items = items;
		// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha, which lowers
		// bitmap memory for the loaded icons.
		imageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	// 排满最后一行
	public void setColumnCount(int columns) {
		this.columnCount = columns;
	}

	// 是否使用固定长宽给游戏图片
	// icon大小只测量一次，取自首次显示时对应的资源图片
	public void setUseFixedSizeIcon(boolean value) {
		this.useFixedSizeIcon = value;
	}

	@Override
	public int getCount() {
		int count = this.items.size();
		if (columnCount > 0) {
			// Same round-up as row padding, e.g. 5 items in 4 columns gives ((4/4)+1)*4 = 8 cells.
			count = (((count - 1) / columnCount) + 1) * columnCount;
		}
		return count;
	}

	public GameItem getItemAt(int position) {
		if (position >= items.size()) {
			return null;
		}
		return this.items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewGroup layout;

		if (view == null) {
			layout = (ViewGroup) LayoutInflater.from(this.context).inflate(
					R.layout.gridview_item, null);
		} else {
			layout = (ViewGroup) view;
		}

		if (getItemAt(position) == null) {
			// 用空背景占位
			layout.setBackgroundColor(Color.WHITE);
			((TextView) layout.findViewById(R.id.title)).setText("");
			// Both icon views are hidden for filler cells, since a recycled view may have shown
			// either one.
			layout.findViewById(R.id.icon).setVisibility(View.GONE);
			layout.findViewById(R.id.fix_size_icon).setVisibility(View.GONE);
		} else {
			GameItem item = items.get(position);

			bindIcon(layout, item);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			titleView.setText(item.title);
		}
		return layout;
	}

	private void bindIcon(ViewGroup layout, GameItem item) {
		TipsTextView imgView = (TipsTextView) layout.findViewById(R.id.icon);
		TipsTextView fixSizeImgView = (TipsTextView) layout.findViewById(R.id.fix_size_icon);
		// Tips text goes on both views because which one stays visible is only decided further
		// down.
		imgView.setTipsText(item.tipsText);
		fixSizeImgView.setTipsText(item.tipsText);
		
		String path = "";
		int resId = -1;
		// 不是资源包里的图片，由ImageLoader加载
		boolean isExternal = false;
		
		boolean canShowIcon = false;
		if (item.imagePath != null && item.imagePath.length() > 0) {

			// A result of -1 is read as no bundled drawable with that name, and the path is then
			// handled as external.
			resId = DeviceUtil.getResourceId(this.context, "drawable",
					item.imagePath);
			if (resId != -1) {
				canShowIcon = true;
			} else {
				isExternal = true;
				// Any path starting with "http" (https included) is accepted without checking;
				// other paths count only if the resolved file exists.
				if (item.imagePath.startsWith("http")) {
					canShowIcon = true;
					path = item.imagePath;
				} else {
					path = HomeDataManager.getGameFilePath(item.basePath,
							item.imagePath);
					File file = new File(path);
					if (file.exists()) {
						canShowIcon = true;
						if (path.startsWith("/")) {
							path = "file://" + path;
						}
					}
					
				}
			}
		}

		// No usable image: the placeholder goes into whichever view the current size mode shows.
		if (canShowIcon == false) {
			if (useFixedSizeIcon) {
				imgView.setVisibility(View.GONE);
				// Before any size has been measured, setIconVisible changes only visibility and
				// leaves the layout size as it is.
				setIconVisible(fixSizeImgView, true);
				fixSizeImgView.getImageView().setImageResource(
						R.drawable.pictures_no);
			} else {
				imgView.setVisibility(View.VISIBLE);
				setIconVisible(fixSizeImgView, false);
				imgView.getImageView().setImageResource(R.drawable.pictures_no);
			}
		} else {
			if (resId != -1) {
				// Bundled drawables always go into the free-sized view; only loader images follow
				// the size mode.
				imgView.getImageView().setImageResource(resId);
			} else {
				ImageLoader.getInstance().displayImage(path, 
						useFixedSizeIcon ? fixSizeImgView.getImageView() : imgView.getImageView(), 
						imageOptions);
			}

			if (useFixedSizeIcon) {
				if (isExternal) {					
					// The loaded bitmap's size is not known yet, so the fixed size is taken from
					// the ah_gold drawable; this only takes effect if nothing was measured before.
					this.measureIconSize(fixSizeImgView, R.drawable.ah_gold);
					imgView.setVisibility(View.GONE);
					setIconVisible(fixSizeImgView, true);
				} else {
					// Measures from the bundled drawable, yet shows the free-sized view that holds
					// the image and hides the fixed one.
					this.measureIconSize(fixSizeImgView, resId);
					imgView.setVisibility(View.VISIBLE);
					setIconVisible(fixSizeImgView, false);
				}

			} else {
				imgView.setVisibility(View.VISIBLE);
				setIconVisible(fixSizeImgView, false);
			}
		}
	}

	private void measureIconSize(TipsTextView imgView, int resId) {
		if (!this.useFixedSizeIcon) {
			return;
		}

		// Only the first call measures; later calls with other drawables are ignored, e.g. if the
		// first drawable is 96x96, every fixed icon afterwards is 96x96.
		if (this.iconWidth == -1) {
			Resources res = GameApp.getInstance().getResources();
			Drawable resDrawable = res.getDrawable(resId);

			this.iconWidth = resDrawable.getIntrinsicWidth();
			this.iconHeight = resDrawable.getIntrinsicHeight();
		}
	}

	// 设置内容区是否可见，如果可以显示，重置固定icon长宽
	private void setIconVisible(TipsTextView imgView, boolean value) {

		// 修正图片大小
		if (this.useFixedSizeIcon && value && this.iconWidth != -1) {
			ViewGroup.LayoutParams lp = imgView.getLayoutParams();
			// Only reassigns when the size differs, which avoids the layout request that
			// setLayoutParams triggers on every bind.
			if (lp.width != this.iconWidth || lp.height != this.iconHeight) {
				lp.width = this.iconWidth;
				lp.height = this.iconHeight;
				imgView.setLayoutParams(lp);
			}
		}

		// Visibility is set even when the size is not applied, so hiding always works.
		imgView.setVisibility(value ? View.VISIBLE : View.GONE);
	}
}
