/*
 * Maps one STMTTRN statement line and moves it between OFX and the app's database. For export, the
 * Transaction constructor fills in type OTHER, the date, ID, name, payee, memo and amount from a
 * stored transaction. For import, saveToDatabase works out the currency and rate, runs the
 * AnalyticsParser over the joined text to choose contractor, project, budget item, unit and
 * location, and saves a new Transaction unless the FITID already matches a stored one. The checked
 * flag and section name are not XML fields; the preview list and OFXTransactions use them to label
 * lines and pick which ones to import.
 */
package bme.formats.ofx;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.activity.views.ImportFileSettingsView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Account;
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

import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;

public class OFXTransaction {
    @Element(name = "TRNTYPE")
    String mType; //One of the following: CREDIT (Generic credit) DEBIT (Generic debit) INT (Interest earned or paid) DIV (Dividend) FEE (FI fee) SRVCHG (Service charge) DEP (Deposit) ATM (ATM debit or credit) POS (Point of sale debit or credit) XFER (Transfer) CHECK (Check) PAYMENT (Electronic payment) CASH (Cash withdrawal) DIRECTDEP (Direct deposit) DIRECTDEBIT (Merchant initiated debit) REPEATPMT (Repeating payment/standing order) HOLD (Deposit hold) OTHER (Other)

    @Element(name = "DTPOSTED")
    Date mDate;

    @Element(name = "TRNAMT")
    double mValue;

    @Element(name = "FITID")
    String mID;

    @Element(name = "SIC", required = false)
    String mIndustrialCode;

    @Element(name = "CORRECTFITID", required = false)
    String mCorrectID;

    @Element(name = "CORRECTACTION", required = false)
    String mCorrectAction;

    @Element(name = "BANKACCTTO", required = false)
    OFXBankAccount mTargetBankAccount;

    @Element(name = "CCACCTTO", required = false)
    OFXBankAccount mTargetCreditCard;

    @Element(name = "NAME", required = false)
    String mName;

    @Element(name = "EXTDNAME", required = false)
    String mExtendedName;

    @Element(name = "MEMO", required = false)
    String mDescription;

    @Element(name = "CURRENCY", required = false)
    OFXCurrency mCurrency;

    @Element(name = "ORIGCURRENCY", required = false)
    OFXCurrency mOriginalCurrency;

    @Element(name = "PAYEE", required = false)
    OFXPayee mPayee;

    /**
     * Set from the preview list; OFXTransactions.saveToDatabase imports only transactions that
     * have this flag set.
     */
    private boolean mChecked;
    private String mSectionName;

    /**
     * OFXTransactions sets this so one prepared parser serves a whole batch; saveToDatabase builds
     * its own when none has been set.
     */
    private AnalyticsParser mAnalyticsParser;

    public OFXTransaction() {
        super();
    }

    public OFXTransaction(Transaction transaction, boolean isReport, Currency documentCurrency) {

        this.mType = "OTHER";
        // Keeps only the Date part of the stored date-time; the ID prefers the UUID and falls back
        // to getIDs when the UUID is null.
        this.mDate = transaction.getDateTime().getTime();
        this.mID = transaction.getUUID();
        if (this.mID == null) {
            this.mID = transaction.getIDs();
        }
        this.mDescription = getTransactionDescription(transaction);
        // A contractor ID of 1 or below counts as no contractor, so NAME and PAYEE are left out;
        // getDescriptionPart uses the same rule of IDs above 1.
        if (transaction.getContractor().getID() > 1) {
            this.mName = transaction.getContractor().getName();
            this.mPayee = new OFXPayee();
            this.mPayee.setName(transaction.getContractor().getName());
        }
        this.mExtendedName = transaction.getNote();

        // In report mode the amount is the currency value, and a CURRENCY element carries the
        // transaction's currency code and rate; otherwise the plain value is written with no
        // currency element.
        if (isReport) {
            this.mValue = transaction.getCurrencyValue();

            Currency currency = transaction.getCurrency();
            this.mCurrency = new OFXCurrency(currency.getCode(),
                    transaction.getCurrencyRate());
        } else {
            this.mValue = transaction.getValue();
        }

    }

    /**
     * Appends the object's name on a new CRLF-separated line when its ID is above 1; a name added
     * to an empty memo gets no leading break.
     */
    private String getDescriptionPart(String memo, BZNamedObject object) {
        if (object.getID() > 1) {
            if (!memo.isEmpty()) {
                memo += "\r\n";
            }
            memo += object.getName();
        }
        return memo;
    }

    private String getTransactionDescription(Transaction transaction) {
        // The memo starts from the note and adds contractor, budget item, project and unit in that
        // order; a note "lunch" with contractor "Cafe" and nothing else gives "lunch\r\nCafe".
        String memo = transaction.getNote();

        memo = getDescriptionPart(memo, transaction.getContractor());
        memo = getDescriptionPart(memo, transaction.getBudgetItem());
        memo = getDescriptionPart(memo, transaction.getProject());
        memo = getDescriptionPart(memo, transaction.getUnit());

        return memo;
    }

