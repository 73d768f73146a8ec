/*
 * Checks the dashboard's view and language menus end to end on a program started by Launcher. A
 * menu click must finish the current activity and start BudgetActivity again; the restarted helper
 * checks this and brings the new activity up. The theme test compares the resolved window
 * background with the light and dark color resources and reads the shared static
 * BZAppColors.THEME. The language tests click items numbered 10 plus the locale's index in
 * MenuLocale.AVAILABLE_LOCALES and answer the confirmation dialog. They then use the return value
 * of MenuLocale.setLocale to tell whether a chosen language is kept for later starts.
 */
package bme.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.Launcher;
import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 26: the dashboard's view and language menus restart it with the chosen theme or language.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuViewTest {

    @Test
    public void themeChoiceRestartsTheDashboardInThatTheme() throws Exception {
        Activity light = Launcher.start();
        // Before any choice, the window background resolves to the plain window_background_color,
        // not the dark variant.
        assertEquals(ContextCompat.getColor(light, R.color.window_background_color), windowBackground(light));

        shadowOf(light).clickMenuItem(R.string.menu_group_view_dark);
        Activity dark = restarted(light);
        assertEquals(MenuView.THEME_DARK, MenuView.getTheme(dark));
        assertEquals(ContextCompat.getColor(dark, R.color.window_background_color_dark), windowBackground(dark));
        // BZAppColors.THEME is static, so it must follow every theme switch; switching back to
        // light below must reset it as well.
        assertEquals(MenuView.THEME_DARK, BZAppColors.THEME);

        shadowOf(dark).clickMenuItem(R.string.menu_group_view_light);
        restarted(dark);
        assertEquals(MenuView.THEME_LIGHT, BZAppColors.THEME);
    }

    @Test
    public void languageChoiceIsConfirmedKeptForLaterStartsAndClearedBySystem() throws Exception {
        Activity dashboard = Launcher.start();
        // Locale menu items are numbered from 10 by their index in AVAILABLE_LOCALES; if "de"
        // stood at index 2, its item id would be 12.
        int german = Arrays.asList(MenuLocale.AVAILABLE_LOCALES).indexOf("de");

        shadowOf(dashboard).clickMenuItem(10 + german);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining with the negative button must neither restart the dashboard nor store a
        // language, so setLocale then reports false.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dashboard.isFinishing());
        assertFalse(MenuLocale.setLocale(dashboard));

        shadowOf(dashboard).clickMenuItem(10 + german);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity restarted = restarted(dashboard);
        assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());
        // the dashboard's tab shows its German text
        assertTrue(shows(restarted.getWindow().getDecorView(), "Buchungen"));
        assertFalse(shows(restarted.getWindow().getDecorView(), "Transactions"));
        // a later start applies the kept language again
        english(restarted);
        assertTrue(MenuLocale.setLocale(restarted));
        assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());

        // Item 10 is the system entry; after it is chosen nothing is kept, so setLocale reports
        // false even on English resources.
        shadowOf(restarted).clickMenuItem(10);
        restarted(restarted);
        english(restarted);
        assertFalse(MenuLocale.setLocale(restarted));
    }

    /**
     * Asserts that previous is finishing and that the intent it started targets BudgetActivity,
     * then builds that activity from the intent and drains the main looper so its startup posts
     * run.
     */
    private static Activity restarted(Activity previous) {
        assertTrue(previous.isFinishing());
        Intent next = shadowOf(previous).getNextStartedActivity();
        assertEquals(BudgetActivity.class.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(BudgetActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first search for a text view whose whole text equals text, ignoring case; the
     * instanceof test in the loop condition keeps leaf views from being cast.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void english(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        configuration.locale = Locale.ENGLISH;
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    /**
     * Resolves android:windowBackground through the activity theme, following references, and
     * returns the resulting data, which these tests compare with a color int.
     */
    private static int windowBackground(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.data;
    }

    /** After another language, the system entry brings the dashboard back in the system language. */
    @Test
    public void systemChoiceAfterAnotherLanguageShowsTheSystemLanguage() throws Exception {
        Activity dashboard = Launcher.start();
        int german = Arrays.asList(MenuLocale.AVAILABLE_LOCALES).indexOf("de");
        shadowOf(dashboard).clickMenuItem(10 + german);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity inGerman = restarted(dashboard);
        assertEquals("de", inGerman.getResources().getConfiguration().locale.getLanguage());

        shadowOf(inGerman).clickMenuItem(10);
        Activity inSystem = restarted(inGerman);
        // The test environment's own language is English, so the system choice must bring back
        // "en" and the English tab text.
        assertEquals("en", inSystem.getResources().getConfiguration().locale.getLanguage());
        assertTrue(shows(inSystem.getWindow().getDecorView(), "Transactions"));
    }
}
