/*
 * Lists budget types for the list framework: it builds their SELECT, tells whether any type is
 * both shared and marking shared transactions, and adds a chip that leads to budgets. The chip is
 * placed both in the action chip group and in the bottom sheet header, and the two copies open
 * budgets by different routes.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjectsgroups.BudgetGroups;
import bme.ui.chipgroup.ActionChip;
import bme.ui.menu.MenuDirectories;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public class BudgetTypes extends BZNamedObjects {
	// Конструктор
	public BudgetTypes() {
		super();
	
		setTableName("BudgetTypes");
	}

	@Override
	public int getTitleId() {
		return R.string.bz_budget_types;
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper mDatabaseHelper, BZEditable list, String queryType, String where){
		
    	// An optional where becomes the only WHERE clause, and results are always sorted by name.
    	String query = "SELECT BudgetTypes_ID, " 
    				+ " BudgetTypes_UUID, " 
    				+ " BudgetTypes_Name, " 
    				+ " BudgetTypes_Share, " 
    				+ " BudgetTypes_MarkSharedTransactions " 
    				+ " FROM BudgetTypes BT";
    	
       	// формируем условие отбора
    	query = (where != null && !where.isEmpty()) ? 
       				query + " WHERE " + where : 
       					query;

       	// формируем запрос
       	query = query + " ORDER BY BT.BudgetTypes_Name";
       	
       	return query;
	}
	
	public boolean hasMarkSharedTransactions(DatabaseHelper mDatabaseHelper){
		
		boolean hasMarkSharedTransactions = false;
		
		// The method returns true when at least one type has Share = 1 and MarkSharedTransactions
		// = 1, because moveToFirst succeeds only when such a row exists. It stays false when no
		// cursor comes back.
		Cursor mCursor = getCursor(
				mDatabaseHelper,
				  "SELECT BT.BudgetTypes_ID "
				+ " FROM BudgetTypes BT"
				+ " WHERE BT.BudgetTypes_Share = 1"
				+ "	      AND BT.BudgetTypes_MarkSharedTransactions = 1",
				new String[]{}
		);
        if(mCursor != null){

        	hasMarkSharedTransactions = mCursor.moveToFirst();
        	
        	mCursor.close();
			closeDatabase(mDatabaseHelper);
        }		
        
        return hasMarkSharedTransactions;
	}

	@Override
	public void setupActions(
			final Context context, 
			BZFlexibleListAdapter flexAdapter,
			ChipGroup actionChipGroup
	){

		// The chip starts RangedReferenceActivity with the BudgetGroups class name under
		// "className"; context is final because the anonymous listener uses it.
		Chip chip = new ActionChip(context);
		chip.setText(R.string.bz_budgets);
		chip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ){
				Intent intent = new Intent(context, RangedReferenceActivity.class);
				intent.putExtra("className", BudgetGroups.class.getName());
				context.startActivity( intent );
			}
		});
		actionChipGroup.addView(chip);
		
	}

	@Override
	public void setupBottomSheetHeaderLayout(
			final Context context,
			BZFlexibleAdapter flexAdapter,
			ViewGroup bottomSheetHeaderLayout,
			BZFilters filters){
		
		LayoutInflater layoutInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// The layout is inflated with attachToRoot false and then added explicitly, and the
		// ChipGroup is looked up inside the inflated view.
		View inflatedLayout = layoutInflater.inflate(
				R.layout.bottom_sheet_header_layout_actions, bottomSheetHeaderLayout, false );
		bottomSheetHeaderLayout.addView(inflatedLayout);
		ChipGroup actionChipGroup = (ChipGroup)inflatedLayout.findViewById(R.id.spinner_actions);

		Chip chip = new ActionChip(context);
		chip.setText(R.string.bz_budgets);
		chip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View actionChip){
				// Unlike the action-group chip, this one opens BudgetGroups through
				// MenuDirectories.openExpandableDirectory.
				MenuDirectories.openExpandableDirectory(context, BudgetGroups.class);
			}
		});
		actionChipGroup.addView(chip);
		
	}

	@Override
	protected String getTableAliasForField(String fieldID){
		// The fixed BT alias matches the SELECT above and is used for every field.
		return "BT";
	}
}
