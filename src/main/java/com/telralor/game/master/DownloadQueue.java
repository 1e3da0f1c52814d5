/*
 * Downloads a list of files one after another, starting each FileDownloader only when the previous
 * one reports back. Its own listener is notified once the list is exhausted or after reset was
 * called.
 */
package com.telralor.game.master;

import java.util.ArrayList;

/**
 * 下载队列
 */
public class DownloadQueue implements FileDownloader.DownloadListener {
    private ArrayList<FileDownloader> tasks = new ArrayList<>();
    private FileDownloader.DownloadListener listener;
    private boolean idle = true;
    private int currentIndex = 0;

    public DownloadQueue() {
    }

    public void enqueue(String imageUrl, String localFilePath) {
        FileDownloader task = new FileDownloader();
        task.setListener(this);
        task.setUrl(imageUrl);
        task.setFilePath(localFilePath);
        tasks.add(task);
    }

    /**
     * With no tasks nothing starts, so the listener is never called and idle stays false.
     */
    public void start() {
        idle = false;
        currentIndex = 0;
        if (tasks.size() > 0) {
            tasks.get(0).start();
        }
    }

    public void reset() {
        idle = true;
    }

    public void setListener(FileDownloader.DownloadListener l) {
        listener = l;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onFinished(Object sender, boolean success, String message) {
        // Each task's own success flag is ignored, and the listener always receives true with an
        // empty message. After reset, the next finished task ends the chain.
        ++currentIndex;
        if (currentIndex == tasks.size()) {
            idle = true;
        }
        if (idle) {
            if (listener != null && listener.isActive()) {
                listener.onFinished(this, true, "");
            }
        } else {
            tasks.get(currentIndex).start();
        }
    }

}
