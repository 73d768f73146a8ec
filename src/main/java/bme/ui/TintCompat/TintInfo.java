/*
 * Holds a tint colour list and a blend mode, each with a flag saying whether it was set.
 */
package bme.ui.TintCompat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class TintInfo {
    public ColorStateList mTintList;
    public PorterDuff.Mode mTintMode;
    public boolean mHasTintList;
    public boolean mHasTintMode;
}
