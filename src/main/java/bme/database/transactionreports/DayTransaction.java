/*
 * A per-day row of the transaction report whose children are transaction headers. Its name holds a
 * date in the database format, which it shows as a localized date with abbreviated weekday and
 * year. It writes nothing when saved to file and uses the small summary layout.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DayTransaction extends TotalableTransaction<TransactionHeaders> {

    public DayTransaction() {
        super();
        setTableName("DayTransactions");
    }

    @Override
    protected TransactionHeaders instaniateChildren() {
        return new TransactionHeaders();
    }

    @Override
    public String getLongName(Context context, DatabaseHelper dbHelper, BZExpandableItems parentTrasactions, int selfLevel, BZPeriodFormatter pFormatter) {
        SimpleDateFormat databaseDateFormat =dbHelper.getDatabaseDateFormat();
        Date day;
        try {
            // If the name does not parse, the stack trace is printed and the current date is shown
            // instead of failing.
            day = databaseDateFormat.parse(this.getName());
        } catch (ParseException e) {
            e.printStackTrace();
            day = new Date();
        }

        return DateUtils.formatDateTime(context, day.getTime(),
                  DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /**
     * Empty overrides, so day rows add no lines to a saved file.
     */
    @Override
    public void saveHeaderToFile(Context context, DatabaseHelper dbHelper, PrintWriter pw, ArrayList<BZObject> details) {
    }

    @Override
    public void saveToFile(Context context, DatabaseHelper dbHelper, BZObjectMappingListener changesListener, PrintWriter pw, SimpleDateFormat dFormat, boolean isSptlitetRepresentation, DecimalFormat currencyFormat, ArrayList<BZObject> details) {
    }

    @Override
    public int getFlexLayoutResource() {
        // Replaces the inherited summary layout with the small variant.
        return R.layout.flex_report_summaries_small;
    }

}
