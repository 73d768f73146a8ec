/*
 * Shows only the time part of a date-and-time profile preference by hiding the date spinner of the
 * row its parent binds.
 */
package bme.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

public class TimeProfilePreference extends DateTimeProfilePreference {

    public TimeProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TimeProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimeProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeProfilePreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent binds the row first; hiding the date spinner afterwards leaves reading and
        // saving the value to the parent unchanged.
        super.onBindViewHolder(holder);

        getDateSpinner().setVisibility(View.GONE);
    }
}
