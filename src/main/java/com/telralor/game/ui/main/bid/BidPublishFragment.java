/*
 * Runs one screen that either publishes a new bid or edits and deletes an existing one, depending
 * on whether setBidItem supplied a BidEntry before the view is built. createView inflates the
 * layout and then sets up the title bar, looks up views, attaches listeners and fills fields, in
 * that order, because each later step uses views found by an earlier one. Publishing collects the
 * fields, the role for the account's game and at most one picture, validates them, and passes
 * everything to a BidEditor with this fragment as both bid listener and upload callback. Results
 * come back through onAdd, onChange and onCancel, which close the page through the task fragment,
 * and through onItemResult and onFinished2, where a failed picture step keeps the screen open.
 * setAccount and setTaskFragment must be called before publishing or deleting, since both fields
 * are used without null checks.
 */
package com.telralor.game.ui.main.bid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.bid.BidEditor;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.GoodsInfo;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.snapshot.PictureSelectFragment;
import com.telralor.game.util.MoneyUtil;

public class BidPublishFragment extends FragmentRoot implements BidEditor.BidListener, ImageUploadQueue.UploadListener {

    View rootView;
    EditDelCtrl contentEdit;
    TextView contentHint;
    Button publishButton;
    Button deleteButton;
    ImageView picAddButton;
    ImageView picDelButton;
    LoadingImageView picView;

    /**
     * Parent task page; it is told when this page finishes and, after a new bid is added, to
     * switch to tab 0.
     */
    BidTaskFragment taskFragment;

    /**
     * Supplies the game and category names for submit and delete, and the game name for the role
     * lookup.
     */
    SaleItem account;

    /**
     * Picture list loaded for an existing bid and handed to the editor along with picPaths; it
     * stays null in create mode.
     */
    PicList bidRecord;
    /**
     * Holds at most one path, at index 0; null means no picture is selected.
     */
    String[] picPaths;

    /**
     * The hint view's layout text, used as a format string that receives the remaining character
     * count.
     */
    String contentHintFormat = "";

    /**
     * null puts the screen in create mode; non-null puts it in edit mode for this entry.
     */
    GoodsInfo.BidEntry bidItem = null;

    /**
     * Set when any picture upload or delete fails and never cleared, so onFinished2 keeps the page
     * open from then on.
     */
    boolean uploadFailed = false;

    public void setAccount(SaleItem account) {
        this.account = account;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.bid_publish_view, null);

        initTitleBar();

        initViews();

        // initListeners calls updateWordCount, which needs contentHintFormat read in initViews, so
        // the order of these calls matters.
        initListeners();

        fillFields();

