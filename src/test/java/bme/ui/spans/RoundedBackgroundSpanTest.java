package bme.ui.spans;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoundedBackgroundSpanTest {

    @Test
    public void sizeAddsMarginsAndPaddingAndKeepsLineMetrics() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        String text = "12+34";
        int textWidth = Math.round(paint.measureText(text, 1, 3));
        Paint.FontMetricsInt expected = paint.getFontMetricsInt();

        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        RoundedBackgroundSpan span = new RoundedBackgroundSpan(Color.WHITE, Color.RED, 8, 16, 3, 4);
        assertEquals(textWidth + 8 + 16 + 2 * 3, span.getSize(paint, text, 1, 3, fm));
        assertEquals(expected.ascent, fm.ascent);
        assertEquals(expected.descent, fm.descent);

        // The calculator's digit grouping: only a right margin.
        assertEquals(textWidth + 8, new RoundedBackgroundSpan(Color.WHITE, Color.BLACK, 0, 8, 0, 0)
                .getSize(paint, text, 1, 3, null));
    }

    @Test
    public void drawRestoresThePaintColour() {
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        new RoundedBackgroundSpan(Color.WHITE, Color.RED, 2, 2, 0, 0)
                .draw(canvas, "1+2", 1, 2, 0, 0, 30, 50, paint);
        assertEquals(Color.BLUE, paint.getColor());
    }
}
