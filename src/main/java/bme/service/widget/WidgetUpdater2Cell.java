/*
 * Configures the two-cell "actual" widget by overriding hooks of its WidgetUpdater base. It
 * supplies a settings key, a provider class, a default font size and a layout chosen from two
 * settings. It also draws the new-transaction button as a font glyph bitmap.
 */
package bme.service.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;

public class WidgetUpdater2Cell extends WidgetUpdater
{

    public WidgetUpdater2Cell(Context ctx) {
        super(ctx);
    }

    @Override
    protected String getSettingsName() {
        return "WidgetActual2Cell";
    }

    @Override
    protected Class<?> getWidgetClass() {
        return Actual2CellWidgetProvider.class;
    }

    @Override
    protected int getDefaultFontSize() {
        return 12;
    }

    @Override
    protected int getLayoutResourceId(WidgetSettingsProvider settings) {
        int idResLayout;
    	// Both balance and turnovers must be on to get the in/out layout; any other combination,
    	// such as balance alone, gets the variant with a big button.
    	if (settings.getShowBalance() && settings.getShowTurnovers()) {
            idResLayout = R.layout.widget_w2cell_actual_in_out;
    	} else {
            idResLayout = R.layout.widget_w2cell_actual_in_out_big_button;
        }

        return idResLayout;
    }

    @Override
    protected boolean getShowIncomeOutcomeIconsOnly() {
        return true;
    }

    @Override
    protected void prepareNewTransactionButton(
            Context context,
            RemoteViews views,
            int idButtonNewTransact,
            WidgetSettingsProvider settings,
            int colorFont,
            int defFontSize,
            int appTheme
            ) {
        int colorNew = colorFont;
        // A font colour of 0 or opaque white (0xFFFFFFFF) is replaced by the app's secondary text
        // colour for the button icon.
        if (colorFont == 0 || colorFont == 0xFFFFFFFF) {
            colorNew = BZAppColors.SECONDARY_TEXT_COLOR;
        }

        // The size argument is an offset from the default size: buttons at 16 with a default of 12
        // pass 4.
        Bitmap icon = getFontBitmap(context, "\uf055", colorNew, getButtonsFontSize(settings) - defFontSize);
        if (icon != null) {
            views.setImageViewBitmap(idButtonNewTransact, icon);
        } else {
            // Without a bitmap the button shows a transparent image, so no icon is drawn.
            views.setImageViewResource(idButtonNewTransact, android.R.color.transparent);
        }

        // RemoteViews cannot call view methods directly, so the background is applied by naming
        // the setter.
        views.setInt(idButtonNewTransact, "setBackgroundResource", BZAppColors.SELECTABLE_ITEM_BACKGROUND);
    }
}
