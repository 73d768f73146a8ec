/*
 * Models one row of the Nodes table: a peer for data exchange with its receive, send and
 * connection settings, a password, permitted and forbidden scopes, and the default objects it
 * uses. The base coded-object machinery drives persistence through hooks defined here.
 * initDBFieldsMap maps fields to columns, getSelectQuery builds the read query,
 * setObjectFromResultSet and the content-value methods handle the time column, and the
 * multi-object hooks store the three table lists as typed rows of ExchangeableTablesNodes. The
 * edit form is configured by initFields, initSections and the field predicates. afterFieldChanged
 * validates the code against the UUID format and against the local node's own code.
 */
package bme.database.sqlexchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.NodeIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.PermanentType;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.ExchangeableTable;
import bme.utils.io.BZProfiles;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class Node extends BZCodedObject {

    /**
     * Type values written to ExchangeableTablesNodes_Type, so one link table holds all three table
     * lists. The value 0 is not used, because getExchangeableTablesNodesType returns 0 for a field
     * that is not a table list.
     */
    public static int NODE_RECEIVE_NEW_TABLES = 1;
    public static int NODE_RECEIVE_MODIFIED_TABLES = 2;
    public static int NODE_RECEIVE_DELETED_TABLES = 3;

    /**
     * Cache for the local node's code, filled on the first call to getLocalNodeCode and never
     * refreshed afterwards in this instance.
     */
    private String mSourceNodeCode;

    /**
     * Not in the DB field map; getContentValues writes it to Nodes_IsLocal, and only when it is
     * true.
     */
    private Boolean mIsLocal;
    private Boolean mReceiveNewData;
    private Boolean mReceiveModifiedData;
    private Boolean mReceiveDeletedData;
    private ExchangeableTable mReceiveNewDataTables;
    private ExchangeableTable mReceiveModifiedDataTables;
    private ExchangeableTable mReceiveDeletedDataTables;
    private String mPassword;
    private Boolean mUseWiFiConnection;
    private Boolean mUseOtherConnection;
    private Boolean mSendData;
    private Scope mPermittedScope;
    private Scope mForbiddenScope;

    private Budget mDefaultBudget;
    private Currency mDefaultCurrency;
    private Account mDefaultAccount;
    private BudgetType mDefaultBudgetType;
    private Contractor mDefaultIncomeContractor;
    private Contractor mDefaultOutcomeContractor;
    private Project mDefaultProject;
    private BudgetItem mDefaultIncomeBudgetItem;
    private BudgetItem mDefaultOutcomeBudgetItem;
    private Unit mDefaultIncomeUnit;
    private Unit mDefaultOutcomeUnit;
    private Location mDefaultLocation;
    private PermanentType mDefaultPermanentType;
    private SMSTune mDefaultSMSTune;

    /**
     * Written to Nodes_Time by the getContentValues overloads and read back in
     * setObjectFromResultSet; it starts as the construction time.
     */
    private Calendar mDateTime;

    /**
     * The chained assignments leave all three receive flags, Wi-Fi use and send enabled, and local
     * and other-connection disabled.
     */
    public Node() {
        super();
        setTableName("Nodes");

        mIsLocal = false;
        mReceiveNewData = true;
        mReceiveModifiedData = mReceiveNewData;
        mReceiveDeletedData = mReceiveModifiedData;
        mReceiveNewDataTables = new ExchangeableTable();
        mReceiveModifiedDataTables = new ExchangeableTable();
        mReceiveDeletedDataTables = new ExchangeableTable();
        mPassword = "";
        mUseWiFiConnection = mReceiveDeletedData;
        mUseOtherConnection = mIsLocal;
        mSendData = mUseWiFiConnection;
        mPermittedScope = new Scope();
        mForbiddenScope = new Scope();

        mDefaultBudget = new Budget();
        mDefaultCurrency = new Currency();
        mDefaultAccount = new Account();
        mDefaultBudgetType = new BudgetType();
        mDefaultIncomeContractor = new Contractor();
        mDefaultOutcomeContractor = new Contractor();
        mDefaultProject = new Project();
        mDefaultIncomeBudgetItem = new BudgetItem();
        mDefaultOutcomeBudgetItem = new BudgetItem();
        mDefaultIncomeUnit = new Unit();
        mDefaultOutcomeUnit = new Unit();
        mDefaultLocation = new Location();
        mDefaultPermanentType = new PermanentType();
        mDefaultSMSTune = new SMSTune();

        mDateTime = Calendar.getInstance();

        setUUID("");
    }

    public Node(String code) {
        super(code);
        setTableName("Nodes");

        mIsLocal = false;
        mReceiveNewData = true;
        mSendData = mReceiveNewData;
        mPermittedScope = new Scope();
        mForbiddenScope = new Scope();
        mDateTime = Calendar.getInstance();
        mPassword = "";
        mUseWiFiConnection = mSendData;
        mUseOtherConnection = mIsLocal;

        setUUID("");
    }

    public Node(int giveAnID, int useless) {
        super();
        setTableName("Nodes");

        mIsLocal = false;
        mReceiveNewData = true;
        mSendData = mReceiveNewData;
        mPassword = "";
        mUseWiFiConnection = mSendData;
        mUseOtherConnection = mIsLocal;

        setUUID("");
    }

    /**
     * UUID.randomUUID().toString() yields 36 lowercase hex-and-hyphen characters in 8-4-4-4-12
     * groups, so a generated code always passes isUUIDCorrect.
     */
    public void generateCode() {
        setCode( UUID.randomUUID().toString() );
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> availableDBFields) {
        // The base call runs first, so inherited mappings are in place before the Node columns are
        // added. mIsLocal and mDateTime are left out of this map; their columns are written
        // directly in getContentValues.
        super.initDBFieldsMap(availableDBFields);

        availableDBFields.put("mReceiveNewData", "Nodes_ReceiveNewData");
        // The three table-list "columns" are aliases of GROUP_CONCAT subqueries in getSelectQuery,
        // not physical Nodes columns. Their rows are saved through the multi-object hooks below.
        availableDBFields.put("mReceiveNewDataTables", "Nodes_ReceiveNewDataTables");
        availableDBFields.put("mReceiveModifiedData", "Nodes_ReceiveModifiedData");
        availableDBFields.put("mReceiveModifiedDataTables", "Nodes_ReceiveModifiedDataTables");
        availableDBFields.put("mReceiveDeletedData", "Nodes_ReceiveDeletedData");
        availableDBFields.put("mReceiveDeletedDataTables", "Nodes_ReceiveDeletedDataTables");
        availableDBFields.put("mPassword", "Nodes_Password");
        availableDBFields.put("mUseWiFiConnection", "Nodes_UseWiFiConnection");
        availableDBFields.put("mUseOtherConnection", "Nodes_UseOtherConnection");
        availableDBFields.put("mSendData", "Nodes_SendData");
        availableDBFields.put("mPermittedScope", "PermittedScopes_ID");
        availableDBFields.put("mForbiddenScope","ForbiddenScopes_ID");

        availableDBFields.put("mDefaultAccount", "DefaultAccounts_ID");
        availableDBFields.put("mDefaultBudgetType", "DefaultBudgetTypes_ID");
        availableDBFields.put("mDefaultBudget", "DefaultBudgets_ID");
        availableDBFields.put("mDefaultCurrency", "DefaultCurrencies_ID");
        availableDBFields.put("mDefaultProject", "DefaultProjects_ID");
        availableDBFields.put("mDefaultIncomeContractor", "DefaultIncomeContractors_ID");
        availableDBFields.put("mDefaultOutcomeContractor", "DefaultOutcomeContractors_ID");
        availableDBFields.put("mDefaultIncomeBudgetItem", "DefaultIncomeBudgetItems_ID");
        availableDBFields.put("mDefaultOutcomeBudgetItem", "DefaultOutcomeBudgetItems_ID");
        availableDBFields.put("mDefaultIncomeUnit", "DefaultIncomeUnits_ID");
        availableDBFields.put("mDefaultOutcomeUnit", "DefaultOutcomeUnits_ID");

        availableDBFields.put("mDefaultPermanentType", "DefaultPermanentTypes_ID");
        availableDBFields.put("mDefaultSMSTune", "DefaultSMSTunes_ID");
        availableDBFields.put("mDefaultLocation", "DefaultLocations_ID");
    }

    @Override
    protected void initFields(Context context, String type, LinkedHashMap<String, String> availableFields) {
        // The map is cleared first, and only the "edit" type refills it, so any other type
        // produces an empty field list. LinkedHashMap keeps insertion order, so reordering these
        // puts changes the order in which the fields are iterated.
        availableFields.clear();
        if (type.equals("edit")){
            availableFields.put("mName", context.getString(R.string.name));
            availableFields.put("mCode", context.getString(R.string.bz_node_code));
            availableFields.put("mSendData", context.getString(R.string.bz_node_send_data));
            availableFields.put("mPermittedScope", context.getString(R.string.bz_node_permitted_scope));
            availableFields.put("mForbiddenScope", context.getString(R.string.bz_node_forbidden_scope));
            availableFields.put("mReceiveNewData", context.getString(R.string.bz_node_receive_new_data));
            availableFields.put("mReceiveNewDataTables", context.getString(R.string.bz_node_receive_data_tables));
            availableFields.put("mReceiveModifiedData", context.getString(R.string.bz_node_receive_modified_data));
            availableFields.put("mReceiveModifiedDataTables", context.getString(R.string.bz_node_receive_data_tables));
            availableFields.put("mReceiveDeletedData", context.getString(R.string.bz_node_receive_deleted_data));
            availableFields.put("mReceiveDeletedDataTables", context.getString(R.string.bz_node_receive_data_tables));
            availableFields.put("mPassword", context.getString(R.string.bz_node_password));
            availableFields.put("mUseWiFiConnection", context.getString(R.string.bz_node_use_wifi_connection));
            availableFields.put("mUseOtherConnection", context.getString(R.string.bz_node_use_other_connection));

            availableFields.put("mDefaultBudgetType", context.getString(R.string.bz_budget_type));
            availableFields.put("mDefaultBudget", context.getString(R.string.bz_budget));
            availableFields.put("mDefaultAccount", context.getString(R.string.bz_account));
            availableFields.put("mDefaultCurrency", context.getString(R.string.bz_currency));
            availableFields.put("mDefaultPermanentType", context.getString(R.string.bz_permanent_type));
            availableFields.put("mDefaultSMSTune", context.getString(R.string.bz_sms_tune));
            availableFields.put("mDefaultProject", context.getString(R.string.bz_project));
            availableFields.put("mDefaultLocation", context.getString(R.string.bz_location));
            availableFields.put("mDefaultOutcomeBudgetItem", context.getString(R.string.bz_budget_item));
            availableFields.put("mDefaultOutcomeContractor", context.getString(R.string.bz_contractor));
            availableFields.put("mDefaultOutcomeUnit", context.getString(R.string.bz_unit));
            availableFields.put("mDefaultIncomeBudgetItem", context.getString(R.string.bz_budget_item));
            availableFields.put("mDefaultIncomeContractor", context.getString(R.string.bz_contractor));
            availableFields.put("mDefaultIncomeUnit", context.getString(R.string.bz_unit));
        }
    }

    @Override
    protected void initSections(Context context, String type, LinkedHashMap<String, String> availableSections) {
        // Unlike initFields, this neither clears the map nor checks the type. The section titles
        // are keyed by the field names mReceiveNewData, mPassword, mDefaultBudgetType and the two
        // outcome and income budget items.
        availableSections.put("mReceiveNewData", context.getString(R.string.bz_node_receive_data_section));
        availableSections.put("mPassword", context.getString(R.string.bz_node_transfer_section));
        availableSections.put("mDefaultBudgetType", context.getString(R.string.section_default_values));
        availableSections.put("mDefaultOutcomeBudgetItem", context.getString(R.string.section_default_values_outcome));
        availableSections.put("mDefaultIncomeBudgetItem", context.getString(R.string.section_default_values_income));
    }

    @Override
    public boolean isPasswordField(String fieldName){
        return fieldName.equals("mPassword");
    }

    @Override
    public boolean isMultiObjectField(String fieldName){
        // Only the three table-list fields hold several objects. For these, the save path goes
        // through saveMultiObjectBeforeDelete and saveMultiObjectBeforeInsert.
        return fieldName.equals("mReceiveNewDataTables")
                || fieldName.equals("mReceiveModifiedDataTables")
                || fieldName.equals("mReceiveDeletedDataTables");
    }

    @Override
    public boolean isUnavailableField(int formMode, String fieldName){
        // In form mode 1, all six receive-related fields (the flags and their table lists) are
        // reported unavailable. Every other mode, and every other field, returns false.
        if (formMode == 1) {
            if (fieldName.equals("mReceiveNewData")
                    || fieldName.equals("mReceiveNewDataTables")
                    || fieldName.equals("mReceiveModifiedData")
                    || fieldName.equals("mReceiveModifiedDataTables")
                    || fieldName.equals("mReceiveDeletedData")
                    || fieldName.equals("mReceiveDeletedDataTables")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getSelectQuery(long objectId) {
        if (mTableName != "") {
            // Each subquery concatenates the table names linked to this node for one type
            // constant. SQLite's GROUP_CONCAT joins them with commas and returns NULL when the
            // node has no rows of that type. The objectId is concatenated straight into the WHERE
            // clause.
            return  "SELECT N.Nodes_ID, "
                    +"      N.Nodes_Code, "
                    +"      N.Nodes_Name, "
                    +"      N.Nodes_Time, "
                    +"      N.Nodes_ReceiveNewData, "
                    +"      N.Nodes_ReceiveModifiedData, "
                    +"      N.Nodes_ReceiveDeletedData, "
                    +"\t\tN.Nodes_Password, "
                    +" \t\tN.Nodes_UseWiFiConnection, "
                    +"\t\tN.Nodes_UseOtherConnection, "
                    +"( SELECT GROUP_CONCAT(ETN.ExchangeableTablesNodes_Name) "
                    +"    FROM ExchangeableTablesNodes ETN"
                    +"   WHERE ETN.Nodes_ID = N.Nodes_ID "
                    +"    AND ETN.ExchangeableTablesNodes_Type = " + NODE_RECEIVE_NEW_TABLES + ") AS Nodes_ReceiveNewDataTables, "
                    +" ( SELECT GROUP_CONCAT(ETN.ExchangeableTablesNodes_Name) "
                    +"    FROM ExchangeableTablesNodes ETN"
                    +"   WHERE ETN.Nodes_ID = N.Nodes_ID "
                    +"    AND ETN.ExchangeableTablesNodes_Type = " + NODE_RECEIVE_MODIFIED_TABLES + ") AS Nodes_ReceiveModifiedDataTables, "
                    +" ( SELECT GROUP_CONCAT(ETN.ExchangeableTablesNodes_Name) "
                    +"    FROM ExchangeableTablesNodes ETN"
                    +"   WHERE ETN.Nodes_ID = N.Nodes_ID "
                    +"    AND ETN.ExchangeableTablesNodes_Type = " + NODE_RECEIVE_DELETED_TABLES + ") AS Nodes_ReceiveDeletedDataTables, "
                    +"       N.Nodes_SendData,"
                    +"\t\tN.PermittedScopes_ID, "
                    +"\t\tN.ForbiddenScopes_ID, "
                    +" \t\tN.DefaultBudgets_ID, "
                    +" \t\tN.DefaultCurrencies_ID, "
                    +" \t\tN.DefaultAccounts_ID, "
                    +" \t\tN.DefaultBudgetTypes_ID, "
                    +" \t\tN.DefaultProjects_ID, "
                    +" \t\tN.DefaultLocations_ID, "
                    +" \t\tN.DefaultIncomeContractors_ID, "
                    +" \t\tN.DefaultOutcomeContractors_ID, "
                    +" \t\tN.DefaultIncomeBudgetItems_ID, "
                    +" \t\tN.DefaultOutcomeBudgetItems_ID, "
                    +"\t\tN.DefaultIncomeUnits_ID, "
                    +" \t\tN.DefaultOutcomeUnits_ID, "
                    +"\t\tN.DefaultPermanentTypes_ID,"
                    +"\t\tN.DefaultSMSTunes_ID "
                    +" FROM Nodes N "
                    +" WHERE N.Nodes_ID = " + objectId;
        }
        return null;
    }

    public Boolean getReceiveNewData() {
        return mReceiveNewData;
    }

    public Boolean getReceiveModifiedData() {
        return mReceiveModifiedData;
    }

    public Boolean getReceiveDeletedData() {
        return mReceiveDeletedData;
    }

    public Boolean getSendData() {
        return mSendData;
    }

    public Scope getPermittedScope() {
        return mPermittedScope;
    }

    public Scope getForbiddenScope() {
        return mForbiddenScope;
    }

    public boolean getIsLocal() {
        return mIsLocal;
    }

    public void setIsLocal(boolean isLocal) {
        mIsLocal = isLocal;
    }


    @Override
    protected void getContentValues(ContentValues values) {
        super.getContentValues(values);

        // Nodes_IsLocal is only ever set to true here; a false value is never written by this
        // method.
        if (mIsLocal == true) {
            values.put("Nodes_IsLocal", mIsLocal);
        }

        // Produces fourteen zero-padded digits, year through seconds. Locale.US keeps the digits
        // ASCII whatever the device locale is.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        values.put("Nodes_Time", dateTimeFormat.format(mDateTime.getTime()));
    }

    @Override
    protected void getContentValues(ContentValues values, ArrayList<String> modifiedFields){
        super.getContentValues(values, modifiedFields);

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The time is written only when mDateTime is listed among the modified fields or when the
        // object reports all fields modified. Otherwise a partial update leaves Nodes_Time
        // untouched.
        if (modifiedFields.indexOf("mDateTime") != -1 || isAllFieldsModified()) {
            values.put("Nodes_Time", dateTimeFormat.format(mDateTime.getTime()));
        }
    }

    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new NodeIndexes();
    }

    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes indexes){
        super.setCacheForColumnsIndexes(cursor, indexes);

        // The lookup runs once per indexes object. Later cursors reuse the cached position.
        // Cursor.getColumnIndex returns -1 for a missing column, which setObjectFromResultSet
        // checks.
        if (!indexes.getInitialized()) {
            NodeIndexes inds = (NodeIndexes)indexes;
            inds.Time = cursor.getColumnIndex("Nodes_Time");
        }
    }

    @Override
    public void setObjectFromResultSet(Cursor cursor, DatabaseHelper database, Boolean isNested) {
        super.setObjectFromResultSet(cursor, database, isNested);

        NodeIndexes inds = ((NodeIndexes)getCursorColumnsIndexes());

        // When Nodes_Time is absent from the cursor (index -1), mDateTime keeps its current value.
        if (inds.Time >= 0) {
            String dateTimeStr = cursor.getString(inds.Time);

            // If parsing fails, the stack trace is printed and the fallback new Date() stands, so
            // mDateTime becomes the current time rather than failing the load. The parse format
            // comes from the database helper, not the format used for writing.
            Date dateTime = new Date();
            SimpleDateFormat dateFormat = database.getDatabaseDateTimeFormat();
            try {
                dateTime = dateFormat.parse(dateTimeStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mDateTime.setTime(dateTime);
        }
    }

    private int getExchangeableTablesNodesType(String fieldName) {
        // Maps a table-list field name to its type constant, for example
        // "mReceiveModifiedDataTables" to 2. Any other name gives 0, which both save hooks treat
        // as "leave unchanged".
        int result = 0;
        if (fieldName.equals("mReceiveNewDataTables")) result = NODE_RECEIVE_NEW_TABLES;
        else if (fieldName.equals("mReceiveModifiedDataTables")) result = NODE_RECEIVE_MODIFIED_TABLES;
        else if (fieldName.equals("mReceiveDeletedDataTables")) result = NODE_RECEIVE_DELETED_TABLES;

        return result;
    }

    @Override
    protected String saveMultiObjectBeforeDelete(String fieldName, String whereString) {
        int tableType = getExchangeableTablesNodesType(fieldName);
        if (tableType != 0) {
            // All three lists share ExchangeableTablesNodes. Without this type filter, clearing
            // one list's rows with a where clause that matches only the node would also remove the
            // rows of the other two lists.
            whereString += " AND ExchangeableTablesNodes_Type = " + String.valueOf(tableType);
        }
        return whereString;
    }

    @Override
    protected void saveMultiObjectBeforeInsert(String fieldName, BZObject obj, String multiObjectTableName, ContentValues values) {
        int tableType = getExchangeableTablesNodesType(fieldName);
        if (tableType != 0) {
            // Each inserted link row records which list it belongs to and the table name. These
            // are exactly the columns the getSelectQuery subqueries filter on and concatenate.
            values.put("ExchangeableTablesNodes_Type", tableType);
            values.put("ExchangeableTablesNodes_Name", multiObjectTableName);
        }
    }

    public Account getDefaultAccount() {
        return mDefaultAccount;
    }

    public BudgetType getDefaultBudgetType() {
        return mDefaultBudgetType;
    }

    public Project getDefaultProject() {
        return mDefaultProject;
    }

    public Contractor getDefaultIncomeContractor() {
        return mDefaultIncomeContractor;
    }

    public Contractor getDefaultOutcomeContractor() {
        return mDefaultOutcomeContractor;
    }

    public BudgetItem getDefaultIncomeBudgetItem() {
        return mDefaultIncomeBudgetItem;
    }

    public BudgetItem getDefaultOutcomeBudgetItem() {
        return mDefaultOutcomeBudgetItem;
    }

    public Unit getDefaultIncomeUnit() {
        return mDefaultIncomeUnit;
    }

    public Unit getDefaultOutcomeUnit() {
        return mDefaultOutcomeUnit;
    }

    public PermanentType getDefaultPermanentType() {
        return mDefaultPermanentType;
    }


    public ExchangeableTable getReceiveNewDataTables() {
        return mReceiveNewDataTables;
    }

    public ExchangeableTable getReceiveModifiedDataTables() {
        return mReceiveModifiedDataTables;
    }

    public ExchangeableTable getReceiveDeletedDataTables() {
        return mReceiveDeletedDataTables;
    }

    public String getPassword() {
        return mPassword;
    }

    public Boolean getUseWiFiConnection() {
        return mUseWiFiConnection;
    }

    public Boolean getUseOtherConnection() {
        return mUseOtherConnection;
    }

    public Budget getDefaultBudget() {
        return mDefaultBudget;
    }

    public Currency getDefaultCurrency() {
        return mDefaultCurrency;
    }

    public SMSTune getDefaultSMSTune() {
        return mDefaultSMSTune;
    }

    private void setDefaultCurrency(DatabaseHelper database) {
        // Only a profile with a positive ID counts. With no active profile, the current default
        // currency is left as it is.
        Profile activeProfile = BZProfiles.getActiveProfile(database);
        if (activeProfile.getID() > 0) {
            mDefaultCurrency.selectID(database, activeProfile.getCurrency().getID());
        }
    }

    @Override
    public void setDefaultValues(BZEditableAdapter adapter, DatabaseHelper database, BZFilters values){
        // The currency is reset from the profile when no filter set is given, when no
        // mDefaultCurrency filter exists, or when that filter is inactive. Only an active
        // mDefaultCurrency filter keeps the value the base call set.
        super.setDefaultValues(adapter, database, values);
        if (values != null) {
            BZFilter filter = values.getFilter("mDefaultCurrency");
            if (filter != null) {
                if (filter.getActive() == false) {
                    setDefaultCurrency(database);
                }
            } else {
                setDefaultCurrency(database);
            }
        } else {
            setDefaultCurrency(database);
        }
    }

    private String getLocalNodeCode(DatabaseHelper database) {
        // The first call looks up the row with Nodes_IsLocal = 1 and caches its code, so later
        // validations in the same instance do not query the database again.
        if (mSourceNodeCode == null) {
            Node sourceNode = new Node();
            sourceNode.findByCondition(database, "Nodes_IsLocal = 1");
            mSourceNodeCode = sourceNode.getCode();
        }
        return mSourceNodeCode;
    }

    public long getLocalNodeId(DatabaseHelper database) {
        // Returns 0 when no local node exists. The cursor is closed and closeDatabase is called
        // only when a cursor was returned.
        long localNodeId = 0;
        String query = " \t\tSELECT ND.Nodes_ID "
                +"\t\t  FROM Nodes ND "
                +"\t\t WHERE ND.Nodes_IsLocal = 1 "
                +"\t\t LIMIT 1";
        Cursor cursor = getCursor(database, query, new String[0]);
        if ( cursor != null ){
            if (cursor.moveToFirst()) {
                localNodeId = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(database);
        }
        return localNodeId;
    }

    private boolean isUUIDCorrect(String uuidString){
        // Null and empty strings are rejected before the regex runs.
        if (uuidString == null || uuidString.isEmpty()) {
            return false;
        }
        String pattern = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
        // Pattern.matches requires the whole string to match, so there must be five hex groups of
        // 8, 4, 4, 4 and 12 in any case, joined by hyphens. For example,
        // "0a1b2c3d-0000-1111-2222-333344445555" matches, while the same string with surrounding
        // spaces or without hyphens does not.
        return Pattern.matches(pattern, uuidString);
    }

    @Override
    public void afterFieldChanged(BZEditableAdapter adapter, String fieldName){
        if (fieldName.equals("mCode")) {
            // An empty code passes -1, the same value used for a valid code, so emptiness is not
            // flagged by this check.
            if (getCode().isEmpty()) {
                adapter.setErrorForFieldsView(fieldName, -1);
            } else {
                // The format is checked before the database lookup, so a malformed code never
                // triggers getLocalNodeCode. A well-formed code equal to this device's own node
                // code is flagged with the "this node" message.
                if (isUUIDCorrect(getCode())) {
                    if (getCode().equals(getLocalNodeCode(adapter.getDatabaseHelper()))) {
                        adapter.setErrorForFieldsView(fieldName, R.string.bz_node_code_error_message_this_node, R.string.bz_node_code_error_hint);
                    } else {
                        adapter.setErrorForFieldsView(fieldName, -1);
                    }
                } else {
                    adapter.setErrorForFieldsView(fieldName, R.string.bz_node_code_error_message, R.string.bz_node_code_error_hint);
                }
            }
        }
    }

    public Location getDefaultLocation() {
        return mDefaultLocation;
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_node;
    }

}
