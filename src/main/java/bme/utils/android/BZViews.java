package bme.utils.android;

import android.graphics.Rect;
import android.view.View;

public class BZViews {
    public static boolean isViewVisible(View view, View parent) {
        Rect scrollBounds = new Rect();
        // The hit rectangle is in the parent's coordinates. getLocalVisibleRect then replaces it
        // with the parent's visible area.
        view.getHitRect(scrollBounds);

        if (parent.getLocalVisibleRect(scrollBounds)) {
            return true;
        } else {
            return false;
        }
    }
}
