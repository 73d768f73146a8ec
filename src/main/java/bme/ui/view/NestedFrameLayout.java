/*
 * Frame layout that lets its children block parent interception during a touch until the finger
 * moves far enough sideways.
 */
package bme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class NestedFrameLayout extends FrameLayout {
    private float mXDown = 0;

    public NestedFrameLayout(Context context) {
        super(context);
    }

    public NestedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Let the parent intercept only after a horizontal move beyond the threshold.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, and their result is returned unchanged.
        boolean b = super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            // Down records the start x and falls through, so with a delta of 0 the parent is
            // blocked from the start of the touch.
            case MotionEvent.ACTION_DOWN: {
                mXDown = ev.getX();
                // fall through
            }
            case MotionEvent.ACTION_MOVE: {
                float MOVE_DELTA = 40;
                // Example: down at x=100 and a move to x=145 gives 45 > 40, so the parent may
                // intercept; at x=130 it stays blocked.
                if (Math.abs(mXDown - ev.getX()) > MOVE_DELTA) {
                    requestDisallowInterceptTouchEvent(false);
                } else {
                    requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            default: {
                // Up, cancel and any other action block the parent again.
                requestDisallowInterceptTouchEvent(true);
            }
        }
        return b;
    }
}
