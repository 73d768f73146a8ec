/*
 * Shows rows parsed from a CSV or OFX file as a checkable list and hands them to background
 * threads for import. The constructor picks the list's object type from the file type. readFile
 * starts a reader thread for the chosen file. setTransactions or setOFXDocument store a parsed
 * data set and replace the adapter's rows. Tapping Import in the selection action mode calls the
 * listener's onImport. writeTransactionsToDatabase then starts a writer thread for each data set
 * stored so far, so a set must be stored first or nothing is written.
 */
package bme.activity.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ListActionMode;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.viewslist.SearchableListPagerView;
import bme.database.sqlbase.BZNamedObjects;
import bme.formats.csv.CSVTransactions;
import bme.formats.ofx.OFXDocument;
import bme.formats.ofx.OFXPreviewTransactions;
import bme.service.imports.CSVReaderThread;
import bme.service.imports.CSVWriterThread;
import bme.service.imports.OFXReaderThread;
import bme.service.imports.OFXWriterThread;

import java.io.File;

public class ImportFileRowsView extends SearchableListPagerView {
    private ImportFileRowsViewListener mImportFileRowsViewListener;
    private CSVTransactions mTransactions;
    private OFXDocument mOFXDocument;


    public ImportFileRowsView(Context context, String fileType) {
        super(context);
        // Any type other than "CSV" or "OFX" leaves objects null, and the adapter is created with
        // null. fileType itself must be non-null, since equals is called on it.
        BZNamedObjects objects = null;

        if(fileType.equals("CSV")) {
            objects = new CSVTransactions();
        } else if(fileType.equals("OFX")) {
            objects = new OFXPreviewTransactions();
        }

        instantiateAdapter(objects, null, null, null);
    }

    //region Transactions
    public void setTransactions(CSVTransactions transactions) {
        // Kept so writeTransactionsToDatabase can later hand this same set to the CSV writer
        // thread.
        mTransactions = transactions;
        getAdapter().updateDataSet(mTransactions);
    }
    //endregion

    //region OFXDocument
    public void setOFXDocument(OFXDocument document) {
        mOFXDocument = document;
        // Only the document's transactions go to the list, while the whole document is kept for
        // the OFX writer.
        getAdapter().updateDataSet(mOFXDocument.getTransactions());
    }
    //endregion

    @Override
    protected void setupActionsMode(View contentView) {
        super.setupActionsMode(contentView);

        getCheckedActionMode().setActionModeListener(new ListActionMode.ActionModeListener() {
            @Override
            public void onCreateActionMode(ActionMode mode, Menu menu) {
                // The item id is the string resource id itself, which onActionItemClicked compares
                // against.
                MenuItem mi = menu.add(0, R.string.menu_import, 40, R.string.menu_import);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            @Override
            public void onActionItemClicked(ActionMode mode, MenuItem item) {
                int checkedID = item.getItemId();

                // With no listener registered, the Import action does nothing.
                if(checkedID == R.string.menu_import && mImportFileRowsViewListener != null) {
                    mImportFileRowsViewListener.onImport(ImportFileRowsView.this);
                }
            }
        });
    }

    public ImportFileRowsViewListener getImportSMSMessagesViewListener() {
        return mImportFileRowsViewListener;
    }

    public void setImportFileRowsViewListener(ImportFileRowsViewListener importFileRowsViewListener) {
        this.mImportFileRowsViewListener = importFileRowsViewListener;
    }

    public void readFile(Context context, ProgressDialogHandler progressDialogListener, File file, String encoding) {
        // Nothing starts for a null, missing or non-regular file. The extension check is
        // case-insensitive, so "DATA.CSV" reads as CSV, and any other extension is ignored.
        if(file != null && file.isFile() && file.exists()) {
            if(file.getName().toLowerCase().endsWith(".csv")) {
                new CSVReaderThread(
                    context,
                    progressDialogListener,
                    file,
                    encoding
                ).start();
            } else if(file.getName().toLowerCase().endsWith(".ofx")) {
                new OFXReaderThread(
                    context,
                    progressDialogListener,
                    file
                ).start();
            }
        }
    }

    public void writeTransactionsToDatabase(Context context, ProgressDialogHandler progressDialogListener, ImportFileSettingsView.ImportOptions options) {
        // Both branches can run. If a CSV set and an OFX document are both stored, two writer
        // threads are started.
        if(mTransactions != null) {
            CSVWriterThread importThread  = new CSVWriterThread(
                context,
                progressDialogListener,
                mTransactions
            );

            importThread.setImportOptions(options);
            importThread.start();
        }

        if(mOFXDocument != null) {
            // The progress maximum is the number of checked rows, e.g. 12 checked rows give 12.
            // Without a handler, no message is sent.
            if(progressDialogListener != null) {
                // what 1 sets the progress maximum
                progressDialogListener.obtainMessage(
                    1,
                    getAdapter().getCheckedCount()).sendToTarget();
            }

            OFXWriterThread importThread = new OFXWriterThread(
                context,
                progressDialogListener,
                mOFXDocument
            );

            importThread.setImportOptions(options);
            importThread.start();
        }
    }


    /**
     * Implemented by the host to run the import when the Import action is tapped.
     */
    public interface ImportFileRowsViewListener {
        public abstract void onImport(ImportFileRowsView view);
    }
}
