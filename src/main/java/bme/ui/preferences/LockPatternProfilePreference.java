/*
 * A preference row with an inline LockPatternSpinner whose pattern string is kept in a field of
 * the active profile through ProfilePreference. onSetInitialValue loads the value once, each bind
 * shows it in the spinner, and a new pattern from the spinner is saved at once. A clear button,
 * when the layout has one, asks for confirmation and then stores the empty string.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.LockPatternSpinner;
import bme.utils.android.BZTheme;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class LockPatternProfilePreference extends ProfilePreference {
    /**
     * The spinner from the latest bind; it is null before the first bind, so performClick then
     * does nothing.
     */
    private LockPatternSpinner mLockPatternSpinner;
    /**
     * The clear button treats "" as no pattern set.
     */
    private String mValue;

    public LockPatternProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public LockPatternProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public LockPatternProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public LockPatternProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_lockpattern);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The default and the restore flag are ignored; the profile is the only source.
        mValue = getProfileString();
    }

    @Override
    public void performClick() {
        if (mLockPatternSpinner != null)
            mLockPatternSpinner.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mLockPatternSpinner = (LockPatternSpinner) holder.findViewById(R.id.preference_item);
        mLockPatternSpinner.setLockPattern(mValue, false);
        mLockPatternSpinner.setOnSelectedListener(new LockPatternSpinner.LockPatternSpinnerOnSelectedListener() {
            @Override
            public void onSelected(View v, String lockpattern) {
                // Each selected pattern goes into mValue and is saved to the profile right away,
                // with no confirm step.
                mValue = lockpattern;
                setProfileString(mValue);
            }

            @Override
            public Context onGetContext() {
                return LockPatternProfilePreference.this.getContext();
            }
        });
        ImageView button = (ImageView) holder.findViewById(R.id.preference_button_clear);
        // The clear button is optional in the layout; without it, only the spinner is wired.
        if (button != null) {
            BZTheme.setImage(button, getContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty pattern there is nothing to clear, so no dialog appears.
                    if (!mValue.isEmpty())
                        clearLockPattern();
                }
            });
        }
    }

    private void clearLockPattern() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(R.string.dialog_confirm);
        builder.setMessage(R.string.dialog_confirm_clear_lock_pattern);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mValue is reset, then the spinner updated, then the profile saved, so all three
                // agree after Yes; No changes nothing.
                mValue = "";
                mLockPatternSpinner.setLockPattern(mValue, true);
                setProfileString(mValue);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

}
