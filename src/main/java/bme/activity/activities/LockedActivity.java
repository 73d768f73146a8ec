package bme.activity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import biz.velrilix.budgetlib.BZApplication;
import biz.velrilix.budgetlib.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A screen guarded by the active profile's lock pattern. While the session is not logged in,
 * starting the screen opens the pattern check (BZLockPattern, request code 902); a failed or
 * cancelled check finishes the screen.
 */
public abstract class LockedActivity extends RetainActivity {

    private static final String STATE_PATTERN_REQUESTED = "lockPatternRequested";

    private BZLockPattern mLockPattern = new BZLockPattern();
    private boolean mIsStopped;
    /**
     * True from the start of a pattern check until its result arrives. The result is delivered
     * after this screen's onStart, so that onStart must not ask a second time.
     */
    private boolean mPatternRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPatternRequested = savedInstanceState.getBoolean(STATE_PATTERN_REQUESTED);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PATTERN_REQUESTED, mPatternRequested);
    }

    /**
     * Screens that may open without the pattern override this.
     */
    protected boolean lockPatternRequired() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStopped = false;

        BZApplication application = (BZApplication) getApplication();
        if (lockPatternRequired() && !mPatternRequested) {
            mLockPattern.onStart(this);
            // Still not logged in here means the pattern check was started.
            mPatternRequested = !application.getIsSessionLogged();
        } else {
            application.onStartActivity();
        }
    }

    @Override
    protected void onStop() {
        mIsStopped = true;
        mLockPattern.onStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BZLockPattern.REQ_ENTER_PATTERN) {
            mPatternRequested = false;
        }
        mLockPattern.onActivityResult(this, requestCode, resultCode, data);
    }

    public boolean getIsStopped() {
        return mIsStopped;
    }

    /**
     * Collapses the expanded bottom sheet inside view. Returns true only when one was collapsed,
     * so back can close the sheet before it closes the screen.
     */
    public boolean hideBottomSheet(View view) {
        if (view != null) {
            View sheet = view.findViewById(R.id.layout_bottom_sheet);
            if (sheet != null) {
                try {
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
                    if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    // the sheet has no bottom sheet behavior
                }
            }
        }
        return false;
    }

    public void trackEvent(String category, String action, String label, Long value) {
        ((BZApplication) getApplication()).trackEvent(category, action, label, value);
    }
}
