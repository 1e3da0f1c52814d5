/*
 * ImageView that decodes images on a shared pool of three daemon threads, can keep results in a
 * shared LRU cache of 8 MB, and sets the bitmap on the main thread only if the view still wants
 * that address. loadImage records the requested address first, so when several loads overlap the
 * latest call wins. With an array from setUris, the view can draw a count badge, and after
 * bindFragment with previewOnClick a click opens a full-screen paging preview.
 */
package com.telralor.game.ui.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步加载图片的 ImageView：图片可以是网址、file:// / content:// 地址或本地路径。
 * 设置了一组图片（setUris）时可显示张数，并可点击全屏预览。
 */
public class LoadingImageView extends ImageView {
    private static final Logger LOG = Logger.getLogger(LoadingImageView.class);

    /** 解码时图片长边的上限 */
    private static final int MAX_SIZE = 1024;

    /**
     * Shared by all instances: at most three decodes run at once and further requests wait in the
     * queue. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService loader = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "LoadingImageView");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Decoded bitmaps come back through this handler, because the view may only be changed on the
     * main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The limit is in bytes because sizeOf returns each bitmap's byte count. For example, a
     * 1024x768 bitmap at 4 bytes per pixel takes 3,145,728 bytes, so two such bitmaps fit.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Starts empty rather than null, so getUri and the address check when a load finishes never
     * see null.
     */
    private String uri = "";
    /**
     * Also gives the start index of the preview and the number shown in the badge.
     */
    private String[] uris;
    /**
     * When set, loads that finish after this page is no longer added are dropped.
     */
    private Fragment owner;
    private boolean previewOnClick = false;
    private boolean showCountInfo = false;
    /**
     * Created on the first badge draw and reused on later draws.
     */
    private Paint countPaint;

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 绑定所在页面：页面离开后才返回的图片不再显示。previewOnClick 为 true 且没有设置点击监听时，
     * 点击图片全屏预览 setUris 的所有图片。
     */
    public void bindFragment(Fragment owner, boolean previewOnClick) {
        this.owner = owner;
        this.previewOnClick = previewOnClick;
        if (previewOnClick) {
            // Made clickable so that performClick runs even when no click listener is set.
            setClickable(true);
        }
    }

    /**
     * 是否在图片右下角显示张数
     */
    public void setShowCountInfo(boolean show) {
        this.showCountInfo = show;
        // Redraws so the badge appears or disappears at once.
        invalidate();
    }

    public void setUris(String[] uris) {
        this.uris = uris;
        // Redraws because the badge text depends on the array length.
        invalidate();
    }

    /**
     * 当前显示（或正在加载）的图片地址，没有时为 ""
     */
    public String getUri() {
        return uri;
    }

