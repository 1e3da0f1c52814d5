/*
 * Builds and updates small views in code: star rows sized from a reputation value, a divider, a
 * three-part arrow row, and detail rows inflated from layouts. Each detail row gets the id
 * ITEM_ID_BASE plus a slot index. That id lets bindAttrItemStyled and setRankStars find a row that
 * addAttrItem or addBuyNumItem added earlier, instead of inflating it again. The remaining helpers
 * measure an ImageView's displayed image and attach compound drawables to a TextView.
 */
package com.telralor.game.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.ui.user.CreditStarUtil;
import com.telralor.game.util.ResponseUtil;

public class ItemViewUtils {

	/**
	 * Each star is a 20dp square whose icon comes from the star info, so all icons built from one
	 * StarInfo look the same.
	 */
	public static ImageView createStarImage(Context context, CreditStarUtil.StarInfo star) {
		ImageView view = new ImageView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ResponseUtil.dpToPx(context, 20), ResponseUtil.dpToPx(context, 20)));

		view.setImageResource(CreditStarUtil.getStarIcon(star));
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		view.setVisibility(View.VISIBLE);
		return view;
	}

	// parameters为空时使用WRAP_CONTENT
	public static LinearLayout createStarRow(Context context, ViewGroup.LayoutParams parameters,
			String title, int repu, boolean bDD) {
		// The row holds the optional black title first, then starCount identical icons from
		// createStarImage; CreditStarUtil decides both the icon kind and the count from repu and
		// bDD.
		LinearLayout rgLinearLayout = new LinearLayout(context);

		if (parameters == null) {
			rgLinearLayout
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			rgLinearLayout.setLayoutParams(parameters);
		}

		rgLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		if (title != null && title.length() > 0) {
			TextView titleView = new TextView(context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			titleView.setLayoutParams(params);
			titleView.setTextColor(Color.BLACK);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
			rgLinearLayout.addView(titleView);
		}

		CreditStarUtil.StarInfo star = CreditStarUtil.createStar(repu, bDD);
		int starCount = CreditStarUtil.getStarCount(star);

		for (int i = 0; i < starCount; i++) {
			ImageView imgView = createStarImage(context, star);
			rgLinearLayout.addView(imgView);
		}

		return rgLinearLayout;
	}

	public static ImageView createDivider(Context context) {
		ImageView imgView = new ImageView(context);
		ViewGroup.LayoutParams parama = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ResponseUtil.dpToPx(context, 1));
		imgView.setLayoutParams(parama);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);

		imgView.setImageResource(R.drawable.di_titlebar);
		imgView.setVisibility(View.VISIBLE);
		return imgView;
	}

	/**
	 * Ids set on the children of createArrowRow, so a caller can look them up with findViewById on
	 * the returned row. They are small numbers that only tell apart the children of one row.
	 */
	public static final int TEXT_ID = 0;
	public static final int SUBTEXT_ID = 1;
	public static final int ARROW_ID = 2;

	/**
	 * Uses AbsListView layout params at 50dp tall, so the row can serve as an item view of a list.
	 * Its children run left to right as text, subtext and arrow.
	 */
	public static View createArrowRow(Context context) {
		LinearLayout line = new LinearLayout(context);
		line.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ResponseUtil.dpToPx(context, 50)));

		int linePadding = ResponseUtil.dpToPx(context, 5);
		line.setPadding(linePadding, 0, linePadding, 0);
		line.setGravity(Gravity.RIGHT);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setVisibility(View.VISIBLE);

		TextView textview = new TextView(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				params);
		// Weight 1 gives the main text whatever width the subtext and the arrow leave over.
		layoutParams.weight = 1.0f;
		textview.setLayoutParams(layoutParams);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		textview.setTextColor(Color.BLACK);
		textview.setId(TEXT_ID);
		textview.setCompoundDrawablePadding(linePadding);

		line.addView(textview);

		textview = new TextView(context);
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ResponseUtil.dpToPx(context, 50));
		textview.setLayoutParams(params);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		textview.setId(SUBTEXT_ID);
		line.addView(textview);

		ImageView imgView = new ImageView(context);
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams = new LinearLayout.LayoutParams(params);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		imgView.setLayoutParams(layoutParams);

		imgView.setImageResource(R.drawable.detail_arrow);
		imgView.setId(ARROW_ID);
		line.addView(imgView);

		return line;
	}

	/**
	 * A row's id is this base plus its slot, so slot 2 gets 1017; rows in one parent must use
	 * different slots to be found apart.
	 */
	public static final int ITEM_ID_BASE = 1000 + 15;

	public static View bindAttrItem(Context context, View parent, int atIndex,
			String attr, String value) {
		return bindAttrItemStyled(context, parent, atIndex, attr, null, null,
				value, null);
	}

	/**
	 * Reuses the row whose id is ITEM_ID_BASE plus atIndex if the parent already holds one;
	 * otherwise it appends a new row at the end of the parent. A null attr or value shows empty
	 * text, and a null attrColor resets the label to gray. A null valueColor or attrDrawable
	 * leaves whatever the row already shows, which matters when a row is bound again.
	 */
	public static View bindAttrItemStyled(Context context, View parent,
			int atIndex, String attr, @Nullable Integer attrColor,
			@Nullable Integer attrDrawable, String value, @Nullable Integer valueColor) {
		View v = parent.findViewById(ITEM_ID_BASE + atIndex);
		if (null == v) {
			v = addAttrItem(context, parent, null, atIndex);
		}

		TextView label = (TextView) v.findViewById(R.id.item_attr);
		label.setText(null == attr ? "" : attr);
		if (null != attrColor) {
			label.setTextColor(attrColor);
		} else {
			label.setTextColor(Color.GRAY);
		}	
        if (null != attrDrawable) {
        	label.setCompoundDrawablesWithIntrinsicBounds(attrDrawable, 0, 0, 0);
        }

		TextView textvalue = (TextView) v.findViewById(R.id.item_value);
		textvalue.setText(null == value ? "" : value);
		
		if (null != valueColor) {
			textvalue.setTextColor(valueColor);
		}
		return v;
	}

	/**
	 * The parent must be a LinearLayout. The row is appended at its end; atIndex sets only the id,
	 * not the position.
	 */
	public static View addAttrItem(Context context, View parent,
			@Nullable LayoutInflater inflater, int atIndex) {
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		View v = inflater.inflate(
				R.layout.goods_detail_displayarea_onelineitem, null);
		v.setId(ITEM_ID_BASE + atIndex);

		TextView label = (TextView) v.findViewById(R.id.item_attr);
		TextView value = (TextView) v.findViewById(R.id.item_value);

		label.setText("");
		value.setText("");

		((LinearLayout) parent).addView(v);

		return v;
	}

	/**
	 * Uses the same id scheme as addAttrItem for the buy-count layout, and leaves that layout's
	 * text as inflated.
	 */
	public static View addBuyNumItem(Context context, View parent,
			@Nullable LayoutInflater inflater, int atIndex) {
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		View v = inflater.inflate(
				R.layout.goods_detail_displayarea_buynum_onelineitem, null);
		v.setId(ITEM_ID_BASE + atIndex);

		((LinearLayout) parent).addView(v);

		return v;
	}

	/**
	 * Needs a row with id ITEM_ID_BASE plus atIndex whose layout holds R.id.rankStar. Old icons
	 * are removed first, so repeated calls do not pile up stars.
	 */
	public static void setRankStars(Context context, View v, int atIndex,
			int repu) {
		View ri = v.findViewById(ITEM_ID_BASE + atIndex);

		CreditStarUtil.StarInfo star = CreditStarUtil.createStar(repu, true);
		int starCount = CreditStarUtil.getStarCount(star);

		LinearLayout rankStarContainer = (LinearLayout) ri
				.findViewById(R.id.rankStar);

		rankStarContainer.removeAllViews();

		for (int i = 0; i < starCount; i++) {
			ImageView imgView = createStarImage(context, star);
			rankStarContainer.addView(imgView);
		}
	}

	public static class Size {
		public int width;
		public int height;

		public Size() {
		}

		public Size(int w, int h) {
			width = w;
			height = h;
		}
	}

	/**
	 * Multiplies the drawable's bounds by the image matrix's x and y scale entries, so 100 by 50
	 * bounds at scale 2 give 200 by 100. Translation is ignored, and the view must already hold a
	 * drawable.
	 */
	public static Size getImageSize(ImageView v) {
		int imageWidth = v.getDrawable().getBounds().width();
		int imageHeight = v.getDrawable().getBounds().height();
		Matrix m = v.getImageMatrix();
		float[] values = new float[10];
		m.getValues(values);
		// Image in zoomed size
		int width = (int) (imageWidth * values[0]);
		int height = (int) (imageHeight * values[4]);

		return new Size(width, height);
	}

	/**
	 * Bounds are set to the minimum size because setCompoundDrawables draws with the drawable's
	 * own bounds, unlike setCompoundDrawablesWithIntrinsicBounds.
	 */
	private static Drawable loadDrawable(Context context, int id) {
		Drawable drawable = context.getResources().getDrawable(id);
		if (drawable == null) {
			return null;
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * Replaces all four compound drawables, so any left, top or bottom drawable already on the
	 * view is removed.
	 */
	public static void setRightDrawable(TextView view, int resId) {
		Drawable drawable = loadDrawable(view.getContext(), resId);
		if (null != drawable) {
			view.setCompoundDrawables(null, null, drawable, null);
		}
	}
	
	/**
	 * Replaces all four compound drawables, so any right, top or bottom drawable already on the
	 * view is removed.
	 */
	public static void setLeftDrawable(TextView view, int resId) {
		Drawable drawable = loadDrawable(view.getContext(), resId);
		if (null != drawable) {
			view.setCompoundDrawables(drawable, null, null, null);
		}
	}	
	
}
