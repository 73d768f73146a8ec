/*
 * Holds a list of accounts stored in the Accounts table and builds its SQL: the table schema and
 * one select query per mode. Dropdown and SMS import rows are sectioned by budget, and other lists
 * by budget type. It adds a menu entry that opens ImportSMSActivity, plus a master filter on
 * budget type. Its matching helpers compare message text or a single number with each account's
 * number and record hits in a ParserEvent, which is added to the given ParserEvents once per call.
 * After a save it calls the widget-update and report-refresh messages.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import biz.velrilix.budgetlib.ImportSMSActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AccountIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.virtualparserevents.ParserEvent;
import bme.database.virtualparserevents.ParserEvents;
import bme.ui.view.BZAppColors;
import bme.utils.appwidgets.Messages;
import bme.utils.strings.BZParser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Accounts extends BZCodedObjects {

    public Accounts() {
        super();
        setTableName("Accounts");
    }

    @Override
    public String getCreateTableQuery() {
        // Column names are prefixed with mTableName, set in the constructor. The foreign keys
        // point at Budgets, Currencies, SMSTunes, Projects, Contractors and BudgetItems, and the
        // credit limit defaults to 0.
        String lCreateTableQuery = "CREATE TABLE `" + mTableName + "`("
                + mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + mTableName + "_Name VARCHAR(50) NOT NULL, "
                + mTableName + "_Number VARCHAR(50) NOT NULL, "
                + mTableName + "_Code VARCHAR(400) NOT NULL,  "
                + mTableName + "_Icon VARCHAR(1),  "
                + mTableName + "_IconColor INTEGER, Budgets_ID INTEGER REFERENCES Budgets,Currencies_ID INTEGER REFERENCES Currencies, SMSTunes_ID INTEGER REFERENCES SMSTunes, DefaultProjects_ID INTEGER REFERENCES Projects, DefaultIncomeContractors_ID INTEGER REFERENCES Contractors, DefaultContractors_ID INTEGER REFERENCES Contractors, DefaultIncomeBudgetItems_ID  INTEGER REFERENCES BudgetItems, DefaultOutcomeBudgetItems_ID INTEGER REFERENCES BudgetItems,DefaultTransferBudgetItems_ID INTEGER REFERENCES BudgetItems,CommissionBudgetItems_ID INTEGER REFERENCES BudgetItems,CorrectionBudgetItems_ID INTEGER REFERENCES BudgetItems,FinancialInstitutions_ID INTEGER REFERENCES Contractors, Accounts_CreditLimit REAL DEFAULT 0, Accounts_Closed INTEGER )";
        return lCreateTableQuery;
    }

    @Override
    protected String getSelectQuery(DatabaseHelper pDatabaseHelper, BZEditable pParentObject, String pQueryType, String pWhere) {
        String lSelectQuery;

        // Only the default branch uses this variable. The WHERE and ORDER BY parts hard-code A.,
        // B. and BT., so every branch must keep those aliases.
        String lTableAbriviationName = "A";

        lSelectQuery = "SELECT ";

        // Dropdown rows are sectioned by budget and named as budget type, arrow, budget name.
        // Closed accounts are dropped only when pParentObject is non-null, through the JOIN
        // condition.
        if (pQueryType.equals(QUERY_DROPDOWN)) {
            String lSectionName, lSectionID;

            lSectionID = "B.Budgets_ID"; //$NON-NLS-1$
            lSectionName = "BT.BudgetTypes_Name || ' \u2192 ' || B.Budgets_Name"; //$NON-NLS-1$
            lSectionID += "\t\t\tAs Sections_ID, ";
            lSectionName += "\tAs Sections_Name";

            lSelectQuery += "A.Accounts_ID, "
                    + "      A.Accounts_Icon, "
                    + "      A.Accounts_IconColor, "
                    + "      A.Accounts_Closed, "
                    + "      A.Accounts_Name, "
                    + lSectionID + lSectionName + " FROM Accounts A\t\t"
                    + "JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID "
                    + (pParentObject == null ? "" : "AND A.Accounts_Closed = 0")
                    + ") \t\t"
                    + "JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = B.BudgetTypes_ID)  ";
        } else if (pQueryType.equals("importSMS")) {
            // SMS import lists only open accounts that have a non-empty number and a matching
            // SMSTunes row, since all joins are inner. For example, name Card, number 1234 and
            // tune Bank show as "Card (1234 • Bank)". Accounts_Value is fixed at 0.
            lSelectQuery += "A.Accounts_ID, "
                    + "      A.Accounts_Code, "
                    + "      A.Accounts_Icon, "
                    + "      A.Accounts_IconColor, "
                    + "      A.Accounts_Name || ' (' || Accounts_Number || ' \u2022 ' || ST.SMSTunes_Name || ')' AS Accounts_Name,"
                    + "\t\tA.Accounts_CreditLimit, "
                    + "      A.Accounts_Number,"
                    + "\t\tA.Budgets_ID, "
                    + "      A.Currencies_ID,"
                    + "\t\tA.SMSTunes_ID,"
                    + "\t\tA.DefaultProjects_ID,"
                    + "\t\tA.DefaultIncomeContractors_ID,"
                    + "\t\tA.DefaultContractors_ID,"
                    + "\t\tA.DefaultIncomeBudgetItems_ID,"
                    + "\t\tA.DefaultOutcomeBudgetItems_ID,"
                    + "\t\tA.DefaultTransferBudgetItems_ID,"
                    + "\t\tA.DefaultIncomeUnits_ID,"
                    + "\t\tA.DefaultOutcomeUnits_ID,"
                    + "\t\tA.Accounts_Closed, "
                    + "\t\tA.Accounts_Archived, "
                    + "\t\t0 AS Accounts_Value, "
                    + "\t\tB.Budgets_ID \t\t\tAs Sections_ID, "
                    + "     BT.BudgetTypes_Name || ' \u2192 ' || B.Budgets_Name"
                    + "\tAs Sections_Name FROM Accounts A"
                    + "\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID "
                    + "\t\t\t\t\tAND A.Accounts_Closed = 0"
                    + "\t\t\t\t\tAND A.Accounts_Number <> '') "
                    + "\tJOIN BudgetTypes BT ON (BT.BudgetTypes_ID = B.BudgetTypes_ID) "
                    + "\tJOIN SMSTunes ST ON (A.SMSTunes_ID = ST.SMSTunes_ID) ";
        } else {
            // The default list sections by budget type and exposes the budget as the account
            // group. The inner join with Currencies drops accounts whose currency has no matching
            // row.
            lSelectQuery += lTableAbriviationName + ".Accounts_ID, "
                    + lTableAbriviationName + ".Accounts_UUID, "
                    + lTableAbriviationName + ".Accounts_Code, "
                    + lTableAbriviationName + ".Accounts_Icon, "
                    + lTableAbriviationName + ".Accounts_IconColor, "
                    + lTableAbriviationName + ".Accounts_Name, "
                    + "BT.BudgetTypes_ID"
                    + "\t\tAs Sections_ID, "
                    + "BT.BudgetTypes_Name"
                    + "\t\tAs Sections_Name, "
                    + lTableAbriviationName + ".Accounts_CreditLimit, "
                    + lTableAbriviationName + ".Accounts_Number, "
                    + lTableAbriviationName + ".Currencies_ID, "
                    + lTableAbriviationName + ".DefaultProjects_ID, "
                    + lTableAbriviationName + ".DefaultIncomeContractors_ID, "
                    + lTableAbriviationName + ".DefaultContractors_ID, "
                    + lTableAbriviationName + ".DefaultIncomeBudgetItems_ID, "
                    + lTableAbriviationName + ".DefaultOutcomeBudgetItems_ID, "
                    + lTableAbriviationName + ".DefaultTransferBudgetItems_ID, "
                    + lTableAbriviationName + ".DefaultIncomeUnits_ID, "
                    + lTableAbriviationName + ".DefaultOutcomeUnits_ID, "
                    + lTableAbriviationName + ".CommissionBudgetItems_ID, "
                    + lTableAbriviationName + ".CorrectionBudgetItems_ID, "
                    + lTableAbriviationName + ".FinancialInstitutions_ID, "
                    + lTableAbriviationName + ".SMSTunes_ID, "
                    + "B.Budgets_ID, "
                    + " B.Budgets_Name, "
                    + lTableAbriviationName + ".Accounts_Closed, "
                    + lTableAbriviationName + ".Accounts_Archived, "
                    + "B.Budgets_ID \t\t\tAs AccountGroups_ID, B.Budgets_Name \t\tAs AccountGroups_Name"
                    + " FROM Accounts " + lTableAbriviationName
                    + " \tJOIN Currencies C ON (" + lTableAbriviationName + ".Currencies_ID = C.Currencies_ID)"
                    + " \tJOIN Budgets B ON (" + lTableAbriviationName + ".Budgets_ID = B.Budgets_ID)"
                    + " \tJOIN BudgetTypes BT"
                    + " ON (BT.BudgetTypes_ID = B.BudgetTypes_ID) "; //$NON-NLS-2$
        }

        if (pWhere != null && !pWhere.isEmpty()) {
            // The parentheses keep an OR inside pWhere from escaping the WHERE clause. The filter
            // may refer to the A, B and BT aliases.
            lSelectQuery += " WHERE (" + pWhere + ")";
        }

        String lOrder = "A.Accounts_Name"; //$NON-NLS-1$
        // Rows are grouped by budget type, then by budget, with open accounts (Closed 0) before
        // closed ones, then sorted by name. The IDs after each name keep two same-named types or
        // budgets apart.
        lSelectQuery += " ORDER BY "
                + " BT.BudgetTypes_Name, BT.BudgetTypes_ID, "
                + " B.Budgets_Name, B.Budgets_ID, "
                + " A.Accounts_Closed ASC, "
                + lOrder + " ";

        return lSelectQuery;

    }

    @Override
    public void onCreateOptionsMenu(Context pContext, Menu pMenu, int pMaxPosition) {

        // Base items are added first. The SMS import item goes right after pMaxPosition and uses
        // its string resource ID as the item ID, which onOptionsItemSelected compares against.
        super.onCreateOptionsMenu(pContext, pMenu, pMaxPosition);

        MenuItem lSMSImportMenuItem = pMenu.add(0, R.string.menu_sms_import, pMaxPosition + 1, R.string.menu_sms_import);
        lSMSImportMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    }

    @Override
    public boolean onOptionsItemSelected(Context pContext, MenuItem pItem) {
        // The base handler always runs first. The result is true if the base handled the item or
        // the item was SMS import.
        boolean lBaseMenuAccepted = super.onOptionsItemSelected(pContext, pItem);
        boolean lDataReturned = lBaseMenuAccepted;

        if (pItem.getItemId() == R.string.menu_sms_import) {
            importTransactions(pContext);
            lDataReturned = true;
        }

        return lDataReturned;
    }

    private void importTransactions(Context pContext) {
        Intent intent = new Intent(pContext, ImportSMSActivity.class);
        pContext.startActivity(intent);
    }

    @Override
    public BZFilters getMasterFilters(BZObject pParent, BZFilters pParentFilter) {
        BZFilters lMasterFilters = super.getMasterFilters(pParent, pParentFilter);

        // Adds an equality filter on BT.BudgetTypes_ID, the alias used by the select queries,
        // under the field name mBudgetType and bound to pParent. It matches the BudgetTypes master
        // class named in getMastersClassName.
        lMasterFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "BT", Boolean.valueOf(true), BZConditions.EQUAL, pParent);

        return lMasterFilters;
    }

    /**
     * Builds a new list that holds the same Account objects, not copies. With pIsSMS true it keeps
     * accounts whose SMS tune ID is found in pSMSTunes; with false it keeps those whose ID is not
     * found. This list itself is left unchanged.
     */
    public Accounts filterAccountsBySMSTunes(DatabaseHelper pDatabaseHelper, SMSTunes pSMSTunes, boolean pIsSMS) {
        Accounts lAccounts = new Accounts();
        for (int i = 0; i < getCount(); i++) {
            Account lAccount = (Account) getObject(i);
            BZObject lSMSTune = pSMSTunes.getObjectByID(lAccount.getSMSTuneId(pDatabaseHelper));
            if (pIsSMS) {
                if (lSMSTune != null) {
                    lAccounts.mObjects.add(lAccount);
                }
            } else {
                if (lSMSTune == null) {
                    lAccounts.mObjects.add(lAccount);
                }
            }
        }
        return lAccounts;
    }

    /**
     * Each account number is turned into a regex by getGroupedForRegexpItem. With true, the regex
     * must match the whole message through String.matches, and on a match the account is added to
     * pMatchedAccounts.
     */
    public void findMatchedByNumber(String pMessageText, String pAllowedChars, boolean pAllowedAdditional, Accounts pMatchedAccounts, ParserEvents pParserEvents) {
        ParserEvent lEvent = ParserEvents.instaniateParserEvent(pParserEvents, R.string.bz_account);
        for (BZObject lSourceObject : this.mObjects) {
            Account lSourceAccount = (Account) lSourceObject;
            String lSourceValue = lSourceAccount.getNumber();

            String lRegexPattern = lSourceAccount.getGroupedForRegexpItem(lSourceValue, pAllowedChars, pAllowedAdditional, true);
            String lWanhtedString = pMessageText;
            // An empty pattern is skipped, since it could only match an empty message.
            if (!lRegexPattern.isEmpty() && lWanhtedString.matches(lRegexPattern)) {
                pMatchedAccounts.add(lSourceObject);
                // to parser events
                if (lEvent != null) {
                    String lParamsString = "";
                    // For the event, the pattern is rebuilt with false, and every non-empty
                    // capture group of every find is joined with ", ". For example, groups 12 and
                    // 34 give "12, 34".
                    Pattern lNumberContentPattern = Pattern.compile(lSourceAccount.getGroupedForRegexpItem(lSourceValue, pAllowedChars, pAllowedAdditional, false));
                    Matcher lMatcher = lNumberContentPattern.matcher(lWanhtedString);
                    while (lMatcher.find()) {

                        for (int i = 1; i <= lMatcher.groupCount(); i++) {
                            // A group that took no part in the match returns null. It is treated
                            // as empty and adds nothing.
                            String matchedText = (String) (lMatcher.group(i) != null ? lMatcher.group(i) : "");
                            if (matchedText != null && !matchedText.isEmpty()) {
                                if (lParamsString.length() > 0)
                                    lParamsString += ", ";
                                lParamsString += matchedText;
                            }
                        }
                    }

                    ParserEvent.addItem(lEvent, lParamsString, lSourceAccount);
                }
            }
        }
        // This runs once after the loop whatever the number of matches, and also when lEvent is
        // null.
        ParserEvents.addEvent(pParserEvents, lEvent);
    }

    /**
     * Case-insensitive exact match against each comma- or semicolon-separated number of an
     * account. The break only leaves the inner loop, so a later account with the same number
     * replaces an earlier one and both are added to the event.
     */
    public Account findByNumberIgnoreCase(String pAccountNumber, ParserEvents pParserEvents) {
        Account lAccount = null;
        ParserEvent lEvent = ParserEvents.instaniateParserEvent(pParserEvents, R.string.bz_account);

        // A null or empty number skips the search, so the method returns null and still adds the
        // empty event.
        if (pAccountNumber != null && !pAccountNumber.isEmpty()) {
            for (int i = 0; i < this.getCount(); i++) {
                Account lSourceAccount = (Account) this.getObject(i);
                // Line breaks and tabs become spaces first, so a stored value such as
                // "1234,\n5678" still splits on its separator. Each part is trimmed but
                // pAccountNumber is not, so callers must pass it already trimmed.
                String lAccountNumber = lSourceAccount.getNumber()
                        .replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " ")
                        .trim();
                if (!lAccountNumber.isEmpty()) {
                    List<String> lAccountNumbersList = BZParser.parseText(lAccountNumber, "[,;]");
                    for (String lPatternToFind : lAccountNumbersList) {
                        if (lPatternToFind != null && lPatternToFind.trim().equalsIgnoreCase(pAccountNumber)) {
                            ParserEvent.addItem(lEvent, lPatternToFind, lSourceAccount);
                            lAccount = lSourceAccount;
                            break;
                        }
                    }
                }
            }
        }

        ParserEvents.addEvent(pParserEvents, lEvent);

        return lAccount;
    }

    protected void setTextColor(TextView pTextView, Account pObject) {
        // Closed accounts are shown in the secondary text color and open ones in the primary
        // color.
        if (pObject.getClosed()) {
            pTextView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        } else {
            pTextView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        }
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        // Supplies AccountIndexes as the column index holder for cursors of this list.
        return new AccountIndexes();
    }

    @Override
    public void afterSave(DatabaseHelper pDatabaseHelper) {
        // The base save handling runs before the widget-update and report-refresh messages.
        super.afterSave(pDatabaseHelper);
        Messages.sendWidgetsUpdate(pDatabaseHelper);
        Messages.sendReportsRefresh(pDatabaseHelper);
    }

    @Override
    public String getMastersClassName() {
        // The compiler does not check this plain string, so it must be kept in step with the name
        // and package of BudgetTypes.
        return "bme.database.sqlobjects.BudgetTypes";
    }

    @Override
    protected String getTableAliasForField(String pFieldName) {
        // Every field maps to alias A, the alias given to Accounts in all three select queries.
        return "A";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_accounts;
    }

    @Override
    public boolean isSectionsSupportedForFlexAdapter(String pQueryType) {
        // Returns true for every query type, because each branch of getSelectQuery selects
        // Sections_ID and Sections_Name.
        return true;
    }
}
