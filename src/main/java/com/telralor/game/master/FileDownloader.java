/*
 * Downloads one URL to a local path: start clears any existing file, then the body is streamed
 * into a sibling ".tmp" file. The temp file is renamed onto the target only after a complete 200
 * response. The running, success and httpCode fields are shared by start, the HTTP callbacks and
 * notifyFinished, which clears running and reports to the listener. setUrl, setFilePath and
 * setListener are expected before start, and a nested DelayedAsyncTask subclass holds an
 * equivalent Apache HttpClient transfer.
 */
package com.telralor.game.master;

import android.content.Context;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.HttpUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 单个文件的下载
 */
public class FileDownloader {
    private boolean success = false;
    private String url;
    private String filePath;
    private boolean running = false;
    private int httpCode = 0;

    private DownloadListener listener;

    public interface DownloadListener {
        void onFinished(Object sender, boolean success, String message);

        boolean isActive();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * A second start while a download is in flight returns without doing anything.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        success = false;

        // filePath must be set before start, since new File(null) throws NullPointerException.
        File file = new File(filePath);
        if (file.exists()) {
            // 删除原来的文件
            file.delete();
        }

        startDownload();
    }

    /**
     * The message carries the last status code, e.g. "http code : 404", and the code stays 0 when
     * no response was received.
     */
    private void notifyFinished() {
        running = false;
        if (listener != null && listener.isActive()) {
            listener.onFinished(this, success, "http code : " + httpCode);
        }
    }

    /**
     * Alternative transfer built on DelayedAsyncTask: doWork runs off the UI thread, and
     * deliverResult calls notifyFinished back on it.
     */
    class DownloadTask extends DelayedAsyncTask {
        public DownloadTask(Context context) {
            super(context);
        }

        @Override
        protected void doWork() {
            String realUrl = url;
            HttpGet get = new HttpGet(realUrl);

            // If the temp file cannot be opened, nothing is fetched and success stays false.
            String filepathTmp = filePath + ".tmp";
            File fileTmp = new File(filepathTmp);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileTmp);
            } catch (FileNotFoundException e) {
            }

            if (out != null) {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(get);
                    StatusLine status = response.getStatusLine();
                    int code = status.getStatusCode();
                    if (code == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream is = entity.getContent();
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = is.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        success = true;
                    }
                    // httpCode is recorded for any status, but success is set only for 200.
                    httpCode = code;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                    // The stream is closed before renaming so the temp file is complete when it
                    // moves to filePath; on failure the partial temp file is deleted instead.
                    if (success) {
                        fileTmp.renameTo(new File(filePath));
                    } else {
                        fileTmp.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void deliverResult(Void aVoid) {
            super.deliverResult(aVoid);
            notifyFinished();
        }
    }

    private void startDownload() {
        // A null or empty url reports failure at once, since start already reset success to false.
        if (url == null || url.length() == 0) {
            notifyFinished();
            return;
        }

        Request request = new Request.Builder().url(url).build();
        // onResponse does not call notifyFinished itself, so the listener is told only through
        // onFailure or onFinished.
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
                FileOutputStream out = null;
                InputStream is = null;
                File fileTmp = null;

                // Non-200 responses write nothing and leave success false.
                httpCode = response.code();

                if (httpCode == 200) {
                    byte[] buffer = new byte[2048];
                    try {
                        String filepathTmp = filePath + ".tmp";
                        fileTmp = new File(filepathTmp);

                        is = response.body().byteStream();
                        out = new FileOutputStream(fileTmp);
                        while (true) {
                            int len = is.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            out.write(buffer, 0, len);
                        }
                        // success turns true only after the whole body was copied and flushed. A
                        // read or write IOException leaves it false, so the finally block deletes
                        // the partial temp file.
                        out.flush();
                        success = true;
                    } catch (IOException e) {
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        // Streams are closed before the rename or delete so the temp file is no
                        // longer open when it is moved or removed.
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (success) {
                                fileTmp.renameTo(new File(filePath));
                            } else {
                                fileTmp.delete();
                            }
                        } catch (IOException e) {
                        }
                    }
                }

            }
        });
    }
}
