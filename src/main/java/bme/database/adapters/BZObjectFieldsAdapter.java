/*
 * RecyclerView adapter that lists the editable fields of a BZObject as reorderable rows, each with
 * a checkbox that sets whether the field is visible. Rows come from a BZFieldPreferences
 * collection built from the object when the adapter is created, and that collection holds both
 * their order and their visibility. Tapping the name toggles the checkbox, and dragging the handle
 * starts an ItemTouchHelper drag. The caller then applies the drag through moveItem and saves or
 * restores the whole state as JSON.
 */
package bme.database.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZFieldPreference;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObject;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import org.json.JSONArray;
import org.json.JSONException;

public class BZObjectFieldsAdapter
        extends
        RecyclerView.Adapter<BZObjectFieldsAdapter.ViewHolder> {

    /**
     * Single source for row count, order and visibility; every bind, move and JSON call goes
     * through it.
     */
    BZFieldPreferences mPreferencese = new BZFieldPreferences();
    BZObject mObject;
    Context mContext;

    public BZObjectFieldsAdapter(Context context, BZObject object) {
        mContext = context;
        mObject = object;
        // Loads the field list from the object right away, so getItemCount is already correct
        // before the first layout.
        mPreferencese.setObject(context, object);
    }

    public BZObjectFieldsAdapter(Context context, Class<? extends BZObject> objectClass) {
        mContext = context;
        // Builds an instance from the class only so the field names and required flags can be read
        // from it.
        mObject = BZObject.getInstance(objectClass);
        mPreferencese.setObject(context, mObject);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public BZObjectFieldsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.namedobjects_item_draggable, parent, false);

        BZObjectFieldsAdapter.ViewHolder vh = new BZObjectFieldsAdapter.ViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(BZObjectFieldsAdapter.ViewHolder holder, int position) {
        final BZFieldPreference preference = mPreferencese.getPreference(position);

        final CheckBox checkBoxChecked = (CheckBox) holder.itemView.findViewById(R.id.item_checked);
        // Recycled rows still carry the listener of the row they showed before, so it is cleared
        // first; otherwise setChecked would write this row's value into the previous row's
        // preference.
        checkBoxChecked.setOnCheckedChangeListener(null);
        checkBoxChecked.setChecked(preference.getVisible());
        // Required fields keep their stored visibility and get no listener, so the user cannot
        // hide them.
        if (!mObject.getEditableFieldRequired(preference.getKey())) {
            checkBoxChecked.setEnabled(true);
            checkBoxChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preference.setVisible(isChecked);
                }
            });
        } else {
            checkBoxChecked.setEnabled(false);
        }

        final IconTextView nameView = (IconTextView) holder.itemView.findViewById(R.id.item_name);
        nameView.setText(mObject.getEditableFieldsName(preference.getKey(),"edit"));
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the checkbox rather than the preference, so the checkbox listener
                // does the update and a required field stays untouched.
                if (checkBoxChecked.isEnabled()) {
                    checkBoxChecked.setChecked(!checkBoxChecked.isChecked());
                }
            }
        });

        ImageView dragView = holder.itemView.findViewById(R.id.item_drag);
        // The handle is wired only if setTouchHelper ran before this row was bound; setting the
        // helper later does not rebind rows already on screen.
        if (dragView != null && mTouchHelper != null) {
            BZTheme.setImage(dragView, mContext, R.attr.ic_action_drag_handle, R.drawable.ic_action_drag_handle);
            dragView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        // Starts the drag as soon as the finger goes down, so no long press is
                        // needed. Returning false leaves the event to other handlers.
                        mTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }
    }

    // Touch helper for the drag operations
    private ItemTouchHelper mTouchHelper = null;
    public void setTouchHelper(ItemTouchHelper helper) {
        mTouchHelper = helper;
    }

    @Override
    public int getItemCount() {
        // Count comes from the preferences loaded in the constructor.
        return (mPreferencese == null) ? 0 : mPreferencese.getCount();
    }

    /**
     * The preferences are reordered first, so the notified rows bind to the new order; for
     * example, moving 0 to 2 shifts items 1 and 2 up by one place.
     */
    public void moveItem(int fromPosition, int toPosition) {
        mPreferencese.move(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Returns null if serialising fails, so callers must handle a null result.
     */
    public JSONArray toJSONArray() {
        JSONArray valuesJSON = null;
        try {
            valuesJSON = mPreferencese.toJSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valuesJSON;
    }

    /**
     * Does not notify the RecyclerView, so a list already on screen must be refreshed by the
     * caller.
     */
    public void fromJSONString(String json) {
        mPreferencese.fromJSONString(json);
    }

}
