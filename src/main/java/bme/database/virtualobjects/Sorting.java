/*
 * Represents one field in a list of sort or group fields that the user can check and reorder by
 * dragging, with a descending flag stored beside the base checked state. bindViewHolder shows an
 * arrow for the current direction and lets the user flip it. Flipping the direction of an
 * unchecked item also checks it and notifies the adapter. The flag is carried through
 * fillJSONObject and fromJSON, and through copyAsNamedObject.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.utils.android.BZTheme;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Sorting extends BZCodedObject
{
    /**
     * false means ascending and shows a downward arrow; true means descending and shows an upward
     * arrow.
     */
    boolean mSortDesc;

    public Sorting()
    {
        super();
        setTableName("ObjectFields");
    }

    @Override
    protected String getSelectQuery(long _id) {
        return String.valueOf(_id);
    }

    /**
     * Both views are looked up by id and may be null when the layout lacks them, so the drag
     * handle is registered only when it exists.
     */
    static class ViewHolder extends BZNamedViewHolder
    {
        public ViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter, true);
            mDragView = (ImageView)view.findViewById(R.id.item_drag);
            if (mDragView != null) setDragHandleView(mDragView);
            mSortDirection = (ImageButton)view.findViewById(R.id.item_sort_direction);
        }

        public ImageView mDragView;
        public ImageButton mSortDirection;
    }

    @Override
    protected void initFields(Context context, String activity, LinkedHashMap<String, String> fieldsMap)
    {
        // Clearing first leaves only the fields put here. The "edit" activity shows just the name,
        // while "editObjects" and any other activity leave the map empty.
        fieldsMap.clear();

        if (activity.equals("edit"))
            fieldsMap.put("mName", context.getString(R.string.name));
        else if (activity.equals("editObjects"))
        {
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        // The content view is set up before the holder is built around the same view.
        setupContentView(view, adapter);
        return new Sorting.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, final List payloads)
    {
        // The base binding runs first, and then the arrow is drawn from the current flag.
        super.bindViewHolder(adapter, holder, position, payloads);

        final Context context = holder.itemView.getContext();
        final Sorting.ViewHolder viewHolder = (Sorting.ViewHolder)holder;

        if (viewHolder.mDragView != null)
        {
            BZTheme.setImage(viewHolder.mDragView, context, R.attr.ic_action_drag_handle, R.drawable.ic_action_drag_handle);
        }

        if (viewHolder.mSortDirection != null)
        {
            if (mSortDesc)
                BZTheme.setImage(viewHolder.mSortDirection, context, R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
            else
                BZTheme.setImage(viewHolder.mSortDirection, context, R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);

            viewHolder.mSortDirection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The arrow is redrawn at once to match the toggled flag, without waiting for
                    // the adapter to rebind.
                    mSortDesc = !mSortDesc;

                    if (mSortDesc)
                        BZTheme.setImage(viewHolder.mSortDirection, context, R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                    else
                        BZTheme.setImage(viewHolder.mSortDirection, context, R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);

                    // Changing the direction of an unchecked field also selects it. setChecked
                    // runs first so that the flip, the adapter callback and itemCheckChanged all
                    // see true. An item that is already checked only changes direction.
                    if (!getChecked())
                    {
                        setChecked(true);
                        viewHolder.mFlipView.flip(getChecked());
                        ((BZFlexibleAdapter)adapter).onItemCheckChanged(Sorting.this, getChecked());
                        itemCheckChanged((BZFlexibleAdapter)adapter);
                        toggleActivation(adapter, viewHolder, position);
                    }
                }
            });
        }
    }

    @Override
    public boolean isDraggable()
    {
        return true;
    }

    public boolean getSortDesc()
    {
        return mSortDesc;
    }

    public void setSortDesc(boolean desc)
    {
        mSortDesc = desc;
    }

    @Override
    protected void fillJSONObject(JSONObject jsonObject) throws JSONException
    {
        // These keys must match the ones read in fromJSON. The getLong, getString and getBoolean
        // reads there throw JSONException when a key is missing.
        jsonObject.put("mID", getID());
        jsonObject.put("mName", getName());
        jsonObject.put("mCode", getCode());
        jsonObject.put("mChecked", getChecked());
        jsonObject.put("mSortDesc", mSortDesc);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException
    {
        setID(jsonObject.getLong("mID"));
        setName(jsonObject.getString("mName"));
        setCode(jsonObject.getString("mCode"));
        setChecked(jsonObject.getBoolean("mChecked"));
        mSortDesc = jsonObject.getBoolean("mSortDesc");
    }

    @Override
    public void copyAsNamedObject(BZObject sourceObject)
    {
        // The base named fields are always copied, but the direction is copied only from another
        // Sorting; otherwise this item keeps its own flag.
        super.copyAsNamedObject(sourceObject);
        if (sourceObject instanceof Sorting)
        {
            mSortDesc = ((Sorting)sourceObject).getSortDesc();
        }
    }

    @Override
    protected String getSelectQuery(String orderBy)
    {
        return orderBy;
    }

    @Override
    public int getTypeTitleId()
    {
        return R.string.bz_report_group;
    }

    @Override
    public int getFlexLayoutResource() { return R.layout.flex_sortable_object_field; }
}
