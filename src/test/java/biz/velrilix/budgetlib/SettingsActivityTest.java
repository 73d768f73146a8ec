/*
 * Drives SettingsActivity on preference XML resources passed as intent extras. Tests check that
 * every screen and nested screen binds its rows, and that toggles, the numeric calculator and the
 * password row write values their readers then return. open() builds and sets up the activity,
 * then idles the main looper so the fragment is in place. currentFragment() fetches whichever
 * fragment the settings container holds now. bindAll() binds each row the way scrolling would.
 * checkScreen() recurses through nested PreferenceScreens, pushing each one and popping back, and
 * collects every key it meets into one shared list.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjects.Profile;
import bme.ui.preferences.AppPreferences;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.preferences.ProfilePreference;
import bme.utils.io.BZProfiles;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static SettingsActivity open(int preferencesResourceId, String settingsName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        // Every activity opened here gets the same title resource. The resource XML and the
        // optional settings name are what vary.
        intent.putExtra("titleId", R.string.widget_settings);
        intent.putExtra("preferencesResourceId", preferencesResourceId);
        if (settingsName != null) {
            intent.putExtra("settingsName", settingsName);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling lets pending fragment work finish before callers look up the current fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static PreferenceFragmentCompat currentFragment(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** Binds every row of the shown screen, as scrolling through it would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void bindAll(PreferenceFragmentCompat fragment) {
        RecyclerView list = fragment.getListView();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each position gets a new holder that is never attached to the list. Binding it runs each
        // preference's own binding code, including rows lying below the visible area.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
        }
    }

    private static void collect(PreferenceGroup group, List<Preference> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            out.add(preference);
            // Nested groups such as categories are descended into, but a PreferenceScreen's
            // children are not. checkScreen opens such a screen in its own fragment and collects
            // its rows there.
            if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
                collect((PreferenceGroup) preference, out);
            }
        }
    }

    private static void checkScreen(SettingsActivity activity, List<String> seen) {
        PreferenceFragmentCompat fragment = currentFragment(activity);
        bindAll(fragment);
        List<Preference> preferences = new ArrayList<>();
        collect(fragment.getPreferenceScreen(), preferences);
        for (Preference preference : preferences) {
            // Keys go into the shared list without filtering, so a preference with no key adds
            // null.
            seen.add(preference.getKey());
            if (preference instanceof ProfilePreference) {
                // A ProfilePreference's key has to be one of Profile's field names, since the
                // row's value is kept in the profile.
                assertTrue(preference.getKey(), new Profile().getFieldsMap().containsKey(preference.getKey()));
            }
            if (preference instanceof PreferenceScreen) {
                // Opening the nested screen replaces the current fragment. Idling commits it
                // before the title check and the recursive walk.
                activity.onPreferenceStartScreen(fragment, (PreferenceScreen) preference);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(preference.getTitle(), activity.getSupportActionBar().getTitle());
                checkScreen(activity, seen);
                // Popping and idling brings the parent fragment back before the loop moves to the
                // next preference of this screen.
                activity.getSupportFragmentManager().popBackStack();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void everyScreenTheCodeOpensShowsItsPreferences() {
        int[] screens = {R.xml.preferences_main, R.xml.preferences_main_currencies,
                R.xml.preferences_main_input_empty_values, R.xml.preferences_main_notification_rules_exchange,
                R.xml.preferences_main_notifications, R.xml.preferences_main_view_groups,
                R.xml.preferences_main_view_reports_plan_fact, R.xml.preferences_main_view_reports_plan_implementation,
                R.xml.preferences_main_view_reports_summaries, R.xml.preferences_main_view_reports_transactions};
        // The seen list is shared across all opened screens, so the checks below can test keys
        // found on nested screens of any of them.
        List<String> seen = new ArrayList<>();
        for (int screen : screens) {
            checkScreen(open(screen, null), seen);
        }
        // The events-log screen is opened with a settings name.
        checkScreen(open(R.xml.preferences_events_log, Events.SETTING_NAME), seen);
        // the nested screens of the main settings were opened too
        assertTrue(seen.contains("mAccessLockPattern"));
        assertTrue(seen.contains("settings_webdav_server_url"));
        assertTrue(seen.contains("log_details_appwidget"));
    }

    @Test
    public void changedSettingsReachTheirReaders() {
        SettingsActivity summaries = open(R.xml.preferences_main_view_reports_summaries, null);
        // Each check reads the current value, clicks the row once and expects the opposite value.
        // The test therefore holds whichever way the setting started.
        boolean actualVisible = BZAppPreferences.getReportSummaryActualVisible(summaries);
        currentFragment(summaries).findPreference("settings_report_summary_actual_visible").performClick();
        assertEquals(!actualVisible, BZAppPreferences.getReportSummaryActualVisible(summaries));

        SettingsActivity events = open(R.xml.preferences_events_log, Events.SETTING_NAME);
        currentFragment(events).findPreference(Events.SETTING_LOG_APPWIDGETS).performClick();
        assertTrue(Events.getLogSection(events, Events.SETTING_LOG_APPWIDGETS));

        SettingsActivity notifications = open(R.xml.preferences_main_notifications, null);
        DatabaseHelper db = new DatabaseHelper(notifications);
        // The SMS setting is read back from the active profile in the database.
        boolean acceptSms = BZProfiles.getActiveProfile(db).getUseSMSReceiver();
        // The notification rows are bound before the click.
        bindAll(currentFragment(notifications));
        currentFragment(notifications).findPreference("mUseSMSReceiver").performClick();
        assertEquals(!acceptSms, BZProfiles.getActiveProfile(db).getUseSMSReceiver());
    }

    /** The backup screen, Dropbox account row included, lays out and its settings change from it. */
    @Test
    public void backupScreenOpensAndItsSettingsChange() {
        SettingsActivity settings = open(R.xml.preferences_main, null);
        settings.onPreferenceStartScreen(currentFragment(settings),
                (PreferenceScreen) currentFragment(settings).findPreference("screen_backup"));
        shadowOf(Looper.getMainLooper()).idle();
        // the Dropbox account row lies below the first screenful
        currentFragment(settings).scrollToPreference("dropbox_account");
        // Idling for 100 ms lets the scroll run so the Dropbox row gets laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        boolean preemptive = AppPreferences.getWebDAVServerPreemptiveAuthentication(settings);
        currentFragment(settings).findPreference("settings_webdav_server_preemptive_authentication").performClick();
        assertEquals(!preemptive, AppPreferences.getWebDAVServerPreemptiveAuthentication(settings));
    }

    /** A number typed into a numeric setting's calculator is what the row shows once bound again. */
    @Test
    public void numericSettingKeepsTheTypedValueAfterRebinding() {
        SettingsActivity settings = open(R.xml.preferences_main, null);
        settings.onPreferenceStartScreen(currentFragment(settings),
                (PreferenceScreen) currentFragment(settings).findPreference("screen_interface"));
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = currentFragment(settings);
        bindAll(fragment);
        Preference decimalPlaces = fragment.findPreference("settings_money_decimal_places");
        decimalPlaces.performClick();
        // Waiting 600 ms gives the click time to show the calculator dialog, which is then taken
        // as the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog calculator = ShadowDialog.getLatestDialog();
        ((EditText) calculator.findViewById(R.id.editTextExpression)).setText("3");
        // Confirming the expression must store 3 as the decimal-places setting.
        calculator.findViewById(R.id.dialog_action).performClick();
        assertEquals(3, AppPreferences.getMoneyDecimalPlaces(settings));

        // Binding again and reopening the calculator must show the stored 3, not some earlier
        // value.
        bindAll(fragment);
        decimalPlaces.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("3", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextExpression)).getText().toString());
    }

    /** Text typed into the backup password row is kept when the row is bound again after a scroll. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void backupPasswordKeepsTheTypedTextAfterRebinding() {
        SettingsActivity settings = open(R.xml.preferences_main, null);
        settings.onPreferenceStartScreen(currentFragment(settings),
                (PreferenceScreen) currentFragment(settings).findPreference("screen_backup"));
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = currentFragment(settings);
        RecyclerView list = fragment.getListView();
        RecyclerView.Adapter adapter = list.getAdapter();
        // The adapter's position lookup finds the password row by key. Only that one row is
        // created and bound, in a holder the test keeps.
        int position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition("mBackupEncryptionPassword");
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        EditText password = holder.itemView.findViewById(R.id.preference_item);
        password.setText("secret");

        // the row leaves the screen and comes back in the same holder
        adapter.onBindViewHolder(holder, position);
        assertEquals("secret", password.getText().toString());
        DatabaseHelper db = new DatabaseHelper(settings);
        // The typed password must also reach the active profile in the database.
        assertEquals("secret", BZProfiles.getActiveProfile(db).getBackupEncryptionPassword());
    }
}
