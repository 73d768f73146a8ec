package bme.ui.TintCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Styled attributes together with the tint manager that turns their background resources into
 * tint lists. recycle must be called once the values have been read.
 */
public class TintTypedArray {
    private final Context mContext;
    private final TypedArray mWrapped;
    private TintManager mTintManager;

    private TintTypedArray(Context context, TypedArray array) {
        mContext = context;
        mWrapped = array;
    }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs,
                                                        int defStyleAttr, int defStyleRes) {
        return new TintTypedArray(context,
                context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public boolean hasValue(int index) {
        return mWrapped.hasValue(index);
    }

    public int getResourceId(int index, int defValue) {
        return mWrapped.getResourceId(index, defValue);
    }

    /**
     * Created on first use; the manager stays usable after recycle.
     */
    public TintManager getTintManager() {
        if (mTintManager == null) {
            mTintManager = new TintManager();
        }
        return mTintManager;
    }

    public void recycle() {
        mWrapped.recycle();
    }
}
