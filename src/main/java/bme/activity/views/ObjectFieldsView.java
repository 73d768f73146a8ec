/*
 * Shows a vertical list of the fields of a BZObject instance or class, and the user can reorder
 * them by dragging. One of the instantiateAdapter overloads must be called before
 * setupContentView, because that method attaches the adapter and a touch helper to the list. The
 * order of fields is saved and restored as JSON through the adapter.
 */
package bme.activity.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.FilterablePagerView;
import bme.database.adapters.BZObjectFieldsAdapter;
import bme.database.sqlbase.BZObject;

import org.json.JSONArray;

public class ObjectFieldsView extends FilterablePagerView
{
    private BZObjectFieldsAdapter mAdapter;

    public ObjectFieldsView(Context context)
    {
        super(context);
    }

    /**
     * Replaces the adapter. A list that has already been set up keeps the old adapter.
     */
    public void instantiateAdapter(BZObject object)
    {
        mAdapter = new BZObjectFieldsAdapter(getContext(), object);
    }

    public void instantiateAdapter(Class<? extends BZObject> objectClass)
    {
        mAdapter = new BZObjectFieldsAdapter(getContext(), objectClass);
    }

    @Override
    protected void setupContentView(View rootView)
    {
        RecyclerView rvFavourites = (RecyclerView) rootView.findViewById(android.R.id.list);
        rvFavourites.setHasFixedSize(true);
        rvFavourites.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFavourites.setAdapter(mAdapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(
                new ItemTouchHelper.Callback() {
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Only vertical drags are allowed and swipe flags are zero, so onSwiped is
                        // never triggered.
                        int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                        int swipe = 0;
                        return makeMovementFlags(drag, swipe);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder destination) {
                        // Returning true tells ItemTouchHelper that the move is accepted, so it
                        // carries on animating the drag.
                        mAdapter.moveItem(source.getAdapterPosition(), destination.getAdapterPosition());
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    }
                });
        touchHelper.attachToRecyclerView(rvFavourites);
        // The adapter gets the helper after it is attached to the list.
        mAdapter.setTouchHelper(touchHelper);
    }

    public BZObjectFieldsAdapter getAdapter()
    {
        return mAdapter;
    }

    /**
     * Both JSON methods pass straight to the adapter and need instantiateAdapter to have been
     * called first.
     */
    public JSONArray toJSONArray()
    {
        return mAdapter.toJSONArray();
    }

    public void fromJSONString(String jsonArray)
    {
        mAdapter.fromJSONString(jsonArray);
    }

    @Override
    protected int getContentResource(Context context)
    {
        return R.layout.recycle_list_view;
    }
}
