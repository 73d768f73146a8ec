package bme.database.adapters;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;
import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.android.BZUserAllerts;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZFileNames;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

/**
 * Owns the "applicationdata" database file and its backup and restore to external storage. It also
 * keeps shared formatters for values stored in the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Empty, so restore files named relative to the SD card resolve directly in the external
     * storage directory.
     */
    public static String SD_Directory = "";
    public static String SD_Directory_Unrestored = "Unrestored";

    private SimpleDateFormat mDatabaseDateFormat = null;
    private SimpleDateFormat mDatabaseDateTimeFormat = null;
    private DecimalFormat mCurrencyFormat = null;
    private DecimalFormat mPercentFormat = null;
    private DateFormatSymbols mDateFormatSymbols = null;


    /**
     * With useTimeStamp false the result is login plus extension, so "backup.db" with ".fail.db"
     * gives "backup.db.fail.db". With useTimeStamp true a dash and a 15 character stamp (8 digits,
     * a dash, 6 digits) come before the extension.
     */
    public static String getBackupFileName (String login, boolean useTimeStamp, String extension)
    {
        String name = login;
        if (useTimeStamp)
        {
            // Locale.US keeps the stamp in ASCII digits whatever the device locale is, so the file
            // names sort by time.
            DateFormat dataFormat = new SimpleDateFormat ("yyyyMMdd-HHmmss", Locale.US);
            Date date = new Date ();
            name = BZFileNames.getExtension(login) + "-" + dataFormat.format(date);
        }
        return  name + extension;

    }

    /**
     * Returns null when no SD card is present, or when listFiles gives null because the directory
     * does not exist. Callers must check for null, not only for an empty array.
     */
    public static File[] getBackupFiles(Context context, String directory, FileFilter fileFilter) {
        File[] files = null;

        if (BZFiles.IsSDCardPresent()) {
            final File backupDirectory = new File(BZFiles.getExternalStorageDirectory(context), directory);
            files = (fileFilter == null) ? backupDirectory.listFiles() : backupDirectory.listFiles(fileFilter);
        }

        return files;
    }

    public static File backupDb(Context context, boolean useTimeStamp,
                                String extension, String password) {
        return backupDb(context, useTimeStamp, extension, password, BZRoutes.BACKUP_DIRECTORY, false);
    }

    /**
     * Stale -shm and -wal files left beside a replaced database would be read together with the
     * new main file. They are removed after each restore.
     */
    private static void removeWALfiles(File dbFile){
        File pathShm = new File(dbFile.getPath() + "-shm");
        File pathWal = new File(dbFile.getPath() + "-wal");
        if(pathShm.exists()) pathShm.delete();
        if(pathWal.exists()) pathWal.delete();
    }


    /**
     * Uses a separate helper instance so the checkpoint runs on a database handle of its own
     * before the file is copied.
     */
    private static boolean beforeBackupDb(Context context){
        DatabaseHelper openVerHelper = new DatabaseHelper(context);
        return openVerHelper.checkpointDatabase(context);
    }

    /**
     * TRUNCATE moves all committed WAL content into the main file and empties the WAL. A plain
     * copy of the main file then holds every committed change.
     */
    public boolean checkpointDatabase(Context context) {
        SQLiteDatabase db=super.getReadableDatabase();
        boolean result = true;
        Cursor c = null;

        try {
            c=db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE);", new String[] {});
            // The first result column is the busy flag. A nonzero value means the checkpoint could
            // not finish, so the main file may lack recent changes.
            if (c.moveToFirst() && c.getInt(0) != 0) {
                Event.write(context, R.string.events_backup_wal_checkpoint_fail, EventTypes.EVENTTYPE_EXCEPTION);
                result = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        try {
            c.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Returns the written backup file, or null when the card is missing, the checkpoint failed
     * without force, or creating or copying the file failed.
     */
    public static File backupDb(Context context, boolean useTimeStamp,
                                String extension, String password, String restoreDirectory, boolean force) {
        File backupFile = null;

        if (BZFiles.IsSDCardPresent()) {
            // force makes the copy go ahead even when the checkpoint reports busy, accepting a
            // main file without the latest WAL content.
            if(beforeBackupDb(context) || force) {
                final String packageName = context.getPackageName();

                File file = context.getDatabasePath("applicationdata");

                final String backupFileName = getBackupFileName (packageName, useTimeStamp, extension);
                final File backupDirectory = new File (BZFiles.getExternalStorageDirectory (context) , restoreDirectory);
                backupFile = new File (backupDirectory, backupFileName);

                // A directory that cannot be created is only logged. The createNewFile below then
                // fails or throws, and that makes the result null.
                if (!(backupDirectory.exists()
                        || backupDirectory.mkdirs()))
                    Event.write (context, R.string.events_create_file_fail,
                            backupDirectory.getAbsolutePath (),
                            EventTypes.EVENTTYPE_EXCEPTION);

                try {
                        // createNewFile returns false for an existing file, so an old backup with
                        // the same name must be deleted first.
                        if (backupFile.exists() && !backupFile.delete ()) {
                            Event.write (context, R.string.events_delete_file_fail,
                                    backupFile.getAbsolutePath (), EventTypes.EVENTTYPE_EXCEPTION);
                        }

                        if (backupFile.createNewFile()) {
                            BZFiles.copyFile(file, backupFile, password, 1);
                        } else {
                            Event.write(context, R.string.events_create_file_fail,
                                    backupFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                            backupFile = null;
                        }
                } catch (IOException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (InvalidKeyException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace ();
                    backupFile = null;
                    Event.write (context, e);
                }
            }
        } else {
            Event.write (context, "Media state: " + Environment.getExternalStorageState (), EventTypes.EVENTTYPE_MEDIA);
        }

        return backupFile;
    }

    private static void throwExeption() throws  IOException{
        throw new IOException();
    }

    /**
     * The backup is decoded into dbTempFile first. The live database is replaced only when that
     * copy starts with the plain SQLite header, so a wrong password never overwrites current data.
     */
    private static boolean restoreDb(Context context, File restoreFile, File dbTempFile, String password, boolean deleteRestoreFile){

        boolean result = false;
        boolean exceptionThrown = false;

        try {
            if (dbTempFile.exists()) {
                dbTempFile.delete();
            }

            if (dbTempFile.createNewFile()) {
                Event.write(context, R.string.events_start_reading, EventTypes.EVENTTYPE_BACKUP);
                BZFiles.copyFile(restoreFile, dbTempFile, password, 2);
                Event.write(context, R.string.events_reading_finished, EventTypes.EVENTTYPE_BACKUP);

                if (isDatabaseEncrypted(context, dbTempFile)) {
                    Event.write(context, R.string.events_decryption_fail, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                } else {
                    final File file = context.getDatabasePath("applicationdata");
                    // The live file is deleted before it is rewritten. From here on, a failed copy
                    // leaves the app without its previous database.
                    file.delete();
                    if (file.createNewFile()) {
                        BZFiles.copyFile(dbTempFile, file, "",  2);
                        result = true;
                        try
                        {
                            // Order matters: old WAL files go first, then the provider reopens its
                            // database so it reads the new file.
                            removeWALfiles(file);
                            resetDatabase(context);
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                            Event.write(context, e);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Event.write(context, e);
                        }
                    } else {
                        Event.write(context, R.string.events_create_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                    }
                }

            } else {
                Event.write(context, R.string.events_create_file_fail, dbTempFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Event.write(context, e);
            exceptionThrown = true;
        }

        if (restoreFile.exists()) {
            Event.write(context, R.string.events_backup_source_file_size,
                    String.valueOf(restoreFile.length()) + " / " +
                    String.valueOf(restoreFile.getUsableSpace()),
                    EventTypes.EVENTTYPE_BACKUP);
        }

        if (dbTempFile.exists()) {
            Event.write(context, R.string.events_backup_temp_file_size,
                    String.valueOf(dbTempFile.length()) + " / " +
                    String.valueOf(restoreFile.getUsableSpace()),
                    EventTypes.EVENTTYPE_BACKUP);
        }

        // keep a copy of the temporary file for every unsuccessful restore
        if (!result) {
            // After an exception, a temporary file that still lacks the SQLite header points to a
            // wrong password, not to an I/O fault.
            if (exceptionThrown && isDatabaseEncrypted(context, dbTempFile)) {
                Event.write(context, R.string.events_decryption_fail, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
            }

            File file = new File(BZFiles.getExternalStorageDirectory(context), SD_Directory_Unrestored);

            if (!(file.exists() || file.mkdirs())) {
                Event.write(context, R.string.events_create_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
            }

            String fileName = getBackupFileName (restoreFile.getName(), false, ".fail.db");
            file = new File(file, fileName);

            try {
                if (file.exists() && !file.delete()) {
                    Event.write(context, R.string.events_delete_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                }

                if (file.createNewFile()) {
                    BZFiles.copyFile(dbTempFile, file);
                    Event.write(context, R.string.events_backup_temp_file_copied, file.getAbsolutePath(), EventTypes.EVENTTYPE_BACKUP);
                } else {
                    Event.write(context, R.string.events_create_file_fail, file.getAbsolutePath(), EventTypes.EVENTTYPE_EXCEPTION);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Event.write(context, e);
            }
        }

        if (result) {
            Event.write(context, R.string.successfully_done, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_BACKUP);
        }
        else {
            Event.write(context, R.string.events_backup_restoring_fail, restoreFile.getAbsolutePath(), EventTypes.EVENTTYPE_BACKUP);
        }

        if (deleteRestoreFile) {
            restoreFile.delete();
        }

        showRestoreDBToast(context, result);
        return result;
    }

    /**
     * Asks the in-process provider to reopen its database. A null client or a non-local provider
     * raises NullPointerException, which the caller catches and logs.
     */
    private static void resetDatabase(Context context) throws NullPointerException
    {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("biz.velrilix.providers.database.pro");

        ((DatabaseProvider) client.getLocalContentProvider())
                .resetDatabase();

        client.release();
    }


    // a plain database file starts with the "SQLite" header
    private static boolean isDatabaseEncrypted (Context context, File source)
    {
        boolean result = false;

        try
        {
            FileReader fileReader = new FileReader (source);
            char[] buff = new char[6];
            try {
                fileReader.read (buff, 0, 6);
                result = !"SQLite".equals (String.valueOf (buff));
            }
            catch (IOException e) {
                e.printStackTrace ();
                Event.write(context, e);
            }
            finally {
                try {
                    fileReader.close ();
                }
                catch (IOException e) {
                    e.printStackTrace ();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace ();
            Event.write(context, e);
        }

        return result;
    }

    private static void showRestoreDBToast (Context context, boolean isSuccessful)
    {
        if(isSuccessful)
        {
            final Toast toast = Toast.makeText (context, R.string.message_import_db_done, Toast.LENGTH_LONG);
            toast.setGravity (Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            // The snackbar needs an Activity to attach to. Other contexts fall back to a centred
            // toast.
            if(Activity.class.isAssignableFrom(context.getClass()))
            {
                BZUserAllerts.showSnackbarAlert((Activity)context, R.string.message_import_db_not_done);
            }
            else
            {
                final Toast toast = Toast.makeText (context, R.string.message_import_db_not_done, Toast.LENGTH_LONG);
                toast.setGravity (Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Copies the stream to a temporary file in the database directory, then restores from that
     * file's absolute path. Returns false if the copy fails.
     */
    public static boolean restoreDb(Context context, InputStream importFile, final String password, boolean fromSdCard, boolean deleteInputFile)
    {
        final File tmpInputFile = context.getDatabasePath("applicationdata-tmp-stream");

        try {
            FileOutputStream outputStream = new FileOutputStream(tmpInputFile);
            try {
                BZFiles.copyFile(importFile, outputStream);
            }
            catch (IOException e){
                e.printStackTrace();
                Event.write(context, e);
                return false;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            Event.write(context, e);
            return false;
        }

        return restoreDb(context, tmpInputFile.getAbsolutePath(), password, fromSdCard, deleteInputFile);
    }

    /**
     * Returns true only for a restore that finished synchronously. When a password has to be asked
     * for, it returns false at once and the restore runs later from the dialog's OK button.
     */
    public static boolean restoreDb (final Context context, String importFile, final String password, boolean fromSdCard, final boolean deleteInputFile)
    {
        boolean result = false;

        if (BZFiles.IsSDCardPresent ())
        {
            final File dbTempFile = context.getDatabasePath ("applicationdata-tmp");

            File importFileDescriptor;

            // With fromSdCard, importFile is a name relative to the external storage directory.
            // Otherwise it is used as a full path.
            if (fromSdCard) {
                importFileDescriptor = new File(BZFiles.getExternalStorageDirectory(context), SD_Directory);
                importFileDescriptor = new File(importFileDescriptor, importFile);
            }
            else {
                importFileDescriptor = new File(importFile);
            }

            if (importFileDescriptor.exists ())
            {
                // A password from settings takes priority. The file header is only checked when no
                // password was given.
                if(password != null && !password.isEmpty())
                {
                    Event.write(context, R.string.events_backup_password_provided_by_settings, EventTypes.EVENTTYPE_BACKUP);
                    result = restoreDb(context, importFileDescriptor, dbTempFile, password, deleteInputFile);
                }
                else if(isDatabaseEncrypted(context, importFileDescriptor))
                {
                    //handle password

                    AlertDialog.Builder alert = new MaterialAlertDialogBuilder(context);
                    alert.setTitle(R.string.bz_profile_backup_encryption_password);

                    // Set an EditText view to get user input
                    final EditText input = new EditText(context);
                    input.setTransformationMethod(new PasswordTransformationMethod());
                    alert.setView(input);

                    final File restoreFile = importFileDescriptor;

                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Event.write(context, R.string.events_backup_password_provided_by_user_input, EventTypes.EVENTTYPE_BACKUP);
                            final String password = input.getText().toString();
                            restoreDb(context, restoreFile, dbTempFile, password, deleteInputFile);
                        }
                    });

                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
                else
                {
                    // A plain SQLite file is copied without any password prompt.
                    result = restoreDb(context, importFileDescriptor, dbTempFile, password, deleteInputFile);
                }
            }

            // This delete runs before any dialog answer. The private restoreDb recreates the
            // temporary file itself, so a later OK still works.
            if (dbTempFile.exists ()) {
                dbTempFile.delete ();
            }
        } else {
            Event.write(context, Environment.getExternalStorageState(), EventTypes.EVENTTYPE_MEDIA);
        }

        return result;
    }

    /**
     * Never returns null. A missing client or a failed first listing gives an empty array, and a
     * failed continuation returns the names collected so far.
     */
    public static String[] getDropboxDbFileList(Context context, String token)
    {
        String [] result = null;

        final DbxClientV2 dbxClient = BZDropbox.getClient(token);

        if(dbxClient != null)
        {
            ListFolderResult listFolderResult = null;
            try
            {
                // The empty path "" means the root of the app's Dropbox folder.
                listFolderResult = dbxClient.files()
                        .listFolder("");
            }
            catch (DbxException e)
            {
                e.printStackTrace();
                Event.write(context, e);
            }

            if (listFolderResult != null)
            {
                ArrayList<String> files = new ArrayList<>();

                while (true)
                {
                    for (Metadata metadata: listFolderResult.getEntries ())
                    {
                        files.add(metadata.getName());
                    }

                    // Results come in pages. The cursor from each page fetches the next one until
                    // getHasMore is false.
                    if (!listFolderResult.getHasMore ()) break;

                    try
                    {
                        listFolderResult = dbxClient.files().listFolderContinue(listFolderResult.getCursor());
                    }
                    catch (DbxException e)
                    {
                        e.printStackTrace();
                        Event.write(context, e);

                        break;
                    }
                }

                result = new String[files.size()];

                int index = 0;

                for(String s: files)
                {
                    result[index] = s;
                    index++;
                }

            }
        }

        if(result == null)
        {
            result = new String[0];
        }

        return result;
    }


    /**
     * The default SQLiteOpenHelper.onDowngrade throws. This empty override lets a lower app
     * version open a newer database with its schema left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    private void applyDatabaseVersion70(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion72(SQLiteDatabase db)
    {
    }
    private void applyDatabaseVersion75(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion96(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion97(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion98(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion99(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion134(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion140(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion141(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion143(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion149(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion160(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion164(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion166(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion174(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion179(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion183(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion187(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion190(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion191(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion198(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion213(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion230(SQLiteDatabase db)
    {
    }

    private void applyDatabaseVersion282(SQLiteDatabase db)
    {
    }

    /**
     * The cached formatter is shared by all callers of this helper. SimpleDateFormat keeps state
     * while formatting, so do not use one instance from several threads at once.
     */
    public SimpleDateFormat getDatabaseDateFormat()
    {
        if(mDatabaseDateFormat == null) mDatabaseDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return mDatabaseDateFormat;
    }

    public SimpleDateFormat getDatabaseDateTimeFormat()
    {
        if(mDatabaseDateTimeFormat == null) mDatabaseDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return mDatabaseDateTimeFormat;
    }

    public DateFormatSymbols getDateFormatSymbols()
    {
        // Symbols are taken from the default locale at the first call. A later locale change is
        // not reflected.
        if(mDateFormatSymbols == null) mDateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
        return mDateFormatSymbols;
    }

    public DecimalFormat getMoneyFormat()
    {
        return BZAppPreferences.getMoneyFormat(getContext());
    }

    public DecimalFormat getCurrencyFormat()
    {
        // Always four decimals: 1.5 gives "1.5000". DecimalFormat rounds half-even by default.
        if(mCurrencyFormat == null) mCurrencyFormat = new DecimalFormat("0.0000");
        return mCurrencyFormat;
    }

    public DecimalFormat getPercantFormat()
    {
        // One decimal: 12.34 gives "12.3", and with half-even rounding 0.25 gives "0.2".
        if(mPercentFormat == null) mPercentFormat = new DecimalFormat("0.0");
        return mPercentFormat;
    }
}
