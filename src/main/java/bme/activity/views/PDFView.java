/*
 * Exports the list of a BottomSheetExpandablePagerView to a PDF and previews it. makePDF is the
 * entry point: it builds the file from the list's recycler view, filters and current date range,
 * stores the result in mFile and then either shows the path with a rendered first page, or shows a
 * not-done message with the event-log button visible.
 */
package bme.activity.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewslist.BottomSheetExpandablePagerView;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.sqlobjectsgroups.EventDays;
import bme.ui.calendar.DatesRangeViewPager;
import bme.ui.menu.MenuDirectories;
import bme.ui.spinner.FiltersSpinner;
import bme.utils.io.BZPDF;

import java.io.File;
import java.io.IOException;

public class PDFView extends ExportablePagerView
{
    private File mFile;

    public PDFView(Context context)
    {
        super(context);
    }

    @Override
    protected int getContentResource(Context context)
    {
        return R.layout.view_pdf_preview;
    }

    @Override
    protected void setupContentView(View rootView)
    {
        // The event-log button is wired here; makePDF later shows or hides it depending on whether
        // the export succeeded.
        MenuDirectories.setupButton(getContext(), rootView, R.id.buttonEventLog, EventDays.class);
    }

    private File createPDFFile(BottomSheetExpandablePagerView pagerView)
    {
        File file;
        // The file name comes from the expandable items, with the ".pdf" extension.
        String fileName = pagerView.getIExpandableAdapter().getExpandableItems().getExportFileName(".pdf");

        DatesRangeViewPager datesRangeView = pagerView.getDatesRangeSpinner();
        FiltersSpinner filtersSpinner = pagerView.getFiltersSpinner();
        // The cast requires the pager's adapter to be a BZFlexibleExpandableAdapter; any other
        // adapter type throws ClassCastException.
        RecyclerView recyclerView = ((BZFlexibleExpandableAdapter)pagerView.getIExpandableAdapter()).getRecyclerView();

        // A null result is treated as failure by makePDF.
        file = BZPDF.recycleViewToPDF(getContext(),fileName,recyclerView, filtersSpinner,datesRangeView.getCurrentSpinner());

        return file;
    }

    public void renderPDFFile(File file) throws IOException
    {
        ParcelFileDescriptor fileDescriptor;
        PdfRenderer pdfRenderer;
        PdfRenderer.Page page;

        ImageView imageView = (ImageView) getContentView().findViewById(R.id.pdf_image_view);
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer    = new PdfRenderer(fileDescriptor);

        // Only the first page is previewed; a document with zero pages leaves the image view
        // unchanged.
        if(pdfRenderer.getPageCount() > 0)
        {
            page = pdfRenderer.openPage(0);
            // The bitmap is sized to the page's reported width and height, and ARGB_8888 gives it
            // the alpha channel the renderer draws into.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(),page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            imageView.setImageBitmap(bitmap);
            page.close();
        }

        pdfRenderer.close();
    }

    public void makePDF(BottomSheetExpandablePagerView pagerView) throws IOException
    {
        // mFile is overwritten on every call, so getFile returns null after a failed export even
        // if an earlier one succeeded.
        mFile = createPDFFile(pagerView);
        if(mFile != null)
        {
            Button button = (Button) getContentView().findViewById(R.id.buttonEventLog);
            button.setVisibility(View.GONE);

            TextView textView = (TextView) getContentView().findViewById(R.id.pdf_file_dir);
            textView.setText(mFile.getAbsolutePath());

            renderPDFFile(mFile);
        }
        else
        {
            TextView textView = (TextView) getContentView().findViewById(R.id.pdf_file_dir);
            textView.setText(R.string.message_action_not_done);

            Button button = (Button) getContentView().findViewById(R.id.buttonEventLog);
            button.setVisibility(View.VISIBLE);
        }
    }

    public File getFile()
    {
        return mFile;
    }
}
