package bme.utils.android;

import android.graphics.Rect;
import android.view.View;

public class BZViews {
    public static boolean isViewVisible(View view, View parent) {
        Rect scrollBounds = new Rect();
        // The hit rectangle is in the parent's coordinates. getLocalVisibleRect fills a separate
        // rectangle with the parent's visible area, which is then tested against it.
        view.getHitRect(scrollBounds);
        Rect parentBounds = new Rect();

        if (parent.getLocalVisibleRect(parentBounds) && Rect.intersects(parentBounds, scrollBounds)) {
            return true;
        } else {
            return false;
        }
    }
}
