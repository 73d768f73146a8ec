/*
 * A seek bar preference for a font scale from 50 to 250 in steps of 5 that calls
 * BZConfiguration.setFontScale each time a value is stored.
 */
package bme.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

import bme.utils.android.BZConfiguration;

public class FontScaleSeekBarPreference extends SeekBarPreference {

    public FontScaleSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public FontScaleSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public FontScaleSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FontScaleSeekBarPreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // Set after the superclass constructor has read the attributes, so these limits replace
        // any min or max given in XML.
        setMin(50);
        setMax(250);
        setSeekBarIncrement(5);
    }

    @Override
    protected boolean persistInt(int value) {
        // The value is persisted before BZConfiguration.setFontScale is called, and the result of
        // the write is returned unchanged.
        boolean result = super.persistInt(value);
        BZConfiguration.setFontScale(getContext(),true);
        return result;
    }

}
