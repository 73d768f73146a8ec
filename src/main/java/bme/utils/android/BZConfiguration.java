/*
 * Applies the user's global font-scale preference, stored as a percentage, to the context's
 * resources.
 */
package bme.utils.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import bme.ui.preferences.AppPreferences;

public class BZConfiguration {

    public static void setFontScale(Context context){
        setFontScale(context, false);
    }

    public static void setFontScale(Context context, boolean force){
        int scale = AppPreferences.getGlobalFontScale(context);
        // A value of 100 is skipped unless force is set; for example, 125 becomes fontScale 1.25,
        // and a forced 100 sets 1.0.
        if(scale != 100 || force){
            final float fontScale = scale / (float)100;
            final Resources resources = context.getResources();
            // Changes a copy of the current configuration, which is then handed to
            // updateConfiguration.
            final Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.fontScale = fontScale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
