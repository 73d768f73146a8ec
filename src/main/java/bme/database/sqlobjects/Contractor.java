/*
 * Models one contractor as a tree node carrying a budget type, default references (project, income
 * and outcome budget items, income and outcome units, location) and a hidden flag. Each reference
 * is an optional XML element and is mapped to a foreign-key column by initDBFieldsMap. The
 * constructors, or initNestedObjectsOnDemand for the lazy form, make sure the nested objects exist
 * before their IDs are read. initFields and initSections describe the editable fields and their
 * sections, improveParentFilters orders the budget item pickers, and setDefaultValues fills unset
 * IDs from an exchange Node. The list summary comes from getLocationName, which runs its own
 * query.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlbase.BZTreeObjects;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLCodedObject;
import bme.database.xmlbase.XMLNamedObject;
import bme.ui.view.BZFixedIcons;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class Contractor extends BudgetTypableObject {

	/**
	 * The budget type is written as a named XML element, while the default references below are
	 * coded elements; all use required = false, so XML lacking any of them still loads.
	 */
	@Element(type = XMLNamedObject.class, required = false)
	private BudgetType mBudgetType;

	@Element(type = XMLCodedObject.class, required = false)
	private Project mDefaultProject;

	@Element(type = XMLCodedObject.class, required = false)
	private BudgetItem mDefaultIncomeBudgetItem;
	@Element(type = XMLCodedObject.class, required = false)
	private BudgetItem mDefaultOutcomeBudgetItem;

	@Element(type = XMLCodedObject.class, required = false)
	private Unit mDefaultOutcomeUnit;
	@Element(type = XMLCodedObject.class, required = false)
	private Unit mDefaultIncomeUnit;

	@Element(type = XMLCodedObject.class, required = false)
	private Location mDefaultLocation;

	/**
	 * Stored in the Contractors_IsHidden column and returned by isEmpty; every constructor starts
	 * it at false.
	 */
	@Element(required = false)
	private Boolean mIsHidden;

	/**
	 * Creates an empty nested object for every reference, so getters and setDefaultValues can call
	 * getID on them without a null check.
	 */
	public Contractor() {
		setTableName(Contractors.class.getSimpleName());
		mBudgetType = new BudgetType();

		mDefaultProject = new Project();

		mDefaultIncomeBudgetItem = new BudgetItem();
		mDefaultOutcomeBudgetItem = new BudgetItem();

		mDefaultOutcomeUnit = new Unit();
		mDefaultIncomeUnit = new Unit();

		mDefaultLocation = new Location();

		mIsHidden = false;
	}

	/**
	 * With instantiateNested false the reference fields stay null until initNestedObjectsOnDemand
	 * creates them; instaniateParent uses this form for its parent object, while mIsHidden is set
	 * either way.
	 */
	public Contractor(boolean instantiateNested) {
		super(instantiateNested);
		setTableName(Contractors.class.getSimpleName());

		if (instantiateNested) {
			mBudgetType = new BudgetType();

			mDefaultProject = new Project();

			mDefaultIncomeBudgetItem = new BudgetItem();
			mDefaultOutcomeBudgetItem = new BudgetItem();

			mDefaultOutcomeUnit = new Unit();
			mDefaultIncomeUnit = new Unit();

			mDefaultLocation = new Location();
		}

		mIsHidden = false;
	}

	@Override
	protected void initNestedObjectsOnDemand() {
		super.initNestedObjectsOnDemand();
		if (mBudgetType == null)
			mBudgetType = new BudgetType();
		if (mDefaultProject == null)
			mDefaultProject = new Project();
		if (mDefaultIncomeBudgetItem == null)
			mDefaultIncomeBudgetItem = new BudgetItem();
		if (mDefaultOutcomeBudgetItem == null)
			mDefaultOutcomeBudgetItem = new BudgetItem();
		if (mDefaultOutcomeUnit == null)
			mDefaultOutcomeUnit = new Unit();
		if (mDefaultIncomeUnit == null)
			mDefaultIncomeUnit = new Unit();
		if (mDefaultLocation == null)
			mDefaultLocation = new Location();
	}

	public Contractor(String name) {
		super(name);
		setTableName(Contractors.class.getSimpleName());

		mBudgetType = new BudgetType();

		mDefaultProject = new Project();

		mDefaultIncomeBudgetItem = new BudgetItem();
		mDefaultOutcomeBudgetItem = new BudgetItem();

		mDefaultOutcomeUnit = new Unit();
		mDefaultIncomeUnit = new Unit();

		mDefaultLocation = new Location();

		mIsHidden = false;
	}

	/**
	 * Keeps the caller's budget type, project and budget items as given, but units and location
	 * always start as fresh empty objects.
	 */
	public Contractor(String name, BudgetType budgetType, Project defaultProject,
			BudgetItem defaultIncomeBudgetItem, BudgetItem defaultOutcomeBudgetItem) {
		super(name);
		setTableName(Contractors.class.getSimpleName());

		mBudgetType = budgetType;

		mDefaultProject = defaultProject;

		mDefaultIncomeBudgetItem = defaultIncomeBudgetItem;
		mDefaultOutcomeBudgetItem = defaultOutcomeBudgetItem;

		mDefaultOutcomeUnit = new Unit();
		mDefaultIncomeUnit = new Unit();

		mDefaultLocation = new Location();

		mIsHidden = false;
	}

	public BudgetType getBudgetType() {
		return mBudgetType;
	}

	public Project getDefaultProject() {
		return mDefaultProject;
	}

	public BudgetItem getDefaultIncomeBudgetItem() {
		return mDefaultIncomeBudgetItem;
	}

	public BudgetItem getDefaultOutcomeBudgetItem() {
		return mDefaultOutcomeBudgetItem;
	}

	public void setDefaultOutcomeBudgetItem(
			BudgetItem defaultOutcomeBudgetItem) {
		mDefaultOutcomeBudgetItem = defaultOutcomeBudgetItem;
	}

	public Unit getDefaultOutcomeUnit() {
		return mDefaultOutcomeUnit;
	}

	public Unit getDefaultIncomeUnit() {
		return mDefaultIncomeUnit;
	}

	public Location getDefaultLocation() {
		return mDefaultLocation;
	}

	public void setDefaultOutcomeUnit(Unit defaultUnit) {
		mDefaultOutcomeUnit = defaultUnit;
	}

	public void setDefaultLocation(Location defaultLocation) {
		mDefaultLocation = defaultLocation;
	}

	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) {
		super.initDBFieldsMap(fieldsMap);
		fieldsMap.put("mBudgetType", "BudgetTypes_ID");
		fieldsMap.put("mDefaultProject", "DefaultProjects_ID");
		fieldsMap.put("mDefaultIncomeBudgetItem", "DefaultIncomeBudgetItems_ID");
		fieldsMap.put("mDefaultOutcomeBudgetItem", "DefaultOutcomeBudgetItems_ID");

		fieldsMap.put("mDefaultOutcomeUnit", "DefaultOutcomeUnits_ID");
		fieldsMap.put("mDefaultIncomeUnit", "DefaultIncomeUnits_ID");

		fieldsMap.put("mDefaultLocation", "DefaultLocations_ID");

		fieldsMap.put("mIsHidden", Contractors.class.getSimpleName() + "_IsHidden");
	}

	@Override
	protected void initFields(Context context, String activity, LinkedHashMap<String, String> fieldsDictionary) {
		super.initFields(context, activity, fieldsDictionary);
		if (activity.equals("edit")) {
			// Set fields
			fieldsDictionary.put("mName", context.getString(R.string.name));
			fieldsDictionary.put("mCode", context.getString(R.string.code_sms_key));
			fieldsDictionary.put("mParent", context.getString(R.string.parent));
			fieldsDictionary.put("mBudgetType", context.getString(R.string.bz_budget_type));
			fieldsDictionary.put("mDefaultProject", context.getString(R.string.bz_project));
			fieldsDictionary.put("mDefaultLocation", context.getString(R.string.bz_location));
			fieldsDictionary.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
			fieldsDictionary.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));
			fieldsDictionary.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
			fieldsDictionary.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));
			fieldsDictionary.put("mIsHidden", context.getString(R.string.hidden));
			fieldsDictionary.put("mArchived", context.getString(R.string.archived));
			fieldsDictionary.put("mNote", context.getString(R.string.note));
		} else if (activity.equals("editObjects")) {
			// Set fields
			fieldsDictionary.put("mParent", context.getString(R.string.parent));
			fieldsDictionary.put("mBudgetType", context.getString(R.string.bz_budget_type));
			fieldsDictionary.put("mIsHidden", context.getString(R.string.hidden));
			fieldsDictionary.put("mArchived", context.getString(R.string.archived));

			// Set fields
			fieldsDictionary.put("mDefaultProject", context.getString(R.string.bz_project));
			fieldsDictionary.put("mDefaultLocation", context.getString(R.string.bz_location));
			fieldsDictionary.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
			fieldsDictionary.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));
			fieldsDictionary.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
			fieldsDictionary.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));
		}
	}

	@Override
	protected void initSections(Context context, String activity, LinkedHashMap<String, String> fieldsDictionary) {
		fieldsDictionary.put("mDefaultProject", context.getString(R.string.section_default_values));
		fieldsDictionary.put("mDefaultOutcomeBudgetItem", context.getString(R.string.section_default_values_outcome));
		fieldsDictionary.put("mDefaultIncomeBudgetItem", context.getString(R.string.section_default_values_income));
	}

	@Override
	protected String getSelectQuery(long id) {
		String result = null;
		if (!mTableName.isEmpty()) {
			result = "SELECT CS.Contractors_ID, \t" +
					"CS.Contractors_UUID, "
					+ "  CS.Parent_ID, "
					+ "   CS.Contractors_IsParent,  \t"
					+ "CS.Contractors_Name, \t"
					+ "CS.Contractors_Code, \t"
					+ "CS.Contractors_Archived, \t"
					+ "CS.Contractors_IsHidden, \t"
					+ "CS.BudgetTypes_ID, \t"
					+ "CS.DefaultProjects_ID,\t"
					+ "CS.DefaultLocations_ID,\t"

					+ "CS.DefaultIncomeBudgetItems_ID,\t"
					+ "CS.DefaultOutcomeBudgetItems_ID,\t"

					+ "CS.DefaultIncomeUnits_ID,\t"
					+ "CS.DefaultOutcomeUnits_ID, \t"
					+ "CS.Contractors_Note \t" +

					"FROM Contractors CS " +

					"WHERE CS.Contractors_ID = " + id;
		}
		return result;
	}

	@Override
	protected BZFilters improveParentFilters(DatabaseHelper databaseHelper, String fieldName, BZFilters filter) {
		BZFilters result = super.improveParentFilters(databaseHelper, fieldName, filter);
		// Order budget items by their correspondent types
		if (fieldName.equals("mDefaultIncomeBudgetItem")) {
			// Scores each item so the matching kind comes first. For income: income-only gives
			// 1*2-0 = 2, both flags give 2-1 = 1, neither gives 0, outcome-only gives 0-1 = -1,
			// sorted descending. The outcome order below mirrors this, putting outcome-only items
			// at 2 and income-only at -1.
			result.setCustomOrder("BudgetItems_IsIncome * 2 - "
					+ "BI.BudgetItems_IsOutcome DESC");
		}
		if (fieldName.equals("mDefaultOutcomeBudgetItem")) {
			result.setCustomOrder("- BudgetItems_IsIncome + "
					+ "BI.BudgetItems_IsOutcome * 2 DESC");
		}
		return result;
	}

	@Override
	protected void setDefaultValues(DatabaseHelper databaseHelper, Node node) {
		if (mBudgetType.getID() < 0)
			mBudgetType.setID(node.getDefaultBudgetType().getID());
		if (mDefaultProject.getID() < 0)
			mDefaultProject.setID(node.getDefaultProject().getID());
		if (mDefaultIncomeBudgetItem.getID() < 0)
			mDefaultIncomeBudgetItem.setID(node.getDefaultIncomeBudgetItem().getID());
		if (mDefaultOutcomeBudgetItem.getID() < 0)
			mDefaultOutcomeBudgetItem.setID(node.getDefaultOutcomeBudgetItem().getID());

		if (mDefaultOutcomeUnit.getID() < 0)
			mDefaultOutcomeUnit.setID(node.getDefaultOutcomeUnit().getID());
		if (mDefaultIncomeUnit.getID() < 0)
			mDefaultIncomeUnit.setID(node.getDefaultIncomeUnit().getID());

		if (mDefaultLocation.getID() < 0)
			mDefaultLocation.setID(node.getDefaultLocation().getID());
	}

	@Override
	public boolean isTaggedField(String fieldName) {
		// Only the code field counts as tagged.
		return fieldName.equals("mCode");
	}

	/**
	 * A hidden contractor is treated as empty.
	 */
	@Override
	public boolean isEmpty() {
		return mIsHidden;
	}

	@Override
	protected BZTreeObject instaniateParent() {
		// Uses the constructor that skips nested objects for the parent.
		return new Contractor(false);
	}

	@Override
	protected BZTreeObjects instaniateChildren() {
		return new Contractors();
	}

	public String getLocationName(Context context) {
		String result = "";
		// The CASE turns a hidden location into an empty name, so hidden locations show nothing.
		// The result is also empty when no row joins, such as a default location ID with no
		// matching location, or when the cursor is null.
		final String query = "SELECT  CASE" +
				"\tWHEN L.Locations_IsHidden = 1" +
				"\tTHEN '' " +
				"\tELSE L.Locations_Name END AS Locations_Name " +

				"FROM Locations L " +
				"     JOIN Contractors CS ON CS.DefaultLocations_ID = L.Locations_ID " +
				"WHERE CS.Contractors_ID = " + getID();
		Cursor cursor = getCursor(context, query, new String[] {});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first row is read; the join on the contractor ID yields at most one
				// location per contractor.
				result = cursor.getString(0);
			}
			cursor.close();
			closeDatabase(context);
		}
		return result;
	}

	@Override
	protected String getFlexSummaryIcon(Context context, FlexibleAdapter mAdapter) {
		// Pairs the fixed location icon with the default location name from getFlexSummary.
		return BZFixedIcons.Locations;
	}

	@Override
	protected String getFlexSummary(Context context, FlexibleAdapter mAdapter) {
		// Each call runs the getLocationName query, opening and closing the database once per
		// summary.
		return getLocationName(context);
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_contractor;
	}

	@Override
	protected boolean isArchivable() {
		// Archivable, matching the Contractors_Archived column the list query sorts on.
		return true;
	}

}
