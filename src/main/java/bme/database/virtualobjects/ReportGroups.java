/*
 * Lists the available report groupings as a read-only virtual table whose row ids are the string
 * resource ids of their names. The mode picks which rows getCursor emits: analytic dimensions,
 * period scales, both, or the five dimensions used for parsing. Static helpers keyed by the same
 * ids tell whether a group supports folders and which data class backs it. ReportGroup uses the
 * rows and the instance folder flag when it displays one group.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Locations;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Units;

public class ReportGroups extends BZVirualNamedObjects {

   //region Constants

   public static final int MODE_ANALYTIC = 1;
   public static final int MODE_PERIOD = 2;
   /**
    * The first two modes are separate bits, so MODE_ALL is 3. getCursor compares the mode by
    * equality, so a combined value such as 5 matches no branch and yields an empty cursor.
    */
   public static final int MODE_ALL = MODE_ANALYTIC | MODE_PERIOD;
   public static final int MODE_PARSER_DIMENSIONS = 4;

   /**
    * Read by ReportGroup when binding rows. It starts false, so folder icons stay hidden until
    * setFoldersSupported(true) is called.
    */
   private boolean mFoldersSupported;
   private int mMode;

   //endregion

   //region     ---   CONSTRUCTORS   ---

   public ReportGroups() {
      super();

      setTableName("ReportGroups");
      mMode = MODE_ALL;
   }

   /**
    * Unlike the no-argument constructor, this leaves the table name to the base constructor.
    */
   public ReportGroups(String tableName) {
      super(tableName);
      mMode = MODE_ALL;
   }

   //endregion

   //region      ---   PROPERTIES   ---

   public int getMode() {
      return mMode;
   }

   public void setMode(int value) {
      mMode = value;
   }

   //endregion

   //region      ---   TABLE MANIPULATIONS   ---

   @Override
   public int getTitleId() {
      return R.string.bz_report_groups;
   }

   @Override
   public boolean isReadOnly() {
      return true;
   }

   @Override
   protected void closeDatabase(DatabaseHelper databaseHelper) {

   }

   @Override
   protected Cursor getCursor(DatabaseHelper databaseHelper, String query, String[] selectionArgs) {
      String[] columns = new String[]{
         "ReportGroups_ID"
         , "ReportGroups_Name"
         , "ReportGroups_FoldersSupported"
      };

      Context context = databaseHelper.getContext();

      MatrixCursor cursor = new MatrixCursor(columns);

      // MODE_ALL gives the nine analytic rows followed by the seven period rows, sixteen in all.
      if (mMode == MODE_ALL || mMode == MODE_ANALYTIC) {
         ReportGroups.addRow(context, cursor, R.string.bz_budget_items);
         ReportGroups.addRow(context, cursor, R.string.bz_projects);
         ReportGroups.addRow(context, cursor, R.string.bz_contractors);
         ReportGroups.addRow(context, cursor, R.string.bz_units);
         ReportGroups.addRow(context, cursor, R.string.bz_locations);
         ReportGroups.addRow(context, cursor, R.string.bz_budget_types);
         ReportGroups.addRow(context, cursor, R.string.bz_budgets);
         ReportGroups.addRow(context, cursor, R.string.bz_accounts);
         ReportGroups.addRow(context, cursor, R.string.bz_currencies);
      }

      if (mMode == MODE_ALL || mMode == MODE_PERIOD) {
         ReportGroups.addRow(context, cursor, R.string.bz_transactions);
         ReportGroups.addRow(context, cursor, R.string.tab_planfact_days);
         ReportGroups.addRow(context, cursor, R.string.tab_planfact_weeks);
         ReportGroups.addRow(context, cursor, R.string.tab_planfact_months);
         ReportGroups.addRow(context, cursor, R.string.tab_planfact_quarters);
         ReportGroups.addRow(context, cursor, R.string.tab_planfact_six_months);
         ReportGroups.addRow(context, cursor, R.string.tab_planfact_years);
      }

      // Parser mode lists, in its own order starting with contractors, the five groups that have
      // backing classes.
      if (mMode == MODE_PARSER_DIMENSIONS) {
         ReportGroups.addRow(context, cursor, R.string.bz_contractors);
         ReportGroups.addRow(context, cursor, R.string.bz_units);
         ReportGroups.addRow(context, cursor, R.string.bz_projects);
         ReportGroups.addRow(context, cursor, R.string.bz_budget_items);
         ReportGroups.addRow(context, cursor, R.string.bz_locations);
      }

      return cursor;
   }

   @Override
   protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable editObjects, String queryName, String conditionSQLWhere) {
      return "SELECT * from ReportGroups";
   }

   @Override
   protected String getTableAliasForField(String fieldName) {
      return "";
   }

   /**
    * Row id and name both come from stringId, and the third column is 1 or 0 from
    * getFoldersSupported.
    */
   public static void addRow(Context context, MatrixCursor cursor, int stringId) {
      cursor.addRow(new Object[]{ stringId, context.getString(stringId), getFoldersSupported(stringId) });
   }

   /**
    * Returns the class name for the five groups that have backing data classes, and null for any
    * other id, such as a period scale.
    */
   public static String getClassName(long reportGroupId) {
      if (reportGroupId == R.string.bz_budget_items)
         return BudgetItems.class.getName();

      else if (reportGroupId == R.string.bz_contractors)
         return Contractors.class.getName();

      else if (reportGroupId == R.string.bz_units)
         return Units.class.getName();

      else if (reportGroupId == R.string.bz_projects)
         return Projects.class.getName();

      else if (reportGroupId == R.string.bz_locations)
         return Locations.class.getName();

      else
         return null;
   }

   public boolean getFoldersSupported() {
      return mFoldersSupported;
   }

   public void setFoldersSupported(boolean value) {
      mFoldersSupported = value;
   }

   /**
    * Returns 1 for the same five ids that getClassName maps and 0 otherwise; ReportGroup treats
    * any value above zero as supported.
    */
   public static int getFoldersSupported(long reportGroupId) {
      int result = 0;

      if (reportGroupId == R.string.bz_budget_items || reportGroupId == R.string.bz_units
         || reportGroupId == R.string.bz_contractors || reportGroupId == R.string.bz_locations
         || reportGroupId == R.string.bz_projects)
         result = 1;

      return result;
   }
   //endregion

}
