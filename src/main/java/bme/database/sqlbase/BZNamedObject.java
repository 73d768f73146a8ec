/*
 * Represents a database row that carries a name next to its id, and shows that row as an item in a
 * FlexibleAdapter list. Queries built here select only the id and name columns, and cursor rows
 * either set the name or are joined into one accumulated name. The name column is derived when
 * setTableName runs, so every query, lookup by name and id sync depends on setTableName or
 * setNameFieldName having been called first. Other methods export the name to JSON and XML, bind
 * it into a list row with a collapsible summary and a flip-view icon, and turn the object into a
 * launcher shortcut that reopens it in an editor activity.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZNamedObjectIndexes;
import bme.database.filter.BZFilters;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZShortcuts;
import bme.utils.android.BZTheme;
import bme.utils.appwidgets.Messages;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BZNamedObject extends BZSectionableObject {
    /**
     * Column that holds the name. setTableName derives it by appending "_Name", so table
     * "Accounts" gives "Accounts_Name"; setNameFieldName can replace it.
     */
    private String mNameFieldName;

    /**
     * Written by Simple XML as an optional attribute. The no-argument constructor, clearKeyFields
     * and beforeAccumulateObjectFromResultSet reset it to an empty string, and most methods here
     * read it without a null check.
     */
    @Attribute(required = false)
    public String mName;

    public BZNamedObject() {
        mName = "";
    }

    public BZNamedObject(String name) {
        this.mName = name;
    }

    public BZNamedObject(long id, String name) {
        super(id);
        this.mName = name;
    }

    @Override
    protected void setTableName(String name) {
        // Example: setTableName("Accounts") sets mNameFieldName to "Accounts_Name" and then lets
        // the parent record the table name itself.
        mNameFieldName = name.concat("_Name");
        super.setTableName(name);
    }

    @Override
    protected String getSelectQuery(long id) {
        String selectQuery = null;
        // With an empty table name this returns null, and Select then prints a message instead of
        // running a query.
        if (!mTableName.equals("")) {
            // The id is a long, so it is concatenated straight into the WHERE clause; the result
            // has only the id and name columns.
            selectQuery = "SELECT " + mIdFieldName + ", " + mNameFieldName + " FROM " + mTableName + " WHERE " + mIdFieldName +
                    " = " + id;
        }
        return selectQuery;
    }

    @Override
    protected String getSelectQuery(String idsString) {
        String selectQuery = null;
        if (!mTableName.equals("")) {
            // idsString goes into IN (...) as given, so the caller supplies a ready
            // comma-separated list such as "3, 7, 12".
            selectQuery = "SELECT " + mIdFieldName + ", " + mNameFieldName + " FROM " + mTableName + " WHERE " + mIdFieldName +
                    " IN (" + idsString + ")";
        }
        return selectQuery;
    }

    @Override
    protected void initFields(Context context, String activityID, LinkedHashMap<String, String> fields) {
        // The map is cleared first, so it holds only this class's editable fields: the "edit"
        // activity gets mName labelled with R.string.name, and any other activity gets an empty
        // map.
        fields.clear();
        if (activityID.equals("edit")) {
            fields.put("mName", context.getString(R.string.name));
        }
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fields) {
        super.initDBFieldsMap(fields);
        // Added after the parent's entries, so the LinkedHashMap keeps the name mapping after them
        // in iteration order.
        fields.put("mName", mNameFieldName);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZNamedObjectIndexes();
    }

    @Override
    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes columnsIndexes) {
        super.setCacheForColumnsIndexes(cursor, columnsIndexes);
        // Column positions are looked up only while the index set is not yet marked initialized,
        // so a cached set skips the lookup; getColumnIndex yields -1 when the cursor has no name
        // column.
        if (!columnsIndexes.getInitialized()) {
            ((BZNamedObjectIndexes)columnsIndexes).Name = cursor.getColumnIndex(mNameFieldName);
        }
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor cursor, DatabaseHelper databaseHelper) {
        super.setAsNamedObjectFromResultSet(cursor, databaseHelper);
        BZNamedObjectIndexes columnsIndexes = (BZNamedObjectIndexes)getCursorColumnsIndexes();
        // The -1 guard lets cursors without the name column fill the other fields and leave mName
        // unchanged.
        if (columnsIndexes.Name >= 0) {
            setName(cursor.getString(columnsIndexes.Name));
        }
    }

    @Override
    protected void beforeAccumulateObjectFromResultSet() {
        // Clears the name before accumulation starts, so names from an earlier accumulation are
        // not carried into the new one.
        mName = "";
    }

    @Override
    protected void accumulateObjectFromResultSet(Cursor cursor, DatabaseHelper databaseHelper) {
        // Each row's name is appended with a ", " separator. When the limit from
        // getMaxAccumulatedLength is non-negative, a name at least that long is cut to that many
        // characters plus "...". Example with limit 5 and rows "Food", "Transport": "Food" (4
        // chars) stays whole and "Transport" becomes "Trans...", giving "Food, Trans...".
        BZNamedObjectIndexes columnsIndexes = (BZNamedObjectIndexes)getCursorColumnsIndexes();
        String name = cursor.getString(columnsIndexes.Name);
        if (mName.length() > 0) {
            mName = mName + ", ";
        }
        int maxLength = getMaxAccumulatedLength();
        if (maxLength >= 0 && name.length() >= maxLength) {
            name = name.substring(0, maxLength) + "...";
        }
        mName = mName + name;
    }

    /**
     * Runs the single-id query and applies every returned row through
     * setAsNamedObjectFromResultSet, so a later row would overwrite an earlier one. The cursor and
     * database are closed after reading, and exceptions are printed rather than rethrown.
     */
    private void Select(DatabaseHelper databaseHelper, long id) {
        String selectQuery = getSelectQuery(id);
        if (selectQuery != null) {
            try {
                Cursor cursor = getCursor(databaseHelper, selectQuery, new String[0]);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        BZCursorColumnsIndexes indexes = getCursorColumnsIndexes();
                        // Marking the indexes uninitialized forces setCacheForColumnsIndexes to
                        // look up column positions for this cursor; a set cached from a query with
                        // other columns could otherwise point at the wrong ones.
                        indexes.setInitialized(false);
                        setCacheForColumnsIndexes(cursor, indexes);
                        do {
                            setAsNamedObjectFromResultSet(cursor, databaseHelper);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    closeDatabase(databaseHelper);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("SelectQuery for BZObject is null");
        }
    }

    public void selectAsNamedObject(DatabaseHelper databaseHelper, long id) {
        // Only a positive id with a helper reaches the database. For example,
        // selectAsNamedObject(helper, -1) or a null helper just stores the id and leaves mName as
        // it was.
        if (id > 0 && databaseHelper != null) {
            Select(databaseHelper, id);
        } else {
            setID(id);
        }
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public void clearKeyFields() {
        super.clearKeyFields();
        // The name counts as a key field, so clearing key fields also empties it.
        mName = "";
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLongName(DecimalFormat decimalFormat) {
        return mName;
    }

    public String getLongName(Context context) {
        return mName;
    }

    public CharSequence getExtendedLongName(Context context) {
        // A null result is what makes bindViewHolder fall back to getFlexLongName with its icon,
        // colour and typeface handling.
        return null;
    }

    public String getFlexLongName(Context context) {
        // This is the plain text shown in a list row when no extended name exists.
        return getLongName(context);
    }

    public String getName() {
        return mName;
    }

    public String getTitle(Context context) {
        return mName;
    }

    public String getName(int maxLength) {
        // A negative maxLength means no limit. A name at least maxLength long is cut and gets
        // "...": with maxLength 4, "Groceries" becomes "Groc..." and "Rent" becomes "Rent...".
        return (maxLength < 0 || mName.length() < maxLength) ? mName : mName.substring(0, maxLength) + "...";
    }

    public void updateName(Context context) {

    }

    public String getFirstLetterOfName(Context context, String name) {
        // Uses the given name when it is non-empty and mName otherwise. A string shorter than two
        // characters is returned whole, empty included, and longer ones give their first char:
        // "Savings" gives "S".
        if (name == null || name.isEmpty()) {
            return (mName.length() < 2) ? mName : mName.substring(0, 1);
        } else {
            return (name.length() < 2) ? name : name.substring(0, 1);
        }
    }

    public String getName(Context context) {
        return mName;
    }

    @Override
    protected String getSelectQueryWithCustomConditions(String condition) {
        String selectQuery = null;
        if (!mTableName.equals("")) {
            // An empty condition omits WHERE, and the result is always ordered by the name column.
            // Example: condition "X = 1" gives "SELECT <id>, <name> FROM <table> WHERE X = 1 ORDER
            // BY <name>".
            selectQuery = "SELECT " + mIdFieldName + ", " + mNameFieldName + " FROM " + mTableName;
            if (!condition.isEmpty()) {
                selectQuery = selectQuery + " WHERE " + condition;
            }
            selectQuery = selectQuery + " ORDER BY " + mNameFieldName;
        }
        return selectQuery;
    }

    // Escapes the value so it can be placed inside a JSON string literal
    private static String escapeJsonString(String value) {
        // Null passes through. getSimpleJSON would then append the text null between the quotes,
        // because StringBuilder.append writes "null" for a null String.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSqlString(String value) {
        // Example: it's becomes it''s. A null value comes back as null, and the string
        // concatenation in callers then renders it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    public Boolean findByName(DatabaseHelper databaseHelper, String Name) {
        // Builds an equality condition on the name column with the escaped name and hands it to
        // SelectWithCustomConditions; success is judged only by the id being positive afterwards.
        SelectWithCustomConditions(databaseHelper, mNameFieldName + " = '" + escapeSqlString(Name) + "'");
        return (getID() > 0);
    }

    public Boolean findByName(SQLiteDatabase readableDatabase, String Name) {
        // Same lookup as the DatabaseHelper overload, but run against a database the caller has
        // already opened.
        SelectWithCustomConditions(readableDatabase, mNameFieldName + " = '" + escapeSqlString(Name) + "'");
        return (getID() > 0);
    }

    public String getNameFieldName() {
        return mNameFieldName;
    }

    protected void setNameFieldName(String fieldName) {
        mNameFieldName = fieldName;
    }

    @Override
    public void getSimpleJSON(Context context, DatabaseHelper databaseHelper, StringBuilder jsonTextBuilder) {
        // Appends one compact object without a leading or trailing separator, so the caller joins
        // several objects itself. Example: id 7 and name Cash give { "id": 7, "name": "Cash"}.
        jsonTextBuilder.append("{ ");
        jsonTextBuilder.append("\"id\": ");
        jsonTextBuilder.append(getID());
        jsonTextBuilder.append(", ");
        jsonTextBuilder.append("\"name\": ");
        jsonTextBuilder.append("\"");
        jsonTextBuilder.append(escapeJsonString(getName()));
        jsonTextBuilder.append("\"");
        jsonTextBuilder.append("}");
    }

    @Override
    public void copyAsNamedObject(BZObject object) {
        super.copyAsNamedObject(object);
        // Only another named object supplies a name; any other BZObject gets the parent copy only,
        // and this object keeps its own name.
        if (object instanceof BZNamedObject) {
            this.mName = ((BZNamedObject) object).getName();
        }
    }

    @Override
    protected Object replaceNestedObjectWithXMLObject() {
        // In XML output the object is replaced by an XMLNamedObject holding class name, id, UUID
        // and name; an object without a UUID yields null.
        return getUUID() != null ?
                new XMLNamedObject(getClass().getName(), getID(), getUUID(), this.mName) : null;
    }

    protected void synchronizeIDByName(DatabaseHelper databaseHelper) {
        // Runs only for a negative id with a non-empty name. The id of the first row whose name
        // matches exactly is adopted. Because there is no ORDER BY, duplicate names give whichever
        // row the database returns first. No match or a null cursor sets the id to -1. Example: id
        // -1 and name "Cash" with a matching row of id 12 sets the id to 12.
        if (getID() < 0 && !mName.isEmpty()) {
            String selectQuery =
                    " SELECT T." + getIdFieldName() + " AS ID" +
                    "   FROM " + getTableName() + " T" +
                    "   WHERE " + mNameFieldName + " = '" + escapeSqlString(mName) + "'";
            long id = -1;
            Cursor cursor = getCursor(databaseHelper, selectQuery, new String[0]);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
                closeDatabase(databaseHelper);
            }
            setID(id);
        }
    }

    @Override
    public void synchronizeID(DatabaseHelper databaseHelper) {
        // The parent's sync runs first, and the name match applies only if the id is still
        // negative after it.
        super.synchronizeID(databaseHelper);
        synchronizeIDByName(databaseHelper);
    }

    /**
     * Row holder that createViewHolder builds for every named-object item.
     */
    static class ViewHolder extends BZNamedViewHolder {
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }
    }

    public void selectTitleSpecific(DatabaseHelper databaseHelper) {

    }

    public void putNotificationSummary(Context context, DatabaseHelper databaseHelper, StringBuilder summary) {
        // Names are joined with ", ", so a summary holding "Cash" becomes "Cash, Card" after a
        // Card object appends itself.
        if (summary.length() > 0) {
            summary.append(", ");
        }
        summary.append(getName(context));
    }

    @Override
    protected void afterSave(DatabaseHelper databaseHelper, boolean executeQueryOnly) {
        // A save that only executed its query sends no refresh; any other save asks Messages to
        // refresh views through the helper's context.
        if (!executeQueryOnly) {
            Messages.sendViewsRefresh(databaseHelper.getContext());
        }
    }

    @Override
    protected void afterDelete(Context context) {
        // Every delete asks Messages to refresh views.
        Messages.sendViewsRefresh(context);
    }

    public void afterDetailsChanged(BZObjectAdapter objectAdapter, BZDetails details) {

    }

    public boolean onClick(Activity activity, View view, DatabaseHelper databaseHelper, BZFilters filters) {
        return false;
    }

    public boolean onLongClick(Activity activity, View view, DatabaseHelper databaseHelper, BZFilters filters) {
        return false;
    }

    /**
     * Expanded state of this object's summary. bindViewHolder applies it, and the expand click
     * writes it back, so the state is kept when the row is bound again.
     */
    protected boolean mSummaryExpanded;

    @Override
    public int getLayoutRes() {
        return R.layout.flex_item_child;
    }

    public int getFlexLayoutResource() {
        return R.layout.flex_named_summary_object;
    }

    protected int getFlexNameColor(Context context, boolean archived) {
        // Archived items are shown in the secondary text colour and all others in the primary one.
        return archived ? BZAppColors.SECONDARY_TEXT_COLOR : BZAppColors.PRIMARY_TEXT_COLOR;
    }

    /**
     * The empty defaults mean no name icon, no summary icon and no summary, and bindViewHolder
     * hides the summary views when the summary text is empty.
     */
    protected String getFlexNameIcon(Context context, FlexibleAdapter flexibleAdapter, boolean allSelected) {
        return "";
    }

    protected String getFlexSummaryIcon(Context context, FlexibleAdapter flexibleAdapter) {
        return "";
    }

    protected String getFlexSummary(Context context, FlexibleAdapter flexibleAdapter) {
        return "";
    }

    protected boolean isFlexArchived() {
        // Only an archivable object can show as archived; for any other object the archived flag
        // is ignored.
        return (isArchivable() ? getArchived() : false);
    }

    protected int getNameTypefaceStyle(Context context) {
        return Typeface.NORMAL;
    }

    public String getIconTypefaceName() {
        return null;
    }

    protected void setupContentView(View view, FlexibleAdapter adapter) {
        // The adapter fills the content only when the inflated row has a content_place_holder; the
        // adapter is cast, so it must be a BZFlexibleAdapter.
        FrameLayout layout = view.findViewById(R.id.content_place_holder);
        if (layout != null) {
            ((BZFlexibleAdapter)adapter).setupContentView(view, layout, this);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The content is placed into the inflated view before the holder wraps that view.
        setupContentView(view, adapter);

        RecyclerView.ViewHolder holder = new ViewHolder(view, adapter);

        return holder;
    }

    protected void toggleActivation(FlexibleAdapter adapter, BZNamedViewHolder viewHolder, int position) {
        // Selection is toggled only when it differs from the checked state, so a second call does
        // nothing. Example: checked true and position unselected means the position becomes
        // selected and the holder toggles its activation once.
        if (adapter.isSelected(position) != getChecked()) {
            adapter.toggleSelection(position);
            viewHolder.toggleActivation();
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The holder must be a BZNamedViewHolder and the adapter a BZFlexibleAdapter, since both
        // are cast below.
        BZNamedViewHolder viewHolder = (BZNamedViewHolder) holder;
        Context context = holder.itemView.getContext();
        View view = viewHolder.getContentView();

        // An extended name is set as styled text as it stands. Without one, the plain long name
        // gets an icon, colour and typeface. longNameStr is computed in both cases because the
        // flip-view letter is derived from it.
        CharSequence longName = getExtendedLongName(context);
        String longNameStr = longName != null ? longName.toString() : getFlexLongName(context);
        if (longName == null) {
            String iconName = getFlexNameIcon(context, adapter, false);
            viewHolder.mName.setIconTypefaceName(getIconTypefaceName());
            viewHolder.mName.setIconText(iconName, BZAppColors.SECONDARY_TEXT_COLOR, -1, longNameStr);
            viewHolder.mName.setTextColor(getFlexNameColor(context, isFlexArchived()));
            int nameTypefaceStyle = getNameTypefaceStyle(context);
            // Typeface.create with NORMAL derives a plain variant of the current face, so bold or
            // italic kept from an earlier bind of a recycled row is dropped; other styles go
            // through setTypeface(face, style).
            if (nameTypefaceStyle == Typeface.NORMAL) {
                viewHolder.mName.setTypeface(Typeface.create(viewHolder.mName.getTypeface(), nameTypefaceStyle));
            } else {
                viewHolder.mName.setTypeface(viewHolder.mName.getTypeface(), nameTypefaceStyle);
            }
        } else {
            viewHolder.mName.setText(longName);
        }

        if (viewHolder.mSummary != null) {
            String summaryIcon = getFlexSummaryIcon(context, adapter);
            String summary = getFlexSummary(context, adapter);
            // A non-empty summary is shown collapsed to 5 lines unless mSummaryExpanded says
            // otherwise, with a summary icon prefixed only when one is given.
            if (summary != null && !summary.isEmpty()) {
                viewHolder.mSummary.setCollapsedLines(5);
                viewHolder.mSummary.setExpanded(mSummaryExpanded);
                viewHolder.mSummary.setVisibility(View.VISIBLE);
                viewHolder.mSummary.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                if (summaryIcon.isEmpty()) {
                    viewHolder.mSummary.setText(summary);
                } else {
                    viewHolder.mSummary.setIconText(summaryIcon, BZAppColors.SECONDARY_TEXT_COLOR, -1, summary);
                }

                if (viewHolder.mSummaryBottomLayout != null) {
                    // Posted so the check runs on a later pass of the UI thread, after the new
                    // text has had a chance to lay out, so getExpandable reflects whether it
                    // exceeds the collapsed lines.
                    viewHolder.mSummaryBottomLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // Text that fits in the collapsed lines needs no expand bar, so the
                            // bar is hidden.
                            if (!viewHolder.mSummary.getExpandable()) {
                                viewHolder.mSummaryBottomLayout.setVisibility(View.GONE);
                            } else {
                                viewHolder.mSummaryBottomLayout.setVisibility(View.VISIBLE);
                                View.OnClickListener clickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Toggles the summary, stores the new state on the object,
                                        // and swaps the button image between expand-less
                                        // (expanded) and expand-more (collapsed).
                                        mSummaryExpanded = viewHolder.mSummary.changeExpanded();
                                        if (viewHolder.mSummary.getExpanded()) {
                                            BZTheme.setImage(viewHolder.mSummaryBottomButton, context,
                                                    R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
                                        } else {
                                            BZTheme.setImage(viewHolder.mSummaryBottomButton, context,
                                                    R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
                                        }
                                    }
                                };
                                viewHolder.mSummaryBottomLayout.setOnClickListener(clickListener);
                                if (viewHolder.mSummaryBottomButton != null) {
                                    viewHolder.mSummaryBottomButton.setOnClickListener(clickListener);
                                }
                                // Sets the initial button image to match the state restored from
                                // mSummaryExpanded.
                                if (viewHolder.mSummary.getExpanded()) {
                                    BZTheme.setImage(viewHolder.mSummaryBottomButton, context,
                                            R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
                                } else {
                                    BZTheme.setImage(viewHolder.mSummaryBottomButton, context,
                                            R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
                                }
                            }
                        }
                    });
                }
            } else {
                // A null or empty summary hides both the text and its expand bar.
                viewHolder.mSummary.setVisibility(View.GONE);
                if (viewHolder.mSummaryBottomLayout != null) {
                    viewHolder.mSummaryBottomLayout.setVisibility(View.GONE);
                }
            }
        }

        // With an adapter click listener, the listener decides; only when it returns true are the
        // flip view, adapter, itemCheckChanged and selection updated to the current checked state.
        // Without a listener, a checkable object toggles its own checked state, and any other
        // object ignores the click.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BZFlexibleAdapter.BZFlexibleAdapterClickListener clickListener =
                        ((BZFlexibleAdapter)adapter).getOnClickListener();
                if (clickListener != null) {
                    if (clickListener.onClick(v, BZNamedObject.this)) {
                        if (viewHolder.mFlipView != null) {
                            viewHolder.mFlipView.flip(getChecked());
                        }
                        ((BZFlexibleAdapter) adapter).onItemCheckChanged(BZNamedObject.this, getChecked());
                        BZNamedObject.this.itemCheckChanged((BZFlexibleAdapter) adapter);
                        toggleActivation(adapter, viewHolder, position);
                    }
                } else if (isCheckable()) {
                    setChecked(!getChecked());
                    if (viewHolder.mFlipView != null) {
                        viewHolder.mFlipView.flip(getChecked());
                    }
                    ((BZFlexibleAdapter) adapter).onItemCheckChanged(BZNamedObject.this, getChecked());
                    BZNamedObject.this.itemCheckChanged((BZFlexibleAdapter) adapter);
                    toggleActivation(adapter, viewHolder, position);
                }
            }
        });
        // Long clicks act only through the adapter listener. Returning true consumes the long
        // press, so no ordinary click follows it.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BZFlexibleAdapter.BZFlexibleAdapterClickListener clickListener =
                        ((BZFlexibleAdapter)adapter).getOnClickListener();
                if (clickListener != null) {
                    if (clickListener.onLongClick(v, BZNamedObject.this)) {
                        if (viewHolder.mFlipView != null) {
                            viewHolder.mFlipView.flip(getChecked());
                        }
                        ((BZFlexibleAdapter) adapter).onItemCheckChanged(BZNamedObject.this, getChecked());
                        BZNamedObject.this.itemCheckChanged((BZFlexibleAdapter) adapter);
                        toggleActivation(adapter, viewHolder, position);
                    }
                }
                return true;
            }
        });



        if (viewHolder.mFlipView != null) {
            // flipSilently restores the checked look without animation when the row is bound
            // again, and selection is synced to it.
            viewHolder.mFlipView.flipSilently(getChecked());

            toggleActivation(adapter, viewHolder, position);

            // The flip view toggles the check directly only when both the object and the adapter
            // allow it. Otherwise its listener is cleared so a recycled row does not keep the
            // handler of the object it showed before.
            if (isCheckable() && (((BZFlexibleAdapter) adapter).isFlipViewCheckable())) {
                viewHolder.mFlipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean flipped = !viewHolder.mFlipView.isFlipped();
                        viewHolder.mFlipView.flip(flipped);
                        setChecked(flipped);
                        ((BZFlexibleAdapter) adapter).onItemCheckChanged(BZNamedObject.this, flipped);
                        BZNamedObject.this.itemCheckChanged((BZFlexibleAdapter) adapter);
                        toggleActivation(adapter, viewHolder, position);
                    }
                });
            } else {
                viewHolder.mFlipView.setOnClickListener(null);
            }
            IconTextView flipIcon = (IconTextView)viewHolder.mFlipView.getFrontTextView();
            flipIcon.setIconTypefaceName(getIconTypefaceName());
            // The object's icon is used only when hasFlipViewIcon is true and the icon is
            // non-empty; otherwise the first letter of the displayed name is shown in white.
            if (hasFlipViewIcon()) {
                if (getIcon() != null && !getIcon().isEmpty()) {
                    flipIcon.setIcon(getIcon(), -1, 0);
                } else {
                    String name = getFirstLetterOfName(context, longNameStr);
                    flipIcon.setText(name);
                    flipIcon.setTextColor(Color.WHITE);
                }
            } else {
                String name = getFirstLetterOfName(context, longNameStr);
                flipIcon.setText(name);
                flipIcon.setTextColor(Color.WHITE);
            }
            // A custom background needs both a non-zero icon colour and hasFlipViewIcon; 0 counts
            // as no colour, and the default flip-view background is used instead.
            if (getIconColor() != 0 && hasFlipViewIcon()) {
                viewHolder.mFlipView.setChildBackgroundColor(0, getIconColor());
            } else {
                viewHolder.mFlipView.setChildBackgroundColor(0, BZAppColors.FLIPVIEW_BACKGROUND);
            }
        }
    }

    protected void setTextColor(TextView textView) {
        // Same rule as getFlexNameColor: only an archived, archivable object gets the secondary
        // colour.
        if (isArchivable()) {
            if (getArchived()) {
                textView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
            } else {
                textView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
            }
        } else {
            textView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        }
    }

    protected int getIconResForShortcut() {
        // Shortcut hooks: launcher icon, default label, class name passed to the editor, and
        // target activity. A null activity class makes both shortcut builders do nothing.
        return R.mipmap.ic_template_launcher;
    }

    protected String getNameForShortcut(Context context) {
        return getName();
    }

    protected String getObjectClassForShortcut() {
        return this.getClass().getName();
    }

    protected Class<?> getActivityClassForShortcut() {
        return ObjectEditorActivity.class;
    }

    public void createShortcut(Activity activity, String objectIDExtraName) {
        // Builds the icon from the resource hook and then asks the user for a label.
        final IconCompat icon = IconCompat.createWithResource(activity, getIconResForShortcut());

        createShortcut(activity, objectIDExtraName, icon);
    }

    public void createShortcut(Activity activity, String objectIDExtraName, IconCompat icon) {
        // The dialog is prefilled with getNameForShortcut. OK with empty text falls back to that
        // name, and Cancel only dismisses the dialog.
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(R.string.dialog_shortcut_name);

        final EditText input = new EditText(activity);
        input.setText(getNameForShortcut(activity));
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                if (name.isEmpty()) {
                    name = getNameForShortcut(activity);
                }

                createShortcut(activity, objectIDExtraName, icon, name);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Builds the legacy create-shortcut result: an Intent carrying the launch intent, the label
     * and the icon, returned through setResult to whoever started the activity. Without an
     * IconCompat, the icon resource from getIconResForShortcut is attached instead.
     */
    public void setupShortcut(Activity activity, String objectIDExtraName, IconCompat icon, String name) {
        Class<?> targetActivityClass = getActivityClassForShortcut();
        if (targetActivityClass != null) {
            Intent objectIntent = new Intent(activity.getApplicationContext(), targetActivityClass);

            objectIntent.setAction(Intent.ACTION_MAIN);
            objectIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // The id is stored under a key the caller chooses, so the target activity must read it
            // with that same key.
            objectIntent.putExtra(objectIDExtraName, getID());

            // The class name and the fixed extras (activityID "edit", isTemplate true,
            // addEmptyObjects false) are added only when getObjectClassForShortcut returns a class
            // name.
            String className = getObjectClassForShortcut();
            if (className != null) {
                objectIntent.putExtra("className", className);
                objectIntent.putExtra("activityID", "edit");
                objectIntent.putExtra("isTemplate", true);
                objectIntent.putExtra("addEmptyObjects", false);
            }

            // Opens the target in its own task and keeps it out of the recents list.
            objectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, objectIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    (name == null || name.isEmpty()) ? getNameForShortcut(activity) : name);
            if (icon != null) {
                icon.addToShortcutIntent(intent, null, activity);
            } else {
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(activity, getIconResForShortcut()));
            }

            activity.setResult(Activity.RESULT_OK, intent);
        }
    }

  public void createShortcut(Activity activity, String objectIDExtraName, IconCompat icon, String name) {
        // Pins a home-screen shortcut, or updates an existing one. Nothing happens when the
        // launcher cannot pin shortcuts, or when no UUID can be obtained. A null or empty label
        // falls back to the dialog title string.
        Class<?> targetActivityClass = getActivityClassForShortcut();
        if (targetActivityClass != null) {
            if (name == null || name.isEmpty()) {
                name = activity.getString(R.string.dialog_shortcut_name);
            }

            Intent objectIntent = new Intent(activity.getApplicationContext(), targetActivityClass);

            objectIntent.setAction(Intent.ACTION_MAIN);
            objectIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            objectIntent.putExtra(objectIDExtraName, getID());

            String className = getObjectClassForShortcut();
            if (className != null) {
                objectIntent.putExtra("className", className);
                objectIntent.putExtra("activityID", "edit");
                objectIntent.putExtra("isTemplate", true);
                objectIntent.putExtra("addEmptyObjects", false);
            }

            objectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


            Context appContext = activity.getApplicationContext();
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(appContext)) {
                // The object's UUID is the shortcut id, and getUUID(appContext) is tried when it
                // is missing; this stable id lets the same object update its existing shortcut.
                String id = getUUID();
                if (id == null || id.isEmpty()) {
                    id = getUUID(appContext);
                }
                if (id != null && !id.isEmpty()) {
                    ShortcutInfoCompat.Builder shortcutBuilder =
                            new ShortcutInfoCompat.Builder(appContext, id);
                    ShortcutInfoCompat shortcut = shortcutBuilder
                            .setIcon(icon)
                            .setShortLabel(name)
                            .setIntent(objectIntent)
                            .build();

                    // ShortcutManager exists only from API 25 (N_MR1), so older versions go
                    // straight to the compat pin request.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                        ShortcutManagerCompat.requestPinShortcut(appContext, shortcut, null);
                    } else {
                        // An existing shortcut with this id is updated in place and a saved toast
                        // is shown; if updateShortcuts returns false, or no such shortcut exists,
                        // a pin request is made instead.
                        if (BZShortcuts.isShortcutExist(activity, id)) {
                            List<ShortcutInfo> shortcutInfos = new ArrayList<>();
                            shortcutInfos.add(shortcut.toShortcutInfo());
                            ShortcutManager shortcutManager = appContext.getSystemService(ShortcutManager.class);
                            if (shortcutManager.updateShortcuts(shortcutInfos)) {
                                Toast toast = Toast.makeText(appContext, R.string.message_object_saved, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                ShortcutManagerCompat.requestPinShortcut(appContext, shortcut, null);
                            }
                        } else {
                            ShortcutManagerCompat.requestPinShortcut(appContext, shortcut, null);
                        }
                    }
                    // Below API 26 an extra success toast is shown after the request.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Toast toast = Toast.makeText(appContext, R.string.successfully_done, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
    }

    @Override
    public boolean filter(Serializable constraint) {
        // A null name never matches, and a null constraint matches every named object. Otherwise
        // the lowercased name must contain the constraint as given: "Groceries" matches "groc" but
        // not "Groc".
        if (this.mName != null) {
            if (constraint == null) {
                return true;
            }
            return this.mName.toLowerCase().contains(constraint.toString());
        }
        return false;
    }

    @Override
    public int compareTo(BZObject item) {
        // Ordering follows String.compareTo, which is case-sensitive by char value, so "Zoo" sorts
        // before "apple"; the item is cast, so it must be a BZNamedObject.
        return this.mName.compareTo(((BZNamedObject)item).getName());
    }
}
