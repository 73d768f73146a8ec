/*
 * Spaces the rows of a FlexibleAdapter list by how each item relates to the next in the expandable
 * hierarchy, and indents rows by level. getItemOffsets compares the current and next items: a
 * section boundary or a change of root gives a double gap, a shared root gives a single gap, and
 * siblings or a parent with its first child get the small item gap. The left indent comes either
 * from the expandable level times mLeftGapStep or from the item's own custom step count times
 * mCustomLeftGapStep. onDraw draws nothing, so the divider loaded by the constructors is never
 * painted and only the offsets are visible.
 */
package bme.ui.flexibleadapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZObject;
import bme.database.sqlflexible.BZSection;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class ExpandableItemDecoration extends RecyclerView.ItemDecoration {
	/**
	 * The theme attribute for the list divider, which only the one-argument constructor reads.
	 */
	private static final int[] ATTRS = new int[]{
		android.R.attr.listDivider
	};
	private Drawable mDivider;
	
	private int mGapWidth;
    private int mLeftGapStep;
    private int mCustomLeftGapStep;

    private int mItemsGapWidth;
	
	/**
	 * This constructor leaves every gap at 0, so no offsets appear until a setter gives mGapWidth
	 * or mLeftGapStep a positive value.
	 */
	public ExpandableItemDecoration(Context context) {
		final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
		mDivider = styledAttributes.getDrawable(0);
		styledAttributes.recycle();
	}

	public ExpandableItemDecoration(Context context, @DrawableRes int resId) {
		this(context, resId, 0);
	}

	/**
	 * The float gap is truncated: 12.7 becomes 12. A negative gap throws from setSectionGapWidth.
	 */
	public ExpandableItemDecoration(Context context, @DrawableRes int resId, float gap_width) {
		mDivider = ContextCompat.getDrawable(context, resId);
		setSectionGapWidth((int) gap_width);
	}

	public void setSectionGapWidth(int width) {
		if (width < 0) {
			throw new IllegalArgumentException("invalid width");
		} else {
			this.mGapWidth = width;
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// If neither mGapWidth nor mLeftGapStep is positive, nothing is offset, even when the item
		// gap or the custom step is set.
		if ((mGapWidth > 0 || mLeftGapStep > 0) && parent.getAdapter() instanceof FlexibleAdapter) {
            FlexibleAdapter adapter = (FlexibleAdapter) parent.getAdapter();
			final int position = parent.getChildAdapterPosition(view);
            BZObject current_item = (BZObject)adapter.getItem(position);
			// A null next item gives no bottom space.
			BZObject next_item = (BZObject)adapter.getItem(position + 1);
			int bottom_space = 0;
			if(next_item != null) {
				// With gap 8 and item gap 2: next is a section gives 16; current is a section
				// gives 8; same parent, or next is a child of current, gives 2; same root gives 8;
				// different roots give 16.
				if (next_item instanceof BZSection) {
					bottom_space = mGapWidth * 2;
				} else {
                    if(current_item == null) {
                        bottom_space = 0;
                    } else {
                        if (current_item instanceof BZSection) {
                            bottom_space = mGapWidth;
                        } else {
                            BZExpandableItem current_parent = current_item.getExpandableParent();
                            BZExpandableItem next_parent = next_item.getExpandableParent();
                            // Parents are compared by reference, so two items whose parents are
                            // both null also take the item gap.
                            if (current_parent == next_parent) {
                                bottom_space = mItemsGapWidth;
                            } else if (current_item == next_parent) {
                                bottom_space = mItemsGapWidth;
                            } else {
                                BZExpandableItem current_root = current_item.getExpandableRoot();
                                BZExpandableItem next_root = next_item.getExpandableRoot();
                                if (current_root == next_root) {
                                    bottom_space = mGapWidth;
                                } else {
                                    bottom_space = mGapWidth * 2;
                                }
                            }
                        }
                    }
				}
			}
			int left_gap = 0;
            if(current_item != null) {
                // A positive mLeftGapStep wins and indents by expandable level: step 16 at level 2
                // gives 32. Otherwise the custom step is multiplied by the item's own custom step
                // count.
                int custom_step = (mLeftGapStep > 0 ? mLeftGapStep : mCustomLeftGapStep);
                int level = (mLeftGapStep > 0 ? current_item.getExpandableLevel() : current_item.getCustomLeftGapSteps());
                left_gap = custom_step * level;
            }
            if(bottom_space > 0 || left_gap > 0) {
                // The layout manager must be a LinearLayoutManager. In horizontal lists the bottom
                // space moves to the right edge and the left indent is dropped.
                if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL) {
                    outRect.set(left_gap, 0, 0, bottom_space);
                } else {
                    outRect.set(0, 0, bottom_space, 0);
                }
            }
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
	}

	public int getItemsGapWidth() {
		return mItemsGapWidth;
	}

	public void setItemsGapWidth(final int mItemsGapWidth) {
		this.mItemsGapWidth = mItemsGapWidth;
	}

	public int getLeftGapStep() {
		return mLeftGapStep;
	}

	public void setLeftGapStep(final int mLeftGapStep) {
		this.mLeftGapStep = mLeftGapStep;
	}

	/**
	 * Used only while mLeftGapStep is 0 or less.
	 */
	public void setCustomLeftGapStep(int mCustomLeftGapStep) {
		this.mCustomLeftGapStep = mCustomLeftGapStep;
	}
}
