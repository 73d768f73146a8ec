/*
 * Reads the saved list-view settings groups from the database and adds them to the menu. It adds a
 * heading, then a section per group, then an entry per setting. Clicking an entry opens that
 * setting's activity with the setting's ID as an extra.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjectsgroups.ListViewSettingsGroup;
import bme.database.sqlobjectsgroups.ListViewSettingsGroups;

import java.util.List;

public class MenuReportItems extends MenuItems {
    public void addReportEditions(final Context context) {
        // list_views_settings
        DatabaseHelper db = new DatabaseHelper(context);
        ListViewSettingsGroups listViewSettingsGroups = new ListViewSettingsGroups();
        List<BZObject> listView_groups = listViewSettingsGroups.getSimpleObjects(db, "");
        // With no saved groups, nothing is added, not even the heading.
        if (listView_groups.size() > 0) {
            addSection(context, R.string.bz_listviewsettings);
            for (final BZObject listview:listView_groups) {
                ListViewSettingsGroup listViewSetting = (ListViewSettingsGroup)listview;
                addSection(listViewSetting.getLongName(context, db, null, -1, null));
                for (BZObject obj:listViewSetting.getChildren().getObjects()) {
                    final ListViewSetting setting = (ListViewSetting) obj;
                    // The entry gets a theme attribute icon with a drawable fallback, and its ID
                    // is the current count.
                    add(setting.getName(), setting.getListViewDrawableAttrResource(), setting.getListViewDrawableResource(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The class comes from the setting when clicked, not when the menu is
                            // built.
                            Class<?> cls = setting.getActivityClass();
                            Intent intent = new Intent(context, cls);

                            intent.putExtra("listViewSettingsID", setting.getID());
                            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started
                            // from a context that is not an activity. Here the flag is added for
                            // any context that is not a PermissionableActivity.
                            if (!PermissionableActivity.class.isAssignableFrom(context.getClass()))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }
    }
}
