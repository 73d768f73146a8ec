/*
 * A named entry in a grid menu that carries an icon and a click callback. bindViewHolder finds the
 * holder's image view and sets the icon through BZTheme.setImage from the primary and default
 * resource IDs. onMenuItemClick forwards a click to the listener set on the item.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.utils.android.BZTheme;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class MenuItem extends BZNamedObject {

    /**
     * MenuReportItems passes a theme attribute ID here and a drawable ID as the default. Both stay
     * 0 if their setters are never called.
     */
    private int mDrawableResId;
    private int mDefaultDrawableResId;
    private View.OnClickListener mOnClickListener;

    public MenuItem(long id, String name) {
        super(id, name);
    }

    public void setDrawableResId(int drawableResId) {
        mDrawableResId = drawableResId;
    }

    public void setDefaultDrawableResId(int defaultDrawableResId) {
        mDefaultDrawableResId = defaultDrawableResId;
    }

    @Override
	public int getFlexLayoutResource() {
		return R.layout.flex_menuobject;
	}
	
	@Override
	public int getLayoutRes() {
		return R.layout.flex_item_menu;
	}
	
	/**
	 * Provide a reference to the views for each data item Complex data labels
	 * may need more than one view per item, and you provide access to all the
	 * views for a data item in a view holder
	 */
	static class ViewHolder extends BZNamedViewHolder {
		public ImageView mDrawable;

		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter, true);
			// The item layout must contain a view with the ID item_drawable.
			mDrawable = view.findViewById(R.id.item_drawable);
		}
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		// The content view is set up before the holder wraps the view.
		setupContentView(view, adapter);
		return new ViewHolder(view, adapter);
	}
	
	@Override
	public void bindViewHolder(FlexibleAdapter adapter,	final RecyclerView.ViewHolder holder, int position, List payloads) {
		super.bindViewHolder(adapter, holder, position, payloads);
        Context context = holder.itemView.getContext();
        ViewHolder myHolder = ((ViewHolder) holder);
        myHolder.getContentView();

        BZTheme.setImage(myHolder.mDrawable, context, mDrawableResId, mDefaultDrawableResId);
	}

    public void onMenuItemClick(View view) {
        // With no listener set, a click does nothing.
        if (mOnClickListener != null)
            mOnClickListener.onClick(view);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
