/*
 * Adds an expand/collapse action button to the named view holder. Only the three-argument
 * constructor looks the button up, so a holder built with the two-argument one keeps mActionButton
 * null.
 */
package bme.ui.flexibleadapter;

import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class BZExpandableViewHolder extends BZNamedViewHolder {
	public ImageButton mActionButton;

	public BZExpandableViewHolder(final View view, final FlexibleAdapter adapter) {
        super(view, adapter);
    }

	public BZExpandableViewHolder(final View view, final FlexibleAdapter adapter, final boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        this.mActionButton = view.findViewById(R.id.item_button_expand_collapse);
    }
}
