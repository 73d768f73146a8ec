/*
 * Renders a date-range spinner, a header view and the full content of a RecyclerView stacked on
 * one tall PDF page. The page is as wide as the screen and as high as the measured content, and
 * the PDF is written to a new export file. draw centres each view horizontally, and its vertical
 * moves build up on the canvas. The result is null when the file could not be created or already
 * exists.
 */
package bme.utils.io;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import bme.database.sqlobjects.Event;
import bme.ui.calendar.BaseDatesRangeSpinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BZPDF {

    public static File recycleViewToPDF(Context context, String filename, RecyclerView rv, View header, BaseDatesRangeSpinner datesSpinner){
        // Exact width with unspecified height makes the list measure its full content height, not
        // only the visible part.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // For example, a list of 2000, spinner 100 and header 80 gives 2000 + 100 + 15 + 80 + 15 =
        // 2210 pixels.
        int height = rv.getMeasuredHeight() + datesSpinner.getHeight() + 15 + header.getHeight() + 15;

        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

        draw(canvas, datesSpinner, width, 0);
        // draw undoes only the horizontal shift, so each dy is relative to the previous view's
        // top. The header lands at spinner height + 15, and the list a further header height + 15
        // lower.
        draw(canvas, header, width, datesSpinner.getHeight() + 15);
        if (rv.getMeasuredHeight() > 0) {
            draw(canvas, rv, width, header.getHeight() + 15);
        }
        document.finishPage(page);

        File reportFile = null;

        try {
            File exportFile = BZFiles.getExportFile(context, filename);

            // createNewFile returns false for an existing file, which is then left untouched and
            // null is returned.
            if (exportFile.createNewFile()) {

                try (FileOutputStream fos = new FileOutputStream(exportFile)) {
                    document.writeTo(fos);
                    document.close();
                }
                reportFile = exportFile;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Event.write(context, e);
        }

        document.close();
        return reportFile;
    }

    private static void draw(Canvas c, View v, int bodyWidth, int dy){
        // The difference is divided as integers before widening to float. For example, a width of
        // 1080 and a view 1000 wide give an offset of 40.
        float dx = (bodyWidth - v.getWidth()) / 2;
        c.translate(dx, dy);
        v.draw(c);
        // The y offset stays in place so the next draw call stacks below this view.
        c.translate(-dx, 0);
    }
}
