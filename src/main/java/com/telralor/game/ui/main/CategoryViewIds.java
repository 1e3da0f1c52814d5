/*
 * Maps five fixed group slots (index 0 to 4) of the inflated group layout to view ids, using
 * parallel id arrays that share one slot index. A caller inflates the layout and calls
 * hideUnusedGroups to get the usable slot count. It then fills each remaining slot through the
 * title, subtitle, title-container and grid lookups.
 */
package com.telralor.game.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telralor.game.cn.R;

public class CategoryViewIds {

	/**
	 * Inflates with a null root, so the returned view is not attached to any parent.
	 */
	public static View inflateGroupView(LayoutInflater layoutInflater) {
		return layoutInflater.inflate(R.layout.group_gridview_fgt, null);
	}

	// group布局
	public static int[] categoryGroupIds = { R.id.category_group1,
			R.id.category_group2, R.id.category_group3, R.id.category_group4,
			R.id.category_group5 };

	/**
	 * Clamps groupCount to the five slots and sets every slot from that count upward to GONE. For
	 * example, 3 hides slots 3 and 4 and returns 3, while 8 hides nothing and returns 5.
	 */
	public static int hideUnusedGroups(View view, int groupCount) {
		int count = groupCount;

		if (count > gridViewIds.length) {
			count = gridViewIds.length;
		}

		for (int i = count; i < gridViewIds.length; i++) {
			View groupView = view.findViewById(categoryGroupIds[i]);
			groupView.setVisibility(View.GONE);
		}

		return count;
	}

	// group的标题容器
	public static int[] categoryTitleContainerIds = {
			R.id.category_title1_container, R.id.category_title2_container,
			R.id.category_title3_container, R.id.category_title4_container,
			R.id.category_title5_container };

	/**
	 * Like the other finders, index must be a slot from 0 to 4, otherwise the array lookup throws.
	 */
	public static View findTitleContainer(View view, int index) {
		return view.findViewById(categoryTitleContainerIds[index]);
	}

	// group标题
	public static int[] categoryTitleIds = { R.id.category_title1,
			R.id.category_title2, R.id.category_title3, R.id.category_title4,
			R.id.category_title5 };

	public static TextView findTitle(View view, int index) {
		return (TextView) view.findViewById(categoryTitleIds[index]);
	}

	// group副标题
	public static int[] categorySubtitleIds = { R.id.category_subtitle1,
			R.id.category_subtitle2, R.id.category_subtitle3,
			R.id.category_subtitle4, R.id.category_subtitle5 };

	public static TextView findSubtitle(View view, int index) {
		return (TextView) view.findViewById(categorySubtitleIds[index]);
	}

	// group的gridview
	public static int[] gridViewIds = { R.id.gridview1, R.id.gridview2,
			R.id.gridview3, R.id.gridview4, R.id.gridview5 };

	public static GridView findGridView(View view, int index) {
		return (GridView) view.findViewById(gridViewIds[index]);
	}

}
