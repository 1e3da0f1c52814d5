/*
 * Edits the screenshot pictures of one order slot: it shows an image picker seeded from a
 * GameSnapInfo, keeps the picture-count text and button label in sync, and on confirm uploads the
 * picker's paths through an ImageUploadQueue subclass. The setters must be called before the view
 * is created, because createView reads their values once through initPicker and bindListeners. The
 * upload task writes upload IDs into the GameSnapInfo it was handed, so the caller holding the
 * same object sees the changes. In read-only mode the add button is hidden and confirm only
 * navigates back.
 */
package com.telralor.game.ui.user.order.gamesnap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.FileUploader;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.seller.ImagePicker;

public class GameSnapEditFgt extends FragmentRoot {
    View rootView;

    String orderNo;
    String title = "";
    int picLimit = 1;

    boolean editable = true;

    /**
     * Owned by the caller and shared with it; PicUploadTask changes its screenshot items in place.
     */
    GameSnapInfo snapInfo;
    ImagePicker picker;
    Button addPicButton;

    /**
     * Call before the view exists, since editable decides in initPicker and bindListeners whether
     * the add button and the upload path are wired.
     */
    public void setOrderArgs(String orderNo, boolean editable) {
        this.orderNo = orderNo;
        this.editable = editable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnapInfo(GameSnapInfo snapInfo) {
        this.snapInfo = snapInfo;
    }

    public void setPicLimit(int limit) {
        picLimit = limit;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_game_snap_info, null);

        setupTitleBar();

        // initPicker must come first: it looks up addPicButton, which bindListeners then attaches
        // a listener to.
        initPicker();
        bindListeners();
        return rootView;
    }

    /**
     * A new TitleBar is built on the hosting activity each time, which is why onRefresh calls this
     * again to restore this fragment's title.
     */
    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle(title);
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }


    @Override
    public void onRefresh(int state) {
        setupTitleBar();
    }

    private void initPicker() {
        picker = new ImagePicker();
        picker.bind(this, rootView);
        picker.setMaxCount(picLimit);

        addPicButton = (Button) rootView.findViewById(R.id.product_addpic_btn);

        // The count listener is only registered later in bindListeners, so the count text is
        // updated directly here from the snap info's size.
        if (snapInfo != null) {
            picker.setUrisSilently(snapInfo.getPaths());
            updatePicCount(snapInfo.getSize());
        }

        if (!editable) {
            addPicButton.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        Button okBtn = (Button) rootView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In read-only mode the OK button acts as a back button and nothing is uploaded.
                if (editable) {
                    submit();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        if (editable) {
            addPicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    picker.openPicker();
                }
            });
        } else {
            picker.setReadOnly(true);
        }

        picker.setPicCountListener(new ImagePicker.PicCountListener() {
            @Override
            public void onCountChanged(int count) {
                updatePicCount(count);
            }
        });

    }

    /**
     * For example, count 2 shows a two-picture message and relabels the button to modify; count 0
     * shows the no-pictures message and the add label.
     */
    void updatePicCount(int count) {
        if (count > 0) {
            TextView picInfo = (TextView) rootView.findViewById(R.id.product_pic_countInfo);
            picInfo.setText("当前共" + count + "张图片");

            addPicButton.setText("修改");
        } else {
            addPicButton.setText("添加");

            TextView picInfo = (TextView) rootView.findViewById(R.id.product_pic_countInfo);
            picInfo.setText("当前没有图片");
        }
    }

    // 提交图片列表
    private void submit() {
        String[] paths = picker.uris;

        // A null uris array counts as zero pictures.
        int picCount = paths == null ? 0 : paths.length;

        // Pictures can only be added: with 2 existing, submitting 1 shows a toast and stops, while
        // 2 or more goes ahead. Without snap info any count passes.
        if (snapInfo != null && picCount < snapInfo.getSize()) {
            ToastUtil.show(getActivity(), "不支持删除图片!");
            return;
        }

        // Loading stays shown until onFinished clears it.
        showLoading(true, false);
        PicUploadTask task = new PicUploadTask();
        // The task works on the shared snapInfo, which createDeleteRequest and getPicId below
        // edit; snapInfo may be null, and both methods treat that as zero items.
        task.setImageList(snapInfo);
        task.addPaths(paths);
        task.start(new ImageUploadQueue.UploadListener() {
            @Override
            public boolean isActive() {
                return GameSnapEditFgt.this.isActive();
            }

            @Override
            public boolean onItemResult(int reqId, String path, int code, boolean bOK, String error) {
                // True only for request ID 3; path, code, ok flag and error are not read.
                if (reqId != 3) {
                    return false;
                }
                return true;
            }

            @Override
            public void onFinished() {
                // The screen closes on finish without checking per-item results; onCancelled
                // leaves the loading state and the screen unchanged.
                showLoading(false, false);
                getActivity().onBackPressed();
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    // 上传图片
    class PicUploadTask extends ImageUploadQueue {

        // 清除已删除图片的地址，不发送删除请求
        @Override
        protected NetRequest createDeleteRequest(String[] pathId, int len) {
            // Emptying picUrl marks that slot as free, so getPicId can fill it with a later
            // upload; only the first len IDs in pathId are compared, and the inner break stops at
            // the first match for each item.
            int itemCount = (snapInfo == null ? 0 : snapInfo.snaps.size());
            for (int i = 0; i < itemCount; i++) {
                GameSnapInfo.ScreenshotItem item = snapInfo.snaps.get(i);

                for (int j = 0; j < len; ++j) {
                    if (item.picId.equals(pathId[j])) {
                        item.picUrl = "";
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        public FileUploader createUploader() {
            // orderNo must already be set through setOrderArgs, since every upload sends it as the
            // orderno parameter.
            String url = String.format("%s/mall/index.php/order/upload_game_screenshot", ApiClient.httpsBaseUrl);
            FileUploader uploader = new FileUploader();
            uploader.setUrl(url);
            uploader.setIncludeUserParams(true);

            uploader.addParam("orderno", orderNo);
            return uploader;
        }

        // 将文件填入第一个空位，返回该位置的图片ID
        @Override
        protected String getPicId(String id) {
            // For example, items with picUrls "u1", "" and "" put the new ID into the second item
            // and return that item's picId; if no item is empty, or snapInfo is null, an empty
            // string is returned.
            String picId = "";
            int itemCount = snapInfo == null ? 0 : snapInfo.snaps.size();
            for (int i = 0; i < itemCount; i++) {
                GameSnapInfo.ScreenshotItem item = snapInfo.snaps.get(i);
                if (item.picUrl.length() == 0) {
                    item.picUrl = id;
                    picId = item.picId;
                    break;
                }
            }
            return picId;
        }
    }


}
