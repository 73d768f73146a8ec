/*
 * Parser-event item tied to a named object. Its chip opens the object editor on tap and the
 * object's list screen on long press. It also builds icon-prefixed text, where the icon glyph gets
 * its own typeface and color spans. Subclasses combine that text with arrows and source text to
 * make their chip labels.
 */
package bme.database.virtualparserevents;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.activity.dialogs.ObjectEditorDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import com.google.android.material.chip.Chip;

public class ParserEventBaseObjectItem extends ParserEventSimpleItem{
    protected BZNamedObject mObject;

    public ParserEventBaseObjectItem(String source, BZNamedObject obj) {
        super(source);
        mObject = obj;
    }

    @Override
    protected boolean isChecked(BZObject selectedObject) {
        // Compares by reference, so only the same instance is selected. A null selection never
        // matches.
        return mObject == selectedObject && selectedObject != null;
    }

    public BZNamedObject getObject() {
        return mObject;
    }

    @Override
    protected void setupChip(final Context context, final Chip chip) {
        // With no object, the chip gets no click handlers.
        if (mObject == null) return;
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the editor dialog confirms, the object is saved through a new
                // DatabaseHelper and the chip text is rebuilt so it shows any edited name or icon.
                new ObjectEditorDialog(context).show(mObject, null, "edit",
                        -1L,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DatabaseHelper dbHelper = new DatabaseHelper(context);
                                mObject.save(dbHelper, false);
                                chip.setText(getChipText(context));
                            }
                        });
            }
        });
        chip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                // Lets the object fill the intent itself. If setupListIntent returns false, the
                // intent is pointed at the ranged reference list for the object's list class.
                if (!mObject.setupListIntent(intent, context)) {
                    // Fall back to the generic list of the object's class
                    intent.setClass(context, RangedReferenceActivity.class);
                    intent.putExtra("className", mObject.getListClassName());
                }
                context.startActivity(intent);
                // Returning true consumes the long press.
                return true;
            }
        });
    }

    /**
     * Uses the object's icon, icon color, the default font and its long name.
     */
    protected CharSequence formatIconText(Context context, BZNamedObject obj) {
        return formatIconText(context, obj.getIcon(), obj.getIconColor(), null, obj.getLongName(context));
    }

    /**
     * A null or blank icon returns the text unchanged, with no spans. For icon "X" and text
     * "Cash", the result is "X Cash", and the font and color spans cover only index 0 to 1.
     */
    protected CharSequence formatIconText(Context context, String iconText, int colorId, String fontName, String text) {
        CharSequence rText = text;
        if (iconText != null) {
            iconText = iconText.trim();
            if (!iconText.isEmpty()) {
                if (fontName == null)
                    fontName = "fonts/fontawesome-webfont.ttf";
                Typeface font = BZAssetManager.createTypeface(context, fontName);
                // When the text is empty, no trailing space is added after the icon.
                String code = text.isEmpty() ? iconText : iconText.concat(" ").concat(text);
                int j = iconText.length();
                SpannableString spannable;
                // A colorId of 0 means no color, and SECONDARY_TEXT_COLOR is used. Any other value
                // is given directly to ForegroundColorSpan as a color.
                if (colorId == 0)
                    colorId = BZAppColors.SECONDARY_TEXT_COLOR;
                spannable = new SpannableString(code);
                rText = spannable;
                spannable.setSpan(new BZTypefaceSpan(font), 0, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colorId), 0, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return rText;
    }
}
