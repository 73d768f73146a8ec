/*
 * A floating action button that can be dragged around its parent after a long press, while plain
 * taps still reach the button's normal click handling. It listens to its own touches: onLongClick
 * turns on drag mode; onTouch hands events to onTouchV11, which records the press point on
 * ACTION_DOWN, moves the view clamped to the parent on ACTION_MOVE, and on ACTION_UP clears drag
 * mode and tells a click from a drag by comparing total movement with CLICK_DRAG_TOLERANCE.
 */
package bme.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DraggableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener, View.OnLongClickListener {
    /**
     * Offset from the touch's raw screen position to the view's position, taken at ACTION_DOWN, so
     * the button keeps the same grab point while it moves.
     */
    private float dX;
    private float dY;
    /**
     * Set only by onLongClick and cleared on every ACTION_UP, so each drag needs a fresh long
     * press.
     */
    private boolean mDraggableMode;
    private float downRawX;
    private float downRawY;
    private final static float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the user taps the FAB, so we need to account for this.

    public DraggableFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public DraggableFloatingActionButton(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public DraggableFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The view registers itself as its own touch and long-click listener, so its handlers run
     * before FloatingActionButton's onTouchEvent.
     */
    private void init() {
        setOnTouchListener(this);
        setOnLongClickListener(this);

        mDraggableMode = false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click.
        mDraggableMode = true;
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Below ICE_CREAM_SANDWICH it returns false, so every event goes to the default
        // onTouchEvent and dragging never happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return onTouchV11(view, motionEvent);
        }
        return false;
    }

    public boolean onTouchV11(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                // Example: a view at x = 100 touched at raw x = 350 gives dX = −250; a later move
                // to raw x = 400 then places the view at 150.
                dX = view.getX() - downRawX;
                dY = view.getY() - downRawY;

                // Drag mode is normally off at a fresh press, so this returns false and the
                // default onTouchEvent runs, which is also where the long press that enables
                // dragging gets detected.
                return mDraggableMode;
            case MotionEvent.ACTION_MOVE:
                if (mDraggableMode) {
                    int viewWidth = view.getWidth();
                    int viewHeight = view.getHeight();

                    // The parent is cast to View to read its size; the clamping below limits the
                    // button to the parent's width and height.
                    View viewParent = (View) view.getParent();
                    int parentWidth = viewParent.getWidth();
                    int parentHeight = viewParent.getHeight();

                    float newX = motionEvent.getRawX() + dX;
                    newX = Math.max(0, newX); // Don't allow the FAB past the left hand side of the parent
                    newX = Math.min(parentWidth - viewWidth, newX); // Don't allow the FAB past the right hand side of the parent

                    float newY = motionEvent.getRawY() + dY;
                    newY = Math.max(0, newY); // Don't allow the FAB past the top of the parent
                    newY = Math.min(parentHeight - viewHeight, newY); // Don't allow the FAB past the bottom of the parent

                    // A zero-duration animation moves the view at once on every move event.
                    view.animate()
                            .x(newX)
                            .y(newY)
                            .setDuration(0)
                            .start();

                    return true;
                }
                // Moves before drag mode starts go to the button's own handling, which keeps the
                // pressed state and long-press timing working.
                return super.onTouchEvent(motionEvent);
            case MotionEvent.ACTION_UP:
                float upRawX = motionEvent.getRawX();
                float upRawY = motionEvent.getRawY();

                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;

                // Cleared before the click test, so the next gesture starts out of drag mode
                // whether this one was a click or a drag.
                mDraggableMode = false;

                // Example: a release 6 px right and 3 px down counts as a click and is passed on;
                // 12 px on either axis counts as a drag and is consumed, so no click fires.
                if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) { //A click
                    return super.onTouchEvent(motionEvent);
                } else { //A drag
                    return true;
                }
            default:
                return super.onTouchEvent(motionEvent);
        }
    }
}
