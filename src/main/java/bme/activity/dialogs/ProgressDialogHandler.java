/*
 * Drives a modal progress dialog for background work. Worker code posts messages to this Handler,
 * and handleMessage applies them on the handler's thread: it updates the stored max, progress and
 * message, and shows or dismisses the dialog. startProgressDialog builds the dialog lazily from
 * the stored state, so a value set before the dialog exists is applied when it first appears.
 * mProgressRunning stays true from the first startProgressDialog call until PROGRESS_END, which
 * lets setActivity show the dialog again for a replacement activity. Other message codes show a
 * toast or an indefinite snackbar, or ask the activity to refresh.
 */
package bme.activity.dialogs;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;

import com.google.android.material.snackbar.Snackbar;

public class ProgressDialogHandler extends Handler{
    private RetainActivity mActivity;

    /**
     * Message codes for handleMessage, each with its own msg.obj type: an Integer for
     * PROGRESS_MAX, PROGRESS_VAL and PROGRESS_ADD_STEP, a string resource id for PROGRESS_TOAST, a
     * String for PROGRESS_MESSAGE and PROGRESS_SNACK_ERROR_MESSAGE, and any object for
     * PROGRESS_REFRESH, which hands it to the activity.
     */
    public static final int PROGRESS_MAX = 1;
    public static final int PROGRESS_VAL = 2;
    public static final int PROGRESS_END = 3;
    public static final int PROGRESS_REFRESH = 4;
    public static final int PROGRESS_TOAST = 5;
    public static final int PROGRESS_MESSAGE = 6;
    public static final int PROGRESS_SNACK_ERROR_MESSAGE = 7;
    public static final int PROGRESS_ADD_STEP = 8;
    /**
     * Cached dialog, null until startProgressDialog first builds it and null again after a dismiss
     * succeeds, so the next start creates a new instance in the current indeterminate mode.
     */
    private ProgressDialog mProgressDialog;
    private CharSequence mDialogMessage;

    private int mMax;
    private int mProgress;
    /**
     * Read only when a dialog is created, so a dialog that already exists keeps its kind until it
     * is dismissed and rebuilt.
     */
    private boolean mDialogIndeterminate;
    private boolean mProgressRunning;

    public ProgressDialogHandler(RetainActivity activity){
        super();
        this.mActivity = activity;
        mMax = 0;
        mProgress = 0;
        mDialogIndeterminate = false;
    }

    /**
     * When the activity changes while work is running, startProgressDialog is called again; it
     * reuses mProgressDialog and only shows it if it is not already showing.
     */
    public void setActivity(RetainActivity activity){
        if (mActivity != activity) {
            mActivity = activity;
            // Re-show the dialog for the new activity if work is still in progress
            if (mProgressRunning) {
                startProgressDialog();
            }
        }
    }

    public void setDialogIndeterminate(boolean indeterminate){
        mDialogIndeterminate = indeterminate;
    }

    public boolean getDialogIndeterminate(){
        return mDialogIndeterminate;
    }

    public void setDialogMessage(CharSequence message){
        mDialogMessage = message;
    }

    public void setDialogMax(int max){
        mMax = max;
    }

    public void setDialogProgress(int newProgress){
        mProgress = newProgress;
    }

    public CharSequence getDialogMessage(){
        return mDialogMessage;
    }
    /**
     * The indeterminate mode uses a plain ProgressDialog; otherwise a HorizontalProgressDialog is
     * made, to which startProgressDialog applies progress and max.
     */
    private ProgressDialog getDialogInstance(){
        RetainActivity activity = mActivity;
        return mDialogIndeterminate ? new ProgressDialog(activity) : new HorizontalProgressDialog(activity);
    }

    /**
     * Returns the one cached dialog. On the first call it creates and shows it with the stored
     * title, message and mode, plus progress and max when determinate. Later calls only apply
     * progress and max again and re-show it when hidden. The cases in handleMessage rely on this
     * non-null return, and the dialog is not cancelable, so the user cannot close it while work
     * runs.
     */
    public ProgressDialog startProgressDialog(){
        ProgressDialog progressDialog = mProgressDialog;
        if (progressDialog == null){
            progressDialog = getDialogInstance();
            progressDialog.setTitle(R.string.message_wait);
            CharSequence message = mDialogMessage;
            if (message != null)
                progressDialog.setMessage(message);
            progressDialog.setIndeterminate(mDialogIndeterminate);
            progressDialog.setCancelable(false);
            if (!mDialogIndeterminate){
                progressDialog.setProgress(mProgress);
                progressDialog.setMax(mMax);
            }
            progressDialog.show();
            mProgressDialog = progressDialog;
        } else {
            if (!progressDialog.isShowing()){
                progressDialog.setProgress(mProgress);
                progressDialog.setMax(mMax);
                progressDialog.show();
            }
        }

        // Only PROGRESS_END clears this flag; until then setActivity will show the dialog again.
        if (!mProgressRunning)
            mProgressRunning = true;

        return mProgressDialog;
    }

    /**
     * The dialog is dismissed and its reference dropped only when it is showing and the activity
     * is present and not finishing; in every other case both are left as they are.
     */
    public void dismissProgressDialog(){
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            if (mActivity == null || mActivity.isFinishing()){
            } else {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PROGRESS_MAX:
                // A new maximum restarts the count, e.g. max 50 after a finished run of 30 shows 0
                // of 50.
                mProgress = 0;
                mMax = (int) msg.obj;
                ProgressDialog progressDialog = startProgressDialog();
                progressDialog.setProgress(mProgress);
                progressDialog.setMax(mMax);

                break;
            case PROGRESS_VAL:
                mProgress = (int) msg.obj;
                startProgressDialog().setProgress(mProgress);
                break;
            case PROGRESS_END:
                dismissProgressDialog();
                // Reset so the next run starts from 0 of 0, and clear the running flag so
                // setActivity no longer shows the dialog again.
                mProgress = 0;
                mMax = 0;
                mProgressRunning = false;
                break;
            case PROGRESS_REFRESH:
                // Requires mActivity to be set; msg.obj is passed through unchanged.
                mActivity.refreshOnDialogComplete(msg.obj);
                break;
            case PROGRESS_TOAST:
                // msg.obj is cast to Integer and used as a string resource id, so posting a String
                // with this code fails the cast.
                Toast toast = Toast.makeText(mActivity, (Integer) msg.obj, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            case PROGRESS_MESSAGE:
                String message = (String) msg.obj;
                startProgressDialog().setMessage(message);
                break;
            case PROGRESS_SNACK_ERROR_MESSAGE:
                // The snackbar has indefinite length, so the error stays until the user taps OK,
                // which dismisses it.
                final Snackbar snackBar = Snackbar.make(mActivity.findViewById(android.R.id.content), (String) msg.obj, Snackbar.LENGTH_INDEFINITE);
                snackBar.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackBar.dismiss();
                    }
                });
                snackBar.show();
                break;
            case PROGRESS_ADD_STEP:
                // Adds to the current value, e.g. progress 10 plus step 5 shows 15; the sum is not
                // compared with mMax.
                int step = (int) msg.obj;
                mProgress += step;
                startProgressDialog().setProgress(mProgress);
                break;
        }
    }

    public boolean getProgressRunning(){
        return mProgressRunning;
    }
}
