/*
 * Holds the static registry of report and list views keyed by numeric ID. The registry has names,
 * which need a Context for their string resources, and view classes. initialize builds each static
 * map lazily and at most once, which lets names and classes be filled independently. getCursor
 * exposes the names as a two-column MatrixCursor. Static helpers map an ID to its icon, its extras
 * layout and its ID range per activity, and ListView relies on these ranges.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.chartsreports.BarChartTurnovers;
import bme.database.chartsreports.LineChartTotalTurnovers;
import bme.database.chartsreports.PieChartTurnovers;
import bme.database.reports.Debts;
import bme.database.reports.PaymentSchedules;
import bme.database.reports.PlanFactTotals;
import bme.database.reports.PlanFactTurnovers;
import bme.database.reports.PlanTotalTurnovers;
import bme.database.reports.Summaries;
import bme.database.reports.TotalTurnovers;
import bme.database.reports.Turnovers;
import bme.database.sqlbase.BZEditable;
import bme.database.transactionpermanentreports.PermanentTypes;
import bme.database.transactionreports.CurrencyTransactions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListViews extends BZVirualNamedObjects {

	/**
	 * This is a LinkedHashMap once created, so iteration follows registration order. It stays null
	 * until a name is first requested.
	 */
	private static HashMap<Long, String> mNames;
    private static HashMap<Long, Class<?>> mClasses;
    /**
     * Holds a mode only for IDs registered with a mode above zero.
     */
    private static HashMap<Long, Integer> mModes;
	
	public ListViews() {
		super();
		setTableName("ListViews");
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	protected String getTableAliasForField(String fieldName) {
		return "";
	}

	@Override
	protected String getSelectQuery(DatabaseHelper db, BZEditable field, String columns, String conditionSQLWhere) {
		return "SELECT * from WeekDays";
	}

	@Override
	protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs) {
		String[] columnNames = new String[] {
				"ListViews_ID",
				"ListViews_Name"
		};
		MatrixCursor mc = new MatrixCursor(columnNames);

		initialize(db.getContext(), true, false);

		for (Map.Entry<Long, String> entry:mNames.entrySet()) {
			mc.addRow(new Object[] { entry.getKey(), entry.getValue()});
		}

	  	return mc;
	}

	/**
	 * Together with getListViewMaxId this gives each activity its ID range. Any other class gets
	 * 0–999, ChartActivity gets 1000–9999, and the two transaction activities get the single IDs
	 * 10001 and 10002.
	 */
	public static long getListViewMinId(Class<?> activityClass) {
		long ID = 0;
		if (activityClass == ChartActivity.class)
			ID = 1000;
		if (activityClass == TransactionsActivity.class)
			ID = 10001;
		if (activityClass == PermanentTransactionsActivity.class)
			ID = 10002;
		return ID;
	}

    public static long getListViewMaxId(Class<?> activityClass) {
        long ID = 999;
        if (activityClass == ChartActivity.class)
            ID = 9999;
        if (activityClass == TransactionsActivity.class)
            ID = 10001;
        if (activityClass == PermanentTransactionsActivity.class)
            ID = 10002;
        return ID;
    }

	/**
	 * Returns the first ID, in registration order, whose class is the same Class object, or -1 if
	 * none matches. The mode argument is not consulted.
	 */
	public static long getListViewId(Class<?> activityClass, int mode) {
		initialize(null, false, true);

		for (Map.Entry<Long, Class<?>> entry:mClasses.entrySet()) {
			if (entry.getValue() == activityClass) {
				long id = entry.getKey();
				return id;
			}
		}

		return -1;
	}

    /**
     * Each flag fills only its own map, so a call for classes does not need a Context.
     */
    private static void add(Context context, boolean initNames, boolean initClasses, long id, int id_string, Class<?> class_name, int mode) {
        if (initNames)
            addName(context, id, id_string);
        if (initClasses)
            addClass(context, id, class_name, mode);
    }

    private static void addName(Context context, long id, int id_string) {
        mNames.put(id, context.getString(id_string));
    }

    private static void addClass(Context context, long id, Class<?> class_name, int mode) {
        mClasses.put(id, class_name);
        if (mode > 0)
            mModes.put(id, mode);
    }

	/**
	 * A flag is cleared when its map already exists, so the registration list below runs only for
	 * maps that are being built for the first time. Building names needs a non-null context,
	 * because addName calls getString. mModes is created whenever classes are requested, even if
	 * mClasses already exists.
	 */
	private static void initialize(Context context, boolean initNames, boolean initClasses) {
        if (initNames) {
            if (mNames == null) {
                mNames = new LinkedHashMap<>();
            } else {
                initNames = false;
            }
        }
        if (initClasses) {
            if (mClasses == null) {
                mClasses = new LinkedHashMap<>();
            } else {
                initClasses = false;
            }
            if (mModes == null) {
                mModes = new LinkedHashMap<>();
            }
        }

	    // Adding or changing an entry here affects names and classes alike. Its ID must fall in
	    // the range for its activity, and the icon and layout methods below must list it as well.
	    if (initNames || initClasses) {
            add(context, initNames, initClasses, 1, R.string.menu_charts_payments_schedule, PaymentSchedules.class, -1);
            add(context, initNames, initClasses, 2, R.string.menu_charts_plan_fact, PlanFactTurnovers.class, -1);
            add(context, initNames, initClasses, 4, R.string.menu_charts_fact_totals, Debts.class, -1);
            add(context, initNames, initClasses, 5, R.string.menu_charts_plan_fact_totals, PlanFactTotals.class, -1);
            add(context, initNames, initClasses, 6, R.string.menu_charts_totals_and_turnovers, TotalTurnovers.class, -1);
            add(context, initNames, initClasses, 7, R.string.menu_charts_turnovers, Turnovers.class, -1);
            add(context, initNames, initClasses, 8, R.string.menu_charts_planned_totals_and_turnovers, PlanTotalTurnovers.class, -1);
            add(context, initNames, initClasses, 9, R.string.menu_charts_summary, Summaries.class, -1);
            add(context, initNames, initClasses, 1001, R.string.menu_charts_pie, PieChartTurnovers.class, -1);
            add(context, initNames, initClasses, 1002, R.string.menu_charts_bar, BarChartTurnovers.class, -1);
            add(context, initNames, initClasses, 1003, R.string.menu_charts_line_plan_fact, LineChartTotalTurnovers.class, -1);
            add(context, initNames, initClasses, 10001, R.string.bz_transactions, CurrencyTransactions.class, -1);
            add(context, initNames, initClasses, 10002, R.string.bz_permanent_transactions, PermanentTypes.class, -1);
        }
	}

    /**
     * Returns a theme attribute. IDs that are not listed, 10002 among them, fall back to the video
     * settings icon.
     */
    public static int getListViewDrawableAttrResource(long ID) {
        if (ID == 1) return R.attr.ic_action_schedule;
        if (ID == 2) return R.attr.ic_action_compare_arrows;
        if (ID == 4) return R.attr.ic_action_receipt_long;
        if (ID == 5) return R.attr.ic_action_fact_check;
        if (ID == 6) return R.attr.ic_action_account_balance_wallet;
        if (ID == 7) return R.attr.ic_action_shopping_cart;
        if (ID == 8) return R.attr.ic_action_account_balance;
        if (ID == 9) return R.attr.ic_action_video_settings;
        if (ID == 1001) return R.attr.ic_action_content_pie_chart;
        if (ID == 1002) return R.attr.ic_action_content_bar_chart;
        if (ID == 1003) return R.attr.ic_action_content_line_chart;
        if (ID == 10001) return R.attr.ic_action_video_settings;
        return R.attr.ic_action_video_settings;
    }

    /**
     * This mirrors getListViewDrawableAttrResource, but returns the drawable ID directly.
     */
    public static int getListViewDrawableResource(long ID) {
        if (ID == 1) return R.drawable.ic_action_schedule;
        if (ID == 2) return R.drawable.ic_action_compare_arrows;
        if (ID == 4) return R.drawable.ic_action_receipt_long;
        if (ID == 5) return R.drawable.ic_action_fact_check;
        if (ID == 6) return R.drawable.ic_action_account_balance_wallet;
        if (ID == 7) return R.drawable.ic_action_shopping_cart;
        if (ID == 8) return R.drawable.ic_action_account_balance;
        if (ID == 9) return R.drawable.ic_action_video_settings;
        if (ID == 1001) return R.drawable.ic_action_content_pie_chart;
        if (ID == 1002) return R.drawable.ic_action_content_bar_chart;
        if (ID == 1003) return R.drawable.ic_action_content_line_chart;
        if (ID == 10001) return R.drawable.ic_action_video_settings;
        return R.drawable.ic_action_video_settings;
    }

	public static int getExtrasLayoutId(long ID) {
		// The order of the checks matters. 1001 is tested before the ID < 10000 branch, so the pie
		// chart gets the single-group layout while 1002 and 1003 get the general one. Every ID
		// from 10000 up gets -1.
		if (ID < 1000)
			return R.layout.bottom_sheet_report_extras_swapable;
		else if (ID == 1001)
			return R.layout.bottom_sheet_report_extras_single_group;
		else if (ID < 10000)
			return R.layout.bottom_sheet_report_extras;
		else if (ID == 10001)
			return -1;
		return -1;
	}

	public static HashMap<Long, String> getListViewNames(Context context) {
        HashMap<Long, String> res;

        initialize(context, true, false);
        // Returns the shared registry map itself, so any change a caller makes alters the names
        // for every later caller.
        res = mNames;

    	return res;
    }

    public static String getListViewName(Context context, long ID) {
        String res = "";
        initialize(context, true, false);
        // Gives null for an unregistered ID, which replaces the initial empty string.
        res = mNames.get(ID);
        return res;
    }

    public static Class<?> getListViewClass(long ID) {
        // The context is not needed for classes. The result is null for an unregistered ID.
        initialize(null, false, true);
        Class<?> res = mClasses.get(ID);
        return res;
    }

	@Override
	protected void closeDatabase(DatabaseHelper dbHelper) {
	}

	@Override
	public int getTitleId() {
		return R.string.menu_reports;	
	}
}
