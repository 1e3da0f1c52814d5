/*
 * Keeps an array of picture URIs in step with one LoadingImageView found under the id pic_view and
 * with an optional count listener. bind must run first, because refreshView and clear use picView
 * directly. Tapping the view (unless read-only) or calling openPicker pushes an
 * EditSelectPictureFragment that starts from a copy of the current URIs. The selection comes back
 * through setUris, which redraws the preview and reports the new count.
 */
package com.telralor.game.ui.user.seller;

import android.view.View;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.user.seller.sellgoods.EditSelectPictureFragment;
import com.telralor.game.util.FragmentNavigator;

public class ImagePicker {
    /**
     * After refreshView runs this is either null or a non-empty array, because an empty array is
     * turned into null there.
     */
    public String[] uris;

    FragmentRoot root;
    int maxCount;
    PicCountListener countListener = null;
    public LoadingImageView picView;
    boolean readOnly = false;

    public interface PicCountListener {
        void onCountChanged(int count);
    }

    public void bind(FragmentRoot root, View rootView) {
        this.root = root;
        picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);
        if ((picView != null) ) {
            picView.bindFragment(root, true);
            picView.setShowCountInfo(true);
            picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read-only pickers ignore taps, but openPicker can still be called directly.
                    if (!readOnly) {
                        openPicker();
                    }
                }
            });

            // A preview appears here only if uris was set before bind; the first entry becomes the
            // visible image.
            if (picView ==null || uris == null)
                return;
            picView.setUris(uris);
            picView.loadImage(uris[0], false);
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setPicCountListener(PicCountListener listener) {
        countListener = listener;
    }

    public void setMaxCount(int count) {
        maxCount = count;
    }

    public void openPicker() {
        EditSelectPictureFragment picFragment = new EditSelectPictureFragment();
        // maxCount is 0 until setMaxCount is called, and it is read each time the picker opens.
        picFragment.setMaxPictures(maxCount);

        // A null array counts as zero, so the picker opens with nothing preselected.
        int picNum = (this.uris == null ? 0 : this.uris.length);
        if (picNum > 0) {
            // pass a copy so this.uris stays unchanged
            String[] preSelectUris = new String[picNum];
            for (int i = 0; i < picNum; ++i) {
                preSelectUris[i] = this.uris[i];
            }

            picFragment.setPictureUris(preSelectUris);
        }

        picFragment.setPictureListener(new EditSelectPictureFragment.PictureListener() {
            @Override
            public boolean canNotify() {
                // The host fragment's isActive result decides whether the selection is delivered.
                return root.isActive();
            }

            @Override
            public void onPicturesSelected(String[] newPictures) {
                setUris(newPictures);
            }
        });
        FragmentNavigator.navigate(this.root, picFragment, 0, false);
    }

    public void clear() {
        this.uris = null;
        // The listener gets a count of 0 whether or not any picture was set before.
        picView.setVisibility(View.GONE);
        if (countListener != null) {
            countListener.onCountChanged(0);
        }
    }

    public void setUris(String[] newUris) {
        uris = newUris;
        refreshView();
        if (countListener != null) {
            // A null selection reports 0 and a three-picture selection reports 3; an empty array
            // also reports 0, and refreshView has already nulled it.
            countListener.onCountChanged(newUris== null ? 0 : newUris.length);
        }
    }

    /**
     * Redraws like setUris but does not call countListener, so any count label bound to it keeps
     * its old text.
     */
    public void setUrisSilently(String[] newUris) {
        uris = newUris;
        refreshView();
    }

    private void refreshView() {
        // Null and empty arrays both become null, so callers that read uris[0] only need to check
        // for null.
        if ( uris == null ||  uris.length < 1) {
            this.uris = null;
            picView.setUris(null);
            picView.setVisibility(View.GONE);
            return;
        }

        picView.setUris(uris);
        picView.setVisibility(View.VISIBLE);
        picView.loadImage(uris[0], false);
    }

}
