package bme.ui.spinner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.BZApplication;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.activity.activities.BZLockPattern;
import bme.database.adapters.DatabaseHelper;
import bme.utils.io.BZProfiles;

import haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LockPatternSpinnerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity openSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("titleId", R.string.widget_settings);
        intent.putExtra("preferencesResourceId", R.xml.preferences_main);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static PreferenceFragmentCompat shown(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_content);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bindAll(PreferenceFragmentCompat fragment) {
        RecyclerView list = fragment.getListView();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.onBindViewHolder(adapter.onCreateViewHolder(list, adapter.getItemViewType(i)), i);
        }
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) {
            return (GridLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridLayout found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void draw(Activity lockScreen, int... cells) {
        View root = lockScreen.getWindow().getDecorView();
        GridLayout grid = findGrid(root);
        for (int cell : cells) {
            grid.getChildAt(cell).performClick();
        }
        findButton(root, lockScreen.getString(android.R.string.ok)).performClick();
    }

    @Test
    public void patternDrawnInSecuritySettingsIsStoredAndAskedByTheNextScreen() {
        SettingsActivity settings = openSettings();
        settings.onPreferenceStartScreen(shown(settings), (PreferenceScreen) shown(settings).findPreference("screen_security"));
        idle();
        PreferenceFragmentCompat security = shown(settings);
        bindAll(security);
        security.findPreference("mAccessLockPattern").performClick();

        ShadowActivity.IntentForResult create = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(BZLockPattern.REQ_CREATE_PATTERN, create.requestCode);
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.intent.getAction());
        Activity lockScreen = Robolectric.buildActivity(LockPatternActivity.class, create.intent).setup().get();
        draw(lockScreen, 0, 1, 2, 5);
        draw(lockScreen, 0, 1, 2, 5);
        idle();
        char[] created = shadowOf(lockScreen).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
        shadowOf(settings).receiveResult(create.intent, shadowOf(lockScreen).getResultCode(), shadowOf(lockScreen).getResultIntent());

        String stored = BZProfiles.getAccessLockPattern(settings, new DatabaseHelper(settings));
        assertFalse(stored.isEmpty());
        assertArrayEquals(created, stored.toCharArray());

        // a later start, once the session has lapsed, asks for the drawn pattern
        ((BZApplication) settings.getApplication()).setIsLogged(false);
        SettingsActivity next = openSettings();
        ShadowActivity.IntentForResult ask = shadowOf(next).getNextStartedActivityForResult();
        assertEquals(BZLockPattern.REQ_ENTER_PATTERN, ask.requestCode);
        assertArrayEquals(created, ask.intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));

        // the clear button beside it removes the pattern once confirmed
        security.getListView().findViewById(R.id.preference_button_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", BZProfiles.getAccessLockPattern(settings, new DatabaseHelper(settings)));
    }

    @Test
    public void patternDrawnInTheProfileEditorIsSavedWithTheProfile() {
        SettingsActivity settings = openSettings();
        bindAll(shown(settings));
        shown(settings).findPreference("profile_editor").performClick();
        Intent editorIntent = shadowOf(settings).getNextStartedActivity();
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, editorIntent).setup().get();
        idle();
        LockPatternSpinner spinner = find(editor.getCurrentView().getView(), LockPatternSpinner.class);
        spinner.performClick();

        ShadowActivity.IntentForResult create = shadowOf(editor).getNextStartedActivityForResult();
        Activity lockScreen = Robolectric.buildActivity(LockPatternActivity.class, create.intent).setup().get();
        draw(lockScreen, 4, 3, 6, 7);
        draw(lockScreen, 4, 3, 6, 7);
        idle();
        char[] created = shadowOf(lockScreen).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
        editor.saveObject();

        assertArrayEquals(created, BZProfiles.getAccessLockPattern(editor, new DatabaseHelper(editor)).toCharArray());
    }
}
