/*
 * Lists the SMS inbox from the content provider, newest first, and merges in app notifications as
 * ShortMessage items. After the provider rows load, afterSelect fetches AppNotifications with the
 * same filter and converts each one through an overridable factory. It optionally adds day
 * sections, then sorts the whole list. An action-mode item opens a parser-events dialog over the
 * loaded items.
 */
package bme.database.contentobjects;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ParserEventsDialog;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.adapters.DatabaseHelper;
import bme.database.contentbase.BZContentObjects;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.AppNotification;
import bme.database.sqlobjects.AppNotifications;
import bme.utils.android.BZTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ShortMessages extends BZContentObjects {

    /**
     * Body of a regex character class holding whitespace and . , ! ? : ; ( ) [ ] ", which
     * TaggableShortMessage gives its tags view as the tag pattern.
     */
    static public String TAG_PATTERN = "\\s\\.,!\\?:;\\(\\)\\[\\]\\\"";

    public ShortMessages() {
        this.setTableName("content://sms/inbox");
        this.setAddSections(true);
    }

    @Override
    public int getTitleId() {
        return R.string.bz_sms_messages;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ShortMessageIndexes();
    }

    @Override
    protected String getExportStableFileName() {
        return "messages";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable filter, String orderByString, String selectionByIds) {
        String select = "";

        // A BZFilters filter supplies the whole condition, id selection included. Any other filter
        // type yields an empty condition. With no filter, a non-empty id list is wrapped in
        // parentheses.
        if (filter != null) {
            if (BZFilters.class.isAssignableFrom(filter.getClass())) {
                select = ((BZFilters) filter).getConditions(dbHelper.getContext(), false, selectionByIds);
            }

        } else {
            if (selectionByIds != null && !selectionByIds.isEmpty()) {
                select = " ("+selectionByIds+")";
            }
        }

        return select;
    }

    /**
     * Factory for converted notifications; subclasses override it to get a different message type.
     */
    protected ShortMessage getAppNotificationInstance() {
        return new ShortMessage();
    }

    @Override
    protected void afterSelect(DatabaseHelper dbHelper, BZEditable filter, String selectionByIds, String orderByString, String[] selectionArgs, Boolean ignoreCache, ArrayList<BZObject> simpleObjects, Hashtable<Long, BZObject> objectsCache) {
        // Notifications load with the same filter, ids, order, arguments and custom filter
        // listener as the inbox query.
        AppNotifications notifications = new AppNotifications();
        notifications.setSQLQueryCustomFilterListener(getSQLQueryCustomFilterListener());
        notifications.getSimpleObjects(dbHelper, filter, selectionByIds, orderByString, selectionArgs);
        for(BZObject notificationObject: notifications.getObjects()){
            if(this.getAddSections()) {
                addSection(dbHelper.getContext(), mObjects, notificationObject);
            }
            // Copies the id and name, then turns the notification's Date into epoch milliseconds
            // for the sort below.
            ShortMessage msg = getAppNotificationInstance();
            msg.copyAsNamedObject(notificationObject);
            msg.setDate(((AppNotification)notificationObject).getDate().getTime());
            msg.setAddress(((AppNotification)notificationObject).getAddress());
            mObjects.add(msg);
        }
        // Newest first; a day section sorts before the messages of its day
        Collections.sort(this.mObjects, (lhs, rhs) -> {
            // Sections get rank 1 and a key one day (86,400,000 ms) past their id; messages get
            // rank 2 and their timestamp. Any other item type would fail the ShortMessage cast.
            long lDate = 0;
            long rDate = 0;
            int li=2;
            int ri=2;
            if(BZSection.class.isAssignableFrom(lhs.getClass())){
                li=1;
                lDate = lhs.getID()+24*3600*1000;
            }else{
                lDate = ((ShortMessage) lhs).getDate();
            }
            if(BZSection.class.isAssignableFrom(rhs.getClass())){
                ri=1;
                rDate = rhs.getID()+24*3600*1000;
            }else{
                rDate = ((ShortMessage) rhs).getDate();
            }

            // Larger keys sort first. For a day starting at M, the section key is M+86,400,000,
            // while a message at M+50,000,000 is smaller and follows it. On equal keys a section
            // goes after a message, and equal ranks tie.
            if (lDate < rDate) {
                return 1;
            } else if (lDate == rDate){
                if(li < ri) {
                    return 1;
                }if(li == ri){
                    return 0;
                }
            }
            return -1;
        });
    }

    @Override
    public void onCreateActionMode(Context context, ActionMode mode, Menu menu) {
        // Both items share the view_preview id: the one at order 10 is always shown with an icon,
        // and the one at order 510 is flagged to show its text.
        MenuItem mi = menu.add(Menu.NONE, R.string.view_preview, 10, R.string.view_preview);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(mi, context, R.attr.ic_action_action_info_outline, R.drawable.ic_action_action_info_outline);
        mi = menu.add(Menu.NONE, R.string.view_preview, 510, R.string.view_preview);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onActionItemClicked(Context context, ActionMode mode, MenuItem item, int position) {
        // Reacts only when position equals the view_preview id that both menu items use.
        if(position==R.string.view_preview){
            traceParserEvents((RetainActivity) context);
        }
    }

    /**
     * The context must be a RetainActivity. The progress dialog starts before the parser-events
     * dialog receives the loaded items, sections included.
     */
    private void traceParserEvents(RetainActivity context) {
        ProgressDialogHandler progressDialogHandler = context.getProgressDialogHandler();
        progressDialogHandler.setDialogIndeterminate(true);
        progressDialogHandler.startProgressDialog();
        ParserEventsDialog dialog = new ParserEventsDialog();
        dialog.show(context, mObjects, progressDialogHandler);
    }

    @Override
    protected String getTableAliasForField(String FieldName) {
        return "";
    }

    @Override
    protected String getSortOrder(){
        return "date DESC";
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
