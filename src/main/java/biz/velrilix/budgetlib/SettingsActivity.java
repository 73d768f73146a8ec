/*
 * Hosts a preference screen whose XML resource, optional SharedPreferences file name and window
 * title all come from the starting intent's extras. Each nested PreferenceScreen opens as a new
 * PreferenceFragment, rooted at that screen's key and pushed onto the fragment back stack. A
 * back-stack listener keeps the title and the up arrow in line with the top entry, and the home
 * button pops one level. While the activity is resumed, it watches the default shared preferences,
 * forwards every change to BZAppPreferences and refreshes the summaries of marked preferences.
 * Instance retention through LockedActivity is switched off.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import bme.activity.activities.LockedActivity;
import bme.database.sqlobjects.Profile;
import bme.ui.preferences.BZAppPreferences;

import java.util.List;

public class SettingsActivity extends LockedActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key looked up in a Preference's extras bundle; when it is true, the summary is set again
     * from getSummary() on resume and after that preference changes.
     */
    public static final String UPDATESUMMARY_ONRESUME = "updateSummaryOnResume";
    private Profile mActiveProfile;
    /**
     * Root title restored when the back stack empties; it is set only when the intent carries a
     * positive titleId.
     */
    private CharSequence mTitle;

    protected void setActionBarTitle(CharSequence title) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The toolbar must be installed before setActionBarTitle runs, because otherwise
        // getSupportActionBar returns null and the title is silently skipped.
        setupContentView();

        Intent intent = getIntent();

        int titleId = intent.getIntExtra("titleId", 0);
        if (titleId > 0) {
            setTitle(titleId);
            mTitle = getTitle();

            setActionBarTitle(mTitle);
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding another would stack duplicates. The intent extras
        // become its arguments, which supply settingsName and preferencesResourceId.
        if (savedInstanceState == null) {
            PreferenceFragment fragment = new PreferenceFragment();
            fragment.setArguments(intent.getExtras());
            fragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_content, fragment, "initial_fragment")
                    .commit();
        }

        // With one nested screen open, the entry count is 1 and the index is 0, so that entry's
        // breadcrumb becomes the title and the up arrow appears. With the stack empty, the index
        // is -1, so the root title comes back and the up arrow is hidden.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        int index = getSupportFragmentManager().getBackStackEntryCount() - 1;

                        if (index >= 0) {
                            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager()
                                    .getBackStackEntryAt(index);

                            setTitle(backEntry.getBreadCrumbTitle());
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.setTitle(backEntry.getBreadCrumbTitle());
                                actionBar.setDisplayHomeAsUpEnabled(true);
                            }
                        } else {
                            setTitle(mTitle);
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.setTitle(mTitle);
                                actionBar.setDisplayHomeAsUpEnabled(false);
                            }
                        }
                    }
                });
    }

    /**
     * Retention is turned off, so the other retain hooks below return null or do nothing.
     */
    @Override
    protected boolean isRetaingSupported() {
        return false;
    }

    @Override
    protected Object createRetainObject() {
        return null;
    }

    @Override
    protected void restoreRetainObject(Object object) {
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        return null;
    }

    @Override
    protected void beforeSaveInstance() {
        // do nothing
    }

    private void setupContentView() {
        setSupportActionBar((Toolbar) findViewById(R.id.top_action_bar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up pops one nested screen instead of finishing, and the back-stack listener shows the up
        // arrow only while that stack is not empty.
        if (id == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The caller's own argument bundle gains the root key and is handed to the new fragment, so
     * the new fragment inflates the same XML resource starting at the chosen screen. The
     * preference key serves as both the fragment tag and the back-stack name, and the breadcrumb
     * title is what the back-stack listener later shows.
     */
    @Override
    public boolean onPreferenceStartScreen(final PreferenceFragmentCompat caller, PreferenceScreen pref) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        PreferenceFragment fragment = new PreferenceFragment();
        fragment.setRetainInstance(true);
        fragment.setTitle(pref.getTitle());
        Bundle args = caller.getArguments();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        transaction.replace(R.id.settings_content, fragment, pref.getKey());
        transaction.addToBackStack(pref.getKey());

        transaction.setBreadCrumbTitle(pref.getTitle());
        transaction.commit();

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here and removal in onPause must stay paired, so changes are handled only
        // while the screen is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * BZAppPreferences sees the change first. After that, only the first fragment listed by the
     * fragment manager is searched for the changed key, and its summary is refreshed only if it
     * carries the marker extra.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // SharedPreferences.OnSharedPreferenceChangeListener
        BZAppPreferences.onSharedPreferenceChanged(sharedPreferences, key);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            Fragment fragment = fragments.get(0);
            if (fragment instanceof PreferenceFragment) {
                Preference preference = ((PreferenceFragment)fragment).findPreference(key);
                if (preference != null) {
                    Bundle extras = preference.getExtras();
                    if (extras != null && extras.getBoolean(UPDATESUMMARY_ONRESUME, false)) {
                        preference.setSummary(preference.getSummary());
                    }
                }
            }
        }
    }

    /**
     * Inflates the preferences from the resource id in its arguments, starting at rootKey; with no
     * arguments nothing is inflated. The custom file name must be set before inflation so that the
     * preferences bind to that file instead of the default one.
     */
    public static class PreferenceFragment extends PreferenceFragmentCompat {
        private CharSequence mTitle;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Bundle args = getArguments();
            if (args != null) {
                String preferencesName = args.getString("settingsName");
                if (preferencesName != null) {
                    getPreferenceManager().setSharedPreferencesName(preferencesName);
                }
                setPreferencesFromResource(args.getInt("preferencesResourceId"), rootKey);
            }
        }

        /**
         * The stored title is not used for the window title, which comes from the back-stack
         * breadcrumb.
         */
        public void setTitle(CharSequence title) {
            mTitle = title;
        }

        public CharSequence getTitle() {
            return mTitle;
        }

        @Override
        public void onResume() {
            super.onResume();

            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if (preferenceScreen != null) {
                // Only direct children of the screen are checked, so marked preferences nested
                // inside categories are not refreshed here.
                for (int index = 0; index < preferenceScreen.getPreferenceCount(); index++) {
                    Preference preference = preferenceScreen.getPreference(index);
                    Bundle extras = preference.getExtras();
                    if (extras != null && extras.getBoolean(UPDATESUMMARY_ONRESUME, false)) {
                        preference.setSummary(preference.getSummary());
                    }
                }
            }
        }

        @Override
        public Fragment getCallbackFragment() {
            return this;
        }
    }

    /**
     * Nothing in this class reads or writes the profile; it is held only for callers using this
     * getter and setter.
     */
    public Profile getActiveProfile() {
        return mActiveProfile;
    }

    public void setActiveProfile(Profile activeProfile) {
        mActiveProfile = activeProfile;
    }
}
