/*
 * Base for objects that paint over a view; the context argument is ignored.
 */
package bme.ui.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public abstract class OnDrawListenner {

    public OnDrawListenner(Context context) {
    }

    public abstract void draw(Canvas canvas, View view);

}
