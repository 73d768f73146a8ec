/*
 * Keeps the app's theme-dependent colours, drawables and styles in public static fields that
 * loadThemeColors fills from a context's resources, branching on MenuView.THEME_LIGHT or
 * MenuView.THEME_DARK. Until that call every field except the two link warning colours holds zero,
 * and after it the fields keep the last theme's values until the method runs again. A few colours
 * are derived rather than read: the total text colours come from the income and outcome colours,
 * through getDarkerColor in the light theme and getLighterColor in the dark one. getAccentColor
 * stands apart and reads the accent from the context's theme on every call.
 */
package bme.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.appcompat.R;
import androidx.core.content.ContextCompat;

import bme.ui.menu.MenuView;
import bme.utils.android.BZTheme;

/**
 * All members are static, so the values are shared process-wide and every reader sees whatever the
 * latest loadThemeColors call stored.
 */
public class BZAppColors {

    // THEME
    public static int THEME;

    // SELECTABLE ITEM BACKGROUND
    public static int SELECTABLE_ITEM_BACKGROUND;
    /**
     * Resolved from the context's selectableItemBackground attribute on every loadThemeColors
     * call, whatever the theme; SELECTABLE_ITEM_BACKGROUND is set only inside the two theme
     * branches.
     */
    public static int SELECTABLE_ITEM_BACKGROUND_MATERIAL;

    // ACTION BUTTON COLOR
    public static int ACTION_BUTTON_COLOR;

    // POPUP WINDOW BACKGROUND AND STYLE
    public static int POPUP_WINDOW_STYLE;
    public static int POPUP_WINDOW_BACKGROUND_COLOR;
    /**
     * Holds a framework drawable id (alert_light_frame or alert_dark_frame), not a colour, unlike
     * POPUP_WINDOW_BACKGROUND_COLOR above it.
     */
    public static int POPUP_WINDOW_STYLE_API_10;

    // DIALOG ALERT important STYLE
    public static int DIALOG_ALERT_IMPORTANT_STYLE;

    // SECTION_CAPTION COLOR
    public static int SECTION_CAPTION_COLOR;

    // CALCULATOR
    public static int CALCULATOR_OPERATOR_COLOR;
    public static int CALCULATOR_ERASE;
    public static int CALCULATOR_OPERATOR_PLUSMINUS;

    // TEXT COLORS
    public static int PRIMARY_TEXT_COLOR;
    public static int SECONDARY_TEXT_COLOR;
    public static int PRIMARY_PLAN_TEXT_COLOR;
    public static int SECONDARY_PLAN_TEXT_COLOR;
    /**
     * Not read from its own resource: both branches copy PRIMARY_TEXT_COLOR into it.
     */
    public static int POSITIVE_AMOUNT_COLOR;
    public static int NEGATIVE_AMOUNT_COLOR;
    public static int INCOME_TEXT_COLOR;
    public static int OUTCOME_TEXT_COLOR;
    /**
     * Both branches alias this to SECONDARY_TEXT_COLOR, and ELIMINABLE_ICON_COLOR in turn copies
     * this value.
     */
    public static int ELIMINABLE_TEXT_COLOR;
    /**
     * These two totals are computed from INCOME_TEXT_COLOR and OUTCOME_TEXT_COLOR rather than
     * loaded from resources.
     */
    public static int POSITIVE_TOTAL_TEXT_COLOR;
    public static int NEGATIVE_TOTAL_TEXT_COLOR;
    public static int LINK_ACTIVE_COLOR;
    /**
     * Fixed opaque colours set when the class initialises; loadThemeColors never reassigns these
     * two, so they are identical in both themes.
     */
    public static int LINK_WARNING_DELETE_NO_ACTION = Color.rgb(0xff, 0x44, 0x44);
    public static int LINK_WARNING_DELETE_CASCADE = Color.rgb(0xff, 0x87, 0x00);
    /**
     * Plain opacity factor, not a colour: 0.675 in the light theme, 0.75 in the dark one.
     */
    public static float ELIMINABLE_TEXT_OPACITY;
    public static int FOREIGN_TEXT_COLOR;
    public static int ALERT_SALE_TEXT_COLOR;