        return rootView;
    }

    @Override
    public void onRefresh(int tag) {
        // A refresh rebuilds only the title bar; fields and pictures are left as they are.
        initTitleBar();
    }

    private void initTitleBar() {
        TitleBar title = new TitleBar(getActivity());

        if (bidItem == null) {
            title.setTitle("发布悬赏");
        } else {
            title.setTitle("我的悬赏");
        }

        title.reset();
        title.setRightVisible(false);
    }

    private void initViews() {
        this.contentEdit = (EditDelCtrl) rootView.findViewById(R.id.bid_content);
        this.contentHint = (TextView) rootView.findViewById(R.id.content_hint);

        // Must be read before updateWordCount first overwrites the hint text.
        this.contentHintFormat = this.contentHint.getText().toString();

        this.publishButton = (Button) rootView.findViewById(R.id.publish_bid_btn);
        this.deleteButton = (Button) rootView.findViewById(R.id.del_bid_btn);
        this.picAddButton = (ImageView) rootView.findViewById(R.id.pic_add);
        this.picDelButton = (ImageView) rootView.findViewById(R.id.pic_del);
        this.picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);

        // The add button starts visible; updatePicViews hides it once a picture arrives.
        this.picAddButton.setVisibility(View.VISIBLE);
    }

    private void initListeners() {
        this.contentEdit.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateWordCount(s.toString().length());
            }
        });

        updateWordCount(0);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        };

        this.publishButton.setOnClickListener(listener);
        this.deleteButton.setOnClickListener(listener);

        picAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });

        picDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePicture();
            }
        });
    }

    private void fillFields() {
        if (this.bidItem == null) {
            this.publishButton.setText("发布");
            this.deleteButton.setVisibility(View.GONE);
        } else {
            this.publishButton.setText("修改");
            this.deleteButton.setVisibility(View.VISIBLE);

            // A status above zero disables both buttons, and onButtonClick ignores clicks in that
            // case as well; fields stay editable only at status 0.
            if ( this.bidItem.getStatus() > 0 ) {
                this.publishButton.setEnabled(false);
                this.deleteButton.setEnabled(false);
            }

            boolean editEnable = (this.bidItem.getStatus() == 0);

            new BidEditor.BidData();

            TextView titleView = (TextView) rootView.findViewById(R.id.bid_title);
            titleView.setText(this.bidItem.title);
            titleView.setEnabled(editEnable);

            TextView priceView = (TextView) rootView.findViewById(R.id.bid_price);
            priceView.setText(this.bidItem.unitPrice);
            priceView.setEnabled(editEnable);

            contentEdit.setText(this.bidItem.content);
            contentEdit.setEnabled(editEnable);

            // In edit mode the existing picture is fetched after the fields are filled.
            loadBidDetail();
        }
    }

    private void loadBidDetail() {

        // The loading indicator stays up until the picture callback runs.
        showLoading(true, false);
        PicList.loadPics(this.bidItem.bidId, new ImageUploadQueue.UploadCallback() {
            @Override
            public boolean canContinue() {
                // Tells the loader whether this fragment is still active.
                return BidPublishFragment.this.isActive();
            }

            @Override
            public void onResult(PicList t, boolean result, String message) {
                showLoading(false, false);

                bidRecord = t;
                if ( bidRecord != null ) {
                    // Only the first picture is shown, since the screen holds a single picture.
                    ImageUploadQueue.ImageEntry pic = bidRecord.getItem(0);
                    if ( pic != null ){
                        addPicture(pic.path);
                    }
                }
            }
        });

    }

    private void pickPicture() {
        Intent intent = CommonFragmentActivity.createIntent(getActivity(), PictureSelectFragment.class.getName());
        // Limits selection to one picture; the result arrives in onActivityResult under the same
        // request code.
        intent.putExtra("SelectPicLimitKey", 1);
        startActivityForResult(intent, 4097);
    }

    @Override
    public
    void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4097) {
            if (resultCode == Activity.RESULT_OK) {

                // set selected files
                addPicture(data.getStringExtra("SelectPicKey"));
            }
        }
    }

    private void addPicture(String file) {
        // null or empty paths are ignored, leaving the current picture in place.
        if ( file != null && file.length() > 0 ) {
            if (this.picPaths == null) {
                this.picPaths = new String[1];
            }
            // Replaces any earlier picture while reusing the one-slot array.
            this.picPaths[0] = file;
            updatePicViews(true);

            this.picView.loadImage(file, false);
        }
    }

    private void removePicture() {
        // With picPaths null, the next submit passes no picture paths to the editor.
        this.picPaths = null;
        updatePicViews(false);
    }

    private void updatePicViews(boolean picSelected) {
        if (picSelected) {
            picAddButton.setVisibility(View.GONE);
            picDelButton.setVisibility(View.VISIBLE);
            picView.setVisibility(View.VISIBLE);
        } else {
            picAddButton.setVisibility(View.VISIBLE);
            picDelButton.setVisibility(View.GONE);
            picView.setVisibility(View.GONE);
        }
    }

    private void updateWordCount(int length) {
        // For example, 120 characters shows 180 remaining; past 300 the count is clamped at 0, but
        // typing and submitting are not blocked.
        int CONTENT_LEN = 300;

        int due = CONTENT_LEN - length;
        if (due < 0) due = 0;
        String text = String.format(this.contentHintFormat, due);
        this.contentHint.setText(text);
    }

    private void onButtonClick(View view) {
        // Clicks act only in create mode or when the bid status is 0 or less.
        if ( this.bidItem == null || this.bidItem.getStatus() <= 0 ) {
            if (view == this.publishButton) {
                publish();
            } else if (view == this.deleteButton) {

                confirmDelete();
            }
        }
    }


    private void publish() {

        if (!GameApp.getLoginManager(null).isLoggedIn()) {

            // If the user is not logged in, publishing resumes only after a successful login.
            setActivityResultListener(new FragmentRoot.ActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

                    if (requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
                        if (resultCode == LoginActivity.RESULT_LOGIN) {
                            publish();
                        }
                    }
                    return false;
                }
            });

            LoginActivity.startLogin(getActivity(), this);

            return;
        }

        // A missing user or one that is not active stops publishing with a toast.
        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        if (userInfo == null || !userInfo.isActive()) {
            ToastUtil.show(getActivity(), "您当前账号为临时帐号，不能发布商品!");
            return;
        }

        BidEditor editor = new BidEditor(getActivity());
        BidEditor.BidData bid = new BidEditor.BidData();

        bid.title = ((TextView) rootView.findViewById(R.id.bid_title)).getText().toString();
        bid.unitPrice = ((TextView) rootView.findViewById(R.id.bid_price)).getText().toString();

        bid.game = this.account.gameName;
        bid.category = this.account.categoryName;

        // Publishing requires a stored role for the account's game; without one it stops with a
        // toast.
        RoleInfo.RoleDetail role = ServerPathFormatter.getServerInfo(this.account.gameName);
        if (role == null) {
            ToastUtil.show(getActivity(), "请先添加游戏收货角色!");
            return;
        }
        bid.buyerRegion = role.region;
        bid.buyerServer = role.server;
        bid.buyerRole = role.role;
        bid.buyerZhenying = role.faction;

        bid.content = contentEdit.getText().toString();

        // Validation runs only after the role check has passed.
        if (!validate(bid)) {
            return;
        }

        editor.setPicList(this.bidRecord);
        editor.addParams(this.picPaths);

        editor.setSubmitCallback(this);
        editor.setBid(bid);
        editor.setBidListener(this);

        // Create mode adds a new bid; edit mode changes the existing one by its bidId.
        if (this.bidItem == null) {
            editor.add();
        } else {
            editor.change(this.bidItem.bidId);
        }
    }

    private boolean validate(BidEditor.BidData bid) {

        // Rejects an empty title, then any price that MoneyUtil.toInt turns into 0, such as "0";
        // the first failing rule's toast is shown.
        if (bid.title.equals("")) {
            showToast("标题不能为空!");
        } else if (MoneyUtil.toInt(bid.unitPrice) == 0) {
            showToast("悬赏价格不能为<1元");
        } else {
            return true;
        }
        return false;
    }

    private void showToast(String content) {
        ToastUtil.show(getActivity(), content);
    }

    private void confirmDelete() {

        // Deleting happens only after the user confirms; cancelling the popup does nothing.
        ConfirmPopupWnd confirm = new ConfirmPopupWnd(getActivity(), "确定要删除？", new ConfirmPopupWnd.ConfirmListener() {
            @Override
            public void onConfirm() {
                doDelete();
            }

            @Override
            public void onCancel() {

            }
        });

        confirm.show(rootView);
    }

    private void doDelete() {

        BidEditor editor = new BidEditor(getActivity());
        BidEditor.BidData bid = new BidEditor.BidData();

        bid.game = this.account.gameName;
        bid.category = this.account.categoryName;

        editor.setBid(bid);
        editor.setBidListener(this);

        editor.setPicList(this.bidRecord);
        // No new picture paths are sent on delete, although the loaded bidRecord is still passed.
        editor.addParams((String[]) null);

        editor.setSubmitCallback(this);

        // The page is reported finished right after the cancel request is sent, without waiting
        // for onCancel; on success onCancel reports it again.
        editor.cancel(this.bidItem.bidId);

        this.taskFragment.onSubPageFinished(BidPublishFragment.class);
    }

    public void setTaskFragment(BidTaskFragment taskFragment) {
        this.taskFragment = taskFragment;
    }

    public void setBidItem(GoodsInfo.BidEntry item) {
        this.bidItem = item;
    }

    // region implementation to BidListener

    @Override
    public void onAdd(boolean bSuccess, String errmsg) {

        if (!bSuccess) {
            this.showToast("悬赏发布失败了");
        } else {
            showToast("悬赏发布成功!");
            // After a new bid is added, the task page is switched to tab 0 before this page is
            // closed.
            this.taskFragment.switchTab(0);
            this.taskFragment.onSubPageFinished(BidPublishFragment.class);
        }
    }

    @Override
    public void onChange(boolean bSuccess, String errmsg) {
        if (!bSuccess) {
            this.showToast("悬赏修改失败了");
        } else {
            showToast("悬赏修改成功!");
            this.taskFragment.onSubPageFinished(BidPublishFragment.class);
        }
    }

    @Override
    public void onCancel(boolean bSuccess, String errmsg) {
        if (!bSuccess) {
            this.showToast("删除失败了");
        } else {
            showToast("删除成功!");
            this.taskFragment.onSubPageFinished(BidPublishFragment.class);
        }
    }
    // endregion

    //region: implementation to ItemCallback interface
    @Override
    public void onCancelled() {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onFinished2() {

        // Leaves the screen through the back action only if no picture step failed.
        if (!this.uploadFailed) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean onItemResult(int type, String source, int totalCount, boolean result, String errmsg) {

        if (!result) {
            this.uploadFailed = true;
            // Type 1 is reported as an upload failure and any other type as a delete failure, with
            // the source inserted into the message.
            showToast(String.format("图像%s%s失败了", source, type == 1 ? "上传" : "删除"));
        }
        return false;
    }
    //endregion
}
