/*
 * Represents one line of a transaction's split: an amount in the transaction's currency, a budget
 * item, a project, a unit and a note. It is stored in the TransactionDetails table through a
 * field-to-column map and serialized to XML through Simple annotations. The detail at index 0 of
 * the master transaction's list is special. Its amount is read-only and is recomputed as the
 * transaction total minus the other details, and changes to its budget item, project, unit or
 * applied new values are copied onto the master transaction and pushed into the transaction's
 * editor. Editor hooks refresh budget-type and currency summaries, the amount-sign button and the
 * tab caption after each field change.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.viewpager.widget.PagerAdapter;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.DetailsEditorPageAdapter;
import bme.activity.adapters.ObjectEditorView;
import bme.activity.adapters.ViewsPageAdapter;
import bme.database.adapters.AutocompleteTextAdapter;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZObject;
import bme.database.sqlexchange.Node;
import bme.database.sqlhelpers.TransactionHelper;
import bme.database.virtualnewvalues.BaseNewValue;
import bme.database.virtualnewvalues.NewValues;
import bme.database.xmlbase.XMLCodedObject;
import bme.ui.TintCompat.TintManager;
import bme.ui.preferences.AppPreferences;
import bme.utils.math.BZMath;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
* Класс TransactionDetail - Детали операции, хранится в TransactionDetails
*/
@Root
public class TransactionDetail extends BZDetail {
	/**
	 * References are serialized as coded objects; required=false lets Simple skip absent elements,
	 * so the instances made in the constructor stay in place.
	 */
	@Element(required=false, type=XMLCodedObject.class) private Project mProject;
	@Element(required=false, type=XMLCodedObject.class) private BudgetItem mBudgetItem;
	@Element(required=false, type=XMLCodedObject.class) private Unit mUnit;
	@Element(required=false) private String mNote;
    /**
     * Signed amount in the transaction currency; a positive value selects income defaults and a
     * negative or zero value selects outcome defaults elsewhere in this class.
     */
    @Element(required=false) private double mCurrencyValue;

	/**
	* Конструктор по умолчанию
    *
    */
    public TransactionDetail() {
 		// The table name must be set before the base class builds column names, because
 		// initDBFieldsMap derives the amount and note columns from mTableName.
 		setTableName("TransactionDetails");
		// Fresh reference objects are created so that the getID() < 0 checks in the default-value
		// methods have something to test instead of null.
		mProject= new Project();
		mBudgetItem= new BudgetItem();
        mUnit= new Unit();
		mNote= "";
		mCurrencyValue= 0;
    }

	/**
	* Конструктор для раскладки детали Операций
    *
    * @param detail деталь Операции
    * @param negative признак смены знака суммы
    *
    */
    public TransactionDetail(TransactionDetail detail, boolean negative) {
		// Copy constructor used when a detail is split off; the project, budget item and unit
		// references are shared with the source detail, not cloned, because the getters return the
		// fields directly.
		super();
 		setTableName("TransactionDetails");
		mProject= detail.getProject();
		mBudgetItem= detail.getBudgetItem();
        mUnit= detail.getUnit();
		mNote= detail.getNote();
        // Only the amount can be negated. For example, a source of 25.0 with negative=true gives
        // -25.0, and the note and references are left unchanged.
        if (negative) {
            mCurrencyValue= -detail.getCurrencyValue();
        }
        else {
            mCurrencyValue= detail.getCurrencyValue();
        }
	}

    /*
    * Инициализация полей - имя поля -> текст локализации
    *
    */
	@Override
	protected void initFields(Context context, String action, LinkedHashMap<String, String> map) {
		// Clearing first means any action other than "edit" leaves an empty map, so no labelled
		// fields are offered for it.
		map.clear();

        // LinkedHashMap keeps insertion order, so amount, note, budget item, project and unit stay
        // in this sequence for whoever iterates the map.
        if (action.equals("edit")) {
            map.put("mCurrencyValue", context.getString(R.string.transaction_currency_value));
            map.put("mNote", context.getString(R.string.note));
            map.put("mBudgetItem", context.getString(R.string.bz_budget_item));
            map.put("mProject", context.getString(R.string.bz_project));
            map.put("mUnit", context.getString(R.string.bz_unit));
        }
    }

