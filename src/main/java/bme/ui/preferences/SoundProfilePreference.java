/*
 * Lets the user pick a sound for a profile field through a RingtoneSpinner in the preference row,
 * with a clear button beside it. The value is a media path string read from the profile once in
 * onSetInitialValue, with "" meaning no sound. Each selection or clear updates the cached path and
 * immediately saves it to the active profile.
 */
package bme.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.RingtoneSpinner;
import bme.utils.android.BZTheme;

public class SoundProfilePreference extends ProfilePreference {

    private RingtoneSpinner mRingtoneSpinner;

    /**
     * Cached media path shown by the spinner; both listeners keep it in step with the profile, so
     * a rebind shows the latest choice.
     */
    private String mValue;

    public SoundProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    public SoundProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    public SoundProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public SoundProfilePreference(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_sound);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mValue = getProfileString();
    }

    @Override
    public void performClick() {
        // Row clicks open the spinner only after it has been bound; before that they do nothing.
        if(mRingtoneSpinner != null){
            mRingtoneSpinner.performClick();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mRingtoneSpinner = (RingtoneSpinner) holder.findViewById(R.id.preference_item);
        // The spinner is looked up anew on each bind, so the path and listener are applied to
        // whichever view is bound now.
        mRingtoneSpinner.setMediaPath(mValue);
        mRingtoneSpinner.setOnItemsSelectedListener(new RingtoneSpinner.RingtoneSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, String value) {
                mValue = value;
                setProfileString(mValue);
            }
        });

        ImageView icon = (ImageView)holder.findViewById(R.id.preference_button_clear);
        // The clear button is optional in the widget layout; without it only the spinner is wired.
        if(icon != null) {
            BZTheme.setImage(icon, getContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mValue = "";
                    // Spinner and profile are both reset to the empty path, so the display matches
                    // the stored value.
                    mRingtoneSpinner.setMediaPath("");
                    setProfileString(mValue);
                }
            });
        }
    }

}
