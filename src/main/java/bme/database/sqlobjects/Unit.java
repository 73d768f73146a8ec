/*
 * Unit is a tree-structured, archivable record in the Units table that adds a budget type
 * reference and a hidden flag to its superclass. It maps these fields to columns and lists which
 * fields the single-object and multi-object edit forms show. It builds the by-ID select query and
 * takes the exchange node's default budget type when none is set. Its name field autocompletes
 * from a contacts adapter, which needs the READ_CONTACTS permission. Parents are created as Unit
 * objects without nested objects, and children as a Units collection.
 */
package bme.database.sqlobjects;

import android.Manifest;
import android.content.Context;
import android.database.MatrixCursor;

import androidx.cursoradapter.widget.CursorAdapter;

import biz.velrilix.budgetlib.R;

import bme.content.adapters.ContactListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlbase.BZTreeObjects;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class Unit extends BudgetTypableObject {

    /**
     * Serialized to XML as a named object and stored in BudgetTypes_ID. It stays null after
     * construction with doInitNested false until initNestedObjectsOnDemand creates it.
     */
    @Element(required = false, type = XMLNamedObject.class)
    private BudgetType mBudgetType;

    /**
     * Stored in Units_IsHidden and set to false by every constructor. It is a Boolean object, and
     * isEmpty unboxes it directly.
     */
    @Element(required = false)
    private Boolean mIsHidden;

    // Constructors
    public Unit() {
        setTableName("Units");

        mBudgetType = new BudgetType();
        mIsHidden = false;
    }

    /**
     * With doInitNested false no BudgetType is created, leaving mBudgetType null until
     * initNestedObjectsOnDemand runs. instaniateParent uses this form.
     */
    public Unit(boolean doInitNested) {
        super(doInitNested);
        setTableName("Units");

        if (doInitNested) {
            mBudgetType = new BudgetType();
        }
        mIsHidden = false;
    }

    /**
     * The parent is set through setFieldValue by field name. The budget type is kept exactly as
     * passed, including null.
     */
    public Unit(String name, BZTreeObject parent, BudgetType budgetType) {
        super(name);
        setTableName("Units");
        setFieldValue("mParent", parent);

        mBudgetType = budgetType;

        mIsHidden = false;
    }

    /**
     * Runs the superclass setup first, then creates an empty BudgetType only if none exists yet.
     */
    @Override
    protected void initNestedObjectsOnDemand() {
        super.initNestedObjectsOnDemand();

        if (mBudgetType == null) {
            mBudgetType = new BudgetType();
        }
    }

    // Getters, setters
    public BudgetType getBudgetType() {
        return mBudgetType;
    }

    // DB
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> result) {
        super.initDBFieldsMap(result);

        result.put("mBudgetType", "BudgetTypes_ID");
        result.put("mIsHidden", "Units_IsHidden");
    }

    @Override
    protected void initFields(Context context, String type, LinkedHashMap<String, String> fields) {
        super.initFields(context, type, fields);

        // LinkedHashMap keeps insertion order, so the edit form lists all seven fields in this
        // order. editObjects shows only parent, budget type, hidden and archived, and leaves out
        // name, code and note. Any other type adds nothing beyond the superclass.
        if (type.equals("edit")) {
            fields.put("mName", context.getString(R.string.name));
            fields.put("mCode", context.getString(R.string.code_sms_key));
            fields.put("mParent", context.getString(R.string.parent));
            fields.put("mBudgetType", context.getString(R.string.bz_budget_type));
            fields.put("mIsHidden", context.getString(R.string.hidden));
            fields.put("mArchived", context.getString(R.string.archived));
            fields.put("mNote", context.getString(R.string.note));
        } else if (type.equals("editObjects")) {
            fields.put("mParent", context.getString(R.string.parent));
            fields.put("mBudgetType", context.getString(R.string.bz_budget_type));
            fields.put("mIsHidden", context.getString(R.string.hidden));
            fields.put("mArchived", context.getString(R.string.archived));
        }

    }

    /**
     * Returns null when no table name is set. Otherwise the id is concatenated into the condition,
     * so for id 7 it reads U.Units_ID = 7.
     */
    @Override
    protected String getSelectQuery(long id) {
        if (!mTableName.isEmpty()) {
            String idName = "Units_ID";

            String query = "SELECT U." + idName + ",\tU.Units_UUID,    U.Parent_ID,    U." +
                    "Units_IsParent,  \tU.Units_Name,  \tU.Units_Code,  " +
                    "\tU.Units_Archived, \tU.Units_IsHidden, \tU.Units_Note, \tU.BudgetTypes_ID  " +
                    "FROM Units U  WHERE U." + idName + " = " + id;

            return query;
        }

        return null;
    }

    @Override
    protected void setDefaultValues(DatabaseHelper database, Node node) {
        // A negative ID counts as unset, and only then is the node's default budget type ID copied
        // in; a budget type that is already chosen is kept. mBudgetType must be non-null here.
        if (mBudgetType.getID() < 0)
            mBudgetType.setID(node.getDefaultBudgetType().getID());
    }

    @Override
    public boolean isTaggedField(String name) {
        // Only the code field is tagged.
        return (name.equals("mCode"));
    }

    @Override
    public boolean isAutoCompleteField(String name) {
        return (name.equals("mName")) ? true : super.isAutoCompleteField(name);
    }

    @Override
    public String getAutoCompleteFieldRequiredPermission(String name) {
        // Only the name field reports a permission, READ_CONTACTS, matching its contact-backed
        // adapter; every other field gets null.
        return (name.equals("mName")) ? Manifest.permission.READ_CONTACTS : null;
    }

    @Override
    public CursorAdapter getAutoCompleteAdapterForField(Context context, String dataName) {
        CursorAdapter adapter;
        // The name field gets a contact adapter built over a two-column (_id, name) cursor. Every
        // other field uses the superclass adapter.
        if (dataName.equals("mName")) {
            // Start with an empty cursor; the adapter supplies contact rows
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
            adapter = new ContactListAdapter(context, cursor, true);
        } else
            adapter = super.getAutoCompleteAdapterForField(context, dataName);

        return adapter;
    }

    /**
     * A unit counts as empty exactly when it is hidden, regardless of whether its fields are
     * blank.
     */
    @Override
    public boolean isEmpty() {
        return mIsHidden;
    }

    @Override
    protected BZTreeObject instaniateParent() {
        // Built with doInitNested false, so the parent's budget type stays null until it is
        // needed.
        return new Unit(false);
    }

    @Override
    protected BZTreeObjects instaniateChildren() {
        return new Units();
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_unit;
    }

    @Override
    protected boolean isArchivable() {
        return true;
    }
}
