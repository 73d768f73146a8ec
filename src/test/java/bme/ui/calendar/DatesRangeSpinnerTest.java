package bme.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.Calendar;

import bme.ui.spinner.TimeSpinner;
import biz.velrilix.budgetlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DatesRangeSpinnerTest {

    /** A new end day picked in the end pager survives a later end time pick, as on the start side. */
    @Test
    public void endTimeKeepsTheEndDayPickedBefore() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DatesRangeSpinner spinner = new DatesRangeSpinner(activity, null);
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar end = Calendar.getInstance();
        end.set(2024, Calendar.JANUARY, 31, 23, 59, 0);
        spinner.setRange(start, end);
        spinner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The end pager reports a new day, as its page spinner does when one is picked.
        DateViewPager endPager = dialog.findViewById(R.id.end_date);
        Field listener = DatesRangeViewPager.class.getDeclaredField("mDatesRangeSpinnerListener");
        listener.setAccessible(true);
        CalendarSpinner day = new CalendarSpinner(activity, null);
        Calendar jan20 = Calendar.getInstance();
        jan20.set(2024, Calendar.JANUARY, 20);
        day.setDate(jan20.getTime());
        ((BaseDatesRangeSpinner.DatesRangeSpinnerListener) listener.get(endPager)).onReady(day);

        // Then the end time is picked; the time spinner hands over its own date with the new time.
        TimeSpinner endTime = dialog.findViewById(R.id.end_time);
        Calendar picked = Calendar.getInstance();
        picked.setTime(endTime.getDate());
        picked.set(Calendar.HOUR_OF_DAY, 18);
        picked.set(Calendar.MINUTE, 30);
        endTime.getOnItemsSelectedListener().onItemSelected(endTime, picked, 18, 30);

        Calendar rangeEnd = spinner.getRangeEnd();
        assertEquals(20, rangeEnd.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, rangeEnd.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, rangeEnd.get(Calendar.MINUTE));
    }
}
