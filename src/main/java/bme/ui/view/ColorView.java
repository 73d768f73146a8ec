/*
 * A plain View that can be forced square by passing its width measure spec as the height spec too;
 * setIsSquare sets the flag, which is false by default.
 */
package bme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ColorView extends View {
	Context mContext;
	private boolean mIsSquare;

	public ColorView(Context context) {
		super(context);
        mContext = context;
	}	

	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

    /**
     * When square, the height follows the width spec, so the view takes the same size on both
     * axes; the flag is read only here, at measure time.
     */
    @Override
    public void onMeasure(int measureSpecResolved, int measureSpecOriginal) {
        if (mIsSquare) {
            super.onMeasure(measureSpecResolved, measureSpecResolved);
        } else {
            super.onMeasure(measureSpecResolved, measureSpecOriginal);
        }
    }
    
    public void setIsSquare(boolean value) {
        mIsSquare = value;
    }
}