    /**
     * 加载并显示一张图片；cache 为 true 时解码后的图片留在内存里，再次加载同一地址时直接显示
     */
    public void loadImage(final String imageUri, final boolean cache) {
        // The address is recorded before any early return, so a pending load for an older address
        // is dropped when it finishes.
        this.uri = imageUri == null ? "" : imageUri;
        // A null or empty address keeps the current bitmap on screen.
        if (this.uri.length() == 0) {
            return;
        }
        if (cache) {
            // A cache hit is shown at once, without going through the thread pool.
            Bitmap cached = memoryCache.get(this.uri);
            if (cached != null) {
                setImageBitmap(cached);
                return;
            }
        }
        // decode only needs the application Context, to reach the ContentResolver.
        final Context appContext = getContext().getApplicationContext();
        // A final copy of the address this call asked for; the worker compares it with uri, which
        // may change in the meantime.
        final String requested = this.uri;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(appContext, requested);
                if (bitmap == null) {
                    // The failure is already logged in decode, and the view keeps its previous
                    // image.
                    return;
                }
                if (cache) {
                    // LruCache methods are synchronized, so puts from pool threads and gets on the
                    // main thread can happen at the same time.
                    memoryCache.put(requested, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 期间换了图片或页面已离开时丢弃
                        if (!requested.equals(uri) || (owner != null && !owner.isAdded())) {
                            return;
                        }
                        setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap decode(Context context, String imageUri) {
        try {
            // The whole image is read into memory so that it can be decoded twice: once for its
            // size and once for its pixels.
            byte[] data = readAll(context, imageUri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in. If the data
            // is not an image they stay -1, and the loop below ends with a sample of 1.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            // Doubles the sample until both sides fit within MAX_SIZE. For example, 4000x3000
            // gives 2000 at sample 2 and 1000 at sample 4, so the result is about 1000x750.
            while (bounds.outWidth / sample > MAX_SIZE || bounds.outHeight / sample > MAX_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // decodeByteArray returns null for data it cannot decode instead of throwing.
            if (bitmap == null) {
                LOG.warn("can't decode image " + imageUri);
            }
            return bitmap;
        } catch (IOException e) {
            // Network and file errors end here and return null, so the view shows nothing new.
            LOG.warn("can't load image " + imageUri, e);
            return null;
        }
    }

    private static byte[] readAll(Context context, String imageUri) throws IOException {
        InputStream in;
        HttpURLConnection conn = null;
        if (imageUri.startsWith("http://") || imageUri.startsWith("https://")) {
            conn = (HttpURLConnection) new URL(imageUri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            in = conn.getInputStream();
        } else if (imageUri.startsWith("content://") || imageUri.startsWith("android.resource://")) {
            in = context.getContentResolver().openInputStream(Uri.parse(imageUri));
        } else {
            in = new FileInputStream(imageUri.startsWith("file://") ? imageUri.substring(7) : imageUri);
        }
        // Closing in finally releases the stream, and the connection for web addresses, even when
        // reading fails.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read blocks until data arrives, so with a non-empty buffer it returns bytes read or
            // -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public boolean performClick() {
        // The preview replaces the normal click only when a page is bound, previewOnClick is on,
        // no click listener is set and there are images to show.
        if (previewOnClick && owner != null && !hasOnClickListeners() && uris != null && uris.length > 0) {
            // super.performClick still runs, for the click sound and the accessibility event.
            super.performClick();
            // Starts at the current address; if that address is not in the array, indexOf gives -1
            // and max turns it into 0.
            showPreview(owner, uris, Math.max(0, Arrays.asList(uris).indexOf(uri)), false);
            return true;
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The badge is drawn only for two or more images.
        if (!showCountInfo || uris == null || uris.length <= 1) {
            return;
        }
        if (countPaint == null) {
            countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // 12sp converted to pixels with scaledDensity, so the badge follows the user's font
            // size setting.
            countPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        }
        String text = "共" + uris.length + "张";
        // Padding is a third of the text size; for example, at scaledDensity 3 the text is 36 px
        // and the padding 12 px.
        float pad = countPaint.getTextSize() / 3;
        float textWidth = countPaint.measureText(text);
        float right = getWidth() - pad;
        float bottom = getHeight() - pad;
        countPaint.setColor(0x99000000);
        // A translucent black box wide enough for the text plus padding on both sides, inset by
        // pad from the bottom-right corner.
        canvas.drawRect(right - textWidth - 2 * pad, bottom - countPaint.getTextSize() - 2 * pad, right, bottom, countPaint);
        countPaint.setColor(Color.WHITE);
        // The baseline is raised by the descent so that letters with descenders stay inside the
        // box.
        canvas.drawText(text, right - textWidth - pad, bottom - pad - countPaint.descent(), countPaint);
    }

    /**
     * 全屏预览一组图片，从第 index 张开始，左右滑动翻页，点击图片关闭。cache 同 loadImage。
     */
    public static void showPreview(Fragment owner, final String[] imageUris, int index, final boolean cache) {
        Context context = owner.getActivity();
        // Nothing opens if the page has no Activity or there are no images.
        if (context == null || imageUris == null || imageUris.length == 0) {
            return;
        }
        // The full-screen black theme without a title bar leaves only the pager on screen.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUris.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LoadingImageView page = new LoadingImageView(container.getContext());
                // FIT_CENTER keeps each image's aspect ratio in the preview.
                page.setScaleType(ScaleType.FIT_CENTER);
                page.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Preview pages are not bound to a Fragment, so their loads are dropped only when
                // the page's address changes.
                page.loadImage(imageUris[position], cache);
                container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Clamps the start index into range; for example, index 5 with 3 images opens the last
        // image, index 2.
        pager.setCurrentItem(Math.min(Math.max(index, 0), imageUris.length - 1));
        dialog.setContentView(pager);
        dialog.show();
    }
}
