/*
 * Robolectric tests for the balance widgets: saving settings through the configure activity, the
 * click intents of the launcher, add and settings buttons, and the one-cell layout without balance
 * or turnovers. Each test places a widget through the shadow widget manager and waits until it is
 * drawn before acting on it. Drawing happens off the main thread, so every helper polls. Each idle
 * round runs the main looper and sleeps 50 ms, and each loop gives up after 100 rounds. apply
 * fills in and applies the settings form that the configure and one-cell tests share.
 */
package bme.service.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.WidgetSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

    /**
     * JUnit creates a new instance for each test, so each test takes the application and widget
     * manager that Robolectric set up for it.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApplication));

    @Test
    public void configuringANewWidgetSavesItsSettingsAndRedrawsIt() throws Exception {
        int widgetId = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_actual_in_out);
        // Waiting for the first balance text ensures the widget has been drawn once before its
        // settings change.
        waitForText(widgetId, R.id.balance_value);

        // the home screen opens the configure activity named in the widget info with the new id
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.setClassName(mApplication, WidgetSettingsActivity.class.getName());
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // apply always unchecks turnovers, and here keeps the balance visible.
        Activity settings = apply(configure, "Wallet", false);

        ShadowActivity shadow = shadowOf(settings);
        // The home screen keeps a newly added widget only if its configure activity returns
        // RESULT_OK with the same widget id.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        TextView name = waitForText(widgetId, R.id.widget_name);
        assertEquals("Wallet", name.getText().toString());
        // The layout_turnovers view is GONE because apply unchecked turnovers.
        assertEquals(View.GONE, mWidgets.getViewFor(widgetId).findViewById(R.id.layout_turnovers).getVisibility());
    }

    @Test
    public void launcherIconsOpenTheAppAndTheAddButtonTheEditor() throws Exception {
        int widgetId = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_actual_in_out);
        waitForText(widgetId, R.id.balance_value);

        click(widgetId, R.id.buttonLauncher);
        Intent launcher = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        // The launcher button must start the same component as the package manager's launch intent
        // for this app.
        assertEquals(launcher.getComponent(), shadowOf(mApplication).getNextStartedActivity().getComponent());
        click(widgetId, R.id.buttonNewTransaction);
        assertEquals(ObjectEditorActivity.class.getName(), shadowOf(mApplication).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneCellWidgetTakesItsSettingsFromItsOwnSettingsButton() throws Exception {
        int widgetId = mWidgets.createWidget(Actual1CellWidgetProvider.class, R.layout.widget_w1cell_actual_in_out);
        waitForText(widgetId, R.id.balance_value);

        // the widget's own button opens the settings for this kind of widget
        click(widgetId, R.id.buttonSettings);
        Intent fromWidget = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), fromWidget.getComponent().getClassName());
        // An empty name with both balance and turnovers unchecked.
        apply(fromWidget, "", true);

        // with neither balance nor turnovers the one-cell widget shows the big add button only
        for (int i = 0; i < 100 && mWidgets.getViewFor(widgetId).findViewById(R.id.layout_balance) != null; i++) {
            idle();
        }
        View view = mWidgets.getViewFor(widgetId);
        assertNull(view.findViewById(R.id.layout_balance));
        assertNotNull(view.findViewById(R.id.buttonNewTransaction));
    }

    /**
     * Builds the activity through setup so it is created, started and resumed. It then fills the
     * name, unchecks turnovers (and balance if asked), triggers Apply and idles once so the result
     * and redraw can start.
     */
    private Activity apply(Intent intent, String name, boolean hideBalance) {
        Activity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.editTextName)).setText(name);
        ((CheckBox) settings.findViewById(R.id.checkBoxTurnoversVisible)).setChecked(false);
        if (hideBalance) {
            ((CheckBox) settings.findViewById(R.id.checkBoxBalanceVisible)).setChecked(false);
        }
        shadowOf(settings).clickMenuItem(R.string.menu_apply);
        idle();
        return settings;
    }

    /**
     * Returns the view only once it exists, is visible and has non-empty text. After 100 rounds it
     * throws an AssertionError rather than returning null.
     */
    private TextView waitForText(int widgetId, int textViewId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            TextView text = mWidgets.getViewFor(widgetId).findViewById(textViewId);
            if (text != null && text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                return text;
            }
        }
        throw new AssertionError("the widget was not drawn");
    }

    /** The updater redraws the widget on its own thread; its click intents are set last. */
    private void click(int widgetId, int viewId) throws InterruptedException {
        for (int i = 0; i < 100 && !mWidgets.getViewFor(widgetId).findViewById(viewId).hasOnClickListeners(); i++) {
            idle();
        }
        mWidgets.getViewFor(widgetId).findViewById(viewId).performClick();
    }

    /**
     * Wraps InterruptedException so callers such as the plain loop in the one-cell test need no
     * throws clause.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
