/*
 * A node of the BudgetItems tree with a budget type and with income, outcome, summary, eliminable
 * and hidden flags, each mapped to its own BudgetItems column. instaniateParent and
 * instaniateChildren build the parents and children. The parent is created without its nested
 * budget type, and initNestedObjectsOnDemand adds that type later when needed. getSelectQuery
 * works out a display icon from the flags in SQL, and the list code shows an icon only for leaf
 * items. getBudgetTypeId reads the stored type directly from the table.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlbase.BZTreeObjects;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class BudgetItem extends BZTreeObject {

    @Element(required = false, type = XMLNamedObject.class)
    private BudgetType mBudgetType;
    /**
     * Boxed flags; every constructor sets them, with income and outcome true and the rest false
     * unless the six-argument constructor passes other values.
     */
    @Element(required = false)
    private Boolean mEliminable;
    @Element(required = false)
    private Boolean mIsIncome;
    @Element(required = false)
    private Boolean mIsOutcome;
    @Element(required = false)
    private Boolean mIsSummary;
    @Element(required = false)
    private Boolean mIsHidden;

    /**
     * Single-character literals already wrapped in SQL quotes; getSelectQuery splices them
     * directly into its CASE expressions, so the quotes must stay.
     */
    public final static String ICON_NONE = "'\uf0ad'";
    public final static String ICON_OUTCOME = "'\uf056'";
    public final static String ICON_INCOME = "'\uf055'";
    public final static String ICON_INCOME_OUTCOME = "'\uf10c'";
    public final static String ICON_SUMMARY = "'\uf012'";

    public BudgetItem() {
        super();
        setTableName("BudgetItems");
        mBudgetType = new BudgetType();
        mIsIncome = mIsOutcome = true;
        mEliminable = mIsSummary = mIsHidden = false;
    }

    /**
     * When instantiateAll is false, the budget type stays null until initNestedObjectsOnDemand
     * creates it.
     */
    public BudgetItem(boolean instantiateAll) {
        super(instantiateAll);
        setTableName("BudgetItems");
        if(instantiateAll) {
            mBudgetType = new BudgetType();
        }
        mIsIncome = mIsOutcome = true;
        mEliminable = mIsSummary = mIsHidden = false;
    }

    public BudgetItem(String name, BZTreeObject parent) {
        super(name);
        setTableName("BudgetItems");
        setFieldValue("mParent", parent);
        mBudgetType = new BudgetType();
        mIsIncome = mIsOutcome = true;
        mEliminable = mIsSummary = mIsHidden = false;
    }

    public BudgetItem(String name, BZTreeObject parent,
                      BudgetType budgetType) {
        super(name);
        setTableName("BudgetItems");
        setFieldValue("mParent", parent);
        mBudgetType = budgetType;
        mIsIncome = mIsOutcome = true;
        mEliminable = mIsSummary = mIsHidden = false;
    }

    public BudgetItem(
            String name,
            BZTreeObject parent,
            BudgetType budgetType,
            Boolean eliminable,
            Boolean isIncome,
            Boolean isOutcome) {
        super(name);
        setTableName("BudgetItems");
        setFieldValue("mParent", parent);
        mBudgetType = budgetType;
        mIsIncome = isIncome;
        mIsOutcome = isOutcome;
        mEliminable = eliminable;
        mIsSummary = mIsHidden = false;
    }

    @Override
    protected BZTreeObject instaniateParent(){
        // Parents are created with instantiateAll false, so they have no budget type until one is
        // requested.
        return new BudgetItem(false);
    }
    @Override
    protected BZTreeObjects instaniateChildren(){
        return new BudgetItems();
    }

    @Override
    protected void initNestedObjectsOnDemand(){
        super.initNestedObjectsOnDemand();
        if (mBudgetType == null)
            mBudgetType = new BudgetType();
    }

    public BudgetType getBudgetType(){
        return mBudgetType;
    }

    public Boolean getEliminable() {
        return mEliminable;
    }

    public Boolean getIsIncome() {
        return mIsIncome;
    }

    public Boolean getIsOutcome() {
        return mIsOutcome;
    }

    public Boolean getIsSummary() {
        return mIsSummary;
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsDB) {
        super.initDBFieldsMap(fieldsDB);
        fieldsDB.put("mBudgetType", "BudgetTypes_ID");
        fieldsDB.put("mEliminable",  "BudgetItems_Eliminable");
        fieldsDB.put("mIsIncome",  "BudgetItems_IsIncome");
        fieldsDB.put("mIsOutcome",  "BudgetItems_IsOutcome");
        fieldsDB.put("mIsSummary",  "BudgetItems_IsSummary");
        fieldsDB.put("mIsHidden",  "BudgetItems_IsHidden");
    }

    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> mapToInit) {
        // super adds its entries first, and this method then adds or overwrites labels for the
        // given mode; editObjects leaves out name and code.
        super.initFields(context, mode, mapToInit);
        if (mode.equals("edit")) {
            mapToInit.put("mName", context.getString(R.string.name));
            mapToInit.put("mCode", context.getString(R.string.code_sms_key));
            mapToInit.put("mParent",    context.getString(R.string.parent));
            mapToInit.put("mBudgetType", context.getString(R.string.bz_budget_type));
            mapToInit.put("mIsIncome", context.getString(R.string.budgetitems_is_income));
            mapToInit.put("mIsOutcome", context.getString(R.string.budgetitems_is_outcome));
            mapToInit.put("mIsSummary", context.getString(R.string.budgetitems_is_summary));
            mapToInit.put("mEliminable", context.getString(R.string.budgetitems_eliminable));
            mapToInit.put("mIsHidden", context.getString(R.string.hidden));
            mapToInit.put("mArchived", context.getString(R.string.archived_femail));
        } else if (mode.equals("editObjects")) {
            mapToInit.put("mParent",    context.getString(R.string.parent));
            mapToInit.put("mBudgetType", context.getString(R.string.bz_budget_type));
            mapToInit.put("mIsHidden", context.getString(R.string.hidden));
            mapToInit.put("mArchived", context.getString(R.string.archived_femail));
            mapToInit.put("mIsIncome", context.getString(R.string.budgetitems_is_income));
            mapToInit.put("mIsOutcome", context.getString(R.string.budgetitems_is_outcome));
            mapToInit.put("mIsSummary", context.getString(R.string.budgetitems_is_summary));
            mapToInit.put("mEliminable", context.getString(R.string.budgetitems_eliminable));
        }
    }

    @Override
    protected String getSelectQuery(long id) {

        if (!mTableName.isEmpty()) {
            // The first CASE has to test the both-set and both-clear cases before the single
            // flags; otherwise an item with both flags would match the income branch. For example,
            // IsIncome 1 with IsOutcome 0 gives ICON_INCOME. A summary item gets a space and
            // ICON_SUMMARY appended, so flags 1, 1, 1 give ICON_INCOME_OUTCOME, a space, then
            // ICON_SUMMARY.
            return "SELECT BI.BudgetItems_ID,\tBI.BudgetItems_UUID, " +
                    "\tBI.Parent_ID, " +
                    "\tBI.BudgetItems_IsParent, " +
                    "\tCASE " +
                        "\t\tWHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1" +
                        "\t\tTHEN "+ICON_INCOME_OUTCOME+
                        "\t\tWHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0" +
                        "\t\tTHEN "+ICON_NONE+
                        "\t\tWHEN BI.BudgetItems_IsIncome = 1 " +
                        "\t\tTHEN "+ICON_INCOME+
                        "\t\tWHEN BI.BudgetItems_IsOutcome = 1" +
                        "\t\tTHEN "+ICON_OUTCOME+
                "\tEND " +
                "   ||"+
                "\tCASE " +
                "\t\tWHEN BI.BudgetItems_IsSummary = 1" +
                "\t\tTHEN ' ' || "+ICON_SUMMARY +
                "\t\tELSE '' " +
                "\tEND " +
                "   AS BudgetItems_Icon, " +
                " \tBI.BudgetItems_Name, " +
                " \tBI.BudgetItems_Code, " +
                " \tBI.BudgetItems_Archived, " +
                " \tBI.BudgetItems_Eliminable, " +
                " \tBI.BudgetItems_IsIncome, " +
                " \tBI.BudgetItems_IsOutcome, " +
                " \tBI.BudgetItems_IsSummary, " +
                " \tBI.BudgetItems_IsHidden, " +
                " \tBI.BudgetTypes_ID" +
                "  FROM BudgetItems BI" +
                " WHERE BI.BudgetItems_ID = " + id;
        }
        return null;
    }


    @Override
    protected void setDefaultValues(DatabaseHelper dbHelper, Node model) {
        // A budget type ID below zero is replaced by the model's default type ID; any non-negative
        // ID is kept.
        if(mBudgetType.getID() < 0)
            mBudgetType.setID((model.getDefaultBudgetType()).getID());
    }

    @Override
    public boolean isTaggedField(String fieldDBName){
        // Only mCode counts as a tagged field; every other name returns false.
        return fieldDBName.equals("mCode");
    }

    public void setIsSummary(boolean isSummary){
        mIsSummary = isSummary;
    }

    public void setIsIncome(boolean isIncome){
        mIsIncome = isIncome;
    }

    public void setIsOutcome(boolean isOutcome){
        mIsOutcome = isOutcome;
    }

    @Override
    protected boolean hasFlipViewIcon() {
        // Only parent items show the flip-view icon.
        return getIsParent();
    }
    @Override
    protected boolean hasReadOnlyIcon() {
        return true;
    }

    @Override
    protected String getFlexNameIcon(Context context, FlexibleAdapter adapter, boolean parentObject) {
        // Parent rows get no name icon; leaf rows show their own icon.
        if(getIsParent()){
            return null;
        } else {
            return getIcon();
        }
    }
    @Override
    public boolean isEmpty(){
        // Hidden items report themselves as empty, so isEmpty follows the hidden flag and not the
        // name or children.
        return mIsHidden;
    }
    @Override
    protected boolean isArchivable(){
        return true;
    }

    public long getBudgetTypeId(DatabaseHelper dbHelper) {
        long result = 0;
        // Reads the type column from the database instead of mBudgetType, so the result matches
        // the saved row. It returns 0 when the row is missing or the cursor is null.
        String select =
                "SELECT T.BudgetTypes_ID" +
                        " FROM " + mTableName + " T" +
                        "\t WHERE " +mIdFieldName+ " = " + getID();

        Cursor c = getCursor(dbHelper, select, new String[]{});
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getLong(0);

            }
            // закрываем курсор
            c.close();
            // The database is closed only when a cursor was obtained.
            closeDatabase(dbHelper);
        }

        return result;
    }
    @Override
    public int getTypeTitleId() {
        return R.string.bz_budget_item;
    }

}
