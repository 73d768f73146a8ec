/*
 * Ranged list page whose action-mode setup installs a listener with empty callbacks after the base
 * setup, so action-mode creation and item clicks trigger no extra work in this class.
 */
package bme.activity.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import bme.activity.actions.ListActionMode;
import bme.activity.viewslist.RangedListPagerView;

public class SMSEventsView extends RangedListPagerView
{
    public SMSEventsView(Context context)
    {
        super(context);
    }

    @Override
    protected void setupActionsMode(View rootView)
    {
        super.setupActionsMode(rootView);

        // Set after super.setupActionsMode so that this listener is the one left in place.
        getCheckedActionMode().setActionModeListener(new ListActionMode.ActionModeListener() {
            @Override
            public void onCreateActionMode(ActionMode mode, Menu menu)
            {
            }

            @Override
            public void onActionItemClicked(ActionMode mode, MenuItem item)
            {
            }
        });
    }
}
