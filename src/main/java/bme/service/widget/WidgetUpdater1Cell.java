/*
 * Adapts WidgetUpdater to the one-cell widget. The overrides choose the layout, the
 * new-transaction button icon and its size, the default font size, the preference file name, and
 * whether the balance or the turnover section is visible. When balance or turnovers is enabled,
 * the regular layout with an 18-size button is used. When both are off, a big-button layout with a
 * 22-size button is used.
 */
package bme.service.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;

public class WidgetUpdater1Cell extends WidgetUpdater {

    public WidgetUpdater1Cell(Context context) {
        super(context);
    }

    @Override
    protected Class<?> getWidgetClass() {
        return Actual1CellWidgetProvider.class;
    }

    @Override
    protected int getLayoutResourceId(WidgetSettingsProvider widgetOptions) {
        int layoutResourceId;
        if (widgetOptions.getShowBalance() || widgetOptions.getShowTurnovers()) {
            layoutResourceId = R.layout.widget_w1cell_actual_in_out;
        } else {
            layoutResourceId = R.layout.widget_w1cell_actual_in_out_big_button;
        }
        return layoutResourceId;
    }

    @Override
    protected void prepareNewTransactionButton(Context context, RemoteViews widgetView, int viewId, WidgetSettingsProvider widgetOptions, int fontColor, int fontSize, int appTheme) {
        int sampleTextColor = fontColor;
        // A font colour of 0 or -1 falls back to the secondary text colour.
        if (sampleTextColor == 0 || sampleTextColor == -1) {
            sampleTextColor = BZAppColors.SECONDARY_TEXT_COLOR;
        }
        // The icon size is the button size minus fontSize; for example, with balance shown and
        // fontSize 2 the size is 18 - 2 = 16.
        Bitmap sampleFontBitmap = getFontBitmap(context, "\uf055", sampleTextColor, getButtonsFontSize(widgetOptions) - fontSize);
        // If no bitmap could be produced, the view is cleared to transparent instead of keeping an
        // old image.
        if (sampleFontBitmap != null) {
            widgetView.setImageViewBitmap(viewId, sampleFontBitmap);
        } else {
            widgetView.setImageViewResource(viewId, android.R.color.transparent);
        }
        widgetView.setInt(viewId, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
    }

    @Override
    protected void setLayoutsVisibility(RemoteViews widgetView, WidgetSettingsProvider widgetOptions) {
        // Only one section is visible at a time: balance wins, and turnovers show whenever balance
        // is off, even if getShowTurnovers is false.
        if (widgetOptions.getShowBalance()) {
            widgetView.setViewVisibility(R.id.layout_balance, View.VISIBLE);
            widgetView.setViewVisibility(R.id.layout_turnovers, View.GONE);
        } else {
            widgetView.setViewVisibility(R.id.layout_balance, View.GONE);
            widgetView.setViewVisibility(R.id.layout_turnovers, View.VISIBLE);
        }
    }

    @Override
    protected boolean isLayoutVisible(int layoutId, WidgetSettingsProvider widgetOptions) {
        // Must agree with setLayoutsVisibility, so a layout counts as visible exactly when that
        // method shows it.
        return ((layoutId == R.id.layout_balance && widgetOptions.getShowBalance()) ||
                (layoutId == R.id.layout_turnovers && !widgetOptions.getShowBalance()));
    }

    @Override
    protected int getButtonsFontSize (WidgetSettingsProvider widgetOptions) {
        int result;
        if (widgetOptions.getShowBalance() || widgetOptions.getShowTurnovers()) {
            result = 18;
        } else {
            result = 22;
        }
        return result;
    }

    @Override
    protected int getDefaultFontSize() {
        // Font size used by this widget variant when no other size applies.
        return 10;
    }

    @Override
    protected String getSettingsName() {
        // A preference file name separate from WidgetSettingsProvider's fallback "WidgetActual".
        return "WidgetActual1Cell";
    }

    @Override
    protected boolean getShowIncomeOutcomeIconsOnly() {
        return true;
    }

}
