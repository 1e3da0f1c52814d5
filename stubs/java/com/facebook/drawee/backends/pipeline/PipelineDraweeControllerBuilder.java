/*
 * Stand-in for Fresco's controller builder (com.facebook.fresco), which can't be used here: see README.
 */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.interfaces.DraweeController;

public class PipelineDraweeControllerBuilder {
    private Uri uri;

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /** Animations are not played by the stand-in; the first frame is shown. */
    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean autoPlay) {
        return this;
    }

    public DraweeController build() {
        final Uri built = uri;
        return new DraweeController() {
            @Override
            public Uri getUri() {
                return built;
            }
        };
    }
}
