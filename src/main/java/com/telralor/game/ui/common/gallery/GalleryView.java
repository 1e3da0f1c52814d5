/*
 * ViewPager that shows one image string per page, each in a full-size LoadingImageView. setImages
 * replaces the list and the listener; show attaches the adapter on the first call and tells it the
 * data changed on later calls. Each string is first looked up as a drawable name through
 * DeviceUtil, and otherwise loaded asynchronously with caching.
 */
package com.telralor.game.ui.common.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 可左右滑动的图片轮播：每页一张图片，图片可以是 drawable 资源名（如 "conduct_1"）或图片地址。
 */
public class GalleryView extends ViewPager {

    public interface GalleryListener {
        void onPageClick(int position);
    }

    /**
     * A separate copy filled by setImages, so later changes to the caller's list do not affect
     * paging until setImages is called again.
     */
    private final List<String> images = new ArrayList<String>();
    private GalleryListener listener;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // 图片列表换了以后所有页面重建
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LoadingImageView page = new LoadingImageView(container.getContext());
            page.setScaleType(ImageView.ScaleType.FIT_XY);
            String image = images.get(position);
            int resId = DeviceUtil.getResourceId(container.getContext(), "drawable", image);
            // A name that is not found as a drawable is treated as a path or web address.
            if (resId != DeviceUtil.INVALID_ID) {
                page.setImageResource(resId);
            } else {
                page.loadImage(image, true);
            }
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPageClick(position);
                    }
                }
            });
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置要显示的图片，show 之后生效
     */
    public void setImages(List<String> images, GalleryListener listener) {
        // Passing null leaves the gallery with no images once show is called.
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
        this.listener = listener;
    }

    /**
     * 按 setImages 的图片（重新）建立页面
     */
    public void show() {
        // The first call attaches the adapter; later calls rebuild every page, because
        // getItemPosition returns POSITION_NONE.
        if (getAdapter() == null) {
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 翻到下一页，最后一页之后回到第一页
     */
    public void showNext() {
        int count = adapter.getCount();
        if (count > 1) {
            // Wraps around with modulo; for example, with 3 images the next item after index 2 is
            // (2 + 1) % 3 = 0. With one image or none, nothing moves.
            setCurrentItem((getCurrentItem() + 1) % count, true);
        }
    }
}
