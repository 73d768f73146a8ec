/*
 * Checks that replacing the app's package redraws a balance widget that is already placed, using
 * current database data. The test adds one transaction, places a widget and reads its balance. It
 * then rewrites the amounts directly in SQLite, so only the package-replaced broadcast can trigger
 * a redraw, and waits for the balance text to change.
 */
package bme.service.update;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.service.ServiceTestData;
import bme.service.widget.WidgetProvider;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PackageReplacedReceiverTest {

    @Test
    public void anUpdateOfTheAppRedrawsThePlacedWidgets() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ServiceTestData.addTransaction(context, Calendar.getInstance(), -12.5, false, "lunch");
        Thread.sleep(500);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_actual_in_out);
        String before = balance(widgets, widgetId, "");

        // changed behind the program's back, so nothing but the update redraws the widget
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // Sets every transaction row to -20 in both value columns, and the detail rows to match,
        // so the balance can no longer show what the single -12.5 transaction gave.
        db.execSQL("UPDATE Transactions SET Transactions_Value = ?, Transactions_CurrencyValue = ?", new Object[] {-20, -20});
        db.execSQL("UPDATE TransactionDetails SET TransactionDetails_CurrencyValue = ?", new Object[] {-20});
        // The system sends this broadcast to an app after its own update. It is delivered only
        // when balance idles the main looper.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertNotEquals(before, balance(widgets, widgetId, before));
    }

    /**
     * Polls up to 100 rounds, each idling the main looper and sleeping 50 ms, and returns once the
     * balance text differs from old. With old empty it waits for the first drawing. After about
     * five seconds it returns the unchanged text, so the assertion fails instead of hanging.
     */
    private static String balance(ShadowAppWidgetManager widgets, int widgetId, String old) throws InterruptedException {
        String text = old;
        for (int i = 0; i < 100 && text.equals(old); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            text = ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.balance_value)).getText().toString();
        }
        return text;
    }
}
