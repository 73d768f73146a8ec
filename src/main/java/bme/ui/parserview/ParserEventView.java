/*
 * Shows one ParserEvent as a row of chips: the source text, an arrow, the target object or target
 * text, then one chip per connected object. All three constructors apply the same chip spacing, so
 * the view looks the same whether it is built in code or from XML.
 */
package bme.ui.parserview;

import android.content.Context;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.virtualobjects.ParserEvent;
import bme.ui.chipgroup.ObjectChip;

public class ParserEventView extends ChipGroup {

    public ParserEventView(Context context) {
        super(context);
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    public ParserEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    public ParserEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    /**
     * Children are only appended, never removed, so the group is expected to be empty when this is
     * called.
     */
    public void setParserEvent(ParserEvent event) {
        addView(instaniateSourceChip(event.getSource()));
        addView(instaniateArrowImageView());
        // Object and text are checked separately, so if both were set, both chips would appear.
        if (event.getObject() != null) {
            addView(instaniateObjectChip(event.getObject()));
        }
        if (event.getTargetText() != null) {
            addView(instaniateSourceChip(event.getTargetText()));
        }
        for (BZObject connectedObject : event.getConnectedObjects().getObjects()) {
            // The cast relies on addConnectedObject accepting only BZNamedObject.
            addView(instaniateObjectChip((BZNamedObject) connectedObject));
        }
    }

    private View instaniateObjectChip(BZNamedObject targetObject) {
        ObjectChip chip = new ObjectChip(getContext());

        chip.setCheckable(true);
        chip.setCloseIconVisible(false);

        // The chip's checked state mirrors the object's flag at the time the chip is built.
        chip.setChecked(targetObject.getChecked());
        chip.setObject(targetObject);
        chip.setIconText(targetObject.getIcon(), targetObject.getIconColor(), 0, targetObject.getFlexLongName(getContext()));
        return chip;
    }

    private Chip instaniateSourceChip(String text) {
        Chip chip = new Chip(getContext());

        chip.setText(text);
        return chip;
    }

    private View instaniateArrowImageView() {
        // A TextView holding a rightwards arrow character serves as the separator.
        TextView imageView = new TextView(getContext());
        imageView.setText("\u2192");
        return imageView;
    }
}
