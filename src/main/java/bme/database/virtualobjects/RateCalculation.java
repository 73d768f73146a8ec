/*
 * Represents one rate transformation as a named object with no backing table. getCursor turns a
 * comma-separated id list into rows through RateCalculations, and the list item shows an extra
 * summary only for the transaction-rate entry.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

public class RateCalculation extends BZNamedObject {

   public RateCalculation() {
      super();
      setTableName("RateTransformations");
   }

   @Override
   protected String getSelectQuery(long id) {
      return String.valueOf(id);
   }

   @Override
   protected String getSelectQuery(String selectMode) {
      return selectMode;
   }

   /**
    * Only "edit" mode exposes a field, the name; every other mode leaves the cleared map empty.
    */
   @Override
   protected void initFields(Context context, String mode, LinkedHashMap<String, String> mFields) {
      mFields.clear();

      if (mode.equals("edit")) {
         mFields.put("mName", context.getString(R.string.name));
      }

      else if (mode.equals("editObjects")) {

      }
   }

   /**
    * selection is a comma-separated id list. Null, "-1" and "0" return a null cursor. Other
    * values go to RateCalculations.addRow, which skips any id that is not above zero.
    */
   @Override
   protected Cursor getCursor(DatabaseHelper databaseHelper, String selection, String[] selectionArgs) {
      MatrixCursor cursor = null;

      if (selection == null)
         ;
      else if (selection.equals("-1"))
         ;
      else if (selection.equals("0"))
         ;
      else {
         String[] columns = new String[] {
                 "RateTransformations_ID"
                 , "RateTransformations_Name"
         };

         Context context = databaseHelper.getContext();

         cursor = new MatrixCursor(columns);

         // Names come only from the two ids RateCalculations knows, so an unknown positive id such
         // as 5 still gets a row, but with an empty name.
         RateCalculations.addRow(context, cursor, selection);
      }

      return cursor;
   }

   @Override
   public int getTypeTitleId() {
      return R.string.bz_report_group;
   }

   /**
    * Compares the loaded id with TRANSACTION_RATE, which is 2. Id 2 shows the localized summary,
    * while id 1 or any other id shows none.
    */
   @Override
   protected String getFlexSummary(Context context, FlexibleAdapter adapter) {
         if (getID() == RateCalculations.TRANSACTION_RATE)
            return context.getString(R.string.bz_rate_tranaaformation_transaction_rate_summary);
         else
            return "";
   }

}
