/*
 * Shows up to nine picture slots for a listing, and lets the user add pictures through a picker
 * screen, preview them and delete them. On OK it hands the final URI list to a listener.
 * setPictureUris and setMaxPictures must be called before createView, because initPictureSlots
 * lays out the slots from pictureCount and maxPictures. The first pictureCount slots hold images,
 * the slot right after them shows an add icon and the rest are hidden; addPicture and
 * removePicture keep this layout and the count in step. Each slot's image view carries its
 * position as a tag, which the click listeners read to choose between preview, picker and delete.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.snapshot.PictureSelectFragment;

import java.util.HashMap;

public class EditSelectPictureFragment extends FragmentRoot {

    View rootView;

    /**
     * URIs to load at start; only read during initPictureSlots.
     */
    private String[] initialUris;

    /**
     * Number of filled slots; slots 0 to pictureCount-1 hold images.
     */
    int pictureCount = 0;
    /**
     * Defaults to all nine slots; setMaxPictures can change it only within 1 to 9.
     */
    int maxPictures = pictureSlotIds.length;

    /**
     * Caches slot views by position. removePicture moves image views between cached entries, so
     * slots must be read through getSlot rather than looked up again from the layout.
     */
    HashMap<Integer, PictureSlot> slotCache = new HashMap<Integer, PictureSlot>();

    /**
     * Request code matched in onActivityResult to pick out picker results.
     */
    final private static int REQUEST_PICK_PICTURE = 0x1001;

    // 图片显示 id
    private static int[] pictureSlotIds = new int[]{
            R.id.view_0, R.id.view_1, R.id.view_2, R.id.view_3, R.id.view_4,
            R.id.view_5, R.id.view_6, R.id.view_7, R.id.view_8
    };

    public static class PictureSlot {
        public View container;
        public ImageView deleteView;
        public LinearLayout contentLayout;
        public LoadingImageView imageView;
    }

    public void setPictureUris(String[] uris) {

        if (uris != null) {
            initialUris = uris;
            pictureCount = initialUris.length;
        } else {
            initialUris = null;
            pictureCount = 0;
        }
    }

    public void setMaxPictures(int nMaxPicture) {

        // Values outside 1 to the slot count are ignored, keeping the previous limit.
        if (nMaxPicture > pictureSlotIds.length || nMaxPicture < 1)
            return;

        maxPictures = nMaxPicture;
    }

    public interface PictureListener {

        /**
         * 在回调前检查此函数
         */
        boolean canNotify();

        void onPicturesSelected(String[] pictureUris);
    }

    PictureListener pictureListener = null;

    public void setPictureListener(PictureListener listener) {
        pictureListener = listener;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.publish_edit_picture, null);
        setupTitleBar();
        initPictureSlots();

        return rootView;
    }

    private void setupTitleBar() {

        TitleBar bar = new TitleBar(getActivity());

        bar.setTitle("");
        bar.showBackButton();
        bar.setRightVisible(false);
    }

    private void initPictureSlots() {

        TextView describe = (TextView) rootView.findViewById(R.id.describe);
        // The layout's description text is used as a format string that receives the picture
        // limit.
        describe.setText(String.format(describe.getText().toString(), maxPictures));

        for (int i = 0; i < pictureSlotIds.length; ++i) {

            PictureSlot slot = getSlot(i);


            // Slot pictureCount stays visible as the add slot, while everything after it and
            // everything past the limit is hidden. With two pictures and limit 9, slots 0-1 show
            // images, slot 2 shows the add icon and slots 3-8 are hidden. With nine pictures and
            // limit 9, no add slot remains.
            if (i > pictureCount || i >= maxPictures) {
                slot.container.setVisibility(View.INVISIBLE);
            }

            slot.imageView.bindFragment(this, false);
            slot.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            if (i >= pictureCount)
                slot.imageView.setImageResource(R.drawable.pictures_add);

            // Tags are the slot positions the click listeners read; removePicture updates them
            // when views move.
            slot.imageView.setTag(i);
            slot.imageView.setOnClickListener(slotClickListener);

            slot.deleteView.setTag(i);
            slot.deleteView.setOnClickListener(deleteClickListener);
        }

        Button btnYes = (Button) rootView.findViewById(R.id.btn_ok);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                notifyPicturesSelected();
                getActivity().onBackPressed();

            }

        });

        // pos is below pictureCount here, so addPicture only loads each image into its slot and
        // does not grow the count.
        if (initialUris != null) {
            for (int i = 0; i < pictureCount; ++i) {

                addPicture(i, initialUris[i]);
            }
        }
    }

    private String[] getPictureUris() {

        String imageUrls[];

        // Returns null instead of an empty array when there are no pictures; previewPicture skips
        // the preview on null.
        if (pictureCount == 0) {
            imageUrls = null;
        } else {

            imageUrls = new String[pictureCount];

            for (int i = 0; i < pictureCount; ++i) {

                PictureSlot slot = getSlot(i);
                imageUrls[i] = slot.imageView.getUri();
            }
        }

        return imageUrls;
    }

    private void notifyPicturesSelected() {

        // Nothing is reported without a listener, or when the listener's canNotify returns false.
        if (pictureListener == null || !pictureListener.canNotify())
            return;

        if (pictureCount == 0) {
            pictureListener.onPicturesSelected(null);
        } else {
            pictureListener.onPicturesSelected(getPictureUris());
        }

    }

    @Override
    public void onRefresh(int state) {
        setupTitleBar();
    }

    PictureSlot getSlot(int index) {

        // Slot views are looked up once per position and then reused from the cache.
        PictureSlot slot = slotCache.get(index);

        if (slot == null) {

            View container = rootView.findViewById(pictureSlotIds[index]);
            View contentView = container.findViewById(R.id.pic_view_content);

            slot = new PictureSlot();
            slot.container = container;
            slot.contentLayout = (LinearLayout) contentView;
            slot.imageView = (LoadingImageView) container.findViewById(R.id.pic_view);
            slot.deleteView = (ImageView) container.findViewById(R.id.pic_del);

            slotCache.put(index, slot);
        }

        return slot;
    }

    private void addPicture(int pos, String imageUri) {

        boolean bShowAddSlot = false;

        // A pos of -1, or any position at or past the count, appends; a smaller pos replaces that
        // slot's image without changing the count.
        if (pos == -1 || pos >= pictureCount) {

            pos = pictureCount;

            // Appending past the limit, or adding a URI already shown, is silently dropped.
            if (pictureCount + 1 > maxPictures)
                return;

            // 不重复添加
            for (int i = 0; i < pictureCount; ++i) {
                PictureSlot slot = getSlot(i);

                if (slot.imageView.getUri().equals(imageUri))
                    return;

            }
            // 当前图片数增加1
            pictureCount++;

            // The next slot becomes the visible add slot only when room is left; the second
            // condition on the check below keeps pos+1 inside the nine slots.
            bShowAddSlot = pictureCount < maxPictures;
        }


        PictureSlot slot = getSlot(pos);
        slot.container.setVisibility(View.VISIBLE);

        slot.imageView.setImageResource(R.drawable.pictures_no);
        slot.imageView.loadImage(imageUri, false);

        slot.deleteView.setVisibility(View.VISIBLE);

        if (bShowAddSlot && pictureCount < pictureSlotIds.length) {

            slot = getSlot(pos + 1);
            slot.container.setVisibility(View.VISIBLE);
        }
    }

    private void removePicture(int pos) {

        if (pictureCount == 0)
            return;

        // Removing the last picture just turns its slot back into the add slot.
        if (pos == -1 || pos == pictureCount - 1) {
            PictureSlot slot = getSlot(pictureCount - 1);

            slot.imageView.setImageResource(R.drawable.pictures_add);
            slot.deleteView.setVisibility(View.INVISIBLE);

        } else if (pos < pictureCount) {
            // 交换imageview
            LoadingImageView imageView = getSlot(pos).imageView;
            imageView.setImageResource(R.drawable.pictures_add);

            // The image views themselves are moved, not just their images: each slot takes the
            // view of the slot after it. The removed slot's view, reset to the add icon, ends up
            // in the last filled slot. With A, B, C and pos 0, the slots become B, C, then A shown
            // as the add icon.
            for (int i = pos; i < pictureCount - 1; ++i) {

                PictureSlot slot0 = getSlot(i);
                PictureSlot slot1 = getSlot(i + 1);

                slot0.contentLayout.removeAllViews();
                // The next slot's view is detached before it is added to this slot, because an
                // Android view can have only one parent.
                slot1.contentLayout.removeAllViews();

                slot0.contentLayout.addView(slot1.imageView);
                slot0.imageView = slot1.imageView;
                slot0.imageView.setTag(i);

            }

            PictureSlot slot = getSlot(pictureCount - 1);

            slot.contentLayout.addView(imageView);
            slot.imageView = imageView;
            slot.imageView.setTag(pictureCount - 1);

            slot.deleteView.setVisibility(View.INVISIBLE);

        }

        // The old add slot after the last picture is hidden, since the freed last slot now plays
        // that role. At the limit there is no such slot, which also keeps the index within range.
        if (pictureCount < maxPictures) {
            PictureSlot slot = getSlot(pictureCount);
            slot.container.setVisibility(View.INVISIBLE);
        }

        pictureCount--;

    }

    View.OnClickListener slotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A tag at or past the count means the add slot was tapped.
            Integer nPos = (Integer) view.getTag();

            if (nPos >= pictureCount) {
                launchPicker();
            } else {
                previewPicture(nPos);
            }
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Integer nPos = (Integer) view.getTag();
            removePicture(nPos);
        }
    };

    private void previewPicture(int pos) {

        String imageUrls[] = getPictureUris();
        if (imageUrls != null)
            LoadingImageView.showPreview(EditSelectPictureFragment.this, imageUrls, pos, false);
    }

    private void launchPicker() {

        String className = PictureSelectFragment.class.getName();
        Intent intent = CommonFragmentActivity.createIntent(getActivity(), className);
        // The picker is limited to the room left, e.g. 3 when 6 of 9 slots are filled.
        intent.putExtra("SelectPicLimitKey", maxPictures - pictureCount);

        startActivityForResult(intent, REQUEST_PICK_PICTURE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_PICTURE) {

            if (resultCode != Activity.RESULT_OK)
                return;

            String path = data.getStringExtra("SelectPicKey");


            //若path中含有;必须分离出来


            String[] results1=path.split(";");
            // Each semicolon-separated path is appended in turn, subject to addPicture's limit and
            // duplicate checks.
            if(results1!=null) {
                int count = results1.length;
                for (int i = 0; i < count; i++) {
                    addPicture(-1, results1[i]);
                }
            }
        }

    }

}
