/*
 * Lets a seller attach one screenshot to an order exception and upload it. setOrder and
 * setException must be called before the view is created, because bindViews reads the order number
 * and the description. On creation the fragment binds views, wires the add, delete and submit
 * controls, and calls checkException. That check asks the server whether this exception type is
 * already filed and disables submit if it is or if the request fails. getUploadParam turns
 * exceptionType into the endpoint and the type value used by both the check and the upload.
 * Whether a picture is chosen is tracked only by picView visibility, which uploadPicture checks
 * before sending.
 */
package com.telralor.game.ui.user.order.order_exception;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.FileUploader;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.snapshot.PictureSelectFragment;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONObject;

/**
 * 卖家处理订单的异常的界面
 *
 */
@SuppressLint("ValidFragment")
public class SellerOrderExceptionHandler extends FragmentRoot{

    OrderInfo order;
    /**
     * Holds a drawable resource id, which getUploadParam compares against four order_exp_*
     * drawables.
     */
    int exceptionType;
    String exceptionDesc;
    View rootView;

    ImageView addPicView;
    ImageView delPicView;
    LoadingImageView picView;

    public void setOrder(OrderInfo order) {
        this.order = order;
    }

    public void setException(int exptype, String excdesc) {
        this.exceptionType = exptype;
        this.exceptionDesc = excdesc;
    }

    @Override
    public View createView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false, so the fragment framework adds the returned view to container
        // itself.
        this.rootView = inflater.inflate(R.layout.order_exception_upload_pic, container, false);
        this.initTitleBar();
        this.bindViews();

        this.setListeners();

        // Called last because its callback finds btn_ok inside rootView, which must be inflated by
        // then.
        this.checkException();

