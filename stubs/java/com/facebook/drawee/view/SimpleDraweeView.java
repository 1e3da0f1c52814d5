/*
 * Stand-in for Fresco's SimpleDraweeView (com.facebook.fresco), which can't be used here: see README.
 * An ImageView that shows the controller's URI: "res://<package>/<id>" as that drawable, other URIs
 * through ImageView.setImageURI.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView {

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the image at once; Fresco loads it in the background.
     */
    public void setController(DraweeController controller) {
        Uri uri = controller == null ? null : controller.getUri();
        if (uri == null) {
            setImageDrawable(null);
        } else if ("res".equals(uri.getScheme())) {
            setImageResource(Integer.parseInt(uri.getLastPathSegment()));
        } else {
            setImageURI(uri);
        }
    }
}
