/*
 * Represents one report grouping as a read-only named object whose id is an Android string
 * resource id. getCursor builds rows from those ids through ReportGroups, and selectAsNamedObject
 * looks up whether the group supports folders. The list row then shows a tappable icon that
 * toggles mFoldersOn, but only when both this group and the owning ReportGroups list allow
 * folders. getIcon reports the same folder state for other views.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.view.IconTextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;
import java.util.List;

public class ReportGroup extends BZNamedObject {

    /**
     * Whether the group's items are shown in folders. It starts true, flips on each tap of the
     * state icon and is copied by copyAsNamedObject.
     */
    boolean mFoldersOn;
    /**
     * Whether this group can use folders at all. It starts false and is set by selectAsNamedObject
     * from ReportGroups.getFoldersSupported.
     */
    Boolean mFoldersSupported;

    public ReportGroup() {
        super();

        setTableName("ReportGroups");

        mFoldersSupported = false;
        mFoldersOn = true;
    }

    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    @Override
    protected String getSelectQuery(String selectMode) {
        return selectMode;
    }

    /**
     * selection is a comma-separated list of resource ids; null and "-1" give a null cursor. A
     * part that fails to parse or to resolve is logged and skipped. So "x,123" still adds the row
     * for 123.
     */
    @Override
    protected Cursor getCursor(DatabaseHelper databaseHelper, String selection, String[] selectionArgs) {
        MatrixCursor cursor = null;

        if (selection == null)
            ;
        else if (selection.equals("-1"))
            ;
        else {
            String[] columns = new String[] {
                    "ReportGroups_ID"
                    , "ReportGroups_Name"
                    , "ReportGroups_FoldersSupported"
            };

            Context context = databaseHelper.getContext();

            cursor = new MatrixCursor(columns);

            // Each part is parsed as an int and becomes a row whose name is the string with that
            // resource id and whose third column comes from ReportGroups.getFoldersSupported.
            String[] ids = selection.split(",");

            for (String id: ids) {
                try {
                    ReportGroups.addRow(context, cursor, Integer.valueOf(id));
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        }

        return cursor;
    }

    /**
     * Only "edit" mode exposes the name field; other modes leave the cleared map empty.
     */
    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> mFields) {
        mFields.clear();

        if (mode.equals("edit")) {
            mFields.put("mName", context.getString(R.string.name));
        }

        else if (mode.equals("editObjects")) {

        }
    }

    /**
     * Adds the folder-support field to the base mapping, lining it up with the third column that
     * getCursor produces.
     */
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFields) {
        super.initDBFieldsMap(dbFields);

        dbFields.put("mFoldersSupported", "ReportGroups_FoldersSupported");
    }

    public void setFoldersOn(boolean value) {
        mFoldersOn = value;
    }

    public boolean getFoldersOn() {
        return mFoldersOn;
    }

    @Override
    protected boolean hasFlipViewIcon() {
        return false;
    }

    /**
     * setupContentView prepares the row before the holder looks up the group state icon in it.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);

        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);

        Context context = holder.itemView.getContext();

        ViewHolder viewHolder = (ViewHolder) holder;

        // Precondition: the adapter is a BZFlexibleListAdapter whose objects are a ReportGroups
        // list; otherwise the casts throw ClassCastException.
        ReportGroups reportGroups = (ReportGroups) ((BZFlexibleListAdapter) adapter).getObjects();

        // The icon is shown only when this group supports folders and the list enables them. A
        // group loaded with folder support still gets its icon hidden while the list's flag is
        // false, which is its default.
        if (viewHolder.mGroupStateIcon != null) {
            if (mFoldersSupported && reportGroups.getFoldersSupported()) {
                viewHolder.mGroupStateIcon.setVisibility(View.VISIBLE);

                if (mFoldersOn)
                    viewHolder.mGroupStateIcon.setIcon("\uf115", 0, 0);
                else
                    viewHolder.mGroupStateIcon.setIcon("\uf114", 0, 0);

                // The listener changes this object's mFoldersOn and redraws only the icon, so
                // getIcon and later binds see the new state.
                viewHolder.mGroupStateIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFoldersOn = !mFoldersOn;

                        if (mFoldersOn)
                            viewHolder.mGroupStateIcon.setIcon("\uf115", 0, 0);
                        else
                            viewHolder.mGroupStateIcon.setIcon("\uf114", 0, 0);
                    }
                });
            } else
                viewHolder.mGroupStateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * After the base load, fills mFoldersSupported from the static table. The budget items id
     * gives 1 and so true; the transactions id gives 0 and so false.
     */
    @Override
    public void selectAsNamedObject(DatabaseHelper databaseHelper, long id) {
        super.selectAsNamedObject(databaseHelper, id);

        int foldersSupported = ReportGroups.getFoldersSupported(id);

        mFoldersSupported = foldersSupported > 0;
    }

    /**
     * Carries over only the folders-on state; mFoldersSupported keeps this object's own value.
     */
    @Override
    public void copyAsNamedObject(BZObject source) {
        super.copyAsNamedObject(source);

        if (source instanceof ReportGroup)
            mFoldersOn = ((ReportGroup)source).getFoldersOn();
    }

    /**
     * Uses the same two glyphs as the list icon when folders are supported, and the base icon
     * otherwise.
     */
    @Override
    public String getIcon() {
        if (mFoldersSupported) {
            if (mFoldersOn)
                return "\uf115";
            else
                return "\uf114";
        } else
            return super.getIcon();
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_report_group;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_groupable_object_field;
    }

    @Override
    protected void closeDatabase(DatabaseHelper databaseHelper) {

    }

    /**
     * Holds the group state icon. It is null when the layout lacks item_group_state_icon, which
     * bindViewHolder checks before use.
     */
    static class ViewHolder extends BZNamedViewHolder {

        public IconTextView mGroupStateIcon;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            mGroupStateIcon = (IconTextView) view.findViewById(R.id.item_group_state_icon);
        }

    }
}
