/*
 * Base type for objects that paint extra content onto a given view's canvas; the constructor does
 * not keep its context.
 */
package bme.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public abstract class OnDrawListenner {
    public OnDrawListenner(Context context) {
    }

    public abstract void draw(Canvas c, View v);
}
