/*
 * Shows a long snackbar with a message and an action that lists today's events, or a centered
 * toast when the activity has no content view.
 */
package bme.utils.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.ui.menu.MenuDirectories;
import bme.utils.datetime.BZCalendar;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

public class BZUserAllerts {
    public static void showSnackbarAlert(final Activity activity, int messageId) {

        // android.R.id.content is the root of the activity's content; the toast branch below
        // covers the case when it is missing.
        final View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            final Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.bz_events, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The day range is computed when the action is tapped, not when the snackbar
                    // appears, so it covers the day of the tap.
                    final Calendar startDate = BZCalendar.getStartOfCurrentDay();
                    final Calendar endDate = BZCalendar.getEndOfCurrentDay();
                    MenuDirectories.listEvents(activity, startDate, endDate);
                }
            });
            snackbar.show();
        }
        else{
            final Toast toast = Toast.makeText(activity, messageId, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
