package biz.velrilix.budgetlib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import bme.database.adapters.DatabaseHelper;

/**
 * Every read and write of the app's database goes through this provider, so that one
 * DatabaseHelper serves all threads and a restored database file can be reopened in one place.
 * <ul>
 * <li>query: the selection is a complete SELECT statement, run as a raw query with
 * selectionArgs; the last path segment (a table name, "" or "jsondataset" for the HTTP
 * datasets) does not change the statement, and projection and sort order are not used. The
 * SQLite cursor is returned as it is, because the HTTP datasets read its window.</li>
 * <li>insert, update, delete: the last path segment names the table.</li>
 * <li>insert returns the table URI with the new row id appended, or null when nothing was
 * inserted.</li>
 * </ul>
 */
public class DatabaseProvider extends ContentProvider {

    private static final Uri CONTENT_URI = Uri.parse("content://" + BuildConfig.PROVIDER_AUTHORITY + "/base");

    private DatabaseHelper mDatabaseHelper;

    /**
     * Base URI; callers append a table name.
     */
    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Closes the open database so that the next call opens the file again, e.g. after a restore
     * replaced it.
     */
    public synchronized void resetDatabase() {
        mDatabaseHelper.close();
        mDatabaseHelper = new DatabaseHelper(getContext());
    }

    private synchronized SQLiteDatabase getDatabase() {
        return mDatabaseHelper.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getDatabase().rawQuery(selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase().insert(uri.getLastPathSegment(), null, values);
        return id >= 0 ? ContentUris.withAppendedId(uri, id) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
