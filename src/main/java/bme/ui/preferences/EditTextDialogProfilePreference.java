/*
 * Keeps the text of an EditTextPreference in a field of the active Profile database record, keyed
 * by the preference key, instead of in shared preferences. Overriding getPersistedString and
 * persistString routes every read and write to getProfileString and setProfileString. The active
 * profile comes from the hosting SettingsActivity when one can be found and is cached there on
 * first load. Otherwise it is loaded through BZProfiles with the DatabaseHelper this instance
 * creates.
 */
package bme.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.preference.EditTextPreference;

import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZProfiles;

import java.util.ArrayList;

public class EditTextDialogProfilePreference extends EditTextPreference {
    /**
     * Created in each constructor and used both to load the active profile and to save it.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Built lazily with this preference's key as its only entry, then passed to Profile.save as
     * the list of modified fields.
     */
    private ArrayList<String> mModifiedFields;

    public EditTextDialogProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public EditTextDialogProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public EditTextDialogProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EditTextDialogProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        mDatabaseHelper = new DatabaseHelper(getContext());
    }

    @Override
    protected boolean persistString(String value) {
        // Returns true in every case, so the parent treats the write as done.
        setProfileString(value);
        return true;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String value;
        // getPersistedString is overridden to ignore its argument, so the XML default is never
        // shown and the text always comes from the profile field.
        value = this.getPersistedString((String) defaultValue);
        setText(value);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return getProfileString();
    }

    protected SettingsActivity getSettingsActivity() {
        SettingsActivity result = null;
        Context context = getContext();
        // A themed wrapper around the activity is unwrapped one level to reach the base context; a
        // context that is neither form gives null.
        if (context instanceof ContextThemeWrapper) {
            Context baseContext = ((ContextThemeWrapper) context).getBaseContext();
            if (baseContext instanceof SettingsActivity) {
                result = (SettingsActivity) baseContext;
            }
        } else if (context instanceof SettingsActivity) {
            result = (SettingsActivity) context;
        }
        return result;
    }

    protected Profile instaniateActiveProfile() {
        return BZProfiles.getActiveProfile(mDatabaseHelper);
    }

    /**
     * Prefers the profile cached on SettingsActivity, so all profile preferences on that screen
     * share one object. When nothing is cached, it loads a profile and stores it there for the
     * next caller. Without an activity, every call loads the profile again.
     */
    protected Profile getActiveProfile() {
        Profile result;
        SettingsActivity settingsActivity = getSettingsActivity();
        if (settingsActivity == null) {
            result = instaniateActiveProfile();
        } else {
            result = settingsActivity.getActiveProfile();
            if (result == null) {
                result = instaniateActiveProfile();
                settingsActivity.setActiveProfile(result);
            }
        }
        return result;
    }

    protected String getProfileString() {
        String value = (String) getActiveProfile().getFieldValue(getKey());

        // A missing field value becomes "", so the edit field is never given null.
        if (value == null) {
            value = "";
        }
        return value;
    }

    private ArrayList<String> getModifiedFields() {
        if (mModifiedFields == null) {
            mModifiedFields = new ArrayList<String>();
            mModifiedFields.add(getKey());
        }
        return mModifiedFields;
    }

    /**
     * The field is set on the shared profile object before saving, so other preferences reading
     * the cached profile see the new value; the save names only this key as modified.
     */
    protected void setProfileString(String value) {
        Profile activeProfile = getActiveProfile();
        activeProfile.setFieldValue(getKey(), value);
        activeProfile.save(mDatabaseHelper, getModifiedFields());
    }

}
