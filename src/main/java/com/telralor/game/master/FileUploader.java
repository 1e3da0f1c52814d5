/*
 * Sends one or more local files plus form parameters to url as a multipart POST. Files and their
 * field names are held in two parallel lists filled by addFile or addFileWithField. start
 * validates each file, recompresses ones above the size limit, builds the form with user, common
 * and sign params, and posts it asynchronously. The uploading, success, message and httpCode
 * fields are shared between start, the HTTP callbacks and notifyFinished, which reports the
 * outcome to the listener.
 */
package com.telralor.game.master;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.HttpUtil;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.image.ImageCompressor;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 上传文件到服务器
 */
public class FileUploader {
    private UploadListener listener;
    private ArrayList<String> filePaths;
    private ArrayList<String> fieldNames;
    private boolean success = false;
    private String url;
    private ParamList params;
    private boolean includeUserParams;
    private String message = "";
    private boolean uploading = false;
    private int httpCode = 0;

    /**
     * -1 disables shrinking; setMaxImageSize sets a byte limit.
     */
    private int maxFileSize = -1;

    public interface UploadListener {
        void onUploadFinished(Object sender, boolean success, String message);

        boolean isActive();
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public FileUploader() {
        this.filePaths = new ArrayList<String>();
        this.fieldNames = new ArrayList<String>();
        this.params = new ParamList();
        this.includeUserParams = true;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean addFile(String filePath) {
        return addFileWithField(filePath, "userfile");
    }

    public boolean addFileWithField(String filePath, String filed) {
        if (filePath == null) {
            return false;
        }

        int count = this.fieldNames.size();
        for (int i = 0; i < count; ++i) {
            if (this.fieldNames.get(i).equals(filed)) {
                return false;
            }
        }


        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }
        this.filePaths.add(filePath);
        this.fieldNames.add(filed);
        return true;
    }

    public void addParam(String key, String value) {
        this.params.addParam(key, value);
    }

    public void setIncludeUserParams(boolean include) {
        this.includeUserParams = include;
    }

    public void start() {
        // Blocks a second upload until notifyFinished has cleared the flag.
        if (uploading) {
            return;
        }

        uploading = true;
        success = false;
        doUpload();
    }

    /**
     * A null listener keeps the one set earlier.
     */
    public void startWithListener(UploadListener listener) {
        if (listener != null) {
            this.listener = listener;
        }

        this.start();
    }

    private void notifyFinished() {
        uploading = false;
        if (listener != null && listener.isActive()) {
            // A failure with no explanatory text gets a status-based message, e.g. "upload failed,
            // httpcode : 500", or code 0 if no response was seen.
            if (!success && message.isEmpty()) {
                message = "upload failed, httpcode : " + httpCode;
            }
            listener.onUploadFinished(this, success, message);
        }
    }

    private void doUpload() {
        int count = filePaths.size();
        ArrayList<File> files = new ArrayList<File>();
        // Every file is checked before any network work. The first missing, empty or unshrinkable
        // file ends the upload with a message, and nothing is sent.
        for (int i = 0; i < count; ++i) {
            String oriFilePath = this.filePaths.get(i);
            File file = new File(oriFilePath);

            boolean exists = file.exists();
            long length = file.length();
            if (!exists || length == 0) {
                message = "文件不存在或者为大小为0!";
                notifyFinished();
                return;
            }

            // 压缩图片
            file = shrinkIfNeeded(file, oriFilePath);
            if (file == null) {
                message = "文件大小不符合要求!";
                notifyFinished();
                return;
            }

            files.add(file);
        }

        MultipartBuilder multipartBuilder = createMultipartBuilder();
        // Null means user params were required but nobody is logged in, so the upload fails with
        // the default status message.
        if (multipartBuilder == null) {
            notifyFinished();
            return;
        }

        MediaType fileMediaType = MediaType.parse("application/octet-stream");
        count = files.size();
        // files was filled in the same order as fieldNames, so index i pairs each file with its
        // field.
        for (int i = 0; i < count; ++i) {
            File file = files.get(i);
            RequestBody fileBody = RequestBody.create(fileMediaType, file);
            multipartBuilder.addFormDataPart(this.fieldNames.get(i), file.getName(), fileBody);
        }

        RequestBody uploadBody = multipartBuilder.build();
        Request request = new Request.Builder().url(url).post(uploadBody).build();
        // Only onFailure and onFinished call notifyFinished. onResponse just records the code, the
        // body text as message, and the success flag.
        HttpUtil.AsyncRequest.send(GameApp.getInstance(), request, new HttpUtil.AsyncRequest.Callback() {
            @Override
            public void onFailure(Request aRequest) {
                notifyFinished();
            }

            @Override
            public void onFinished(Response aResponse) {
                notifyFinished();
            }

            @Override
            public void onResponse(Response response) {
                httpCode = response.code();
                if (httpCode == 200) {
                    try {
                        // On 200 the body replaces message, so the listener receives the server's
                        // reply whether or not ResponseUtil judges it a success.
                        message = response.body().string();
                        success = ResponseUtil.isSuccess((JSONObject) null, message);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private MultipartBuilder createMultipartBuilder() {
        // When user params are required and no user is logged in, no builder is returned;
        // otherwise accid and sid join the form.
        if (this.includeUserParams) {
            CouponHelper loginHelper = GameApp.getLoginManager(null);
            if (loginHelper.getLoginState() != CouponHelper.LOGIN_STATE_VALUE.LOGIN) {
                return null;
            } else {
                UserInfo user2 = GameApp.getAccountManager(null).getUserInfo();
                params.addParam("accid", user2.getAccId());
                params.addParam("sid", user2.getSid());
            }
        }

        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // Common params go in first and the sign param last, so addSignParam sees the full list;
        // each pair then becomes a text form field.
        ApiClient.addCommonParams(params);
        ApiClient.addSignParam(params);
        for (NameValuePair pair : params) {
            builder.addFormDataPart(pair.getName(), pair.getValue());
        }
        return builder;
    }

    public void setMaxImageSize(int maxSize) {
        maxFileSize = maxSize;
    }

    private File shrinkIfNeeded(File file, String oriFilePath) {
        if (!file.exists()) {
            return null;
        }

        // Files at or under the limit are sent unchanged. For example, with a limit of 200000, a
        // 150000-byte file is returned as is.
        if (maxFileSize == -1 || file.length() <= maxFileSize) {
            return file;
        }

        String outDir = GameApp.getDataPath("/tmp");
        String outName = file.getName();
        // Only the last extension is replaced: "photo.large.png" becomes "photo.large.jpg". A name
        // starting with a dot, like ".cover", keeps its text and becomes ".cover.jpg".
        int pos = outName.lastIndexOf(".");
        if(pos > 0) {
            outName = outName.substring(0, pos);
        }
        outName = outName + ".jpg";
        String filename = outDir + "/" + outName;

        File tmp = new File(filename);
        // A leftover output from an earlier run is removed before compressing into it.
        if(tmp.exists()) {
            tmp.delete();
        }
        String path = file.getAbsolutePath();
        // The compressor reads the original path rather than the File passed in, and a false
        // result makes doUpload abort the upload.
        boolean ret = ImageCompressor.compress(oriFilePath, filename, 512);
        if (!ret) {
            return null;
        } else {
            file = new File(filename);
            long len = file.length();
            return file;
        }
    }
}
