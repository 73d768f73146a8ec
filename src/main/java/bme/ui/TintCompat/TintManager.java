package bme.ui.TintCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.appcompat.R;

/**
 * Tints view backgrounds with the theme's control colours on platforms that do not tint them
 * themselves.
 */
public class TintManager {
    /**
     * From Lollipop on, the platform tints backgrounds from the theme, so the views skip this
     * manager.
     */
    public static final boolean SHOULD_BE_USED = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    private static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    /**
     * Only the typed array creates managers.
     */
    TintManager() {
    }

    /**
     * Returns the tint list for a background drawable. The spinner and text field backgrounds get
     * the control colours: colorControlNormal at rest, colorControlActivated while pressed or
     * focused, and colorControlNormal faded by disabledAlpha when disabled. Any other resource is
     * tinted only when it is itself a colour state list; otherwise the result is null.
     */
    public ColorStateList getTintList(Context context, int resId) {
        if (resId == R.drawable.abc_spinner_mtrl_am_alpha
                || resId == R.drawable.abc_spinner_textfield_background_material
                || resId == R.drawable.abc_edit_text_material) {
            int normal = getThemeColor(context, R.attr.colorControlNormal);
            int activated = getThemeColor(context, R.attr.colorControlActivated);

            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
            float disabledAlpha = a.getFloat(0, 0.5f);
            a.recycle();
            int disabled = (normal & 0x00FFFFFF) | (Math.round(Color.alpha(normal) * disabledAlpha) << 24);

            return new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_focused},
                            new int[]{}
                    },
                    new int[]{disabled, activated, activated, normal});
        }
        if (resId != 0 && resId != -1 && "color".equals(context.getResources().getResourceTypeName(resId))) {
            return context.getResources().getColorStateList(resId);
        }
        return null;
    }

    /**
     * A colour state list attribute gives its default colour; an unset attribute gives 0.
     */
    private static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        ColorStateList list = a.getColorStateList(0);
        a.recycle();
        return list != null ? list.getDefaultColor() : 0;
    }

    /**
     * Applies the colour for the view's current drawable state. A tint without a list clears the
     * background's colour filter. The mode falls back to SRC_IN when none is set.
     */
    public static void tintViewBackground(View view, TintInfo tint) {
        final Drawable background = view.getBackground();
        if (background == null) {
            return;
        }
        if (tint.mHasTintList && tint.mTintList != null) {
            int color = tint.mTintList.getColorForState(view.getDrawableState(),
                    tint.mTintList.getDefaultColor());
            setPorterDuffColorFilter(background, color, tint.mHasTintMode ? tint.mTintMode : null);
        } else {
            background.clearColorFilter();
        }
    }

    /**
     * A null mode means SRC_IN.
     */
    public static void setPorterDuffColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, mode != null ? mode : DEFAULT_MODE));
    }
}
