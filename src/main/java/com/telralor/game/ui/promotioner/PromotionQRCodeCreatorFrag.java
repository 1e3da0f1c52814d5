/*
 * Builds a promotion QR code for either a registration or a purchase, writes it as a PNG under the
 * app data directory and shows it on the page. createView sets the title bar and calls bindViews.
 * bindViews runs generateQrCode, which gets the payload from buildQrContent, encodes it to the
 * file for the current type and loads that file into the image view. setTypeAndId and setBuyData
 * have to be called before the view is created, because the content is built only once, during
 * view creation. decodeQrFile reads an image file back, turns its pixels into a grayscale source
 * and decodes it on a DecodeTask, showing the text or the failure in a toast.
 */
package com.telralor.game.ui.promotioner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.qrcode.camera.Size;
import com.telralor.game.qrcode.decode.DecodeListener;
import com.telralor.game.qrcode.decode.DecodeTask;
import com.telralor.game.qrcode.decode.GrayscaleImageSource;
import com.telralor.game.qrcode.decode.ImageSource;
import com.telralor.game.qrcode.image.QrCodeEncoder;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.io.File;

public class PromotionQRCodeCreatorFrag extends FragmentRoot {
    /**
     * This is the fixed prefix of every payload. QRCodeScan checks scanned text for this exact
     * prefix at index 0 and parses the rest as JSON, so both classes must agree on it.
     */
    public static final String promotionUrl = "http://www.sample-shop.example/tg/index.html?json_data=";

    View rootView;

    /**
     * Any type value other than TYPE_REGISTER is treated as a buy code by buildQrContent and
     * generateQrCode.
     */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_BUY = 2;

    int type = TYPE_REGISTER;
    /**
     * This id is written under "tuiguang_id". QRCodeScan rejects payloads where that value is
     * empty, so the empty default produces a code the scanner reports as invalid.
     */
    String tuiguangId = "";
    ImageView qrcodeImage;
    /**
     * Only read for buy codes. When it is null the payload has no "buy" key, and QRCodeScan's
     * parse then throws inside its try block and shows no buy hint.
     */
    private ParamList buyData;

    public void setTypeAndId(int type, String tuiguangId) {
        this.type = type;
        this.tuiguangId = tuiguangId;
    }

    public void setBuyData(ParamList data) {
        buyData = data;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.promotion_qrcode_creat_fgt, null);

        setupTitleBar();
        bindViews();
        return rootView;
    }

    private void setupTitleBar() {
        TitleBar topBar = new TitleBar(this.getActivity());
        topBar.setTitle("扫此二维码");
        topBar.showBackButton();
        topBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int pageindex) {

    }

    /**
     * The fields ver, flag, tuiguang_id and type are always written. For buy codes, the buy data
     * is serialized and stored as a JSON string under "buy", which is why QRCodeScan parses it
     * with a second JSONObject. For example, a register code with id "abc" becomes the prefix
     * followed by an object with tuiguang_id "abc" and type "register".
     */
    private String buildQrContent() {
        ParamList data = new ParamList();
        data.addParam("ver", "1.0.0.1");
        data.addParam("flag", "sampleshop");

        data.addParam("tuiguang_id", tuiguangId);
        if (type == TYPE_REGISTER) {
            data.addParam("type", "register");
        } else {
            data.addParam("type", "buy");
            if (buyData != null) {
                data.addParam("buy", JsonUtil.toJson(buyData));
            }
        }

        // Formatting with two %s specifiers simply joins the prefix and the JSON text.
        return String.format("%s%s", promotionUrl, JsonUtil.toJson(data));
    }

    /**
     * Returns true only when the encoder reports that the file was written, and only then is the
     * image loaded. Each type has its own file name, so a new buy code replaces the previous buy
     * file but leaves the register file alone. The image is 240 by 240 pixels.
     */
    boolean generateQrCode() {
        String hintStr = buildQrContent();
        int width, height;
        width = height = 240;

        String path = "";
        if (type == TYPE_REGISTER) {
            path = getQrFilePath("qr_register");
        } else {
            path = getQrFilePath("qr_buy");
        }
        // With logo left null the encoder gets no overlay bitmap. The recycle below only runs if a
        // bitmap is assigned here.
        Bitmap logo = null;
        //生成二维码
        boolean created = QrCodeEncoder.encodeToFile(hintStr, width, height, logo, path);
        if (logo != null) {
            logo.recycle();
        }
        if (created) {
            ImageLoader2.display("file://" + path, qrcodeImage, false);
        }
        return created;
    }

    private void bindViews() {
        qrcodeImage = (ImageView) rootView.findViewById(R.id.qrcode_img);

        ImageView topHintImg = (ImageView) rootView.findViewById(R.id.top_hint_img);
        TextView hintText = (TextView) rootView.findViewById(R.id.hint_text);

        hintText.setText("请使用[示例商城App]扫描二维码");

        // The hint image is chosen by type only after a successful encode. On failure the hint
        // text is replaced with the failure message and the hint image is left empty.
        if (generateQrCode()) {
            if (type == TYPE_REGISTER) {
                ImageLoader2.display("drawable://2130837973", topHintImg, false);
            } else {
                ImageLoader2.display("drawable://2130837972", topHintImg, false);
            }

        } else {
            hintText.setText("哎呀, 二维码生成失败了:(");
        }
    }

    public static String getQrDir() {
        return GameApp.getDataPath("/QRCode/");

    }

    public static String getQrFilePath(String flag) {
        // For flag "qr_buy" this gives the QRCode data directory followed by qr_buy.png. The inner
        // format with a single %s returns flag unchanged.
        return String.format("%s%s.png", getQrDir(), String.format("%s", flag));
    }

    void decodeQrFile(String path) {
        File f = new File(path);
        // A missing file is reported in a toast and nothing is decoded.
        if (!f.exists()) {
            ToastUtil.show(getContext(), "file: " + path + " not exist!");
            return;
        }

        Bitmap map = BitmapFactory.decodeFile(path);

        // Get image size
        int[] pixels = new int[map.getWidth() * map.getHeight()];
        // The pixel array is filled row by row with a stride equal to the width, so a 240 by 240
        // image fills 57,600 ARGB ints.
        map.getPixels(pixels, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
        Size size = new Size(map.getWidth(), map.getHeight());

        GrayscaleImageSource source = new GrayscaleImageSource(pixels, size);

        new DecodeTask(source, new DecodeListener() {
            @Override
            public void onDecodeSucceeded(Result result, ImageSource source, Bitmap scaledImage) {
                // Only the decoded text is used, so the scaled bitmap is recycled before the toast
                // is shown.
                scaledImage.recycle();

                ToastUtil.show(PromotionQRCodeCreatorFrag.this.getContext(), "扫描结果 : " + result.getText());
            }

            @Override
            public void onDecodeFailed(ImageSource source) {
                ToastUtil.show(PromotionQRCodeCreatorFrag.this.getContext(), "onDecodeFailed!");
            }

            @Override
            public void foundPossibleResultPoint(ResultPoint resultPoint) {
            }
        }).execute();
    }
}
