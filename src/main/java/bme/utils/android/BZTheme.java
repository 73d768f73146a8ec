/*
 * Resolves theme attributes to raw values or resource ids and applies the results to colors, menu
 * icons and image views. Each lookup falls back to the given default when the theme lacks the
 * attribute. In the resource-id path that default is itself a resource id, which is passed on to
 * getColor, setIcon or getDrawable.
 */
package bme.utils.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageView;

public class BZTheme {

    /**
     * Private, because the class only holds static helpers.
     */
    private BZTheme() {

    }

    /**
     * With references resolved, data holds the final value, such as an ARGB color int.
     */
    public static int getValue(Context context, int attr, int defaultValue) {
        final Resources.Theme theme = context.getTheme();
        TypedValue tv = new TypedValue();
        if (theme.resolveAttribute(attr, tv, true))
            return tv.data;
        else
            return defaultValue;
    }

    public static int getValue(Resources.Theme theme, int attr, int defaultValue) {
        TypedValue tv = new TypedValue();
        if (theme.resolveAttribute(attr, tv, true))
            return tv.data;
        else
            return defaultValue;
    }


    /**
     * resourceId is 0 when the attribute resolves to a literal value rather than a resource, so a
     * color written inline in the theme yields 0, not the default.
     */
    public static int getResourceId(Resources.Theme theme, int attr, int defaultValue) {
        int result = defaultValue;
        TypedValue typedValue = new TypedValue();

        // --- Resolve the theme attribute to its resource ID
        if (theme.resolveAttribute(attr, typedValue, true)) {
            result = typedValue.resourceId;
        }

        return result;
    }

    public static int getResourceId(Context context, int attr, int defaultValue) {
        final Resources.Theme theme = context.getTheme();
        return getResourceId(theme, attr, defaultValue);
    }

    /**
     * defaultValue must be a color resource id, not a color value, because it goes to
     * getResources().getColor.
     */
    public static int getColor(Context context, int attr, int defaultValue) {
        int resourceId = getResourceId(context, attr, defaultValue);
        return context.getResources().getColor(resourceId);
    }

    public static int getColor(Context context, Resources.Theme theme, int attr, int defaultValue) {
        int resourceId = getResourceId(theme, attr, defaultValue);
        return context.getResources().getColor(resourceId);
    }

    /**
     * resIcon is a drawable id, used when the theme doesn't define attr.
     */
    public static void setIcon(MenuItem item, Context context, int attr, int resIcon) {
        int resourceId = getResourceId(context, attr, resIcon);
        item.setIcon(resourceId);
    }

    public static void setIcon(SubMenu submenu, Context context, int attr, int resIcon) {
        int resourceId = getResourceId(context, attr, resIcon);
        submenu.setIcon(resourceId);
    }

    /**
     * Resolves to a drawable id, falling back to resIcon, then loads and sets the drawable.
     */
    public static void setImage(ImageView view, Context context, int attr, int resIcon) {
        int resourceId = getResourceId(context.getTheme(), attr, resIcon);
        Drawable drawable = context.getResources().getDrawable(resourceId);
        view.setImageDrawable(drawable);
    }
}