        return rootView;
    }

    /** 界面绑定 */
    void bindViews() {
        TextView orderNo = (TextView)this.rootView.findViewById(R.id.order_no);
        orderNo.setText(this.order.orderNo);

        TextView orderException = (TextView)this.rootView.findViewById(R.id.order_exception);
        orderException.setText(this.exceptionDesc);

        this.addPicView = (ImageView)rootView.findViewById(R.id.pic_add);
        this.delPicView = (ImageView)rootView.findViewById(R.id.pic_del);
        this.picView = (LoadingImageView)rootView.findViewById(R.id.pic_view);

        // Starts with no picture: only the add button shows until onPicSelected runs.
        this.addPicView.setVisibility(View.VISIBLE);
    }


    /** 设置用户控件的监听事件 */
    private void setListeners() {
        Button btnUpload = (Button)this.rootView.findViewById(R.id.btn_ok);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SellerOrderExceptionHandler.this.uploadPicture();
            }
        });

        this.addPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SellerOrderExceptionHandler.this.pickPicture();
            }
        });

        this.delPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SellerOrderExceptionHandler.this.onDeletePic();
            }
        });
    }


    private void pickPicture() {
        Intent intent = CommonFragmentActivity.createIntent(this.getActivity(),
                PictureSelectFragment.class.getName());
        // Limits the picker to a single picture, matching the single picView.
        intent.putExtra("SelectPicLimitKey", 1);

        // 4097 is the request code that onActivityResult matches before it reads the result.
        this.startActivityForResult(intent, 4097);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 返回图片路径
        if (requestCode == 4097
                && resultCode == Activity.RESULT_OK) {

            String pictureUri = data.getStringExtra("SelectPicKey");
            this.onPicSelected(pictureUri);
        }
    }
    /** 选取本地图片成功返回 */
    private void onPicSelected(String pictureUri) {

        // A null or empty path is ignored, leaving the previous picture state unchanged.
        if(pictureUri != null && pictureUri.length() > 0) {
            this.updatePicState(true);
            this.picView.loadImage(pictureUri, false);
        }
    }

    private void onDeletePic() {
        // Only hides the preview; picView keeps its uri, which is why uploadPicture checks
        // visibility before the uri.
        this.updatePicState(false);
    }

    private void updatePicState(boolean isPicSelected) {
        if(isPicSelected) {
            this.addPicView.setVisibility(View.GONE);
            this.delPicView.setVisibility(View.VISIBLE);
            this.picView.setVisibility(View.VISIBLE);
        } else {
            this.addPicView.setVisibility(View.VISIBLE);
            this.delPicView.setVisibility(View.GONE);
            this.picView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(int newOrientation) {
        this.initTitleBar();
    }

    /** 初始化标题栏 */
    void initTitleBar() {
        // 设置顶部标题栏
        TitleBar title = new TitleBar(this.getActivity());
        title.showBackButton();
        title.setTitle("");
        title.setRightVisible(false);
    }

    /**
     * Selects which of the two values getUploadParam returns.
     */
    enum UploadParam {
        UploadParam_Url,
        UploadParam_Type,
    }

    /**
     * Both values are built on every call and one is returned. Example: order_exp_lock yields the
     * base URL plus add_login_safe. An exceptionType that matches none of the four ids leaves the
     * base URL with no suffix.
     */
    String getUploadParam(UploadParam param) {
        String type = "";
        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/Order_exception/";
        if (this.exceptionType == R.drawable.order_exp_lock){
            type = "";
            strUrl +=  "add_login_safe";
        } else if(this.exceptionType == R.drawable.order_exp_lack){
            type = "";
            strUrl += "";
        } else if (this.exceptionType == R.drawable.order_exp_played){
            type = "";
            strUrl += "add_buyer_online";
        } else if (this.exceptionType == R.drawable.order_exp_maintain){
            type = "";
            strUrl += "";
        }

        if (param == UploadParam.UploadParam_Url) {
            return strUrl;
        }

        return type;
    }


    /** 判断订单是否有异常 */
    private void checkException() {
        // The loader stays up until the callback hides it, whatever the outcome.
        this.showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/Order_exception/check_exception";
        NetRequest request = new NetRequest(url, true, 1);

        request.addParam("orderno", this.order.orderNo);
        request.addParam("type", this.getUploadParam(UploadParam.UploadParam_Type));

        request.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return SellerOrderExceptionHandler.this.isActive();
            }

            @Override
            public void onCallback(Object object, String content, boolean isOK) {
                SellerOrderExceptionHandler.this.showLoading(false, false);
                // If isOK and the response reports success, the exception already exists, so
                // submit is disabled with a duplicate warning. If isOK is false, submit is
                // disabled and the server message is shown. If isOK is true but the response does
                // not report success, the button stays enabled.
                if(isOK) {
                    if (ResponseUtil.isSuccess((JSONObject) null, content)) {
                        Button btnOK = (Button)rootView.findViewById(R.id.btn_ok);
                        btnOK.setEnabled(false);

                        String message = "请不要重复提交";
                        ToastUtil.show(SellerOrderExceptionHandler.this.getActivity(), message);

                    }
                } else {
                    Button btnOK = (Button)rootView.findViewById(R.id.btn_ok);
                    btnOK.setEnabled(false);
                    String message = ResponseUtil.getMessage((JSONObject) null, content, "");

                    ToastUtil.show(SellerOrderExceptionHandler.this.getActivity(), message);
                }
            }
        });

        request.send();
    }

    /** 上传异常截图 */
    void uploadPicture() {

        // Visibility is checked first because deleting only hides picView and leaves its old uri.
        if(this.picView.getVisibility() != View.VISIBLE ||
                this.picView.getUri().length() == 0) {
            ToastUtil.show(this.getActivity(), "请上传一张图片!");
            return;
        }

        // 提交按钮禁用
        Button btnOK = (Button)rootView.findViewById(R.id.btn_ok);
        // Disabled before sending so repeated taps start no second upload; only the failure branch
        // enables it again.
        btnOK.setEnabled(false);

        //设置FileUploader
        String strUrl = this.getUploadParam(UploadParam.UploadParam_Url);
        FileUploader uploader = new FileUploader();
        uploader.setUrl(strUrl);
        uploader.setIncludeUserParams(true);
        // The size cap is 300 * 1024 = 307200, passed to the uploader as is.
        uploader.setMaxImageSize(300 * 1024);
        uploader.addParam("orderno", this.order.orderNo);
        uploader.addParam("type", this.getUploadParam(UploadParam.UploadParam_Type));

        uploader.addFile(this.picView.getUri());

        //回调监听，返回是否发送成功
        uploader.setListener(new FileUploader.UploadListener() {
            @Override
            public boolean isActive() {
                return SellerOrderExceptionHandler.this.isActive();
            }

            @Override
            public void onUploadFinished(Object object, boolean isOk, String data) {
                // Both transport success and a success response are required; then a toast is
                // shown and the screen is closed.
                if (isOk == true && ResponseUtil.isSuccess((JSONObject) null, data)) {
                    ToastUtil.show(SellerOrderExceptionHandler.this.getActivity(), "");
                    SellerOrderExceptionHandler.this.getActivity().onBackPressed();
                } else {
                    String message = ResponseUtil.getMessage((JSONObject) null, data, "");
                    ToastUtil.show(SellerOrderExceptionHandler.this.getActivity(), message);
                    Button btnOK = (Button)rootView.findViewById(R.id.btn_ok);
                    // After a failure, submit is enabled again so the seller can retry with the
                    // same picture.
                    btnOK.setEnabled(true);
                }
            }
        });

        //开启上传
        uploader.start();
    }

}
