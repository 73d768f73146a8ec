/*
 * Shows a list of menu items in a popup anchored to a view, runs the clicked item's action, and
 * closes the popup one second later.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.view.View;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.MenuItem;
import bme.database.virtualobjects.MenuItems;
import bme.ui.objectview.ObjectsSimplePromptPopupWindow;

public class MenuDialog {
    public static void showPopup(Context context, View anchor, MenuItems menuItems) {
        final ObjectsSimplePromptPopupWindow popupWindow = new ObjectsSimplePromptPopupWindow();
        popupWindow.setObjects(menuItems);
        popupWindow.setOnListItemClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject object) {
                ((MenuItem) object).onMenuItemClick(view);
                // The item's action runs first; dismissal is posted 1000 ms later on the clicked
                // view, so the popup stays visible briefly after the click.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }
                }, 1000);
                return false;
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject object) {
                return false;
            }
        });
        popupWindow.showPopup(context, anchor, 0, 0);

    }
}
