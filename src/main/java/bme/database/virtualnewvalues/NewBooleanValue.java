/*
 * Change row for a yes/no field: holds the boxed old and new flags and draws each as a box icon,
 * the new one in the modified colour and the old one in the secondary text colour.
 */
package bme.database.virtualnewvalues;

import androidx.recyclerview.widget.RecyclerView;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class NewBooleanValue extends BaseNewValue<Boolean> {

    private Boolean mNewValue;
    private Boolean mOldValue;

    public NewBooleanValue(long id, int nameResId, BZObject owner, String fieldKey,
                           Boolean oldValue,
                           Boolean newValue) {
        super(id, nameResId, owner, fieldKey);
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    @Override
    public Boolean getNewValue() {
        return mNewValue;
    }

    @Override
    public Boolean getOldValue() {
        return mOldValue;
    }

    @Override
    public boolean isOldValueEmpty() {
        return mOldValue == null;
    }

    @Override
    public boolean applyNewValue(DatabaseHelper dbHelper) {
        boolean changed = false;
        // No old value, or two equal flags, applies nothing and returns false. For example, old
        // true and new false copies false into mOldValue, marks mFieldKey on the owner and returns
        // true. In this class only mOldValue and the owner's modified-field mark are touched.
        if (mOldValue != null && (!mOldValue.equals(mNewValue))) {
            mOldValue = mNewValue;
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

        ViewHolder newValueHolder = (ViewHolder) holder;

        // Checked / unchecked box icons
        if (mNewValue) {
            newValueHolder.mNewValue.setIcon("\uf046", BZAppColors.ITEM_MODIFIED_COLOR, -1);
        } else {
            newValueHolder.mNewValue.setIcon("\uf096", BZAppColors.ITEM_MODIFIED_COLOR, -1);
        }

        // Comparing through Boolean.TRUE lets a null old value show the unchecked icon instead of
        // failing on unboxing.
        if (Boolean.TRUE.equals(mOldValue)) {
            newValueHolder.mOldValue.setIcon("\uf046", BZAppColors.SECONDARY_TEXT_COLOR, -1);
        } else {
            newValueHolder.mOldValue.setIcon("\uf096", BZAppColors.SECONDARY_TEXT_COLOR, -1);
        }
    }

}
