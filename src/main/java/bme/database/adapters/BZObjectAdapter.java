/*
 * Prepares one database object for an editor page and chooses the layout for each of its field
 * rows. initializeObject runs after the base initialization: an object with a positive ID is
 * loaded from the database unless already loaded, gets the template hook when it is a template,
 * then the existing-object hook, while an object without one gets its default values once and then
 * the new-object hook. Objects that carry several IDs skip both paths. getLayoutID maps a field's
 * class and the object's field flags to a layout, and showDefaultFieldEditor opens the default
 * field by simulating a tap on its row.
 */
package bme.database.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ObjectEditorPageAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.Sortings;

import java.util.Calendar;
import java.util.Date;

public class BZObjectAdapter
    extends BZEditableAdapter
{
    /**
     * Created on the first getProfile call with ID -1.
     */
    private Profile mProfile;

    public BZObjectAdapter(Context context, BZEditable object, String idsFieldName, BZFilters parentFilters, PagerAdapter parentAdapter)
    {
        super(context, object, idsFieldName, parentFilters, parentAdapter);
    }

    protected void initializeObject(PagerAdapter parentAdapter)
    {
        super.initializeObject(parentAdapter);

        BZObject mObject = getObject();

        // Objects holding several IDs are left as the base initialization set them, with no load
        // and no defaults.
        if (!mObject.hasIDs())
        {
            if (mObject.getID() > 0)
            {
                if (!mObject.getSelectedFromDB())
                {
                    mObject.selectID(getDatabaseHelper(), mObject.getID());
                }
                if (mObject.getIsTemplate())
                {
                    mObject.afterTemplateRead(this, getDatabaseHelper());
                }

                mObject.afterSelectExistedObjectInEditor(this, getParentFilters());
            }
            else
            {
                // Defaults are applied only once per object: setDefaultValues first, then
                // setDefaultValuesForEmpty fills the remaining empty fields.
                if (!mObject.getDefaultValuesApplied())
                {
                    mObject.setDefaultValues(this, getDatabaseHelper(), getParentFilters());
                    mObject.setDefaultValuesForEmpty(getDatabaseHelper(), getParentFilters());
                    if (parentAdapter != null && ObjectEditorPageAdapter.class.isAssignableFrom(parentAdapter.getClass()))
                    {
                        ObjectEditorPageAdapter adapter = (ObjectEditorPageAdapter)parentAdapter;
                        int position = adapter.getObjectPosition(mObject);

                        // Holds only when this object is the page currently shown and sits right
                        // after the last non-empty page, for example last non-empty 2, object at
                        // 3, pager at 3; then a non-empty default name is recorded as a
                        // user-modified "mName".
                        if (position == adapter.getViewPagerPosition() && position == adapter.getLastNonEmptyPosition() + 1)
                        {
                            if (BZNamedObject.class.isAssignableFrom(mObject.getClass()))
                            {
                                String name = ((BZNamedObject)mObject).getName();
                                if (!name.isEmpty())
                                    addUserModifiedFieldName("mName");
                            }
                        }
                    }
                }

                mObject.afterNewObjectInitializedInEditor(this);
            }
        }
    }

    private Profile getProfile() {
        if (mProfile == null)
            mProfile = new Profile(-1);

        return mProfile;
    }

    /**
     * Starts from the objects-item layout; a null field class gives a caption row. Each type
     * branch tests the object's field flags in order and takes the first match.
     */
    protected int getLayoutID(Class<?> fieldClass, BZEditable object, String realFieldName)
    {
        int result = R.layout.objecteditor_objectsitem_v4;

        if (fieldClass != null) {
            // A string field matching none of the flags gets the string layout, except a
            // text-objects field, which keeps the objects-item layout.
            if (String.class.isAssignableFrom(fieldClass)) {
                if (object.isSoundUriField(realFieldName))
                    result = R.layout.objecteditor_sounditem;
                else if (object.isLockPatternField(realFieldName))
                    result = R.layout.objecteditor_lockpatternitem;
                else if (object.isIconField(realFieldName))
                    result = R.layout.objecteditor_iconitem;
                else if (object.isTaggedField(realFieldName))
                    result = R.layout.objecteditor_taggeditem_v2;
                else if (object.isEditableTagsField(realFieldName))
                    result = R.layout.objecteditor_taggedviewitem;
                else if (object.isAutoCompleteField(realFieldName))
                    result = R.layout.objecteditor_autocompleteitem;
                else if (object.isListViewExtrasField(realFieldName))
                    result = R.layout.objecteditor_listviewextrasitem;
                else if (!object.isTextObjectsField(realFieldName))
                    result = R.layout.objecteditor_stringitem;
            } else if (Integer.class.isAssignableFrom(fieldClass) || fieldClass.equals(int.class)) {
                if (object.isColorField(realFieldName))
                    result = R.layout.objecteditor_coloritem;
                else if (object.isButtonField(realFieldName))
                    result = R.layout.objecteditor_doubleitem_button_v3;
                else
                    result = R.layout.objecteditor_doubleitem_v3;
            } else if (Double.class.isAssignableFrom(fieldClass) || fieldClass.equals(double.class)) {
                if (object.isVirtualField(realFieldName))
                    result = R.layout.objecteditor_virtualitem;
                else if (object.isButtonField(realFieldName))
                    result = R.layout.objecteditor_doubleitem_button_v3;
                else
                    result = R.layout.objecteditor_doubleitem_v3;
            } else if (Boolean.class.isAssignableFrom(fieldClass)) {
                // Only the Boolean wrapper class matches here; an image-switchable field gets the
                // switch layout, others the plain boolean layout.
                result = object.isImageSwitchableField(realFieldName)
                        ? R.layout.objecteditor_booleanitem_image_switch
                        : R.layout.objecteditor_booleantitem;
            } else if (Calendar.class.isAssignableFrom(fieldClass) || Date.class.isAssignableFrom(fieldClass)) {
                result = R.layout.objecteditor_datetimeitem_v3;
            } else if (BZFilters.class.isAssignableFrom(fieldClass)) {
                result = R.layout.objecteditor_filtersitem;
            } else if (Sortings.class.isAssignableFrom(fieldClass)) {
                result = R.layout.objecteditor_sortingsitem;
            } else if (!object.isMultiObjectField(realFieldName)) {
                result = object.isButtonField(realFieldName)
                        ? R.layout.objecteditor_objectitem_button_v4
                        : R.layout.objecteditor_objectitem_v4;
            }
        } else {
            result = R.layout.objecteditor_captionitem;
        }

        return result;
    }

    public BZObject getObject()
    {
        return (BZObject)getEditable();
    }

    @Override
    protected BZObject getEditableObject() {
        return (BZObject)getEditable();
    }

    /**
     * Opens the object's default field as if tapped and shows the row pressed for 800 ms; does
     * nothing when there is no default field or its row view is not found.
     */
    public void showDefaultFieldEditor()
    {
        String defaultFieldName = getObject().getDefaultEditableField();

        if (defaultFieldName != null)
        {
            final View fieldsView = getFieldsView(defaultFieldName);
            if (fieldsView != null)
            {
                fieldsView.performClick();
                fieldsView.setPressed(true);
                fieldsView.invalidate();
                fieldsView.postDelayed(new Runnable() {
                    public void run() {
                        fieldsView.setPressed(false);
                        fieldsView.invalidate();
                    }
                }, 800);
            }
        }
    }

    /**
     * Hands the returned intent to the edited object together with this adapter.
     */
    public void activityResult(Intent data)
    {
        getEditable().activityResult(this, data);
    }
}
