/*
 * Treats each SMS inbox conversation as a group, reading the system SMS provider instead of a
 * database table. The group id is the thread id and the name is the sender address. After a row is
 * mapped, the address is looked up in the phone contacts so that the long name can show the
 * contact beside the number. Children are the messages whose address equals this group's name,
 * fetched through the same provider URI.
 */
package bme.database.reports;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.utils.android.BZPermissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class BriefShortMessage extends BZExpandableItem<ShortMessages> {
    private String mPerson;
    private boolean mIsAppMessage;

    public BriefShortMessage() {
        super();

        // This is a content provider URI rather than a table, and getCursor parses it again.
        setTableName("content://sms/inbox");
        // Идентификатор цепочки сообщений
        setIdFieldName("thread_id");
        // Номер телефона
        setNameFieldName("address");
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> map) {
        super.initDBFieldsMap(map);
    }

    private String getContactName(Context context, String phoneNumber)
    {
        // Проверим права на чтение контактов
        if (!BZPermissions.hasPermission(context, Manifest.permission.READ_CONTACTS)) return null;

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        if (cursor == null) {
            return null;
        }

        String contactName = null;
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    @Override
    public void setObjectFromResultSet(Cursor cursor,
                                       DatabaseHelper databaseHelper,
                                       Boolean isNested)
    {
        super.setObjectFromResultSet(cursor, databaseHelper, isNested);

        // Найдём данные контактов телефона
        mPerson = getContactName(databaseHelper.getContext(), mName);
    }

    @Override
    public String getLongName(Context context) {
        // An address with a known contact shows as "address, contact name"; a null or empty
        // contact name leaves only the address.
        return mPerson != null && !mPerson.isEmpty()
                ? mName.concat( ", " ).concat(mPerson)
                : mName;
    }

    @Override
    protected ShortMessages instaniateChildren() {
        ShortMessages shortMessages = new ShortMessages();
        shortMessages.setAddSections(false);
        return shortMessages;
    }

    @Override
    protected String getChildrenCondition(BZExpandableItems list, String condition) {
        String whereSection = "";
        if (!condition.equals("")) whereSection = condition + " AND ";
        // Кавычки в адресе удваиваются, чтобы не нарушить условие
        String name = getName();
        // Example: the address ab"c becomes address = "ab""c". A null name is written as the text
        // null, following Java string concatenation.
        whereSection += "address = \"" + (name != null ? name.replace("\"", "\"\"") : null) + "\"";

        return whereSection;
    }

    protected String[] getProjection() {
        // Holds only the field map's column names, in the map's iteration order.
        String[] projection = new String[getFieldsMap().size()];
        int i = 0;
        for (Map.Entry<String, String> entry : getFieldsMap().entrySet()) {
            projection[i++] = entry.getValue();
        }
        return projection;
    }

    /**
     * Переопределение метода получения курсора.
     *
     * @param databaseHelper  - объект адаптера БД
     * @param selectQuery     - строка условия отбора
     * @param selectionArgs   - не используется
     */
    @Override
    protected Cursor getCursor(DatabaseHelper databaseHelper, String selectQuery, String[] selectionArgs) {
        // The selection string goes straight to the provider with no arguments and an empty sort
        // order.
        ContentResolver cr = databaseHelper.getContext().getContentResolver();
        Uri smsUri = Uri.parse(getTableName());
        Cursor cursor = cr.query(smsUri, getProjection(), selectQuery, null, "");
        return cursor;
   }

    public void setIsAppMessage(boolean isAppMessage) {
        mIsAppMessage = isAppMessage;
    }
}
