/*
 * Hides the loading indicator view given at construction by setting it to GONE once loading
 * finishes.
 */
package com.telralor.game.ui.component;

import android.view.View;

/**
 * 页面上的加载中提示视图，加载结束后隐藏
 */
public class LoadingHelper {

    private final View loadingView;

    public LoadingHelper(View loadingView) {
        this.loadingView = loadingView;
    }

    public void hide() {
        loadingView.setVisibility(View.GONE);
    }
}
