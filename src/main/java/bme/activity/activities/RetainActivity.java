package bme.activity.activities;

import android.os.Bundle;
import android.os.Handler;

import biz.velrilix.budgetlib.BZApplication;

import bme.activity.dialogs.ProgressDialogHandler;

import java.util.UUID;

/**
 * Keeps a screen's state object and its progress handler across re-creation after a
 * configuration change. Both are parked in BZApplication under a tag that travels in the saved
 * instance state. A screen that supports retaining sets its content view inside
 * createRetainObject or restoreRetainObject; onCreate calls exactly one of them.
 */
public abstract class RetainActivity extends PermissionableActivity {

    private static final String STATE_RETAIN_TAG = "retainTag";
    private static final String HANDLER_SUFFIX = ".progressHandler";

    private String mRetainTag;
    private Object mRetainObject;
    private ProgressDialogHandler mProgressDialogHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BZApplication application = (BZApplication) getApplication();
        if (savedInstanceState != null) {
            mRetainTag = savedInstanceState.getString(STATE_RETAIN_TAG);
        }
        if (mRetainTag == null) {
            mRetainTag = getClass().getName() + "." + UUID.randomUUID();
        }

        // A handler left by the previous instance keeps running work and is pointed at this one,
        // which shows its dialog again while the work is in progress.
        Object handler = application.getRetainData(mRetainTag + HANDLER_SUFFIX);
        application.setRetainData(mRetainTag + HANDLER_SUFFIX, null);
        if (handler instanceof ProgressDialogHandler) {
            mProgressDialogHandler = (ProgressDialogHandler) handler;
            mProgressDialogHandler.setActivity(this);
        }

        if (isRetaingSupported()) {
            Object retained = application.getRetainData(mRetainTag);
            application.setRetainData(mRetainTag, null);
            Class<?> retainClass = getRetainObjectClass();
            if (retained != null && retainClass != null && retainClass.isInstance(retained)) {
                mRetainObject = retained;
                restoreRetainObject(retained);
            } else {
                mRetainObject = createRetainObject();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_RETAIN_TAG, mRetainTag);
    }

    @Override
    protected void onDestroy() {
        // Only a re-creation hands the state on. A finished screen leaves nothing behind.
        if (isChangingConfigurations()) {
            BZApplication application = (BZApplication) getApplication();
            if (isRetaingSupported() && mRetainObject != null) {
                beforeSaveInstance();
                application.setRetainData(mRetainTag, mRetainObject);
            }
            if (mProgressDialogHandler != null) {
                // The dialog belongs to this window; the next instance shows a new one.
                mProgressDialogHandler.dismissProgressDialog();
                application.setRetainData(mRetainTag + HANDLER_SUFFIX, mProgressDialogHandler);
            }
        }
        super.onDestroy();
    }

    /**
     * The handler progress dialogs and worker threads report to; created on first use.
     */
    public ProgressDialogHandler getProgressDialogHandler() {
        if (mProgressDialogHandler == null) {
            mProgressDialogHandler = new ProgressDialogHandler(this);
        }
        return mProgressDialogHandler;
    }

    /**
     * Same handler as getProgressDialogHandler: message 3 ends the progress, 4 passes its object
     * to refreshOnDialogComplete.
     */
    public Handler getHandler() {
        return getProgressDialogHandler();
    }

    /**
     * Receives the object of a REFRESH message once background work is done.
     */
    public void refreshOnDialogComplete(Object data) {
    }

    protected abstract boolean isRetaingSupported();

    /**
     * Builds the screen from its intent and returns the object to keep across re-creation.
     */
    protected abstract Object createRetainObject();

    /**
     * Builds the screen around an object kept from the previous instance.
     */
    protected abstract void restoreRetainObject(Object retainObject);

    /**
     * Class a kept object must have to be restored; anything else makes a fresh screen.
     */
    protected abstract Class<?> getRetainObjectClass();

    /**
     * Detaches views from the kept object before the old instance goes away.
     */
    protected abstract void beforeSaveInstance();
}
