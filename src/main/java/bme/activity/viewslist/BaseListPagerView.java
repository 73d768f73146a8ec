/*
 * Gives list pager views one shared way to open the object editor for a single record and to have
 * the data refreshed when the editor returns.
 */
package bme.activity.viewslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import biz.velrilix.budgetlib.ObjectEditorActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.viewsbase.FilterablePagerView;
import bme.database.filter.BZFilters;

public abstract class BaseListPagerView extends FilterablePagerView {

    public BaseListPagerView(Context context) {
        super(context);
    }

    /**
     * Opens ObjectEditorActivity in edit mode for objectID of class parentClass, passing
     * parentFilters along. The view's context must be an Activity, because startActivityForResult
     * is called on it so the result returns with REQUEST_REFRESH_DATA.
     */
    protected void editObject(long objectID, String parentClass, BZFilters parentFilters) {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            Intent i = new Intent(activity, ObjectEditorActivity.class);
            i.putExtra("className", parentClass);
            i.putExtra("objectID", objectID);
            i.putExtra("activityID", "edit");
            i.putExtra("parentFilters", parentFilters);
            activity.startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        }
    }
}
