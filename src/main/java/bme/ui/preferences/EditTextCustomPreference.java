/*
 * Stores a string preference in mValue and edits it in a modal dialog rather than an inline
 * widget. onSetInitialValue loads the value from storage or from the XML default. performClick
 * inflates an edit field, lets subclasses adjust it through setupEditText, and on OK writes the
 * text back with persistString. getSummary shows the stored text; subclasses override it, using
 * getText and formatIconText, which puts a glyph in its own typeface and color in front of a text.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class EditTextCustomPreference extends Preference {
    /**
     * Starts as the empty string, so getText and getSummary return a non-null value before
     * onSetInitialValue has run.
     */
    private String mValue = "";

    public EditTextCustomPreference(Context context) {
        super(context);
        initialize();
    }

    public EditTextCustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EditTextCustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public EditTextCustomPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    }

    /**
     * Called from every constructor, so each instance carries the same flag in its extras bundle.
     */
    private void initialize() {
        // im Summary den aktuellen Wert anzeigen ...
        getExtras().putBoolean("updateSummaryOnResume", true);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string; a missing attribute gives null, which
        // onSetInitialValue turns into "".
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String value = "";
        if (defaultValue == null) {
            value = "";
        } else {
            value = (String) defaultValue;
        }
        // When restoring, the stored string wins and the default is only the fallback; otherwise
        // the default is taken directly and is not written to storage.
        if (restoreValue) {
            mValue = this.getPersistedString(value);
        } else {
            mValue = value;
        }
    }

    @Override
    public void performClick() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog attaches the view itself through setView.
        View dialogView = inflater.inflate(R.layout.preference_string, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.preference_item);
        editText.setText(mValue);
        // The hook runs after the current value is set, so a subclass can change input type or
        // masking without losing the text.
        setupEditText(editText);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(getTitle());
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves both mValue and storage untouched.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK commits: mValue is updated first so getSummary and getText reflect the
                // edit, then the same text is persisted.
                mValue = editText.getText().toString();
                persistString(mValue);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The base class leaves the field as inflated; subclasses override this to configure it.
     */
    protected void setupEditText(EditText editText) {
    }

    public String getText() {
        return mValue;
    }

    /**
     * Returns the plain text when the glyph code is null or blank after trimming; otherwise it
     * builds "code text", or just the code when text is empty. A null font file selects a bundled
     * font asset, and color 0 selects BZAppColors.SECONDARY_TEXT_COLOR.
     */
    protected CharSequence formatIconText(Context context, String fontAwesomeCode, int color, String fontAwesomeFile, String text) {
        if (fontAwesomeCode != null)
            fontAwesomeCode = fontAwesomeCode.trim();
        if (fontAwesomeCode == null || fontAwesomeCode.isEmpty())
            return text;
        Typeface FAFont = BZAssetManager.createTypeface(context, fontAwesomeFile == null ? "fonts/fontawesome-webfont.ttf" : fontAwesomeFile);
        String iconText = text.isEmpty() ? fontAwesomeCode : fontAwesomeCode.concat(" ").concat(text);
        // The spans end at the code's length, so the separating space and the text keep the
        // default typeface and color; a one-character code with "Error" gives a three-part string
        // styled only on [0,1).
        int endPoint = fontAwesomeCode.length();
        int color2 = color == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : color;
        SpannableString result = new SpannableString(iconText);
        result.setSpan(new BZTypefaceSpan(FAFont), 0, endPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(color2), 0, endPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    @Override
    public CharSequence getSummary() {
        return mValue;
    }

}
