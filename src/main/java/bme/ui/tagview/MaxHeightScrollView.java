/*
 * A NestedScrollView whose measured height is capped at 120 dp, so long content scrolls inside it.
 */
package bme.ui.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import eu.davidea.flexibleadapter.utils.FlexibleUtils;

public class MaxHeightScrollView extends NestedScrollView {
    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by an AT_MOST limit. Short content keeps its own
        // height, and anything taller stops at 120 dp and scrolls.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(FlexibleUtils.dpToPx(getContext(), 120), View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
