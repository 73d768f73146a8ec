/*
 * Enables or disables an image button, dimming it to alpha 75 out of 255 while disabled.
 */
package bme.utils.android;

import android.widget.ImageButton;

public class BZUi {
    public static void setImageButtonEnabled(ImageButton button, boolean enabled){
        button.setEnabled(enabled);
        if(enabled)
            button.setAlpha(255);
        else
            button.setAlpha(75);
    }
}
