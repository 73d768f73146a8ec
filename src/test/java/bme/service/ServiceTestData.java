/*
 * Shared helper for the service tests. addTransaction loads the lowest-ID account, project,
 * contractor and unit, and takes the account's default outcome budget item. It builds a
 * Transaction from these and the caller's values, saves it, and returns the new row ID.
 */
package bme.service;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;

import java.util.Calendar;

/**
 * Records for the service tests, saved through the program's own objects: a transaction on the
 * first account with the seeded "none" project, contractor and unit, as the editor fills them.
 */
public class ServiceTestData {

    /**
     * Each call opens its own DatabaseHelper on the given context, and the location is a new empty
     * Location. The assertion fails the calling test if saving gave no positive ID.
     */
    public static long addTransaction(Context context, Calendar time, double value, boolean planned, String note) {
        DatabaseHelper db = new DatabaseHelper(context);
        Account account = first(db, new Account(), "Accounts");
        BudgetItem item = new BudgetItem();
        // A new BudgetItem is filled by ID, because the account only supplies the default outcome
        // item's ID here.
        item.selectID(db, account.getDefaultOutcomeBudgetItem().getID());
        Transaction transaction = new Transaction(time, account, item, first(db, new Project(), "Projects"),
                first(db, new Contractor(), "Contractors"), first(db, new Unit(), "Units"), new Location(),
                value, planned, note);
        transaction.save(db);
        assertTrue(transaction.getID() > 0);
        return transaction.getID();
    }

    /**
     * Finds the row with the smallest ID in table and then reloads the object by that ID. The key
     * column is the table name plus "_ID", so "Units" gives the condition "Units_ID = (SELECT
     * MIN(Units_ID) FROM Units)". The test fails if the table is empty.
     */
    private static <T extends BZObject> T first(DatabaseHelper db, T object, String table) {
        assertTrue(object.findByCondition(db, table + "_ID = (SELECT MIN(" + table + "_ID) FROM " + table + ")"));
        object.selectID(db, object.getID());
        return object;
    }
}
