/*
 * Holds one CSV row in fields that CSVAvailableColumns maps to header names, shows it as a list
 * item and stores it as a Transaction. saveToDatabase finds the account, either through an
 * AccountParser or an SQL lookup, and can create it when the options allow. It then fills in
 * currency and rate and lets an AnalyticsParser resolve or create the contractor, project, unit,
 * budget item and location before building and saving the Transaction. Both parsers can be shared
 * between rows through the setters; otherwise they are created on first use and kept in fields.
 * Events are written only while mUseEventsLog is set.
 */
package bme.formats.csv;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.EventTypes;
import bme.service.sms.AnalyticsParser;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZFixedIcons;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CSVTransaction extends BZNamedObject {
  /**
   * Gates both writeEvent overloads and is handed to any parser created here.
   */
  private boolean mUseEventsLog;
  /**
   * Kept between saves; when none was set, the first save creates one and prepares its patterns
   * once.
   */
  private AnalyticsParser mAnalyticsParser;
  /**
   * Raw row text: lowercased and flattened before analytics parsing, but stored unchanged on the
   * transaction.
   */
  private String mSource;
  /**
   * When set, account lookup goes through it instead of detectAccount.
   */
  private AccountParser mAccountParser;
  @CSVAvailableColumns(names = "date")
  Date mDate;
  @CSVAvailableColumns(names = "account", required = true)
  String mAccount;
  @CSVAvailableColumns(names = {"notes", "note"})
  String mNote;
  @CSVAvailableColumns(names = {"location", "place"})
  String mLocation;
  @CSVAvailableColumns(names = "project")
  String mProject;
  @CSVAvailableColumns(names = {"payee", "payer", "contractor"})
  String mContractor;
  @CSVAvailableColumns(names = {"unit", "person"})
  String mUnit;
  /**
   * Both this field and mValue list the "amount" column; when it stays null, saveToDatabase falls
   * back to mStandaloneCurrency and then to the account currency.
   */
  @CSVAvailableColumns(names = "amount")
  Currency mCurrency;
  @CSVAvailableColumns(names = "amount", required = true)
  double mValue;
  @CSVAvailableColumns(names = "time")
  Date mTime;
  /**
   * Zero means no rate was read; saveToDatabase then uses the currency's own rate, or 1 when the
   * currency matches the account.
   */
  @CSVAvailableColumns(names = {"rate", "exchange rate"})
  double mRate;
  /**
   * Only 1 marks the saved transaction as planned, while any positive value switches the list item
   * to the plan colour.
   */
  @CSVAvailableColumns(names = {"plan", "planned"})
  int mPlan;
  @CSVAvailableColumns(names = "category")
  String mBudgetItem;

  /**
   * Used only when mCurrency is null, both when saving and when showing the currency name.
   */
  @CSVAvailableColumns(names = "currency")
  Currency mStandaloneCurrency;

  /**
   * External key; when present, it is used to match an existing transaction before saving.
   */
  @CSVAvailableColumns(names = "id")
  String mID;

  public CSVTransaction() {
  }

  public CSVTransaction(Transaction transaction, boolean useEventsLog) {
  }

  /**
   * Does nothing while the events log is off, so callers need no check of their own.
   */
  private void writeEvent(DatabaseHelper dbHelper, String text, long event) {
    if (mUseEventsLog) {
      Event.write(dbHelper, text, event);
    }
  }

  private void writeEvent(DatabaseHelper dbHelper, int stringID, long event) {
    if (mUseEventsLog) {
      Event.write(dbHelper, stringID, event);
    }
  }

  // Doubles single quotes so a value can be placed inside an SQL string literal.
  private static String escapeSql(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Returns an account only for exactly one match. Several matches log an event that names the
   * account and return null, and no match returns null without an event.
   */
  private Account detectAccount(DatabaseHelper dbHelper, String name) {
    Account result = null;

    String escapedName = escapeSql(name);
    Accounts accounts = new Accounts();
    // Accounts_Number is lowercased, wrapped in commas and loses the space after each comma, so
    // the name must match one whole entry of the list. The other branch matches Accounts_Name
    // exactly. Quotes are doubled first, so O'Neil becomes O''Neil.
    accounts.getObjects(dbHelper, "replace(',' || lower(A.Accounts_Number) || ',', ', ', ',') LIKE '%,"
        + escapedName + ",%' OR A.Accounts_Name = '" + escapedName + "'");

    if (accounts.getCount() == 1) {
      result = (Account) accounts.getObject(0);
    } else if (accounts.getCount() > 1) {
      writeEvent(dbHelper, dbHelper.getContext().getText(R.string.events_more_than_one_account).toString() + " (" + name + ")", EventTypes.EVENTTYPE_CSV);
    }
    return result;
  }

  /**
   * cls must be a BZCodedObjects type with a no-arg constructor. A null or empty name, or a failed
   * instantiation, gives null. Only a single exact match on the table's _Name column counts, and
   * that object is reloaded by its ID before it is returned.
   */
  private BZCodedObject detectNamedObject(DatabaseHelper dbHelper, String name, Class<?> cls) {
    BZCodedObject result = null;
    BZCodedObjects children = null;
    if ((name != null) && (!name.isEmpty())) {
      try {
        children = (BZCodedObjects) cls.newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }

    if (children != null) {
      children.getSimpleObjects(dbHelper, children.getAlias("")
          .concat(".")
          .concat(children.getTableName())
          .concat("_Name = '")
          .concat(escapeSql(name))
          .concat("'"));
      if (children.getCount() == 1) {
        result = (BZCodedObject) children.getObject(0);
        if (result != null) {
          result.selectID(dbHelper, result.getID());
        }
      }
    }
    return result;
  }

  /**
   * The order matters: account, then currency and rate, then analytics parsing and optional
   * creation, then lookups that depend on the contractor, and finally the save.
   */
  public void saveToDatabase(DatabaseHelper writableDatabase,
                             ImportFileSettingsView.ImportOptions options) {
    Account account;
    if (mAccountParser != null) {
      account = mAccountParser.parse(mAccount, EventTypes.EVENTTYPE_CSV);
    } else {
      account = detectAccount(writableDatabase, mAccount);
    }
    // Creation runs only when the import options allow it; an AccountParser made here stays in the
    // field, so later rows reuse it.
    if (account == null && options.getCreateAccounts()) {
      if (mAccountParser == null) {
        mAccountParser = new AccountParser(writableDatabase, mUseEventsLog);
      }
      account = mAccountParser.createAccount(mAccount, options.getDefaultBudget());
    }
    if (account != null) {

      // Currency fallback: the amount column, then the standalone currency column, then the
      // account's currency.
      if (mCurrency == null) {
        mCurrency = mStandaloneCurrency == null
            ? account.getCurrency()
            : mStandaloneCurrency;
      }

      // A matching currency forces the rate to 1, overriding any rate column. Example: account in
      // EUR, row in USD, rate column empty, so mRate takes the USD rate; with a rate of 0.9, a
      // value of 10 is stored as 9.0.
      if (mCurrency.equals(account.getCurrency())) {
        mRate = 1;
      } else {
        if (mRate == 0) {
          mRate = mCurrency.getRate();
        }
      }

      if (mAnalyticsParser == null) {
        mAnalyticsParser = new AnalyticsParser(writableDatabase, mUseEventsLog);
        mAnalyticsParser.preparePatterns(false);
      }
      // Column names are applied first, then the source text is parsed, both into the same parser
      // state.
      mAnalyticsParser.parseByNames(mContractor, mBudgetItem, mProject, mUnit, mLocation);

      if (mSource != null) {
        // Newlines, carriage returns and tabs become spaces, so multi-line source text is matched
        // as one line.
        final String source = mSource.toLowerCase(Locale.US).replaceAll("\\n|\\r|\t", " ");
        mAnalyticsParser.parse(source);

      }
      // Gives -1, 0 or 1, which the contractor, budget item and unit lookups below receive.
      int signOfValue = (int) Math.signum(mValue);

      // Each creation step runs only when its option is on, and all of them come before the get
      // calls that read the parser.
      if (options.getCreateContractors()) {
        mAnalyticsParser.createContractor(account, mContractor);
      }
      if (options.getCreateProjects()) {
        mAnalyticsParser.createProject(account, mProject);
      }
      if (options.getCreateUnits()) {
        mAnalyticsParser.createUnit(account, mUnit);
      }
      if (options.getCreateBudgetItems()) {
        mAnalyticsParser.createBudgetItem(account, mBudgetItem);
      }
      if (options.getCreateLocations()) {
        mAnalyticsParser.createLocation(mLocation);
      }
      // A missing date becomes the current moment; applyTime may then replace its time of day.
      if (mDate == null) {
        mDate = new Date();
      }

      applyTime();

      // The contractor is resolved first because the project, budget item, unit and location
      // lookups take it as input.
      Contractor contractor = mAnalyticsParser.getContractor(account, signOfValue, null);
      Project project = mAnalyticsParser.getProject(account, contractor);
      BudgetItem budgetItem = mAnalyticsParser.getBudgetItem(account, false, contractor, signOfValue);
      Unit unit = mAnalyticsParser.getUnit(account, contractor, signOfValue);
      Location location = mAnalyticsParser.getLocation(writableDatabase, contractor, mDate);

      // The amount in account currency is mValue * mRate, while mValue itself is kept as the value
      // in the row's currency.
      Transaction transaction = new Transaction(
          mDate,
          account,
          budgetItem,
          project,
          contractor,
          unit,
          location,
          mValue * mRate,
          mRate,
          mValue,
          mCurrency,
          mPlan == 1,
          mNote,
          mSource,
          null);
      // These four fields are flagged as modified so the save includes them.
      transaction.addModifiedField("mProject");
      transaction.addModifiedField("mBudgetItem");
      transaction.addModifiedField("mUnit");
      transaction.addModifiedField("mCurrencyValue");
      // The extern ID is quote-escaped before it goes into the lookup condition.
      if ((mID != null) && (!mID.isEmpty())) {
        transaction.setExternID(mID);
        transaction.synchronizeID(writableDatabase, "Transactions_ExternID = '" + escapeSql(mID) + "'");
      }
      // A transaction is written only while its ID is still negative after the optional extern-ID
      // lookup.
      if (transaction.getID() < 0) {
        transaction.save(writableDatabase, true);
      }
    } else {
      // Without an account, nothing is saved and only an event is logged.
      writeEvent(writableDatabase, R.string.events_new_transaction_fail_no_account, EventTypes.EVENTTYPE_CSV);
    }
  }

  // Copies the time of day from mTime into mDate.
  private void applyTime() {
    // Without mTime, mDate stays as it is. Otherwise the date part of mDate is kept, and hour to
    // millisecond come from mTime in the default time zone.
    if (mTime != null) {
      Calendar targetCalendar = Calendar.getInstance();
      targetCalendar.setTime(mDate);

      Calendar sourceCalendar = Calendar.getInstance();
      sourceCalendar.setTime(mTime);

      targetCalendar.set(Calendar.HOUR_OF_DAY, sourceCalendar.get(Calendar.HOUR_OF_DAY));
      targetCalendar.set(Calendar.MINUTE, sourceCalendar.get(Calendar.MINUTE));
      targetCalendar.set(Calendar.SECOND, sourceCalendar.get(Calendar.SECOND));
      targetCalendar.set(Calendar.MILLISECOND, sourceCalendar.get(Calendar.MILLISECOND));

      mDate = targetCalendar.getTime();
    }
  }

  public void setAnalyticsParser(AnalyticsParser analyticsParser) {
    this.mAnalyticsParser = analyticsParser;
  }

  public void setUseEventsLog(boolean mUseEventsLog) {
    this.mUseEventsLog = mUseEventsLog;
  }

  public void setSource(String source) {
    this.mSource = source;
  }

  public void setAccountParser(AccountParser accountParser) {
    this.mAccountParser = accountParser;
  }

  /**
   * Merges mTime into a local copy, so mDate is left as it is; returns an empty string when there
   * is no date.
   */
  private String getDateString(Context context) {
    String result = "";
    Date date = mDate;
    if (date != null) {

      if (mTime != null) {
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(mDate);

        Calendar sourceCalendar = Calendar.getInstance();
        sourceCalendar.setTime(mTime);

        targetCalendar.set(Calendar.HOUR_OF_DAY, sourceCalendar.get(Calendar.HOUR_OF_DAY));
        targetCalendar.set(Calendar.MINUTE, sourceCalendar.get(Calendar.MINUTE));
        targetCalendar.set(Calendar.SECOND, sourceCalendar.get(Calendar.SECOND));
        targetCalendar.set(Calendar.MILLISECOND, sourceCalendar.get(Calendar.MILLISECOND));

        date = targetCalendar.getTime();
      }

      result = DateUtils.formatDateTime(context, date.getTime(),
          DateUtils.FORMAT_SHOW_TIME |
              DateUtils.FORMAT_SHOW_WEEKDAY |
              DateUtils.FORMAT_SHOW_YEAR |
              DateUtils.FORMAT_SHOW_DATE |
              DateUtils.FORMAT_ABBREV_WEEKDAY |
              DateUtils.FORMAT_NUMERIC_DATE
      );
    }
    return result;
  }

  /**
   * Looks up every row view once; the bars layout is switched to bar mode with the background
   * alpha.
   */
  static class ViewHolder extends BZNamedViewHolder {
    public TextView mNote;
    public IconTextView mContractor;
    public IconTextView mBudgetItem;
    public IconTextView mProject;
    public IconTextView mPerson;
    public BarsLinearLayout mBarsLayout;
    public IconTextView mLocation;
    public IconTextView mPermanentType;
    public IconTextView mNode;
    public TextView mValue;
    public TextView mCurrency;
    public TextView mTotal;

    public ViewHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter, true);

      mBarsLayout = view.findViewById(R.id.bars_layout);
      mBarsLayout.setBar(true);
      mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_AlPHA);
      mNote = view.findViewById(R.id.item_note);
      mContractor = view.findViewById(R.id.item_contractor);
      mBudgetItem = view.findViewById(R.id.item_budgetitem);
      mProject = view.findViewById(R.id.item_project);
      mPerson = view.findViewById(R.id.item_person);
      mLocation = view.findViewById(R.id.item_location);
      mPermanentType = view.findViewById(R.id.item_permanent_type);
      mNode = view.findViewById(R.id.item_node);
      mValue = view.findViewById(R.id.item_value);
      mCurrency = view.findViewById(R.id.item_currency);
      mTotal = view.findViewById(R.id.item_total);
    }
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter flexibleAdapter) {
    // The content view is set up before the holder is built on the same view.
    setupContentView(view, flexibleAdapter);
    return new CSVTransaction.ViewHolder(view, flexibleAdapter);
  }

  /**
   * Joins the formatted date and the account name with ", ", skipping either one when it is empty.
   */
  @Override
  public String getFlexLongName(Context context) {
    StringBuilder sb1 = new StringBuilder();
    String dateStr = getDateString(context);
    if (!dateStr.isEmpty()) {
      if (sb1.length() > 0) {
        sb1.append(", ");
      }
      sb1.append(dateStr);
    }
    if (!mAccount.isEmpty()) {
      if (sb1.length() > 0) {
        sb1.append(", ");
      }
      sb1.append(mAccount);
    }
    return sb1.toString();
  }

  @Override
  protected int getFlexNameColor(Context context, boolean archived) {
    // Any positive plan value gives the plan text colour.
    return mPlan > 0 ? BZAppColors.PRIMARY_PLAN_TEXT_COLOR : BZAppColors.PRIMARY_TEXT_COLOR;
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter,
                             RecyclerView.ViewHolder holder,
                             int position,
                             List payloads) {
    super.bindViewHolder(adapter, holder, position, payloads);

    DecimalFormat moneyFormat = ((BZFlexibleAdapter) adapter).getMoneyFormat();

    CSVTransaction.ViewHolder viewHolder = (CSVTransaction.ViewHolder) holder;
    viewHolder.getContentView();

    // Plan rows use the plan colour for all secondary fields; other rows use the secondary text
    // colour.
    int commonColor = mPlan > 0 ? BZAppColors.PRIMARY_PLAN_TEXT_COLOR : BZAppColors.SECONDARY_TEXT_COLOR;

    // setTextOrGone hides a view when there is nothing to show, so rows without a category, payee
    // and so on collapse.
    ViewsHelper.setTextOrGone(viewHolder.mBudgetItem, mBudgetItem, commonColor);
    ViewsHelper.setTextOrGone(viewHolder.mContractor, mContractor, commonColor);
    ViewsHelper.setTextOrGone(viewHolder.mProject, mProject, commonColor, BZFixedIcons.Projects);
    ViewsHelper.setTextOrGone(viewHolder.mPerson, mUnit, commonColor, BZFixedIcons.Units);
    ViewsHelper.setTextOrGone(viewHolder.mLocation, mLocation, commonColor, BZFixedIcons.Locations);
    ViewsHelper.setTextOrGone(viewHolder.mNote, mNote, commonColor);
    // Node and permanent-type views never apply to imported rows, so they are always hidden.
    viewHolder.mNode.setVisibility(View.GONE);
    viewHolder.mPermanentType.setVisibility(View.GONE);

    String currencyName = null;
    // The column currency is shown first, then the standalone currency; with neither, the currency
    // view is hidden.
    if ((mCurrency != null) || (mStandaloneCurrency != null)) {
      currencyName = mCurrency != null
          ? mCurrency.getName()
          : mStandaloneCurrency != null
          ? mStandaloneCurrency.getName()
          : null;
    }

    ViewsHelper.setTextOrGone(viewHolder.mCurrency, currencyName, commonColor);
    // The total view shows the exchange rate, formatted as money.
    ViewsHelper.setTextOrGone(viewHolder.mTotal, moneyFormat.format(mRate), commonColor);
    ViewsHelper.setTextOrGone(viewHolder.mValue, mValue, moneyFormat, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);
  }

  /**
   * Only base is lowercased, so a match ignores case only when str is already lower case.
   */
  private boolean contains(String base, String str) {
    return (base != null) && (base.toLowerCase().contains(str));
  }

  @Override
  public boolean filter(Serializable searchText) {
    // A null search text keeps every row visible.
    if (searchText == null) {
      return true;
    }

    String lowerCaseFilter = searchText.toString();
    // Matches when any of the seven text fields contains the search text; date, amount and rate
    // are not searched.
    return (contains(mAccount, lowerCaseFilter)) ||
        (contains(mContractor, lowerCaseFilter)) ||
        (contains(mBudgetItem, lowerCaseFilter)) ||
        (contains(mProject, lowerCaseFilter)) ||
        (contains(mUnit, lowerCaseFilter)) ||
        (contains(mLocation, lowerCaseFilter)) ||
        (contains(mNote, lowerCaseFilter));
  }


  @Override
  public int getFlexLayoutResource() {
    // Rows reuse the transactions list layout, whose view IDs the ViewHolder looks up.
    return R.layout.flex_transactions_header;
  }
}
