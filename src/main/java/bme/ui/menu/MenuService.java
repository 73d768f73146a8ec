/*
 * Builds a Service submenu of database maintenance actions and handles its selections. Each item
 * id is the string resource id of its title, so onOptionsItemSelected compares the clicked id
 * against the same R.string constants. Shrink and reindex first ask for confirmation. On yes, they
 * show an indeterminate progress dialog and run VACUUM or REINDEX on an SQLCommandThread.
 * Statistics opens a flat directory of TableStatistics, and fixing transactions opens
 * TransactionsActivity limited to transactions whose value disagrees with their details.
 */
package bme.ui.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.sqlstatistics.TableStatistics;
import bme.service.database.SQLCommandThread;
import bme.web.models.Transactions;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MenuService
{
    /**
     * iGroupId is passed as the submenu's sort order within menu, not as a group id. With
     * showCollapsed the submenu carries only WITH_TEXT, so it stays out of the action bar and gets
     * its icon from MenuHelper; otherwise it is always shown as an action.
     */
    public static void onCreateOptionsMenu( Context context, Menu menu, int iGroupId, boolean showCollapsed )
    {
        SubMenu mnu = menu.addSubMenu( 0, 0, iGroupId, R.string.menu_service );

        if ( showCollapsed )
        {
            mnu.getItem().setShowAsAction( MenuItem.SHOW_AS_ACTION_WITH_TEXT );
            MenuHelper.setSubmenuIcon( context, mnu );
        }else
            mnu.getItem().setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        // Statistics and shrink share order 10 and reindex and fix share 15; items with equal
        // order keep the order in which they were added.
        mnu.add( 0, R.string.menu_service_statistics, 10, R.string.menu_service_statistics ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        mnu.add( 0, R.string.menu_service_shrink_database, 10, R.string.menu_service_shrink_database ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        mnu.add( 0, R.string.menu_service_reindex_database, 15, R.string.menu_service_reindex_database ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        mnu.add( 0, R.string.menu_service_fix_transactions_errors, 15, R.string.menu_service_fix_transactions_errors ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT );
    }
    /**
     * Returns true for every item, including ids that match none of the branches.
     */
    public static boolean onOptionsItemSelected( RetainActivity activity, MenuItem item )
    {
        int id = item.getItemId();

        if ( id == R.string.menu_service_shrink_database )
            runServiceCommandUI( activity, id, "VACUUM" );
        else if ( id == R.string.menu_service_reindex_database )
            runServiceCommandUI( activity, id, "REINDEX" );
        else if ( id == R.string.menu_service_statistics )
            MenuDirectories.openFlatDirectory( activity, TableStatistics.class );
        else if ( id == R.string.menu_service_fix_transactions_errors )
            fixTransactionsErrors( activity );
        return true;
    }
    /**
     * titleID serves both as the menu item id and as the string shown in the progress dialog, and
     * sqlCommad is handed unchanged to SQLCommandThread. Nothing runs until the user confirms.
     */
    private static void runServiceCommandUI( RetainActivity activity, int titleID, String sqlCommad )
    {
        // Final copies for the anonymous positive-button listener to capture.
        final String sqlCommadFinal = sqlCommad;
        final int itemIDFinal = titleID;

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder( activity );
        dialog.setTitle( R.string.dialog_confirm );
        dialog.setMessage( R.string.dialog_confirm_service );
        dialog.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // The activity's progress handler is rebound to this activity and started before
                // the thread starts, so the dialog is already showing while the command runs.
                ProgressDialogHandler progressDialogHandler = activity.getProgressDialogHandler();
                progressDialogHandler.setActivity( activity );
                progressDialogHandler.setDialogIndeterminate( true );
                progressDialogHandler.setDialogMessage( activity.getString( itemIDFinal ) );
                progressDialogHandler.startProgressDialog();

                SQLCommandThread thread = new SQLCommandThread( activity, progressDialogHandler, sqlCommadFinal );
                thread.start();
            }
        });

        // The negative button adds nothing beyond the dialog's default dismissal on click.
        dialog.setNegativeButton( R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
            }
        } );

        dialog.create().show();
    }
    /**
     * Opens TransactionsActivity in Fixing mode and passes a raw SQL condition instead of a filter
     * object.
     */
    private static void fixTransactionsErrors( RetainActivity activity )
    {
        Intent intent = new Intent( activity, TransactionsActivity.class );
        intent.putExtra( "className", Transactions.class.getName() );
        // Each transaction yields a row with its own value as sum1. If it has details, it also
        // yields a row whose sum2 is its detail currency values times its rate. Grouping by id
        // keeps those whose sums differ by at least 0.001 either way. For example, a value of 100
        // with details of 60 and 39.99 at rate 1 differs by 0.01 and is listed. A transaction
        // without details has sum2 of 0, so it is listed whenever its value is beyond the
        // tolerance. The condition is written against the alias T.
        String sql = "T.Transactions_ID IN (\n" +
            "SELECT \n" +
            "    Data.Transactions_ID\n" +
            "FROM\n" +
            "    (\n" +
            "    SELECT \n" +
            "        T.Transactions_ID,\n" +
            "        T.Transactions_Value as sum1,\n" +
            "        0 as sum2\n" +
            "        \n" +
            "      FROM Transactions T\n" +
            "      \n" +
            "    UNION ALL\n" +
            "    \n" +
            "    SELECT \n" +
            "        T.Transactions_ID,\n" +
            "        0 as sum1,\n" +
            "        sum( TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate) as sum2\n" +
            "        \n" +
            "      FROM Transactions T\n" +
            "              JOIN TransactionDetails TD \n" +
            "                  ON TD.Transactions_ID = T.Transactions_ID\n" +
            "                  \n" +
            "    GROUP BY\n" +
            "        T.Transactions_ID\n" +
            "                      \n" +
            "    ) AS Data\n" +
            "       \n" +
            "GROUP BY\n" +
            "    Data.Transactions_ID\n" +
            "    \n" +
            "HAVING \n" +
            "\n" +
            "    sum(Data.sum1) - sum(Data.sum2) >= 0.001\n" +
            "    OR sum(Data.sum1) - sum(Data.sum2) <= -0.001\n" +
            "    )";
        intent.putExtra( "sqlCondition", sql );
        intent.putExtra( "transactionsActivityMode", TransactionsActivity.TransactionsActivityMode.Fixing );
        // Started for a result under REQUEST_REFRESH_DATA, so the return reaches this activity's
        // onActivityResult with that code.
        activity.startActivityForResult( intent, ActivityRequestCodes.REQUEST_REFRESH_DATA );
    }
}