    /*
    * Инициализация карты полей к БД
    *
    */
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> map) {
        // The base mapping is kept, and the reference fields map to foreign-key columns. The
        // amount and note become TransactionDetails_CurrencyValue and TransactionDetails_Note,
        // matching the columns read in getSelectQuery.
        super.initDBFieldsMap(map);

        map.put("mBudgetItem", "BudgetItems_ID");
        map.put("mProject", "Projects_ID");
        map.put("mUnit", "Units_ID");
        map.put("mCurrencyValue", mTableName.concat("_CurrencyValue"));
        map.put("mNote", mTableName.concat("_Note"));
    }

    /**
     * Reads one detail row by its ID field; the id is a long, so concatenating it adds only digits
     * to the SQL text.
     */
    @Override
    protected String getSelectQuery(long id) {
        return "SELECT  TD.Transactions_ID,  TD.TransactionDetails_ID,  TD.TransactionDetails_CurrencyValue, TD.TransactionDetails_Note, TD.BudgetItems_ID, TD.Projects_ID, "
                +" TD.Units_ID  FROM TransactionDetails TD "
                +" WHERE TD."+mIdFieldName+" = "+id;
    }

    /**
     * Установить значения по умолчанию (AddObject)
     *
     * @param adapter адаптер
     * @param helper помощник БД
     * @param filters фильтры
     */
    @Override
    public void setDefaultValues(BZEditableAdapter adapter, DatabaseHelper helper, BZFilters filters) {
        // Defaults come from filters passed by the list that creates the detail. The account can
        // arrive either as a bare Long ID or as an Account object, and it is loaded from the
        // database if it has not been selected yet.
        super.setDefaultValues(adapter, helper, filters);

        if (filters != null) {
            Account acc;
            BZFilter filterAccount= filters.getFilter("mAccount");
            if (filterAccount != null) {
                if (Long.class.isAssignableFrom(filterAccount.getValue().getClass())) {
                    acc = new Account();
                    acc.setID((Long) filterAccount.getValue());
                } else {
                    acc = (Account) filterAccount.getValue();
                }
                if (! acc.getSelectedFromDB()) {
                    acc.selectID(helper, acc.getID());
                }

                // A non-Double amount filter counts as 0, and 0 takes the outcome branch below.
                // For example, a filter of 150.0 picks the account's default income budget item
                // and unit, while -20.0 or a missing value picks the outcome ones.
                BZFilter filterMoney = filters.getFilter("mCurrencyValue");
                if (filterMoney != null) {
                    double money;
                    if (Double.class.isAssignableFrom(filterMoney.getValue().getClass())) {
                        money = (Double) filterMoney.getValue();
                    } else {
                        money = 0;
                    }

                    // Only unset references (ID below zero) are filled, so values already set by
                    // the base defaults or the user are kept.
                    if (mBudgetItem.getID() < 0) {
                        if (money > 0) {
                            mBudgetItem.selectID(helper, acc.getDefaultIncomeBudgetItem().getID());
                        } else {
                            mBudgetItem.selectID(helper, acc.getDefaultOutcomeBudgetItem().getID());
                            // Negative zero keeps the outcome sign bit while still comparing equal
                            // to 0, so isEmpty and getDefaultEditableField still treat the amount
                            // as unset.
                            mCurrencyValue= -0.0;
                        }
                    }
                    if (mUnit.getID() < 0) {
                        if (money > 0) {
                            mUnit.selectID(helper, acc.getDefaultIncomeUnit().getID());
                        } else {
                            mUnit.selectID(helper, acc.getDefaultOutcomeUnit().getID());
                            mCurrencyValue= -0.0;
                        }
                    }
                }
                // The default project does not depend on the amount sign, and it is applied
                // whenever an account filter is present.
                if (mProject.getID() < 0) {
                    mProject.selectID(helper, acc.getDefaultProject().getID());
                }
            }
        }
    }

	/*
    * Улучшить фильтры родительского объекта - переопределяется в наследниках
    *
	* @param helper помощник БД
    * @param field имя поля для которого нужно улучшить фильтр
    * @param filters фильтры
    *
    * @return Фильтр
     */
    @Override
    protected BZFilters improveParentFilters(DatabaseHelper helper, String field, BZFilters filters) {
        // Builds an extra filter that limits lookup lists for budget item, project and unit to the
        // budget type of the relevant budget plus the IDs returned by getIDAndSharedIDs. Any other
        // field gets an empty BZFilters.
        String filter;
        BZFilters bzFilters = new BZFilters();
        if (field.equals("mBudgetItem") || field.equals("mProject") || field.equals("mUnit")) {
            Transaction transaction = (Transaction) getMasterObject();
            // The budget type is resolved from the first source available: the master
            // transaction's saved account (ID above zero), then an "mBudget" filter, then an
            // "mAccount" filter.
            if (transaction != null && ((transaction.getAccount()).getID() > 0)) {
                Account acc= transaction.getAccount();
                fastSelect(acc, helper);
                Budget budget = acc.getBudget();
                fastSelect(budget, helper);
                BudgetType budgetType = budget.getBudgetType();
                filter = budgetType.getIDAndSharedIDs(helper);
                bzFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.IN, filter);
                if (field.equals("mBudgetItem")) {
                    // The custom order ranks budget items by direction. For a positive amount, an
                    // income-only item scores 1*2-0=2, an item flagged both scores 2-1=1 and an
                    // outcome-only item scores 0-1=-1, so income items sort first. The
                    // negative-amount order mirrors this, and an amount of zero leaves the default
                    // order.
                    if (mCurrencyValue > 0) bzFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
                    else if (mCurrencyValue < 0) bzFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
                }
            } else if (filters != null) {
                // With no saved account on the master, a budget filter with a positive ID is used,
                // and it is loaded on demand before its budget type is read.
                BZFilter filterBudgetType = filters.getFilter("mBudget");
                if (filterBudgetType != null && ((Budget) filterBudgetType.getValue()).getID() > 0) {
                    Budget budget= (Budget) filterBudgetType.getValue();
                    if (! budget.getSelectedFromDB()) {
                        budget.selectID(helper, budget.getID());
                    }
                    BudgetType budgetType= budget.getBudgetType();
                    if (! budget.getSelectedFromDB()) {
                        budget.selectID(helper, budget.getID());
                    }
                    filter = budgetType.getIDAndSharedIDs(helper);
                    bzFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.IN, filter);
                    if (field.equals("mBudgetItem")) {
                        if (mCurrencyValue > 0) bzFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
                        else if (mCurrencyValue < 0) bzFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
                    }
                } else {
                    // Last fallback: the account filter, given either as a Long ID or as an
                    // Account, is loaded, and then its budget is loaded before the budget type is
                    // taken from it.
                    BZFilter filterAccount= filters.getFilter("mAccount");
                    Account acc;
                    if (Long.class.isAssignableFrom(filterAccount.getValue().getClass())) {
                        acc = new Account();
                        acc.setID((Long) filterAccount.getValue());
                    } else {
                        acc = (Account) filterAccount.getValue();
                    }
                    if (! acc.getSelectedFromDB()) {
                        acc.selectID(helper, acc.getID());
                    }

                    Budget budget= acc.getBudget();
                    if (! budget.getSelectedFromDB()) {
                        budget.selectID(helper, budget.getID());
                    }
                    BudgetType budgetType= budget.getBudgetType();
                    filter = budgetType.getIDAndSharedIDs(helper);
                    bzFilters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.IN, filter);
                    if (field.equals("mBudgetItem")) {
                        if (mCurrencyValue > 0) bzFilters.setCustomOrder("BudgetItems_IsIncome * 2 - BI.BudgetItems_IsOutcome DESC");
                        else if (mCurrencyValue < 0) bzFilters.setCustomOrder("- BudgetItems_IsIncome + BI.BudgetItems_IsOutcome * 2 DESC");
                    }
                }
            }
        }
        // The result holds at most one condition and an optional sort order, and it is returned to
        // the base class to refine the parent filters.
        return bzFilters;
    }

    /**
     * Получить адаптер мастера объекта
     */
    private BZEditableAdapter getObjectMasterAdapter(BZEditableAdapter adapter) {
        // The transaction's editor adapter is reachable only when this detail is edited inside a
        // DetailsEditorPageAdapter. In any other pager setup this returns null and callers skip
        // syncing the transaction's view.
        PagerAdapter objectAdapter= adapter.getMasterAdapter();
        if (DetailsEditorPageAdapter.class.isAssignableFrom(objectAdapter.getClass())) {
            return (BZEditableAdapter) ((DetailsEditorPageAdapter)objectAdapter).getMasterAdapter();
        }
        else {
            return null;
        }
    }

    /**
     * Получить первую деталь операции
     */
    private TransactionDetail getFirstDetail() {
        // The details list is taken with getDetails(false) and its object at position 0 is
        // returned, so callers can compare by identity against this.
        Transaction transaction= (Transaction) getMasterObject();
        TransactionDetails details= (TransactionDetails)(transaction).getDetails(false);
        TransactionDetail firstDetail= (TransactionDetail)(details).getObject(0);

        return firstDetail;
    }

    @Override
    public boolean getFieldEnabled(String fieldName, DatabaseHelper helper) {
        // The first detail's amount is always derived from the transaction total minus the other
        // details, so its amount field is disabled. Other fields keep the base class's decision.
        boolean enabled= super.getFieldEnabled(fieldName, helper);
        if (enabled) {
            TransactionDetail firstDetail= getFirstDetail();
            if (firstDetail == this) {
                if (fieldName.equals("mCurrencyValue")) {
                    return false;
                }
            }
        }

        return enabled;
    }

    @Override
    /**
     * Вызывается после изменения поля
     *
     * @param adapter адаптер
     * @param fieldName Имя поля
     */
    public void afterFieldChanged(BZEditableAdapter adapter, String fieldName) {
        BZEditableAdapter objectMasterAdapter;

        // Identity in the details list decides the behaviour: index 0 drives the transaction, and
        // any other index forces the first detail to rebalance.
        Transaction transaction= (Transaction) getMasterObject();
        TransactionDetails details= (TransactionDetails) transaction.getDetails(false);
        int detailIndex= details.getIndex(this);
        if (fieldName.equals("mCurrencyValue")) {
            if (detailIndex == 0) {
                // Editing the first detail's amount makes the transaction total equal the sum
                // returned for all details (null excludes none). That total is then shown in the
                // transaction editor, together with the transaction's recomputed mValue.
                double detailsTotal= details.getTotalCurrencyValueExceptOne(null);
                transaction.setCurrencyValue(detailsTotal);
                transaction.addModifiedField("totalCurrencyValue");

                objectMasterAdapter= getObjectMasterAdapter(adapter);
                if (objectMasterAdapter != null) {
                    objectMasterAdapter.updateFieldsView("mCurrencyValue", (detailsTotal));
                    objectMasterAdapter.addUserModifiedFieldName("mCurrencyValue");

                    objectMasterAdapter.updateFieldsView("mValue", transaction.getValue());
                    objectMasterAdapter.addUserModifiedFieldName("mValue");
                }
            }
            else {
                // Editing any other detail's amount absorbs the difference in the first detail.
                // For example, with a transaction total of 100.00 and other details of 30.00 and
                // 20.50, the first detail becomes 49.50, rounded to the currency's fraction digits
                // to drop floating-point residue.
                TransactionDetail firstDetail= (TransactionDetail)(details).getObject(0);
                if (firstDetail != null) {
                    double otherDetailsTotal= details.getTotalCurrencyValueExceptOne(firstDetail);
                    double firstDetailValue= transaction.getCurrencyValue() - otherDetailsTotal;
                    firstDetailValue= BZMath.roundToSignificantDigits(firstDetailValue, transaction.getCurrency().getFractionDigits());
                    firstDetail.setCurrencyValue(firstDetailValue);
                    // Both modified flags are set so the first detail is saved and treated as
                    // user-changed even though its own editor did not change it.
                    firstDetail.addModifiedField("mCurrencyValue");
                    firstDetail.addUserModifiedField("mCurrencyValue");

                    objectMasterAdapter= null;
                    // The first detail's editor is found either as object adapter 0 of a details
                    // pager or as the ObjectEditorView on page 1 of a views pager. If neither is
                    // present, only the model is updated.
                    PagerAdapter pagerAdapter= adapter.getMasterAdapter();
                    if (DetailsEditorPageAdapter.class.isAssignableFrom(pagerAdapter.getClass())) {
                        objectMasterAdapter= ((DetailsEditorPageAdapter)pagerAdapter).getObjectAdapter(0);
                    } else if (ViewsPageAdapter.class.isAssignableFrom(pagerAdapter.getClass())) {
                        ObjectEditorView objectEditorView = (ObjectEditorView) (((ViewsPageAdapter)pagerAdapter).getView(1));
                        objectMasterAdapter= objectEditorView.getAdapter();
                    }
                    if (objectMasterAdapter != null) {
                        objectMasterAdapter.updateFieldsView("mCurrencyValue", (firstDetailValue));
                        objectMasterAdapter.addUserModifiedFieldName("mCurrencyValue");
                    }
                }
            }
        }
        // Budget item, project and unit follow the same rule: only the first detail mirrors its
        // value onto the transaction and the transaction's editor, and changes on other details
        // stay local.
        if (fieldName.equals("mBudgetItem")) {
            if (detailIndex == 0) {
                transaction.setBudgetItem(mBudgetItem);
                transaction.addModifiedField("mBudgetItem");
                objectMasterAdapter= getObjectMasterAdapter(adapter);
                if (objectMasterAdapter != null) {
                    objectMasterAdapter.updateFieldsView("mBudgetItem", mBudgetItem);
                    objectMasterAdapter.addUserModifiedFieldName("mBudgetItem");
                }
            }
        }
        if (fieldName.equals("mProject")) {
            if (detailIndex == 0) {
                transaction.setProject(mProject);
                transaction.addModifiedField("mProject");
                objectMasterAdapter= getObjectMasterAdapter(adapter);
                if (objectMasterAdapter != null) {
                    objectMasterAdapter.updateFieldsView("mProject", mProject);
                    objectMasterAdapter.addUserModifiedFieldName("mProject");
                }
            }
        }
        if (fieldName.equals("mUnit")) {
            if (detailIndex == 0) {
                transaction.setUnit(mUnit);
                transaction.addModifiedField("mUnit");
                objectMasterAdapter= getObjectMasterAdapter(adapter);
                if (objectMasterAdapter != null) {
                    objectMasterAdapter.updateFieldsView("mUnit", mUnit);
                    objectMasterAdapter.addUserModifiedFieldName("mUnit");
                }
            }
        }
        // Summaries and the sign button are refreshed after every field change, whichever field it
        // was, and then the captions are refreshed with the current amount.
        updateSummary(adapter);
        updateCaption(adapter, transaction);
    }

    /**
     * Применить значение NewValue к модели
     *
     * @param adapter адаптер
     * @param newValue значение
     *
     * @return признак, что значения переданы
     */
    @Override
    protected boolean applyNewValue(BZEditableAdapter adapter, BaseNewValue newValue) {
        // Once the base class accepts a new value, the first detail copies the same field key and
        // value onto the master transaction so that both stay in sync, the same way as in
        // afterFieldChanged.
        boolean applyed= super.applyNewValue(adapter, newValue);
        if (applyed) {
            Transaction transaction = (Transaction) getMasterObject();
            TransactionDetails details= (TransactionDetails) transaction.getDetails(false);
            int detailIndex= details.getIndex(this);
            if (detailIndex == 0) {
                String value= newValue.getFieldKey();
                transaction.setFieldValue(value, newValue.getNewValue());
                transaction.addModifiedField(value);

                BZEditableAdapter objectMasterAdapter= getObjectMasterAdapter(adapter);
                if (objectMasterAdapter != null) {
                    objectMasterAdapter.updateFieldsView(value, newValue.getNewValue());
                    objectMasterAdapter.addUserModifiedFieldName(value);
                }
            }
        }

        return applyed;
    }

    /**
     * Обновить заголовок
     *
     * @param adapter адаптер
     * @param transaction операция
     *
     */
    protected void updateCaption(BZEditableAdapter adapter, Transaction transaction) {
        // A null adapter skips all caption work. Otherwise the detail's tab caption is rebuilt
        // with the pager's decimal format, and the transaction refreshes its own caption in its
        // editor.
        if (adapter != null) {
            PagerAdapter secondAdapter= adapter.getMasterAdapter();
            if (secondAdapter != null) {
                if (DetailsEditorPageAdapter.class.isAssignableFrom(secondAdapter.getClass())) {
                    String caption= getName(transaction, ((DetailsEditorPageAdapter)secondAdapter).getDecimalFormat());
                    ((DetailsEditorPageAdapter)secondAdapter).updateTabCaption(caption);
                }
            }
            BZEditableAdapter objectMasterAdapter= getObjectMasterAdapter(adapter);
            if (objectMasterAdapter != null) {
                transaction.updateCaption(objectMasterAdapter);
            }
        }
    }

    /*
    * Обновить Итоги (типы бюджета, валюта) и кнопку знака суммы
    *
    */
    private void updateSummary(BZEditableAdapter adapter) {
        // Each reference is loaded cheaply before its budget type is read, because an unloaded
        // object may hold only an ID.
        fastSelect(mBudgetItem, adapter.getDatabaseHelper());
        updateSummary(adapter, mBudgetItem.getBudgetType(), "mBudgetItem");

        fastSelect(mProject, adapter.getDatabaseHelper());
        updateSummary(adapter, mProject.getBudgetType(), "mProject");

        fastSelect(mUnit, adapter.getDatabaseHelper());
        updateSummary(adapter, mUnit.getBudgetType(), "mUnit");
        updateCurrencySummary(adapter);

        // The sign button is refreshed from the stored amount, so it reflects any sign flip or
        // default negative zero.
        updateButton(adapter, mCurrencyValue, "mCurrencyValue");
    }

    /*
    * Обновить Итоги по Валюте
    *
    */
    private void updateCurrencySummary(BZEditableAdapter adapter) {
        // Currency names are shown next to the amount fields only when the transaction's currency
        // differs from its account's currency; otherwise both summaries are hidden.
        Transaction transaction= (Transaction) getMasterObject();
        if (transaction != null) {
            Account account= transaction.getAccount();
            if (account != null) {
                fastSelect(account, adapter.getDatabaseHelper());
                Currency accountCurrency = account.getCurrency();
                Currency transactionCurrency = transaction.getCurrency();
                if (! accountCurrency.equals(transactionCurrency)) {

                    fastSelect(transactionCurrency, adapter.getDatabaseHelper());
                    fastSelect(accountCurrency, adapter.getDatabaseHelper());

                    adapter.showSummary("mCurrencyValue", transactionCurrency.getName());
                    adapter.showSummary("mValue", accountCurrency.getName());
                } else {
                    adapter.hideSummary("mCurrencyValue");
                    adapter.hideSummary("mValue");
                }
            }
        }
    }

    /*
   * Обновить Итог по типу бюджета поля
   *
   */
    private void updateSummary(BZEditableAdapter adapter, BudgetType budgetType, String field) {
        // A budget type name is shown under a field only when it differs from the account's budget
        // type and that other type has active accounts. In every other case the summary is hidden.
        Transaction transaction= (Transaction) getMasterObject();
        if (transaction != null) {
            Account account= transaction.getAccount();
            if (account != null) {

                long budgetTypeId= account.getBudgetTypeId(adapter.getDatabaseHelper());
                if (budgetTypeId != budgetType.getID()) {
                    if (budgetType.hasActiveAccounts(adapter.getDatabaseHelper())) {

                        fastSelect(budgetType, adapter.getDatabaseHelper());

                        adapter.showSummary(field, budgetType.getName());
                    } else {
                        adapter.hideSummary(field);
                    }
                } else {
                    adapter.hideSummary(field);
                }

            }
        }
    }

    /*
    * Обновить кнопку смены знака суммы
    *
    */
    private void updateButton(BZEditableAdapter adapter, double value, String field) {
        // A positive amount shows the remove-circle icon and an income-tinted sign dot, and a
        // negative amount shows the add-circle icon and an outcome-tinted dot. Zero, including
        // negative zero, shows the add icon and hides the dot.
        if (value > 0) {
            adapter.setDrawable(field, R.attr.ic_action_remove_circle_outline, R.drawable.ic_action_remove_circle_outline);
            Resources resources= adapter.getContext().getResources();
            Drawable drawable;
            drawable = resources.getDrawable(R.drawable.circle);
            TintManager.setPorterDuffColorFilter(drawable, resources.getColor(R.color.color_amount_income_dark), PorterDuff.Mode.SRC_IN);
            adapter.setDrawable(field, R.id.field_value_sign, drawable);
            adapter.setViewVisibility(field, R.id.field_value_sign, View.VISIBLE);
        } else if (value < 0) {
            adapter.setDrawable(field, R.attr.ic_action_add_circle_outline, R.drawable.ic_action_add_circle_outline);
            Resources resources= adapter.getContext().getResources();
            Drawable drawable;
            drawable = resources.getDrawable(R.drawable.circle);
            TintManager.setPorterDuffColorFilter(drawable, resources.getColor(R.color.color_amount_outcome_dark), PorterDuff.Mode.SRC_IN);
            adapter.setDrawable(field, R.id.field_value_sign, drawable);
            adapter.setViewVisibility(field, R.id.field_value_sign, View.VISIBLE);
        } else {
            adapter.setDrawable(field, R.attr.ic_action_add_circle_outline, R.drawable.ic_action_add_circle_outline);
            adapter.setViewVisibility(field, R.id.field_value_sign, View.GONE);
        }
    }

    /**
     * Вызывется после создания View
     *
     * @param adapter адаптер
     *
     */
    @Override
    public void afterViewCreate(BZEditableAdapter adapter) {
        // Summaries and the sign button are set once the view exists, because the show, hide and
        // drawable calls need the created field views.
        super.afterViewCreate(adapter);
        updateSummary(adapter);
    }

    /**
     * Проверить - где поле представлено как кнопка
     *
     * @param fieldName имя поля
     *
     * @return признак, что поле представлено кнопкой
     */
    @Override
    public boolean isButtonField(String fieldName) {
        // Only the amount field gets an action button, which setupButton wires to flip the sign.
        return fieldName.equals("mCurrencyValue");
    }

    /**
     * Настроить кнопку
     *
     * @param context context
     * @param button кнопка
     * @param key ключ
     * @param adapter адаптер
     */
    @Override
    public void setupButton(Context context, ImageView button, String key, final BZEditableAdapter adapter) {
        if (key.equals("mCurrencyValue")) {
            // The listener reads the model value at click time rather than capturing it, so
            // repeated clicks keep toggling: 12.5 becomes -12.5 and then 12.5 again. The view is
            // updated and the field is marked as changed by the user.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    double value= (Double)getFieldValue(key);
                    value= - value;
                    setFieldValue(key, value);
                    adapter.updateFieldsView(key, value);
                    adapter.addUserModifiedFieldName(key);
                }
            });
        }
    }

    /**
     * Получить имя для представления в списке
     *
     * @param owner владелец
     * @param decimalFormat формат
     *
     */
    @Override
    public String getName(BZObject owner, DecimalFormat decimalFormat) {
        // A modified detail is prefixed with an asterisk, and the currency name is appended only
        // when it is not empty. For example, a modified 12.5 with format "0.00" and currency name
        // "EUR" gives "*12.50 EUR".
        StringBuilder stringBuilder= new StringBuilder();
        if (isModified()) {
            stringBuilder.append("*");
        }
        stringBuilder.append(decimalFormat.format(mCurrencyValue));
        String currencyName= ((Transaction)owner).getCurrency().getName();
        if (! currencyName.isEmpty()) {
            stringBuilder.append(" ");
            stringBuilder.append(currencyName);
        }
        return stringBuilder.toString();
    }

    /**
     * Проверка - является объект пустым
     *
     */
    @Override
    public boolean isEmpty() {
        // Negative zero also compares equal to 0 here, so an outcome detail with no amount entered
        // still counts as empty.
        return (mCurrencyValue == 0);
    }

