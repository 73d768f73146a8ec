/*
 * View pager that does not take horizontal drags over a nested view pager and leaves them to the
 * inner pager.
 */
package bme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ParentViewPager extends ViewPager {
	public ParentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParentViewPager(Context context) {
		super(context);
	}


	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// The this check keeps the pager from counting itself.
		if (v != this && v instanceof ViewPager) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
