package bme.utils.android;

import android.content.ClipboardManager;
import android.content.Context;

public class BZClipboard {

    /**
     * Gets the text from clipboard.
     *
     * @param context  the context
     * @return the text from clipboard
     */

    public static String getTextFromClipboard(Context context){
        // Reads only the first clip item.
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);

        CharSequence text = null;
        if(clipboard.hasPrimaryClip()) {
            text = clipboard.getPrimaryClip().getItemAt(0).getText();
        }

        // Returns "" when there is no clip or the item has no text, for example a URI-only clip.
        // Never returns null.
        return (text != null) ? text.toString() : "";
    }
}
