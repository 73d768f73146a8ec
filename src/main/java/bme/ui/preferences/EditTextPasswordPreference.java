/*
 * Reuses the dialog editing of EditTextCustomPreference for secret text. setupEditText masks the
 * input in the dialog, and getSummary shows one asterisk per stored character instead of the
 * value. Storage works as in the parent.
 */
package bme.ui.preferences;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPasswordPreference extends EditTextCustomPreference {

    public EditTextPasswordPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextPasswordPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextPasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPasswordPreference(Context context) {
        super(context);
    }

    @Override
    protected void setupEditText(EditText editText) {
        editText.setInputType(524464);
        // Each displayed character is shown as a mask, while the field still holds the real text
        // that OK persists.
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public CharSequence getSummary() {
        // The summary length follows the stored length, so "abc" gives "***"; an empty value gives
        // an empty summary.
        StringBuilder result = new StringBuilder();
        String text = getText();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                result.append("*");
            }
        }
        return result.toString();
    }

}
