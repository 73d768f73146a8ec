/*
 * Supplies the fixed list of twelve reporting periods as a read-only virtual table. A lazily
 * built, process-wide map from period id to localized name feeds both getCursor here and the
 * single-row lookup in Period. The map keeps insertion order: previous periods 16 down to 11 come
 * first, then current periods 1 to 6. Every accessor calls initializePeriods before reading the
 * map.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Periods extends BZVirualNamedObjects {

   /**
    * Id of the current-month entry, the same id that Period.getPeriodStart maps to the start of
    * the current month.
    */
   public static long CURRENT_MONTH = 3L;

   /**
    * Built once and shared by all callers. Names are taken from whichever context first triggers
    * initializePeriods and are not rebuilt afterwards.
    */
   private static LinkedHashMap<Long, String> mPeriods;

   private static void initializePeriods(Context context) {
      if (mPeriods == null) {
         mPeriods = new LinkedHashMap<Long, String>();

         mPeriods.put(16L , context.getString(R.string.menu_period_submenu_last_year));
         mPeriods.put(15L , context.getString(R.string.menu_period_submenu_last_halfyear));
         mPeriods.put(14L , context.getString(R.string.menu_period_submenu_last_quarter));
         mPeriods.put(13L , context.getString(R.string.menu_period_submenu_last_month));
         mPeriods.put(12L , context.getString(R.string.menu_period_submenu_last_week));
         mPeriods.put(11L , context.getString(R.string.menu_period_submenu_last_day));
         mPeriods.put(1L  , context.getString(R.string.menu_period_submenu_current_day));
         mPeriods.put(2L  , context.getString(R.string.menu_period_submenu_current_week));
         mPeriods.put(3L  , context.getString(R.string.menu_period_submenu_current_month));
         mPeriods.put(4L  , context.getString(R.string.menu_period_submenu_current_quarter));
         mPeriods.put(5L  , context.getString(R.string.menu_period_submenu_current_halfyear));
         mPeriods.put(6L  , context.getString(R.string.menu_period_submenu_current_year));
      }
   }


   /**
    * Returns the cached map itself, so a change made by one caller is seen by every later reader,
    * including Period.getCursor.
    */
   public static HashMap<Long, String> getPeriods(Context context) {
      initializePeriods(context);
      return mPeriods;
   }

   /**
    * Copies the keys in insertion order, so a list position maps to an id: position 0 is 16,
    * position 6 is 1 and position 8 is CURRENT_MONTH.
    */
   public static ArrayList<Long> getPeriodsPositions(Context context) {
      initializePeriods(context);

      ArrayList<Long> result = new ArrayList<Long>(mPeriods.keySet());

      return result;
   }

   public Periods() {
      super();

      setTableName("Periods");
   }

   @Override
   public int getTitleId() {
      return R.string.bz_permanent_type;
   }

   @Override
   public boolean isReadOnly() {
      return true;
   }

   @Override
   protected void closeDatabase(DatabaseHelper databaseHelper) {

   }

   /**
    * Ignores query and selectionArgs and always returns all twelve rows in map order.
    */
   @Override
   protected Cursor getCursor(DatabaseHelper databaseHelper, String query, String[] selectionArgs) {
      String[] columns = new String[]{
              "Periods_ID"
              , "Periods_Name"
      };

      MatrixCursor cursor = new MatrixCursor(columns);

      initializePeriods(databaseHelper.getContext());

      for (Map.Entry<Long, String> item: mPeriods.entrySet()) {
         cursor.addRow(new Object[] { item.getKey(), item.getValue() });
      }

      return cursor;
   }

   @Override
   protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable editObjects, String queryName, String conditionSQLWhere) {
      return "SELECT * from WeekDays";
   }

   @Override
   protected String getTableAliasForField(String fieldName) {
      return "";
   }
}
