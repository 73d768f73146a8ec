/*
 * Base row of an expandable report over the Transactions table, holding an ID, a currency and a
 * parent ID. The parent folder's mode decides what the ID means: in the plan/fact period modes it
 * is a period key, passed to the parent for a date range or to a period formatter for names; in
 * other modes it is matched against the parent's ID field. Rows are filled from a cursor through
 * the currency and parent columns. When a row absorbs another row's totals, the other row's
 * currency is converted into this row's currency by a rate ratio, and then a subclass hook adds
 * the amounts. Rows flagged as parent get the group typeface settings and folder icons.
 */
package bme.database.basereports;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ExpandableReportIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Profile;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.datetime.BZCalendar;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Generic base for report rows whose children are an ExpandableReportItems folder; subclasses add
 * the amounts and override the parameterless accumulateParentTotals to merge them.
 */
public abstract class ExpandableReportItem<ChildrensClass extends ExpandableReportItems>
        extends BZExpandableItem<ChildrensClass> {

    /**
     * Starts as an empty Currency; cursor loading or setCurrency fills it, and the DatabaseHelper
     * getter loads it lazily.
     */
    private Currency mCurrency;
    /**
     * Read from the "<table>_Parent_ID" column or set by setupMinimizedFolder from the current
     * item.
     */
    private long mParentId;
    /**
     * Set from outside through setIsParent; switches typeface and icon to group styling.
     */
    private boolean mIsParent;

    /**
     * The table name must be set before the field maps are built, because the column names below
     * are derived from mTableName.
     */
    public ExpandableReportItem() {
        super();
        setTableName("Transactions");
        mCurrency = new Currency();
    }

    @Override
    public boolean addReadOnlyFieldsOnFilterInitialization() {
        return true;
    }

    @Override
    public boolean getContextHelpSupported() {
        return true;
    }

    /**
     * Adds a labelled currency field and removes the code and name entries that the base class put
     * in the map.
     */
    @Override
    protected void initFields(
            Context aContext, String activity, LinkedHashMap<String, String> aHashMap) {
        super.initFields(aContext, activity, aHashMap);
        aHashMap.put("mCurrency", aContext.getString(R.string.bz_currency));
        aHashMap.remove("mCode");
        aHashMap.remove("mName");
    }

    /**
     * Maps the currency and parent fields to read-only columns named after the table, for example
     * "Transactions_Currencies_ID".
     */
    @Override
    protected    void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> aHashMap) {
        super.initDBReadOnlyFieldsMap(aHashMap);
        aHashMap.put("mCurrency", mTableName + "_Currencies_ID");
        aHashMap.put("mParentId", mTableName + "_Parent_ID");
    }

    @Override
    public boolean setupAdditionalFilter(Context aContext, BZFilter aFilter,
                                            BZFilters aFilters,
                                            BZObjects aParent) {
        return true;
    }

    /**
     * Builds the SQL condition that selects this row's children, appended to any condition already
     * given.
     */
    @Override
    protected String getChildrenCondition(BZExpandableItems aParent, String aWhereText) {
        ExpandableReportItems parent = (ExpandableReportItems) aParent;
        String whereText = aWhereText;
        // An empty incoming condition gets no leading AND, so the result never starts with a
        // dangling operator.
        if (!whereText.equals("")) {
            whereText = whereText + " AND ";
        }
        // Period modes, and the transactions mode, treat the ID as a period key rather than a
        // record ID.
        int mode = parent.getMode();
        if (mode == R.string.tab_planfact_days
                || mode == R.string.tab_planfact_weeks
                || mode == R.string.tab_planfact_months
                || mode == R.string.tab_planfact_quarters
                || mode == R.string.tab_planfact_six_months
                || mode == R.string.tab_planfact_years
                || mode == R.string.bz_transactions) {
            // The parent converts the integer ID into the range text used after BETWEEN.
            whereText += "T.Transactions_Time BETWEEN " +
                    parent.getPeriodRangeString((int) getID());
        } else {
            // Other modes join children on the parent's ID column with this row's ID, using the
            // parent's join prefix.
            whereText += parent.getMasterChildJoinPrefix() + parent.getIdField()
                    + " = " + getID();
        }
        return whereText;
    }

    /**
     * Loads the full currency record from the database only once; later calls return the cached
     * object.
     */
    public Currency getCurrency(DatabaseHelper aDatabaseHelper) {
        if (!mCurrency.getSelectedFromDB()) {
            mCurrency.selectID(aDatabaseHelper, mCurrency.getID());
        }
        return mCurrency;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency aCurrency) {
        mCurrency = aCurrency;
    }

    @Override
    protected void beforeSaveToFile(Context aContext, DatabaseHelper aDatabaseHelper) {
        getCurrency(aDatabaseHelper);
    }

    /**
     * The ID's decimal digits are parsed by the given format. With no format, or when parsing
     * fails, the current date is used, and in each case the time is set to the start of the day.
     */
    public Calendar getStartDateOfRange(SimpleDateFormat aDateFormat) {
        String dateString = String.valueOf(getID());
        Date dateTime = new Date();
        if (aDateFormat != null) {
            try {
                dateTime = aDateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        BZCalendar.setStartOfDay(calendar);
        return calendar;
    }

    /**
     * Weeks end six days after the start, and months end on the last day of the start's month. Any
     * other mode ends on the start day itself. The time is then set to the end of the day.
     */
    public Calendar getEndDateOfRange(Calendar aStartDateOfRange, int aMode) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(aStartDateOfRange.getTime());
        if (aMode == R.string.tab_planfact_weeks) {
            calendar.add(Calendar.DAY_OF_YEAR, 6);
        } else if (aMode == R.string.tab_planfact_months) {
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        BZCalendar.setEndOfDay(calendar);
        return calendar;
    }

    /**
     * A zero rate on either side counts as 1, so a missing rate never divides by zero. Example:
     * this rate 2 and other rate 50 give 25; this rate 0 and other rate 50 give 50.
     */
    private double evaluateRate(double aRate, double aRateObj) {
        double objRate;
        double itemRate;

        if (aRateObj == 0.) {
            objRate = 1.;
        } else {
            objRate = aRateObj;
        }

        if (aRate == 0.) {
            itemRate = 1.;
        } else {
            itemRate = aRate;
        }

        return objRate / itemRate;
    }

    /**
     * Rows in equal currencies skip the rate lookup and return 1; otherwise the rates are read
     * through the database helper.
     */
    protected double getCurrencyTransformRate(ExpandableReportItem aObjectToSet, DatabaseHelper aDatabaseHelper) {
        if (getCurrency().equals(aObjectToSet.getCurrency())) {
            return 1;
        } else {
            return evaluateRate(
                    getCurrency().getRate(aDatabaseHelper)
                    , aObjectToSet.getCurrency().getRate(aDatabaseHelper));
        }
    }

    /**
     * Uses the rates the currencies already hold, without a database read and without the
     * equal-currency shortcut.
     */
    protected double getCurrencyTransformRate(ExpandableReportItem aObjectToSet) {
        return evaluateRate(
                  getCurrency().getRate()
                , aObjectToSet.getCurrency().getRate());
    }

    /**
     * Hook that does nothing here; subclasses add aObjectToSet's amounts, multiplied by aRate,
     * into this row.
     */
    protected void accumulateParentTotals(BZObject aObjectToSet, double aRate, int aMode) {
    }

    /**
     * Computes the rate that converts aObjectToSet's currency into this row's currency, then
     * passes it on to the hook; the cursor is not read here.
     */
    @Override
    protected void accumulateParentTotals(
            DatabaseHelper aDatabaseHelper, Cursor aResultSet, BZObject aObjectToSet, int aMode) {
        accumulateParentTotals(aObjectToSet
                , getCurrencyTransformRate((ExpandableReportItem) aObjectToSet, aDatabaseHelper)
                , aMode);
    }

    /**
     * In period modes the period formatter supplies the initial from the integer ID; other modes
     * use the record's own name.
     */
    @Override
    protected String getFirstLetterOfName(Context aContext, String aLocaleCode,
                                          BZExpandableItems aParent, int aMode,
                                          BZPeriodFormatter aPeriodFormatter) {
        String firstLetterForLongName;
        if (aMode == R.string.tab_planfact_days
                || aMode == R.string.tab_planfact_weeks
                || aMode == R.string.tab_planfact_months
                || aMode == R.string.tab_planfact_quarters
                || aMode == R.string.tab_planfact_six_months
                || aMode == R.string.tab_planfact_years) {
            firstLetterForLongName =
                    aPeriodFormatter.getFirstLetterForLongName((int) getID(), aMode);
        } else {
            firstLetterForLongName = super.getFirstLetterOfName(aContext, aLocaleCode);
        }
        return firstLetterForLongName;
    }

    /**
     * The transactions mode also uses the period formatter here, unlike getFirstLetterOfName,
     * which falls back to the plain name in that mode.
     */
    @Override
    public String getLongName(
            Context aContext, DatabaseHelper aDatabaseHelper,
            BZExpandableItems aParent, int aMode, BZPeriodFormatter aPeriodFormatter) {
        String name;
        if (aMode == R.string.tab_planfact_days
                || aMode == R.string.tab_planfact_weeks
                || aMode == R.string.tab_planfact_months
                || aMode == R.string.tab_planfact_quarters
                || aMode == R.string.tab_planfact_six_months
                || aMode == R.string.tab_planfact_years
                || aMode == R.string.bz_transactions) {
            name = aPeriodFormatter.getLongName(aContext, (int) getID(), aMode);
        } else {
            name = getLongName(aContext);
        }
        return name;
    }

    @Override
    public void setAsNamedObjectFromResultSet(
            Cursor aResultSet, DatabaseHelper aDatabaseHelper) {
        super.setAsNamedObjectFromResultSet(aResultSet, aDatabaseHelper);
        // The currency is loaded as a named object from its ID column right after the base fields,
        // and the parent ID is read from its own column.
        long currencyID = aResultSet.getLong(
                aResultSet.getColumnIndex(mTableName + "_Currencies_ID"));
        mCurrency.selectAsNamedObject(aDatabaseHelper, currencyID);
        mParentId = aResultSet.getLong(
                aResultSet.getColumnIndex(mTableName + "_Parent_ID"));
    }

    /**
     * Reloads the currency by the ID the base loading placed in mCurrency, so it carries its name.
     */
    @Override
    public void setAsObjectFromResultSet(Cursor aResultSet, DatabaseHelper aDatabaseHelper,
                                         Boolean aFullObject) {
        super.setAsObjectFromResultSet(aResultSet, aDatabaseHelper, aFullObject);
        mCurrency.selectAsNamedObject(aDatabaseHelper, mCurrency.getID());
    }

    /**
     * Packs the ID and currency ID into one key; ID 42 with currency 3 gives 420003.
     */
    private long translateToComplexID(long aParentID) {
        return aParentID * 10000 + mCurrency.getID();
    }

    @Override
    public long getComplexID() {
        return translateToComplexID(getID());
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ExpandableReportIndexes();
    }

    /**
     * Caches the currency column index only on the first pass, while the shared index object is
     * not yet initialized.
     */
    @Override
    public void setCacheForColumnsIndexes(Cursor aResultSet, BZCursorColumnsIndexes aIndexes) {
        super.setCacheForColumnsIndexes(aResultSet, aIndexes);

        if (!aIndexes.getInitialized()) {
            ExpandableReportIndexes indexes = (ExpandableReportIndexes) aIndexes;
            indexes.Currency = aResultSet.getColumnIndex(
                    mTableName.concat("_Currencies_ID"));
        }
    }

    public void setParentID(long aParentID) {
        mParentId = aParentID;
    }

    public long getParentId() {
        return mParentId;
    }

    @Override
    public void setIsParent(boolean aIsParent) {
        mIsParent = aIsParent;
    }

    @Override
    public boolean getIsParent() {
        return mIsParent;
    }

    /**
     * Parent rows build the style from two preferences; both on gives bold italic, and neither
     * gives normal.
     */
    @Override
    protected int getNameTypefaceStyle(Context aContext) {
        if (mIsParent){
            boolean nameTypefaceBold = BZAppPreferences.getGroupsIsTypefaceBold(aContext);
            boolean nameTypefaceItalic = BZAppPreferences.getGroupsIsTypeFaceItalic(aContext);
            if (nameTypefaceBold && nameTypefaceItalic) {
                return Typeface.BOLD_ITALIC;
            }
            if (nameTypefaceBold) {
                return Typeface.BOLD;
            }
            if (nameTypefaceItalic) {
                return Typeface.ITALIC;
            }
            return Typeface.NORMAL;
        } else {
            return super.getNameTypefaceStyle(aContext);
        }
    }

    /**
     * Parent rows pick one of two icon glyphs by expanded state; other rows use the base icon.
     */
    @Override
    protected String getFlexNameIcon(Context aContext, FlexibleAdapter aAdapter, boolean aIsExpanded){
        if (mIsParent) {
            if (aIsExpanded) {
                return "\uf115";
            } else {
                return "\uf114";
            }
        } else {
            return super.getFlexNameIcon(aContext, aAdapter, aIsExpanded);
        }
    }

    /**
     * Sets the parent and currency of a row that stands in for a collapsed folder.
     */
    @Override
    public void setupMinimizedFolder(
            DatabaseHelper aDatabaseHelper, BZExpandableItems aExpandableItems,
            BZExpandableItem aCurrentItem) {

        Currency currency = null;
        // The currency is taken from the first source that is available: the folder's currency
        // when it is active, then the current item's currency, then the profile's default
        // currency.
        if (aExpandableItems.getCurrencyActive()) {
            currency = aExpandableItems.getCurrency();
        }

        if (currency == null) {
            if (aCurrentItem != null) {
                currency = ((ExpandableReportItem) aCurrentItem).getCurrency();
            } else {
                Profile profile = new Profile();
                currency = new Currency();
                currency.selectAsNamedObject(aDatabaseHelper, profile.getCurrencyId(aDatabaseHelper));
            }
        }

        // With no current item the parent ID keeps its previous value.
        if (aCurrentItem != null) {
            setParentID(aCurrentItem.getID());
        }
        setCurrency(currency);
    }
}
