/*
 * Smooth-scrolling linear layout manager from FlexibleAdapter, with predictive item animations
 * switched off and a left decoration width of 0 reported for every child. The reported width stays
 * 0 even when an item decoration such as ExpandableItemDecoration sets a left inset.
 */
package bme.ui.flexibleadapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

public class BZSmoothScrollLinearLayoutManager extends SmoothScrollLinearLayoutManager {

	public BZSmoothScrollLinearLayoutManager(Context context) {
		super(context);
	}

	public BZSmoothScrollLinearLayoutManager(final Context context, final int orientation, final boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	/**
	 * Returning false makes RecyclerView run simple change animations instead of predictive ones.
	 */
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

	@Override
	public int getLeftDecorationWidth(@NonNull final View child) {
		return 0;
	}
}
