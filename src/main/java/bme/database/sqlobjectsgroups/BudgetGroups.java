/*
 * Expandable reference-group collection for BudgetGroups that puts an action header into the
 * bottom sheet. The header holds a chip labelled with the accounts string, and tapping it opens
 * the ranged reference screen for AccountGroups. It also reports that flex-adapter sections are
 * not supported.
 */
package bme.database.sqlobjectsgroups;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableReferenceGroups;
import bme.ui.chipgroup.ActionChip;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public class BudgetGroups  extends BZExpandableReferenceGroups {

    public BudgetGroups() {
        super("BudgetGroups");
    }

    @Override
    public void setupBottomSheetHeaderLayout(final Context context, BZFlexibleAdapter adapter,
                                             ViewGroup parent, BZFilters filters) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without attaching (false) and then added explicitly on the next line, so the
        // header goes into the parent exactly once.
        View view = inflater.inflate(R.layout.bottom_sheet_header_layout_actions, parent , false);

        parent.addView(view);

        // The chip is placed in the ChipGroup with ID spinner_actions inside the inflated header.
        ChipGroup actionChipGroup = view.findViewById(R.id.spinner_actions);

        Chip chipAccounts = new ActionChip(context);
        chipAccounts.setText(R.string.bz_accounts);
        chipAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The AccountGroups class name is passed under the className extra. The listener
                // captures the final context to start the activity.
                Intent intent = new Intent(context, RangedReferenceActivity.class);
                intent.putExtra("className", AccountGroups.class.getName());
                context.startActivity(intent);
            }
        });
        actionChipGroup.addView(chipAccounts);
    }

    @Override
    public boolean isSectionsSupportedForFlexAdapter(String direction) {
        // Returns false whatever the direction.
        return false;
    }
}
