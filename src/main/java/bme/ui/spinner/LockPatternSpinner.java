package bme.ui.spinner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.View;

import bme.activity.activities.BZLockPattern;

/**
 * Shows whether a lock pattern is set, never the pattern itself. A click starts drawing a new
 * pattern; the created pattern replaces the value and goes to the listener.
 */
public class LockPatternSpinner extends TextIconViewSpinner {
    private static final String ICON_LOCKED = "\uf023";
    private static final String ICON_UNLOCKED = "\uf09c";
    private static final String PATTERN_MASK = "\u2022\u2022\u2022\u2022\u2022\u2022";

    private String mLockPattern = "";
    private LockPatternSpinnerOnSelectedListener mListener;

    public LockPatternSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    public LockPatternSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeListeners();
    }

    private void initializeListeners() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getRootContext(), view);
                createLockPattern();
            }
        });
    }

    /**
     * null counts as no pattern. With callListener the listener gets the new value, e.g. "" when
     * a pattern is cleared.
     */
    public void setLockPattern(String lockPattern, boolean callListener) {
        mLockPattern = lockPattern != null ? lockPattern : "";
        if (mLockPattern.isEmpty()) {
            setIconText(ICON_UNLOCKED, 0, 0, "");
        } else {
            setIconText(ICON_LOCKED, 0, 0, PATTERN_MASK);
        }
        if (callListener && mListener != null) {
            mListener.onSelected(this, mLockPattern);
        }
    }

    public void setOnSelectedListener(LockPatternSpinnerOnSelectedListener listener) {
        mListener = listener;
    }

    /**
     * The pattern screen needs an activity to return to: the listener's context, or else the
     * view's, unwrapped down to its activity. Without one nothing starts. The created pattern
     * arrives through the result receiver; a cancelled screen changes nothing.
     */
    private void createLockPattern() {
        Context context = mListener != null ? mListener.onGetContext() : null;
        if (context == null) {
            context = getRootContext();
        }
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return;
        }
        BZLockPattern.startCreatePatternActivity((Activity) context,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == Activity.RESULT_OK) {
                            String lockPattern = BZLockPattern.getLockPattern(resultData);
                            if (lockPattern != null) {
                                setLockPattern(lockPattern, true);
                            }
                        }
                    }
                });
    }

    public interface LockPatternSpinnerOnSelectedListener {
        void onSelected(View view, String lockPattern);

        Context onGetContext();
    }
}
