/*
 * A bottom sheet dialog that wraps any content view in a shared container layout with an optional
 * title and one action button. Callers set the title, button text and button listener, then call
 * setContentView, which builds the container and hands it to the base bottom sheet. Title and
 * button text are read only inside setContentView, so they must be set before it; the listener is
 * read on each click, so it can be set at any time.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Only the container is passed to the superclass; the caller's view sits inside its content frame.
 */
public class BaseBottomSheetDialog extends BottomSheetDialog {

    private CharSequence mTitle;
    /**
     * Zero (the default) means no custom text, so the button falls back to the platform "OK"
     * string.
     */
    private int mButtonTextResourceId;

    /**
     * Kept so setContentView can get a LayoutInflater for the container layout.
     */
    private Context mContext;

    private View.OnClickListener mButtonListener;

    public BaseBottomSheetDialog(Context context) {
        super(context);
        mContext = context;
    }

    public BaseBottomSheetDialog(Context context, int themeId) {
        super(context, themeId);
        mContext = context;
    }

    protected BaseBottomSheetDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    public void setContentView(View view) {
        // Inflated with no parent, so the container's root layout parameters are not applied until
        // the superclass attaches it.
        final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_bottomsheet_content_container, null, false);

        Button buttonAction = dialogView.findViewById(R.id.dialog_action);

        // настраиваем кнопку
        if (mButtonTextResourceId > 0) {
            buttonAction.setText(mButtonTextResourceId);
        }
        else {
            buttonAction.setText(android.R.string.ok);
        }
        
        buttonAction.setOnClickListener(new View.OnClickListener() {
            // The listener receives the whole container view, not the button, so it can look up
            // fields inside the content; the dialog is dismissed after it returns whether or not a
            // listener is set.
            @Override
            public void onClick(View view) {
                if (mButtonListener != null) {
                    mButtonListener.onClick(dialogView);
                }
                dismiss();
            }
        });

        final FrameLayout frameLayout = dialogView.findViewById(R.id.dialog_content);
        frameLayout.addView(view);

        final TextView textViewTitle = dialogView.findViewById(R.id.dialog_title);

        // A null or empty title hides the title row instead of leaving a blank line above the
        // content.
        if (mTitle == null || mTitle.length() == 0) {
            textViewTitle.setVisibility(View.GONE);
        }
        else {
            textViewTitle.setText(mTitle);
        }

        super.setContentView(dialogView);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        mButtonListener = listener;
    }

    /**
     * Looks up the sheet frame by the material library's design_bottom_sheet id, which exists only
     * once the dialog's window content has been created, so this is called from an OnShowListener,
     * for example with STATE_EXPANDED.
     */
    public void setState(int state) {
        BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout)findViewById(R.id.design_bottom_sheet));
        behavior.setState(state);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setButtonText(int resourceId) {
        mButtonTextResourceId = resourceId;
    }

}
