/*
 * Lists .txt files from one or more folders under BlitzBudget/Receipts as a read-only virtual
 * table. The parameter given to getCursor names the folders, separated by commas or semicolons.
 * getFileList gathers the files of each folder, lets an optional listener veto each file, and
 * sorts the result newest first by modification time. getCursor then reads each file's text into a
 * MatrixCursor row, so no database is queried.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.sqlbase.BZEditable;
import bme.utils.io.BZFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

public class TextFiles extends BZVirualNamedObjects
{
    public interface TextFilesListener
    {
        /**
         * Returning false leaves the file out of the list.
         */
        boolean beforeAddFile(File file);
    }

    TextFilesListener mTextFilesListener;

    /**
     * Reads lastModified once so that sorting and the Date column use the same value.
     */
    private class FileTimePair
    {
        private long mTime;
        private File mFile;
        public FileTimePair(File file)
        {
           mFile = file;
           mTime = file.lastModified();
        }
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance()
    {
        return new ShortMessageIndexes();
    }

    private LinkedList<FileTimePair> getFileList(Context context, String receiptsFolderId, String delimiterPattern)
    {
        LinkedList<FileTimePair> result = new LinkedList<>();

        // Splits the folder list on the given pattern and trims each part, so "a; b" with "[,;]"
        // gives the folders "a" and "b".
        Scanner scanner = new Scanner(receiptsFolderId);
        scanner.useLocale(Locale.US);
        scanner.useDelimiter(delimiterPattern);
        while (scanner.hasNext())
        {
            String folderId = scanner.next().trim();

            ArrayList<File> fileList = BZFiles.getFileList(context,"BlitzBudget/" + RECEIPTS_DIR + "/" + folderId, RECEIPTS_EXT);
            // A folder for which BZFiles returns null is skipped, and the remaining folders are
            // still read.
            if (fileList != null)
            {
                for (File file : fileList)
                {
                    if (!file.getName().equals("..") && file.isFile()) // The list may also contain ".."
                    {
                        boolean add = true;
                        if (mTextFilesListener != null)
                            add = mTextFilesListener.beforeAddFile(file);

                        if (add)
                        {
                            result.add(new FileTimePair(file));
                        }
                    }
                }
            }
        }

        scanner.close();

        // Orders by descending time, so the newest file comes first; Collections.sort is stable,
        // so files with equal times keep the order in which they were collected.
        Collections.sort(result, new Comparator<FileTimePair>()
        {
            @Override
            public int compare(FileTimePair filePair1, FileTimePair filePair2)
            {
                if (filePair1.mTime > filePair2.mTime) {return -1;}
                if (filePair1.mTime < filePair2.mTime) {return 1;}
                return 0;
            }
        });

        return result;
    }

    public TextFiles()
    {
        super();
        setTableName("TextFiles");
    }

    private static String RECEIPTS_EXT = ".txt";
    private static String RECEIPTS_DIR = "Receipts";

    static public String [] getColumns()
    {
        return new String[]{"TextFiles_ID","TextFiles_Name", "TextFiles_Date", "TextFiles_Address"};
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper)
    {

    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable filters, String parameter, String orderBy)
    {
        return orderBy;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String parameter, String [] parameters)
    {
        String [] columns = getColumns();

        MatrixCursor cursor = new MatrixCursor(columns);
        Context context = dbHelper.getContext();
        int rowId = 1;

        // getCursor ignores the query text; only the parameter is used, as the list of folder
        // names.
        LinkedList<FileTimePair> fileList = getFileList(context, parameter, "[,;]");

        for (FileTimePair filePair:fileList)
        {
            File file = filePair.mFile;
            String name = file.getName();
            String data = BZFiles.readTextFile(file.getAbsolutePath());

            // Column mapping: TextFiles_Name holds the file's text, TextFiles_Date the
            // modification time, and TextFiles_Address the file name. Ids start at 1 and follow
            // the newest-first order.
            cursor.addRow(new Object[] { rowId, data, filePair.mTime, name});
            rowId++;
        }

        return cursor;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public boolean isDeletable()
    {
        return false;
    }

    public void setTextFilesListener(TextFilesListener textFilesListener)
    {
        mTextFilesListener = textFilesListener;
    }
}
