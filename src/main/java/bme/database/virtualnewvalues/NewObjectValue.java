/*
 * Change row for a field that refers to another stored named object. Each side is shown with that
 * object's icon, icon colour and long name, and the change is written back through the old object
 * using the new object's ID.
 */
package bme.database.virtualnewvalues;

import android.content.Context;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class NewObjectValue extends BaseNewValue<BZNamedObject>  {

    private BZNamedObject mNewValue;
    private BZNamedObject mOldValue;

    public NewObjectValue(long id, int nameResId, BZObject owner, String fieldName,
                          BZNamedObject oldValue,
                          BZNamedObject newValue) {
        super(id, nameResId, owner, fieldName);
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    @Override
    public BZNamedObject getNewValue() {
        return mNewValue;
    }

    @Override
    public BZNamedObject getOldValue() {
        return mOldValue;
    }

    @Override
    public boolean isOldValueEmpty() {
        // An old object without a positive ID counts as empty just like a null one, so a reference
        // with ID 0 reads as having no previous value.
        return mOldValue == null || mOldValue.getID() <= 0;
    }

    @Override
    public boolean applyNewValue(DatabaseHelper dbHelper) {
        boolean changed = false;
        if (mOldValue != null && (!mOldValue.equals(mNewValue))) {
            // selectID is handed dbHelper and the new object's ID and works on the old object
            // instance itself instead of replacing the reference held in mOldValue.
            mOldValue.selectID(dbHelper, mNewValue.getID());
            mOwner.setUserModifiedField(mFieldKey);
            changed = true;
        }
        return changed;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter,
                               RecyclerView.ViewHolder holder,
                               int position, List payloads) {

        super.bindViewHolder(adapter,  holder, position, payloads);

        Context context = holder.itemView.getContext();
        ViewHolder newValueHolder = (ViewHolder) holder;
        newValueHolder.mNewValue.setIconText(
            mNewValue.getIcon(),
            mNewValue.getIconColor(),
            Color.TRANSPARENT,
            mNewValue.getFlexLongName(context));
        newValueHolder.mNewValue.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);

        newValueHolder.mOldValue.setIconText(
            mOldValue.getIcon(),
            mOldValue.getIconColor(),
            Color.TRANSPARENT,
            mOldValue.getFlexLongName(context));
        newValueHolder.mOldValue.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
    }

}
