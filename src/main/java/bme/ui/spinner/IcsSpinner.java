/*
 * Subclasses AppCompatSpinner without adding behavior; both constructors hand their arguments
 * straight to the superclass.
 */
package bme.ui.spinner;

import android.content.Context;
import androidx.appcompat.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class IcsSpinner extends AppCompatSpinner {

    public IcsSpinner(Context context,final AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * defStyle goes unchanged to the superclass as the default style attribute.
     */
    public IcsSpinner(Context context, final AttributeSet attrs, final int defStyle){
        super(context,attrs,defStyle);
    }
}
