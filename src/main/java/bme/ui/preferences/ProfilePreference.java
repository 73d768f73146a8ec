/*
 * Base preference that keeps its value in a field of the active Profile, named by the preference
 * key, and saves that profile to the database whenever a value changes. Inside a SettingsActivity
 * every preference shares one Profile cached on the activity and loaded on the first request;
 * elsewhere each request loads it anew. The constructor also asks the profile whether this key is
 * locked for the current package and, if so, shows a lock icon whose click opens ProActivity.
 * Subclasses read through the getProfile methods and write through setProfileString,
 * setProfileBoolean or saveProfile.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Profile;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;
import bme.utils.io.BZProfiles;

import java.util.ArrayList;
import java.util.Calendar;

public class ProfilePreference extends Preference {

    /**
     * Created in initialize before any profile access, because loading and saving the profile both
     * go through it.
     */
    private DatabaseHelper mDatabaseHelper;

    /**
     * Key list handed to Profile.save; it holds only this preference's key and is built lazily by
     * getModifiedFields.
     */
    private ArrayList<String> mModifiedFields;

    private boolean mIsUnavailableField; //  Для показа заблокированной версии
    private boolean mIsSemiUnavailableField; //  Для показа заблокированной версии

    public ProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    public ProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    public ProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public ProfilePreference(Context context) {
        super(context);

        initialize();
    }

    /**
     * Always reports persistence as enabled, whatever the persistent attribute says.
     */
    @Override
    protected boolean shouldPersist() {
        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Для показа заблокированной версии
        if(mIsUnavailableField || mIsSemiUnavailableField){
            // The lock icon set in initialize sits in the standard icon view; making it clickable
            // turns it into a link to ProActivity.
            ImageView icon = (ImageView)holder.findViewById(android.R.id.icon);
            if(icon != null) {
                icon.setBackgroundResource(BZAppColors.SELECTABLE_ITEM_BACKGROUND);
                icon.setClickable(true);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProActivity.show(getContext());
                    }
                });

            }
        }
    }

    private void initialize(){
        mDatabaseHelper = new DatabaseHelper(getContext());

        // Runs in the constructor, where the key is already read from the XML attributes; the
        // first preference built in a SettingsActivity therefore triggers loading of the shared
        // profile.
        int currentPackageId = BZProfiles.getPackageId(getContext());

        Profile activeProfile = getActiveProfile();

        // Для показа заблокированной версии
        this.mIsUnavailableField = activeProfile.isUnavailableField(currentPackageId, getKey());
        this.mIsSemiUnavailableField = activeProfile.isSemiUnavailableField(currentPackageId, getKey());
        if(this.mIsUnavailableField){
            setIcon(BZTheme.getResourceId(getContext(), R.attr.ic_action_lock_outline, R.drawable.ic_action_lock_outline));
        }
        // When both flags are set this second call wins, so the open-lock icon is shown.
        if(this.mIsSemiUnavailableField){
            setIcon(BZTheme.getResourceId(getContext(), R.attr.ic_action_lock_open, R.drawable.ic_action_lock_open));
        }
    }

    protected SettingsActivity getSettingsActivity(){
        SettingsActivity parentActivity = null;

        Context context = getContext();

        // Only one ContextThemeWrapper layer is removed; any other context, or a deeper chain of
        // wrappers, makes this method return null.
        if(context instanceof ContextThemeWrapper){
            ContextThemeWrapper themeContext = (ContextThemeWrapper)context;
            context = themeContext.getBaseContext();
        }

        if(context instanceof SettingsActivity){
            parentActivity = (SettingsActivity)context;
        }

        return parentActivity;
    }

    protected Profile instaniateActiveProfile(){
        return BZProfiles.getActiveProfile(mDatabaseHelper);
    }

    protected Profile getActiveProfile(){
        SettingsActivity settingsActivity = getSettingsActivity();

        Profile result;

        if(settingsActivity == null) {
            result = instaniateActiveProfile();
        }
        else {
            result = settingsActivity.getActiveProfile();

            // Storing the loaded profile on the activity means every preference of the screen
            // reads and edits the same object.
            if (result == null) {
                result = instaniateActiveProfile();

                settingsActivity.setActiveProfile(result);
            }

        }

        return result;
    }

    protected boolean getProfileBoolean(Boolean defaultValue){
        Boolean profileValue = (Boolean)getActiveProfile().getFieldValue(getKey());

        // A null field value falls back to the caller's default; getProfileString uses "" in the
        // same way.
        return profileValue != null ? profileValue : defaultValue;
    }

    protected String getProfileString(){
        String profileValue = (String)getActiveProfile().getFieldValue(getKey());

        return profileValue != null ? profileValue : "";
    }

    protected BZNamedObject getProfileObject(Integer defaultValue){
        return (BZNamedObject)getActiveProfile().getFieldValue(getKey());
    }

    protected Calendar getProfileCalendar(){
        Calendar profileValue = (Calendar)getActiveProfile().getFieldValue(getKey());
        // An unset field yields today at 23:00:00 in the default time zone; this instance is
        // returned but not stored in the profile.
        if(profileValue == null){
            profileValue = Calendar.getInstance();

            profileValue.set(Calendar.HOUR_OF_DAY, 23);
            profileValue.set(Calendar.MINUTE, 0);
            profileValue.set(Calendar.SECOND, 0);
        }

        return profileValue;
    }

    private ArrayList<String> getModifiedFields(){
        // Built once per preference, so every save lists only this key; for example a key "sound"
        // gives the list ["sound"].
        if(mModifiedFields == null){
            mModifiedFields = new ArrayList<String>();

            mModifiedFields.add(getKey());
        }

        return mModifiedFields;
    }

    protected void setProfileBoolean(boolean value){
        Profile activeProfile;
        activeProfile = getActiveProfile();

        // The value is set and saved on the same Profile instance fetched just above, so outside a
        // SettingsActivity the freshly loaded copy is the one written.
        activeProfile.setFieldValue(getKey(), value);

        activeProfile.save(mDatabaseHelper, getModifiedFields());
    }

    protected void setProfileString(String value){
        Profile activeProfile;

        activeProfile = getActiveProfile();

        activeProfile.setFieldValue(getKey(), value);

        activeProfile.save(mDatabaseHelper, getModifiedFields());
    }

    /**
     * Writes the active profile with only this key marked as modified, without setting any value
     * first.
     */
    protected void saveProfile(){
        Profile activeProfile;

        activeProfile = getActiveProfile();

        activeProfile.save(mDatabaseHelper, getModifiedFields());
    }

    protected DatabaseHelper getDatabaseHelper(){
        return mDatabaseHelper;
    }
}
