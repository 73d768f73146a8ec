/*
 * Adds the views shared by named list rows to the SQL-bindable holder: a name, a summary, a flip
 * view and a bottom summary row with its button. Only the three-argument constructor looks these
 * views up. Subclasses can mark these fields for binding from a query, and every holder built on
 * this class reports clicks to its parent through the override below.
 */
package bme.ui.flexibleadapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import bme.ui.view.IconTextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flipview.FlipView;

public abstract class BZNamedViewHolder extends BZSQLBindableViewHolder {
	public IconTextView mName;
	public IconTextView mSummary;
	public FlipView mFlipView;
	public LinearLayout mSummaryBottomLayout;
	public ImageButton mSummaryBottomButton;
	
	/**
	 * This constructor finds no views, so every view field below stays null and the subclass must
	 * fill them itself.
	 */
	public BZNamedViewHolder(final View view, final FlexibleAdapter adapter) {
        super(view, adapter);
    }

	public BZNamedViewHolder(final View view, final FlexibleAdapter adapter, final boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        this.mName = view.findViewById(R.id.item_name);
        this.mSummary = view.findViewById(R.id.item_summary);
		this.mFlipView = view.findViewById(R.id.item_flip_view);
		this.mSummaryBottomLayout = view.findViewById(R.id.bottom_summary_layout);
        this.mSummaryBottomButton = view.findViewById(R.id.bottom_summary_button);
    }
	
	@Override
    protected boolean shouldNotifyParentOnClick() {
        return true;
    }
}
