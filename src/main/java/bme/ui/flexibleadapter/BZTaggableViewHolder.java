/*
 * Flexible view holder that holds a tags view. The three-argument constructor looks it up under
 * the item_name id; the two-argument one leaves mTags null.
 */
package bme.ui.flexibleadapter;

import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.ui.tagview.TagsView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public abstract class BZTaggableViewHolder extends FlexibleViewHolder {
	public TagsView mTags;
	
	public BZTaggableViewHolder(final View view, final FlexibleAdapter adapter) {
        super(view, adapter);
    }

	public BZTaggableViewHolder(final View view, final FlexibleAdapter adapter, final boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        this.mTags = view.findViewById(R.id.item_name);
    }
}
