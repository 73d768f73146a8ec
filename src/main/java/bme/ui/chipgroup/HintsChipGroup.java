/*
 * ChipGroup that shows either the parents of a tree object as chips or a single chip with its
 * section name; both constructors set the spacing from dimensions. showParents fetches an
 * id-to-name map from the object and rebuilds the chips from it. A long press on a parent chip
 * opens an editor, and confirming saves the parent and relabels the chip. Each show call clears
 * the existing chips first, so the group holds only the latest result.
 */
package bme.ui.chipgroup;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ObjectEditorDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZTreeObject;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.HashMap;
import java.util.Map;

public class HintsChipGroup extends ChipGroup {
    public HintsChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    public HintsChipGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    public void showParents(BZTreeObject childObject, DatabaseHelper databaseHelper) {
        // Chips are added in the HashMap's iteration order, which HashMap does not tie to
        // insertion order.
        HashMap<Long, String> hints = childObject.getParentsMap(databaseHelper, false);
        setChips(databaseHelper, hints, childObject);
    }

    public void showSection(BZTreeObject object, DatabaseHelper databaseHelper) {
        Context context = databaseHelper.getContext();
        String name = object.getSectionName(context);
        this.removeAllViews();
        addChip(context, name);
    }

    private void setChips(DatabaseHelper databaseHelper, HashMap<Long, String> hints, BZTreeObject childObject) {
        this.removeAllViews();

        for (Map.Entry<Long, String> hint : hints.entrySet()) {
            addParentChip(databaseHelper, hint, childObject);
        }
    }

    private void addParentChip(DatabaseHelper databaseHelper, Map.Entry<Long, String> hint, BZTreeObject childObject) {
        Context context = databaseHelper.getContext();
        ParentObjectChip chip = new ParentObjectChip(context);
        // Colour 0 makes ParentObjectChip fall back to the secondary text colour for the icon
        // glyph.
        chip.setIconText("\uf114", 0, hint.getValue());
        chip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Builds a new instance of the child's own class and loads the parent row by the
                // map key, so a parent is read as the same type as the child.
                BZNamedObject object = (BZNamedObject)BZObject.getInstance(childObject.getClass());
                object.selectID(databaseHelper, hint.getKey());

                ObjectEditorDialog objectEditorDialog = new ObjectEditorDialog(context);
                objectEditorDialog.show(object, null, "edit", -1L, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, the edited parent is saved and the chip is relabelled with
                        // its new name.
                        object.save(databaseHelper, false);
                        chip.setText(object.getName());
                    }
                });

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        this.addView(chip);
    }

    private void addChip(Context context, String text) {
        Chip chip = new BaseChip(context);
        chip.setCheckable(false);
        chip.setChipIconVisible(false);
        chip.setCloseIconVisible(false);
        chip.setText(text);
        this.addView(chip);
    }



}
