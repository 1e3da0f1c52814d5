/*
 * Stand-in for Fresco's DraweeController (com.facebook.fresco), which can't be used here: see README.
 * Only what the app calls: a controller holds the image URI that a SimpleDraweeView shows.
 */
package com.facebook.drawee.interfaces;

import android.net.Uri;

public interface DraweeController {
    /**
     * Not in Fresco's DraweeController; added for this stub.
     */
    Uri getUri();
}