///////////////////////////////////////////////
////////////getters and setters////////////////
///////////////////////////////////////////////
    public Project getProject() {
        return mProject;
    }

    public void setProject(Project mProject) {
        this.mProject = mProject;
    }

    public BudgetItem getBudgetItem() {
        return mBudgetItem;
    }

    public void setBudgetItem(BudgetItem mBudgetItem) {
        this.mBudgetItem = mBudgetItem;
    }

    public double getCurrencyValue() {
        return mCurrencyValue;
    }

    public void setCurrencyValue(double mCurrencyValue) {
        this.mCurrencyValue = mCurrencyValue;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public void setUnit(Unit mUnit) {
        this.mUnit = mUnit;
    }

    public Unit getUnit() {
        return mUnit;
    }

    /**
     * Defaults used when importing through a Node: the sign of the current amount chooses income
     * or outcome defaults, and zero counts as outcome. Only IDs are set here, with no database
     * load.
     */
    @Override
    protected void setDefaultValues(DatabaseHelper helper, Node node) {
        if (mBudgetItem.getID() < 0) {
            if (mCurrencyValue > 0) {
                mBudgetItem.setID(node.getDefaultIncomeBudgetItem().getID());
            } else {
                mBudgetItem.setID(node.getDefaultOutcomeBudgetItem().getID());
            }
        }
        if (mUnit.getID() < 0) {
            if (mCurrencyValue > 0) {
                mUnit.setID(node.getDefaultIncomeUnit().getID());
            } else {
                mUnit.setID(node.getDefaultOutcomeUnit().getID());
            }
        }
        if (mProject.getID() < 0) {
            mProject.setID(node.getDefaultProject().getID());
        }
    }



    /**
     * Поменять знак суммы
     *
     */
    public void changeSign() {
        // Plain negation: 40.0 becomes -40.0, and 0.0 becomes -0.0, which still compares equal to
        // zero.
        mCurrencyValue = -mCurrencyValue;
    }

    /**
     * Проверить - где поле представлено как автозаполняемое
     *
     * @param field имя поля
     *
     * @return признак, что поле автозаполняемое
     */
    @Override
    public boolean isAutoCompleteField(String field) {
        // Only the note field offers autocomplete; getAutoCompleteAdapterForField supplies its
        // cursor adapter.
        return (field.equals("mNote"));
    }

    /**
     * Получить адаптер автозаполнения для текстового поля
     * @param context context
     * @param field имя поля
     * @return адаптер автозаполнения для текстового поля
     */
    @Override
    public CursorAdapter getAutoCompleteAdapterForField(Context context, String field) {
        AutocompleteTextAdapter adapter = null;

        if (field.equals("mNote")) {
            // The eight-digit yyyyMMdd text is placed unquoted into the SQL and compared with
            // Transactions_Date. The Locale.US setting keeps ASCII digits on every device.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date dateCurrent = new Date();
            // The (long) cast makes the whole product long arithmetic. One year is 31,536,000,000
            // ms, which would overflow an int.
            Date dateFrom= new Date(dateCurrent.getTime() - (long)365 * 24 * 60 * 60 * 1000);

            // Non-empty notes from both transactions and details dated within the last year are
            // combined. A UNION takes its column names from its first SELECT, so detail notes also
            // appear as T.Transactions_Note. MIN(_id) supplies the _id column that a CursorAdapter
            // requires, with one row per note once grouping is enabled.
            String selectQueryBase= "SELECT MIN(T._id) AS _id ,"
                    + "\t\tT.Transactions_Note "
                    + " FROM "
                    + " ( SELECT T.Transactions_ID AS _id,"
                    + "\t\tT.Transactions_Note "
                    + " FROM Transactions T"
                    + " WHERE T.Transactions_Note <> ''"
                    + " AND T.Transactions_Date >= "+simpleDateFormat.format(dateFrom)
                    + " UNION ALL"
                    + " SELECT TD.TransactionDetails_ID AS _id,"
                    + "\t\tTD.TransactionDetails_Note "
                    + " FROM TransactionDetails TD "
                    + " \t\tJOIN Transactions T ON T.Transactions_ID = TD.Transactions_ID"
                    + " WHERE TD.TransactionDetails_Note <> ''"
                    + " AND T.Transactions_Date >= "+simpleDateFormat.format(dateFrom)
                    +" ) AS T";

            Cursor cursor= getCursor(new DatabaseHelper(context), selectQueryBase, null);
            adapter = new AutocompleteTextAdapter(context, cursor, true);
            adapter.setContentUri(getContentUri());
            adapter.setSelectQuery(selectQueryBase);
            // Typed text is matched against the outer column name, which covers both sources of
            // the union.
            adapter.setConstraintFieldName("T.Transactions_Note");
            adapter.setHasCustomConition(false);
            adapter.setHasGroupBy(true);
        }

        return adapter;
    }

    /**
     * Получить список автозаполнения для группы полей
     * @param adapter адаптер
     * @param field имя поля
     * @param position позиция поля в наборе полей
     * @param id ID
     */
    @Override
    public void autoCompleteFieldClicked(BZEditableAdapter adapter, String field, int position, long id) {
        if (field.equals("mNote")) {
            // When the preference is on, choosing a note looks up the latest transaction with that
            // note within the last 365 days. Its budget item, project and unit are offered as new
            // values for preview rather than applied directly.
            if (AppPreferences.getFillTransactionByNote(adapter.getContext())) {
                TransactionHelper helper = new TransactionHelper();
                if (helper.selectLast(adapter.getContext(), 365, mNote, true)) {
                    NewValues newValues = new NewValues();

                    DatabaseHelper databaseHelper= adapter.getDatabaseHelper();
                    newValues.add(databaseHelper, R.string.bz_budget_item, this, "mBudgetItem", helper.getBudgetItemId(), mBudgetItem);
                    newValues.add(databaseHelper, R.string.bz_project, this, "mProject", helper.getProjectId(), mProject);
                    newValues.add(databaseHelper, R.string.bz_unit, this, "mUnit", helper.getUnitId(), mUnit);

                    previewApplyNewValues(adapter, newValues);
                }
            }
        }
    }

    /**
     * Получить поле по умолчанию - для режима редактирования
     */
    @Override
    public String getDefaultEditableField() {
        // A detail with no amount opens with the amount field focused; otherwise the base editor
        // picks no field.
        if (mCurrencyValue == 0) {
            return "mCurrencyValue";
        }
        else return null;
    }

    /**
     * Проверить - видимо ли поле в редакторе
     * @param fieldName имя поля
     * @param add признак добавления
     * @return признак, что поле доступно в редакторе
     */
    @Override
    public boolean getFieldVisibility(String fieldName, boolean add) {
        // Every field is visible in both add and edit mode; the first detail's amount is made
        // read-only by getFieldEnabled instead.
        return true;
    }

    /**
     * Установить значения по умолчанию в случае, если запись не заполнена (Из вне)
     * @param object мастер-объект
     */
    @Override
    public void setDefaultValuesForEmpty(BZObject object) {
        // An unfilled detail takes its budget item, project and unit from the master transaction.
        // A negative transaction total turns the amount into negative zero, so the detail carries
        // the outcome sign before any value is entered.
        super.setDefaultValuesForEmpty(object);
        Transaction transaction= (Transaction) object;

        mBudgetItem.copyAsNamedObject(transaction.getBudgetItem());
        mProject.copyAsNamedObject(transaction.getProject());
        mUnit.copyAsNamedObject(transaction.getUnit());

        if (transaction.getCurrencyValue() < 0) {
            mCurrencyValue= -0.0;
        }
    }

    @Override
    public void setupCalculatorHints(DatabaseHelper helper, ArrayList<Double> hints) {
        // Offers each non-zero detail amount as a calculator hint, halving the first detail's
        // amount. For example, details of 49.5 and 30.0 give hints 24.75 and 30.0, and a value
        // already present in the list is not added again.
        Transaction master= (Transaction) getMasterObject();
        TransactionDetails details= (TransactionDetails) master.getDetails(false);
        int index= 0;
        for (BZObject object : details.getObjects()){
            double value= ((TransactionDetail)object).getCurrencyValue();
            if (value != 0) {
                if (index == 0) {
                    value /= 2;
                }
                if (hints.indexOf(value) < 0) {
                    hints.add(value);
                }
            }
            index++;
        }
    }
}
