package com.telralor.game.qrcode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Wraps the back camera for the QR scanner: opens it on the activity's surface, shows the
 * preview, hands out one preview frame per requestPreviewFrame() and switches the torch.
 * 相机管理: 打开/关闭相机, 预览, 单帧回调, 闪光灯
 */
public class CameraManager {
    private static final Logger LOG = Logger.getLogger(CameraManager.class);

    // Preview sizes above this area are not used; decoding a frame that large takes too long.
    private static final int MAX_PREVIEW_AREA = 1920 * 1080;

    private final Context context;
    private Camera camera;
    /**
     * Stays -1 until openCamera picks a camera.
     */
    private int cameraId = -1;
    private SurfaceHolder surfaceHolder;
    private PreviewCallback previewCallback;
    private Size previewSize;
    // Degrees the preview is turned clockwise to show upright on the display.
    private int displayOrientation = 0;
    /**
     * Guards startPreview and stopPreview so that repeated calls reach the camera only once.
     */
    private boolean previewing = false;

    public CameraManager(Context context) {
        this.context = context;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    /**
     * Opens the back camera (or the first camera when there is no back one) and binds it to the
     * surface holder. Returns false when no camera can be opened, e.g. the permission is denied.
     */
    public boolean openCamera() {
        // When the camera is already open, this returns true without reapplying parameters or
        // rebinding the surface.
        if (camera != null) {
            return true;
        }
        try {
            int count = Camera.getNumberOfCameras();
            if (count == 0) {
                return false;
            }
            // Falls back to camera 0 when no back-facing camera exists.
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            if (camera == null) {
                return false;
            }

            // Re-read for the chosen id, because after the loop info holds the last camera
            // inspected when none was back-facing.
            Camera.getCameraInfo(cameraId, info);
            displayOrientation = calculateDisplayOrientation(info);
            camera.setDisplayOrientation(displayOrientation);

            Camera.Parameters parameters = camera.getParameters();
            // best is null when every size exceeds MAX_PREVIEW_AREA; the camera's current size is
            // kept then.
            Camera.Size best = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);

            // Read back after setParameters so that previewSize is the size the camera actually
            // uses, which the crop math and frame callbacks rely on.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewSize = new Size(size.width, size.height);

            // Without a holder at this point the camera opens with no display, and a later
            // setSurfaceHolder only stores the holder.
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            return true;
        } catch (IOException e) {
            LOG.error("openCamera: setPreviewDisplay failed", e);
        } catch (RuntimeException e) {
            LOG.error("openCamera failed", e);
        }
        // Any failure releases a half-opened camera and leaves camera null, so the next openCamera
        // starts over.
        closeCamera();
        return false;
    }

    public void closeCamera() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean hasFlash() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnOnFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnOffFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        // On devices without a torch mode the request is dropped, so turnOffFlash does nothing
        // there as well.
        if (camera == null || !hasFlash()) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot callback so that no frame is delivered after the preview
            // stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Asks for the next preview frame; it reaches the PreviewCallback once, with the preview
     * size. Nothing happens while the preview is stopped.
     */
    public void requestPreviewFrame() {
        if (camera == null || !previewing) {
            return;
        }
        // The camera calls this for a single frame only; each further frame needs another
        // requestPreviewFrame. The callback gets a new Size, not the stored previewSize.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (previewCallback != null && data != null && previewSize != null) {
                    previewCallback.onPreviewFrame(data, new Size(previewSize));
                }
            }
        });
    }

    /**
     * Maps a rectangle of the preview surface (view coordinates) to the matching rectangle of
     * the raw preview frame, undoing the display rotation, and keeps it inside the frame.
     */
    public Rect calculateCropRect(Rect frameRect) {
        // Before the camera has opened, or with no surface, a copy of the view rectangle is
        // returned unmapped.
        if (previewSize == null || surfaceHolder == null) {
            return new Rect(frameRect);
        }
        Rect surface = surfaceHolder.getSurfaceFrame();
        int sw = surface.width();
        int sh = surface.height();
        int pw = previewSize.width;
        int ph = previewSize.height;
        // A surface with no size yet yields the whole frame.
        if (sw <= 0 || sh <= 0) {
            return new Rect(0, 0, pw, ph);
        }

        Rect crop = new Rect();
        // Integer math multiplies before dividing, and the results truncate. For example, at 90
        // degrees with a 1080×1920 surface, a 1920×1080 preview and view rect
        // (240,660)-(840,1260), the crop is left 660, right 1260, top 240, bottom 840.
        switch (displayOrientation) {
            case 90:
                // view x runs along the frame's -y, view y along the frame's x
                crop.left = frameRect.top * pw / sh;
                crop.right = frameRect.bottom * pw / sh;
                crop.top = (sw - frameRect.right) * ph / sw;
                crop.bottom = (sw - frameRect.left) * ph / sw;
                break;
            case 180:
                crop.left = (sw - frameRect.right) * pw / sw;
                crop.right = (sw - frameRect.left) * pw / sw;
                crop.top = (sh - frameRect.bottom) * ph / sh;
                crop.bottom = (sh - frameRect.top) * ph / sh;
                break;
            case 270:
                crop.left = (sh - frameRect.bottom) * pw / sh;
                crop.right = (sh - frameRect.top) * pw / sh;
                crop.top = frameRect.left * ph / sw;
                crop.bottom = frameRect.right * ph / sw;
                break;
            default:
                crop.left = frameRect.left * pw / sw;
                crop.right = frameRect.right * pw / sw;
                crop.top = frameRect.top * ph / sh;
                crop.bottom = frameRect.bottom * ph / sh;
                break;
        }
        // Clipped to the frame. When there is no overlap or the result is empty, the whole frame
        // is used, so callers always get a non-empty area.
        if (!crop.intersect(0, 0, pw, ph) || crop.isEmpty()) {
            crop.set(0, 0, pw, ph);
        }
        return crop;
    }

    /**
     * For example, a back camera mounted at 90 gives 90 on a display at rotation 0 and 0 on a
     * display at rotation 90. A front camera mounted at 270 gives 90 at rotation 0, because its
     * result is mirrored.
     */
    private int calculateDisplayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The largest size not above MAX_PREVIEW_AREA; null when the camera lists none.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            int area = size.width * size.height;
            if (area > MAX_PREVIEW_AREA) {
                continue;
            }
            // Ties in area keep the size listed first. With the 1920×1080 limit, 1920×1080 is
            // taken and 2560×1440 is skipped.
            if (best == null || area > best.width * best.height) {
                best = size;
            }
        }
        return best;
    }
}
