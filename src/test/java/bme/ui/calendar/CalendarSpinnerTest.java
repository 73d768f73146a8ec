/*
 * Checks that tapping a day from the previous month, shown at the start of a month page in the
 * CalendarSpinner dialog, selects that day, not one in the displayed month. The test opens the
 * spinner's dialog, searches its pager pages for the page whose first two day cells read 31 and 1,
 * taps the 31 and reads the range start back from the spinner.
 */
package bme.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import biz.velrilix.budgetlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The en-rUS qualifier fixes the locale and resources for the test, so the result does not depend
 * on the machine it runs on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CalendarSpinnerTest {

    /** April 2024 begins on a Monday, so its page opens with March 31 before April 1. */
    @Test
    public void dayOfThePreviousMonthPicksThatDay() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CalendarSpinner spinner = new CalendarSpinner(activity, null);
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.APRIL, 15);
        spinner.setDate(date.getTime());
        spinner.performClick();
        // Idling runs the work that performClick posted, so the dialog exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup pages = ShadowDialog.getLatestDialog().findViewById(R.id.viewpager_months);
        TextView march31 = null;
        // The pager can hold neighbouring pages too, so every child is checked. Day cells are
        // looked up by view id equal to their position on the page, so id 0 is the first cell and
        // id 1 the second.
        for (int i = 0; i < pages.getChildCount(); i++) {
            ViewGroup days = pages.getChildAt(i).findViewById(R.id.table_days);
            TextView first = days.findViewById(0);
            if ("31".contentEquals(first.getText()) && "1".contentEquals(((TextView) days.findViewById(1)).getText())) {
                march31 = first;
            }
        }
        assertNotNull(march31);
        march31.performClick();

        // Only the picked day is checked, taken as the range start.
        Calendar picked = spinner.getRangeStart();
        assertEquals(2024, picked.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, picked.get(Calendar.MONTH));
        assertEquals(31, picked.get(Calendar.DAY_OF_MONTH));
    }
}
