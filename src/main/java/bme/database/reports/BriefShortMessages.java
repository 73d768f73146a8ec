/*
 * Lists SMS senders as groups by querying the inbox content provider. Report filters become a
 * provider selection string rather than a SQL statement. The projection puts the id and name
 * columns of a freshly created item ahead of its mapped fields, and rows come back newest first.
 * After selection, one entry per app package is inserted at the start of the list and flagged as
 * an app message.
 */
package bme.database.reports;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.AppPackages;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class BriefShortMessages extends BZExpandableItems {

    public BriefShortMessages() {
        super();

        // Это не реальная таблица, а URL провайдера сообщений
        setTableName("content://sms/inbox");
        setUseDistinctIds(true);
    }

    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper,
                                    BZEditable filter,
                                    String groupCondition, String havingCondition)
    {
        String filterSection = "";

        // Получим строку фильтра
        if (filter != null) {
            // A filter that is not BZFilters yields an empty selection string, and the having
            // condition is then ignored.
            if (!BZFilters.class.isAssignableFrom(filter.getClass())) return filterSection;

            BZFilters filters = ((BZFilters) filter);
            for (BZFilter f : filters.getFilters()) {
                // The message text filter key is pointed at the provider's body column before the
                // conditions are built.
                if (f.getKey().equals("mShortMessage")) f.setFieldName("body");
            }

            filterSection = filters.getConditions(
                    databaseHelper.getContext(),
                    false,
                    havingCondition
            );
        }
        else if (havingCondition != null && !havingCondition.isEmpty())
            filterSection = " (" + havingCondition + ")";

        return filterSection;
    }

    protected String[] getProjection() {
        BZNamedObject object = (BZNamedObject) createObject();
        // Two extra slots hold the id and name columns. With three mapped fields the array has
        // five entries, and the fields fill indexes 2 to 4.
        String[] projection = new String[object.getFieldsMap().size() + 2];
        int i = 2;
        projection[0] = object.getIdFieldName();
        projection[1] = object.getNameFieldName();

        for (Map.Entry<String, String> entry : object.getFieldsMap().entrySet()) {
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
        ContentResolver cr = databaseHelper.getContext().getContentResolver();
        Uri smsUri = Uri.parse(getTableName());
        // The sort order comes from getSortOrder, so subclasses can change it.
        Cursor cursor = cr.query(smsUri, getProjection(), selectQuery, null, getSortOrder());
        return cursor;
    }

    /**
     * Добавляет в начало списка группы сообщений приложений.
     */
    @Override
    protected void afterSelect(DatabaseHelper databaseHelper, BZEditable filter,
                               String filterString,
                               String filterCondition,
                               String[] filterParameters, Boolean asList,
                               ArrayList<BZObject> objects, Hashtable<Long, BZObject> hash) {
        // count advances with each insert, so packages keep their own order ahead of the SMS
        // groups: the first goes to index 0, the second to 1, and so on.
        int count = 0;

        // Добавим в начало списка сообщения приложения
        AppPackages packages = new AppPackages();
        packages.getObjects(databaseHelper);
        for (BZObject object : packages.getObjects()) {
            BriefShortMessage message = new BriefShortMessage();
            // Each package supplies only its named-object data, and the flag set next marks the
            // entry as coming from an app rather than the SMS inbox.
            message.copyAsNamedObject(object);
            message.setIsAppMessage(true);

            mObjects.add(count++, message);
        }
    }

    @Override
    protected void beforeSelect(DatabaseHelper databaseHelper,
                                BZEditable filter, String filterString, String filterCondition,
                                String[] filterParameters, Boolean asList) {

    }

    public int getGroupViewItemResource() {
        return R.layout.spinner_tagged_group;
    }

    /**
     * date is a column of the SMS provider, and DESC puts the newest messages first.
     */
    protected String getSortOrder() { return "date DESC"; }
}