    // PROGRESS BARS BACKGROUND COLORS
    public static int BACKGROUND_BAR_AlPHA;
    /**
     * BACKGROUND_BAR_AlPHA just above is stored alongside these bar colours: 0xff in the light
     * theme and 0x40 in the dark one.
     */
    public static int BACKGROUND_BAR_COLOR_INCOME;
    public static int BACKGROUND_BAR_COLOR_OUTCOME;
    public static int BACKGROUND_BAR_COLOR_ELIMINABLE;
    /**
     * The four deviation colours reuse the two bar resources: each negative deviation takes the
     * outcome bar colour and each positive deviation takes the income bar colour.
     */
    public static int BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE;
    public static int BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE;
    public static int BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE;
    public static int BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;

    // ICONS
    public static int ELIMINABLE_ICON_COLOR;

    // DYNAMIC COLORS
    public static float LIGHT_FACTOR_FOR_DYNAMIC_COLORS;
    /**
     * 1.0 and 1.0 in the light theme, 0.6 and 0.4 in the dark one.
     */
    public static float DARK_FACTOR_FOR_DYNAMIC_COLORS;

    /**
     * Read from the same appcompat accent resource as WIDGET_SETTINGS_COLOR in each theme.
     */
    public static int ITEM_MODIFIED_COLOR;

    // BACKGROUND COLORS

    public static int WEEKEND_CALENDAR_COLOR;

    public static int BOTTOM_SHEET_BACKGROUND_COLOR;
    public static int WINDOW_BACKGROUND_COLOR;
    public static int WIDGET_SETTINGS_COLOR;

    /**
     * Loaded from the same colour resource in both branches.
     */
    public static int FLIPVIEW_BACKGROUND;
    
    // BALANCE INDICATOR COLORS

    public static int BALANCE_INDICATOR_LOW_COLOR;
    public static int BALANCE_INDICATOR_MIDDLE_COLOR;
    public static int BALANCE_INDICATOR_HIGH_COLOR;
    
    // EVENT LEVEL COLORS
    public static int EVENT_LEVEL_DEBUG_COLOR;
    public static int EVENT_LEVEL_WARNING_COLOR;
    public static int EVENT_LEVEL_ERROR_COLOR;
    
