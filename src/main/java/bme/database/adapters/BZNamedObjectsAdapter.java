/*
 * Shows named objects in lists, spinners and spinner dropdowns. Cursor rows are mapped either as
 * listed objects or as named objects. getView picks a layout from the parent type and the
 * configured resources. It then either fills a plain TextView or restores a checkbox and hands the
 * row to mObjects.setupListViewItem. refresh adds a placeholder row carrying a message when
 * nothing loads, and getView hides checkboxes on that row.
 */
package bme.database.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;

public class BZNamedObjectsAdapter extends BZObjectsAdapter {

    /**
     * Called with each view getView returns, after the view is filled.
     */
    private BZNamedObjectsAdapterListener mBZNamedObjectsAdapterListener;
    /**
     * Set true only by the constructors taking objects; the Context-only constructor leaves it
     * false.
     */
    private boolean mIsCheckBoxVisible;
    private boolean mIsDropdown = false;

    public interface BZNamedObjectsAdapterListener {
        void onGetView(View view);
    }



    public BZNamedObjectsAdapter(Context context) {
        super(context);
    }

    public BZNamedObjectsAdapter(Context context, BZFilters parentFilters, BZObjects objects,
                                 String filterField, String filterValue) {
        super(context, parentFilters, objects, filterField, filterValue);
        mIsCheckBoxVisible = true;
    }

    public BZNamedObjectsAdapter(Context context, BZObjects objects, String filterField,
                                 String filterValue) {
        super(context, objects, filterField, filterValue);
        mIsCheckBoxVisible = true;
    }

    /**
     * Rows whose object has a listed object are read as listed objects, others as named objects
     * with the helper. Nested mapping does nothing.
     */
    @Override
    protected BZObjectMappingListener createObjectMappingListener() {
        return new BZObjectMappingListener() {
            @Override
            public void onMap(BZObject object, Cursor cursor, DatabaseHelper dbHelper, boolean nested) {
                if (object.hasListedObject()) {
                    object.setAsListedObjectFromResultSet(cursor);
                } else {
                    object.setAsNamedObjectFromResultSet(cursor, dbHelper);
                }
            }

            @Override
            public void onMapNested(BZObject object, DatabaseHelper dbHelper, String name, BZObject value, long mTotalTime, boolean isFinal) {

            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BZNamedObject item = (BZNamedObject) getItem(position);
        View view;
        int res;
        // Compares the exact class, so a Spinner subclass takes the dropdown branch. In that
        // branch the dropdown resource is used only while the list item resource is still the
        // default layout.
        if (parent.getClass() == Spinner.class) { // getView
            if (getItemViewResource() > 0)
                res = getItemViewResource();
            else
                res = R.layout.namedobjects_item;
        } else { // getDropDownView
            if (getDropDownViewResource() > 0)
                if (mObjects.getListViewItemResource() == R.layout.namedobjects_item) // Значение по умолчанию
                    res = getDropDownViewResource(); // Вид для выпадающего списка установить
                else
                    res = mObjects.getListViewItemResource(); // Вид для выпадающего списка не изменять
            else
                res = mObjects.getListViewItemResource(); // Вид для выпадающего списка не установлен
        }
        // Any layout other than the list item layout and the two spinner multi layouts is treated
        // as a bare TextView that only shows the name. All others go through the checkbox and
        // setupListViewItem path.
        if (res != mObjects.getListViewItemResource() && (res != R.layout.spinner_multi_item_single && res != R.layout.spinner_multi_item_multi)) {
            TextView textView;
            if (convertView == null) {
                // The layout's root must be a TextView, or the cast throws.
                view = View.inflate(mContext, res, null);
                textView = (TextView) view;
            } else {
                view = convertView;
                textView = (TextView) view;
            }
            textView.setText(item.getName());
        } else {
            if (convertView == null) {
                view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res, null);
            } else {
                view = convertView;
            }
            CheckBox mCheckBox = mObjects.getListViewCheckBox(view);
            if (mCheckBox != null) {
                // The checkbox is hidden for the ID_EMPTY placeholder row and whenever checkboxes
                // are switched off.
                if (mIsCheckBoxVisible && item != null && item.getID() != BZObject.ID_EMPTY) {
                    mCheckBox.setTag(item);
                    // The listener is detached before setChecked, so restoring a recycled row's
                    // state does not fire a change for the item. The tag lets the listener find
                    // which item was toggled.
                    mCheckBox.setOnCheckedChangeListener(null);
                    if (item != null) {
                        mCheckBox.setChecked(item.getChecked());
                    }
                    mCheckBox.setOnCheckedChangeListener(getCheckBoxOnCheckedChangeListener());
                    mCheckBox.setVisibility(View.VISIBLE);
                } else {
                    mCheckBox.setVisibility(View.GONE);
                }
            }
            if (item != null) {
                mObjects.setupListViewItem(this, res, view, position, item);
            }
        }
        if (mBZNamedObjectsAdapterListener != null) {
            mBZNamedObjectsAdapterListener.onGetView(view);
        }
        return view;
    }

    /**
     * Uses the dropdown resource if set, else the default layout. In the default layout the text
     * sits in item_name; any other layout must have a TextView root. Ellipsizing is set only on
     * newly inflated views.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int res;
            if (getDropDownViewResource() > 0)
                res = getDropDownViewResource();
            else
                res = R.layout.namedobjects_item;
            convertView = inflater.inflate(res, parent, false);
            if (res == R.layout.namedobjects_item)
                textView = convertView.findViewById(R.id.item_name);
            else
                textView = (TextView)convertView;
            textView.setEllipsize(TextUtils.TruncateAt.END); // Ellipsize in DropDown
        } else {
            // A root that is a TextView, or any subclass of it, is used directly; otherwise the text
            // is found by findViewById.
            if (convertView instanceof TextView)
                textView = (TextView) convertView;
            else
                textView = convertView.findViewById(R.id.item_name);
        }
        // Every item must be a BZNamedObject, or the cast throws.
        textView.setText(((BZNamedObject)getItem(position)).getName());
        return convertView;
    }

    public void setIsDropdown(boolean isDropdown) {
        mIsDropdown = isDropdown;
    }

    /**
     * Takes effect on the next getView; nothing is redrawn here.
     */
    public void setIsCheckboxVisible(boolean isCheckBoxVisible) {
        mIsCheckBoxVisible = isCheckBoxVisible;
    }

    public boolean isCheckboxVisible() {
        return mIsCheckBoxVisible;
    }

    /**
     * Reloads without notifying. If no rows came back, it adds one object with ID_EMPTY named from
     * the string resource msgID, so the list shows that message instead of being blank. It then
     * notifies once.
     */
    protected void refresh(int msgID) {
        refreshNoNotify();
        if (mObjects.getCount() == 0) {
            BZNamedObject object = (BZNamedObject) mObjects.createObject();
            object.setID(BZObject.ID_EMPTY);
            object.setName(mContext.getString(msgID));
            mObjects.add(object);
        }
        notifyDataSetChanged();
    }

    /**
     * Public entry to refresh.
     */
    public void refreshData(int msgID) {
        refresh(msgID);
    }

}
