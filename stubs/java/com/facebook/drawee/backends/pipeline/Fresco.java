/*
 * Stand-in for Fresco's entry point (com.facebook.fresco), which can't be used here: see README.
 */
package com.facebook.drawee.backends.pipeline;

public class Fresco {
    /**
     * Needs no Fresco.initialize, unlike Fresco.
     */
    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
