/*
 * Lets the user write a short post, with a counter toward 140 characters, attach up to nine
 * pictures, and publish through ShareHappyHelper. Nine fixed slots are used: slots 0 to picCount-1
 * hold chosen pictures, slot picCount shows an add placeholder while there is room, and the rest
 * are invisible. Clicking a filled slot previews it, and clicking the placeholder opens a picker
 * whose semicolon-joined result is appended. Deleting shifts later image views forward. Publishing
 * checks the length, shows loading, and reports through two listeners whose outcomes meet in
 * shareSuccess and imageFailed.
 */
package com.telralor.game.ui.faxian;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.publish.PublishListener;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.VerticalScrollTextView;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.snapshot.PictureSelectFragment;
import com.telralor.game.ui.user.seller.sellgoods.EditSelectPictureFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PublishHappyFgt extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(PublishHappyFgt.class);
    /**
     * Matches the picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK = 4128;

    /**
     * The order fixes each slot's index; maxPics is taken from this length, so nine slots.
     */
    private static int[] picViewIds = {R.id.view_0, R.id.view_1, R.id.view_2, R.id.view_3,
            R.id.view_4, R.id.view_5, R.id.view_6, R.id.view_7, R.id.view_8};

    View rootView;

    /**
     * Filled slots are always the contiguous range 0 to picCount-1.
     */
    int picCount = 0;	// 当前页面截图个数
    int maxPics = picViewIds.length;	// 最大截图个数

    /**
     * Holders are created lazily by getPicViewHolder and kept here; removePicture swaps their
     * imageView references, so slot lookups must go through this map rather than a fresh
     * findViewById.
     */
    HashMap<Integer, EditSelectPictureFragment.PictureSlot> picViews = new HashMap<Integer, EditSelectPictureFragment.PictureSlot>();		// 截图VIEW列表
    // 点击图片事件
    View.OnClickListener onPicClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the slot index and is rewritten when images shift, so it follows the
            // image's current position.
            int index = (Integer) v.getTag();
            if (index >= picCount) {
                pickPictures();
            } else {
                previewPicture(index);
            }
        }
    };

    // 删除图片点击事件
    View.OnClickListener onDelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            removePicture(index);
        }
    };

    /** 是否分享成功 */
    boolean shareSuccess = false;
    /** 是否图片上传失败 */
    boolean imageFailed = false;

    public PublishHappyFgt() {
        super(LOG);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.publish_happy_fgt, container, false);

        initTitleBar();
        initViews();

        return rootView;
    }

    @Override
    public void onRefresh(int errorCode) {
        initTitleBar();
    }

    void initTitleBar() {
        TitleBar titlebar = new TitleBar(getActivity());
        titlebar.reset();
        titlebar.setTitle("随便秀");
        titlebar.setRightVisible(false);
    }

    private void initViews() {
        //输入框
        final EditText contentEdit = (EditText) rootView.findViewById(R.id.share_content_et);
        final TextView tipView = (TextView) rootView.findViewById(R.id.content_input_tip);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the remaining count out of 140, floored at 0; for example 150 characters
                // shows 0. The field itself is not limited here.
                int length = 140 - contentEdit.getText().toString().length();
                String tip = String.format("可以输入%s个字", length < 0 ? 0 : length);
                tipView.setText(tip);
            }
        });
        // 上传截图
        for (int i = 0; i < PublishHappyFgt.picViewIds.length; i++) {
            EditSelectPictureFragment.PictureSlot viewHolder = getPicViewHolder(i);
            // With picCount 0 at this point only slot 0 stays visible, showing the add image.
            if (i > picCount || i >= PublishHappyFgt.this.maxPics) {
                viewHolder.container.setVisibility(View.INVISIBLE);
            }
            viewHolder.imageView.bindFragment(this, false);
            viewHolder.imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            if (i >= picCount) {
                viewHolder.imageView.setImageResource(R.drawable.pictures_add);
            }
            // Image and delete views carry the slot index as a tag for the shared click handlers.
            viewHolder.imageView.setTag(Integer.valueOf(i));
            viewHolder.imageView.setOnClickListener(onPicClick);
            // 删除
            viewHolder.deleteView.setTag(Integer.valueOf(i));
            viewHolder.deleteView.setOnClickListener(onDelClick);
        }
        //发表按钮
        Button publishBtn = (Button) rootView.findViewById(R.id.publish_btn);
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        ArrayList<String> tips = new ArrayList<String>();
        tips.add("请不要带任何联系方式，一旦发现封号");
        tips.add("展示实力、战绩，但不能打广告");
        // tips always holds two entries here, so the broadcast row is always shown and scrolled.
        if (tips.size() > 0) {
            rootView.findViewById(R.id.broadcast_ll).setVisibility(View.VISIBLE);
            VerticalScrollTextView broadcastTV = (VerticalScrollTextView) rootView.findViewById(R.id.broadcast_tv);
            broadcastTV.setList(tips);
            broadcastTV.startScroll();
        }

    }

    /**
     * First access finds the slot's views under its layout and caches a holder; later calls return
     * the cached one. iIndex must be from 0 to 8 or the array lookup throws.
     */
    EditSelectPictureFragment.PictureSlot getPicViewHolder(int iIndex)
    {
        EditSelectPictureFragment.PictureSlot viewHolder = picViews.get(iIndex);
        if (null == viewHolder) {
            View view = rootView.findViewById(picViewIds[iIndex]);
            View pic = view.findViewById(R.id.pic_view_content);
            viewHolder = new EditSelectPictureFragment.PictureSlot();
            viewHolder.container = view;
            viewHolder.contentLayout = (LinearLayout)pic;
            viewHolder.imageView = (LoadingImageView)view.findViewById(R.id.pic_view);
            viewHolder.deleteView = (ImageView)view.findViewById(R.id.pic_del);
            picViews.put(iIndex, viewHolder);
        }
        return viewHolder;
    }


    /** 选择图片 */
    private void pickPictures() {
        Intent intent = CommonFragmentActivity.createIntent(getActivity(), PictureSelectFragment.class.getName());
        // The picker is told how many slots are free, for example 6 when 3 pictures are already
        // chosen.
        intent.putExtra("SelectPicLimitKey", (maxPics - picCount));

        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    /** 预览图片 */
    private void previewPicture(int index) {
        String[] photoList = getUploadedUrls();
        if (photoList != null) {
            LoadingImageView.showPreview(this, photoList, index, false);
        }
    }

    /** 画面中已选择的图片 */
    private String[] getUploadedUrls() {
        String[] photoList = null;

        // Returns null when no picture is chosen, so preview does nothing and publish passes null
        // pictures.
        if (0 == picCount) {
            photoList = null;
        } else {
            photoList = new String[picCount];
            for (int i = 0; i < picCount; ++i) {
                // Reads each holder's current imageView, which after removals may be a view moved
                // in from a later slot.
                photoList[i] = getPicViewHolder(i).imageView.getUri();
            }
        }

        return photoList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PublishHappyFgt.REQUEST_CODE_PICK && resultCode == android.app.Activity.RESULT_OK) {
            // The result is one string of paths joined by ';'; each is appended in turn, and any
            // that would exceed nine or repeat a chosen path is dropped without notice.
            String picPathData = data.getStringExtra("SelectPicKey");
            String picPathList[] = picPathData.split(";");
            if (picPathList != null) {
                for (int i = 0; i < picPathList.length; ++i) {
                    addPicture(-1, picPathList[i]);
                }
            }
        }
    }

    /**
     * 添加对应位置图片
     *
     * @param index 图片位置, -1 表示向后添加
     * @param path 图片路径
     */
    private void addPicture(int index, String path) {
        boolean needShow = false;

        // -1 or an index at or past the count appends; a smaller index replaces that slot's image
        // without changing the count.
        if (-1 == index || index >= picCount) {
            // 追加到末尾
            index = picCount;
            // Once nine pictures are chosen, further paths are ignored.
            if (picCount + 1 > maxPics) {
                return;
            }

            // 重复选择
            for (int i = 0; i < picCount; ++i) {
                // An exact match with an already chosen URI counts as a duplicate and is skipped.
                if (getPicViewHolder(i).imageView.getUri().equals(path)) {
                    return;
                }
            }

            picCount += 1;
            // True while a free slot remains, so the next slot is revealed as the placeholder;
            // adding the 3rd picture, for example, makes picCount 3 and reveals slot 3.
            needShow = (picCount < maxPics);
        }

        EditSelectPictureFragment.PictureSlot viewHolder = getPicViewHolder(index);
        viewHolder.container.setVisibility(android.view.View.VISIBLE);
        // A placeholder image is set first, while loadImage fetches the real one.
        viewHolder.imageView.setImageResource(R.drawable.pictures_no);
        viewHolder.imageView.loadImage(path, false);
        viewHolder.deleteView.setVisibility(android.view.View.VISIBLE);
        if (needShow && picCount < PublishHappyFgt.this.picViewIds.length) {
            viewHolder = getPicViewHolder(index + 1);
            viewHolder.container.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * 删除对应位置的图片
     *
     * @param index
     *            图片位置, 默认为-1, 移除末位
     */
    private void removePicture(int index) {
        if (picCount == 0) {
            return;
        }

        if (-1 == index || index == picCount - 1) {
            // 移除末位
            EditSelectPictureFragment.PictureSlot viewHolder = getPicViewHolder(picCount - 1);
            // The last filled slot turns back into the add placeholder; the old placeholder after
            // it is hidden below.
            viewHolder.imageView.setImageResource(R.drawable.pictures_add);
            viewHolder.deleteView.setVisibility(android.view.View.INVISIBLE);
        } else if (index < picCount) {
            // 移除中间图片, 后续图片需要往前移动
            LoadingImageView thumbView = getPicViewHolder(index).imageView;
            thumbView.setImageResource(R.drawable.pictures_add);

            EditSelectPictureFragment.PictureSlot preViewHolder;
            EditSelectPictureFragment.PictureSlot curViewHolder;
            // Example: picCount 4 and removing index 1 moves the image views of slots 2 and 3 into
            // slots 1 and 2, and the cleared view goes to slot 3, which becomes the placeholder.
            // Each holder's imageView and tag are updated so clicks and getUploadedUrls follow the
            // move; delete views stay put.
            while (index < picCount - 1) {
                preViewHolder = getPicViewHolder(index);
                curViewHolder = getPicViewHolder(index + 1);
                preViewHolder.contentLayout.removeAllViews();
                curViewHolder.contentLayout.removeAllViews();
                preViewHolder.contentLayout.addView(curViewHolder.imageView);
                preViewHolder.imageView = curViewHolder.imageView;
                preViewHolder.imageView.setTag(Integer.valueOf(index));
                index += 1;
            }
            curViewHolder = getPicViewHolder(picCount - 1);
            curViewHolder.contentLayout.addView(thumbView);
            curViewHolder.imageView = thumbView;
            curViewHolder.imageView.setTag(Integer.valueOf(picCount - 1));
            curViewHolder.deleteView.setVisibility(View.INVISIBLE);
        }

        // Hides the old placeholder at the old count; with nine pictures there was none.
        if (picCount < maxPics) {
            // 隐藏占位符
            EditSelectPictureFragment.PictureSlot viewHolder = getPicViewHolder(picCount);
            viewHolder.container.setVisibility(View.INVISIBLE);
        }
        // Decremented last because every index above uses the old count.
        picCount -= 1;
    }

    void publish(){
        // onResponse records the result and toasts on failure; onComplete hides loading and, only
        // on success, toasts and goes back, otherwise the screen stays for another try.
        ShareHappyHelper helper = new ShareHappyHelper(getActivity(), new PublishListener() {
            @Override
            public boolean isActive() {
                return PublishHappyFgt.this.isActive();
            }

            @Override
            public void onResponse(Object tag, boolean isSuccess, String responseStr) {
                if (!isSuccess) {
                    ToastUtil.show(getActivity(), "分享失败了！");
                }
                shareSuccess = isSuccess;
            }

            @Override
            public void onComplete(Object tag) {
                showLoading(false, false);
                if (shareSuccess) {
                    String msg = "恭喜分享成功";
                    if (imageFailed) {
                        msg += " ,但图片上传有点小问题!";
                    }
                    ToastUtil.show(getActivity(), msg);
                    getActivity().onBackPressed();
                }
            }
        });

        EditText contentEdit = (EditText) rootView.findViewById(R.id.share_content_et);
        String content = contentEdit.getText().toString();

        // Text under 2 characters is rejected before any loading indicator is shown.
        if (content.length() < 2) {
            ToastUtil.show(getActivity(), "亲，分享内容太短了点吧！！");
            return;
        }
        helper.setContent(content);
        helper.setPictures(getUploadedUrls());
        helper.setCallback(new ImageUploadQueue.UploadListener() {
            @Override
            public boolean isActive() {
                return PublishHappyFgt.this.isActive();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public boolean onItemResult(int type, String file, int error, boolean isSuccess, String msg) {
                // A failed item returns false and sets imageFailed, which stays set for this
                // fragment and only adds a note to the success message.
                boolean result = true;
                if (!isSuccess) {
                    imageFailed = !isSuccess;
                    result = false;

                    // Type 1 is reported as an upload failure, any other type as a delete failure.
                    String message = String.format("图像%s%s失败了", file, type == 1 ? "上传" : "删除");
                    ToastUtil.show(getActivity(), message);
                }
                return result;
            }

            @Override
            public void onFinished() {
            }
        });

        // Loading stays visible until the publish listener's onComplete hides it.
        showLoading(true, false);
        helper.share();
    }
}
