package com.telralor.game.qrcode.camera;

/**
 * Callback for the camera preview.
 * 相机预览回调
 */
public interface PreviewCallback {

    /**
     * Called when the preview has its frame.
     *
     * @param data the raw frame data
     * @param size the data size
     */
    void onPreviewFrame(byte[] data, Size size);

}
