/*
 * Manages the Nodes table of exchange partners. It builds the list query for non-local nodes, the
 * DDL for Nodes and its ExchangeableTablesNodes child table, and a delete trigger that keeps the
 * child rows in step. The local node is the row with Nodes_IsLocal = 1. The list query hides that
 * row, while both menu actions load it with findByCondition. One action shares the local node's
 * code through a send chooser or the clipboard; the other replaces that code after a confirmation
 * dialog.
 */
package bme.database.sqlexchange;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.NodeIndexes;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.utils.android.BZTheme;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class Nodes extends BZCodedObjects
{
	public Nodes()
	{
		// Both CREATE TABLE builders below read this name back as mTableName.
		setTableName("Nodes");
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable editableObject,
                                    String queryName, String conditionSQLWhere)
	{
		// A non-empty conditionSQLWhere is appended after "AND" as raw SQL, so it must be a complete
		// boolean expression over alias N. A null or empty value gives the plain list.
		if (conditionSQLWhere != null && !conditionSQLWhere.isEmpty())
		{
			// Both branches select the same columns in the same order, and the three ...DataTables
			// columns are constant empty strings. Keep the two lists identical so the rows look
			// the same whether or not a condition is passed.
			return " SELECT N.Nodes_ID,  " +
	                "      N.Nodes_Code,  " +
					"      N.Nodes_Name,  " +
					"      N.Nodes_Time,  " +
					"      N.Nodes_ReceiveNewData,  " +
					"      N.Nodes_ReceiveModifiedData,  " +
					"      N.Nodes_ReceiveDeletedData,  " +
					"      N.Nodes_SendData, " +
					" 		N.Nodes_Password,  " +
					" 		N.Nodes_UseWiFiConnection, " +
					" 		N.Nodes_UseOtherConnection, " +
					" 		'' AS Nodes_ReceiveNewDataTables, " +
					" 		'' AS Nodes_ReceiveModifiedDataTables, " +
					" 		'' AS Nodes_ReceiveDeletedDataTables," +
					"		N.PermittedScopes_ID, " +
					" 		N.ForbiddenScopes_ID,  " + 
					" 		N.DefaultAccounts_ID,  " +
					" 		N.DefaultBudgets_ID,  " +
					" 		N.DefaultBudgetTypes_ID,  " +
					" 		N.DefaultCurrencies_ID,  " +
					" 		N.DefaultProjects_ID,  " +
					" 		N.DefaultLocations_ID,  " +
					" 		N.DefaultIncomeContractors_ID,  " +
					" 		N.DefaultOutcomeContractors_ID,  " +
					" 		N.DefaultIncomeBudgetItems_ID,  " +
					" 		N.DefaultOutcomeBudgetItems_ID, " +
					" 		N.DefaultIncomeUnits_ID,  " +
					" 		N.DefaultOutcomeUnits_ID, " +
					" 		N.DefaultPermanentTypes_ID, " +
					" 		N.DefaultSMSTunes_ID " +
					" FROM Nodes N" +
					" WHERE N.Nodes_IsLocal IS NULL " +
					" AND " + conditionSQLWhere +
					" ORDER BY  N.Nodes_Name";
		}
		// Without a condition, every node whose Nodes_IsLocal is NULL is listed, sorted by name.
		return " SELECT N.Nodes_ID,  " +
				"      N.Nodes_Code,  " +
                "      N.Nodes_Name,  " +
                "      N.Nodes_Time,  " +
                "      N.Nodes_ReceiveNewData,  " +
                "      N.Nodes_ReceiveModifiedData,  " +
                "      N.Nodes_ReceiveDeletedData,  " +
                "      N.Nodes_SendData, " +
		" 		N.Nodes_Password,  " +
		" 		N.Nodes_UseWiFiConnection, " +
		" 		N.Nodes_UseOtherConnection, " +
		" 		'' AS Nodes_ReceiveNewDataTables, " +
		" 		'' AS Nodes_ReceiveModifiedDataTables, " +
		" 		'' AS Nodes_ReceiveDeletedDataTables," +
		"		N.PermittedScopes_ID, " +
		" 		N.ForbiddenScopes_ID,  " + 
		" 		N.DefaultAccounts_ID,  " +
		" 		N.DefaultBudgets_ID,  " +
		" 		N.DefaultBudgetTypes_ID,  " +
		" 		N.DefaultCurrencies_ID,  " +
		" 		N.DefaultProjects_ID,  " +
		" 		N.DefaultLocations_ID,  " +
		" 		N.DefaultIncomeContractors_ID,  " +
		" 		N.DefaultOutcomeContractors_ID,  " +
		" 		N.DefaultIncomeBudgetItems_ID,  " +
		" 		N.DefaultOutcomeBudgetItems_ID, " +
		" 		N.DefaultIncomeUnits_ID,  " +
		" 		N.DefaultOutcomeUnits_ID, " +
                " 		N.DefaultPermanentTypes_ID, " +
                " 		N.DefaultSMSTunes_ID " +
                " FROM Nodes N" +
				" WHERE N.Nodes_IsLocal IS NULL " +
				" ORDER BY  N.Nodes_Name";
	}
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance()
	{
		// This column-index holder is supplied for the rows that the select lists above return.
		return new NodeIndexes();
	}
	
	@Override
	public String getCreateTableQuery()
	{
		// Builds the Nodes DDL from mTableName and the base class's id, name and code field names.
		// Nodes_Time defaults to the local time formatted as yyyyMMddHHmmss. The send flag and the
		// three receive flags default to 1, so a new node starts with every exchange direction
		// switched on.
		return " CREATE " + " TABLE `"+ mTableName + "`(" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " //$NON-NLS-1$
				+ getNameFieldName() + " VARCHAR(150) NOT NULL, " //$NON-NLS-1$
				+ getCodeFieldName() + " VARCHAR(50) NOT NULL, " //$NON-NLS-1$
				+ "  Nodes_IsLocal   	INTEGER, " //$NON-NLS-1$
				+ "  Nodes_Time  		INTEGER NOT NULL DEFAULT (strftime('%Y%m%d%H%M%S','now', 'localtime')) , " //$NON-NLS-1$
				+ "  Nodes_SendData   			INTEGER NOT NULL DEFAULT 1, " //$NON-NLS-1$
				+ "  Nodes_ReceiveNewData   	INTEGER NOT NULL DEFAULT 1, " //$NON-NLS-1$
				+ "  Nodes_ReceiveModifiedData	INTEGER NOT NULL DEFAULT 1, " //$NON-NLS-1$
				+ "  Nodes_ReceiveDeletedData  INTEGER NOT NULL DEFAULT 1, " //$NON-NLS-1$
				+ "  Nodes_Password 			VARCHAR(200), " //$NON-NLS-1$
				+ "  Nodes_UseWiFiConnection   INTEGER, " //$NON-NLS-1$
				+ "  Nodes_UseOtherConnection  INTEGER, " //$NON-NLS-1$
				+ "PermittedScopes_ID   		INTEGER REFERENCES Scopes, " + //$NON-NLS-1$
				" ForbiddenScopes_ID   		INTEGER REFERENCES Scopes, " + //$NON-NLS-1$
				" DefaultBudgets_ID			INTEGER REFERENCES Budgets, " + //$NON-NLS-1$
				" DefaultBudgetTypes_ID			INTEGER REFERENCES BudgetTypes, " + //$NON-NLS-1$
				" DefaultAccounts_ID 			INTEGER REFERENCES Accounts, " +  //$NON-NLS-1$
				" DefaultCurrencies_ID 			INTEGER REFERENCES Currencies, " +  //$NON-NLS-1$
				" DefaultProjects_ID 			INTEGER REFERENCES Projects, " +  //$NON-NLS-1$
				" DefaultIncomeContractors_ID 	INTEGER REFERENCES Contractors, " + //$NON-NLS-1$
				" DefaultOutcomeContractors_ID 	INTEGER REFERENCES Contractors, " + //$NON-NLS-1$
				" DefaultIncomeBudgetItems_ID  	INTEGER REFERENCES BudgetItems, " + //$NON-NLS-1$
				" DefaultOutcomeBudgetItems_ID 	INTEGER REFERENCES BudgetItems," +  //$NON-NLS-1$
				" DefaultIncomeUnits_ID 		INTEGER REFERENCES Units, " + //$NON-NLS-1$
				" DefaultOutcomeUnits_ID 		INTEGER REFERENCES Units " + //$NON-NLS-1$
				" )"; //$NON-NLS-1$
	}
	
	@Override
	public void createTriggers(SQLiteDatabase mDatabase)
	{
		// Before a node is deleted, this trigger deletes its ExchangeableTablesNodes rows.
		// Otherwise their NOT NULL Nodes_ID reference would point at a row that no longer exists.
		mDatabase.execSQL
		(
				" CREATE" + " TRIGGER NodesBeforeDelete_01" + " BEFORE DELETE" + " ON Nodes" +  	//$NON-NLS-1$ //$NON-NLS-2$
				" BEGIN " +
				"		DELETE FROM ExchangeableTablesNodes " +//$NON-NLS-1$
				"		 WHERE Nodes_ID = OLD.Nodes_ID " +//$NON-NLS-1$
				"		;" +//$NON-NLS-1$
				" " + " END; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		);
	}
	
	@Override
	public void dropTriggers(SQLiteDatabase db) 
	{
	    // IF EXISTS lets this run even when the trigger was never created.
	    db.execSQL
	    (
	    	" DROP" + " TRIGGER IF EXISTS NodesBeforeDelete_01"	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    );
	}
	
	public String getCreateTableQuery_ExchangeableTables()
	{
		// Returns the DDL for ExchangeableTablesNodes, the table that the delete trigger clears.
		return getCreateTableQuery("ExchangeableTables");
	}
	
	private String getCreateTableQuery(String sTableNamePrefix)
	{
		// The prefix plus mTableName names both the table and its columns. With the prefix
		// ExchangeableTables, the result is table ExchangeableTablesNodes with columns
		// ExchangeableTablesNodes_ID, Nodes_ID, ExchangeableTablesNodes_Name and
		// ExchangeableTablesNodes_Type.
		String sTableName = sTableNamePrefix + mTableName;
		return "CREATE TABLE `"+ sTableName + "`(" //$NON-NLS-1$ //$NON-NLS-2$
				+ sTableName + "_ID" + " 		INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " //$NON-NLS-1$ //$NON-NLS-2$
				+ " Nodes_ID   	  	 " + " 	INTEGER NOT NULL REFERENCES Nodes, " //$NON-NLS-1$ //$NON-NLS-2$
				+ sTableName + "_Name" + "   	TEXT NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ sTableName + "_Type"+ "	INTEGER NOT NULL " //$NON-NLS-1$ //$NON-NLS-2$
				+ " )"; //$NON-NLS-1$
	}

	@Override
	public void onCreateOptionsMenu(final Context context, Menu menu, int menuGroupId)
	{
		super.onCreateOptionsMenu(context, menu, menuGroupId);
		// String resource ids double as menu item ids. onOptionsItemSelected compares against
		// them, and createEmailToNode reuses one as the dialog title.
		MenuItem item= menu.add(Menu.NONE, R.string.menu_node_local_share, 5, R.string.menu_node_local_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(item, context,
				R.attr.ic_action_social_share,
				R.drawable.ic_action_social_share);
		menu.add(Menu.NONE, R.string.menu_node_local_new_id, 5, R.string.menu_node_local_new_id)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(Context context, MenuItem item)
	{
		// The base class handles its own items first. The share branch then forces the result to
		// true, while the new-id branch returns the base result unchanged.
		boolean bResult= super.onOptionsItemSelected(context, item);
		int nItemID= item.getItemId();
		if (nItemID == R.string.menu_node_local_share)
		{
			createEmailToNode(context, nItemID);			
			bResult= true;
		}
		else if (nItemID == R.string.menu_node_local_new_id)
		{
			generateNewLocalNodeId(context);
		}
		return bResult;
	}

	/**
	 * Asks for confirmation. On Yes, it loads the local node, gives it a new code and saves only
	 * the modified fields. No just closes the dialog.
	 */
	private void generateNewLocalNodeId(final Context context)
	{
		AlertDialog.Builder builder= new MaterialAlertDialogBuilder(context);
		builder.setTitle(R.string.dialog_confirm);
		builder.setMessage(R.string.dialog_confirm_node_new_local_id);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						DatabaseHelper dbHelper= new DatabaseHelper(context);
						Node localNode= new Node();
						// Selects the local row by its flag, the same condition createEmailToNode
						// uses.
						localNode.findByCondition(dbHelper, "Nodes_IsLocal = 1"); //$NON-NLS-1$
						localNode.generateCode();
						// save receives getModifiedFields(), so mCode is added to that list before
						// the call.
						localNode.addModifiedField("mCode");	//$NON-NLS-1$
						localNode.save(dbHelper, localNode.getModifiedFields());
						Toast toast = Toast.makeText(context, R.string.message_node_new_id_saved, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					};
				});
		builder.setNegativeButton(R.string.no, 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
					};
				});
		builder.create().show();
	}

	/**
	 * Reads the local node's code once, then shows it in a dialog. The Yes button opens a share
	 * chooser and the neutral button copies the code. Both listeners capture the final locals
	 * built here.
	 */
	private static void createEmailToNode(final Context context, final int nItemID)
	{
		DatabaseHelper dbHelper= new DatabaseHelper(context);
		Node nodeLocal= new Node();
		nodeLocal.findByCondition(dbHelper, "Nodes_IsLocal = 1");
		final String sLocalNodeCode= nodeLocal.getCode();
		AlertDialog.Builder builder= new MaterialAlertDialogBuilder(context);
		// nItemID is the string resource used as the menu label, so the dialog title matches the
		// chosen item.
		builder.setTitle(nItemID);
		// String.format inserts the code into the bz_node_share_message template to build the
		// shared text, while the dialog body below shows only the bare code.
		final String sMessage= String.format(context.getText(R.string.bz_node_share_message).toString(), sLocalNodeCode);
		builder.setMessage(sLocalNodeCode);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
							// ACTION_SEND with type text/plain offers the subject and message to
							// any app that accepts plain text. The chooser title is again the menu
							// label.
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain"); //$NON-NLS-1$
							sendIntent.putExtra(Intent.EXTRA_SUBJECT,	
							context.getText(R.string.bz_node_share_subject));
							sendIntent.putExtra(Intent.EXTRA_TEXT, sMessage);
							context.startActivity(Intent.createChooser(sendIntent, context.getText(nItemID) ));
					};
				});
		builder.setNeutralButton(R.string.bz_node_share_copy_to_clipboard,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// android.content.ClipboardManager and ClipData are used from Honeycomb
						// on, with the code as both the clip label and its text. Older releases
						// fall back to android.text.ClipboardManager.setText.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							android.content.ClipboardManager clipboard= (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
						    android.content.ClipData clip= android.content.ClipData.newPlainText(sLocalNodeCode, sLocalNodeCode); 
						    clipboard.setPrimaryClip(clip); 
						} 
						else
						{
							android.text.ClipboardManager clipboard= (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						    clipboard.setText(sLocalNodeCode);
						}
					    // The short toast echoes the copied code.
					    Toast toast = Toast.makeText(context, sLocalNodeCode, Toast.LENGTH_SHORT);
					    toast.show();
					};
				});
		builder.create().show();
	}
	
	/**
	 * Every field maps to alias N, which is the alias the select queries give the Nodes table.
	 */
	@Override
	protected String getTableAliasForField(String sFieldName)
	{
		// общий алиас для полей таблицы
		return("N");
	}

	@Override
	public int getTitleId()
	{
		return R.string.bz_nodes;
	}
}
