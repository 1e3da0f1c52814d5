/*
 * Lets the seller ask the buyer for an extra amount on an order: the page shows the order number
 * and price, takes the added amount, a reason of up to 140 characters and one proof picture, and
 * shows the resulting new total as the amount is typed. Fields are prefilled from any earlier
 * adjustment stored on the OrderInfo, and submitting is blocked once the buyer has acted on it
 * (adjustBuyerState not 0). The picture picker result comes back through onActivityResult, and the
 * submit sends a multipart upload whose callback notifies the optional BidListener and closes the
 * page on success.
 */
package com.telralor.game.ui.user.order.sellerordermage;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.FileUploader;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.snapshot.PictureSelectFragment;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONObject;

/**
 * The lint suppression allows the constructor that takes the order directly.
 */
@SuppressLint("ValidFragment")
public class RequireOrderAddMoneyFgt extends FragmentRoot {

    View rootView = null;
    OrderInfo order = null;
    /**
     * Optional; told when a request has been accepted, and only if it reports itself active at
     * that moment.
     */
    private BidListener listener;

    TextView newPriceText = null;
    EditText priceEdit = null;
    EditText reasonEdit = null;
    ImageView addPicButton = null;
    ImageView delPicButton = null;
    LoadingImageView picView = null;
    /**
     * Starts as the picture already on the order, so submit can tell whether the shown picture is
     * new and needs its file uploaded.
     */
    String lastPicUri = ""; // 上次补差价的凭证图片的Uri

    public RequireOrderAddMoneyFgt(OrderInfo order) {
        this.order = order;
        this.lastPicUri = this.order.adjustPicture;
    }

