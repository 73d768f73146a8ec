/*
 * A budget record in the Budgets table with a currency, a budget type and a planning horizon.
 * These values are saved as database columns through initDBFieldsMap and as optional XML elements.
 * Editors get their field labels from initFields, and setDefaultValues takes the default currency
 * from the active profile. List rows show the budget's account names as their summary and open
 * budget groups through setupListIntent. getCurrency(DatabaseHelper) loads the currency by its ID
 * on first use.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjectsgroups.BudgetGroups;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.spinner.IconSpinner;
import bme.utils.io.BZProfiles;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class Budget extends BZNamedObject{

    /**
     * Serialized as an XMLCodedObject and optional, so XML without this element still loads.
     */
    @Element(required = false, type = XMLCodedObject.class)
    private Currency mCurrency;

    /**
     * Set to 45 by every constructor.
     */
    @Element(required = false)
    private int mPlanningHorizon;

    @Element(required = false, type = XMLNamedObject.class)
    private BudgetType mBudgetType;

    /**
     * Creates empty nested objects so that the type and currency are not null before they are
     * loaded.
     */
    public Budget() {
        super();
        setTableName("Budgets");
        mBudgetType = new BudgetType();
        mCurrency = new Currency();
        mPlanningHorizon = 45;
    }

    public Budget(String name, Currency currency) {
        super(name);
        setTableName("Budgets");
        mBudgetType = new BudgetType();
        mCurrency = currency;
        mPlanningHorizon = 45;
    }

    public Budget(String name, Currency currency, BudgetType budgetType) {
        super(name);
        setTableName("Budgets");
        mBudgetType = budgetType;
        mCurrency = currency;
        mPlanningHorizon = 45;
    }

    public Accounts getAccounts(DatabaseHelper dbHelper) {
        Accounts accounts = new Accounts();
        // Loads only the accounts whose Budgets_ID equals this budget's ID.
        String where = "Budgets_ID = "+getID();
        accounts.getObjects(dbHelper, where);
        return accounts;
    }
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsDB) {
        super.initDBFieldsMap(fieldsDB);
        // Keys are member names and values are Budgets column names; the nested objects are stored
        // through their ID columns.
        fieldsDB.put("mBudgetType", "BudgetTypes_ID");
        fieldsDB.put("mCurrency",   "Currencies_ID");
        fieldsDB.put("mPlanningHorizon",  "Budgets_PlanningHorizon");

    }
    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> mapToInit) {
        // The map is cleared instead of calling super, so only the fields listed here appear.
        // editObjects leaves out name and icon, any other mode leaves the map empty, and neither
        // mode includes the planning horizon.
        mapToInit.clear();
        if (mode.equals("edit")) {
            mapToInit.put("mName", context.getString(R.string.name));
            mapToInit.put("mIcon", context.getString(R.string.icon));
            mapToInit.put("mBudgetType", context.getString(R.string.bz_budget_type));
            mapToInit.put("mCurrency", context.getString(R.string.bz_currency));
        } else if (mode.equals("editObjects")) {
            mapToInit.put("mBudgetType", context.getString(R.string.bz_budget_type));
            mapToInit.put("mCurrency", context.getString(R.string.bz_currency));
        }
    }

    @Override
    protected String getSelectQuery(long id) {

        // Returns null when no table name is set; otherwise the row is selected by an id
        // concatenated into the SQL.
        if (!mTableName.isEmpty()) {
            return "SELECT B.Budgets_ID, " +
                    "\t\tB.Budgets_UUID, " +
                    "       B.Budgets_Icon," +
                    "       B.Budgets_IconColor," +
                    "       B.Budgets_Name," +
                    "       B.Budgets_PlanningHorizon," +
                    "\t\tB.BudgetTypes_ID," +
                    "\t\tB.Currencies_ID" +
                    " FROM Budgets B" +
                    " WHERE B.Budgets_ID = " + id;
        }
        return null;
    }
    public Currency getCurrency() {
        return mCurrency;
    }

    public Currency getCurrency(DatabaseHelper dbHelper) {
        // Loads the currency by its existing ID only when it has not yet been selected from the
        // database; later calls return the loaded object.
        if(!mCurrency.getSelectedFromDB())
            mCurrency.selectID(dbHelper,mCurrency.getID());
        return mCurrency;
    }

    public int getPlanningHorizon() {
        return mPlanningHorizon;
    }

    public BudgetType getBudgetType() {
        return mBudgetType;
    }

    private void setDefaultCurrency(DatabaseHelper dbHelper){
        Profile defaultProfile = BZProfiles.getActiveProfile(dbHelper);
        // If there is no active profile with a positive ID, the currency is left unchanged.
        if(defaultProfile.getID() > 0) {
            mCurrency.selectID(dbHelper, defaultProfile.getCurrency().getID());
        }
    }
    @Override
    public void setDefaultValues(BZEditableAdapter editableAdapter, DatabaseHelper dbHelper, BZFilters filters){
        super.setDefaultValues(editableAdapter, dbHelper, filters);
        // The profile currency is applied unless filters contains an active mCurrency filter. A
        // null filter set, a missing mCurrency filter and an inactive one all lead to
        // setDefaultCurrency.
        if (filters != null){
            BZFilter filter = filters.getFilter("mCurrency");
            if(filter != null){
                if(!filter.getActive()) {
                    setDefaultCurrency(dbHelper);
                }
            } else {
                setDefaultCurrency(dbHelper);
            }
        } else {
            setDefaultCurrency(dbHelper);
        }
    }

    @Override
    public void prepareIconSet(IconSpinner.CharactersAdapter fontIconsAdapter) {
        fontIconsAdapter.addCategoryResource(R.array.fa_category_budget);
        fontIconsAdapter.addCategoryResource(R.array.fa_category_currency);
        fontIconsAdapter.addCategoryResource(R.array.fa_category_payment);
    }

    public String getListOfAccounts(DatabaseHelper dbHelper) {
        StringBuilder result = new StringBuilder();
        String select =
                " SELECT A.Accounts_Name" +
                "   FROM Accounts A" +
                "   WHERE A.Budgets_ID = " + getID();
        // With no ORDER BY, names come in the order the database returns them and are joined with
        // ", ", for example "Cash, Card". A budget without accounts, or a null cursor, gives an
        // empty string.
        Cursor c = getCursor(dbHelper, select, new String[]{});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if(result.length() > 0) result.append(", ");
                    result.append(c.getString(0));
                } while (c.moveToNext());
            }
            // закрываем курсор
            c.close();
            closeDatabase(dbHelper);
        }
        return result.toString();
    }

    @Override
    protected String getFlexSummary(Context context, FlexibleAdapter adapter) {
        // Requires the list adapter to be a BZFlexibleAdapter, because the summary query needs its
        // DatabaseHelper.
        BZFlexibleAdapter gaFlexibleAdapter = (BZFlexibleAdapter) adapter;
        return getListOfAccounts(gaFlexibleAdapter.getDatabaseHelper());
    }

    @Override
    protected boolean hasIcon() {
        return true;
    }

    @Override
    public boolean setupListIntent(Intent intent, Context context) {
        // Opening a budget from a list shows the BudgetGroups list in RangedReferenceActivity;
        // returning true reports that the intent was set up.
        intent.setClass(context, RangedReferenceActivity.class);
        intent.putExtra("className", BudgetGroups.class.getName());
        return true;
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_budget;
    }
}
