/*
 * A bottom sheet pager preference that edits the field settings of a BZObject type and stores them
 * as a JSON array string. In initialize the XML key names the object type, yields a BZObject
 * instance, and is then replaced by that object's field preferences key, under which the value is
 * kept. createViews builds one ObjectFieldsView from the stored JSON, and the dialog button
 * listener persists the view's JSON.
 */
package bme.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.activity.views.ObjectFieldsView;
import bme.activity.viewsbase.PagerView;
import bme.database.sqlbase.BZObject;

import java.util.ArrayList;

import org.json.JSONArray;

public class ObjectFieldsPreference extends PagerDialogPreference {
    private BZObject mObject;
    private ObjectFieldsView mFieldsView;
    private String mValue;

    public ObjectFieldsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public ObjectFieldsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public ObjectFieldsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ObjectFieldsPreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // getKey still returns the XML key here; after setKey, all reads and writes use the
        // object's field preferences key.
        mObject = BZObject.getInstance(getKey());
        setKey(mObject.getFieldPreferencesKey());
    }


    @Override
    protected void createViews(ArrayList<PagerView> pagerViews) {
        mFieldsView = new ObjectFieldsView(getContext());
        mFieldsView.instantiateAdapter(mObject);
        // A null or empty stored value leaves the view as the adapter set it up.
        if (mValue != null && !mValue.isEmpty())
            mFieldsView.fromJSONString(mValue);
        pagerViews.add(mFieldsView);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both branches read the stored string with "" as fallback; the XML default is not used.
        if (restoreValue) {
            mValue = this.getPersistedString("");
        } else {
            mValue = this.getPersistedString("");
        }
    }

    @Override
    protected void setupDialogBuilder(BaseBottomSheetDialog dialog) {
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonArray = mFieldsView.toJSONArray();
                // A null array from the view leaves the stored value unchanged.
                if (jsonArray != null) {
                    mValue = jsonArray.toString();
                    persistString(mValue);
                }
            }
        });
    }

    @Override
    protected int getDialogResource() {
        // A layout without tabs, matching the single page added in createViews.
        return R.layout.viewpager_layout_dialog_no_tabs;
    }

}
