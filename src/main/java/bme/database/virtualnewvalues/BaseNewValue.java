/*
 * Base for one list row that pairs a field of an owner object with its current value and a
 * proposed replacement, shown side by side in a flexible-adapter list. Subclasses hold the typed
 * old and new values and decide when the old value counts as empty. They write the change back in
 * applyNewValue, marking the owner's field key as user-modified. The shared view holder finds the
 * two icon text views of the flex_new_value layout, and each subclass fills them in
 * bindViewHolder.
 */
package bme.database.virtualnewvalues;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.view.IconTextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class BaseNewValue<ValueType> extends BZNamedObject {

    protected  BZObject mOwner;
    private int mNameResId;
    protected String mFieldKey;

    public BaseNewValue(long id, int nameResId, BZObject owner, String fieldKey) {
        setID(id);
        mNameResId = nameResId;
        mOwner = owner;
        mFieldKey = fieldKey;
    }

    @Override
    public String getLongName(Context context) {
        // A positive resource ID wins. NewValues passes -1 when it gives a plain name instead, so
        // the name set through setName is what gets returned.
        if (mNameResId > 0) {
            return context.getString(mNameResId);
        } else {
            return mName;
        }
    }

    public BZObject getOwner() {
        return mOwner;
    }

    public String getFieldKey() {
        return mFieldKey;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    abstract public boolean isOldValueEmpty();
    abstract public ValueType getOldValue();
    abstract public ValueType getNewValue();
    abstract public boolean applyNewValue(DatabaseHelper dbHelper);

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_new_value;
    }

    static class ViewHolder extends BZNamedViewHolder {

        public IconTextView mNewValue;
        public IconTextView mOldValue;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            mNewValue = (IconTextView) view.findViewById(R.id.item_newvalue);
            mOldValue = (IconTextView) view.findViewById(R.id.item_oldvalue);
        }
    }
}
