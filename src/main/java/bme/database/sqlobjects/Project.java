/*
 * Represents one project row in the Projects tree and adds a budget type reference and a hidden
 * flag to the inherited tree fields. initDBFieldsMap ties these members to columns, initFields
 * picks labelled editor fields per mode, and getSelectQuery loads one row by ID. Most constructors
 * create the budget type eagerly, or initNestedObjectsOnDemand creates it later. setDefaultValues
 * fills it from the default node when no valid ID is set. Parents are made with Project(false) and
 * children with Projects.
 */
package bme.database.sqlobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlbase.BZTreeObjects;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

// Проект
public class Project extends BudgetTypableObject {
	// Основной тип бюджетирования
	@Element(required = false, type = XMLNamedObject.class)
	private BudgetType mBudgetType;
	
	//Вспомогательные свойства
	@Element(name = "mIsHidden", required = false)
	private Boolean mIsHidden = false;
	
	// Инициализация объекта
	public Project() {
		super();
		setTableName("Projects");
		mBudgetType = new BudgetType();
		mIsHidden = false;
	}
	
	/**
	 * When initParent is false the budget type stays null. instaniateParent uses this form, and
	 * initNestedObjectsOnDemand creates the budget type later if needed.
	 */
	public Project(boolean initParent) {
		super(initParent);
		setTableName("Projects");
		if (initParent) {
			mBudgetType = new BudgetType();
		}
		mIsHidden = false;
	}
	
	public Project(String name) {
		super(name);
		setTableName("Projects");
		mBudgetType = new BudgetType();
		mIsHidden = false;
	}
	
	/**
	 * The parent is assigned through setFieldValue by member name. budgetType is stored as given,
	 * and a null one is replaced with a new BudgetType on demand.
	 */
	public Project(String name, BZTreeObject parentItem, BudgetType budgetType) {
		super(name);
		setTableName("Projects");
		setFieldValue("mParent", parentItem);
		mBudgetType = budgetType;
		mIsHidden = false;
	}
		
	// Ленивая инициализация зависимых объектов
	@Override
	protected void initNestedObjectsOnDemand() {
		super.initNestedObjectsOnDemand();
		if (mBudgetType == null) {
			mBudgetType = new BudgetType();
		}
	}
	
	// Поля
	public BudgetType getBudgetType() {
		return mBudgetType;
	}
	
	// Приватные методы
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fields) {
		super.initDBFieldsMap(fields);
		fields.put("mBudgetType", "BudgetTypes_ID");
		fields.put("mIsHidden", "Projects_IsHidden");
	}
	
	@Override
	protected void initFields(Context context, String mode, LinkedHashMap<String, String> fields) {
		super.initFields(context, mode, fields);
		// 'edit' shows the full form. 'editObjects' leaves out name, code and note and keeps
		// parent, budget type and the two flags. Other modes add nothing beyond super.
		if (mode.equals("edit")) {
			fields.put("mName", context.getString(R.string.name));
			fields.put("mCode", context.getString(R.string.code_sms_key));
			fields.put("mParent", context.getString(R.string.parent));
			fields.put("mBudgetType", context.getString(R.string.bz_budget_type));
			fields.put("mIsHidden", context.getString(R.string.hidden));
			fields.put("mArchived", context.getString(R.string.archived));
			fields.put("mNote", context.getString(R.string.note));
		} else if (mode.equals("editObjects")) {
			fields.put("mParent", context.getString(R.string.parent));
			fields.put("mBudgetType", context.getString(R.string.bz_budget_type));
			fields.put("mIsHidden", context.getString(R.string.hidden));
			fields.put("mArchived", context.getString(R.string.archived));
		} 
	}
	
	@Override
	protected String getSelectQuery(long id) {
		// Without a table name there is nothing to query, so null is returned. The ID is
		// concatenated directly: id 42 ends the query with 'WHERE P.Projects_ID = 42'.
		if (mTableName.isEmpty()) {
			return null;
		}
		
		return 
			"SELECT P.Projects_ID, " + 
			"  P.Projects_UUID, " +
			" 	P.Parent_ID,  " +
			"	P.Projects_IsParent,  " +
			"	P.Projects_Name,  " +
			"	P.Projects_Code,  " +
			"	P.Projects_Archived, " +
			"	P.Projects_IsHidden, " +
			"	P.Projects_Note, " +
			"	P.BudgetTypes_ID  " +
			" FROM Projects P  " +
			" WHERE P.Projects_ID = " + String.valueOf(id);
	}
	
	@Override
	protected void setDefaultValues(DatabaseHelper databaseHelper, Node defaultNode) {
		// A negative ID means no budget type was chosen, so the default node's budget type ID is
		// copied. mBudgetType must be non-null at this point.
		if (mBudgetType.getID() < 0) {
			mBudgetType.setID(defaultNode.getDefaultBudgetType().getID());
		}
	}
	
	@Override
	public boolean isTaggedField(String fieldName) {
		if (fieldName.equals("mCode")) 
			return true;
		
		return false;
	}
	
	/**
	 * Emptiness is reported as the hidden flag, so callers of isEmpty treat hidden projects as
	 * empty.
	 */
	@Override
	public boolean isEmpty() {
		return mIsHidden;
	}
	
	@Override
	protected boolean isArchivable() {
		return true;
	}
	
	@Override
    public int getTypeTitleId() {
        return R.string.bz_project;
    }
	
	@Override
	protected BZTreeObject instaniateParent() {
		// The parent instance is built without its own budget type object.
		return new Project(false);
	}
	
	@Override
	protected BZTreeObjects instaniateChildren() {
		return new Projects();
	}
}
