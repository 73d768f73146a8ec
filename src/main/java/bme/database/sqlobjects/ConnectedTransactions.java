/*
 * Defines the ConnectedTransactions table and the list queries for the pairs that
 * ConnectedTransaction represents. The schema makes each link depend on both transactions:
 * deleting either one removes the link. Triggers added after table creation stop a transaction
 * from being linked to itself or appearing in more than one link. The select query joins each link
 * to both transactions and their accounts to build a display name and date sections, newest first.
 * The list is read-only and caches the profile currency ID on first use.
 */
package bme.database.sqlobjects;

import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ConnectedTransactionIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class ConnectedTransactions extends BZNamedObjects {

    /**
     * Zero means the profile currency has not been loaded yet.
     */
    private long mProfileCurrencyId;

    public ConnectedTransactions() {
        super();
        setTableName("ConnectedTransactions");
    }

    @Override
    public String getCreateTableQuery() {
        // Both transaction references cascade on delete, so removing either transaction deletes
        // the link row as well.
        return("CREATE TABLE `"+mTableName+"`(" +
                mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                " " +
                " StartTransactions_ID INTEGER NOT NULL REFERENCES Transactions ON DELETE CASCADE," +
                "  EndTransactions_ID INTEGER NOT NULL REFERENCES Transactions ON DELETE CASCADE," +
                " " + mTableName + "_UUID TEXT, "+
                "Nodes_ID INTEGER REFERENCES Nodes);");
    }

    @Override
    public void createTriggers(SQLiteDatabase db) {
        super.createTriggers(db);
        db.execSQL(" CREATE TRIGGER ConnectedTransactionsBeforeInsert_01" +
                " BEFORE INSERT ON ConnectedTransactions" +
                " WHEN NEW.StartTransactions_ID = NEW.EndTransactions_ID " +
                " BEGIN" +
                "   SELECT RAISE (ABORT, 'Invalid connection');" +
                "  END; ");

        db.execSQL(" CREATE TRIGGER ConnectedTransactionsBeforeInsert_02" +
                " BEFORE INSERT ON ConnectedTransactions" +
                " WHEN EXISTS (SELECT CT.ConnectedTransactions_ID" +
                "            FROM ConnectedTransactions CT" +
                "           WHERE CT.StartTransactions_ID = NEW.StartTransactions_ID" +
                "                OR CT.EndTransactions_ID = NEW.StartTransactions_ID" +
                "                OR CT.StartTransactions_ID = NEW.EndTransactions_ID" +
                "                OR CT.EndTransactions_ID = NEW.EndTransactions_ID)" +
                " BEGIN" +
                "   SELECT RAISE (ABORT, 'Connection exists');" +
                "  END; ");

        db.execSQL(" CREATE TRIGGER ConnectedTransactionsBeforeUpdate_01" +
                " BEFORE UPDATE ON ConnectedTransactions" +
                " WHEN NEW.StartTransactions_ID = NEW.EndTransactions_ID " +
                " BEGIN" +
                "   SELECT RAISE (ABORT, 'Invalid connection');" +
                "  END; ");

        db.execSQL(" CREATE TRIGGER ConnectedTransactionsBeforeUpdate_02" +
                " BEFORE UPDATE ON ConnectedTransactions" +
                " WHEN EXISTS (SELECT CT.ConnectedTransactions_ID" +
                "            FROM ConnectedTransactions CT" +
                "           WHERE (CT.StartTransactions_ID = NEW.StartTransactions_ID" +
                "                 OR CT.EndTransactions_ID = NEW.StartTransactions_ID" +
                "                 OR CT.StartTransactions_ID = NEW.EndTransactions_ID" +
                "                 OR CT.EndTransactions_ID = NEW.EndTransactions_ID" +
                "                ) AND CT.ConnectedTransactions_ID <> OLD.ConnectedTransactions_ID" +
                "               )" +
                " BEGIN" +
                "   SELECT RAISE (ABORT, 'Connection exists');" +
                "  END; ");
    }

    @Override
    public void dropTriggers(SQLiteDatabase db) {
        super.dropTriggers(db);
        db.execSQL("DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeInsert_01");
        db.execSQL("DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeInsert_02");
        db.execSQL("DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeUpdate_01");
        db.execSQL("DROP TRIGGER IF EXISTS ConnectedTransactionsBeforeUpdate_02");
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable mainObject, String parentObjectTableName, String whereStatement){
        String result = null;
        if(!mTableName.isEmpty()){
            if((whereStatement != null) && (!whereStatement.isEmpty())){
                result = "SELECT CT.ConnectedTransactions_ID," +
                        "       CT.ConnectedTransactions_UUID," +
                        "\t    CASE   " +
                        "\t    WHEN TS.Transactions_CurrencyValue < 0        " +
                        "    THEN ACS.Accounts_Name || '\uf178' || ACE.Accounts_Name       " +
                        "    WHEN TS.Transactions_CurrencyValue > 0        " +
                        "    THEN ACS.Accounts_Name || '\uf177' || ACE.Accounts_Name      " +
                        "    WHEN TE.Transactions_CurrencyValue < 0       " +
                        "    THEN ACE.Accounts_Name || '\uf178' || ACS.Accounts_Name       " +
                        "    ELSE ACE.Accounts_Name || '\uf177' || ACS.Accounts_Name   " +
                        "    END AS ConnectedTransactions_Name," +
                        "       TS.Transactions_Date As Sections_ID," +
                        "       TS.Transactions_Date As Sections_Name," +
                        "       CT.StartTransactions_ID," +
                        "       CT.EndTransactions_ID," +
                        "       TS.Transactions_Date As ConnectedTransactionDays_ID," +
                        "       TS.Transactions_Date As ConnectedTransactionDays_Name" +
                        "  FROM ConnectedTransactions CT" +
                        "   JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID" +
                        "   JOIN Transactions TE ON CT.EndTransactions_ID = TE.Transactions_ID" +
                        "   JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID" +
                        "   JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID" +
                        " WHERE " + whereStatement;
            } else {
                result = "SELECT CT.ConnectedTransactions_ID," +
                        "       CT.ConnectedTransactions_UUID," +
                        "\t    CASE   " +
                        "\t    WHEN TS.Transactions_CurrencyValue < 0        " +
                        "    THEN ACS.Accounts_Name || '\uf178' || ACE.Accounts_Name       " +
                        "    WHEN TS.Transactions_CurrencyValue > 0        " +
                        "    THEN ACS.Accounts_Name || '\uf177' || ACE.Accounts_Name      " +
                        "    WHEN TE.Transactions_CurrencyValue < 0       " +
                        "    THEN ACE.Accounts_Name || '\uf178' || ACS.Accounts_Name       " +
                        "    ELSE ACE.Accounts_Name || '\uf177' || ACS.Accounts_Name   " +
                        "    END AS ConnectedTransactions_Name," +
                        "       TS.Transactions_Date As Sections_ID," +
                        "       TS.Transactions_Date As Sections_Name," +
                        "       CT.StartTransactions_ID," +
                        "       CT.EndTransactions_ID," +
                        "       TS.Transactions_Date As ConnectedTransactionDays_ID," +
                        "       TS.Transactions_Date As ConnectedTransactionDays_Name" +
                        "  FROM ConnectedTransactions CT" +
                        "   JOIN Transactions TS ON CT.StartTransactions_ID = TS.Transactions_ID" +
                        "   JOIN Transactions TE ON CT.EndTransactions_ID = TE.Transactions_ID" +
                        "   JOIN Accounts ACS ON TS.Accounts_ID = ACS.Accounts_ID" +
                        "   JOIN Accounts ACE ON TE.Accounts_ID = ACE.Accounts_ID";
            }

            // sort by
            result = result + " ORDER BY TS.Transactions_Time DESC ";
        }

        return(result);
    }

    /**
     * Looks up the profile currency once and keeps it. If the lookup itself returns 0, the value
     * stays uncached and the profile is queried again on every call.
     */
    protected long getProfileCurrencyId(DatabaseHelper dbHelper){
        if(mProfileCurrencyId == 0) {
            Profile profile = new Profile();
            mProfileCurrencyId = profile.getCurrencyId(dbHelper);
        }

        return(mProfileCurrencyId);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return(new ConnectedTransactionIndexes());
    }

    @Override
    public String getExchangeMasterTableName() {
        return "Transactions";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_connected_transactions;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
