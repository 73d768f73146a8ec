/*
 * Manages the collection of SMSTune rows stored in the SMSTunes table. It builds the table DDL and
 * a query for all or some rows, always sorted by name. An import action appears twice in the
 * options menu and once as a chip, and each path starts a progress dialog and opens
 * SMSTunesImportDialog. When the chip starts an import, the list adapter is refreshed once the
 * dialog reports it is ready. filterBySourceLowerCaseKeyPhrase returns a new collection holding
 * the tunes whose sources contain a given whole-word phrase.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.SMSTunesImportDialog;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.ui.chipgroup.ActionChip;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;
import bme.utils.strings.BZRegExp;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Locale;

public class SMSTunes extends BZNamedObjects
{

	// Constructor(s):
	public SMSTunes()
	{
		super();
		setTableName("SMSTunes");
	}

	// Методы чтения:
	@Override
	public String getCreateTableQuery()
	{
		// Name, IncomeWords and OutcomeWords are NOT NULL, so those fields must be non-null when a
		// row is inserted. ValuePosition and BalancePosition default to 1 and 2, the same values
		// the SMSTune no-arg constructor uses.
		String sql = "CREATE TABLE `" + mTableName + "`(" +
						mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ mTableName + "_" + "Name VARCHAR(150) NOT NULL, "
						+ mTableName + "_" + "IncomeWords VARCHAR(500) NOT NULL, "
						+ mTableName + "_" + "OutcomeWords VARCHAR(500) NOT NULL, "
						+ mTableName + "_" + "FailWords VARCHAR(500), "
						+ mTableName + "_" + "TransferWords VARCHAR(500), "
						+ mTableName + "_" + "NoBalanceWords VARCHAR(500), "
						+ mTableName + "_" + "OnlyBalanceWords VARCHAR(500), "
						+ mTableName + "_" + "DecimalSeparator VARCHAR(1), "
						+ mTableName + "_" + "ValuePosition" + "   INTEGER NOT NULL DEFAULT 1, "
						+ mTableName + "_" + "BalancePosition" + " INTEGER NOT NULL DEFAULT 2,"
						+ mTableName + "_" + "CurrencyMayBeOmitted" + " INTEGER,"
						+ mTableName + "_" + "ExternVersion" + " INTEGER, "
						+ mTableName + "_" + "ExternID" + " INTEGER"
						+ ")";
		return  sql;
	}

	@Override
	protected String getSelectQuery(DatabaseHelper aDatabaseHelper, BZEditable aOwner, String aFieldName, String aPrKClause)
	{	String sql;
		// A null or empty aPrKClause selects all rows. Otherwise the clause is placed verbatim
		// after WHERE. Both branches read the same column list as SMSTune.getSelectQuery.
		if(aPrKClause!=null&&!aPrKClause.isEmpty())
		{
			sql = "SELECT S.SMSTunes_ID, " +
					" S.SMSTunes_UUID," +
					" S.SMSTunes_Name," +
					" S.SMSTunes_IncomeWords," +
					"    \t S.SMSTunes_OutcomeWords," +
					"   \t S.SMSTunes_FailWords," +
					"   \t \t S.SMSTunes_TransferWords," +
					"  \t S.SMSTunes_NoBalanceWords," +
					"  \t S.SMSTunes_OnlyBalanceWords," +
					"   S.SMSTunes_DecimalSeparator," +
					"   S.SMSTunes_DigitGroupsSeparators," +
					"   S.SMSTunes_ValuePosition," +
					"  \t S.SMSTunes_BalancePosition," +
					" \t S.SMSTunes_IsBalanceComplex," +
					"  S.SMSTunes_CurrencyMayBeOmitted," +
					" \t S.SMSTunes_CurrencyLeftAligned," +
					"  S.SMSTunes_Sources," +
					" \t S.SMSTunes_ExternID," +
					" \t\t\t S.SMSTunes_ExternVersion \t\t" +
					" FROM SMSTunes S " +
					" WHERE " + aPrKClause;
		}
		else
		{
			sql = "SELECT S.SMSTunes_ID, " +
					" S.SMSTunes_UUID," +
					" S.SMSTunes_Name," +
					" S.SMSTunes_IncomeWords," +
					"    \t S.SMSTunes_OutcomeWords," +
					"   \t S.SMSTunes_FailWords," +
					"   \t \t S.SMSTunes_TransferWords," +
					"  \t S.SMSTunes_NoBalanceWords," +
					"  \t S.SMSTunes_OnlyBalanceWords," +
					"   S.SMSTunes_DecimalSeparator," +
					"   S.SMSTunes_DigitGroupsSeparators," +
					"   S.SMSTunes_ValuePosition," +
					"  \t S.SMSTunes_BalancePosition," +
					" \t S.SMSTunes_IsBalanceComplex," +
					"  S.SMSTunes_CurrencyMayBeOmitted," +
					" \t S.SMSTunes_CurrencyLeftAligned," +
					"  S.SMSTunes_Sources," +
					" \t S.SMSTunes_ExternID," +
					" \t\t\t S.SMSTunes_ExternVersion \t\t" +
					" FROM SMSTunes S ";
		}
		// ORDER BY is appended after either branch, so both filtered and full lists come sorted by
		// name. For that reason the clause passed in must not carry its own ORDER BY.
		return  sql + " ORDER BY  S.SMSTunes_Name";
	}

	@Override
	public void onCreateOptionsMenu(Context aContext, Menu aMenu, int aParentMenuId)
	{
		super.onCreateOptionsMenu(aContext, aMenu, aParentMenuId);
		// Both items share the id menu_sms_tunes_import and are told apart only by their order and
		// show-as-action flags: order 9 is always on the bar, order 20 only in the overflow.
		// onOptionsItemSelected therefore handles them in a single branch.
		MenuItem menuItem = aMenu.add(Menu.NONE, R.string.menu_sms_tunes_import, 9, R.string.menu_sms_tunes_import);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		BZTheme.setIcon(menuItem, aContext, R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app);

		MenuItem menuItemToolbar = aMenu.add(Menu.NONE, R.string.menu_sms_tunes_import, 20, R.string.menu_sms_tunes_import);
		menuItemToolbar.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(menuItemToolbar, aContext, R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app);
	}

	@Override
	public boolean onOptionsItemSelected(Context aContext, MenuItem aItem)
	{
		// Super runs first, and its result is overridden to true only for the import item. The
		// cast requires aContext to be a RetainActivity, or a ClassCastException is thrown.
		boolean result = super.onOptionsItemSelected(aContext, aItem);
		int itemId = aItem.getItemId();
		if(itemId==R.string.menu_sms_tunes_import)
		{
			importSMSTunes((RetainActivity)aContext, R.string.menu_sms_tunes_import);
			result = true;
		}
		return result;
	}

	private void importSMSTunes(RetainActivity aActivity, int aId)
	{
		// The menu path passes null as the ready listener. The chip path in setupSpinnerActions
		// passes a listener that refreshes the list adapter.
		importSMSTunes(aActivity, aId, null);
	}

	private void importSMSTunes(RetainActivity aActivity, int aId,
							   SMSTunesImportDialog.SMSTunesImportDialogOnReadyListener aListener)
	{
		// The indeterminate progress dialog is started before the import dialog is built and
		// shown. The same handler is then handed to that dialog.
		ProgressDialogHandler progressHandler = aActivity.getProgressDialogHandler();
		progressHandler.setDialogIndeterminate(true);
		progressHandler.setDialogMessage(aActivity.getString(R.string.message_sms_tunes_reading));
		progressHandler.startProgressDialog();

		SMSTunesImportDialog dialog = new SMSTunesImportDialog(aActivity, progressHandler);
		dialog.setSMSTunesImportDialogOnReadyListener(aListener);
		dialog.show(aId);
	}

	public SMSTunes filterBySourceLowerCaseKeyPhrase(String aPrKLowerCase, Locale aLocale)
	{
		// A new collection is always returned, and it is empty when the phrase is null or empty.
		// Matching tunes are added to its mObjects as the same objects, not copies. The phrase is
		// not lowercased here, so the caller must pass it in lower case.
		SMSTunes result = new SMSTunes();
		if (aPrKLowerCase != null && !aPrKLowerCase.isEmpty())
		{
			// String.matches must match the whole string, hence the leading and trailing ".*". The
			// \b boundaries require whole-word hits, so "bank" matches "my bank app" but not
			// "banking". The (?s) flag lets "." cross line breaks, so a match is found on any
			// line of the sources.
			String regExp = "(?s).*" + BZRegExp.addBoundaries(BZRegExp.preparePattern(aPrKLowerCase), "\\b", "\\b").toString() + ".*";
			for (int i = 0; i < getCount(); i++)
			{
				SMSTune smsTune = (SMSTune) getObject(i);
				// The sources are lowercased with the caller's locale so they compare with the
				// lowercase phrase. getSources must not return null, which the SMSTune
				// constructors avoid by starting it as "".
				String sourceString = smsTune.getSources().toLowerCase(aLocale);
				if (sourceString.matches(regExp))
				{
					result.mObjects.add(smsTune);
				}
			}
		}
		return result;
	}

	@Override
	public void setupSpinnerActions(final Context aContext,
									final BZFlexibleListAdapter aAdapter,
									ChipGroup aChipGroup)
	{
		// On click the keyboard is hidden, then the import starts with a listener that refreshes
		// aAdapter, so imported tunes show up in the list.
		Chip importSMSTunesChip = new ActionChip(aContext);
		importSMSTunesChip.setText(R.string.menu_sms_tunes_import);
		importSMSTunesChip.setChipIconResource(BZTheme.getResourceId(aContext, R.attr.ic_action_action_get_app, R.drawable.ic_action_action_get_app));
		importSMSTunesChip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BZScreen.hideKeyboard(aContext, v);
				// The cast needs aContext to be a RetainActivity, as in onOptionsItemSelected.
				importSMSTunes(
						(RetainActivity) aContext,
						R.string.menu_sms_tunes_import,
						new SMSTunesImportDialog.SMSTunesImportDialogOnReadyListener()
						{
							@Override
							public void onReady(SMSTunesImportDialog aDialog)
							{
								aAdapter.refreshData();
							}
						});
			}
		});
		aChipGroup.addView(importSMSTunesChip);
	}

	@Override
	protected String getTableAliasForField(String aFieldName)
	{
		String result;
		// Every field maps to alias "S", the alias used for SMSTunes in both select queries.
		result = "S";
		return result;
	}

	@Override
	public int		getTitleId()
	{
		// Returns the string resource used as this collection's title.
		return R.string.bz_sms_tunes;
	}
}