    /**
     * The light and dark branches assign the same set of fields, so a new field must be set in
     * both, or it keeps the previous theme's value after a switch. Any theme value other than the
     * two constants changes only THEME and SELECTABLE_ITEM_BACKGROUND_MATERIAL.
     */
    public static void loadThemeColors(Context context, int theme) {
        Resources resources = context.getResources();
        // Stored before branching, so THEME records even a value that matches neither branch.
        THEME = theme;

        // Done outside the branch; the holo light drawable is passed to BZTheme.getResourceId as
        // the fallback argument in both themes.
        SELECTABLE_ITEM_BACKGROUND_MATERIAL = BZTheme.getResourceId(context, R.attr.selectableItemBackground, R.drawable.abc_item_background_holo_light);

        if (theme == MenuView.THEME_LIGHT) {
            SELECTABLE_ITEM_BACKGROUND = R.drawable.abc_item_background_holo_light;

            // Both dynamic-colour factors are 1.0 here, against 0.6 and 0.4 in the dark branch.
            LIGHT_FACTOR_FOR_DYNAMIC_COLORS = 1.0f;
            DARK_FACTOR_FOR_DYNAMIC_COLORS = 1.0f;

            // TEXT COLORS
            PRIMARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.primary_text_color);
            SECONDARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.secondary_text_color);
            PRIMARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.primary_plan_text_color);
            SECONDARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.secondary_plan_text_color);
            FOREIGN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.foreign_text_color);
            // Must follow the PRIMARY_TEXT_COLOR assignment; moved above it, this would copy the
            // previous theme's colour.
            POSITIVE_AMOUNT_COLOR = PRIMARY_TEXT_COLOR;
            NEGATIVE_AMOUNT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.negative_text_color);

            INCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_income);
            OUTCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_outcome);
            // Order matters along the chain SECONDARY_TEXT_COLOR to ELIMINABLE_TEXT_COLOR to
            // ELIMINABLE_ICON_COLOR, each line copying the one before.
            ELIMINABLE_TEXT_COLOR = SECONDARY_TEXT_COLOR;
            ELIMINABLE_ICON_COLOR = ELIMINABLE_TEXT_COLOR;

            // Scales each channel by 0.65 and truncates, keeping alpha; for example a channel of
            // 200 becomes 130 and one of 100 becomes 65. Must run after the income and outcome
            // colours above are loaded.
            POSITIVE_TOTAL_TEXT_COLOR = getDarkerColor(INCOME_TEXT_COLOR, 0.65f);
            NEGATIVE_TOTAL_TEXT_COLOR = getDarkerColor(OUTCOME_TEXT_COLOR, 0.65f);

            LINK_ACTIVE_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_link_active);

            // PROGRESS BARS BACKGROUND COLORS
            BACKGROUND_BAR_AlPHA = 0xff;

            BACKGROUND_BAR_COLOR_INCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income);
            BACKGROUND_BAR_COLOR_OUTCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome);
            BACKGROUND_BAR_COLOR_ELIMINABLE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_eliminable);

            // Negative deviations reuse the outcome resource and positive ones the income
            // resource, for both the outcome and income pairs.
            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome);
            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income);

            // ITEM_MODIFIED_COLOR and WIDGET_SETTINGS_COLOR both come from appcompat's light
            // accent resource.
            ITEM_MODIFIED_COLOR = ContextCompat.getColor(context, R.color.accent_material_light);
            SECTION_CAPTION_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_subheader_text);

            WIDGET_SETTINGS_COLOR = ContextCompat.getColor(context, R.color.accent_material_light);
            WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.window_background_color);
            BOTTOM_SHEET_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.bottom_sheet_background_color);
            POPUP_WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.popup_window_background_color);

            WEEKEND_CALENDAR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calendar_weekend);

            CALCULATOR_OPERATOR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_operator);
            CALCULATOR_ERASE            = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_erase);
            CALCULATOR_OPERATOR_PLUSMINUS = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_plusminus);

            // The popup drawable is the same in both themes; only the API 10 frame differs.
            POPUP_WINDOW_STYLE = biz.velrilix.budgetlib.R.drawable.popup_background_material;
            POPUP_WINDOW_STYLE_API_10 = android.R.drawable.alert_light_frame;

            ACTION_BUTTON_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.action_button_color);

            ELIMINABLE_TEXT_OPACITY = 0.675f;

            DIALOG_ALERT_IMPORTANT_STYLE = biz.velrilix.budgetlib.R.style.AlertDialogImportant_Light;

            FLIPVIEW_BACKGROUND = resources.getColor(biz.velrilix.budgetlib.R.color.color_flipview_default_background);
            BALANCE_INDICATOR_LOW_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_indicator_balance_low);
            BALANCE_INDICATOR_MIDDLE_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_indicator_balance_middle);
            BALANCE_INDICATOR_HIGH_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_indicator_balance_high);            
            EVENT_LEVEL_DEBUG_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_event_level_debug_dark);
            EVENT_LEVEL_WARNING_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_event_level_warning_dark);
            EVENT_LEVEL_ERROR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_event_level_error_dark);
            ALERT_SALE_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_alert_sale);
        } else if (theme == MenuView.THEME_DARK) {
            // Mirrors the light branch field for field, with the dark resource variants.
            SELECTABLE_ITEM_BACKGROUND = R.drawable.abc_item_background_holo_dark;

            // Lower factors than the light theme's 1.0.
            LIGHT_FACTOR_FOR_DYNAMIC_COLORS = 0.6f;
            DARK_FACTOR_FOR_DYNAMIC_COLORS = 0.4f;

            // TEXT COLORS
            PRIMARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.primary_text_color_dark);
            SECONDARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.secondary_text_color_dark);
            PRIMARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.primary_plan_text_color_dark);
            SECONDARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.secondary_plan_text_color_dark);
            FOREIGN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.foreign_text_color_dark);
            POSITIVE_AMOUNT_COLOR = PRIMARY_TEXT_COLOR;
            NEGATIVE_AMOUNT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.negative_text_color_dark);

            INCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_income_dark);
            OUTCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_outcome_dark);
            ELIMINABLE_TEXT_COLOR = SECONDARY_TEXT_COLOR;
            ELIMINABLE_ICON_COLOR = ELIMINABLE_TEXT_COLOR;

            // Blends each channel a quarter of the way to white: a channel of 100 gives (100 ×
            // 0.75 / 255 + 0.25) × 255 = 138.75, truncated to 138, and 0 gives 63.
            POSITIVE_TOTAL_TEXT_COLOR = getLighterColor(INCOME_TEXT_COLOR, 0.25f);
            NEGATIVE_TOTAL_TEXT_COLOR = getLighterColor(OUTCOME_TEXT_COLOR, 0.25f);

            LINK_ACTIVE_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_link_active_dark);

            // PROGRESS BARS BACKGROUND COLORS
            BACKGROUND_BAR_AlPHA = 0x40;

            BACKGROUND_BAR_COLOR_INCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income_dark);
            BACKGROUND_BAR_COLOR_OUTCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome_dark);
            BACKGROUND_BAR_COLOR_ELIMINABLE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_eliminable_dark);

            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome_dark);
            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income_dark);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome_dark);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income_dark);

            ITEM_MODIFIED_COLOR = ContextCompat.getColor(context, R.color.accent_material_dark);
            SECTION_CAPTION_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_subheader_text_dark);

            WIDGET_SETTINGS_COLOR = ContextCompat.getColor(context, R.color.accent_material_dark);
            WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.window_background_color_dark);
            BOTTOM_SHEET_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.bottom_sheet_background_color_dark);
            POPUP_WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.popup_window_background_color_dark);

            WEEKEND_CALENDAR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calendar_weekend_dark);

            CALCULATOR_OPERATOR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_operator_dark);
            CALCULATOR_ERASE            = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_erase_dark);
            CALCULATOR_OPERATOR_PLUSMINUS = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_plusminus_dark);

            POPUP_WINDOW_STYLE = biz.velrilix.budgetlib.R.drawable.popup_background_material;
            POPUP_WINDOW_STYLE_API_10 = android.R.drawable.alert_dark_frame;

            ACTION_BUTTON_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.action_button_color_dark);

            // Slightly higher than the light theme's 0.675.
            ELIMINABLE_TEXT_OPACITY = 0.75f;

            DIALOG_ALERT_IMPORTANT_STYLE = biz.velrilix.budgetlib.R.style.AlertDialogImportant;

            // Same resource as the light branch, so this background does not change with the
            // theme.
            FLIPVIEW_BACKGROUND = resources.getColor(biz.velrilix.budgetlib.R.color.color_flipview_default_background);
            BALANCE_INDICATOR_LOW_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_indicator_balance_low_dark);
            BALANCE_INDICATOR_MIDDLE_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_indicator_balance_middle_dark);
            BALANCE_INDICATOR_HIGH_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_indicator_balance_high_dark);
            EVENT_LEVEL_DEBUG_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_event_level_debug);
            EVENT_LEVEL_WARNING_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_event_level_warning);
            EVENT_LEVEL_ERROR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_event_level_error);
            ALERT_SALE_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_alert_sale_dark);
        }
    }

    /**
     * Reads colorAccent through the context's theme at call time instead of using the cached
     * fields; returns 0, the default passed to getColor, when the attribute yields no colour.
     */
    public static int getAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new TypedValue().data, new int[] {androidx.preference.R.attr.colorAccent });

        int color = a.getColor(0, 0);
        // The TypedArray must be recycled after its single value is read and before returning.
        a.recycle();
        return color;
    }

    /**
     * Each channel becomes c × (1 − k) + 255 × k: k = 0 leaves the colour unchanged and k = 1
     * gives white, while alpha passes through untouched.
     */
    public static int getLighterColor(int color, float colorToTransparencyRatio) {
        // Blends each channel towards white by the given ratio.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        // The float result is truncated toward zero by the cast, so a channel can land one below
        // the rounded value, as in 138.75 becoming 138.
        int tr = (int) ((r * (1.0f - colorToTransparencyRatio) / 255.0f + colorToTransparencyRatio) * 255.0f);
        int tg = (int) ((g * (1.0f - colorToTransparencyRatio) / 255.0f + colorToTransparencyRatio) * 255.0f);
        int tb = (int) ((b * (1.0f - colorToTransparencyRatio) / 255.0f + colorToTransparencyRatio) * 255.0f);
        return Color.argb(a, tr, tg, tb);
    }

    /**
     * Each channel becomes c × k, truncated: k = 1 keeps the colour and k = 0 gives black; for
     * example 0.65 turns a channel of 180 into 117.
     */
    public static int getDarkerColor(int color, float colorToTransparencyRatio) {
        // Scales each channel by the given ratio, keeping the alpha.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        // Math.max only matters for a negative ratio, pinning the channel at 0.
        int tr = Math.max((int) (r * colorToTransparencyRatio), 0);
        int tg = Math.max((int) (g * colorToTransparencyRatio), 0);
        int tb = Math.max((int) (b * colorToTransparencyRatio), 0);
        return Color.argb(a, tr, tg, tb);
    }
}
