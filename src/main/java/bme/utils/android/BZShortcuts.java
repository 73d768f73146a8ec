/*
 * Tells whether a pinned launcher shortcut with the given id exists.
 */
package bme.utils.android;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

public class BZShortcuts {
    public static boolean isShortcutExist(Context context, String tag){

        boolean result = false;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();

        // The loop checks every shortcut without stopping at a match; a null tag throws on the
        // first entry.
        for (ShortcutInfo info : pinnedShortcuts) {
            if (tag.equals(info.getId()))
                result = true;
        }
        return result;
    }
}