    /**
     * 创建View
     */
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        // The view lookups in initViews and initListeners depend on rootView, so inflation must
        // come first.
        rootView = inflater.inflate(R.layout.require_order_add_money, container, false);
        setupTitleBar();
        initViews();
        initListeners();
        return rootView;
    }

    void initViews() {
        TextView orderNoText = (TextView) rootView.findViewById(R.id.order_no);
        orderNoText.setText(this.order.orderNo);

        TextView orderPriceText = (TextView) rootView.findViewById(R.id.order_price);
        orderPriceText.setText(MoneyUtil.formatMoney(this.order.price, false) + "");

        priceEdit = (EditText) rootView.findViewById(R.id.add_price);
        newPriceText = (TextView) rootView.findViewById(R.id.order_new_price);
        reasonEdit = (EditText) rootView.findViewById(R.id.reason_detail);

        // Restores the reason from an earlier request.
        if (this.order.adjustReason.length() > 0) {
            reasonEdit.setText(this.order.adjustReason);
        }
        // A stored adjustment above zero cents is shown in the amount box, and the new total is
        // computed right away.
        if (MoneyUtil.toCents(this.order.adjustPrice) > 0) {
            priceEdit.setText(MoneyUtil.formatMoney(this.order.adjustPrice, false));
            updateNewPrice();
        }

        addPicButton = (ImageView) rootView.findViewById(R.id.pic_add);
        delPicButton = (ImageView) rootView.findViewById(R.id.pic_del);
        picView = (LoadingImageView) rootView.findViewById(R.id.pic_view);
        // The add button starts visible; setPicUri swaps it for the picture and delete button when
        // a stored picture exists.
        addPicButton.setVisibility(View.VISIBLE);
        if (this.order.adjustPicture.length() > 0) {
            setPicUri(this.order.adjustPicture);
        }
    }

    private void initListeners() {
        final EditText reasonDetail = (EditText) rootView.findViewById(R.id.reason_detail);
        final TextView inputTip = (TextView) rootView.findViewById(R.id.input_tip);
        reasonDetail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts remaining characters out of 140; a 150-character reason gives -10, which
                // is clamped so the tip shows 0.
                int nCount = 140 - reasonDetail.getText().toString().length();
                if (nCount < 0) {
                    nCount = 0;
                }
                String s = String.format("可以输入%s个字", nCount);
                inputTip.setText(s);
            }
        });

        // Recomputes the new total on every edit of the amount.
        this.priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateNewPrice();
            }
        });

        Button okBtn = (Button) rootView.findViewById(R.id.btn_ok);
        // Once the buyer has responded, the button is disabled; submitAmountAdd repeats this check
        // in case it is still clicked.
        if (this.order.adjustBuyerState != 0) {
            okBtn.setEnabled(false);

            if (this.order.adjustBuyerState == 2) {
                okBtn.setText("");
            } else {
                okBtn.setText("");
            }
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAmountAdd();
            }
        });

        this.addPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicPicker();
            }
        });
        this.delPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePicture();
            }
        });
    }

    private void openPicPicker() {
        Intent myIntent = CommonFragmentActivity.createIntent(this.getActivity(), PictureSelectFragment.class.getName());
        myIntent.putExtra("SelectPicLimitKey", 1);
        // The same request code is matched in onActivityResult to pick up the chosen picture.
        startActivityForResult(myIntent, 4097);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed selection is used; a cancelled picker leaves the current picture alone.
        if (requestCode == 4097 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("SelectPicKey");
            setPicUri(path);
        }
    }

    private void setPicUri(String uri) {
        // Null or empty paths are ignored, so the add button stays shown.
        if (null != uri && uri.length() > 0) {
            setPicVisible(true);
            this.picView.loadImage(uri, false);
        }
    }

    private void removePicture() {
        // Only hides the picture; its uri stays in picView, but submit requires the view to be
        // visible, so a removed picture fails that check.
        setPicVisible(false);
    }

    private void setPicVisible(boolean bVisible) {
        if (bVisible) {
            this.addPicButton.setVisibility(View.GONE);
            this.delPicButton.setVisibility(View.VISIBLE);
            this.picView.setVisibility(View.VISIBLE);
        } else {
            this.addPicButton.setVisibility(View.VISIBLE);
            this.delPicButton.setVisibility(View.GONE);
            this.picView.setVisibility(View.GONE);
        }
    }

    private void updateNewPrice() {
        String strDiff = this.priceEdit.getText().toString();

        // Adds the typed amount to the order price; with price 100 and input "20" the label shows
        // 120 in money format.
        float fValue = order.price + MoneyUtil.toFloat(this.priceEdit.getText().toString());
        newPriceText.setText("" + MoneyUtil.formatMoney(fValue, false) + "");
    }

    @Override
    public void onRefresh(int resultCode) {
        setupTitleBar();
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setTitle("");
        titleBar.setRightVisible(false);
    }

    // 提交补差价请求
    void submitAmountAdd() {
        // No new request while the buyer's state on the previous one is not 0.
        if (this.order.adjustBuyerState != 0) {
            return;
        }

        final String strPrice = this.priceEdit.getText().toString();
        // The amount must parse to more than zero cents, so "0" or "0.00" is rejected here.
        int diff = MoneyUtil.parseCents(strPrice);
        if (diff <= 0) {
            ToastUtil.show(getActivity(), "价格输入有误！");
            return;
        }
        // A picture must be shown and have a non-empty uri.
        if (picView.getVisibility() != View.VISIBLE || picView.getUri().length() == 0) {
            ToastUtil.show(getActivity(), "请上传一张图片!");
            return;
        }
        final EditText reasonText = (EditText) rootView.findViewById(R.id.reason_detail);
        if (reasonText.getText().length() == 0) {
            ToastUtil.show(getActivity(), "");
            return;
        }

        final Button okBtn = (Button) rootView.findViewById(R.id.btn_ok);
        // Disabled to block double submits; both callback branches enable it again.
        okBtn.setEnabled(false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/Order/amount_add";
        final FileUploader uploader = new FileUploader();
        uploader.setUrl(url);
        uploader.setIncludeUserParams(true);
        uploader.setMaxImageSize(400 * 1024);

        uploader.addParam("orderno", this.order.orderNo);
        uploader.addParam("adjust_type", "1");
        // The amount is sent as normalised money text, not the raw input.
        uploader.addParam("adjust_price", MoneyUtil.formatMoneyText(strPrice, false));
        uploader.addParam("adjust_reason", reasonText.getText().toString());
        // The picture uri is always sent as a parameter, while the file itself is attached only
        // when it differs from the one last accepted.
        uploader.addParam("adjust_picture", picView.getUri());
        if (!picView.getUri().equals(lastPicUri)) {
            uploader.addFile(picView.getUri());
        }
        uploader.setListener(new FileUploader.UploadListener() {
            @Override
            public boolean isActive() {
                // Lets the uploader skip the callback once this fragment is no longer active.
                return RequireOrderAddMoneyFgt.this.isActive();
            }

            @Override
            public void onUploadFinished(Object tag, boolean bUploadOK, String response) {
                if (bUploadOK) {
                    // A finished transfer counts as success only if the server response also
                    // reports success.
                    bUploadOK = ResponseUtil.isSuccess((JSONObject) null, response);
                }
                if (bUploadOK) {
                    // Remembering the accepted uri avoids uploading the same file again.
                    lastPicUri = picView.getUri();
                    okBtn.setEnabled(true);
                    ToastUtil.show(getActivity(), "请求已提交，等待玩家处理!");
                    if (listener != null && listener.isActive()) {
                        listener.onSubPageFinished(RequireOrderAddMoneyFgt.this.getClass());
                    }
                    getActivity().onBackPressed();
                } else {
                    okBtn.setEnabled(true);
                    // The server's message is shown as the error text.
                    String describe = ResponseUtil.getMessage((JSONObject) null, response, "");
                    ToastUtil.show(getActivity(), describe);
                }
            }
        });
        uploader.start();
    }

    public void setListener(BidListener listener) {
        this.listener = listener;
    }
}