    public void saveToDatabase(DatabaseHelper sqh, Account account, boolean isFullVersion, ImportFileSettingsView.ImportOptions options) {

        // CURRENCY takes precedence over ORIGCURRENCY; with neither, the rate stays 1.0 and the
        // account's currency is used.
        double rate = 1.0;
        Currency currency = null;
        if (mCurrency != null) {
            rate = mCurrency.getRate();
            currency = mCurrency.getCurrency(sqh, isFullVersion);
        } else if (mOriginalCurrency != null) {
            rate = mOriginalCurrency.getRate();
            currency = mOriginalCurrency.getCurrency(sqh, isFullVersion);
        } else {
            currency = account.getCurrency();
        }

        String text = getText();
        int sign = getSign();

        // Builds and prepares a parser only when none has been set; later calls on this object
        // reuse it.
        if (mAnalyticsParser == null) {
            mAnalyticsParser = new AnalyticsParser(sqh, isFullVersion);
            mAnalyticsParser.preparePatterns();
        }
        // A BANKACCTTO or CCACCTTO target marks the line as a transfer, and this is passed to
        // getBudgetItem.
        boolean isTransfer = mTargetBankAccount != null || mTargetCreditCard != null;

        // The parser gets the text lower-cased with Locale.US and with each CR, LF and tab turned
        // into a space, so "ACME\r\nStore" becomes "acme  store" with two spaces.
        String s = text.toLowerCase(Locale.US).replaceAll("\\n|\\r|\t", " ");
        mAnalyticsParser.prepareParser();
        mAnalyticsParser.parse(s);
        // The payee is created as a contractor only when the import options allow it, and before
        // getContractor is asked to resolve one.
        if (mPayee != null && options.getCreateContractors()) {
            mAnalyticsParser.createContractor(account, mPayee.getName());
        }
        // The contractor is resolved first because the project, budget item, unit and location
        // lookups all take it; the amount's sign is passed to the contractor, budget item and unit
        // lookups.
        Contractor contractor = mAnalyticsParser.getContractor(account, sign, null);
        Project project = mAnalyticsParser.getProject(account, contractor);
        BudgetItem budgetItem = mAnalyticsParser.getBudgetItem(account, isTransfer, contractor, sign);
        Unit unit = mAnalyticsParser.getUnit(account, contractor, sign);
        Location location = mAnalyticsParser.getLocation(sqh, contractor, mDate);
        // The amount arguments are mValue * rate, the rate, and the raw mValue, so TRNAMT -10 at
        // rate 2 gives -20, 2 and -10; mExtendedName and the joined text are passed as the two
        // text arguments.
        Transaction transaction = new Transaction(mDate, account,
                budgetItem,
                project,
                contractor,
                unit,
                location,
                mValue * rate,
                rate,
                mValue,
                currency,
                false,
                mExtendedName,
                text,
                null);
        // Marks the parser-derived fields and the currency value as modified before the save
        // below.
        transaction.addModifiedField("mProject");
        transaction.addModifiedField("mBudgetItem");
        transaction.addModifiedField("mUnit");
        transaction.addModifiedField("mCurrencyValue");
        // With a non-empty FITID, the transaction takes it as its external ID, and synchronizeID
        // looks up a stored row with that ID, quoted by sqlEscapeString; lines without a FITID
        // skip this duplicate check.
        if (mID != null && !mID.isEmpty()) {
            transaction.setExternID(mID);
            transaction.synchronizeID(sqh, "Transactions_ExternID = " + DatabaseUtils.sqlEscapeString(mID));
        }
        // A negative ID is saved as a new row; any other ID counts as already imported and is only
        // logged as an event in the full version.
        if (transaction.getID() < 0) {
            transaction.save(sqh, true);
        } else {
            if (isFullVersion) {
                Event.write(sqh.getContext(), R.string.events_sms_transaction_exists, EventTypes.EVENTTYPE_OFX);
            }
        }
    }

    public void setAnalyticsParser(AnalyticsParser analyticsParser) {
        this.mAnalyticsParser = analyticsParser;
    }

    /**
     * Joins with "; " and skips null parts but not empty ones: addText("", "A") gives "A", while
     * addText("A", "") gives "A; ".
     */
    private String addText(String text, String subText) {
        if (subText != null) {
            if (!text.isEmpty()) {
                text = text.concat("; ");
            }
            text = text.concat(subText);
        }
        return text;
    }

    public String getText() {
        // Joins NAME, EXTDNAME, the payee name and MEMO in that order; NAME "ACME" and MEMO "card
        // 1234" give "ACME; card 1234".
        String text = "";

        text = addText(text, mName);
        text = addText(text, mExtendedName);
        if (mPayee != null) {
            text = addText(text, mPayee.getName());
        }
        text = addText(text, mDescription);

        return text;
    }

    public int getSign() {
        // Zero counts as positive, so an amount of 0 gets sign 1.
        return mValue < 0 ? -1 : 1;
    }

    public String getDateString(Context context) {

        // Uses a numeric date with year, abbreviated weekday and time; a null date gives "", which
        // getFlexLongName checks with isEmpty.
        int flags = DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_ABBREV_WEEKDAY;
        String dateString = "";
        if (mDate != null) {
            dateString = DateUtils.formatDateTime(context, mDate.getTime(), flags);
        }
        return dateString;
    }


    public void setSectionName(String sectionName) {
        this.mSectionName = sectionName;
    }


    /**
     * @return the sectionName
     */
    public String getSectionName() {
        return mSectionName;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public boolean getChecked() {
        return mChecked;
    }
}
