/*
 * Checks that BZSeries.addMissedValues fills each x key of the formatter's ranges that lacks an
 * entry, building the filler with the given factory, and leaves the entries ordered by x. The
 * ranges get keys 1 to 6, while the series holds real entries at x 5 and x 2, added out of order.
 */
package bme.database.basecharts;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BZSeriesTest {

    @Test
    public void gapsBeforeSeveralEntriesAreFilledInXOrder() {
        BZPeriodFormatter formatter = new BZPeriodFormatter();
        // Only the keys are used here, so the range values are null. Keys 1 to 6 are the x
        // positions the series must cover after filling.
        for (int i = 1; i <= 6; i++) formatter.getRanges().put(i, null);
        BZSeries<Entry> series = new BZSeries<>(7, "series");
        series.add(new Entry(5, 50));
        series.add(new Entry(2, 20));

        // The factory makes an Entry at the missing x with the passed value. Here x 1, 3, 4 and 6
        // are filled with y 0, while 2 and 5 keep 20 and 50, giving the expected xs 1..6 and ys
        // 0,20,0,0,50,0.
        series.addMissedValues(0, formatter, (id, x, value) -> new Entry(x, (float) value));

        List<Entry> entries = series.getEntries();
        float[] xs = new float[entries.size()];
        float[] ys = new float[entries.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = entries.get(i).getX();
            ys[i] = entries.get(i).getY();
        }
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, xs, 0f);
        assertArrayEquals(new float[] {0, 20, 0, 0, 50, 0}, ys, 0f);
    }
}
