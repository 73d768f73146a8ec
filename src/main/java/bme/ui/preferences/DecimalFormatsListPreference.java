/*
 * Provides a list preference whose choices are filled in code rather than from XML arrays.
 */
package bme.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class DecimalFormatsListPreference extends ListPreference {

    public DecimalFormatsListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initEntries();
    }

    public DecimalFormatsListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEntries();
    }

    public DecimalFormatsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    public DecimalFormatsListPreference(Context context) {
        super(context);
        initEntries();
    }

    private void initEntries() {

        // The same array is used for both entries and entry values, so the text shown for each
        // choice is exactly the value stored when it is picked.
        CharSequence[] entries = {"Test1", "Test2"};

        setEntries(entries);
        setEntryValues(entries);
    }
}
